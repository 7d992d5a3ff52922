// Stand-in for the hosting IDE's resource bundle whose keys are indexes into getContents().
package oracle.ide.util;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

public abstract class ArrayResourceBundle extends ResourceBundle
{
  protected abstract Object[] getContents();

  public String getStringImpl(int key)
  {
    return (String) getContents()[key];
  }

  /** The entry's first character. */
  public char getCharImpl(int key)
  {
    return getStringImpl(key).charAt(0);
  }

  public Integer getIntegerImpl(int key)
  {
    return Integer.valueOf(getStringImpl(key));
  }

  /** The entry with {0}, {1}... filled from params. */
  public String formatImpl(int key, Object... params)
  {
    return MessageFormat.format(getStringImpl(key), params);
  }

  /** The entry whose index is written in key. */
  @Override
  protected Object handleGetObject(String key)
  {
    return getContents()[Integer.parseInt(key)];
  }

  @Override
  public Enumeration<String> getKeys()
  {
    return Collections.enumeration(IntStream.range(0, getContents().length)
                                            .mapToObj(String::valueOf).toList());
  }
}
