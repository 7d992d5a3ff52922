// Stand-in for the hosting IDE's context of a settings dialog: the data its pages edit, by key.
package oracle.ide.panels;

import java.util.Map;

public class TraversableContext
{
  private final Map<String, Object> data;

  public TraversableContext(Map<String, Object> data)
  {
    this.data = data;
  }

  public Object find(String key)
  {
    return data.get(key);
  }
}
