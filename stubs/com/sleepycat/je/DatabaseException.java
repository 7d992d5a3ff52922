// Stand-in for the database package com.sleepycat.je: a small working store, with only the
// members that this project calls.
package com.sleepycat.je;

public class DatabaseException extends Exception
{
  public DatabaseException(String message)
  {
    super(message);
  }

  public DatabaseException(Throwable cause)
  {
    super(cause);
  }
}
