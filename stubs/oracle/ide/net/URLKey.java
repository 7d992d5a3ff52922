// Stand-in for the hosting IDE's URL key: a URL, or null, compared by its text, with one interned
// key for each.
package oracle.ide.net;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class URLKey
{
  private static final Map<URLKey, URLKey> INTERNED = new HashMap<URLKey, URLKey>();

  private final URL url;
  private final String spec;

  private URLKey(URL url)
  {
    this.url = url;
    this.spec = url == null ? null : url.toExternalForm();
  }

  public static URLKey getInstance(URL url)
  {
    return new URLKey(url);
  }

  public URLKey intern()
  {
    synchronized (INTERNED)
    {
      return INTERNED.computeIfAbsent(this, key -> key);
    }
  }

  public URL toURL()
  {
    return url;
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof URLKey && Objects.equals(spec, ((URLKey) o).spec);
  }

  @Override
  public int hashCode()
  {
    return Objects.hashCode(spec);
  }
}
