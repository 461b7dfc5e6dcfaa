package j106.waves;

import j106.library.ExtendedLibrary;
import j106.library.ExtendedPatch;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * An encoder that generates the audio data stream for a patch library.
 * 
 */
public class J106Encoder implements Runnable {
	/**
	 * States advance strictly in this order as bitCounter reaches 0, 3600 and 13890.
	 * SUCCESSFUL_ENCODING is final and nothing resets the counters, so one instance produces one
	 * stream.
	 */
	public enum EncoderState { NOT_STARTED, SYNC_TONE, ENCODING_DATA, ENCODING_TAIL, SUCCESSFUL_ENCODING } ;
	EncoderState state = EncoderState.NOT_STARTED;
	private byte[] encodedBits;
	/**
	 * 20 header bits + 64 patches * 160 bits + 10 checksum bits + 20 tail bits = 10290.
	 */
	private final static int ENCODER_INFORMATION_BITS = 10290;
	private final static int NR_OF_HEADER_BITS = 20;
	/**
	 * Number of constant 1 bits sent both before the data and after it.
	 */
	private final static int ENCODER_SYNCTONE_BITS = 3600;
	private static final int NUM_PATCHES_PER_BANK = 64;
	/**
	 * Each output sample is 0.3 of the new sample plus 0.7 of the previous output.
	 */
	private static final double EXPONENTIAL_FILTER_FF = 0.3;

	SourceDataLine line;
	private float samplingRate = 44100;
	private final int encodingPeriodMs = 100;
	boolean isRunning = true;

	/**
	 * Initializes the encoder.
	 * 
	 * @param player if true, the encoder can generate an audio stream that can be played
	 * within the java run-time environment.
	 */
	public J106Encoder(boolean player) {
		// Header and tail are fixed 20-bit patterns copied into the first and last 20 positions of
		// encodedBits.
		this.header = new byte[NR_OF_HEADER_BITS];
		this.header[2] = 1;
		this.header[4] = 1;
		this.header[7] = 1;
		this.header[9] = 1;
		this.header[11] = 1;
		this.header[13] = 1;
		this.header[15] = 1;
		this.header[17] = 1;
		this.header[19] = 1;

		this.tail = new byte[20];
		this.tail[2] = 1;
		this.tail[4] = 1;
		this.tail[6] = 1;
		this.tail[8] = 1;
		this.tail[9] = 1;
		this.tail[12] = 1;
		this.tail[14] = 1;
		this.tail[16] = 1;
		this.tail[18] = 1;

		// Without player, line stays null, so only getStream() can be used, not run().
		if(player) {
			this.init();
		}
	}

	/**
	 * Initializes audio playing device if player mode is selected.
	 */
	private void init() {
		line = null;

		AudioFormat audioFormat = new AudioFormat(
				samplingRate,
				16,      //sample size
				1,       //channels
				true,   //signed
				true);  //bigendian

		DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);

		AudioSystem.isLineSupported(info);
		// get and open the source data line for playback
		try {
			line = (SourceDataLine) AudioSystem.getLine(info);
			line.open(audioFormat);
		} catch (LineUnavailableException | IllegalArgumentException e) {
			throw new IllegalStateException("The audio output is unavailable: " + e.getMessage(), e);
		}
	}

	/**
	 * Loop that plays the encoded audio data stream until the encoding is finished.
	 */
	public void run() {
		// Requires construction with player true and a prior setLibrary() call.
		line.start();

		// 100 ms at 44100 Hz = 4410 samples per write, which is 8820 bytes.
		int numberOfFrames = (int) (encodingPeriodMs * 1e-3 * samplingRate);
		short[] audioBuffer = new short[numberOfFrames];

		while (!state.equals(EncoderState.SUCCESSFUL_ENCODING)) {
			// ByteBuffer is big-endian by default, which matches the line format.
			ByteBuffer buffer = ByteBuffer.allocate(numberOfFrames * 2);
			encode(audioBuffer, numberOfFrames);
			for (int i=0; i < numberOfFrames;i++) {
				buffer.putShort(audioBuffer[i]);
			} //for

			line.write(buffer.array(), 0, numberOfFrames*2);
		} //while
		line.drain();
		line.close();
	}

	/**
	 * Creates a input stream of the encoded audio data.
	 * This functionality is favorable since it let us use common java audio components to output encoded data
	 * to the audio system.
	 * @return 	EncodingStream - a input stream of the encoding audio data
	 */
	public EncodingStream getStream() {
		return new EncodingStream();

	}

	/**
	 * Internal class that implements the encoding input stream.
	 * @see {@link #getStream()}
	 *
	 */
	public class EncodingStream extends AudioInputStream {
		public EncodingStream() {
			// The wrapped empty stream is never read; read() below supplies every byte, and the
			// length stays unspecified.
			super(new ByteArrayInputStream(new byte[0]), new AudioFormat(samplingRate, 16, 1, true, true), AudioSystem.NOT_SPECIFIED);
		}

		@Override
		public int available() {
			// Reports unlimited data until encoding finishes, because the total length is never
			// declared.
			int nAvailable = 0;

			if(!state.equals(EncoderState.SUCCESSFUL_ENCODING)) {
				nAvailable = Integer.MAX_VALUE;
			} else {
				nAvailable = 0;
			}
			return nAvailable;
		} //available

		@Override
		public int read(byte[] byteArray, int nOffset, int nLength) {
			if (!state.equals(EncoderState.SUCCESSFUL_ENCODING)) {
				short[] audioBuffer = new short[nLength/2];
				int numFrames = encode(audioBuffer, nLength/2);
				ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray, nOffset, nLength);
				for(int i = 0;i < nLength/2; i++) {
					byteBuffer.putShort(audioBuffer[i]);
				}
				return numFrames*2;
			}
			return -1;
		} //read
	}
	/**
	 * Symbol shapes for bit 0 (7 samples) and bit 1 (28 samples). At 44100 Hz these last about
	 * 0.16 ms and 0.63 ms.
	 */
	private static short[] wavetable0 = new short[] {48, 16701, 28670, 32654, 30426, 25015, 16873};
	private static short[] wavetable1 = new short[] { 1092, 8173, 13230, 16606, 18611, 19516, 19563, 18964, 17900, 16526, 14972, 13346, 11732, 10194, 8780, 7521, 6431, 5515, 4765, 4162, 3684, 3298, 2971, 2665, 2345, 1973, 1517, 950};


	/*
	 * MEMBER VARIABLES for the encoding process
	 */
	int bitCounter;
	/**
	 * Position persists across encode() calls, so one symbol can be split between two buffers.
	 */
	int waveformPointer;
	short currentSign = 1;
	long sampleCounter;
	/**
	 * Filter state carries across buffers, which keeps the output continuous at buffer boundaries.
	 */
	private short memory = 0; 		/* Memory variable for audio filter */
	private static final int NUM_SYMBOLS_TO_FADE = 10;
	private byte[] header;
	private byte[] tail;

	void setState( EncoderState newState ) {
		this.state = newState;
	}

	/**
	 * Converts a byte to a byte array containing the bits of the byte.
	 * @param b				input byte
	 * @param bits			array to write the bits of the input byte to.
	 * @param offset		initial offset of how to write to the bits array
	 * @param nbits			number of bits that will be written to the bits array
	 */
	static void byteToBitArray(byte b, byte[] bits, int offset, int nbits) {
		// Writes least significant bit first: b = 0x05 with nbits 3 writes 1,0,1.
		for(int i = 0;i < nbits; i++) {
			bits[i+offset] = (byte) ((b >> i) & 0x01);
		}
	}

	/**
	 * Sets the data set that will be encoded by the encoder.
	 * Exactly {@value #NUM_PATCHES_PER_BANK} patches are encoded; a smaller library is padded with default patches.
	 * @param library			the library that will be encoded
	 * @param prioritizeTop		if true, the first patches of a larger library are encoded, otherwise the last ones
	 */
	public void setLibrary(ExtendedLibrary library, boolean prioritizeTop) {
		long checkSum = 0;
		// Layout: bits 0-19 header, 20-10259 patches, 10260-10269 checksum frame, 10270-10289
		// tail.
		encodedBits = new byte[ENCODER_INFORMATION_BITS];

		// encoder header bits
		for(int i = 0;i<NR_OF_HEADER_BITS;i++) {
			encodedBits[i] = header[i];
		}

		ExtendedPatch spare = null;	//spare patch to pad with
		// A larger library keeps its first 64 patches, or its last 64 when prioritizeTop is false.
		// For example, 70 patches gives offset 6.
		int libraryOffset = 0;		//offset of the first encoded patch in the library
		if(library.size() > NUM_PATCHES_PER_BANK && !prioritizeTop) {
			libraryOffset = library.size()-NUM_PATCHES_PER_BANK;
		} else if(library.size() < NUM_PATCHES_PER_BANK) {
			spare = new ExtendedPatch();
		}

		// Each patch is 16 frames of 10 bits starting at 20 + 160*i. Bit 0 is 0, bits 1-7 hold the
		// low 7 bits of sysex byte b, bit 8 is an extra bit, and bit 9 is 1.
		for(int i = 0; i < NUM_PATCHES_PER_BANK;i++) {
			for(int b = 0;b<16;b++) {
				/* Separator bit */
				encodedBits[NR_OF_HEADER_BITS + i*160 + b*10 + 9] = 1;
				encodedBits[NR_OF_HEADER_BITS + i*160 + b*10 + 0] = 0;
			}

			// get patch sysex if it exists, otherwise use spare
			byte sysex[] = null;
			if(library != null) {
				if((i+libraryOffset) < library.size()) {
					sysex = library.getPatch(i+libraryOffset).getSysex();
				} else {
					sysex = spare.getSysex();
					if(libraryOffset > 0) {
						throw new RuntimeException("Faulty input");
					}
				}
			} else {
				sysex = spare.getSysex();
			}

			// Packet bits
			for(int b = 0;b<16;b++) {
				byteToBitArray(sysex[b], encodedBits, NR_OF_HEADER_BITS + i*160 + b*10 + 1, 7);
			}

			// Bit 8 of frames 0-6 carries the 7 low bits of sysex[16].
			for(int b = 0;b<7;b++) {
				encodedBits[NR_OF_HEADER_BITS + i*160 + b*10 + 8] = (byte) ((sysex[16] >> b) & 0x01);
			}

			// Bit 8 of frames 8-12 carries the 5 low bits of sysex[17].
			for(int b = 0;b<5;b++) {
				encodedBits[NR_OF_HEADER_BITS + i*160 + (b+8)*10 + 8] = (byte) ((sysex[17] >> b) & 0x01);
			}

			// Frame 7's bit 8 is 1 only when bits 5 and 6 of sysex[16] are both 0; otherwise it
			// keeps the array's initial 0.
			if((encodedBits[NR_OF_HEADER_BITS + i*160 + 5*10 + 8] + encodedBits[NR_OF_HEADER_BITS + i*160 + 6*10 + 8]) == 0) {
				encodedBits[NR_OF_HEADER_BITS + i*160 + 7*10 + 8] = 1;
			}
			// 13, 14, 15
			encodedBits[NR_OF_HEADER_BITS + i*160 + 15*10 + 8] = 0;
			encodedBits[NR_OF_HEADER_BITS + i*160 + 14*10 + 8] = 0;
			encodedBits[NR_OF_HEADER_BITS + i*160 + 13*10 + 8] = 0;
		}


		// Checksum
		for(int i = 0;i<1026;i++) {
			// Sums bits 1-8 of all 1026 frames, which are 2 header frames plus 64*16 patch frames.
			// All of these bits are written before this loop runs.
			checkSum += J106Decoder.bitArrayToByte(encodedBits, i*10 + 1, 8);
		}
		// Checksum frame: start bit 0 at 10260, low 8 bits of the sum at 10261-10268, stop bit 1
		// at 10269. A sum of 0x1234 sends 0x34.
		encodedBits[10260] = 0;

		byteToBitArray((byte) (checkSum % 0x100), encodedBits, NR_OF_HEADER_BITS + 10241, 8);

		encodedBits[10269] = 1;

		// Tail
		for(int i = 0;i<NR_OF_HEADER_BITS;i++) {
			encodedBits[10270 + i] = tail[i];
		}
	}

	/**
	 * Encodes audio data into the audioBuffer.
	 * @param audioBuffer				a short array which contents should be encoded with audio data
	 * @param numberOfSamples		number of samples in the audio buffer that should be encoded
	 * @return 									the number of encoded samples in the audio buffer array
	 */
	int encode(short[] audioBuffer, int numberOfSamples) {

		// Returns numberOfSamples unless encoding finishes inside this buffer, in which case later
		// entries are left untouched. Once finished, it returns 0.
		int audioBufferPointer = 0;

		while(!this.state.equals(EncoderState.SUCCESSFUL_ENCODING)) {
			//Determine current state
			if(bitCounter == 0 && this.state.equals(EncoderState.NOT_STARTED)) {
				// Sync tone: bits 0-3599 are all 1.
				setState(EncoderState.SYNC_TONE);
			}

			if(bitCounter == ENCODER_SYNCTONE_BITS && this.state.equals(EncoderState.SYNC_TONE)) {
				setState(EncoderState.ENCODING_DATA);
			}

			if(bitCounter == ENCODER_SYNCTONE_BITS + ENCODER_INFORMATION_BITS && this.state.equals(EncoderState.ENCODING_DATA)) {
				setState(EncoderState.ENCODING_TAIL);

			}

			short currentBit = 0;
			if(this.state.equals(EncoderState.SYNC_TONE) || this.state.equals(EncoderState.ENCODING_TAIL)) {
				currentBit = 1;
			} else 	if(this.state.equals(EncoderState.ENCODING_DATA)) {
				// Data bits 3600-13889 index encodedBits, so setLibrary() must already have been
				// called.
				currentBit = this.encodedBits[bitCounter-ENCODER_SYNCTONE_BITS];
			}

			short[] currentWaveform = wavetable1;
			if(currentBit == 0)  {
				currentWaveform = wavetable0;
			}

			//Only encode when we are not already end of audio buffer.
			while(waveformPointer < currentWaveform.length && audioBufferPointer < numberOfSamples) {
				// sign field
				short current = (short) (currentSign * currentWaveform[waveformPointer]);
				/* Fade-in the first symbols */
				if(bitCounter < NUM_SYMBOLS_TO_FADE) {
					// Fade-in ramps linearly over the first 10 symbols. At bit 5, sample 14 of 28:
					// (140+14)/280 = 0.55.
					double attenuation = ((double) (bitCounter*currentWaveform.length+waveformPointer)) / ((double) (NUM_SYMBOLS_TO_FADE*currentWaveform.length));
					current =  (short) (attenuation * current);
				} /* end if (fade-in...)*/
				/* Fade-out the last symbols */
				else if(bitCounter > (2*ENCODER_SYNCTONE_BITS + ENCODER_INFORMATION_BITS - NUM_SYMBOLS_TO_FADE - 1)) {
					// Fade-out covers bits 17480-17489. At bit 17480, sample 0, the factor is 1.0;
					// it falls to 1/280 at the last sample.
					int numBitsLeft = (2*ENCODER_SYNCTONE_BITS + ENCODER_INFORMATION_BITS - bitCounter - 1);
					double attenuation = ((double) (numBitsLeft*currentWaveform.length+(currentWaveform.length-waveformPointer)))
							/ ((double) (NUM_SYMBOLS_TO_FADE*currentWaveform.length));
					current = (short) (attenuation * current);
				}

				/* Pass through the audio filter */
				audioBuffer[audioBufferPointer] = (short) (EXPONENTIAL_FILTER_FF * current
						+ ((1.0 - EXPONENTIAL_FILTER_FF) * memory) );
				memory = audioBuffer[audioBufferPointer];

				this.waveformPointer++;
				audioBufferPointer++;
				this.sampleCounter++;
			}

			// Buffer full: the bit advances only if its symbol also ended here. Otherwise the next
			// call resumes at waveformPointer.
			if(audioBufferPointer == numberOfSamples) {
				if(waveformPointer == currentWaveform.length) {
					//Bit is finished, the sign can switch
					this.bitCounter++; //Next bit
					// Polarity flips every symbol, so the output swings alternately positive and
					// negative.
					currentSign = (short) (-1 * currentSign); //Sign alternates
					this.waveformPointer = 0;

					// 17490 = 3600 + 10290 + 3600 bits in total.
					if(bitCounter == 2*ENCODER_SYNCTONE_BITS + ENCODER_INFORMATION_BITS && this.state.equals(EncoderState.ENCODING_TAIL)) {
						setState(EncoderState.SUCCESSFUL_ENCODING);
					}
				}

				return audioBufferPointer;
			}

			this.bitCounter++; //Next bit
			currentSign = (short) (-1 * currentSign); //Sign alternates
			this.waveformPointer = 0;

			if(bitCounter == 2*ENCODER_SYNCTONE_BITS + ENCODER_INFORMATION_BITS && this.state.equals(EncoderState.ENCODING_TAIL)) {
				setState(EncoderState.SUCCESSFUL_ENCODING);
			}
		}

		return audioBufferPointer;
	}


}
