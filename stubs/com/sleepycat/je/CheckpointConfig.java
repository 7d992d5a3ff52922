// Stand-in for the database package com.sleepycat.je: a small working store, with only the
// members that this project calls.
package com.sleepycat.je;

/** How to checkpoint. Every checkpoint of this store writes its whole log, so both are met. */
public class CheckpointConfig
{
  public void setForce(boolean force)
  {
  }

  public void setMinimizeRecoveryTime(boolean minimize)
  {
  }
}
