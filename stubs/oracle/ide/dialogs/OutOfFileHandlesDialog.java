// Stand-in for the hosting IDE's dialog that tells the user the process ran out of file handles.
package oracle.ide.dialogs;

import java.util.logging.Logger;

import com.sleepycat.je.log.LogException;

public final class OutOfFileHandlesDialog
{
  /** Starts the span in which the host watches for the error; there is nothing to watch here. */
  public static void startTesting()
  {
  }

  public static void finishTesting()
  {
  }

  public static boolean isOutOfFileHandlesError(LogException ex)
  {
    return ex.getMessage() != null && ex.getMessage().contains("Too many open files");
  }

  /** Tells the user; here in the log. */
  public static void show()
  {
    Logger.getLogger(OutOfFileHandlesDialog.class.getName())
          .severe("The IDE has run out of file handles.");
  }

  private OutOfFileHandlesDialog()
  {
  }
}
