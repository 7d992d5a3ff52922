package oracle.ideimpl.persistence;

import com.sleepycat.je.DatabaseException;

/**
 * An operation on a Berkeley DB environment, which
 * {@link BerkeleyDBEnvironment#run(BerkeleyDBOperation)} retries after recovery.
 *
 * @param <T> the class of the result
 */
interface BerkeleyDBOperation<T> {
    /**
     * Can run more than once, so a repeat must give the same effect.
     */
    T run() throws DatabaseException;
}
