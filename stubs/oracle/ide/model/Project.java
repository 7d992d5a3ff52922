// Stand-in for the hosting IDE's project node.
package oracle.ide.model;

import java.net.URL;

public class Project extends Node
{
  public Project(URL url)
  {
    super(url);
  }
}
