/*
 * Feeds the program messages as if from the synthesizer, by writing hex lines into the file the
 * MIDI in port follows or by calling receiveMidiMessage. It checks how a received patch is shown
 * and saved, how dump mode collects patches, how external mode takes the editor, and where
 * incoming notes go. The program names the patch dump DUMP_A23 "A23".
 */
package j106.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import j106.gui.JunoGui.ComponentId;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the synthesizer sends: received patches, dump mode, external
 * mode with its control changes, MIDI thru.
 */
public class SynthInputTest extends ProgramTest {

	/**
	 * Its 24 bytes end in F7; byte 22 is 0x1D, which a saved patch holds at index 17, five bytes
	 * further in.
	 */
	static final String DUMP_A23 = "F0 41 30 00 0A 10 20 30 40 00 50 10 20 30 40 50 60 70 10 20 30 29 1D F7";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// Sets the Juno port as MIDI out before each test.
		core.setMidiOutPort(Juno.JUNO);
	}

	/**
	 * Turns space-separated hex into a SysexMessage, so the string must start with F0.
	 */
	static MidiMessage message(String hex) throws Exception {
		String[] parts = hex.split(" ");
		byte[] data = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			data[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return new SysexMessage(data, data.length);
	}

	@Test
	public void aReceivedPatchIsSavedUnderItsName() throws Exception {
		File input = folder.newFile("juno-in.txt");
		// The property must be set before the in port opens, since the port reads it on opening
		// and notes the file's length then; that is why the dump is appended only afterwards.
		System.setProperty("juno.standin.in", input.getPath());
		core.setMidiInPort(Juno.JUNO);
		Files.write(input.toPath(), (DUMP_A23 + "\n").getBytes(), StandardOpenOption.APPEND);
		// The port polls its file every 100 ms; this waits up to five seconds for the received
		// light.
		for (int i = 0; i < 100 && !core.junoGui.indicator_received.getValue(); i++) {
			Juno.pause(50);
		}
		assertTrue(core.junoGui.indicator_received.getValue());
		assertEquals("A23", core.junoGui.receivedPatchName.getText());
		assertTrue(core.junoGui.button_input_save.isEnabled());

		core.junoGui.receivedPatchName.setText("Strings");
		Juno.event(core, ComponentId.k_button_input_save, 0);
		// The saved patch joins Init and sorts after it; its LFO rate 0x10 is byte 5 of the dump.
		assertEquals(2, core.getLibrarySize());
		assertEquals("Strings", core.getPatchAt(1).getName());
		assertEquals(0x10, core.getPatchAt(1).getLFOrate());
		assertEquals(0x1D, core.getPatchAt(1).getSysex()[17]);
		// Saving clears the received patch: the light goes off and the name field is back to
		// dashes.
		assertFalse(core.junoGui.indicator_received.getValue());
		assertEquals("-------", core.junoGui.receivedPatchName.getText());
	}

	@Test
	public void otherChannelsAreIgnoredAndDumpModeSavesEachPatch() throws Exception {
		// A dump whose fourth byte is 01 instead of 00 is on another channel and is dropped.
		core.receiveMidiMessage(message(DUMP_A23.replace("F0 41 30 00", "F0 41 30 01")));
		assertFalse(core.junoGui.indicator_received.getValue());

		Juno.event(core, ComponentId.k_button_input_dump, 0);
		assertTrue(core.junoGui.indicator_dump.getValue());
		core.receiveMidiMessage(message(DUMP_A23));
		core.receiveMidiMessage(message(DUMP_A23.replace("F0 41 30 00 0A", "F0 41 30 00 40")));
		core.receiveMidiMessage(message(DUMP_A23));
		// Three dumps plus Init make four patches; the second A23 takes "A23 (1)", and a fifth
		// byte of 0x40 instead of 0x0A names the patch B11.
		assertEquals(4, core.getLibrarySize());
		assertEquals("A23", core.getPatchAt(0).getName());
		assertEquals("A23 (1)", core.getPatchAt(1).getName());
		assertEquals("B11", core.getPatchAt(2).getName());
		assertEquals(">New Library", core.junoGui.libraryName.getText());
	}

	@Test
	public void externalModeFollowsTheControllers() throws Exception {
		Juno.answer("OK");
		// A third byte of 0x31 instead of 0x30 asks to switch to external mode; with OK, the
		// editor shows the dump's values under the name External.
		core.receiveMidiMessage(message(DUMP_A23.replace("F0 41 30", "F0 41 31")));
		assertTrue(core.manualMode);
		assertTrue(core.junoGui.indicator_manual.getValue());
		assertEquals("External", core.getActivePatchName());
		assertEquals(0x10, core.junoGui.sliderLfoRate.getValue());

		// A 0x32 message sets one control: 05 moves the VCF cutoff to 0x50, and the same message
		// on channel 01 is ignored.
		core.receiveMidiMessage(message("F0 41 32 00 05 50 F7"));
		assertEquals(0x50, core.junoGui.sliderVCFcutoff.getValue());
		core.receiveMidiMessage(message("F0 41 32 01 05 20 F7"));
		assertEquals(0x50, core.junoGui.sliderVCFcutoff.getValue());

		// Input save stays disabled in external mode; after Ignore, patch save stores the editor's
		// External with its cutoff.
		assertFalse(core.junoGui.button_input_save.isEnabled());
		Juno.event(core, ComponentId.k_button_input_ignore, 0);
		assertFalse(core.manualMode);
		assertFalse(core.junoGui.indicator_manual.getValue());
		Juno.event(core, ComponentId.k_button_patch_save, 0);
		assertEquals("External", core.getPatchAt(0).getName());
		assertEquals(0x50, core.getPatchAt(0).getVCFcutoff());

		// a cancelled question keeps the editor
		Juno.answer("Cancel");
		// Answering Cancel keeps external mode off.
		core.receiveMidiMessage(message(DUMP_A23.replace("F0 41 30", "F0 41 31")));
		assertFalse(core.manualMode);
	}

	@Test
	public void notesFromMidiInGoToThruOrAreRoutedToMidiOut() throws Exception {
		ShortMessage note = new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90);
		core.setMidiThruPort("MIDI thru stand-in");
		String printed = Juno.output(() -> core.receiveMidiMessage(note));
		// The thru port prints its name and the three bytes: 90 note on, 3C note 60, 5A velocity
		// 90.
		assertEquals("MIDI thru stand-in 90 3C 5A\n", printed);

		// With routing on, the same note goes to MIDI out instead.
		core.setMidiThruRouting(true);
		List<String> sent = Juno.sent(() -> core.receiveMidiMessage(note));
		assertEquals("[90 3C 5A]", sent.toString());
	}
}
