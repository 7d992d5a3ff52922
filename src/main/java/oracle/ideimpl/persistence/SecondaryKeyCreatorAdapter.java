/*
 * Turns a SecondaryKeyProvider into a JE multi-key creator for one key name. JE calls it for each
 * written record; it decodes the primary key as UTF-8, asks the provider for that key name's
 * values and adds each one as UTF-8 bytes. An empty collection gives the record no entry in that
 * secondary database.
 */
package oracle.ideimpl.persistence;

import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.SecondaryDatabase;
import com.sleepycat.je.SecondaryMultiKeyCreator;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import oracle.ide.persistence.SecondaryKeyProvider;

/**
 * Makes the keys of one secondary database from a {@link SecondaryKeyProvider}.
 */
final class SecondaryKeyCreatorAdapter implements SecondaryMultiKeyCreator {
    private final SecondaryKeyProvider provider;
    private final String keyName;

    SecondaryKeyCreatorAdapter(final SecondaryKeyProvider provider,
                               final String keyName) {
        this.provider = provider;
        this.keyName = keyName;
    }

    public void createSecondaryKeys(final SecondaryDatabase secondary,
                                    final DatabaseEntry key,
                                    final DatabaseEntry data,
                                    final Set<DatabaseEntry> results) {
        // Decoded as UTF-8 because BerkeleyDBNameSpace.entry encodes primary keys that way.
        final String primaryKey = new String(key.getData(), StandardCharsets.UTF_8);
        for (final String secondaryKey :
             provider.getSecondaryKeys(keyName, primaryKey, data.getData())) {
            results.add(new DatabaseEntry(secondaryKey.getBytes(StandardCharsets.UTF_8)));
        }
    }
}
