/*
 * Hands out one cached Storage per workspace and one per workspace and project pair. The caches
 * are keyed by interned URL keys, so callers that name the same workspace or project share a
 * single instance and its counters. Each storage opens a directory derived from the workspace's
 * application cache settings. If that directory is unusable, its namespaces go to a shared store
 * under names prefixed with the node URL. Open and close are reference-counted: pin holds one
 * extra open, and lockClosed waits for all opens to be released and blocks further open calls
 * until allowOpen. A listener registered when the class is initialized reacts to workspace
 * property changes. It locks that workspace's storages closed, deletes storage files under the old
 * location, re-resolves each storage's location and then lets them open again.
 */
package oracle.ide.persistence;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

import oracle.ide.Ide;
import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ide.model.WorkspaceChangeEvent;
import oracle.ide.model.WorkspaceChangeListener;
import oracle.ide.net.JarUtil;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLKey;
import oracle.javatools.annotations.NotNull;
import oracle.javatools.data.ChangeInfo;
import oracle.javatools.util.Maps;
import oracle.javatools.util.NullArgumentException;

/**
 * A utility class used to access Storage objects.
 * @see Storage
 */
public final class Storages
{
    /**
     * Runs once when the class is initialized, which is before any static method here can hand out
     * a storage, so the listener is always registered by the time storages exist.
     */
    static
    {
        Workspace.addWorkspaceChangeListener("application-storage-directory",
                                             new WorkspaceListener());
    }

    /**
     * Get the persistent Storage object associated with a Workspace and Project.
     * @param workspace the Workspace for which the Storage object will be associated
     * @param project the Project for which the Storage object will be associated
     * @return the Storage object associated with the Workspace and Project.
     */
    public static Storage getProjectStorage(@NotNull Workspace workspace, @NotNull Project project)
    {
        if (workspace == null)
            throw new NullArgumentException("null workspace");
        if (project == null)
            throw new NullArgumentException("null project");
        // Both arguments are checked here because the shared implementation below also serves the
        // deprecated overload, which passes the active workspace without any check.
        return getProjectStorageImpl(workspace, project);
    }

    /**
     * @deprecated Use {@link #getProjectStorage(Workspace, Project)}, which takes the workspace
     * explicitly instead of using the active workspace.
     */
    @Deprecated
    public static Storage getProjectStorage(@NotNull Project project)
    {
        // No null checks are made on this path. When the active workspace is null,
        // getProjectStorageLocation returns a null location, so the storage falls back to shared
        // namespaces when opened.
        return getProjectStorageImpl(Ide.getActiveWorkspace(), project);
    }

    private static Storage getProjectStorageImpl(Workspace workspace, Project project)
    {
        // The location is computed before taking the cache lock, so the settings lookup does not
        // run while the cache is held. On a cache hit it is discarded, and the cached storage
        // keeps the location it already has until the workspace listener refreshes it.
        URL location = getProjectStorageLocation(workspace, project.getURL());
        synchronized (PROJECT_STORAGES)
        {
            // A throwaway key is used for the lookup. Only a key that is actually stored in the
            // cache gets interned, and lookups rely on ProjectStorageKey's equals and hashCode.
            ProjectStorageKey key = new ProjectStorageKey(workspace, project);
            ProjectStorage cachedStorage = PROJECT_STORAGES.get(key);
            if (cachedStorage == null)
            {
                key = key.intern();
                // The storage is built from the interned key's URLs. This way the storage and the
                // key it is cached under describe the same workspace and project.
                cachedStorage = new ProjectStorage(key.getWorkspaceUrl(),
                                                   key.getProjectUrl(),
                                                   location);
                PROJECT_STORAGES.put(key, cachedStorage);
            }
            return cachedStorage;
        }
    }
    
    /**
     * Get the persistent Storage object associated with a Workspace.
     * @param application the Workspace for which the Storage object will be associated
     * @return the Storage object associated with the Workspace.
     */
    public static Storage getApplicationStorage(@NotNull Workspace application)
    {
        if (application == null)
            throw new NullArgumentException("null application");
        URL location = getApplicationStorageLocation(application);
        synchronized (APPLICATION_STORAGES)
        {
            URL url = application.getURL();
            // Application storages are keyed by the workspace URL alone. Two workspace objects
            // with equal URL keys therefore share one storage and one open count.
            URLKey key = URLKey.getInstance(url);
            ApplicationStorage cachedStorage = APPLICATION_STORAGES.get(key);
            if (cachedStorage == null)
            {
                key = key.intern();
                cachedStorage = new ApplicationStorage(key.toURL(), location);
                APPLICATION_STORAGES.put(key, cachedStorage);
            }
            return cachedStorage;
        }
    }

    /**
     * The storage directory is a directory named by STORAGE_DIRECTORY_NAME inside the workspace's
     * configured cache URL. For a cache URL of file:/work/cache/, this gives a directory URL for
     * .data under file:/work/cache/.
     */
    private static URL getApplicationStorageLocation(Workspace application)
    {
        URL appCache = ApplicationCacheSettings.getInstance(application).getStorageURL();
        // Without a cache location return null so NameSpaces will
        // use the default location.
        if (appCache != null)
        {
            return URLFactory.newDirURL(appCache, STORAGE_DIRECTORY_NAME);
        }
        return null;
    }

    /**
     * A project's directory sits inside the application storage directory and is named by
     * URLFileSystem.getName of the project URL. If there is no project, the application directory
     * itself is returned, so such a project storage uses the same directory as the application
     * storage.
     */
    private static URL getProjectStorageLocation(Workspace workspace, URL project)
    {
        // With no workspace or no application location there is no storage directory; with no
        // project the application location is used directly.
        if (workspace != null)
        {
            URL appCache = getApplicationStorageLocation(workspace);
            if (project == null || appCache == null)
                return appCache;
            String projectName = URLFileSystem.getName(project);
            return URLFactory.newDirURL(appCache, projectName);
        }
        return null;
    }

    private static Node findNode(URL url)
    {
        // NodeFactory.find only looks up nodes that already exist. When there is none, a warning
        // is logged and null is returned, and the callers' instanceof checks turn that null into a
        // null storage location.
        Node node = NodeFactory.find(url);
        if (node == null)
        {
            LOGGER.warning("Access to storage for uncached Node: " + url);
        }
        return node;
    }

    /**
     * Base for both storage kinds, using the storage object itself as the monitor. openCount
     * counts outstanding opens, pinCount counts pins, and lockThreads holds the threads that keep
     * it locked closed. Wait and notifyAll on this monitor coordinate open, lockClosed, closeImpl
     * and allowOpen. Subclasses supply the names used for namespaces and the way the location is
     * re-resolved.
     */
    private static abstract class AbstractStorage implements Storage
    {
        @Override
        public NameSpace getNameSpace(String name)
        {
            // Same as asking for type 0, one of the two types that getNameSpace(String, int)
            // accepts.
            return getNameSpace(name, 0);
        }

        @Override
        public synchronized boolean isOpen()
        {
            return openCount > 0;
        }

        @Override
        public synchronized void open()
        {
            // A thread holding the storage locked closed would wait on itself forever in the loop
            // below, so this case is rejected instead of blocking.
            if (lockThreads.contains(Thread.currentThread()))
                throw new IllegalStateException("Cannot open storage that has been "
                                                + "locked closed by the calling thread.");
            // If anyone is locked closed wait around for it to go away.
            while (!lockThreads.isEmpty())
            {
                try
                {
                    // wait releases the monitor so allowOpen can run. The loop re-checks after
                    // every wake-up, because notifyAll also fires on closes. An interrupt does not
                    // end the wait; the loop just waits again.
                    wait();
                }
                catch (InterruptedException e)
                {
                    // ignore
                }
            }
            // Keep track of the number of opens for this storage.
            // If we aren't currently open, then do the open.
            if (openCount++ == 0)
            {
                // Only the transition from zero to one open resolves the location, and later opens
                // just add to the count. For example, three opens followed by two closes leave
                // openCount at 1 with the location still in use.
                openImpl(storageLocation);
            }
        }

        /**
         * Accepts the candidate location only when it is a file URL and one of two things holds.
         * Either the directory exists, is writable and NameSpace.canOpen agrees, or the directory
         * can be created with mkdirs and NameSpace.canOpen agrees. Each failing branch only logs
         * and falls through to clear baseURL and location. With those cleared, namespaces use
         * shared names and relative paths become full URLs.
         */
        protected void openImpl(URL storageLocation)
        {
            LOGGER.fine("Opening storage for " + getPathString());
            // See if we can use this storage location for a NameSpace
            if (storageLocation != null)
            {
                // Storage directory must be a file URL
                if ("file".equals(storageLocation.getProtocol()))
                {
                    // The URL's path component is used as the file system path as it stands.
                    String path = storageLocation.getPath();
                    File file = new File(path);
                    // If it already exists, then the directory must be
                    // able to be opened for writing.
                    if (file.exists())
                    {
                        if (file.canWrite())
                        {
                            // We have to be able to create a NameSpace there.
                            if (NameSpace.canOpen(path))
                            {
                                baseURL = storageLocation;
                                location = path;
                                return;
                            }
                            else
                            {
                                LOGGER.fine("Storage directory cannot "
                                            + "be used for " + getPathString());
                            }
                        }
                        else
                        {
                            LOGGER.fine("Storage directory exists but "
                                        + "is not writable for " + getPathString());
                        }
                    }
                    // If it doesn't exist, then we must be able to create it
                    // and we must be able to create a NameSpace there.
                    else if (file.mkdirs())
                    {
                        if (NameSpace.canOpen(path))
                        {
                            baseURL = storageLocation;
                            location = path;
                            return;
                        }
                        else
                        {
                            LOGGER.fine("Storage directory cannot "
                                        + "be used for " + getPathString());
                        }
                    }
                    else
                    {
                        LOGGER.fine("Unable to create storage directory "
                                    + "for " + getPathString());
                    }
                }
                else
                {
                    LOGGER.fine("Storage directory is not a file "
                                + "URL for " + getPathString());
                }
            }
            // Reached from every rejected case, including a null candidate. This makes sure a
            // previous open's location is not reused.
            baseURL = null;
            location = null;
        }

        @Override
        public synchronized void close()
        {
            // A close with no matching open is reported as an error rather than driving openCount
            // negative.
            if (openCount <= 0)
                throw new IllegalStateException("Mismatched open/close on "
                                                + "storage for " + getPathString());
            if (--openCount == 0)
            {
                // Only the last close releases the storage. By the time closeImpl runs, openCount
                // has already reached zero, which is the condition lockClosed waits for.
                closeImpl();
            }
        }

        protected synchronized void closeImpl()
        {
            LOGGER.fine("Closing storage for " + getPathString());
            // In shared mode location is null here, and that null is what gets passed on.
            NameSpace.closeStorage(location);
            // Wakes threads in lockClosed waiting for openCount to reach zero, and any thread
            // waiting in open. baseURL is left set, but checkOpen keeps it from being used until
            // the next open sets it again.
            notifyAll();
            location = null;
        }

        /**
         * Turns a URL into a string that getURL can resolve back into a URL while the storage has
         * the same base. A jar URL is encoded as the jar$ prefix, then the relative path of its
         * jar file, then !/, then the entry. For example, a jar file at lib/a.jar under the base
         * with entry p/C.class gives jar$lib/a.jar!/p/C.class.
         */
        @Override
        public synchronized String getRelativePath(URL url)
        {
            if (url == null)
                throw new NullArgumentException("null url");
            checkOpen();
            // In shared mode there is no base directory, so full URL strings are stored. getURL
            // turns these back with URLFactory.newURL in the same mode.
            if (baseURL == null)
                return url.toString();
            // If we have a jar$url then prepend the jar$ prefix.
            if (JarUtil.isJarURL(url))
            {
                URL jarFile = JarUtil.getJarFileURL(url);
                String entry = JarUtil.getJarEntry(url);
                return JAR_RELATIVE_PATH_PREFIX
                       + getRelativePath(jarFile)
                       + JAR_RELATIVE_PATH_SEPARATOR
                       + entry;
            }
            // For all other URLs, use the URLFileSystem utility to get a
            // relative path, and return an absolute URL if we can't get
            // a relative path.
            String relativePath = URLFileSystem.toRelativeSpec(url,baseURL,false);
            // A result starting with / means no relative form was found. The full external form is
            // returned instead, and getURL reads it back as absolute because its protocol colon
            // comes before the first slash.
            if (relativePath.startsWith("/"))
            {
                return url.toExternalForm();
            }
            return relativePath;
        }

        @Override
        public synchronized URL getURL(String relativePath)
        {
            if (relativePath == null)
                throw new NullArgumentException("null relative path");
            checkOpen();
            // Mirrors getRelativePath's shared-mode case, where the stored string is a full URL.
            if (baseURL == null)
                return URLFactory.newURL(relativePath);
            // A path that starts with "jar$" is a jar URL
            if (relativePath.startsWith(JAR_RELATIVE_PATH_PREFIX))
            {
                // The path is split at the first !/ after the prefix. For example,
                // jar$lib/a.jar!/p/C.class gives the jar path lib/a.jar, which is resolved
                // recursively against the base, and the entry p/C.class.
                int separator = relativePath.indexOf(JAR_RELATIVE_PATH_SEPARATOR);
                String jarPath = relativePath.substring(JAR_RELATIVE_PATH_PREFIX.length(), separator);
                String entry = relativePath.substring(separator + JAR_RELATIVE_PATH_SEPARATOR.length());
                return URLFactory.newJarURL(getURL(jarPath), entry);
            }
            // A path with something that looks like a protocol should be treated
            // as an absolute URL.
            int endOfProtocol = relativePath.indexOf(":");
            // A colon before the first slash marks an absolute URL. For file:/x the colon is at 4
            // and the slash at 5, so it counts as absolute. A string with a colon but no slash has
            // firstSlash at -1 and is resolved against the base.
            int firstSlash = relativePath.indexOf("/");
            if (endOfProtocol >= 0 && endOfProtocol < firstSlash)
            {
                try
                {
                    // new URL rejects protocols it does not know. Such strings then fall back to
                    // being resolved relative to the base directory.
                    return new URL(relativePath);
                }
                catch (MalformedURLException skip)
                {
                    // Must not be a valid URL, try it relative to the base
                    // URL.
                    return URLFactory.newURL(baseURL, relativePath);
                }
            }
            // Everything else = relative URL
            return URLFactory.newURL(baseURL, relativePath);
        }

        @Override
        public NameSpace getNameSpace(String name, SecondaryKeyProvider secondaryKeyProvider)
        {
            if (name == null)
                throw new NullArgumentException("null name");
            if (secondaryKeyProvider == null) 
                throw new NullArgumentException("null secondary key provider");
            // Copy the location under the lock and open the NameSpace
            // outside of it.
            String localLocation = null;
            // The location is copied under the monitor and the NameSpace is opened after releasing
            // it. This way the NameSpace call does not hold this storage's monitor, and open,
            // close and pin are not blocked while it runs.
            synchronized (this)
            {
                checkOpen();
                localLocation = location;
            }
            // A null location means shared mode, where the name is prefixed with the node's URL so
            // different storages do not collide. Otherwise the name is a local name inside this
            // storage's directory.
            return localLocation == null ? 
                NameSpace.getNameSpace(getSharedNameSpaceName(name),
                                       secondaryKeyProvider)
                : NameSpace.getLocalNameSpace(localLocation,
                                              getLocalNameSpaceName(name),
                                              secondaryKeyProvider);
        }

        @Override
        public NameSpace getNameSpace(String name, int type)
        {
            if (name == null)
                throw new NullArgumentException("null name");
            // Only the values 0 and 1 are accepted; anything else is rejected before any lookup.
            if (type != 1 &&
                type != 0)
                throw new IllegalArgumentException("invalid type");
            return getNameSpaceImpl(name, type);
        }

        /**
         * Overridable so that ApplicationStorage can shorten long names before this
         * shared-or-local choice is made.
         */
        protected NameSpace getNameSpaceImpl(String name, int type)
        {
            // Copy the location under the lock and open the NameSpace
            // outside of it.
            String localLocation = null;
            synchronized (this)
            {
                checkOpen();
                localLocation = location;
            }
            return localLocation == null ?
                NameSpace.getNameSpace(getSharedNameSpaceName(name), type)
                : NameSpace.getLocalNameSpace(localLocation,
                                              getLocalNameSpaceName(name),
                                              type);
        }

        @Override
        public void deleteNameSpace(String name)
        {
            if (name == null)
                throw new NullArgumentException("null name");
            deleteNameSpaceImpl(name);
        }

        @Override
        public void deleteNameSpace(String name, Collection<String> secondaryKeys)
        {
            if (name == null)
                throw new NullArgumentException("null name");
            if (secondaryKeys == null)
                throw new NullArgumentException("null secondary keys");
            deleteNameSpaceImpl(name, secondaryKeys);
        }

        /**
         * Uses the same shared-or-local choice and the same name mapping as getNameSpaceImpl, so a
         * delete targets exactly the namespace that a get with that name would open.
         */
        protected void deleteNameSpaceImpl(String name)
        {
            String localLocation = null;
            synchronized (this)
            {
                checkOpen();
                localLocation = location;
            }
            if (localLocation == null)
                NameSpace.deleteNameSpace(getSharedNameSpaceName(name));
            else
                NameSpace.deleteLocalNameSpace(localLocation,
                                               getLocalNameSpaceName(name));
        }

        protected void deleteNameSpaceImpl(String name, Collection<String> secondaryKeys)
        {
            String localLocation = null;
            synchronized (this)
            {
                checkOpen();
                localLocation = location;
            }
            if (localLocation == null)
                NameSpace.deleteNameSpace(getSharedNameSpaceName(name), secondaryKeys);
            else
                NameSpace.deleteLocalNameSpace(localLocation,
                                               getLocalNameSpaceName(name),
                                               secondaryKeys);
        }

        /**
         * Synchronized, and reentrant when called from the synchronized methods above. Every
         * namespace and path operation goes through it, so they all require at least one
         * outstanding open.
         */
        private synchronized void checkOpen()
        {
            // Make sure the storage has been "opened".
            if (openCount == 0)
                throw new IllegalStateException("Storage not open for "
                                                + getPathString());
        }

        @Override
        public void runWhileOpen(Runnable r)
        {
            if (r == null)
                throw new NullArgumentException("null Runnable");
            // open may block here while another thread holds the storage locked closed. The close
            // in the finally block keeps openCount balanced even if the task throws.
            open();
            try
            {
                r.run();
            }
            finally
            {
                close();
            }
        }

        @Override
        public <T> T runWhileOpen(Callable<T> c) throws Exception
        {
            if (c == null)
                throw new NullArgumentException("null Callable");
            open();
            try
            {
                return c.call();
            }
            finally
            {
                close();
            }
        }

        @Override
        public void runWhileClosed(Runnable r)
        {
            if (r == null)
                throw new NullArgumentException("null Runnable");
            // Blocks until every other holder has closed. allowOpen in the finally block releases
            // the lock even if the task throws, so waiting openers are not stranded.
            lockClosed();
            try
            {
                r.run();
            }
            finally
            {
                allowOpen();
            }
        }

        @Override
        public <T> T runWhileClosed(Callable<T> c) throws Exception
        {
            if (c == null)
                throw new NullArgumentException("null Callable");
            lockClosed();
            try
            {
                return c.call();
            }
            finally
            {
                allowOpen();
            }
        }

        @Override
        public synchronized void lockClosed()
        {
            // Only the first locker releases the open held on behalf of the pins, because only the
            // last allowOpen takes it back. For example, with one pin and one other user,
            // openCount goes from 2 to 1 here, and the loop below waits until that user closes.
            if (lockThreads.isEmpty())
            {
                LOGGER.finer("Locking storage for " + getPathString());
                // Release the open held by the pin so the storage can close. Only the first lock
                // releases it, as only the last allowOpen() takes it again.
                if (pinCount > 0)
                    close();
            }
            // Add the current thread to the list of things we have locked
            // closed.
            lockThreads.add(Thread.currentThread());
            // lockThreads is a set, so a repeated lockClosed from the same thread is recorded
            // once. It then needs exactly one allowOpen, and a second allowOpen throws.
            LOCKED_STORAGES.add(this);
            // Loop while we are open, waiting for any users of the storage
            // to finish with it.  closeImpl() notifies waiters when the
            // storage is closed, and open() waits while any thread holds
            // the storage locked closed.
            while (openCount > 0)
            {
                // closeImpl's notifyAll ends this wait once openCount reaches zero. Interrupts are
                // swallowed and the condition is checked again.
                try
                {
                    wait();
                }
                catch (InterruptedException skip)
                {
                    // ignore
                }
            }
        }

        @Override
        public synchronized void allowOpen()
        {
            // Make sure the current thread currently has us locked closed.
            if (!lockThreads.remove(Thread.currentThread()))
                throw new IllegalStateException("Unmatched call to allowOpen for "
                                                + getPathString());
            // Only a thread that locked the storage may release it. The storage stays closed until
            // the last locking thread calls allowOpen.
            if (lockThreads.isEmpty())
            {
                LOGGER.finer("Unlocking storage for " + getPathString());
                // pinCount is read now, not as it was at lock time. pin and unpin skip opening and
                // closing while locked, so this keeps one open held for the pins whenever the
                // storage is unlocked and pinCount is positive. The nested open does not wait,
                // because lockThreads is already empty.
                LOCKED_STORAGES.remove(this);
                // If we were pinned open when the lock was acquired, then we
                // need to reopen ourself now.
                if (pinCount > 0)
                    open();
                // Notify anyone waiting on an open.
                notifyAll();
            }
        }

        /**
         * Threads currently holding the storage locked closed. It is empty whenever open is
         * allowed.
         */
        @GuardedBy("this")
        private final Collection<Thread> lockThreads = new HashSet<Thread>(3);
        @GuardedBy("this")
        private int openCount;
        @GuardedBy("this")
        private int pinCount;
        /**
         * Local file system path of the storage directory, or null when closed or in shared mode.
         */
        @GuardedBy("this")
        private String location;
        /**
         * Base for relative paths. It is null in shared mode, where paths are stored as full URLs.
         */
        @GuardedBy("this")
        private URL baseURL;

        @Override
        public String toString()
        {
            // Gives the directory path, or null when the storage is closed or in shared mode.
            return location;
        }
        
        /**
         * All pins together hold a single open. If the storage is locked closed when the first pin
         * arrives, that open is deferred to the last allowOpen.
         */
        @Override
        public synchronized void pin()
        {
            // If we are the first to pin, then open up
            if (pinCount++ == 0)
            {
                // We can only open if there are no users locking us closed.
                if (lockThreads.isEmpty())
                    open();
            }
        }

        @Override
        public synchronized void unpin()
        {
            // If we are the last to unpin, then close down
            if (--pinCount == 0)
            {
                // The pins' single open is released only by the last unpin. While the storage is
                // locked closed it has already been released by lockClosed, so it is not released
                // again here.
                if (lockThreads.isEmpty())
                    close();
            }
        }

        @Override
        public synchronized boolean isPinned()
        {
            return pinCount > 0;
        }

        /**
         * The location is only a candidate. openImpl checks it at the next transition from zero to
         * one open, and it may still fall back to shared mode.
         */
        protected AbstractStorage(URL storageLocation)
        {
            this.storageLocation = storageLocation;
        }

        /**
         * Re-resolves the location from the current workspace settings. It takes effect at the
         * next first open, which is why the workspace listener calls it while the storage is
         * locked closed with openCount at zero.
         */
        protected synchronized void refreshStorageLocation()
        {
            this.storageLocation = getStorageLocation();
        }
        
        protected abstract URL getStorageLocation();

        @GuardedBy("this")
        private URL storageLocation;
        /**
         * Used only in log and error messages.
         */
        abstract String getPathString();
        /**
         * Must keep namespaces from different storages apart, because all shared namespaces live
         * in one common store.
         */
        abstract String getSharedNameSpaceName(String name);
        /**
         * Name of the namespace inside this storage's own directory.
         */
        abstract String getLocalNameSpaceName(String name);
    }

    /**
     * Cache key for project storages: the workspace and project URL keys compared together, so the
     * same project under two workspaces gets two storages.
     */
    private static final class ProjectStorageKey
    {
        private final URLKey workspace;
        private final URLKey project;
        
        ProjectStorageKey(Workspace workspace, Project project)
        {
            this(URLKey.getInstance(workspace == null ? null : workspace.getURL()),
                 URLKey.getInstance(project == null ? null : project.getURL()));
        }
        
        ProjectStorageKey(URLKey workspace, URLKey project)
        {
            this.workspace = workspace;
            this.project = project;
        }
        
        /**
         * Returns this when both parts are already the interned instances, avoiding a new key
         * object. Otherwise it builds a key from the interned parts.
         */
        public ProjectStorageKey intern()
        {
            URLKey internedWorkspace = this.workspace.intern();
            URLKey internedProject = this.project.intern();
            
            if (internedWorkspace == this.workspace &&
                internedProject == this.project)
            {
                return this;
            }
            else
            {
                return new ProjectStorageKey(internedWorkspace, internedProject);
            }
        }
        
        public URL getWorkspaceUrl()
        {
            return this.workspace.toURL();
        }
        
        public URL getProjectUrl()
        {
            return this.project.toURL();
        }
        
        @Override
        public boolean equals(Object o)
        {
            if (o == this) return true;
            if (!(o instanceof ProjectStorageKey)) return false;
            
            ProjectStorageKey other = (ProjectStorageKey)o;
            return (this.project.equals(other.project) && 
                    this.workspace.equals(other.workspace));
        }
        
        @Override
        public int hashCode()
        {
            // Folds the project key and then the workspace key into the seed 21 with multiplier
            // 31, matching equals, which compares the same two fields.
            int hashCode = 21;
            hashCode = 31 * hashCode + this.project.hashCode();
            hashCode = 31 * hashCode + this.workspace.hashCode();
            return hashCode;
        }
    }

    /**
     * Storage for one project within one workspace. Shared namespace names are prefixed with the
     * project URL, and local names are prefixed with the project's path relative to the storage
     * directory.
     */
    private static final class ProjectStorage extends AbstractStorage
    {
        private final URL workspace;
        private final URL project;

        public ProjectStorage(URL workspace, URL project, URL storageLocation)
        {
            super(storageLocation);
            this.workspace = workspace;
            this.project = project;
        }

        /**
         * Looks up the workspace node by URL. A missing node, a node that is not a Workspace, a
         * null workspace URL or any exception all give null, which puts the next open into shared
         * mode.
         */
        @Override
        protected URL getStorageLocation()
        {
            if (workspace != null)
            {
                try
                {
                    Node node = findNode(workspace);
                    if (!(node instanceof Workspace))
                        return null;
                    return getProjectStorageLocation((Workspace) node, project);
                }
                catch (Exception e)
                {
                    return null;
                }
            }
            else
            {
                return null;
            }
        }

        @Override
        String getPathString()
        {
            return URLFileSystem.getPlatformPathName(project);
        }

        @Override
        String getSharedNameSpaceName(String name)
        {
            // For example, a project at file:/a/M.jpr and name settings give
            // file:/a/M.jpr-settings.
            if (project != null)
                return project.toExternalForm() + "-" + name;
            else
                return name;
        }

        @Override
        String getLocalNameSpaceName(String name)
        {
            // The relative path, or the full URL when there is no relative form, is prepended with
            // no separator. getRelativePath itself requires the storage to be open, which the
            // namespace callers have already checked.
            if (project != null)
                return getRelativePath(project) + name;
            else
                return name;
        }

        @Override
        public int hashCode()
        {
            // Null fields are skipped rather than hashed. Both hashCode and equals go through
            // URLFileSystem, so instances equal by URL hash alike.
            int hash = 17;
            if (project != null)
                hash = 31 * hash + URLFileSystem.hashCode(project);
            if(workspace != null)
            {
                hash = 31 * hash + URLFileSystem.hashCode(workspace);
            }
            return hash;
        }

        @Override
        public boolean equals(Object o)
        {
            if (o == this)
                return true;
            else if (!(o instanceof ProjectStorage))
                return false;
            ProjectStorage other = (ProjectStorage) o;
  
            return ((this.project == null) ? 
                    other.project == null :
                    URLFileSystem.equals(this.project, other.project))
                   &&
                   ((this.workspace == null) ?
                    other.workspace == null :
                    URLFileSystem.equals(this.workspace, other.workspace));
        }
    }

    /**
     * Storage for a whole workspace. Its local namespace names are used as they are, except that
     * names longer than MAX_DATABASE_NAME_LENGTH are replaced by short names. The mapping from
     * short names to original names is kept in the namespace-names namespace.
     */
    private static final class ApplicationStorage extends AbstractStorage
    {
        private final URL application;

        public ApplicationStorage(URL application, URL storageLocation)
        {
            super(storageLocation);
            this.application = application;
        }

        @Override
        protected URL getStorageLocation()
        {
            try
            {
                Node node = findNode(application);
                if (!(node instanceof Workspace))
                    return null;
                return getApplicationStorageLocation((Workspace) node);
            }
            catch (Exception e)
            {
                return null;
            }
        }

        @Override
        String getPathString()
        {
            return URLFileSystem.getPlatformPathName(application);
        }

        @Override
        String getSharedNameSpaceName(String name)
        {
            return application.toExternalForm() + "-" + name;
        }

        @Override
        String getLocalNameSpaceName(String name)
        {
            return name;
        }

        @Override
        public int hashCode()
        {
            return URLFileSystem.hashCode(application);
        }
        
        @Override
        public boolean equals(Object o)
        {
            if (o == this)
                return true;
            else if (!(o instanceof ApplicationStorage))
                return false;
            ApplicationStorage other = (ApplicationStorage) o;
            return URLFileSystem.equals(application, other.application);
        }

        @Override
        protected NameSpace getNameSpaceImpl(String name, int type)
        {
            return super.getNameSpaceImpl(getShortName(name), type);
        }

        /**
         * Closes the name-mapping namespace before the storage is released and clears it. The next
         * getShortName then reopens it against whatever location the next open resolves.
         */
        @Override
        protected synchronized void closeImpl()
        {
            if (nameNameSpace != null)
            {
                nameNameSpace.close();
                nameNameSpace = null;
            }
            super.closeImpl();
        }

        @Override
        protected void deleteNameSpaceImpl(String name)
        {
            super.deleteNameSpaceImpl(getShortName(name));
        }

        @Override
        protected void deleteNameSpaceImpl(String name, Collection<String> secondaryKeys)
        {
            super.deleteNameSpaceImpl(getShortName(name), secondaryKeys);
        }

        /**
         * Names of up to 25 characters pass through unchanged. A longer name becomes its String
         * hash in base 36. For example, a hash of 12345 gives 9ix. If the mapping namespace
         * already records 9ix for another name, the hash is bumped to give 9iy, and so on, until a
         * free slot or a slot holding this name is found. Because the mapping is stored, the same
         * long name maps to the same short name on later calls.
         */
        private String getShortName(String name)
        {
            // We don't have to do anything with names that are not
            // longer than the maximum length.
            if (name.length() > MAX_DATABASE_NAME_LENGTH)
            {
                try
                {
                    // We translate the name into a base 36 hash value.
                    int hash = name.hashCode();
                    String shortName = Integer.toString(hash, 36);
                    // Probing and claiming a slot happen under the storage's monitor, so two
                    // threads cannot claim the same short name for different long names.
                    synchronized (this)
                    {
                        // Open a NameSpace to store the translated names.
                        if (nameNameSpace == null)
                            nameNameSpace = getNameSpace(NAME_STORAGE_NAME);
                        // namespace-names is 15 characters, so the call above goes through
                        // getNameSpaceImpl without being shortened again. If no mapping namespace
                        // is available, the long name is returned as it is.
                        if (nameNameSpace != null)
                        {
                            // Search the name database until we either
                            // find this name, or find a short name that
                            // isn't in the database yet.
                            do
                            {
                                byte[] record = nameNameSpace.getRecord(shortName);
                                if (record == null)
                                {
                                    // Store the mapping and return the short name.
                                    nameNameSpace.putRecord(shortName, name.getBytes("UTF-8"));
                                    name = shortName;
                                    break;
                                }
                                String recordName = new String(record, "UTF-8");
                                if (name.equals(recordName))
                                {
                                    // Found a translation for this name.   Return
                                    // it.
                                    name = shortName;
                                    break;
                                }
                                // This short name was already used for another
                                // long name.  Try another name until we either
                                // find a match, or a previously unused name.
                                hash++;
                                shortName = Integer.toString(hash, 36);
                            }
                            while (true);
                        }
                    }
                }
                catch (UnsupportedEncodingException skip)
                {
                    // This should never happen.
                }
            }
            return name;
        }

        /**
         * Opened lazily on the first long name and cleared in closeImpl. It is only touched under
         * the storage's monitor.
         */
        private NameSpace nameNameSpace;
        private static final String NAME_STORAGE_NAME = "namespace-names";
    }

    /**
     * Runs each time a workspace's properties change. It removes storage files at the previous
     * location and makes every storage of that workspace re-resolve its directory.
     */
    private static final class WorkspaceListener implements WorkspaceChangeListener
    {
        @Override
        public void workspacePropertiesChanged(WorkspaceChangeEvent event)
        {
            Workspace workspace = event.getWorkspace();
            for (ChangeInfo change : event.getChangeDetails())
            {
                URL oldURL = change.getOldValueAsURL();
                // With no previous value recorded, the workspace's default application storage URL
                // is taken as the location to clear.
                if (oldURL == null)
                    oldURL = ApplicationCacheSettings.getInstance(workspace).getDefaultApplicationStorageURL();
                // Locking first means no storage of this workspace has its files open, since
                // lockClosed returns only at openCount zero. Locking, deleting and refreshing
                // happen once for each change detail in the event.
                Set<Storage> storages = lockStoragesClosed(workspace);
                try
                {
                    if (oldURL != null)
                    {
                        URL location = URLFactory.newDirURL(oldURL, STORAGE_DIRECTORY_NAME);
                        deleteOldStorageFiles(location);
                    }
                    refreshStorageLocations(storages);
                }
                finally
                {
                    // Runs in finally, so storages are released even if deletion or refresh
                    // throws, and threads waiting in open are not left blocked.
                    allowStoragesOpen(storages);
                }
            }
        }

        /**
         * The application storage is locked first, then each project storage. The set makes a
         * storage returned twice from the cache get locked, and later allowed open, only once,
         * since a second allowOpen from this thread would throw.
         */
        private Set<Storage> lockStoragesClosed(Workspace workspace)
        {
            Set<Storage> storages = new HashSet<Storage>();
            Storage appStorage = getApplicationStorage(workspace);
            appStorage.lockClosed();
            storages.add(appStorage);
            for (Project project : workspace.projects())
            {
                Storage projectStorage = getProjectStorage(workspace, project);
                if (storages.add(projectStorage))
                    projectStorage.lockClosed();
            }
            return storages;
        }

        private void allowStoragesOpen(Set<Storage> storages)
        {
            for (Storage storage : storages)
            {
                storage.allowOpen();
            }
        }

        /**
         * Each storage in the set came from getApplicationStorage or getProjectStorage, which
         * return AbstractStorage subclasses.
         */
        private void refreshStorageLocations(Collection<Storage> storages)
        {
            for (Storage storage : storages)
            {
                ((AbstractStorage)storage).refreshStorageLocation();
            }
        }

        /**
         * Walks the directory tree depth first. It deletes only files with a storage suffix, then
         * deletes each visited directory after its contents. If listing gives null, nothing is
         * deleted.
         */
        private void deleteOldStorageFiles(URL directory)
        {
            URLFileSystem.FileInfo[] infos = URLFileSystem.ls(directory);
            if (infos != null)
            {
                for (URLFileSystem.FileInfo info : infos)
                {
                    if (info.isDirectory())
                    {
                        deleteOldStorageFiles(info.getURL());
                    }
                    else
                    {
                        URL url = info.getURL();
                        if (isStorageFile(url))
                        {
                            URLFileSystem.delete(url);
                        }
                    }
                }
                URLFileSystem.delete(directory);
            }
        }

        private boolean isStorageFile(URL url)
        {
            // The compared suffixes include the leading dot, matching the literals below.
            String suffix = URLFileSystem.getSuffix(url);
            return ".lck".equals(suffix) ||
                   ".jdb".equals(suffix);
        }
    }

    /**
     * Never instantiated; everything here is reached through the static methods.
     */
    private Storages()
    {
    }

    // Cache Storage objects.
    @GuardedBy("itself")
    private static final Map<ProjectStorageKey, ProjectStorage> PROJECT_STORAGES = new Maps.CacheMap<ProjectStorageKey, ProjectStorage>(Maps.CacheMap.WEAK);
    /**
     * Cache for application storages, keyed by the workspace's URL key.
     */
    @GuardedBy("itself")
    private static final Map<URLKey, ApplicationStorage> APPLICATION_STORAGES = new Maps.CacheMap<URLKey, ApplicationStorage>(Maps.CacheMap.WEAK);
    // Storages that are currently locked closed by one or more threads.
    private static final Collection<AbstractStorage> LOCKED_STORAGES =
        Collections.synchronizedSet(new HashSet<AbstractStorage>());
    // The name of the storage directory.
    private static final String STORAGE_DIRECTORY_NAME = ".data";
    // The strings below are used to encode jar$url references within
    // the storage relative path strings.
    private static final String JAR_RELATIVE_PATH_PREFIX = "jar$";
    /**
     * Follows the encoded jar file path; getURL splits at its first occurrence after the prefix.
     */
    private static final String JAR_RELATIVE_PATH_SEPARATOR = "!/";
    // Logger.
    private static final Logger LOGGER = Logger.getLogger(Storages.class.getName());
    // Application namespace names longer than this are translated into
    // shorter names.
    private static final int MAX_DATABASE_NAME_LENGTH = 25;
}
