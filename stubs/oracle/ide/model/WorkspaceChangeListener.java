// Stand-in for the hosting IDE's listener of workspace property changes.
package oracle.ide.model;

public interface WorkspaceChangeListener
{
  void workspacePropertiesChanged(WorkspaceChangeEvent event);
}
