// Stand-in for the database package com.sleepycat.je: a small working store, with only the
// members that this project calls.
package com.sleepycat.je;

public class EnvironmentLockedException extends DatabaseException
{
  public EnvironmentLockedException(String message)
  {
    super(message);
  }
}
