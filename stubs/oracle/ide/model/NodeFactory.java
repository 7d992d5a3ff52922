// Stand-in for the hosting IDE's node cache: the nodes made, by URL.
package oracle.ide.model;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.ide.net.URLKey;

public final class NodeFactory
{
  private static final Map<URLKey, Node> NODES = new ConcurrentHashMap<URLKey, Node>();

  public static Node find(URL url)
  {
    return NODES.get(URLKey.getInstance(url));
  }

  static void register(Node node)
  {
    NODES.put(URLKey.getInstance(node.getURL()), node);
  }

  private NodeFactory()
  {
  }
}
