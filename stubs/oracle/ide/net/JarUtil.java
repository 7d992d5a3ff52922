// Stand-in for the hosting IDE's jar URL helpers: a jar URL is "jar:" + file URL + "!/" + entry.
package oracle.ide.net;

import java.net.URL;

public final class JarUtil
{
  public static boolean isJarURL(URL url)
  {
    return "jar".equals(url.getProtocol());
  }

  public static URL getJarFileURL(URL url)
  {
    String spec = url.toExternalForm();
    return URLFactory.newURL(spec.substring("jar:".length(), spec.indexOf("!/")));
  }

  public static String getJarEntry(URL url)
  {
    String spec = url.toExternalForm();
    return spec.substring(spec.indexOf("!/") + 2);
  }

  private JarUtil()
  {
  }
}
