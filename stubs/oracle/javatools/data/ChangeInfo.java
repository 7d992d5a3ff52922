// Stand-in for the hosting IDE's record of one property change.
package oracle.javatools.data;

import java.net.URL;

import oracle.ide.net.URLFactory;

public class ChangeInfo
{
  private final String oldValue;

  public ChangeInfo(String oldValue)
  {
    this.oldValue = oldValue;
  }

  /** The value before the change as a URL, or null when there was none. */
  public URL getOldValueAsURL()
  {
    return oldValue == null ? null : URLFactory.newURL(oldValue);
  }
}
