package j106.file;

import j106.gui.Core;
import j106.library.ExtendedLibrary;
import j106.library.ExtendedPatch;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.DataFormatException;

/**
 * <p>
 * File import- and export class for library files in the current binary
 * format, and for the application state file.
 * </p>
 * 
 * <p>
 * A library file consists of a header (magic numbers, type, version, name,
 * size and save time), one entry per patch, and an ending sequence. The header
 * and each patch entry are followed by a CRC32 checksum which is verified when
 * loading.
 * </p>
 * 
 */
public class J106CurrentFileIO
{

	/**
	 * Magic number sequence that starts every library file.
	 */
	private byte[] magicNumbers = new byte[]
	{ '!', 'j', '1', '0', '6', '\\' };

	/**
	 * Major and minor version of the file format written by this class. Only
	 * major version 3 is accepted when loading; minor version 1 adds patch uids.
	 */
	private int major = 3;

	/**
	 * Written into every saved file. On load, patch uids are read only when the stored minor
	 * version is 1.
	 */
	private int minor = 1;

	/**
	 * Ending sequence appended by the save routine after the patch entries and
	 * verified by the load routine.
	 */
	private byte[] ending = new byte[]
	{ 0x16, 'W', 'I', 'j' };

	/**
	 * Constructor. Requires a valid core.
	 * 
	 */
	public J106CurrentFileIO(Core aCore){
		// The core is only checked for null and is not kept.
		if(aCore==null)throw new RuntimeException("Cannot initialize without valid "+Core.class);
	}

	/**
	 * Checks if the header is correctly formed.
	 * 
	 * @return true if the file seems to be an library entry file, false if not.
	 */
	public boolean checkHeader(String filename){
		// Reads only the magic numbers and the type string. A truncated or unreadable file gives
		// false.
		DataInputStream inputStream = null;
		try{
			inputStream = new DataInputStream(new FileInputStream(filename));

			for (int i = 0; i < this.magicNumbers.length; i++){
				if (inputStream.readByte() != this.magicNumbers[i])
					return false;
			}

			String type = this.readUTF8(inputStream);
			if (!type.equals("Library"))
				return false;
		}catch (FileNotFoundException e){
			return false;
		}catch (IOException e){
			return false;
		}finally{
			try{
				if (inputStream != null)
					inputStream.close();
			}catch (IOException e){
			}
		}
		/*
		 * NOTE that success on false or true will not (yet) depend on the
		 * version number on the file.
		 */
		return true;
	}

	/**
	 * Length-prefixed string: a 4-byte big-endian byte count, then the UTF-8 bytes. "é" is stored
	 * as count 2 plus two bytes, and an empty string as count 0 alone.
	 */
	private void writeUTF8(DataOutputStream out, String aString)
			throws IOException{
		byte[] bytes = aString.getBytes("UTF-8");
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	/**
	 * Must mirror writeUTF8. The length is read from the file as it stands.
	 */
	private String readUTF8(DataInputStream in) throws IOException{
		int length = in.readInt();
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new String(bytes, "UTF-8");
	}

	/**
	 * Saves the library to the given file.
	 * 
	 * @return true on success, false if an I/O error occurred.
	 */
	public boolean saveLibrary(String filename, ExtendedLibrary library){
		DataOutputStream out = null;
		try{

			// Instantiate CRC check
			CRC32 crc = new CRC32();

			// Initiate file
			out = new DataOutputStream(new CheckedOutputStream(new FileOutputStream(filename), crc));

			/*
			 * register save time
			 */
			long saveTime = System.currentTimeMillis();

			/*
			 * save magic numbers, type and library version
			 */
			out.write(this.magicNumbers);
			this.writeUTF8(out, "Library");
			out.writeInt(this.major);
			out.writeInt(this.minor);

			/*
			 * save metadata entries
			 */
			this.writeUTF8(out, library.getName());
			// The count is stored as a long. The load loop compares it against an int index.
			out.writeLong(library.size());
			out.writeLong(saveTime);
			// The header checksum covers every byte since the start of the file: magic numbers,
			// type, versions, name, size and save time.
			out.writeLong(crc.getValue());
			// The checksum bytes just written also passed through the CRC. Resetting after them
			// keeps them out of the first patch's checksum.
			crc.reset();

			/*
			 * now, iterate patches
			 */
			for (int i = 0; i < library.size(); i++){
				// store values...
				this.writeUTF8(out, library.getPatch(i).getName());
				this.writeUTF8(out, library.getPatch(i).getUid());
				out.writeLong(library.getPatch(i).getCreationTime());
				// The patch index is the scrambling key. An entry decodes correctly only when read
				// back at the same index.
				this.writeData(out, library.getPatch(i).getSysex(), 18, i);

				// write checksum for patch
				out.writeLong(crc.getValue());
				// Each patch checksum then covers only that entry's name, uid, creation time and
				// data.
				crc.reset();
			}

			/*
			 * finish all operations by appending ending sequence
			 */
			out.write(this.ending);

			/*
			 * finally, close file
			 */
			out.close();
		}catch (IOException e){
			return false;
		}finally{
			try{
				if (out != null)
					out.close();
			}catch (IOException e){
			}
		}
		return true;
	}

	/**
	 * Writes data scrambled with a lookup table whose position depends on key.
	 * 
	 * @param out
	 * @param data
	 * @param length
	 * @param key
	 * @throws IOException 
	 */
	private void writeData(DataOutputStream out, byte[] data, int length, int key) throws IOException
	{
		byte[] lookup = new byte[] {
				0x22,0x44,0x28,0x67,0x3d,0x2b,0x31,0x2d,0x47,0x7c,0x06,0x32,0x2e,0x32,0x20,0x68};
		// The start position in the table depends on key. Key 0 gives (79*137-31) % 16 = 10792 %
		// 16 = 8, and each later key moves the start 9 places further, mod 16.
		int offset = (key+79)*137-31;
		for(int i=0; i<length; i++)
		{
			// The product of a byte and a table entry fits in a signed short, so the division in
			// readData gives back the byte exactly. Each data byte takes two bytes in the file.
			out.writeShort(data[i]*lookup[(i+offset)%16]);
		}			
	}

	/**
	 * Reads data written by writeData, reversing the scrambling.
	 * @param in 
	 * @param length
	 * @param key 
	 * @return byte array of 18 bytes with the given number of entries read from file
	 * @throws IOException 
	 */
	private byte[] readData(DataInputStream in, int length, int key) throws IOException
	{
		// Table and offset must stay identical to writeData's, or every patch decodes wrongly.
		byte[] lookup = new byte[] {
				0x22,0x44,0x28,0x67,0x3d,0x2b,0x31,0x2d,0x47,0x7c,0x06,0x32,0x2e,0x32,0x20,0x68};
		// The result is always 18 bytes long; positions beyond length stay zero.
		byte[] result = new byte[18];
		int offset = (key+79)*137-31;
		for(int i=0; i<length; i++)
		{
			result[i]=(byte) (in.readShort()/lookup[(i+offset)%16]);
		}
		return result;
	}

	/**
	 * Loads a given library.
	 * 
	 * @return An extended library in case of success, null if not.
	 */
	public ExtendedLibrary loadLibrary(String filename){
		DataInputStream inputStream = null;
		try{
			CRC32 crc = new CRC32();
			inputStream = new DataInputStream(new CheckedInputStream(new FileInputStream(filename),	crc));
			
			/*
			 * Check header: numbers, library keyword and version number.
			 */
			for (int i = 0; i < this.magicNumbers.length; i++){
				if (inputStream.readByte() != this.magicNumbers[i]) { throw new DataFormatException(
						"Magic numbers mismatch"); }
			}
			// Check header: type declaration of the library file
			if (!this.readUTF8(inputStream).equals("Library")) { throw new DataFormatException(
					"Header error"); }
			
			int majorVersion = inputStream.readInt(); // major version instance
			int minorVersion = inputStream.readInt(); // minor version instance
			
			/*
			 * Only the current major version is supported.
			 */
			if(majorVersion != this.major)
			{
				// Other major versions are rejected. The minor version is not checked, and any
				// value other than 1 is read as having no uids.
				throw new DataFormatException();
			}
			
			/*
			 * Get metadata entries
			 */
			// Create library instance and set the library name
			ExtendedLibrary loadedLibrary = new ExtendedLibrary(this.readUTF8(inputStream)); 
			// Taken from the file and used directly as the loop bound.
			long size = inputStream.readLong();
			// save time, not used
			inputStream.readLong();
			// The CRC value must be taken before the stored checksum is read, because reading it
			// feeds its bytes into the CRC.
			long crcVal = crc.getValue();
			if (inputStream.readLong() != crcVal) { throw new DataFormatException(); }
			// Reset so that each patch checksum covers only that patch's entry, as when saving.
			crc.reset();
			
			for (int i = 0; i < size; i++){
				// catch string
				String name = this.readUTF8(inputStream);
				String uid = null;
				// Files written by this class always store minor 1, so they always contain uids.
				if (minorVersion == 1) // minor version 0 has no uids
				{
					uid = this.readUTF8(inputStream);
				}
				long creationTime = inputStream.readLong();
				
				// read data in file to byte array
				byte[] sysex = this.readData(inputStream,18,i);
				// For minor-version files without uids, uid is passed on as null.
				ExtendedPatch loadedPatch = new ExtendedPatch(name, sysex, uid, creationTime);
				crcVal = crc.getValue();
				if (inputStream.readLong() != crcVal) { throw new DataFormatException(); }
				crc.reset();
				// add it together
				loadedLibrary.addPatch(loadedPatch);
			}
			for (int i=0; i < this.ending.length; i++){
				if (inputStream.readByte() != this.ending[i])
					throw new DataFormatException();
			}
			// Trailing bytes after the ending sequence reject the file.
			if(inputStream.available()!=0) throw new DataFormatException();
			return loadedLibrary;
		}catch (DataFormatException e){
			return null;
		}catch (IOException e){
			return null;
		}finally{
			try{
				if (inputStream != null)
					inputStream.close();
			}catch (IOException e){
			}
		}
	}

	/**
	 * State file in the working directory: a pair count, length-prefixed key and value strings,
	 * then a CRC32 over everything before it. A missing, truncated or mismatching file gives null.
	 */
	public Map<String, String> loadState(){
		TreeMap<String, String> keyValuePairs = new TreeMap<String, String>();
		DataInputStream inputStream = null;
		CRC32 crc = new CRC32();
		try{
			inputStream = new DataInputStream(new CheckedInputStream(
					new FileInputStream("j106.cfg"), crc));
			long numberOfPairs = inputStream.readLong();
			for (int i = 0; i < numberOfPairs; i++){
				String key = readUTF8(inputStream);
				String value = readUTF8(inputStream);
				keyValuePairs.put(key, value);
			}
			// Taken before the stored checksum is read, for the same reason as in loadLibrary.
			long crcVal = crc.getValue();
			if (inputStream.readLong() != crcVal) { throw new DataFormatException(); }
		}catch (FileNotFoundException e){
			return null;
		}catch (IOException e){
			return null;
		}catch (DataFormatException e){
			return null;
		}finally{
			try{
				if (inputStream != null)
					inputStream.close();
			}catch (IOException e){
			}
		}
		return keyValuePairs;
	}

	public boolean saveState(Map<String, String> keyValuePairs){
		DataOutputStream outputStream = null;
		CRC32 crc = new CRC32();
		try{
			outputStream = new DataOutputStream(new CheckedOutputStream(
					new FileOutputStream("j106.cfg"), crc));
			// Pairs are written in the map's iteration order. Loading reads them into a TreeMap,
			// which sorts them by key.
			outputStream.writeLong(keyValuePairs.size());
			for (Map.Entry<String, String> entry : keyValuePairs.entrySet()){
				writeUTF8(outputStream, entry.getKey());
				writeUTF8(outputStream, entry.getValue());
			}
			long crcVal = crc.getValue();
			outputStream.writeLong(crcVal);
			return true;
		}catch (FileNotFoundException e){
			return false;
		}catch (IOException e){
			return false;
		}finally{
			try{
				if (outputStream != null)
					outputStream.close();
			}catch (IOException e){
			}
		}
	}
}
