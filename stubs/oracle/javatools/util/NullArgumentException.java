// Stand-in for the hosting IDE's exception for a null argument.
package oracle.javatools.util;

public class NullArgumentException extends IllegalArgumentException
{
  public NullArgumentException(String message)
  {
    super(message);
  }
}
