// Stand-in for the database package com.sleepycat.je: a small working store, with only the
// members that this project calls.
package com.sleepycat.je;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;

import com.sleepycat.je.log.DbChecksumException;
import com.sleepycat.je.log.LogException;

/**
 * The databases in one folder. While open it holds a lock on the folder's je.lck. Its databases
 * are kept in memory and written whole to one log file, 00000000.jdb: a CRC32 checksum of the
 * contents, then the contents.
 */
public class Environment
{
  private final File home;
  private final File log;
  private final RandomAccessFile lockFile;
  private final FileLock lock;
  /** Database name to its records: each key to the records it holds. */
  private TreeMap<String, Map<DatabaseEntry, Set<DatabaseEntry>>> databases =
    new TreeMap<String, Map<DatabaseEntry, Set<DatabaseEntry>>>();

  public Environment(File home, EnvironmentConfig config) throws DatabaseException
  {
    this.home = home;
    this.log = new File(home, "00000000.jdb");
    try
    {
      lockFile = new RandomAccessFile(new File(home, "je.lck"), "rw");
    }
    catch (IOException e)
    {
      throw new LogException(e.getMessage());
    }
    try
    {
      // A second handle on this folder in the same process is refused here as locked, unlike JE,
      // which lets handles share one environment.
      lock = tryLock();
      if (lock == null)
        throw new EnvironmentLockedException("The environment in " + home + " is in use");
      if (log.exists())
        read();
    }
    catch (DatabaseException e)
    {
      closeLockFile();
      throw e;
    }
  }

  private FileLock tryLock() throws LogException
  {
    try
    {
      return lockFile.getChannel().tryLock();
    }
    catch (OverlappingFileLockException e)
    {
      return null;
    }
    catch (IOException e)
    {
      throw new LogException(e.getMessage());
    }
  }

  @SuppressWarnings("unchecked")
  private void read() throws DatabaseException
  {
    try
    {
      byte[] bytes = Files.readAllBytes(log.toPath());
      CRC32 crc = new CRC32();
      crc.update(bytes, Math.min(8, bytes.length), Math.max(0, bytes.length - 8));
      if (bytes.length < 8 || ByteBuffer.wrap(bytes).getLong() != crc.getValue())
        throw new DbChecksumException("Bad checksum in " + log);
      try (ObjectInputStream in =
             new ObjectInputStream(new ByteArrayInputStream(bytes, 8, bytes.length - 8)))
      {
        databases = (TreeMap<String, Map<DatabaseEntry, Set<DatabaseEntry>>>) in.readObject();
      }
    }
    catch (IOException | ClassNotFoundException e)
    {
      throw new LogException(e.getMessage());
    }
  }

  /** Writes every database to the log, replacing the log as a whole. */
  synchronized void write() throws DatabaseException
  {
    try
    {
      ByteArrayOutputStream contents = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(contents))
      {
        out.writeObject(databases);
      }
      byte[] bytes = contents.toByteArray();
      CRC32 crc = new CRC32();
      crc.update(bytes);
      File tmp = new File(home, "00000000.tmp");
      Files.write(tmp.toPath(), ByteBuffer.allocate(8 + bytes.length)
                                          .putLong(crc.getValue()).put(bytes).array());
      Files.move(tmp.toPath(), log.toPath(), StandardCopyOption.REPLACE_EXISTING,
                 StandardCopyOption.ATOMIC_MOVE);
    }
    catch (IOException e)
    {
      throw new LogException(e.getMessage());
    }
  }

  /** The records of a database, made if it is missing. */
  synchronized Map<DatabaseEntry, Set<DatabaseEntry>> records(String name)
  {
    return databases.computeIfAbsent(name, n -> new HashMap<DatabaseEntry, Set<DatabaseEntry>>());
  }

  public synchronized void close() throws DatabaseException
  {
    try
    {
      write();
    }
    finally
    {
      closeLockFile();
    }
  }

  private void closeLockFile()
  {
    try
    {
      lockFile.close();
    }
    catch (IOException ignore)
    {
    }
  }

  public File getHome() throws DatabaseException
  {
    return home;
  }

  public synchronized List<String> getDatabaseNames() throws DatabaseException
  {
    return new ArrayList<String>(databases.keySet());
  }

  public synchronized void removeDatabase(Transaction txn, String name) throws DatabaseException
  {
    if (databases.remove(name) == null)
      throw new DatabaseNotFoundException("No database " + name + " in " + home);
    write();
  }

  public synchronized Database openDatabase(Transaction txn, String name, DatabaseConfig config)
    throws DatabaseException
  {
    if (!databases.containsKey(name))
    {
      if (!config.allowCreate)
        throw new DatabaseNotFoundException("No database " + name + " in " + home);
      records(name);
      if (!config.deferredWrite)
        write();
    }
    return new Database(this, name, config);
  }

  public synchronized SecondaryDatabase openSecondaryDatabase(Transaction txn, String name,
                                                              Database primary,
                                                              SecondaryConfig config)
    throws DatabaseException
  {
    openDatabase(txn, name, config);
    SecondaryDatabase secondary = new SecondaryDatabase(this, name, config);
    primary.secondaries.add(secondary);
    return secondary;
  }

  public void sync() throws DatabaseException
  {
    write();
  }

  /** Nothing to compress: the records are kept in hash tables, not in a tree. */
  public void compress() throws DatabaseException
  {
  }

  /** Nothing to evict: this store keeps every record in memory. */
  public void evictMemory() throws DatabaseException
  {
  }

  /** The log is rewritten whole at each write, so no log file is ever left to clean. */
  public int cleanLog() throws DatabaseException
  {
    return 0;
  }

  public void checkpoint(CheckpointConfig config) throws DatabaseException
  {
    write();
  }
}
