// Stand-in for the hosting IDE's resource bundle control.
package oracle.javatools.util;

import java.util.ResourceBundle;

public final class TranslationControl
{
  /** Loads bundles from classes only, picking a locale's class by its suffix. */
  public static ResourceBundle.Control getClassFormatTranslationControl()
  {
    return ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_CLASS);
  }

  private TranslationControl()
  {
  }
}
