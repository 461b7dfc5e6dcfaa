package j106.gui;

import org.junit.After;
import org.junit.Before;

/**
 * A test of the program, started as its main starts it before each test and
 * closed after it.
 */
public abstract class ProgramTest {

	/**
	 * A fresh program for each test, closed after it even when the test fails.
	 */
	protected Core core;

	@Before
	public void startProgram() {
		core = Juno.start();
	}

	@After
	public void closeProgram() {
		Juno.close(core);
	}

	/** The names of the active library's patches, in their order. */
	protected String names() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < core.getLibrarySize(); i++) {
			s.append(i == 0 ? "[" : ", ").append(core.getPatchAt(i).getName());
		}
		return s.append("]").toString();
	}
}
