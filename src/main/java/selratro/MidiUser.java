package selratro;

import javax.sound.midi.MidiMessage;

/**
 * Callback that MidiIn calls once for each incoming MIDI message.
 */
public interface MidiUser {
	void receiveMidiMessage(MidiMessage m);
}
