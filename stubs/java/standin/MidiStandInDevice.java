/*
 * STAND-IN for a MIDI device on this machine, which has no MIDI port: the
 * Juno-106 (or JU-06) or the device on MIDI thru. Compiled for the tests and
 * the start command with stand-ins only, never into the program's jar.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Transmitter;

/**
 * Its receiver prints every message on standard output as one line: the
 * device's name, then the bytes in hex. Its transmitter, while the device is
 * open, sends each new line of hex bytes written into the file named by the
 * system property juno.standin.in as one message.
 */
public class MidiStandInDevice implements MidiDevice {

	private final Info info;
	private final boolean transmits;
	private volatile boolean open = false;
	private volatile Receiver target;
	private final List<Receiver> receivers = new CopyOnWriteArrayList<Receiver>();

	MidiStandInDevice(Info anInfo, boolean aTransmits) {
		info = anInfo;
		transmits = aTransmits;
	}

	@Override
	public Info getDeviceInfo() {
		return info;
	}

	@Override
	public void open() {
		open = true;
		String name = System.getProperty("juno.standin.in");
		if (transmits && name != null) {
			long start = new File(name).length();
			Thread reader = new Thread(() -> readInput(new File(name), start), info.getName());
			reader.setDaemon(true);
			reader.start();
		}
	}

	@Override
	public void close() {
		open = false;
		receivers.clear();
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public long getMicrosecondPosition() {
		return -1;
	}

	@Override
	public int getMaxReceivers() {
		return -1;
	}

	@Override
	public int getMaxTransmitters() {
		return transmits ? -1 : 0;
	}

	@Override
	public Receiver getReceiver() {
		Receiver receiver = new Receiver() {
			@Override
			public void send(MidiMessage message, long timeStamp) {
				StringBuilder line = new StringBuilder(info.getName());
				for (byte b : message.getMessage()) {
					line.append(String.format(" %02X", b & 0xFF));
				}
				System.out.println(line);
			}

			@Override
			public void close() {
				receivers.remove(this);
			}
		};
		receivers.add(receiver);
		return receiver;
	}

	/** The receivers obtained and not yet closed. */
	@Override
	public List<Receiver> getReceivers() {
		return Collections.unmodifiableList(receivers);
	}

	@Override
	public Transmitter getTransmitter() throws MidiUnavailableException {
		if (!transmits) {
			throw new MidiUnavailableException(info.getName() + " has no transmitter");
		}
		return new Transmitter() {
			@Override
			public void setReceiver(Receiver receiver) {
				// All transmitters share one target in this stub, so the last setReceiver wins for
				// every one; in Java Sound each transmitter keeps its own.
				target = receiver;
			}

			@Override
			public Receiver getReceiver() {
				return target;
			}

			@Override
			public void close() {
				target = null;
			}
		};
	}

	@Override
	public List<Transmitter> getTransmitters() {
		// Always empty in this stub, whereas Java Sound lists the device's open transmitters.
		return Collections.emptyList();
	}

	/**
	 * Follows the input file from its end at opening, sending each new
	 * complete line.
	 */
	private void readInput(File file, long start) {
		long position = start;
		while (open) {
			try {
				Thread.sleep(100);
				byte[] all = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
				if (all.length < position) {
					position = 0;
				}
				String text = new String(all, (int) position, all.length - (int) position, StandardCharsets.US_ASCII);
				int end = text.lastIndexOf('\n') + 1;
				position += end;
				for (String line : text.substring(0, end).split("\n")) {
					sendLine(line.trim());
				}
			} catch (IOException e) {
				System.out.println(info.getName() + " cannot read " + file + ": " + e);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void sendLine(String line) {
		if (line.isEmpty() || target == null) {
			return;
		}
		try {
			String[] hex = line.split("\\s+");
			byte[] data = new byte[hex.length];
			for (int i = 0; i < hex.length; i++) {
				data[i] = (byte) Integer.parseInt(hex[i], 16);
			}
			MidiMessage message;
			if ((data[0] & 0xFF) == 0xF0) {
				message = new SysexMessage(data, data.length);
			} else {
				message = new ShortMessage(data[0] & 0xFF, data.length > 1 ? data[1] : 0, data.length > 2 ? data[2] : 0);
			}
			target.send(message, -1);
		} catch (InvalidMidiDataException | NumberFormatException e) {
			System.out.println(info.getName() + " cannot send \"" + line + "\": " + e.getMessage());
		}
	}
}
