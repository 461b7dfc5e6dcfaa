/*
 * Draws a three-octave piano keyboard and turns mouse presses and computer key presses into MIDI
 * note messages, sent through the core on its current channel. Both inputs start from the shared
 * octave offset. The mouse keeps the one note it sounds, and the keys keep a map from key code to
 * the note each started, so every release turns off the note its press turned on even after an
 * octave change. allNotesOff silences everything and clears both.
 */
package j106.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.TreeMap;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.ShortMessage;

import lanvalia.JCustomPanel;

/**
 * The on-screen keyboard. Plays notes on the MIDI channel of the core with the
 * mouse and with the keys of the computer keyboard.
 */
@SuppressWarnings("serial")
public class MidiKeyboard extends JCustomPanel {

	private static final int NUMBER_OF_OCTAVES = 3;
	private static final int NUMBER_OF_WHITE_KEYS = 7 * NUMBER_OF_OCTAVES;

	// semitones of the white keys of an octave, from C
	private static final int[] WHITE_KEY_NOTES = { 0, 2, 4, 5, 7, 9, 11 };

	// computer keys laid out as two piano octaves, each from C upwards
	private static final String LOWER_KEYS = "ZSXDCVGBHNJM";
	/**
	 * indexOf is searched with key codes, which for letters and digits equal the upper-case
	 * characters (VK_Q is 'Q'). The lower row gives indices 0 to 11; this row gives 12 to 24, the
	 * last reaching the next C.
	 */
	private static final String UPPER_KEYS = "Q2W3ER5T6Y7UI";

	Core core;

	private int octave;
	private boolean mouseEnabled = true;
	private boolean abcEnabled = true;

	private int mouseNote = -1;
	private TreeMap<Integer, Integer> heldKeys = new TreeMap<Integer, Integer>();

	private KeyListener keyListener = new KeyHandler();

	public MidiKeyboard(Core aCore, int anOctave) {
		super(20 * NUMBER_OF_WHITE_KEYS, 56);
		core = aCore;
		octave = anOctave;
		addMouseListener(new MouseHandler());
	}

	public KeyListener getKeyListener() {
		return keyListener;
	}

	public int getOctave() {
		return octave;
	}

	public void setOctave(int anOctave) {
		octave = anOctave;
	}

	public boolean canDecreaseOctave() {
		return octave > 0;
	}

	public boolean canIncreaseOctave() {
		// From octave 6 this gives 12*10=120 <= 128 and allows 7; from 7 it gives 132 and stops,
		// so the highest drawn note is 119.
		return 12 * (octave + 1 + NUMBER_OF_OCTAVES) <= 128;
	}

	public void increaseOctave() {
		if (canIncreaseOctave()) {
			octave++;
		}
	}

	public void decreaseOctave() {
		if (canDecreaseOctave()) {
			octave--;
		}
	}

	public boolean isMouseEnabled() {
		return mouseEnabled;
	}

	public void setMouseEnabled(boolean b) {
		mouseEnabled = b;
	}

	public boolean isAbcEnabled() {
		return abcEnabled;
	}

	public void setAbcEnabled(boolean b) {
		abcEnabled = b;
	}

	public void allNotesOff() {
		// Sends note off for every MIDI note, not just the tracked ones, then forgets them so
		// later releases send nothing.
		for (int note = 0; note < 128; note++) {
			send(ShortMessage.NOTE_OFF, note, 0);
		}
		heldKeys.clear();
		mouseNote = -1;
	}

	/**
	 * @param aValue slider value 0 to 127, 63 at rest
	 */
	public void pitchBend(int aValue) {
		// Maps the slider onto the 14-bit bend range centred at 8192, 128 per step. 63 gives 8192,
		// 0 gives 128, and 127 gives 16384, clamped to 16383. The result is split into low and
		// high seven-bit data bytes.
		int bend = Math.max(0, Math.min(16383, 8192 + (aValue - 63) * 128));
		send(ShortMessage.PITCH_BEND, bend & 0x7F, bend >> 7);
	}

	public void modulation(int aValue) {
		send(ShortMessage.CONTROL_CHANGE, 1, aValue);
	}

	public void scale(double aScale) {
		Rectangle b = getBounds();
		setSize((int) (getSize().width * aScale), (int) (getSize().height * aScale));
		setBounds((int) (b.getX() * aScale), (int) (b.getY() * aScale), getSize().width, getSize().height);
		repaint();
	}

	private void send(int aCommand, int aData1, int aData2) {
		try {
			core.sendMidiMessage(new ShortMessage(aCommand, core.getMidiChannel(), aData1, aData2));
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
		}
	}

	/**
	 * White keys count from C, so positions 2 (E) and 6 (B) of each octave have no black key to
	 * their right.
	 */
	private static boolean hasBlackKeyAfter(int aWhiteKey) {
		return aWhiteKey % 7 != 2 && aWhiteKey % 7 != 6;
	}

	private int noteAt(int x, int y) {
		double whiteWidth = (double) getSize().width / NUMBER_OF_WHITE_KEYS;
		// Clamped so a press at x equal to the width stays on the last white key.
		int white = Math.min((int) (x / whiteWidth), NUMBER_OF_WHITE_KEYS - 1);
		int note = 12 * (octave + white / 7) + WHITE_KEY_NOTES[white % 7];
		// Only the upper 60%, where black keys are drawn, can pick a black key. Past 0.7 of a
		// white key it picks the right neighbour, below 0.3 the left one. With 20-pixel keys and
		// octave 4, x=35 is white key 1 (D, note 50) at 0.75, giving 51.
		if (y < 0.6 * getSize().height) {
			double position = x / whiteWidth - white;
			if (position > 0.7 && white < NUMBER_OF_WHITE_KEYS - 1 && hasBlackKeyAfter(white)) {
				return note + 1;
			}
			if (position < 0.3 && white > 0 && hasBlackKeyAfter(white - 1)) {
				return note - 1;
			}
		}
		return note;
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		double whiteWidth = (double) getSize().width / NUMBER_OF_WHITE_KEYS;
		int height = getSize().height;
		for (int white = 0; white < NUMBER_OF_WHITE_KEYS; white++) {
			g.setColor(Color.WHITE);
			g.fillRect((int) (white * whiteWidth), 0, (int) whiteWidth, height - 1);
			g.setColor(Color.BLACK);
			g.drawRect((int) (white * whiteWidth), 0, (int) whiteWidth, height - 1);
			if (white < NUMBER_OF_WHITE_KEYS - 1 && hasBlackKeyAfter(white)) {
				// Spans 0.7 to 1.3 of a white key, matching the thresholds in noteAt.
				g.fillRect((int) ((white + 0.7) * whiteWidth), 0, (int) (0.6 * whiteWidth), (int) (0.6 * height));
			}
		}
	}

	private class MouseHandler extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			if (mouseEnabled) {
				// Stored so the release turns off this note even if the pointer moved.
				mouseNote = noteAt(e.getX(), e.getY());
				send(ShortMessage.NOTE_ON, mouseNote, 100);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// Checked without mouseEnabled, so a note started before disabling still stops.
			if (mouseNote != -1) {
				send(ShortMessage.NOTE_OFF, mouseNote, 0);
				mouseNote = -1;
			}
		}
	}

	private class KeyHandler extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent e) {
			int index = LOWER_KEYS.indexOf(e.getKeyCode());
			if (index == -1 && UPPER_KEYS.indexOf(e.getKeyCode()) != -1) {
				index = 12 + UPPER_KEYS.indexOf(e.getKeyCode());
			}
			// a held key is not retriggered by key repeat
			if (abcEnabled && index != -1 && !heldKeys.containsKey(e.getKeyCode())) {
				heldKeys.put(e.getKeyCode(), 12 * octave + index);
				send(ShortMessage.NOTE_ON, 12 * octave + index, 100);
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {
			// Done whatever abcEnabled is, so keys pressed before disabling still send note off.
			// Keys that started no note give null.
			Integer note = heldKeys.remove(e.getKeyCode());
			if (note != null) {
				send(ShortMessage.NOTE_OFF, note, 0);
			}
		}
	}
}
