/*
 * STAND-IN for an audio line of the tape interface on this machine, which has
 * no sound card. As a TargetDataLine it plays the WAV file named by the system
 * property tape.standin.in into the program, paced at the rate of the format
 * the line is opened with, and silence after its end; it cannot be opened
 * while that file is missing. As a SourceDataLine it
 * writes the raw samples that the program plays into the file named by
 * tape.standin.out. Compiled for the tests and the start command with
 * stand-ins only, never into the program's jar.
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

public class TapeStandInLine extends StandInLine implements TargetDataLine, SourceDataLine {

	private final boolean target;
	private AudioFormat format;
	private int bufferSize;
	private boolean open = false;
	private boolean running = false;
	private AudioInputStream tape;
	private OutputStream recording;

	TapeStandInLine(boolean aTarget) {
		target = aTarget;
	}

	@Override
	public void open(AudioFormat aFormat, int aBufferSize) throws LineUnavailableException {
		String tape = System.getProperty("tape.standin.in");
		if (target && tape != null && !new File(tape).isFile()) {
			throw new LineUnavailableException("No tape " + tape);
		}
		format = aFormat;
		bufferSize = aBufferSize;
		open = true;
		String name = System.getProperty("tape.standin.out");
		if (!target && name != null) {
			try {
				recording = new FileOutputStream(name);
			} catch (IOException e) {
				throw new LineUnavailableException("Cannot write " + name + ": " + e.getMessage());
			}
		}
	}

	@Override
	public void open(AudioFormat aFormat) throws LineUnavailableException {
		open(aFormat, aFormat.getFrameSize() * (int) aFormat.getSampleRate());
	}

	@Override
	public void open() throws LineUnavailableException {
		open(new AudioFormat(44100f, 16, 1, true, true));
	}

	/**
	 * The tape starts from its beginning at each start of the input line.
	 */
	@Override
	public void start() {
		running = true;
		String name = System.getProperty("tape.standin.in");
		if (target && name != null) {
			try {
				tape = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(name)));
			} catch (UnsupportedAudioFileException | IOException e) {
				System.out.println("Tape interface stand-in cannot play " + name + ": " + e.getMessage());
			}
		}
	}

	@Override
	public void stop() {
		running = false;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		len -= len % format.getFrameSize();
		try {
			Thread.sleep((long) (1000.0 * len / format.getFrameSize() / format.getFrameRate()));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		int filled = 0;
		try {
			for (int n = 0; tape != null && filled < len && n != -1; filled += Math.max(n, 0)) {
				n = tape.read(b, off + filled, len - filled);
			}
		} catch (IOException e) {
			System.out.println("Tape interface stand-in: " + e.getMessage());
		}
		Arrays.fill(b, off + filled, off + len, (byte) 0);
		return len;
	}

	@Override
	public int write(byte[] b, int off, int len) {
		try {
			if (recording != null) {
				recording.write(b, off, len);
			}
		} catch (IOException e) {
			System.out.println("Tape interface stand-in: " + e.getMessage());
		}
		return len;
	}

	@Override
	public void close() {
		open = false;
		running = false;
		try {
			if (tape != null) {
				tape.close();
			}
			if (recording != null) {
				recording.close();
			}
		} catch (IOException e) {
		}
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void drain() {
	}

	@Override
	public void flush() {
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public boolean isActive() {
		return running;
	}

	@Override
	public AudioFormat getFormat() {
		return format;
	}

	@Override
	public int getBufferSize() {
		return bufferSize;
	}

	@Override
	public int available() {
		// Always the whole buffer here, whatever has been read or written; Java Sound reports what
		// can be moved without blocking.
		return bufferSize;
	}

	@Override
	public int getFramePosition() {
		// Always 0 in this stub; a Java Sound line counts the frames it has moved since opening.
		return 0;
	}

	@Override
	public long getLongFramePosition() {
		return 0;
	}

	@Override
	public long getMicrosecondPosition() {
		return 0;
	}

	@Override
	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	@Override
	public DataLine.Info getLineInfo() {
		return new DataLine.Info(target ? TargetDataLine.class : SourceDataLine.class, format);
	}
}
