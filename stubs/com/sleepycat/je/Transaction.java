// Stand-in for the database package com.sleepycat.je: a small working store, with only the
// members that this project calls.
package com.sleepycat.je;

/** A transaction; the callers pass none, and this store has none. */
public class Transaction
{
}
