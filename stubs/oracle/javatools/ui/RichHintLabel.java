// Stand-in for the hosting IDE's hint label: a label whose text wraps.
package oracle.javatools.ui;

import javax.swing.JLabel;

public class RichHintLabel extends JLabel
{
  @Override
  public void setText(String text)
  {
    super.setText("<html><body style='width:360px'>" + text + "</body></html>");
  }
}
