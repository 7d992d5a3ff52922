/*
 * Tests Storages and the storages it returns against real Berkeley DB files in temporary folders.
 * Most tests build a workspace, sometimes with a project, from file URLs. They use the put and get
 * helpers, which keep one record under the key "k", and then check for log files under ".data" or
 * under the IDE system directory's "persistence" folder. The other tests cover argument checks on
 * namespaces, mapping between URLs and relative paths, the open, close, lock and pin rules across
 * threads, and moving storages when the workspace's storage folder changes.
 */
package oracle.ide.persistence;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import oracle.ide.Ide;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.javatools.util.NullArgumentException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StoragesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void applicationStorageKeepsRecordsInTheWorkspaceFolder() throws Exception
    {
        File dir = tmp.newFolder();
        Workspace workspace = new Workspace(url(dir, "app.jws"));
        Storage storage = Storages.getApplicationStorage(workspace);
        // The same workspace must give back the same storage object.
        assertSame(storage, Storages.getApplicationStorage(workspace));
        // Longer than 25 characters; the test expects this name to be recorded in
        // "namespace-names" under the base-36 string of its hashCode.
        String longName = "a namespace name over twenty-five characters";
        storage.runWhileOpen(() -> {
            put(storage, "short", "v1");
            put(storage, longName, "v2");
        });
        // Checked after runWhileOpen has returned and closed the storage: the environment's first
        // log file sits in ".data/00000000" of the workspace folder.
        assertTrue(new File(dir, ".data/00000000/00000000.jdb").isFile());
        storage.runWhileOpen(() -> {
            assertEquals("v1", get(storage, "short"));
            assertEquals("v2", get(storage, longName));
            NameSpace names = storage.getNameSpace("namespace-names");
            assertEquals(longName,
                         new String(names.getRecord(Integer.toString(longName.hashCode(), 36)), UTF_8));
            names.close();
        });
        // A null workspace is rejected with NullArgumentException.
        assertThrows(NullArgumentException.class, () -> Storages.getApplicationStorage(null));
    }

    @Test
    public void projectStorageLivesInAFolderNamedAfterTheProject() throws Exception
    {
        File dir = tmp.newFolder();
        Project project = new Project(url(dir, "p.jpr"));
        Workspace workspace = new Workspace(url(dir, "app.jws"), project);
        Storage storage = Storages.getProjectStorage(workspace, project);
        storage.runWhileOpen(() -> put(storage, "ns", "v"));
        // A project's storage sits under ".data" in a folder named after the project file, here
        // "p.jpr".
        assertTrue(new File(dir, ".data/p.jpr/00000000/00000000.jdb").isFile());
        storage.runWhileOpen(() -> assertEquals("v", get(storage, "ns")));
        Ide.setActiveWorkspace(workspace);
        // With the workspace active, looking up by project alone returns the same storage.
        assertSame(storage, Storages.getProjectStorage(project));
    }

    @Test
    public void storagesWithoutAUsableLocationUseTheSharedNameSpaces() throws Exception
    {
        // With no active workspace, the project lookup below has no workspace folder to use.
        Ide.setActiveWorkspace(null);
        Project project = new Project(url(tmp.newFolder(), "p.jpr"));
        Storage projectStorage = Storages.getProjectStorage(project);
        Workspace remote = new Workspace(new URL("http://example.invalid/app.jws"));
        Storage remoteStorage = Storages.getApplicationStorage(remote);
        projectStorage.runWhileOpen(() -> put(projectStorage, "ns", "project"));
        remoteStorage.runWhileOpen(() -> put(remoteStorage, "ns", "remote"));
        // Both storages fall back to the shared location, yet the same namespace name "ns" keeps a
        // separate value for each.
        projectStorage.runWhileOpen(() -> assertEquals("project", get(projectStorage, "ns")));
        remoteStorage.runWhileOpen(() -> assertEquals("remote", get(remoteStorage, "ns")));
        Project unsavedProject = new Project(url(tmp.newFolder(), "q.jpr"));
        // A workspace with a null URL, one that has not been saved, also falls back to the shared
        // location.
        Storage unsaved = Storages.getProjectStorage(new Workspace(null, unsavedProject), unsavedProject);
        unsaved.runWhileOpen(() -> put(unsaved, "ns", "unsaved"));
        unsaved.runWhileOpen(() -> assertEquals("unsaved", get(unsaved, "ns")));
        assertTrue(new File(Ide.getSystemDirectory(), "persistence/00000000/00000000.jdb").isFile());
    }

    @Test
    public void nameSpacesCheckTheirTypeAndProviderAndDeleteTheirSecondaryData() throws Exception
    {
        File dir = tmp.newFolder();
        Storage storage = Storages.getApplicationStorage(new Workspace(url(dir, "app.jws")));
        SecondaryKeyProvider byLength = new Provider();
        storage.open();
        // The type must be 0 or 1, so 2 is refused.
        assertThrows(IllegalArgumentException.class, () -> storage.getNameSpace("ns", 2));
        NameSpace indexed = storage.getNameSpace("indexed", byLength);
        indexed.putRecord("k", "value".getBytes(UTF_8));
        // A namespace opened with one provider cannot be opened again with another provider
        // instance, or with none.
        assertThrows(IllegalArgumentException.class,
                     () -> storage.getNameSpace("indexed", new Provider()));
        assertThrows(IllegalArgumentException.class, () -> storage.getNameSpace("indexed"));
        indexed.close();
        put(storage, "plain", "v");
        // Deleting a namespace that was never made is not an error and leaves the others alone.
        storage.deleteNameSpace("never-made");
        assertEquals("v", get(storage, "plain"));
        storage.deleteNameSpace("plain");
        assertNull(get(storage, "plain"));
        storage.close();
        // Read with the storage closed: "indexedlength" is the secondary database for the key name
        // "length" of "indexed".
        assertEquals(Arrays.asList("indexed", "indexedlength", "plain"), databaseNames(dir));

        // Passing the secondary key names removes the secondary database along with the primary
        // one.
        storage.runWhileOpen(() -> storage.deleteNameSpace("indexed", byLength.getSecondaryKeyNames()));
        assertEquals(Arrays.asList("plain"), databaseNames(dir));
    }

    @Test
    public void relativePathsRoundTrip() throws Exception
    {
        File dir = tmp.newFolder();
        Storage storage = Storages.getApplicationStorage(new Workspace(url(dir, "app.jws")));
        URL base = url(dir, ".data/");
        // Inside ".data/" a URL becomes relative; a jar: URL whose archive is inside gets "jar$"
        // and a relative archive path; jar: URLs elsewhere keep their full inner URL, and http and
        // outside file URLs stay unchanged.
        String[] urls = { base + "src/A.java", "jar:" + base + "lib/a.jar!/x/B.class",
                          "jar:file:/elsewhere/b.jar!/C.class", "http://example.invalid/x",
                          "file:/elsewhere/y" };
        String[] paths = { "src/A.java", "jar$lib/a.jar!/x/B.class",
                           "jar$file:/elsewhere/b.jar!/C.class", "http://example.invalid/x",
                           "file:/elsewhere/y" };
        storage.open();
        for (int i = 0; i < urls.length; i++)
        {
            assertEquals(paths[i], storage.getRelativePath(new URL(urls[i])));
            // Each path must map back to exactly its original URL.
            assertEquals(urls[i], storage.getURL(paths[i]).toExternalForm());
        }
        // A colon after no slash is no protocol.
        assertEquals(base + "a:b", storage.getURL("a:b").toExternalForm());
        storage.close();
    }

    @Test
    public void openCloseLockAndPin() throws Exception
    {
        Storage storage = Storages.getApplicationStorage(new Workspace(url(tmp.newFolder(), "app.jws")));
        // Closing a storage that was never opened, or using it while closed, throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, storage::close);
        assertThrows(IllegalStateException.class, () -> storage.getNameSpace("ns"));
        // runWhileOpen opens for the call, returns the callable's value and closes again
        // afterwards.
        assertEquals("v", storage.runWhileOpen(() -> storage.isOpen() ? "v" : null));
        assertFalse(storage.isOpen());

        storage.pin();
        assertTrue(storage.isOpen() && storage.isPinned());
        // Closes the storage even though it is pinned; after this, open on this thread throws and
        // open on another thread waits.
        storage.lockClosed();
        assertFalse(storage.isOpen());
        assertThrows(IllegalStateException.class, storage::open);
        Thread opener = new Thread(storage::open);
        opener.start();
        // Still alive after 200 ms shows the opener is blocked until allowOpen.
        opener.join(200);
        assertTrue(opener.isAlive());
        // A second thread that locks the pinned storage closed does not close it again.
        CompletableFuture.runAsync(() -> storage.runWhileClosed(() -> { })).get();
        storage.allowOpen();
        opener.join();
        assertTrue(storage.isOpen());
        // close balances the opener's open and unpin balances the pin, leaving the storage closed.
        storage.close();
        storage.unpin();
        assertFalse(storage.isOpen() || storage.isPinned());
    }

    @Test
    public void changingTheStorageDirectoryMovesTheWorkspaceStorages() throws Exception
    {
        File dir = tmp.newFolder();
        File moved = tmp.newFolder();
        Project project = new Project(url(dir, "p.jpr"));
        Workspace workspace = new Workspace(url(dir, "app.jws"), project);
        Storage application = Storages.getApplicationStorage(workspace);
        Storage projectStorage = Storages.getProjectStorage(workspace, project);
        projectStorage.runWhileOpen(() -> put(projectStorage, "ns", "old"));
        // The pin keeps the application storage open, so put works outside runWhileOpen.
        application.pin();
        put(application, "ns", "old");
        assertTrue(new File(dir, ".data/00000000/00000000.jdb").isFile());

        // Setting the override is all it takes: the test expects both storages to follow it.
        ApplicationCacheSettings.getInstance(workspace).setStorageURL(moved.toURI().toURL());

        // The old ".data" folder is expected to be gone.
        assertFalse(new File(dir, ".data").exists());
        assertTrue(application.isOpen());
        // Still open because it is pinned, but the new folder holds none of the old records.
        assertNull(get(application, "ns"));
        put(application, "ns", "new");
        assertTrue(new File(moved, ".data/00000000/00000000.jdb").isFile());
        // The project storage moves too and starts empty, under ".data/p.jpr" of the new folder.
        projectStorage.runWhileOpen(() -> assertNull(get(projectStorage, "ns")));
        assertTrue(new File(moved, ".data/p.jpr/00000000").isDirectory());
        application.unpin();
    }

    /**
     * Gives each record the one secondary key "length", valued at its byte length, so "value" gets
     * "5".
     */
    private static final class Provider implements SecondaryKeyProvider
    {
        public Collection<String> getSecondaryKeyNames()
        {
            return Arrays.asList("length");
        }

        public Collection<String> getSecondaryKeys(String keyName, String primaryKey, byte[] data)
        {
            return Arrays.asList(String.valueOf(data.length));
        }
    }

    /**
     * Opens the folder directly with JE; callers do this only while the storage is closed.
     */
    private static List<String> databaseNames(File dir) throws Exception
    {
        Environment environment = new Environment(new File(dir, ".data/00000000"),
                                                  new EnvironmentConfig());
        List<String> names = environment.getDatabaseNames();
        environment.close();
        return names;
    }

    private static URL url(File dir, String name) throws Exception
    {
        // File.toURI ends an existing directory's URL with "/", so the name is added to it rather
        // than replacing its last part.
        return new URL(dir.toURI().toURL(), name);
    }

    /**
     * Closes the namespace but not the storage, so the caller must have the storage open.
     */
    private static void put(Storage storage, String nameSpace, String value)
    {
        NameSpace ns = storage.getNameSpace(nameSpace);
        ns.putRecord("k", value.getBytes(UTF_8));
        ns.close();
    }

    private static String get(Storage storage, String nameSpace)
    {
        NameSpace ns = storage.getNameSpace(nameSpace);
        byte[] record = ns.getRecord("k");
        ns.close();
        return record == null ? null : new String(record, UTF_8);
    }
}
