/*
 * Exports the library as a WAV file, feeds it back as audio input to the tape decoder window, and
 * checks the window's buttons and states through decoding, playing, reset and saving into the
 * library. System properties choose the files used as audio input and output, and a path that
 * cannot be read or written makes that line unavailable.
 */
package j106.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import j106.waves.J106Decoder.DecoderState;

import java.awt.event.MouseEvent;
import java.io.File;

import lanvalia.JCustomButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tape decoder window, recording from and playing to the tape
 * interface stand-in.
 */
public class TapeWindowTest extends ProgramTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A press and release on the event thread make one click of the custom button.
	 */
	private void press(JCustomButton button) {
		Juno.onEdt(() -> {
			button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		});
	}

	private void awaitReady(TapeWindow window) {
		// Polls up to 300 times 100 ms, 30 seconds, for a successful decode, then lets the
		// window's updates settle before checking.
		for (int i = 0; i < 300 && window.decoder.state != DecoderState.SUCCESSFUL_DECODING; i++) {
			Juno.pause(100);
		}
		Juno.settle();
		assertEquals(DecoderState.SUCCESSFUL_DECODING, window.decoder.state);
	}

	@Test
	public void decodesPlaysResetsAndImportsATapeSave() throws InterruptedException {
		File wav = new File(folder.getRoot(), "bank.wav");
		File played = new File(folder.getRoot(), "played.raw");
		Juno.answer("OK");
		Juno.choose(core.wavFileImportHandler, wav);
		// The export writes the WAV file that later serves as audio input.
		core.exportLibraryToWav();
		// an unavailable audio input is told, and no window opens
		System.setProperty("tape.standin.in", new File(folder.getRoot(), "none.wav").getPath());
		Juno.answer("OK");
		// The menu runs on its own thread because the failure message is a dialog; with OK the
		// thread ends and no window is made.
		Thread opener = new Thread(() -> Juno.menu(core, "File", "Import", "Tape Decoder (audio input)"));
		opener.start();
		opener.join(5000);
		assertNull(core.tapeWindow);
		System.setProperty("tape.standin.in", wav.getPath());
		// so is an unavailable audio output, at Play
		System.setProperty("tape.standin.out", folder.getRoot().getPath());

		opener = new Thread(() -> Juno.menu(core, "File", "Import", "Tape Decoder (audio input)"));
		opener.start();
		for (int i = 0; i < 100 && (core.tapeWindow == null || !core.tapeWindow.isShowing()); i++) {
			Juno.pause(50);
		}
		TapeWindow window = core.tapeWindow;
		assertFalse(window.playButton.isEnabled());

		press(window.recordButton);
		assertFalse(window.recordButton.isEnabled());
		assertTrue(window.stopButton.isEnabled());
		awaitReady(window);
		assertTrue(window.statusMeter.get(2).getValue());
		assertTrue(window.playButton.isEnabled());
		assertTrue(window.saveButton.isEnabled());

		// The first Play fails on the directory output, and its message is answered OK.
		Juno.answer("OK");
		press(window.playButton);
		System.setProperty("tape.standin.out", played.getPath());
		press(window.playButton);
		// The played raw bytes match the WAV data without its 44-byte header, within 8820 bytes.
		assertEquals(wav.length() - 44, played.length(), 8820);

		press(window.recordButton);
		Juno.pause(300);
		// Reset during recording stops decoding and returns the buttons and the third status light
		// to the starting state.
		press(window.resetButton);
		assertFalse(window.decoding);
		assertEquals(DecoderState.SYNC_TONE_NOT_FOUND, window.decoder.state);
		assertTrue(window.recordButton.isEnabled());
		assertFalse(window.stopButton.isEnabled());
		assertFalse(window.playButton.isEnabled());
		assertFalse(window.statusMeter.get(2).getValue());

		press(window.recordButton);
		awaitReady(window);
		// With Yes, Save imports the 64 decoded patches as the active library and closes the
		// window.
		Juno.answer("Yes");
		press(window.saveButton);
		Juno.settle();
		assertFalse(window.isShowing());
		assertEquals("Tape interface data", core.getLibraryName());
		assertEquals(64, core.getLibrarySize());
		assertEquals("CHANGE11 My Juno-106", core.getPatchAt(0).getName());
	}
}
