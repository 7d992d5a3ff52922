// Stand-in for the database package com.sleepycat.je: a small working store, with only the
// members that this project calls.
package com.sleepycat.je;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A handle on one database of an environment. */
public class Database
{
  final Environment environment;
  final String name;
  final DatabaseConfig config;
  /** The secondary databases opened on this one, which each put keeps up to date. */
  final List<SecondaryDatabase> secondaries = new ArrayList<SecondaryDatabase>();

  Database(Environment environment, String name, DatabaseConfig config)
  {
    this.environment = environment;
    this.name = name;
    this.config = config;
  }

  public OperationStatus get(Transaction txn, DatabaseEntry key, DatabaseEntry data,
                             LockMode lockMode) throws DatabaseException
  {
    synchronized (environment)
    {
      Set<DatabaseEntry> records = environment.records(name).get(key);
      if (records == null)
        return OperationStatus.NOTFOUND;
      // With duplicates this gives the first data put under the key, unlike JE, which gives the
      // lowest in sort order.
      data.setData(records.iterator().next().getData());
      return OperationStatus.SUCCESS;
    }
  }

  public OperationStatus put(Transaction txn, DatabaseEntry key, DatabaseEntry data)
    throws DatabaseException
  {
    synchronized (environment)
    {
      Map<DatabaseEntry, Set<DatabaseEntry>> records = environment.records(name);
      Set<DatabaseEntry> old = records.get(key);
      DatabaseEntry oldData = old == null ? null : old.iterator().next();
      add(records, key, data);
      for (SecondaryDatabase secondary : secondaries)
        secondary.update(key, oldData, data);
      if (!config.deferredWrite)
        environment.write();
      return OperationStatus.SUCCESS;
    }
  }

  /** Puts data under key: beside its other records with duplicates, else in their place. */
  void add(Map<DatabaseEntry, Set<DatabaseEntry>> records, DatabaseEntry key, DatabaseEntry data)
  {
    Set<DatabaseEntry> set = config.sortedDuplicates ? records.get(key) : null;
    if (set == null)
      records.put(key, set = new LinkedHashSet<DatabaseEntry>());
    set.add(data);
  }

  public void close() throws DatabaseException
  {
    if (config.deferredWrite)
      environment.write();
  }
}
