/*
 * STAND-IN for the synthesizer's MIDI ports, which this machine lacks: Java
 * Sound finds it through META-INF/services and the program's MidiIn and
 * MidiOut list it like any MIDI port. Compiled for the tests and the start
 * command with stand-ins only, never into the program's jar.
 */
package standin;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Offers the devices "Juno-106 stand-in" (receiver and transmitter) and
 * "MIDI thru stand-in" (receiver).
 */
public class MidiStandInProvider extends MidiDeviceProvider {

	static final MidiDevice.Info JUNO = new MidiDevice.Info("Juno-106 stand-in", "stand-in", "Juno-106 on MIDI in and out", "1.0") {
	};

	static final MidiDevice.Info THRU = new MidiDevice.Info("MIDI thru stand-in", "stand-in", "Device on MIDI thru", "1.0") {
	};

	@Override
	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[] { JUNO, THRU };
	}

	@Override
	public MidiDevice getDevice(MidiDevice.Info info) {
		return new MidiStandInDevice(info, info == JUNO);
	}
}
