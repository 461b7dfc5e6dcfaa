/*
 * Saves and loads library files through the File menu and Core, both in the current format and in
 * the v2.0 format written by J106LegacyFileIO. It also checks the questions asked before changes
 * are lost or a file is overwritten. load queues the file choice before calling
 * loadLibraryDialogue, whose chooser opens inside that call. One test runs this class's main in a
 * second JVM with a Latin-1 default charset, to check that accented names survive a save and a
 * load.
 */
package j106.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import j106.file.J106IOWrapper;
import j106.file.J106LegacyFileIO;
import j106.library.ExtendedLibrary;
import j106.library.ExtendedPatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Library files: current and v2.0 format, the save, lose and cancel
 * questions.
 */
public class LibraryFilesTest extends ProgramTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private void load(File file) {
		Juno.choose(core.fileHandler, file);
		core.loadLibraryDialogue();
	}

	@Test
	public void savesRenamesAndLoadsBackTheLibrary() throws IOException {
		core.addPatchClever(new ExtendedPatch("Bass"));
		Juno.answer("type:Bank A", "OK");
		// Renaming changes the library's name, but the label still shows ">New Library" until the
		// library is saved under a file name.
		Juno.menu(core, "File", "Rename Library");
		assertEquals("Bank A", core.getLibraryName());
		assertEquals(">New Library", core.junoGui.libraryName.getText());

		Juno.choose(core.fileHandler, new File(folder.getRoot(), "bank"));
		// The chooser gets "bank" and the save adds the .106 extension. Afterwards the label shows
		// the file name and the library counts as unchanged.
		Juno.menu(core, "File", "Save Library as...");
		File saved = new File(folder.getRoot(), "bank.106");
		assertTrue(saved.exists());
		assertEquals("bank.106", core.junoGui.libraryName.getText());
		assertFalse(core.hasLibraryChanged());

		core.addPatchClever(new ExtendedPatch("Lead"));
		Juno.menu(core, "File", "Save Library");
		assertEquals("bank.106", core.junoGui.libraryName.getText());

		core.initNewLibrary();
		assertEquals("New Library", core.getLibraryName());
		load(saved);
		assertEquals("Bank A", core.getLibraryName());
		// The loaded library has three patches, with Bass first and Lead last, and Bass becomes
		// the active patch.
		assertEquals(3, core.getLibrarySize());
		assertEquals("Bass", core.getPatchAt(0).getName());
		assertEquals("Lead", core.getPatchAt(2).getName());
		assertEquals("Bass", core.getActivePatchName());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void loadsAV20FileAndWarnsBeforeOverwritingIt() throws IOException {
		ExtendedLibrary legacy = new ExtendedLibrary("Old bank");
		legacy.addPatch(new ExtendedPatch("Strings"));
		File file = new File(folder.getRoot(), "old.106");
		new J106LegacyFileIO(core).saveLibrary(file.getPath(), legacy);
		J106IOWrapper io = new J106IOWrapper(core);
		// isLegacyFile needs the file to exist, to lack the current header and to deserialize as a
		// v2.0 library, so a missing file gives false.
		assertTrue(io.isLegacyFile(file.getPath()));
		assertFalse(io.isLegacyFile(new File(folder.getRoot(), "missing.106").getPath()));

		load(file);
		assertTrue(ExtendedLibrary.equals(legacy, new ExtendedLibrary(new J106IOWrapper(core).loadFile(file.getPath()))));
		assertEquals("Old bank", core.getLibraryName());
		assertEquals("Strings", core.getActivePatchName());

		core.addPatchClever(new ExtendedPatch("Pad"));
		// Declining the overwrite question leaves the v2.0 file untouched and the library still
		// changed; Save as onto the same file asks the same question.
		Juno.answer("No");
		core.saveLibrary();
		assertTrue(io.isLegacyFile(file.getPath()));
		assertTrue(core.hasLibraryChanged());
		Juno.choose(core.fileHandler, file);
		Juno.answer("No");
		Juno.menu(core, "File", "Save Library as...");
		assertTrue(io.isLegacyFile(file.getPath()));
		assertTrue(core.hasLibraryChanged());

		Juno.answer("Yes");
		// Answered Yes, the file is rewritten in the current format with two patches, Strings and
		// Pad.
		core.saveLibrary();
		assertFalse(io.isLegacyFile(file.getPath()));
		assertFalse(core.hasLibraryChanged());
		assertEquals(2, io.loadFile(file.getPath()).size());
	}

	@Test
	public void namesKeepTheirLettersWhateverThePlatformCharset() throws Exception {
		// The child JVM writes bank.106 into the temporary folder and shares this process's
		// output. A nonzero exit means a name came back altered.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=ISO-8859-1", "-cp",
				System.getProperty("java.class.path"), LibraryFilesTest.class.getName()).directory(folder.getRoot()).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	/** Saves a library with accented names and exits with 0 if it loads back the same. */
	public static void main(String[] args) {
		ExtendedLibrary library = new ExtendedLibrary("B\u00e4nk");
		library.addPatch(new ExtendedPatch("Cl\u00e2ve"));
		J106IOWrapper io = new J106IOWrapper(new Core());
		io.saveFile("bank.106", library);
		System.exit(ExtendedLibrary.equals(library, io.loadFile("bank.106")) ? 0 : 1);
	}

	@Test
	public void aFileThatIsNoLibraryChangesNothing() throws IOException {
		File file = folder.newFile("notes.106");
		Files.write(file.toPath(), "no library".getBytes());
		// Text that is neither format leaves the new library in place and clears the chooser's
		// selection, and loadFile returns null for it.
		load(file);
		assertEquals("New Library", core.getLibraryName());
		assertNull(core.fileHandler.getSelectedFile());
		assertNull(new J106IOWrapper(core).loadFile(file.getPath()));
	}

	@Test
	public void newLibraryAsksAboutUnsavedChanges() {
		core.addPatchClever(new ExtendedPatch("Bass"));
		// Cancel on the unsaved-changes question keeps both patches. Lose changes resets to the
		// single Init patch, and the label loses its ">" mark.
		Juno.answer("Cancel");
		Juno.menu(core, "File", "Create new Library");
		assertEquals(2, core.getLibrarySize());

		Juno.answer("Lose changes");
		Juno.menu(core, "File", "Create new Library");
		assertEquals(1, core.getLibrarySize());
		assertTrue(core.isLibraryInit());
		assertEquals("New Library", core.junoGui.libraryName.getText());
	}
}
