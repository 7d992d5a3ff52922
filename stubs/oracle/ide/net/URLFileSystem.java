// Stand-in for the hosting IDE's file system over URLs; here for file URLs on the local disk.
package oracle.ide.net;

import java.io.File;
import java.net.URL;

public final class URLFileSystem
{
  /** One entry of a directory listing. */
  public static final class FileInfo
  {
    private final File file;

    FileInfo(File file)
    {
      this.file = file;
    }

    public boolean isDirectory()
    {
      return file.isDirectory();
    }

    public URL getURL()
    {
      return toURL(file);
    }
  }

  /** The last name in the URL's path. */
  public static String getName(URL url)
  {
    String path = url.getPath();
    if (path.endsWith("/"))
      path = path.substring(0, path.length() - 1);
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /** The local path of a file URL; other URLs as they are written. */
  public static String getPlatformPathName(URL url)
  {
    File file = toFile(url);
    return file == null ? url.toExternalForm() : file.getPath();
  }

  /**
   * The URL relative to the directory base when it lies under it; else the URL's path, which
   * starts with "/". Paths that climb out of base with ".." are not made, whatever allowDotDot
   * asks.
   */
  public static String toRelativeSpec(URL url, URL base, boolean allowDotDot)
  {
    String spec = url.toExternalForm();
    String baseSpec = base.toExternalForm();
    if (spec.startsWith(baseSpec) && baseSpec.endsWith("/"))
      return spec.substring(baseSpec.length());
    String path = url.getPath();
    return path.startsWith("/") ? path : "/" + path;
  }

  public static int hashCode(URL url)
  {
    return url.toExternalForm().hashCode();
  }

  public static boolean equals(URL url1, URL url2)
  {
    return url1.toExternalForm().equals(url2.toExternalForm());
  }

  /** The entries of a directory, or null when the URL names no directory. */
  public static FileInfo[] ls(URL directory)
  {
    File dir = toFile(directory);
    File[] files = dir == null ? null : dir.listFiles();
    if (files == null)
      return null;
    FileInfo[] infos = new FileInfo[files.length];
    for (int i = 0; i < files.length; i++)
      infos[i] = new FileInfo(files[i]);
    return infos;
  }

  public static boolean delete(URL url)
  {
    File file = toFile(url);
    return file != null && file.delete();
  }

  /** The name's ending from its last ".", dot included, or "" when it has none. */
  public static String getSuffix(URL url)
  {
    String name = getName(url);
    int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot);
  }

  /** Whether the URL names a usable local path. */
  public static boolean isValid(URL url)
  {
    return toFile(url) != null;
  }

  static URL toURL(File file)
  {
    try
    {
      return file.toURI().toURL();
    }
    catch (java.net.MalformedURLException e)
    {
      return null;
    }
  }

  private static File toFile(URL url)
  {
    try
    {
      return new File(url.toURI()).toPath().toFile();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  private URLFileSystem()
  {
  }
}
