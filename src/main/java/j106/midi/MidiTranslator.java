/*
 * Converts single control changes and stored patches into 16-byte SysEx messages. A private
 * builder frames each message with an address, a value split into two nibbles, and a checksum. The
 * public methods wrap that output in SysexMessage objects.
 */
package j106.midi;

import j106.library.ExtendedPatch;

import java.util.ArrayList;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.SysexMessage;

public class MidiTranslator{

	/**
	 * Slider addresses are in the same order as patch bytes 0 to 15, so one index selects both.
	 */
	private static final int[] ju06Adress = {0x600,0x602,0x702,0x704,0x70E,0x802,0x804,0x808,0x80A,0x80C,0x902,0xA00,0xA02,0xA04,0xA06,0x70C};

	private static byte[] getJu06Sysex(int ju06control, int aValue){
		byte[] sysex = new byte[16];
		sysex[0] = (byte) 0xF0; //SysEx
		sysex[1] = 0x41; //ROL
		sysex[2] = 0x10; //dev ID
		sysex[6] = 0x1D; //MSG ID
		sysex[7] = 0x12; //type
		sysex[8] = 0x03; //fixed sub address settings
		sysex[15] = (byte) 0xF7; //SysEx end
		sysex[10] = (byte)(ju06control >> 8);
		sysex[11] = (byte)(ju06control & 0xff);
		// Only the low 8 bits of the value survive the nibble split.
		sysex[12] = (byte)((aValue & 0xF0) >> 4);
		sysex[13] = (byte)(aValue & 0x0F);
		int checksum=0;
		for(int i=1 ; i<14 ; i++)
			checksum += sysex[i] & 0xFF;
		// Sums bytes 1 to 13 and masks the negated sum to 7 bits; a sum of 300 gives
		// (256-300)&0x7F = 84.
		checksum =  (256-checksum) & 0x7F;
		sysex[14] = (byte)checksum;
		return sysex;
	}

	public SysexMessage controlToMidiMessage(int aControl, int aValue){
		SysexMessage s = null;
		try {
			// Returns null if the message is rejected.
			s = new SysexMessage(getJu06Sysex(aControl, aValue), 16);
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
		}
		return s;
	}


	public ArrayList<SysexMessage> patchToMidiMessages(ExtendedPatch patch){
		ArrayList<SysexMessage> messages = new ArrayList<SysexMessage>();
		byte[] sysex = patch.getSysex();
		
	    try {
	    	//Switches
		    messages.add(new SysexMessage(getJu06Sysex(0x706, 1 - (sysex[17] & 0x01)), 16));
		    messages.add(new SysexMessage(getJu06Sysex(0x806, 1 - ((sysex[17] & 0x02) >> 1)), 16));
		    messages.add(new SysexMessage(getJu06Sysex(0x900, 1 - ((sysex[17] & 0x04) >> 2)), 16));
		    // The 2-bit field from bits 3 and 4 is reversed and scaled: 0 gives 255, 3 gives 0.
		    messages.add(new SysexMessage(getJu06Sysex(0x800, 0x55 * (3 - ((sysex[17] & 0x18) >> 3))), 16));
		    
		    //Sliders
			for(int id = 0; id < 16; id++) {
			    // Scales 0 to 127 up to 0 to 255; 127 times 2.00787402 floors to 255.
			    messages.add(new SysexMessage(getJu06Sysex(ju06Adress[id], (int) Math.floor(sysex[id] * 2.00787402)), 16));
			}
			
			//LFO WAVE
			int tmp = 0;
			if((sysex[16] & 0x07) == 0x04) tmp = 2;
			else if((sysex[16] & 0x07) == 0x02) tmp = 1;
			messages.add(new SysexMessage(getJu06Sysex(0x700, tmp), 16));
			
			//LFO DELAY
			messages.add(new SysexMessage(getJu06Sysex(0x708, (sysex[16] & 0x08) >> 3), 16));
			
			//LFO KEY ON/OFF
			messages.add(new SysexMessage(getJu06Sysex(0x70A, (sysex[16] & 0x10) >> 4), 16));
			
			//CHORUS
			int chorusVal =0;
			// When bits 0x20 and 0x40 are both set, 0x20 wins.
			if((sysex[16] & 0x20)>0) chorusVal = 0;
			else if((sysex[16] & 0x40)>0) chorusVal = 1;
			else chorusVal = 2;
			messages.add(new SysexMessage(getJu06Sysex(0x1000, chorusVal), 16));
			
			return messages;
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
		} 
		    
	    // After an exception, returns only the messages added before the failure.
	    return messages;
	}
}
