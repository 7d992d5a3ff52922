// Stand-in for the hosting IDE's performance log: timings past their threshold are logged.
package oracle.ide.performance;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public final class PerformanceLogger
{
  private static final PerformanceLogger INSTANCE = new PerformanceLogger();
  private static final Logger LOGGER = Logger.getLogger(PerformanceLogger.class.getName());

  private final ThreadLocal<Map<String, Long>> starts =
    ThreadLocal.withInitial(HashMap<String, Long>::new);

  public static PerformanceLogger get()
  {
    return INSTANCE;
  }

  public void startTiming(String key)
  {
    starts.get().put(key, System.nanoTime());
  }

  public void stopTiming(String key, String message, long thresholdMs)
  {
    Long start = starts.get().remove(key);
    if (start != null && (System.nanoTime() - start) / 1000000L >= thresholdMs)
      LOGGER.info(message);
  }
}
