// Stand-in for the database package com.sleepycat.je: a small working store, with only the
// members that this project calls.
package com.sleepycat.je.log;

import com.sleepycat.je.DatabaseException;

public class LogException extends DatabaseException
{
  public LogException(String message)
  {
    super(message);
  }
}
