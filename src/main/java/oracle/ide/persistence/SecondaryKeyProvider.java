package oracle.ide.persistence;

import java.util.Collection;

/**
 * Gives the secondary keys of the records of a namespace. Callers hand one in when they open the
 * namespace.
 */
public interface SecondaryKeyProvider
{
    /** The names of the secondary keys. */
    Collection<String> getSecondaryKeyNames();

    /** The values of the secondary key keyName for one record. */
    Collection<String> getSecondaryKeys(String keyName, String primaryKey, byte[] data);
}
