// Stand-in for the hosting IDE's model: a document known by its URL.
package oracle.ide.model;

import java.net.URL;

public class Node
{
  private final URL url;

  /** Makes the node, which NodeFactory.find then finds by its URL. */
  public Node(URL url)
  {
    this.url = url;
    NodeFactory.register(this);
  }

  public URL getURL()
  {
    return url;
  }
}
