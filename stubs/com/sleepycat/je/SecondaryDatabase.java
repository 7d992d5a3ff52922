// Stand-in for the database package com.sleepycat.je: a small working store, with only the
// members that this project calls.
package com.sleepycat.je;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** A database that holds, under each secondary key, the primary keys of its records. */
public class SecondaryDatabase extends Database
{
  SecondaryDatabase(Environment environment, String name, SecondaryConfig config)
  {
    super(environment, name, config);
  }

  /** Moves the primary key from the secondary keys of its old data to those of its new data. */
  void update(DatabaseEntry primaryKey, DatabaseEntry oldData, DatabaseEntry newData)
    throws DatabaseException
  {
    Map<DatabaseEntry, Set<DatabaseEntry>> records = environment.records(name);
    if (oldData != null)
    {
      for (DatabaseEntry key : keys(primaryKey, oldData))
      {
        Set<DatabaseEntry> set = records.get(key);
        if (set != null && set.remove(primaryKey) && set.isEmpty())
          records.remove(key);
      }
    }
    for (DatabaseEntry key : keys(primaryKey, newData))
      add(records, key, primaryKey);
  }

  private Set<DatabaseEntry> keys(DatabaseEntry primaryKey, DatabaseEntry data)
    throws DatabaseException
  {
    Set<DatabaseEntry> keys = new HashSet<DatabaseEntry>();
    ((SecondaryConfig) config).multiKeyCreator.createSecondaryKeys(this, primaryKey, data, keys);
    return keys;
  }
}
