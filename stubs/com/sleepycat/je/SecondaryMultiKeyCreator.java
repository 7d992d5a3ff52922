// Stand-in for the database package com.sleepycat.je: a small working store, with only the
// members that this project calls.
package com.sleepycat.je;

import java.util.Set;

/** Makes the secondary keys of one primary record. */
public interface SecondaryMultiKeyCreator
{
  void createSecondaryKeys(SecondaryDatabase secondary, DatabaseEntry key, DatabaseEntry data,
                           Set<DatabaseEntry> results) throws DatabaseException;
}
