package j106.file;

import j106.gui.Core;
import j106.library.ExtendedLibrary;
import j106.library.ExtendedPatch;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * File chooser for binary .syx files. It imports several files at once as patches and exports one
 * patch per file.
 */
public class BinarySysexFileImportHandler extends JFileChooser
{

	/**
	 * Application core, owner of the main frame used for dialogues.
	 */
	Core core;

	/**
	 * Filter member to filter *.syx-file extensions
	 */
	J106FileFilter filtersyx;

	/**
	 * Constructor. Sets up the filter to sysex and ensures that multiple file
	 * selection is allowed.
	 * 
	 * @param aCore
	 *            j106.gui.Core
	 */
	public BinarySysexFileImportHandler(Core aCore){
		// The dialogue starts in the working directory.
		super("./");
		this.setMultiSelectionEnabled(true);
		filtersyx = new J106FileFilter();
		filtersyx.addExtension("syx");
		filtersyx.setDescription("Binary sysex file");
		this.setFileFilter(filtersyx);
		core = aCore;
	}

	/**
	 * Shows an open dialogue and imports each selected sysex file as a patch,
	 * named after the file without its .syx extension.
	 *
	 * @return library of imported patches, or null if the dialogue was
	 *         cancelled or an import failed.
	 */
	public ExtendedLibrary importMultipleSysexDialogue(){
		int valget = this.showOpenDialog(core.mainFrame);
		if (valget == JFileChooser.APPROVE_OPTION){
			File[] files=this.getSelectedFiles();
			ExtendedPatch p=null;
			ExtendedLibrary l=new ExtendedLibrary();
			for (int i=0;i<files.length;i++){
				String tmp = files[i].getAbsolutePath();
				String localname = files[i].getName();
				// Names of four characters or fewer are skipped without a message. Longer names
				// that do not end in .syx are imported with their full name kept.
				if (localname.length()>4){
					String originalName = localname;
					if (localname.substring(localname.length()-4,localname.length()).equalsIgnoreCase(".syx"))
						localname=localname.substring(0,localname.length()-4);
					// The first failing file aborts the whole batch, and patches already read from
					// earlier files are discarded.
					p = importFromSysexFile(tmp);
					if( p == null ){
						JOptionPane.showMessageDialog(core.mainFrame,"Failure when importing file "+originalName+". Aborting operation.");
						return null;
					}
					p.setName(localname);
					l.addPatchClever(p);	
				}
			}
			return l;
		} else
		{
			return null;
		}
	}

	/**
	 * Exports the given patch to a binary sysex file chosen in a save dialogue.
	 * The .syx extension is appended if missing.
	 *
	 * @param aPatch
	 *            patch to export.
	 */
	public void exportDialogue(ExtendedPatch aPatch){
		this.setSelectedFile(new File(aPatch.getName() + ".syx"));
		int returnVal = this.showSaveDialog(core.mainFrame);
		if (returnVal == JFileChooser.APPROVE_OPTION){
			String tmp = this.getSelectedFile().getAbsolutePath();
			// Unlike the import check, this comparison is case-sensitive, so "a.SYX" is saved as
			// "a.SYX.syx".
			if (!tmp.substring(tmp.length() - 4, tmp.length()).equals(".syx")){
				tmp = tmp.concat(".syx");
				this.setSelectedFile(new File(this.getSelectedFile().getAbsolutePath() + ".syx"));
			}
			// The chooser's selected file, which was updated above, is what gets written.
			if (!writefile(getSelectedFile(),aPatch))
				JOptionPane.showMessageDialog(core.mainFrame,"Failure when exporting file "+getSelectedFile().getName()+".");
		}
	}

	/**
	 * Static method for binary writing
	 * 
	 * @param fileOut
	 *            File to write to.
	 * @param aPatch
	 *            patch whose MIDI sysex is written.
	 * @return true on success, false if writing or closing failed.
	 */
	private static boolean writefile(File fileOut, ExtendedPatch aPatch){
		DataOutputStream out = null;
		try
		{
			out = new DataOutputStream(new FileOutputStream(fileOut));
			out.write(Core.patchToMidiSysex(aPatch, 0));
		} catch (FileNotFoundException e)
		{
			return false;
		} catch (IOException e)
		{
			return false;
		} finally
		{
			try
			{
				if (out != null)
				{
					out.close();
				}
			} catch (IOException e)
			{
				// A failed close also counts as a failed export.
				return false;
			}
		}
		return true;
	}

	/**
	   * Attempts to import the MIDI sysex file filename as a patch.
	   * The file must have exactly 24 bytes, begin with 0xF0 followed by 0x41,
	   * and end with 0xF7. The 18 configuration bytes starting at index 5 must
	   * all be in range 0 to 127.
	   * 
	   * @param filename
	   *            java.lang.String the filename to import from
	   * @return the imported patch on success, null if not.
	   */
	private ExtendedPatch importFromSysexFile(String filename){
		DataInputStream inputStream = null;
		// Holds bytes as unsigned values 0..255, so they can be compared with 0xF0 and 0xF7.
		int[] temp = new int[24];
		int nRead = 0;
		try{
			inputStream = new DataInputStream(new FileInputStream(filename));
			for (int i = 0; i < 24; i++){
				// available() serves as the end-of-file test. A shorter file leaves nRead below 24
				// and is rejected further down.
				if(inputStream.available() > 0){
					int t = inputStream.readByte();
					// readByte is signed; adding 256 restores the unsigned value, so 0xF0 read as
					// -16 becomes 240.
					if(t<0)t+=256;
					temp[i]=t;
					nRead++;
				}
			}
			// Any byte after the 24th rejects the file.
			if (inputStream.available() > 0)
				return null;
		} catch (IOException e){
			return null;
		} finally{
			try{
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e){
			}
		}
		if (nRead != 24){
			return null;
		}
		// Only bytes 0, 1 and 23 are checked here. Bytes 2 to 4 may hold any value.
		if ((temp[0] != 0xF0) || (temp[23] != 0xF7) || (temp[1] != 0x41)){
			return null;
		}
		ExtendedPatch p = new ExtendedPatch();
		int index = 0;
		// File bytes 5..22 become patch positions 0..17, which is 18 values. Any value above 127
		// rejects the file.
		for (int i = 5; i < 23; i++){
			if (temp[i] > 127)
			{
				return null;

			}
			p.set((byte)temp[i], index);
			index++;
		}
		return p;
	}

}
