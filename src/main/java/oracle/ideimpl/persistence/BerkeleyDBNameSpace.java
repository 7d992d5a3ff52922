/*
 * Keeps namespaces in Berkeley DB JE databases, with one BerkeleyDBEnvironment for each location
 * path. The static methods look up or create a location's environment in ENVIRONMENTS and pass
 * namespace requests, deletions and closes on to it. An instance's getRecord and putRecord run
 * inside environment.run and open the namespace's database, and any secondary databases, on first
 * use. closeDatabase and clearDatabase drop those handles so that the next operation opens them
 * again. refCount, database and secondaries are annotated as guarded by the environment, and this
 * class never changes refCount.
 */
package oracle.ideimpl.persistence;

import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.SecondaryDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.jcip.annotations.GuardedBy;

import oracle.ide.persistence.NameSpace;
import oracle.ide.persistence.SecondaryKeyProvider;

/**
 * A namespace kept in one database of a {@link BerkeleyDBEnvironment}, with one secondary
 * database for each key name of its {@link SecondaryKeyProvider}.
 * The databases are opened when first used.
 */
public final class BerkeleyDBNameSpace extends NameSpace {
    /**
     * The environment of each location.
     */
    @GuardedBy("itself")
    private static final Map<String, BerkeleyDBEnvironment> ENVIRONMENTS =
        new HashMap<String, BerkeleyDBEnvironment>();

    /**
     * The references handed out by {@link BerkeleyDBEnvironment#getNameSpace}.
     */
    @GuardedBy("environment")
    int refCount;

    /**
     * The name of the namespace's primary database, and the prefix passed when its secondary
     * databases are opened.
     */
    private final String name;
    private final BerkeleyDBEnvironment environment;
    /**
     * May be null, in which case no secondary databases are opened.
     */
    private final SecondaryKeyProvider provider;
    @GuardedBy("environment")
    private Database database;
    @GuardedBy("environment")
    private final List<SecondaryDatabase> secondaries = new ArrayList<SecondaryDatabase>();

    /**
     * Opens nothing: the databases open on the first getRecord or putRecord.
     */
    BerkeleyDBNameSpace(final String name,
                        final BerkeleyDBEnvironment environment,
                        final SecondaryKeyProvider provider) {
        this.name = name;
        this.environment = environment;
        this.provider = provider;
    }

    private static BerkeleyDBEnvironment getEnvironment(final String location) {
        // Lookup and creation run under one lock, so two threads asking for a new path cannot make
        // two environments for it.
        synchronized (ENVIRONMENTS) {
            // File.getPath normalises the key, so "/x/persistence/" and "/x/persistence" share one
            // environment.
            final String path = new File(location).getPath();
            BerkeleyDBEnvironment environment = ENVIRONMENTS.get(path);
            if (environment == null) {
                environment = new BerkeleyDBEnvironment(path);
                ENVIRONMENTS.put(path, environment);
            }
            return environment;
        }
    }

    /**
     * @return whether the environment at the location opens.
     */
    public static boolean canOpen(final String location) {
        try {
            // Puts the location's environment into the map even when opening fails.
            getEnvironment(location).openEnvironment();
            return true;
        } catch (final DatabaseException ex) {
            // A failure is logged only at FINE and is reported through the false result.
            PersistenceLogger.getLogger().log(Level.FINE, "Cannot open " + location, ex);
            return false;
        }
    }

    public static void closeEnvironment(final String location) {
        final BerkeleyDBEnvironment environment;
        synchronized (ENVIRONMENTS) {
            // The entry is removed under the lock but closed outside it, and a later call for the
            // same path builds a fresh environment; a path that was never used gives null and
            // nothing happens.
            environment = ENVIRONMENTS.remove(new File(location).getPath());
        }
        if (environment != null) {
            environment.close();
        }
    }

    public static NameSpace getNameSpace(final String location, final String name,
                                         final SecondaryKeyProvider provider) {
        // Each static entry point goes through getEnvironment, so a location that has not been
        // seen yet gets its environment here.
        return getEnvironment(location).getNameSpace(name, provider);
    }

    public static void deleteNameSpace(final String location, final String name) {
        getEnvironment(location).deleteNameSpace(name);
    }

    public static void deleteNameSpace(final String location, final String name,
                                       final Collection<String> secondaryKeys) {
        getEnvironment(location).deleteNameSpace(name, secondaryKeys);
    }

    String getName() {
        return name;
    }

    SecondaryKeyProvider getSecondaryKeyProvider() {
        return provider;
    }

    @Override
    public byte[] getRecord(final String key) {
        try {
            // Opening the database inside the operation means a retry after recovery opens it
            // again rather than reusing an old handle.
            return environment.run(new BerkeleyDBOperation<byte[]>() {
                public byte[] run() throws DatabaseException {
                    final DatabaseEntry data = new DatabaseEntry();
                    final OperationStatus status =
                        openDatabase().get(null, entry(key), data, LockMode.DEFAULT);
                    // Any status other than SUCCESS, such as NOTFOUND, gives null.
                    return status == OperationStatus.SUCCESS ? data.getData() : null;
                }
            });
        } catch (final DatabaseException ex) {
            // A read error also gives null, so callers cannot tell a failed read from a missing
            // record.
            PersistenceLogger.getLogger().log(Level.SEVERE,
                                              "Unable to read " + key + " in " + this, ex);
            return null;
        }
    }

    @Override
    public void putRecord(final String key, final byte[] data) {
        try {
            environment.run(new BerkeleyDBOperation<Void>() {
                public Void run() throws DatabaseException {
                    // Errors are logged and not rethrown, so the caller of putRecord gets no
                    // signal.
                    openDatabase().put(null, entry(key), new DatabaseEntry(data));
                    return null;
                }
            });
        } catch (final DatabaseException ex) {
            PersistenceLogger.getLogger().log(Level.SEVERE,
                                              "Unable to write " + key + " in " + this, ex);
        }
    }

    @Override
    public void close() {
        // Only gives the reference back; whether the databases close is decided by the
        // environment.
        environment.closeNameSpace(this);
    }

    private static DatabaseEntry entry(final String key) {
        // UTF-8 matches the decoding of primary keys in SecondaryKeyCreatorAdapter.
        return new DatabaseEntry(key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Opens the database, and its secondary databases, if they are not open.
     */
    private Database openDatabase() throws DatabaseException {
        if (database == null) {
            database = environment.openDatabase(name);
            if (provider != null) {
                for (final String keyName : provider.getSecondaryKeyNames()) {
                    // Each secondary database is opened with the primary handle just opened.
                    secondaries.add(environment.openSecondaryDatabase(name, keyName,
                                                                      database, provider));
                }
            }
        }
        return database;
    }

    /**
     * Closes the databases; the next operation opens them again.
     */
    void closeDatabase() throws DatabaseException {
        try {
            for (final SecondaryDatabase secondary : secondaries) {
                secondary.close();
            }
            if (database != null) {
                database.close();
            }
        } finally {
            // Runs even when a close throws, so the next operation opens new handles instead of
            // reusing half-closed ones.
            clearDatabase();
        }
    }

    /**
     * Forgets the databases without closing them, after their environment has been closed.
     */
    void clearDatabase() {
        // For use after the environment itself has closed, when these handles are no longer usable
        // and only need forgetting.
        secondaries.clear();
        database = null;
    }

    @Override
    public String toString() {
        // Used in the log messages of getRecord and putRecord.
        return name + " in " + environment;
    }
}
