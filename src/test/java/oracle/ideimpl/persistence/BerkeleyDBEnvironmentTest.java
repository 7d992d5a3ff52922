/*
 * Tests BerkeleyDBEnvironment, each case in its own temporary folder: a second environment on a
 * locked location opens in the next numbered subdirectory, a damaged log is dropped and reopened
 * empty, and run stops retrying an operation that keeps needing recovery.
 */
package oracle.ideimpl.persistence;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.sleepycat.je.RunRecoveryException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BerkeleyDBEnvironmentTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aLockedEnvironmentOpensInTheNextSubdirectory() throws Exception
    {
        String location = tmp.newFolder().getPath();
        BerkeleyDBEnvironment first = new BerkeleyDBEnvironment(location);
        BerkeleyDBEnvironment second = new BerkeleyDBEnvironment(location);
        first.openEnvironment();
        // first still holds the lock on 00000000 here, so second must move on to 00000001.
        second.openEnvironment();
        assertEquals(new File(location, "00000000").getPath(), first.toString());
        assertEquals(new File(location, "00000001").getPath(), second.toString());
        second.close();
        first.close();
    }

    @Test
    public void aDamagedEnvironmentIsDeletedAndOpenedAgainEmpty() throws Exception
    {
        File location = tmp.newFolder();
        BerkeleyDBEnvironment environment = new BerkeleyDBEnvironment(location.getPath());
        BerkeleyDBNameSpace ns = environment.getNameSpace("ns", null);
        ns.putRecord("k", "v".getBytes(UTF_8));
        ns.close();
        environment.close();
        File log = new File(location, "00000000/00000000.jdb");
        byte[] bytes = Files.readAllBytes(log.toPath());
        // Flipping one bit of the last byte makes the contents disagree with the checksum stored
        // ahead of them.
        bytes[bytes.length - 1] ^= 1;
        Files.write(log.toPath(), bytes);

        // This call opens the environment again; it must find no name spaces and still use
        // 00000000.
        assertFalse(environment.getNameSpaceIterator("", false, false).hasNext());
        assertEquals(new File(location, "00000000").getPath(), environment.toString());
        environment.close();
    }

    @Test(timeout = 10000)
    public void anOperationThatKeepsNeedingRecoveryFailsAfterItsRetries() throws Exception
    {
        BerkeleyDBEnvironment environment = new BerkeleyDBEnvironment(tmp.newFolder().getPath());
        // An array lets the lambda count its calls, as a captured local must be effectively final.
        int[] attempts = { 0 };
        assertThrows(RunRecoveryException.class, () -> environment.run(() -> {
            attempts[0]++;
            throw new RunRecoveryException("needs recovery");
        }));
        assertEquals(6, attempts[0]);
        environment.close();
    }
}
