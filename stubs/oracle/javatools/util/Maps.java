// Stand-in for the hosting IDE's map utilities.
package oracle.javatools.util;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Maps
{
  /** A cache that holds each value only while it is referenced elsewhere (WEAK). */
  public static final class CacheMap<K, V> extends AbstractMap<K, V>
  {
    public static final int WEAK = 0;

    private final Map<K, WeakReference<V>> map = new HashMap<K, WeakReference<V>>();

    public CacheMap(int referenceType)
    {
    }

    @Override
    public V get(Object key)
    {
      WeakReference<V> ref = map.get(key);
      return ref == null ? null : ref.get();
    }

    @Override
    public V put(K key, V value)
    {
      WeakReference<V> old = map.put(key, new WeakReference<V>(value));
      return old == null ? null : old.get();
    }

    @Override
    public Set<Entry<K, V>> entrySet()
    {
      Set<Entry<K, V>> entries = new HashSet<Entry<K, V>>();
      for (Entry<K, WeakReference<V>> entry : map.entrySet())
        if (entry.getValue().get() != null)
          entries.add(new SimpleEntry<K, V>(entry.getKey(), entry.getValue().get()));
      return entries;
    }
  }

  private Maps()
  {
  }
}
