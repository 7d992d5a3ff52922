// Stand-in for the hosting IDE's text field for a URL, typed as a local path or a URL; it is also
// the action listener of a Browse button.
package oracle.ide.net;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.JFileChooser;
import javax.swing.JTextField;

public class URLTextField extends JTextField implements ActionListener
{
  private boolean directoryOnly;

  /**
   * The field shows url. This stand-in serves the one form its callers build: absolute paths
   * only, not required to exist.
   */
  public URLTextField(URL url, boolean absoluteOnly, boolean mustExist)
  {
    setURL(url);
  }

  public void setDirectoryOnly(boolean directoryOnly)
  {
    this.directoryOnly = directoryOnly;
  }

  public void setURL(URL url)
  {
    setText(url == null ? "" : URLFileSystem.getPlatformPathName(url));
  }

  /**
   * The URL of the text: null for none, or for text that names no absolute path or URL; a
   * directory's URL ends in "/".
   */
  public URL getURL()
  {
    String text = getText().trim();
    if (text.isEmpty())
      return null;
    URL url = text.indexOf(':') > 1 ? URLFactory.newURL(text) : null;
    if (url == null && new File(text).isAbsolute())
      url = URLFileSystem.toURL(new File(text));
    if (url != null && directoryOnly && !url.getPath().endsWith("/"))
      url = URLFactory.newURL(url.toExternalForm() + "/");
    return url;
  }

  /** Browse: picks a file, or a directory when the field takes directories only. */
  @Override
  public void actionPerformed(ActionEvent e)
  {
    JFileChooser chooser = new JFileChooser(getText());
    if (directoryOnly)
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
      setURL(URLFileSystem.toURL(chooser.getSelectedFile()));
  }
}
