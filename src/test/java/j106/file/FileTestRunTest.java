/*
 * Runs FileTest two ways: its main in a separate JVM, where its exit code and the settings file it
 * leaves can be checked, and testLegacyFileIO in this JVM with standard output captured. Each
 * passes only if the output holds "Test success" and no "failure".
 */
package j106.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import j106.gui.Juno;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FileTest: its main round-trips random libraries through the current
 * format, testLegacyFileIO through the v2.0 format.
 */
public class FileTestRunTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mainRoundTripsTheCurrentFormatAndExits() throws Exception {
		// The child JVM runs with the temporary folder as its working directory, so the j106.cfg
		// written on exit lands there.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), FileTest.class.getName())
				.directory(folder.getRoot()).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(output, 0, p.waitFor());
		assertTrue(output, output.contains("Test success"));
		assertFalse(output, output.contains("failure"));
		// the exit saved the settings
		assertTrue(Files.exists(new File(folder.getRoot(), "j106.cfg").toPath()));
	}

	@Test
	public void testLegacyFileIORoundTripsTheV20Format() {
		String output = Juno.output(() -> new FileTest().testLegacyFileIO());
		// Disposes the windows opened meanwhile and fails if a queued dialogue answer was never
		// used.
		Juno.close(null);
		assertTrue(output, output.contains("Test success"));
		assertFalse(output, output.contains("failure"));
	}
}
