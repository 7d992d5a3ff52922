// Stand-in for the database package com.sleepycat.je: a small working store, with only the
// members that this project calls.
package com.sleepycat.je;

import java.io.Serializable;
import java.util.Arrays;

/** A key or a record: bytes, equal to another with the same bytes. */
public class DatabaseEntry implements Serializable
{
  private byte[] data;

  public DatabaseEntry()
  {
  }

  public DatabaseEntry(byte[] data)
  {
    this.data = data;
  }

  public byte[] getData()
  {
    return data;
  }

  public void setData(byte[] data)
  {
    this.data = data;
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof DatabaseEntry && Arrays.equals(data, ((DatabaseEntry) o).data);
  }

  @Override
  public int hashCode()
  {
    return Arrays.hashCode(data);
  }
}
