// Stand-in for the database package com.sleepycat.je: a small working store, with only the
// members that this project calls.
package com.sleepycat.je;

public class DatabaseConfig
{
  boolean allowCreate;
  boolean deferredWrite;
  boolean sortedDuplicates;

  public void setAllowCreate(boolean allowCreate)
  {
    this.allowCreate = allowCreate;
  }

  /** Whether a write reaches the log only at sync, checkpoint or close. */
  public void setDeferredWrite(boolean deferredWrite)
  {
    this.deferredWrite = deferredWrite;
  }

  /** Whether one key may hold several records. */
  public void setSortedDuplicates(boolean sortedDuplicates)
  {
    this.sortedDuplicates = sortedDuplicates;
  }
}
