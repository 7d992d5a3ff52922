// Stand-in for the hosting IDE's helpers that set a label's or button's text, where "&" marks
// the mnemonic letter that follows it.
package oracle.ide.util;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

public final class ResourceUtils
{
  public static void resLabel(JLabel label, Component labelFor, String text)
  {
    int amp = text.indexOf('&');
    label.setText(text.replaceFirst("&", ""));
    if (amp >= 0)
    {
      label.setDisplayedMnemonic(text.charAt(amp + 1));
      label.setDisplayedMnemonicIndex(amp);
    }
    label.setLabelFor(labelFor);
  }

  public static void resButton(AbstractButton button, String text)
  {
    int amp = text.indexOf('&');
    button.setText(text.replaceFirst("&", ""));
    if (amp >= 0)
    {
      button.setMnemonic(text.charAt(amp + 1));
      button.setDisplayedMnemonicIndex(amp);
    }
  }

  private ResourceUtils()
  {
  }
}
