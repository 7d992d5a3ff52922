// Stand-in for the hosting IDE's workspace (application) node: its projects and its properties,
// whose changes reach the listeners registered for their key.
package oracle.ide.model;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.javatools.data.ChangeInfo;
import oracle.javatools.data.PropertyStorage;

public class Workspace extends Node implements PropertyStorage
{
  private static final Map<String, List<WorkspaceChangeListener>> LISTENERS =
    new ConcurrentHashMap<String, List<WorkspaceChangeListener>>();

  private final List<Project> projects;
  private final Map<String, String> properties = new ConcurrentHashMap<String, String>();

  public Workspace(URL url, Project... projects)
  {
    super(url);
    this.projects = Arrays.asList(projects);
  }

  public List<Project> projects()
  {
    return projects;
  }

  public static void addWorkspaceChangeListener(String key, WorkspaceChangeListener listener)
  {
    LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<WorkspaceChangeListener>())
             .add(listener);
  }

  @Override
  public String getProperty(String key)
  {
    return properties.get(key);
  }

  @Override
  public void setProperty(String key, String value)
  {
    String oldValue = value == null ? properties.remove(key) : properties.put(key, value);
    if (Objects.equals(oldValue, value))
      return;
    WorkspaceChangeEvent event =
      new WorkspaceChangeEvent(this, Collections.singletonList(new ChangeInfo(oldValue)));
    for (WorkspaceChangeListener listener : LISTENERS.getOrDefault(key, Collections.emptyList()))
      listener.workspacePropertiesChanged(event);
  }
}
