/*
 * Lists the MIDI devices that can transmit, opens one chosen by name or by index, and passes each
 * message it receives to the MidiUser given at construction. setPort closes any device already
 * open before opening the new one and attaching its transmitter to this receiver. reset closes the
 * device without opening another.
 */
package selratro;

import java.util.Vector;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;

import uk.co.xfactorylibrarians.coremidi4j.CoreMidiDeviceProvider;

public class MidiIn implements Receiver{
	
	MidiDevice inputDevice = null;
	private Vector<MidiDevice.Info> listOfInputDevices;
	
	MidiUser user;
	public MidiIn(MidiUser midiUser) { 
		this.user =  midiUser;
		listOfInputDevices = new Vector<MidiDevice.Info>();
		
		MidiDevice.Info[] allDevices = CoreMidiDeviceProvider.getMidiDeviceInfo();
		for(int k = 0; k < allDevices.length;k++) {
			MidiDevice tmpDevice = null;
			try {
				tmpDevice = MidiSystem.getMidiDevice(allDevices[k]);
				// getMaxTransmitters returns -1 for an unlimited number, so any nonzero value
				// counts as an input.
				if(tmpDevice.getMaxTransmitters() != 0)
					listOfInputDevices.add(allDevices[k]);
			} catch (MidiUnavailableException e) {
				System.out.println(e.toString());
			} finally {
				if(tmpDevice != null && tmpDevice.isOpen()) tmpDevice.close();
			}
		}
	}
	
	@Override
	public void close() {
		
	}
	@Override
	public void send(MidiMessage m, long time) {
		user.receiveMidiMessage(m);
	}

	public void setPort(String name) throws MidiUnavailableException{
		String[] names = getAvailiblePorts();
		int choice = -1;
		for(int k = 0; k < names.length;k++) {
			// There is no break, so with duplicate names the last match wins. With no match the
			// choice stays -1, which only closes the current device.
			if(names[k].equals(name)) choice = k;
		}
		this.setPort(choice);
	}
	
	public void setPort(int choice) throws MidiUnavailableException {
		//No port specified.
		if(choice == -1) {
			reset();
		}
		//Port specified
		else {
			if(inputDevice !=  null) inputDevice.close();
			// An index outside the list makes Vector.get throw before the new device is opened.
			inputDevice = MidiSystem.getMidiDevice(this.listOfInputDevices.get(choice));
			inputDevice.open();
			
			// Once this object is the transmitter's receiver, every incoming message reaches send
			// and is passed to the user.
			inputDevice.getTransmitter().setReceiver(this);
		}
	}
	public void reset() {
		if(inputDevice != null) inputDevice.close();
		inputDevice = null;
	}
	
	public String[] getAvailiblePorts() {
		String[] names = new String[listOfInputDevices.size()];
		for(int k = 0; k < listOfInputDevices.size();k++) {
			names[k] = listOfInputDevices.get(k).getName();
		}
		return names;
	}

}
