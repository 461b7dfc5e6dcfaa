/*
 * Plays the on-screen keyboard through computer keys, mouse clicks and the pitch, modulation,
 * octave and panic controls, and checks the MIDI bytes reaching the out port. setUp routes output
 * to the Juno port on channel 2, so every status byte carries 2 in its low half: 92 note on, 82
 * note off, E2 pitch bend, B2 control change.
 */
package j106.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * On-screen keyboard, playing through the MIDI stand-in as the
 * program's out port.
 */
public class MidiKeyboardTest extends ProgramTest {

	/**
	 * Taken from core after setUp has set the port and channel.
	 */
	MidiKeyboard keyboard;

	@Before
	public void setUp() throws Exception {
		core.setMidiOutPort(Juno.JUNO);
		core.setMidiChannel(2);
		keyboard = core.midiKeyboard;
	}

	private void key(int id, int keyCode) {
		// Calls the listener directly, so the event id passed is exactly what the handler sees.
		keyboard.getKeyListener().keyPressed(new KeyEvent(core.mainFrame, id, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
	}

	private void keyUp(int keyCode) {
		keyboard.getKeyListener().keyReleased(new KeyEvent(core.mainFrame, KeyEvent.KEY_RELEASED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
	}

	private void mouse(int id, int x, int y) {
		keyboard.dispatchEvent(new MouseEvent(keyboard, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void playsKeysOctavesPitchBendAndPanic() {
		List<String> sent = Juno.sent(() -> {
			key(KeyEvent.KEY_PRESSED, KeyEvent.VK_Z);
			// A repeated press of a held key sends no second note on.
			key(KeyEvent.KEY_PRESSED, KeyEvent.VK_Z); // key repeat
			keyUp(KeyEvent.VK_Z);
			Juno.event(core, JunoGui.ComponentId.k_button_keyboard_up, 0);
			key(KeyEvent.KEY_PRESSED, KeyEvent.VK_Q);
			keyUp(KeyEvent.VK_Q);
			Juno.event(core, JunoGui.ComponentId.k_sliderPitch, 127);
			Juno.event(core, JunoGui.ComponentId.k_sliderPitch, 63);
			Juno.event(core, JunoGui.ComponentId.k_sliderPitch, 0);
			Juno.event(core, JunoGui.ComponentId.k_sliderMod, 64);
		});
		// Z plays 0x24 (36) and, one octave up, Q plays 0x3C (60); notes go on with velocity 0x64
		// and off with 0. Pitch bend sends 14 bits, low 7 first: slider 127 gives the top 0x3FFF,
		// 63 the centre 0x2000 and 0 gives 0x0001. Modulation 64 is controller 1 with value 0x40.
		assertEquals(Arrays.asList("92 24 64", "82 24 00", "92 3C 64", "82 3C 00", "E2 7F 7F", "E2 00 40", "E2 00 01", "B2 01 40"), sent);

		// Panic sends a note off for each of the 128 notes, 0x00 through 0x7F.
		sent = Juno.sent(() -> Juno.event(core, JunoGui.ComponentId.k_button_keyboard_panic, 0));
		assertEquals(128, sent.size());
		assertEquals("82 00 00", sent.get(0));
		assertEquals("82 7F 00", sent.get(127));
	}

	@Test
	public void mousePlaysTheKeyUnderIt() {
		// The keyboard spans 21 white keys, so one white key is a 21st of its width; presses near
		// the bottom hit only white keys, and presses at the top hit black keys where they sit.
		int white = keyboard.getWidth() / 21;
		int bottom = keyboard.getHeight() - 2;
		List<String> sent = Juno.sent(() -> {
			mouse(MouseEvent.MOUSE_PRESSED, white / 2, bottom);
			mouse(MouseEvent.MOUSE_RELEASED, white / 2, bottom);
			mouse(MouseEvent.MOUSE_PRESSED, white * 8 + white / 2, bottom);
			mouse(MouseEvent.MOUSE_RELEASED, white * 8 + white / 2, bottom);
			mouse(MouseEvent.MOUSE_PRESSED, white, 2);
			mouse(MouseEvent.MOUSE_RELEASED, white, 2);
			mouse(MouseEvent.MOUSE_PRESSED, white * 3, 2); // F, with no black key before it
			mouse(MouseEvent.MOUSE_RELEASED, white * 3, 2);
		});
		// The bottom of white key 0 is C, 0x24; white key 8 is D an octave up, 36 + 14 = 50, 0x32.
		// At the top, the C–D border is C sharp, 0x25, and the E–F border, with no black key
		// there, gives F, 41, 0x29.
		assertEquals(Arrays.asList("92 24 64", "82 24 00", "92 32 64", "82 32 00", "92 25 64", "82 25 00", "92 29 64", "82 29 00"), sent);
	}

	@Test
	public void togglesAndOctaveEndsStopThePlaying() {
		// With both mouse and computer-key play turned off, clicks and keys, space included, send
		// nothing.
		Juno.event(core, JunoGui.ComponentId.k_button_keyboard_mouse, 0);
		Juno.event(core, JunoGui.ComponentId.k_button_keyboard_kybd, 0);
		assertFalse(core.junoGui.indicator_mouse.getValue());
		List<String> sent = Juno.sent(() -> {
			mouse(MouseEvent.MOUSE_PRESSED, 5, 5);
			mouse(MouseEvent.MOUSE_RELEASED, 5, 5);
			key(KeyEvent.KEY_PRESSED, KeyEvent.VK_Z);
			keyUp(KeyEvent.VK_Z);
			key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE);
		});
		assertTrue(sent.isEmpty());

		for (int i = 0; i < 10; i++) {
			Juno.event(core, JunoGui.ComponentId.k_button_keyboard_down, 0);
		}
		// Ten steps down stop at octave 0 and disable Down; ten up stop at 7, disabling Up and
		// enabling Down again.
		assertEquals(0, keyboard.getOctave());
		assertFalse(core.junoGui.button_keyboard_down.isEnabled());
		for (int i = 0; i < 10; i++) {
			Juno.event(core, JunoGui.ComponentId.k_button_keyboard_up, 0);
		}
		assertEquals(7, keyboard.getOctave());
		assertFalse(core.junoGui.button_keyboard_up.isEnabled());
		assertTrue(core.junoGui.button_keyboard_down.isEnabled());
	}
}
