// Stand-in for the hosting IDE's refusal to leave a settings page, with a message and a title.
package oracle.ide.panels;

public class TraversalException extends Exception
{
  private final String title;

  public TraversalException(String message, String title)
  {
    super(message);
    this.title = title;
  }

  public String getTitle()
  {
    return title;
  }
}
