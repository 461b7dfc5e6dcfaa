package j106.waves;

import j106.library.ExtendedLibrary;
import j106.library.ExtendedPatch;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * Bits come from the spacing of zero crossings: a sync tone of ones, then 10290 bits in 10-bit
 * words (start bit 0, eight data bits LSB first, stop bit 1).
 */
public class J106Decoder implements Runnable{

	private TargetDataLine line;
	private AudioFormat format;
	private byte[] audioBuffer;
	private short[] sampleBuffer;

	public enum DecoderState{
		SYNC_TONE_NOT_FOUND, SYNC_TONE_FOUND, ATTEMPT_DECODING, HEADER_MATCH, SUCCESSFUL_DECODING, FAILED_HEADER_ERROR, FAILED_TIME_OUT, FAILED_TAIL_ERROR, FAILED_BYTE_FORMAT_ERROR, FAILED_CHECKSUM_ERROR
	}
	
	public static interface DecoderStateListener{
		void notifyStateChange();
	}

	public volatile boolean isStarted = true;

	private final int decodingPeriodMs = 100;
	private final int samplingRate = 44100;
	private final int bytesPerFrame = 2; //Size of a sample
	private final int bufferMargin = 5;
	
	DecoderStateListener listener;

	private static final int HALF_PERIOD_VALID_LOWER = 1;
	private static final int HALF_PERIOD_VALID_UPPER = 100;
	private static final int HALF_PERIOD_ZERO_TO_ONE_THRES = 20;
	private static final int MAX_NUMBER_OF_BITS = 20000;
	private static final int FILTER_SMOOTH_LENGTH = 8;
	private static final int NUMBER_OF_SYNC_ONES = 500;
	private static final int NUMBER_OF_HEADER_BITS = 20;
	private static final int NUMBER_OF_EXPECTED_BITS = 10290;
	private static final double POWER_FORGETTING_FACTOR_DOWN = 0.0005; //Rate of "forgetting" on the power measurement when value decreases.
	private static final double POWER_FORGETTING_FACTOR_UP = 1;//Rate of "forgetting" on the power measurement when value increases.
	/*****State variables*******/
	private long sampleCounter;
	private int bitCounter;
	private int smootherPointer;
	private long filterSum;
	private long lastZeroCrossing;
	private long lastValue;
	private long numberOfOnes;
	private long[] smoother;
	private byte[] decodedBits;
	private double averagePower;

	public DecoderState state = DecoderState.SYNC_TONE_NOT_FOUND;



	public J106Decoder(DecoderStateListener aListener, boolean recorder){
		listener = aListener;
		if(recorder) init();
	}

	private void init (){
		// This size is in bytes, so 44100 bytes hold about half a second of 16-bit mono audio.
		int bufferSize = samplingRate;
		
		line = null;
		// Signed big-endian 16-bit mono; run() depends on this byte order when it reads shorts.
		format = new AudioFormat(samplingRate, 16, 1, true, true);
		DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);

		AudioSystem.isLineSupported(info);
		// Obtain and open the line.
		try {
			line = (TargetDataLine) AudioSystem.getLine(info);
			line.open(format, bufferSize);
		} catch (LineUnavailableException | IllegalArgumentException ex) {
			throw new IllegalStateException("The audio input is unavailable: " + ex.getMessage(), ex);
		} 
		// Each read takes a fifth of the line buffer: 44100 bytes gives 8820 bytes, or 4410
		// samples, which is 100 ms at 44100 Hz.
		audioBuffer = new byte[line.getBufferSize() / bufferMargin];
		sampleBuffer = new short[audioBuffer.length / bytesPerFrame]; //The bytes will be converted to a short
	}

	/**
	 * Must be called before pushData or run(), because it allocates smoother and decodedBits. It
	 * is also the only way out of a terminal state.
	 */
	public void initDecoderStates(){
		smoother = new long[FILTER_SMOOTH_LENGTH];
		decodedBits = new byte[MAX_NUMBER_OF_BITS];
		sampleCounter = 0;
		bitCounter = 0;
		smootherPointer=0;
		filterSum = 0;
		lastZeroCrossing = 0;
		lastValue = 0;
		numberOfOnes = 0;
		averagePower = 0;
		state = DecoderState.SYNC_TONE_NOT_FOUND;
	}

	//MIC INPUT
	public void run(){
		line.start();
		while(isStarted) {
			// Only the first numberOfBytesRead bytes are converted and pushed.
			int numberOfBytesRead = line.read(audioBuffer, 0, audioBuffer.length);
			try {
				// Because we know the data is 16-bit uncompressed big endian...
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(audioBuffer));
				
				//ASSUME 16bits big endian (line captures uncompressed 16bits big endian)
				for (int i = 0; i < numberOfBytesRead/bytesPerFrame; i++) {
					sampleBuffer[i] = dis.readShort();
				}
				pushData(sampleBuffer, numberOfBytesRead/bytesPerFrame);
			} catch (IOException e) {
			}
		}
		line.stop();
	}
	
	private void setState(DecoderState newState){
		state = newState;
		if(listener != null) listener.notifyStateChange();
	}

	/**
	 * Jumps up to a new peak at once but decays by 0.0005 per sample, which is a time constant of
	 * about 2000 samples, or 45 ms.
	 */
	private void updatePowerMeasurement(int sample){
		double measurement = Math.abs(sample)/32767.;
		double forgettingFactor = POWER_FORGETTING_FACTOR_DOWN;
		if(measurement>averagePower){
			forgettingFactor = POWER_FORGETTING_FACTOR_UP;
		}
		averagePower = forgettingFactor*measurement+(1-forgettingFactor)*averagePower;
	}
	
	public double getAveragePower(){
		// Gives dB relative to full scale, and negative infinity while averagePower is 0.
		return 10*Math.log10(averagePower);
	}

	public void pushData(short[] samples, long numberOfSamples){
		// Terminal states drop further samples, including power tracking.
		if(state.equals(DecoderState.SUCCESSFUL_DECODING) || state.equals(DecoderState.FAILED_HEADER_ERROR) || state.equals(DecoderState.FAILED_TAIL_ERROR) 
				|| state.equals(DecoderState.FAILED_BYTE_FORMAT_ERROR) || state.equals(DecoderState.FAILED_CHECKSUM_ERROR)){
			return;
		}
		for(int i=0; i<numberOfSamples; i++){
			updatePowerMeasurement(samples[i]);
			/** Recursive average filter **/
			filterSum -= smoother[smootherPointer]; //Value out
			filterSum += samples[i]; //Value in
			smoother[smootherPointer] = samples[i];
			smootherPointer = (smootherPointer+1)%FILTER_SMOOTH_LENGTH;

			int sign=0;
			
			/* Zero crossing detection/ bit value detection**/
			if(filterSum>=0) sign = 1;
			else sign = -1;

			// More than 500 samples (about 11 ms) without a crossing counts as an error bit, so a
			// flat input still resets the state machine.
			if(sampleCounter-lastZeroCrossing>NUMBER_OF_SYNC_ONES){//If the signal has been stable for NUMBER_OF_SYNC_ONES samples -> we feed an error to the state machine
				//Because if the signal stays stable, we wont end up calling decode
				decode((short) -1);
				lastZeroCrossing = sampleCounter;
				lastValue = sign;
			}
			// lastValue starts at 0, so the first sample always counts as a crossing with half
			// period 0, which yields an error bit.
			if(sign != lastValue){ //If we observe a change of state (zero crossing)
				long halfPeriod = sampleCounter-lastZeroCrossing;
				short bit;
				if(halfPeriod>=HALF_PERIOD_VALID_LOWER && halfPeriod <= HALF_PERIOD_VALID_UPPER){
					// At 44100 Hz, a half period under 20 samples means a tone above about 1.1
					// kHz.
					if(halfPeriod < HALF_PERIOD_ZERO_TO_ONE_THRES){ //A short period between zero crossings is a zero, a longer one is a one.
						bit = 0;
					}else{
						bit = 1;
					}
				}else{
					bit = -1; //Signal that we have an error in the decoding.
				}
				decode(bit);
				lastZeroCrossing = sampleCounter;
				lastValue = sign;
			}
			sampleCounter++;
		} //For all Samples
	}

	/**
	 * The state blocks fall through, so one bit can pass through several of them. The zero that
	 * ends the sync tone is also stored as the first header bit.
	 */
	private void decode(short newBit){
		/*********************** BIT PUMP *************************/
		/* First we have to detect the sync tone (500 succesive bits of the value 1)*/

		if(state.equals(DecoderState.SYNC_TONE_NOT_FOUND)){
			if(newBit==1) numberOfOnes++;
			else if (newBit==0){
				numberOfOnes=0;
				return; //a zero breaks the sync tone
			}else if (newBit==-1){
				numberOfOnes=0;
				return; //interrupts bit pumping if we get an error in decoding
			}
			if(numberOfOnes == NUMBER_OF_SYNC_ONES){
				setState(DecoderState.SYNC_TONE_FOUND);
			}
		}

		if(state.equals(DecoderState.SYNC_TONE_FOUND)){
			if(newBit == -1) {//Interrupts bit pumping if we get an error in decoding
				numberOfOnes = 0;
				setState(DecoderState.SYNC_TONE_NOT_FOUND);
				return;
			}else if(newBit==1) {
				numberOfOnes++;
			}else if (newBit==0){
				setState(DecoderState.ATTEMPT_DECODING);
				numberOfOnes=0;
			}
		}

		// An error bit before the header match restarts the sync search. After the match, it ends
		// decoding with FAILED_TIME_OUT.
		if(state.equals(DecoderState.ATTEMPT_DECODING) || state.equals(DecoderState.HEADER_MATCH)){
			if(newBit == -1){
				if(state.equals(DecoderState.HEADER_MATCH)){
					setState(DecoderState.FAILED_TIME_OUT);
				}else{
					setState(DecoderState.SYNC_TONE_NOT_FOUND);
				}
				bitCounter=0;
				return;
			}else{
				// Reaching 10290 always ends in a terminal state, so bitCounter stays inside the
				// 20000-bit array.
				decodedBits[bitCounter] = (byte) newBit;
				bitCounter++;
			}


			/**** HEADER MATCH ****/
			//Verifies after 20 decoded bits if there is a match with header
			if(bitCounter==NUMBER_OF_HEADER_BITS){
				// The first two 10-bit words, read LSB first, must equal 660 and 682.
				if(bitArrayToByte(decodedBits,0,10)!=660 || bitArrayToByte(decodedBits,10,10)!=682){
					bitCounter = 0;
					setState(DecoderState.SYNC_TONE_NOT_FOUND);
					return;
				}
				setState(DecoderState.HEADER_MATCH);
			}
			if(bitCounter>=NUMBER_OF_HEADER_BITS){ //we are storing valuable bits
			}
			/*** After we have the expected number of bits, we check data integrity and match it against the end bits ***/
			if(bitCounter==NUMBER_OF_EXPECTED_BITS){
				if(!verifyByteFormat(decodedBits)){
					setState(DecoderState.FAILED_BYTE_FORMAT_ERROR);
					return;
				}
				if(!verifyTail(decodedBits)){
					setState(DecoderState.FAILED_TAIL_ERROR);
					return;
				}
				if(!verifyCheckSum(decodedBits)){
					setState(DecoderState.FAILED_CHECKSUM_ERROR);
					return;
				}
				setState(DecoderState.SUCCESSFUL_DECODING);
			}
			if(state.equals(DecoderState.SUCCESSFUL_DECODING) || state.equals(DecoderState.FAILED_TIME_OUT) || state.equals(DecoderState.FAILED_HEADER_ERROR) || state.equals(DecoderState.FAILED_TAIL_ERROR) 
					|| state.equals(DecoderState.FAILED_BYTE_FORMAT_ERROR)  || state.equals(DecoderState.FAILED_CHECKSUM_ERROR)){
				//READY TO IMPORTLIBRARY 
			}
		}
	}


	/**
	 * Reads bits LSB first, e.g. 0,1,1 gives 6. nbits must stay below 16 for the result to fit in
	 * a short.
	 */
	public static short bitArrayToByte(byte[] bits, int offset, int nbits){
		short result = 0;
		for(short i=0 ; i<nbits ; i++){
			result += bits[i+offset]*(1<<i);
		}
		return result;
	}

	/**
	 * Bit 0 of all 1029 words must be 0, and bit 9 of the first 1028 words must be 1. Bits are
	 * only 0 or 1, so the sums count them.
	 */
	private static boolean verifyByteFormat(byte[] bits){
		int leftSum = 0;
		int rightSum = 0;
		for(int i=0 ; i<1029 ; i++){ //10290 expected bits
			leftSum += bits[i*10];
		}
		for(int i=0 ; i<1028 ; i++){
			rightSum += bits[i*10+9];
		}
		if(leftSum==0 && rightSum==1028){
			return true;
		}
		return false;
	}

	/**
	 * The data bytes of words 0 to 1025, header included, summed modulo 256, must equal the data
	 * byte of word 1026 (bit 10261 = 1026*10+1).
	 */
	private static boolean verifyCheckSum(byte[] bits){
		long checksum =0;
		for(int i=0 ; i<1026 ; i++){
			checksum += bitArrayToByte(bits,i*10+1,8);
		}
		checksum = checksum%256;
		if(checksum!=bitArrayToByte(bits,10261,8)){
			return false;
		}
		return true;
	}

	private static boolean verifyTail(byte[] bits){
		// These are the data bytes of words 1027 and 1028.
		if(bitArrayToByte(bits,10271,8)==170 && bitArrayToByte(bits,10281,8)==170){
			return true;
		}
		return false;
	}

	/**
	 * Reads decodedBits without checking state, so the result is only meaningful after
	 * SUCCESSFUL_DECODING.
	 */
	public ExtendedLibrary getReceivedLibrary(String aBankLocation, String aBankName, boolean aStartWithLocation) {
		ExtendedLibrary receivedLibrary = new ExtendedLibrary();
		receivedLibrary.setName(aBankName + " (tape import)");
		
		// Skips the two header words, so patch i starts at word 2+16*i of the stream.
		byte[] infoBits = Arrays.copyOfRange(decodedBits, NUMBER_OF_HEADER_BITS, 11540);
		
		for(int i=0 ; i<64 ; i++){
			byte[] sysexOutput = new byte[18];
			for(byte j=0 ; j<16 ; j++){ //Every sixteen 10bit chunks we have a patch
				// Takes the low seven data bits of each of the 16 words.
				sysexOutput[j]=(byte) bitArrayToByte(infoBits,(i*16+j)*10+1,7); //Pick the first 7 bits starting after the startbit								
			}
			sysexOutput[17]=0;
			sysexOutput[16]=0;
			for(int j=0 ; j<7 ; j++){
				// The eighth data bit of words 0 to 6 forms byte 16, and that of words 8 to 12
				// forms byte 17.
				sysexOutput[16]+=(infoBits[(i*16+j)*10+8])<<j; //add flags bit (switches)
			}
			for(int j=0 ; j<5 ; j++){ // 5 bits of the second switch byte
				sysexOutput[17]+=(infoBits[(i*16+j+8)*10+8])<<j;
			}
			int asciiOffset=0x30;
			StringBuffer sbuf = new StringBuffer(); //THE PART THAT CREATES THE NAME (STRING)
			sbuf.append(aBankLocation);
			// Adds two digits from 1 to 8 after the location, e.g. i=10 gives "23".
			sbuf.append((char) ((i/8)+1+asciiOffset));
			sbuf.append((char) ((i%8)+1+asciiOffset));
			if(aStartWithLocation){
				sbuf.append(" " + aBankName);
			}else{
				sbuf.insert(0, aBankName + " ");
			}			
			ExtendedPatch receivedPatch = new ExtendedPatch(sbuf.toString(), sysexOutput);
			receivedLibrary.addPatch(receivedPatch);
		}
		return receivedLibrary;
	}
	
}
