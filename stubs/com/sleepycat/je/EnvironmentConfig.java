// Stand-in for the database package com.sleepycat.je: a small working store, with only the
// members that this project calls.
package com.sleepycat.je;

/**
 * How to open an environment. This store keeps its records in memory and runs no background
 * threads, so the cache, lock and tuning settings have nothing to act on; their values are still
 * checked where the callers rely on it.
 */
public class EnvironmentConfig
{
  /**
   * Ignored here; JE refuses to make a missing environment.
   */
  public void setAllowCreate(boolean allowCreate)
  {
  }

  /** The cache as a share of the heap: 1 to 90 percent. */
  public void setCachePercent(int percent)
  {
    if (percent < 1 || percent > 90)
      throw new IllegalArgumentException("cache percent " + percent + " is not in 1 to 90");
  }

  public void setCacheSize(long size)
  {
  }

  public void setConfigParam(String name, String value)
  {
  }

  public void setSharedCache(boolean sharedCache)
  {
  }

  public void setLockTimeout(long timeout)
  {
  }
}
