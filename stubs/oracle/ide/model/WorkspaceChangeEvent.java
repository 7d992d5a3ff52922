// Stand-in for the hosting IDE's event of a workspace property change.
package oracle.ide.model;

import java.util.List;

import oracle.javatools.data.ChangeInfo;

public class WorkspaceChangeEvent
{
  private final Workspace workspace;
  private final List<ChangeInfo> changeDetails;

  public WorkspaceChangeEvent(Workspace workspace, List<ChangeInfo> changeDetails)
  {
    this.workspace = workspace;
    this.changeDetails = changeDetails;
  }

  public Workspace getWorkspace()
  {
    return workspace;
  }

  public List<ChangeInfo> getChangeDetails()
  {
    return changeDetails;
  }
}
