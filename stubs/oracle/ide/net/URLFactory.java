// Stand-in for the hosting IDE's URL factory.
package oracle.ide.net;

import java.net.MalformedURLException;
import java.net.URL;

public final class URLFactory
{
  /** The URL of the directory named name inside the directory base; it ends in "/". */
  public static URL newDirURL(URL base, String name)
  {
    String dir = base.toExternalForm();
    return newURL(dir.endsWith("/") ? dir + name + "/" : dir + "/" + name + "/");
  }

  /** The URL that spec names, or null when it names none. */
  public static URL newURL(String spec)
  {
    try
    {
      return new URL(spec);
    }
    catch (MalformedURLException e)
    {
      return null;
    }
  }

  /** The relative path spec resolved against base, or null when that names no URL. */
  public static URL newURL(URL base, String spec)
  {
    try
    {
      // "./" keeps a colon in the path from being read as a protocol.
      return new URL(base, "./" + spec);
    }
    catch (MalformedURLException e)
    {
      return null;
    }
  }

  public static URL newJarURL(URL jarFile, String entry)
  {
    return newURL("jar:" + jarFile.toExternalForm() + "!/" + entry);
  }

  private URLFactory()
  {
  }
}
