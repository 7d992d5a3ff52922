// Stand-in for the hosting IDE's string properties of a document.
package oracle.javatools.data;

public interface PropertyStorage
{
  String getProperty(String key);

  /** Sets the property; null removes it. */
  void setProperty(String key, String value);
}
