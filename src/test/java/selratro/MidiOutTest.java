package selratro;

import static org.junit.Assert.assertEquals;

import javax.sound.midi.ShortMessage;

import org.junit.Test;

/**
 * MIDI out, through which the editor and the keyboard reach the synthesizer.
 */
public class MidiOutTest {

	@Test
	public void messagesShareOneReceiverOfThePort() throws Exception {
		MidiOut out = new MidiOut();
		out.setPort("Juno-106 stand-in");
		for (int i = 0; i < 3; i++) {
			out.send(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90));
		}
		// Three sends take one receiver from the port, not one each.
		assertEquals(1, out.outputDevice.getReceivers().size());
		out.reset();
	}
}
