/*
 * Supplies Japanese-locale strings through ListResourceBundle, which looks up each key in the
 * fixed contents table.
 */
package oracle.ideimpl.persistence.res;

import java.util.ListResourceBundle;

public class Bundle_ja extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return contents;
  }

  static final Object[][] contents =
  {
     {"EXTENSION_NAME",  "永続記憶域"},
     {"EXTENSION_OWNER", "Oracle"},
     {"APPLICATION_CACHE_SETTINGS",  "IDEパフォーマンス・キャッシュ"}

  };

  /**
   * Each constant equals its own key, so callers can pass it to getString instead of typing the
   * key.
   */
  public static final String EXTENSION_NAME = "EXTENSION_NAME";
  public static final String EXTENSION_OWNER = "EXTENSION_OWNER";
  public static final String APPLICATION_CACHE_SETTINGS = "APPLICATION_CACHE_SETTINGS";
}
