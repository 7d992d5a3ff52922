/*
 * Supplies the persistence extension's UI strings as a class-based resource bundle; each public
 * constant is a lookup key equal to its own text, and these root values are English.
 */
package oracle.ideimpl.persistence.res;

import java.util.ListResourceBundle;

public class Bundle extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return contents;
  }

  static final Object[][] contents =
  {
     {"EXTENSION_NAME",  "Persistent Storage"},
     {"EXTENSION_OWNER", "Oracle"},
     {"APPLICATION_CACHE_SETTINGS",  "IDE Performance Cache"}
  };

  public static final String EXTENSION_NAME = "EXTENSION_NAME";
  public static final String EXTENSION_OWNER = "EXTENSION_OWNER";
  public static final String APPLICATION_CACHE_SETTINGS = "APPLICATION_CACHE_SETTINGS";
}
