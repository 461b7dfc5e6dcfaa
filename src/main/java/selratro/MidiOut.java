/*
 * Lists the MIDI devices that accept messages, opens one chosen by name or by index, and sends
 * messages to it. The receiver is fetched on the first send and cached. reset clears that cache,
 * so a newly opened device gets a receiver of its own. activePort holds the name of the open port,
 * or null when none is open.
 */
package selratro;

import java.util.Vector;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;

import uk.co.xfactorylibrarians.coremidi4j.CoreMidiDeviceProvider;

public class MidiOut{
	MidiDevice outputDevice = null;
	Receiver receiver = null;
	String activePort = null;
	
	private Vector<MidiDevice.Info> listOfOutputDevices;
	
	public MidiOut() {
		listOfOutputDevices = new Vector<MidiDevice.Info>();
		
		MidiDevice.Info[] allDevices = CoreMidiDeviceProvider.getMidiDeviceInfo();
		for(int k = 0; k < allDevices.length;k++) {
			MidiDevice tmpDevice = null;
			try {
				tmpDevice = MidiSystem.getMidiDevice(allDevices[k]);
				// getMaxReceivers returns -1 for an unlimited number, so any nonzero value counts
				// as an output.
				if(tmpDevice.getMaxReceivers() != 0)
					listOfOutputDevices.add(allDevices[k]);
			} catch (MidiUnavailableException e) {
				System.out.println(e.toString());
			} finally {
				if(tmpDevice != null && tmpDevice.isOpen()) tmpDevice.close();
			}
		}
	}


	public void setPort(String name) throws MidiUnavailableException{
		String[] names = getAvailiblePorts();
		int choice = -1;
		for(int k = 0; k < names.length;k++) {
			if(names[k].equals(name)) choice = k;
		}
		this.setPort(choice);
	}
	
	public void setPort(int choice) throws MidiUnavailableException {
		//No port specified.
		if(choice == -1) {
			reset();
			activePort = null;
		}
		//Port specified
		else {
			// Closing first also drops the cached receiver, so the next send fetches one from the
			// new device.
			reset();
			MidiDevice device = MidiSystem.getMidiDevice(this.listOfOutputDevices.get(choice));
			device.open();
			outputDevice = device;
			// The name is looked up by the same index into the list built in the constructor.
			activePort = this.getAvailiblePorts()[choice];
			
		}
		
	}

	public String getPortName() {
		return activePort;
	}
	
	public void send(MidiMessage m) {
		if(outputDevice != null) {
			try {
				if(receiver == null) receiver = outputDevice.getReceiver();
				// A timestamp of -1 marks the message as not time-stamped.
				receiver.send(m, -1);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (MidiUnavailableException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void reset() {
		if(outputDevice != null) outputDevice.close();
		outputDevice = null;
		receiver = null;
		activePort = null;
	}
	
	public String[] getAvailiblePorts() {
		String[] names = new String[listOfOutputDevices.size()];
		for(int k = 0; k < listOfOutputDevices.size();k++) {
			names[k] = listOfOutputDevices.get(k).getName();
		}
		return names;
	}
}
