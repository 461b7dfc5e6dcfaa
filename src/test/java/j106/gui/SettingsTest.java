/*
 * Checks the state of a fresh start, then sets MIDI ports, channel, thru routing, hardware and
 * keyboard choices through the Settings window, saves them, and starts a second Core to see each
 * one restored and in use.
 */
package j106.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * Start and MIDI Settings: the choices reach Core and are
 * restored at the next start.
 */
public class SettingsTest extends ProgramTest {

	@Test
	public void startsWithTheInitLibrary() {
		assertTrue(core.mainFrame.isShowing());
		assertEquals("New Library", core.getLibraryName());
		assertEquals(1, core.getLibrarySize());
		assertEquals("Init", core.getActivePatchName());
		assertEquals("New Library", core.junoGui.libraryName.getText());
	}

	@Test
	public void choicesReachCoreAndAreRestoredAtTheNextStart() {
		// The settings window's combo boxes are changed on the event thread, as Swing requires.
		OptionWindow options = core.optionWindow;
		Juno.onEdt(() -> {
			options.midiin.setSelectedItem(Juno.JUNO);
			options.midiout.setSelectedItem(Juno.JUNO);
			options.midithru.setSelectedItem("MIDI thru stand-in");
			options.midiChannel.setSelectedItem(5);
			options.hardware.setSelectedItem("JU-06");
		});
		assertEquals(Juno.JUNO, core.getMidiOutPort());
		assertEquals("MIDI thru stand-in", core.getMidiThruPort());
		// The channel list shows 1 to 16 while Core keeps 0 to 15, so choice 5 becomes 4.
		assertEquals(4, core.getMidiChannel());
		assertEquals(Core.Hardware.JU_06, core.getHardware());

		Juno.onEdt(() -> options.midithrurouting.doClick(0));
		// Routing thru to MIDI out disables the thru port choice and clears the thru port.
		assertTrue(core.thruRouting);
		assertFalse(options.midithru.isEnabled());
		assertEquals(null, core.getMidiThruPort());

		// One octave up, to 4, and computer-key play turned off, both expected back after the
		// restart.
		Juno.event(core, JunoGui.ComponentId.k_button_keyboard_up, 0);
		Juno.event(core, JunoGui.ComponentId.k_button_keyboard_kybd, 0);
		core.saveState();
		Juno.close(core);

		// The first Core is closed before the second is built from the saved state.
		core = new Core();
		assertEquals(Juno.JUNO, core.getMidiOutPort());
		assertEquals(Juno.JUNO, core.optionWindow.midiin.getSelectedItem());
		assertTrue(core.thruRouting);
		assertTrue(core.optionWindow.midithrurouting.isSelected());
		assertEquals(4, core.getMidiChannel());
		assertEquals(5, core.optionWindow.midiChannel.getSelectedItem());
		assertEquals(Core.Hardware.JU_06, core.getHardware());
		assertEquals("JU-06", core.optionWindow.hardware.getSelectedItem());
		assertEquals(4, core.midiKeyboard.getOctave());
		assertFalse(core.midiKeyboard.isAbcEnabled());
		assertFalse(core.junoGui.indicator_kybd.getValue());

		// the restored port and channel are in use
		List<String> sent = Juno.sent(() -> core.midiKeyboard.modulation(9));
		// Status B4 is a control change on channel index 4; controller 1 gets the value 9.
		assertEquals("[B4 01 09]", sent.toString());
	}
}
