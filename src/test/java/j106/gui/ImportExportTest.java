/*
 * Covers the import handlers for .jep, binary .syx and tape .wav files, the merge dialogue and
 * exports. The program is driven through its menus while Juno answers choosers and dialogues from
 * another thread. Test files are built in a temporary folder from real dumps made by
 * Core.patchToMidiSysex, some with one byte changed by with, so each broken file differs from a
 * valid one in a single respect. Every answer and file choice is queued before the call that opens
 * its dialogue, since the dialogue opens inside that call.
 */
package j106.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import j106.file.J106IOWrapper;
import j106.library.ExtendedLibrary;
import j106.library.ExtendedPatch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Import into the merge dialogue and export.
 */
public class ImportExportTest extends ProgramTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static ExtendedPatch patch(String name, int lfoRate) {
		ExtendedPatch p = new ExtendedPatch(name);
		p.setLFOrate(lfoRate);
		return p;
	}

	/**
	 * Concatenates the parts into one file, so a .jep file with several presets is simply dumps
	 * back to back; with no parts the file is empty.
	 */
	private File file(String name, byte[]... parts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			bytes.write(part);
		}
		File f = new File(folder.getRoot(), name);
		Files.write(f.toPath(), bytes.toByteArray());
		return f;
	}

	/**
	 * Returns a 24-byte dump, as patch 0, of a default patch with only the LFO rate set; the rate
	 * lands at byte 5, as exportsAndImportsBinarySysex asserts.
	 */
	private static byte[] dump(int lfoRate) {
		return Core.patchToMidiSysex(patch("", lfoRate), 0);
	}

	/**
	 * Works on a clone, so the dump passed in stays valid for building other files.
	 */
	private static byte[] with(byte[] bytes, int index, int value) {
		bytes = bytes.clone();
		bytes[index] = (byte) value;
		return bytes;
	}

	@Test
	public void importsEveryPresetOfJepFiles() throws IOException {
		// Brass.jep holds two dumps and Organ.jep one, so three patches come back. addPatchClever
		// gives the second Brass preset the unique name "Brass (1)".
		File brass = file("Brass.jep", dump(10), dump(20));
		File organ = file("Organ.jep", dump(30));
		Juno.choose(core.jepFileImportHandler, brass, organ);
		ExtendedLibrary imported = core.jepFileImportHandler.importMultipleJepDialogue();
		assertEquals(3, imported.size());
		assertEquals("Brass", imported.getPatch(0).getName());
		assertEquals("Brass (1)", imported.getPatch(1).getName());
		assertEquals(20, imported.getPatch(1).getLFOrate());
		assertEquals("Organ", imported.getPatch(2).getName());

		Juno.choose(core.jepFileImportHandler, brass);
		// Answered Yes, the menu import leaves a library named ".jep files" that holds only
		// Brass's two presets.
		Juno.answer("Yes");
		Juno.menu(core, "File", "Import", "Juno Editor Presets (.jep)");
		assertEquals(".jep files", core.getLibraryName());
		assertEquals(2, core.getLibrarySize());
	}

	@Test
	public void refusesBrokenJepFiles() throws IOException {
		// Each file fails one check in importFromJepFile. In Byte.jep, 0x80 is negative as a Java
		// byte. Tail.jep's 25 bytes are not a multiple of 24. In Header.jep, byte 2 is 0x31
		// instead of 0x30. Empty.jep has length zero.
		File[] broken = { file("Byte.jep", dump(10), with(dump(20), 7, 0x80)), file("Tail.jep", dump(10), new byte[] { 0 }),
				file("Header.jep", with(dump(10), 2, 0x31)), file("Empty.jep") };
		for (File f : broken) {
			Juno.choose(core.jepFileImportHandler, f);
			// OK dismisses the failure message that each refused file shows before null is
			// returned.
			Juno.answer("OK");
			assertNull(core.jepFileImportHandler.importMultipleJepDialogue());
		}
	}

	@Test
	public void exportsAndImportsBinarySysex() throws IOException {
		core.setActivePatch(patch("Bass", 77));
		// Given a name without an extension, the export writes Bass.syx, which is byte for byte
		// the patch-0 dump with LFO rate 77 at byte 5.
		Juno.choose(core.binarySysexFileImportHandler, new File(folder.getRoot(), "Bass"));
		Juno.menu(core, "File", "Export", "Active Patch as Binary Sysex (.syx)");
		byte[] exported = Files.readAllBytes(new File(folder.getRoot(), "Bass.syx").toPath());
		assertArrayEquals(Core.patchToMidiSysex(patch("Bass", 77), 0), exported);
		assertEquals(77, exported[5]);

		File lead = file("Lead.syx", exported);
		Juno.choose(core.binarySysexFileImportHandler, lead);
		Juno.menu(core, "File", "Import", "Binary Sysex (.syx)");
		// The imported patch takes its name from the file, Lead, not from the patch it was
		// exported from.
		assertEquals(2, core.getLibrarySize());
		assertEquals(77, core.getPatchAt(1).getLFOrate());
		assertEquals("Lead", core.getPatchAt(1).getName());

		// Short.syx is one byte short of a dump, Header.syx has 0x42 in place of 0x41 at byte 1,
		// and Byte.syx has 0x80 inside the dump.
		File[] broken = { file("Short.syx", new byte[23]), file("Header.syx", with(exported, 1, 0x42)),
				file("Byte.syx", with(exported, 9, 0x80)) };
		for (File f : broken) {
			Juno.choose(core.binarySysexFileImportHandler, f);
			Juno.answer("OK");
			assertNull(core.binarySysexFileImportHandler.importMultipleSysexDialogue());
		}
	}

	/**
	 * Exports the library as bank<size>.wav and decodes it back. exportAnswers are queued first,
	 * for the questions the export asks; a call without answers expects no question.
	 */
	private ExtendedLibrary tapeRoundTrip(ExtendedLibrary library, String... exportAnswers) {
		core.setLibrary(library);
		File wav = new File(folder.getRoot(), "bank" + library.size() + ".wav");
		Juno.answer(exportAnswers);
		Juno.choose(core.wavFileImportHandler, wav);
		core.exportLibraryToWav();
		Juno.choose(core.wavFileImportHandler, wav);
		Juno.answer("OK");
		return core.wavFileImportHandler.importWavDialogue();
	}

	private static ExtendedLibrary randomLibrary(int size) {
		ExtendedLibrary library = new ExtendedLibrary("Random");
		for (int i = 0; i < size; i++) {
			ExtendedPatch p = new ExtendedPatch(String.format("P%03d", i));
			p.randomize();
			library.addPatch(p);
		}
		return library;
	}

	private static void assertSameSysex(ExtendedLibrary expected, int from, ExtendedLibrary decoded, int to) {
		for (int i = from; i < to; i++) {
			assertArrayEquals("patch " + i, expected.getPatch(i).getSysex(), decoded.getPatch(i - from).getSysex());
		}
	}

	@Test
	public void exportsAndImportsTapeBanksWithThe64PatchRule() {
		ExtendedLibrary three = randomLibrary(3);
		ExtendedLibrary decoded = tapeRoundTrip(three, "OK");
		// Three patches still make a full 64-patch tape bank, named A11 to A88 plus the file name,
		// and the unused slots hold the Init patch.
		assertEquals(64, decoded.size());
		assertEquals("A11 bank3", decoded.getPatch(0).getName());
		assertEquals("A88 bank3", decoded.getPatch(63).getName());
		assertSameSysex(three, 0, decoded, 3);
		assertArrayEquals(new ExtendedPatch().getSysex(), decoded.getPatch(63).getSysex());

		ExtendedLibrary seventy = randomLibrary(70);
		assertSameSysex(seventy, 0, tapeRoundTrip(seventy, "OK"), 64);
		// Of 70 patches, a plain OK exports patches 0 to 63, while "Export the 64 last patches"
		// exports 6 to 69, since 70 - 64 = 6.
		assertSameSysex(seventy, 6, tapeRoundTrip(seventy, "Export the 64 last patches", "OK"), 70);

		ExtendedLibrary bank = randomLibrary(64);
		// Exactly 64 patches raise no question, so no answer is queued.
		assertSameSysex(bank, 0, tapeRoundTrip(bank), 64);

		// the menu hands the decoded bank to the merge dialogue
		Juno.choose(core.wavFileImportHandler, new File(folder.getRoot(), "bank64.wav"));
		Juno.answer("OK");
		Juno.menu(core, "File", "Import", "Tape Save Recording (.wav)");
		// The 64 decoded patches join the 64 already loaded, giving 128.
		assertEquals(128, core.getLibrarySize());
	}

	@Test
	public void mergesByRenamingOverwritingOrDiscarding() {
		core.addPatchClever(patch("Bass", 1));
		ExtendedLibrary source = new ExtendedLibrary("Import");
		source.addPatch(patch("Bass", 9));
		source.addPatch(patch("Keys", 3));

		Juno.answer("Merge");
		// The default merge keeps both patches named Bass and renames the source one "Bass (1)".
		// Each merge gets a new ExtendedLibrary built from source.
		core.mergeWindow.mergeToActiveLibrary(new ExtendedLibrary(source));
		assertEquals("[Bass, Bass (1), Init, Keys]", names());
		assertEquals(1, core.getPatchAt(0).getLFOrate());
		assertEquals(9, core.getPatchAt(1).getLFOrate());

		source.getPatch(0).setLFOrate(20);
		Juno.answer("Overwrite from source", "Merge");
		// Overwrite from source gives the existing Bass the source's rate 20 instead of adding
		// another Bass.
		core.mergeWindow.mergeToActiveLibrary(new ExtendedLibrary(source));
		assertEquals("[Bass, Bass (1), Init, Keys]", names());
		assertEquals(20, core.getPatchAt(0).getLFOrate());

		source.getPatch(0).setLFOrate(30);
		source.addPatch(patch("Lead", 4));
		Juno.answer("Discard from source", "Merge");
		// Discard from source drops the conflicting Bass, which keeps rate 20, but still adds the
		// new Lead.
		core.mergeWindow.mergeToActiveLibrary(new ExtendedLibrary(source));
		assertEquals("[Bass, Bass (1), Init, Keys, Lead]", names());
		assertEquals(20, core.getPatchAt(0).getLFOrate());

		Juno.answer("Cancel");
		// Cancel merges nothing, so the size stays at the five patches left by the previous merge.
		core.mergeWindow.mergeToActiveLibrary(new ExtendedLibrary(source));
		assertEquals(5, core.getLibrarySize());
		assertEquals(">New Library", core.junoGui.libraryName.getText());
	}

	@Test
	public void importsPatchesFromOtherLibraryOrInitsFromThem() throws IOException {
		ExtendedLibrary other = new ExtendedLibrary("Other");
		other.addPatch(patch("Brass", 5));
		File file = new File(folder.getRoot(), "other.106");
		new J106IOWrapper(core).saveFile(file.getPath(), other);

		Juno.choose(core.fileHandler, file);
		// Answered No, the file's patches are added to the current library, which keeps its name
		// and gets no file selected.
		Juno.answer("No");
		Juno.menu(core, "File", "Import", "Patches from other Library (.106)");
		assertEquals("[Brass, Init]", names());
		assertEquals("New Library", core.getLibraryName());
		assertNull(core.fileHandler.getSelectedFile());

		Juno.close(core);
		core = Juno.start();
		Juno.choose(core.fileHandler, file);
		// After a restart, answered Yes, the library holds only the file's patches and is named
		// "Library file".
		Juno.answer("Yes");
		Juno.menu(core, "File", "Import", "Patches from other Library (.106)");
		assertEquals("[Brass]", names());
		assertEquals("Library file", core.getLibraryName());
	}
}
