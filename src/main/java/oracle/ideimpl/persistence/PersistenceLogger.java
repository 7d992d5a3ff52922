/*
 * Holds the single java.util.logging logger, named after this package, that the persistence
 * classes use.
 */
package oracle.ideimpl.persistence;

import java.util.logging.Logger;

/**
 * The logger of the persistence classes.
 */
final class PersistenceLogger {
    private static final Logger LOGGER =
        Logger.getLogger(PersistenceLogger.class.getPackage().getName());

    static Logger getLogger() {
        return LOGGER;
    }

    private PersistenceLogger() {
    }
}
