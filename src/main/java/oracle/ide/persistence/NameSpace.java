package oracle.ide.persistence;

import java.io.File;
import java.util.Collection;

import oracle.ide.Ide;
import oracle.ideimpl.persistence.BerkeleyDBNameSpace;

/**
 * A named set of records, each a byte array under a string key, kept in a database. A namespace
 * is local to a storage location, or shared: the shared ones live in one folder under the IDE's
 * system directory. Each location has one database environment.
 */
public abstract class NameSpace
{
    /**
     * @return the record stored under key, or null if there is none.
     */
    public abstract byte[] getRecord(String key);

    public abstract void putRecord(String key, byte[] data);

    /**
     * Gives back the reference that getNameSpace handed out.
     */
    public abstract void close();

    /**
     * @return whether a database environment opens at the location.
     */
    public static boolean canOpen(String location)
    {
        // Opening also registers an environment for the location, even when the open fails.
        return BerkeleyDBNameSpace.canOpen(location);
    }

    /**
     * Closes the database environment at the location; a null location has none.
     */
    public static void closeStorage(String location)
    {
        if (location != null)
            BerkeleyDBNameSpace.closeEnvironment(location);
    }

    // Both types of namespace are kept the same way.
    public static NameSpace getNameSpace(String name, int type)
    {
        // Shared namespaces are local namespaces whose location is the shared folder.
        return getLocalNameSpace(getSharedLocation(), name, type);
    }

    public static NameSpace getNameSpace(String name, SecondaryKeyProvider provider)
    {
        return getLocalNameSpace(getSharedLocation(), name, provider);
    }

    public static NameSpace getLocalNameSpace(String location, String name, int type)
    {
        // The type is not passed on, so both types open the same way, with no secondary keys.
        return BerkeleyDBNameSpace.getNameSpace(location, name, null);
    }

    public static NameSpace getLocalNameSpace(String location, String name,
                                              SecondaryKeyProvider provider)
    {
        return BerkeleyDBNameSpace.getNameSpace(location, name, provider);
    }

    /**
     * Deletes from the shared folder only, never from a storage's own location.
     */
    public static void deleteNameSpace(String name)
    {
        deleteLocalNameSpace(getSharedLocation(), name);
    }

    public static void deleteNameSpace(String name, Collection<String> secondaryKeys)
    {
        deleteLocalNameSpace(getSharedLocation(), name, secondaryKeys);
    }

    public static void deleteLocalNameSpace(String location, String name)
    {
        BerkeleyDBNameSpace.deleteNameSpace(location, name);
    }

    public static void deleteLocalNameSpace(String location, String name,
                                            Collection<String> secondaryKeys)
    {
        BerkeleyDBNameSpace.deleteNameSpace(location, name, secondaryKeys);
    }

    private static String getSharedLocation()
    {
        // The shared folder is "persistence" under the system directory; the unsaved and remote
        // storages in the tests end up here.
        return new File(Ide.getSystemDirectory(), "persistence").getPath();
    }
}
