package oracle.ideimpl.persistence;

import com.sleepycat.je.CheckpointConfig;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.DatabaseNotFoundException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.EnvironmentLockedException;
import com.sleepycat.je.RunRecoveryException;
import com.sleepycat.je.SecondaryConfig;
import com.sleepycat.je.SecondaryDatabase;
import com.sleepycat.je.log.DbChecksumException;
import com.sleepycat.je.log.LogException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Level;

import net.jcip.annotations.GuardedBy;

import oracle.ide.dialogs.OutOfFileHandlesDialog;
import oracle.ide.performance.PerformanceLogger;
import oracle.ide.persistence.SecondaryKeyProvider;
import oracle.javatools.annotations.NotNull;
import oracle.javatools.annotations.Nullable;

/**
 * Provides access to a Berkeley DB database environment.
 * Berkeley DB environments are identified by their path name.
 */
final class BerkeleyDBEnvironment {
    /**
     * Whether batch mode is enabled.
     * In batch mode, the database environment is fully cleaned
     * when it is closed by {@link #close()}.
     */
    private static final boolean BATCH_MODE =
        Boolean.getBoolean("ide.persistence.batch.mode");
    
    /**
     * Whether entries are written immediately to disk (false) or lazily (true).
     */
    static final boolean USE_DEFERRED_WRITE = false;

    @NotNull
    private static final EnvironmentConfig ENVIRONMENT_CONFIG;
    @NotNull
    private static final DatabaseConfig DATABASE_CONFIG;
    /**
     * Used to recover if a Berkeley DB operation fails.
     * Attempts to recover may be made up to this number of times.
     */
    private static final int MAX_RETRIES = 5;
    
    
    /**
     * This single shared instance is returned whenever the environment cannot be opened or listing
     * fails; it never yields an element.
     */
    static final Iterator<String> EMPTY_ITERATOR =
        new Iterator<String>() {
            public boolean hasNext() {
                return false;
            }

            public String next() {
                throw new NoSuchElementException("This iterator does not " +
                                                 "support element retrieval.");
            }

            public void remove() {
                throw new UnsupportedOperationException(
                    "This iterator does not support removal of elements.");
            }
        };
    
    static {
        ENVIRONMENT_CONFIG = new EnvironmentConfig();
        ENVIRONMENT_CONFIG.setAllowCreate(true);
        
        // The default 5% cache is used when neither property is set, when a value does not parse,
        // or when it is out of range.
        boolean doDefault = true;
        try {
            String str = System.getProperty("ide.persistence.cache.percent");
            // The percent property takes precedence. If it is present, the size property is never
            // read, even when the percent is negative and ignored.
            if (str != null) {
                // set as percent of heap
                int percent = Integer.parseInt(str);
                if (percent >= 0) {
                    ENVIRONMENT_CONFIG.setCachePercent(percent);
                    doDefault = false;
                    PersistenceLogger.getLogger()
                        .config("Persistence cache size is " + percent +
                                "% of total memory");
                }
            }
            else {
                // set as fixed size
                str = System.getProperty("ide.persistence.cache.size");
                if (str != null) {
                    long size = Long.parseLong(str);
                    // Sizes below 98304 bytes (96 KiB) are ignored, and the default percentage is
                    // used instead.
                    if (size >= 98304L) {
                        ENVIRONMENT_CONFIG.setCacheSize(size);
                        doDefault = false;
                        PersistenceLogger.getLogger()
                            .config("Persistence cache size is " + size +
                                    " bytes");
                    }
                }
            }
        }
        catch (final NumberFormatException ignore) {
        }
        catch (final IllegalArgumentException ignore) {
        }
        
        if (doDefault) {
            ENVIRONMENT_CONFIG.setCachePercent(5);
            PersistenceLogger.getLogger()
                .config("Using default persistence cache size (5% of heap)");
        }
        // The background cleaner, checkpointer and compressor are disabled; log cleaning and
        // checkpointing happen only through cleanEnvironment and cleanUpMemory.
        ENVIRONMENT_CONFIG.setConfigParam("je.env.runCleaner", "false");
        ENVIRONMENT_CONFIG.setConfigParam("je.env.runCheckpointer", "false");
        ENVIRONMENT_CONFIG.setConfigParam("je.env.runINCompressor", "false");
        // Each log file is limited to 2,000,000 bytes.
        ENVIRONMENT_CONFIG.setConfigParam("je.log.fileMax", "2000000");
        ENVIRONMENT_CONFIG.setConfigParam("je.cleaner.minUtilization", "65");
        ENVIRONMENT_CONFIG.setConfigParam("je.cleaner.minFileUtilization", "10");
        // setSharedCache lets all environments opened with this configuration share one cache.
        ENVIRONMENT_CONFIG.setSharedCache(true);
        ENVIRONMENT_CONFIG.setLockTimeout(0L);
        // Turn off JE's own logging.
        ENVIRONMENT_CONFIG.setConfigParam("java.util.logging.level", Level.OFF.toString());
        ENVIRONMENT_CONFIG.setConfigParam("java.util.logging.DbLogHandler.on", Boolean.FALSE.toString());
        
        DATABASE_CONFIG = new DatabaseConfig();
        // With USE_DEFERRED_WRITE false, databases are opened for immediate writes.
        DATABASE_CONFIG.setDeferredWrite(USE_DEFERRED_WRITE);
        DATABASE_CONFIG.setAllowCreate(true);
    }
    
    /**
     * Path specifier of the database environment.
     */
    @NotNull
    private final String location;
    
    // guarded by <code>this</code>

    /**
     * The Berkeley DB database environment.
     * This objects may be <code>null</code> if it was not possibly to
     * create a database at the given location (e.g., due to an I/O error
     * or a lack of write permissions).
     * When <code>environment</code> is <code>null</code>, all calls to
     * {@link #getNameSpace(java.lang.String, oracle.ide.persistence.SecondaryKeyProvider)}
     * will return <code>null</code>.
     */
    @GuardedBy("this")
    @Nullable
    private Environment environment;
    /**
     * The opened namespaces within the database environment.
     * The key is the name of the opened namespace; the value is the
     * corresponding {@link BerkeleyDBNameSpace} object.
     */
    @GuardedBy("this")
    @NotNull
    private final Map<String, BerkeleyDBNameSpace> namespaces =
        new HashMap<String, BerkeleyDBNameSpace>();

    /**
     * Creates a new <code>BerkeleyDBEnvironment</code> with the given path.
     * The <code>BerkeleyDBEnvironment</code> is not initialized until an
     * operation is performed on it.
     * 
     * @param location the path to the database environment
     */
    public BerkeleyDBEnvironment(final String location) {
        this.location = location;
    }

    /**
     * Returns the location of the database environment.
     * 
     * @return the location of the database environment
     */
    @NotNull
    public String getLocation() {
        return location;
    }
    
    /**
     * Closes this database environment.
     */
    public synchronized void close() {
        // The namespace databases are closed before the environment is closed, and any
        // DatabaseException stops the loop. The finally block still closes the environment,
        // empties the map and resets environment to null.
        if (environment != null) {
            try {
                for (BerkeleyDBNameSpace namespace : namespaces.values()) {
                    namespace.closeDatabase();
                }
                // A full clean runs only when the ide.persistence.batch.mode system property is
                // true.
                if (BATCH_MODE) {
                    cleanEnvironment(true);
                }
            } catch (DatabaseException ignore) {
            }
            finally {
                try {
                    environment.close();
                } catch (final DatabaseException ignore) {
                } catch (final AssertionError ignore) {
                }
                namespaces.clear();
                environment = null;
            }
        }
    }
    
    @Nullable
    public synchronized
    BerkeleyDBNameSpace getNameSpace(final String name,
                                     final SecondaryKeyProvider provider) {
        // An existing namespace is reused whatever its reference count is. Each successful return
        // adds one reference, which closeNameSpace must release.
        BerkeleyDBNameSpace namespace = namespaces.get(name);
        if (namespace == null) {
            try {
                openEnvironment();
            } catch (final DatabaseException ex) {
                PersistenceLogger.getLogger().log(Level.SEVERE,
                                                  "Unable to open " +
                                                  "environment " + this, ex);
            }
            // The environment may still be null after a failed open; then no namespace is created
            // and null is returned.
            if (environment != null) {
                namespace = new BerkeleyDBNameSpace(name, this, provider);
                namespaces.put(name, namespace);
            }
        }
        else {
            // ensure it has the expected secondary key provider
            final SecondaryKeyProvider oldProvider =
                namespace.getSecondaryKeyProvider();
            // Two providers match only if both are null or if they are equal by equals.
            if ((provider == null && oldProvider != null) ||
                (provider != null && oldProvider == null) ||
                (provider != null && oldProvider != null &&
                !oldProvider.equals(provider))) {
                throw new IllegalArgumentException("NameSpace already opened " +
                    "with a different secondary key provider");
            }
        }
        if (namespace != null) {
            namespace.refCount++;
        }
        return namespace;
    }
    
    public synchronized void closeNameSpace(final BerkeleyDBNameSpace ns) {
        // The database is closed and the namespace removed from the map only when the last
        // reference is released.
        if (--ns.refCount == 0) {
            try {
                run(new BerkeleyDBOperation<Void>() {
                    public Void run() throws DatabaseException {
                        ns.closeDatabase();
                        namespaces.remove(ns.getName());
                        cleanUpMemory();
                        cleanEnvironment(false);
                        return null;
                    }
                });
            } catch (final DatabaseException ex) {
                PersistenceLogger.getLogger().log(Level.SEVERE,
                                                  "Unable to close " +
                                                  "namespace " + ns, ex);
            }
        }
    }
    
    public synchronized void deleteNameSpace(final String name) {
        try {
            openEnvironment();
        } catch (final DatabaseException ex) {
            PersistenceLogger.getLogger().log(Level.SEVERE,
                                              "Unable to open " + "environment " +
                                              this, ex);
        }
        if (environment != null) {
            try {
                run(new BerkeleyDBOperation<Void>() {
                    public Void run() throws DatabaseException {
                        BerkeleyDBNameSpace ns = namespaces.get(name);
                        if (ns != null) {
                            ns.closeDatabase();
                        }
                        // The database is removed even if no namespace with this name is open. A
                        // missing database is ignored here, so run does not take it for damage.
                        try {
                            environment.removeDatabase(null, name);
                        } catch (final DatabaseNotFoundException ignore) {
                        }
                        return null;
                    }
                });
            } catch (final DatabaseException ex) {
                PersistenceLogger.getLogger().log(Level.SEVERE,
                                                  "Unable to remove database " +
                                                  name + " from " + this, ex);
            }
        }
    }
    
    public synchronized void deleteNameSpace(final String name,
                                             final Collection<String> secondaryKeys) {
        try {
            openEnvironment();
        } catch (final DatabaseException ex) {
            PersistenceLogger.getLogger().log(Level.SEVERE,
                                              "Unable to open " + "environment " +
                                              this, ex);
        }
        if (environment != null) {
            try {
                run(new BerkeleyDBOperation<Void>() {
                    public Void run() throws DatabaseException {
                        // Secondary databases are named as the primary name followed by the key,
                        // which matches the naming in openSecondaryDatabase. They are removed
                        // before the primary, and a missing one is skipped.
                        for (final String key : secondaryKeys) {
                            try {
                                environment.removeDatabase(null, name + key);
                            } catch (final DatabaseNotFoundException ignore) {
                            }
                        }
                        try {
                            environment.removeDatabase(null, name);
                        } catch (final DatabaseNotFoundException ignore) {
                        }
                        return null;
                    }
                });
            } catch (final DatabaseException ex) {
                PersistenceLogger.getLogger().log(Level.SEVERE,
                                                  "Unable to remove database " +
                                                  name + " from " + this, ex);
            }
        }
    }
    
    @NotNull
    public synchronized
    Iterator<String> getNameSpaceIterator(final String prefix,
                                          final boolean ignorecase,
                                          final boolean reverse) {
        try {
            openEnvironment();
        } catch (final DatabaseException ex) {
            PersistenceLogger.getLogger().log(Level.SEVERE,
                                              "Unable to open " + "environment " +
                                              this, ex);
        }
        if (environment != null) {
            try {
                return run(new BerkeleyDBOperation<Iterator<String>>() {
                    public Iterator<String> run() throws DatabaseException {
                        // The names are copied, so reversing and filtering never modify the list
                        // returned by JE.
                        final List<String> dbNames =
                            new ArrayList<String>(environment.getDatabaseNames());
                        if (reverse) {
                            Collections.reverse(dbNames);
                        }
                        // An empty prefix returns every database name.
                        if (prefix.length() == 0) {
                            return dbNames.iterator();
                        }
                        final ArrayList<String> names = new ArrayList<String>();
                        if (ignorecase) {
                            final int prefixLength = prefix.length();
                            for (final String name : dbNames) {
                                // The length check keeps substring from throwing on names shorter
                                // than the prefix.
                                if (name.length() >= prefixLength &&
                                    name.substring(0,
                                                   prefixLength).equalsIgnoreCase(prefix)) {
                                    names.add(name);
                                }
                            }
                        } else {
                            for (final String name : dbNames) {
                                if (name.startsWith(prefix)) {
                                    names.add(name);
                                }
                            }
                        }
                        names.trimToSize();
                        return names.iterator();
                    }
                });
            } catch (final DatabaseException ex) {
                PersistenceLogger.getLogger().log(Level.SEVERE,
                                                  "Unable to iterate " +
                                                  "databases in " + this, ex);
            }
        }
        return EMPTY_ITERATOR;
    }
    
    /**
     * Returns the path of the Berkeley DB database environment.
     * This may be different from the location of the database
     * environment, since the environment lives in a subdirectory.
     * 
     * @return the location of the database environment
     * @see #location
     */
    @Override
    public synchronized String toString() {
        String toString = location;
        if (environment != null) {
            try {
                toString = environment.getHome().toString();
            } catch (final DatabaseException ignore) {
            }
        }
        return toString;
    }
    
    /**
     * Runs the given operations, performing recovery and retry as necessary.
     * 
     * @param <T> the class of the return type of the operation
     * @param operation the operation to run
     * @return the return type of the operation
     * @throws DatabaseException if the retry operation fails
     */
    synchronized <T> T run(final BerkeleyDBOperation<T> operation) throws DatabaseException {
        // Any pending interrupt is cleared before touching JE and set again in the finally block,
        // so the caller still sees it while the database work runs without it.
        boolean wasInterrupted = Thread.interrupted();
        try {
            int numRetries = 0;
            DatabaseException ex = null;
            // The loop allows MAX_RETRIES + 1 attempts: with MAX_RETRIES = 5, recover is called
            // after each of the first five failures, and after the sixth failure the last
            // exception is thrown.
            while (numRetries <= MAX_RETRIES) {
                try {
                    try {
                        return operation.run();
                    } catch(final IllegalStateException ex0) {
                        /*
                         * JE may throw an IllegalStateException
                         * instead of a DatabaseException.
                         * Check if a DatabaseException is available.
                         */
                        final Throwable cause = ex0.getCause();
                        // Only a DatabaseException cause is unwrapped, so it goes through the
                        // recovery handlers below; any other IllegalStateException propagates
                        // unchanged and is never retried.
                        if (cause instanceof DatabaseException) {
                            throw (DatabaseException)cause;
                        }
                        else {
                            throw ex0;
                        }
                    }
                } catch (final AssertionError ex2) {
                    ex = new DatabaseException(ex2);
                    if (numRetries++ < MAX_RETRIES) {
                        recover(true);
                    }
                } catch (final DbChecksumException ex0) {
                    ex = ex0;
                    if (numRetries++ < MAX_RETRIES) {
                        recover(true);
                    }
                } catch (final RunRecoveryException ex0) {
                    // An interrupt raised during the failed operation is absorbed here and
                    // restored in the finally block.
                    wasInterrupted = Thread.interrupted() || wasInterrupted;
                    ex = ex0;
                    if (numRetries++ < MAX_RETRIES) {
                        recover(false);
                    }
                } catch (final DatabaseException ex0) {
                    ex = ex0;
                    if (numRetries++ < MAX_RETRIES) {
                        recover(true);
                    }
                }
            }
            throw ex;
        } finally {
            if (wasInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * Closes every open namespace database and the environment, then reopens the environment. If
     * delete is true, the log and lock files in the old home directory are removed first, so the
     * environment reopens empty. The namespace objects stay in the map; only their database
     * handles are cleared.
     */
    synchronized void recover(final boolean delete) throws DatabaseException {
        PersistenceLogger.getLogger().fine("Recovering " + environment);
        File home = null;
        if (environment != null) {
            try {
                try {
                    // The home directory is read before closing, because it cannot be obtained
                    // once the environment is closed and set to null.
                    home = environment.getHome();
                } catch (DatabaseException ignore) {
                }
                for (BerkeleyDBNameSpace namespace : namespaces.values()) {
                    try {
                        namespace.closeDatabase();
                    } catch (final DatabaseException ignore) {
                    }
                }
            }
            finally {
                try {
                    environment.close();
                } catch (final DatabaseException ignore) {
                } catch (final AssertionError ignore) {
                }
                for (BerkeleyDBNameSpace namespace : namespaces.values()) {
                    namespace.clearDatabase();
                }
                environment = null;
            }
        }
        // If the home directory could not be read, nothing is deleted even when delete is true.
        if (delete) {
            if (home != null) {
                deleteEnvironment(home);
            }
        }
        // A failure while reopening propagates to run(), which may call recover again.
        openEnvironment();
    }
    
    /**
     * Opens the database environment rooted at this location if it has not
     * yet been opened.  Environments are created in numbered
     * subdirectories.  The subdirectories are tried in order until
     * one that opens without error is found.
     * <p>
     * If the database environment is already opened, this method only
     * cleans up memory.
     * @throws com.sleepycat.je.DatabaseException if an error occurs during recovery
     */
    synchronized void openEnvironment() throws DatabaseException {
        // When the environment is already open, this call only compresses the tree and evicts
        // memory.
        if (environment != null) {
            run(new BerkeleyDBOperation<Void>() {
                public Void run() throws DatabaseException {
                    cleanUpMemory();
                    return null;
                }
            });
            return;
        }
        DatabaseException ex = null;
        // Only a limited number of subdirectories is tried; if none of them
        // can be opened, the last error is thrown.
        int i;
        // The subdirectories are named with eight zero-padded digits, from 00000000 to 00000019.
        // For example, i = 3 gives location/00000003. A subdirectory that is locked or cannot be
        // repaired makes the loop move on to the next one.
        ITER:
        for (i = 0; i < 20; i++) {
            // An existing directory is reused as it is; only a missing one is created.
            final File dir = new File(location, String.format("%08d", i));
            if (!dir.exists()) {
                // If a subdirectory cannot be created, the whole search stops. The error from the
                // previous subdirectory, if any, is then thrown.
                if (!dir.mkdirs()) {
                    PersistenceLogger.getLogger().warning("Cannot write to " + location);
                    break ITER;
                }
            }
            // Shield interrupts while opening the environment; they are
            // restored afterwards.
            boolean wasInterrupted = Thread.interrupted();
            // The file-handle test spans the whole open attempt; finishTesting always runs in the
            // finally block.
            OutOfFileHandlesDialog.startTesting();
            try {
                int numRetries = 0;
                // Only the generic DatabaseException handler increases numRetries. Every other
                // handler either breaks to the next subdirectory, retries in place, or returns.
                while (numRetries <= MAX_RETRIES) {
                    try {
                        environment = new Environment(dir, ENVIRONMENT_CONFIG);
                        return;
                    } catch (final AssertionError ex2) {
                        if (!deleteEnvironment(dir)) {
                            // can't delete environment.  continue trying to recover in
                            // other subdirectories
                            ex = new DatabaseException(ex2);
                            break;
                        }
                    } catch (final DbChecksumException ex0) {
                        if (!deleteEnvironment(dir)) {
                            // can't delete environment.  continue trying to recover in
                            // other subdirectories
                            ex = ex0;
                            break;
                        }
                    } catch (final RunRecoveryException ex0) {
                        wasInterrupted = Thread.interrupted() || wasInterrupted;
                        // While interrupted, the retry in this subdirectory happens without
                        // deleting its files.
                        if (wasInterrupted || deleteEnvironment(dir)) {
                            // retry in this subdirectory
                        } else {
                            // can't delete environment.  continue trying to recover in
                            // other subdirectories
                            ex = ex0;
                            break;
                        }
                    } catch(final LogException ex0) {
                        if(OutOfFileHandlesDialog.isOutOfFileHandlesError(ex0)) {
                            OutOfFileHandlesDialog.show();
                            // This returns with environment still null and no exception, so
                            // callers fall back to their behaviour for an unopened environment.
                            return;
                        } else {
                            ex = ex0;
                            break;
                        }
                    } catch (final EnvironmentLockedException ex0) {
                        // the environment is locked.  continue trying other subdirectories
                        ex = ex0;
                        break;
                    } catch (final DatabaseException ex0) {
                        deleteEnvironment(dir);
                        ex = ex0;
                        numRetries++;
                    }
                }
            }
            finally {
                OutOfFileHandlesDialog.finishTesting();
                if (wasInterrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // This is reached only when no subdirectory opened. If the loop ended without recording an
        // error, the method returns normally and environment stays null.
        if (ex != null) {
            throw ex;
        }
    }
    
    /**
     * Deletes the lock and log files of the database environment in the given directory.
     * 
     * @return <code>true</code> if the operation is successful,
     *                           <code>false</code> otherwise
     */
    private synchronized boolean deleteEnvironment(final File home) {
        PersistenceLogger.getLogger().fine("Deleting " + this);
        final File lockFile = new File(home, "je.lck");
        // The lock file is removed first. If it cannot be removed, no log file is touched, and
        // false is returned.
        if (lockFile.isFile() && !lockFile.delete()) {
            PersistenceLogger.getLogger().fine("Unable to delete " + lockFile);
            return false;
        }
        final FilenameFilter filter =
            new FilenameFilter() {
                public boolean accept(final File dir,
                                      final String name) {
                    // Only JE log files ending in ".jdb" are deleted; other files in the directory
                    // are left in place.
                    return name.endsWith(".jdb");
                }
            };
        boolean success = true;
        final File[] files = home.listFiles(filter);
        // listFiles returns null if home is not a readable directory; that case counts as success.
        if (files != null) {
            for (final File file : files) {
                if (file.isFile() && !file.delete()) {
                    PersistenceLogger.getLogger().fine("Unable to delete " +
                                                       file);
                    success = false;
                }
            }
        }
        return success;
    }
    
    /**
     * Cleans all unused log files from the environment.
     * @param full whether to clean more aggressively (takes longer)
     */
    synchronized void cleanEnvironment(final boolean full) throws DatabaseException {
        if (environment == null) {
            // if we couldn't open the environment, then we won't clean it either
            return;
        }
        PerformanceLogger.get().startTiming("BerkeleyDBEnvironment.cleanEnvironment");
        long cleanLogTime = 0, checkpointTime = 0;
        try {
            // In full mode the tree is compressed before cleaning, because the background
            // compressor, cleaner and checkpointer are all disabled in ENVIRONMENT_CONFIG.
            if (full) {
                // Compress the tree before checkpointing.
                environment.compress();
            }

            // Clean all cleanable log files
            boolean result = false;
            long start = System.nanoTime();
            // In full mode, cleanLog is called until it reports that no files were cleaned. In the
            // other mode it runs at most once.
            while (environment.cleanLog() > 0) {
                result = true;
                if (!full) {
                    // Don't keep cleaning down to the bare minimum
                    break;
                }
            }
            // The elapsed time is converted from nanoseconds to milliseconds. For example,
            // 250,000,000 ns gives 250 ms.
            cleanLogTime = (System.nanoTime() - start) / 1000000L;
            // A checkpoint is taken only when at least one log file was cleaned.
            if (result) {
                // Checkpoint if anything was cleaned
                start = System.nanoTime();
                final CheckpointConfig config = new CheckpointConfig();
                // In full mode, force the checkpoint.
                config.setForce(full);
                // In full mode, minimize recovery time.
                config.setMinimizeRecoveryTime(full);
                environment.checkpoint(config);
                checkpointTime = (System.nanoTime() - start) / 1000000L;
            }
        }
        finally {
            PerformanceLogger.get()
                .stopTiming("BerkeleyDBEnvironment.cleanEnvironment",
                            "Cleaned Berkeley DB environment for " + this +
                            " (" + cleanLogTime + "ms cleanLog, " +
                            checkpointTime + "ms checkpoint)", 200);
        }
    }
    
    /**
     * Compresses the tree and evicts memory.
     * @throws com.sleepycat.je.DatabaseException if cleanUp fail
     */
    synchronized void cleanUpMemory() throws DatabaseException {
        if (environment != null) {
            environment.compress();
            environment.evictMemory();
        }
    }
    
    @NotNull
    synchronized Database openDatabase(final String name) throws DatabaseException {
        if (environment != null) {
            return run(new BerkeleyDBOperation<Database>() {
                public Database run() throws DatabaseException {
                    return environment.openDatabase(null, name, DATABASE_CONFIG);
                }
            });
        }
        else {
            // Callers must open the environment first; this method does not open it.
            throw new DatabaseException("Environment " + this + " not open");
        }
    }
    
    @NotNull
    synchronized SecondaryDatabase openSecondaryDatabase(final String primaryName,
                                                         final String secondaryName,
                                                         final Database primaryDatabase,
                                                         final SecondaryKeyProvider provider) throws DatabaseException {
        if (environment == null) {
            throw new DatabaseException("Environment " + this + " not open");
        }
        return run(new BerkeleyDBOperation<SecondaryDatabase>() {
            public SecondaryDatabase run() throws DatabaseException {
                final SecondaryConfig config = new SecondaryConfig();
                config.setAllowCreate(true);
                // Sorted duplicates allow several records to share one secondary key.
                config.setSortedDuplicates(true);
                // There can be more than one secondary key for each record
                config.setMultiKeyCreator(new SecondaryKeyCreatorAdapter(provider,
                                                                         secondaryName));
                return environment.openSecondaryDatabase(null,
                                                         primaryName + secondaryName,
                                                         primaryDatabase,
                                                         config);
            }
        });
    }
    
    synchronized void flush() throws DatabaseException {
        if (environment != null) {
            // Syncing runs through run(), so a failing sync is recovered and retried like any
            // other operation.
            run(new BerkeleyDBOperation<Void>() {
                public Void run() throws DatabaseException {
                    PerformanceLogger.get().startTiming("BerkeleyDBEnvironment.flush");
                    try {
                        environment.sync();
                    }
                    finally {
                        PerformanceLogger.get()
                            .stopTiming("BerkeleyDBEnvironment.flush",
                                        "Flushed Berkeley DB environment " +
                                        BerkeleyDBEnvironment.this, 200);
                    }
                    return null;
                }
            });
        }
    }
}
