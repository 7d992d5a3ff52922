// Stand-in for the hosting IDE: its active workspace and its system directory.
package oracle.ide;

import java.io.File;

import oracle.ide.model.Workspace;

public final class Ide
{
  private static volatile Workspace activeWorkspace;

  public static Workspace getActiveWorkspace()
  {
    return activeWorkspace;
  }

  public static void setActiveWorkspace(Workspace workspace)
  {
    activeWorkspace = workspace;
  }

  /**
   * The IDE's own folder for its data, from the system property "ide.system.dir", else a folder
   * in the user's home.
   */
  public static String getSystemDirectory()
  {
    return System.getProperty("ide.system.dir",
                              new File(System.getProperty("user.home"), ".ide-system").getPath());
  }

  private Ide()
  {
  }
}
