// Stand-in for the hosting IDE's base of a settings page: the page edits the properties of the
// object that its context holds under getDataKey().
package oracle.ide.model.panels;

import javax.swing.JPanel;

import oracle.ide.panels.TraversableContext;
import oracle.javatools.data.PropertyStorage;

public abstract class ProjectSettingsTraversablePanel extends JPanel
{
  /** Names the page's help topic; the host's help system is not here. */
  public void setHelpID(String helpID)
  {
  }

  protected PropertyStorage getPropertyData(TraversableContext tc)
  {
    return (PropertyStorage) tc.find(getDataKey());
  }

  public abstract String getDataKey();

  public abstract String[] getPropertyKeys();
}
