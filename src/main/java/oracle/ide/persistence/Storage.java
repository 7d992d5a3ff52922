package oracle.ide.persistence;

import java.net.URL;
import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * Persistent storage of an application or a project: named namespaces of records, and paths
 * relative to the storage's folder. A storage is used between open() and close().
 * @see Storages
 */
public interface Storage
{
    /**
     * Throws IllegalStateException while the storage is closed. The caller closes the namespace it
     * gets back.
     */
    NameSpace getNameSpace(String name);

    /**
     * @param type 0 or 1
     */
    NameSpace getNameSpace(String name, int type);

    NameSpace getNameSpace(String name, SecondaryKeyProvider secondaryKeyProvider);

    void deleteNameSpace(String name);

    /**
     * Deletes the namespace and the data of its secondary keys.
     */
    void deleteNameSpace(String name, Collection<String> secondaryKeys);

    boolean isOpen();

    void open();

    void close();

    /**
     * A URL under the storage folder becomes a relative path, and a jar URL under it becomes
     * "jar$" plus the relative path. Any other URL comes back whole.
     */
    String getRelativePath(URL url);

    URL getURL(String relativePath);

    /**
     * Opens, runs and closes again, so the storage is closed afterwards unless something else
     * holds it open.
     */
    void runWhileOpen(Runnable r);

    <T> T runWhileOpen(Callable<T> c) throws Exception;

    void runWhileClosed(Runnable r);

    <T> T runWhileClosed(Callable<T> c) throws Exception;

    /**
     * Closes the storage for the calling thread's use, waiting for its users to close it; opens by
     * other threads wait until allowOpen().
     */
    void lockClosed();

    /**
     * Lets the opens that waited on lockClosed go on.
     */
    void allowOpen();

    /** Keeps the storage open until unpin(). */
    void pin();

    /**
     * Balances pin(); the storage then stays open only for its other users.
     */
    void unpin();

    boolean isPinned();
}
