package j106.file;

import j106.gui.Core;
import j106.library.ExtendedLibrary;
import j106.library.ExtendedPatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class JepFileImportHandler extends JFileChooser
{

	/**
	 * Application core, owner of the main frame used for dialogues.
	 */
	Core core;

	/**
	 * Filter member to filter *.jep-file extensions
	 */
	J106FileFilter filterjep;

	/**
	 * Constructor. Sets up the filter to Juno Editor Presets and ensures that
	 * multiple file selection is allowed.
	 * 
	 * @param aCore
	 *            j106.gui.Core
	 */
	public JepFileImportHandler(Core aCore){
		super("./");
		this.setMultiSelectionEnabled(true);
		filterjep = new J106FileFilter();
		filterjep.addExtension("jep");
		filterjep.setDescription("Juno Editor Presets");
		this.setFileFilter(filterjep);
		core = aCore;
	}

	/**
	 * Shows an open dialogue and imports every preset of each selected file as
	 * a patch, named after the file without its .jep extension.
	 *
	 * @return library of imported patches, or null if the dialogue was
	 *         cancelled or an import failed.
	 */
	public ExtendedLibrary importMultipleJepDialogue(){
		int valget = this.showOpenDialog(core.mainFrame);
		if (valget != JFileChooser.APPROVE_OPTION){
			return null;
		}
		ExtendedLibrary l = new ExtendedLibrary();
		for (File file : this.getSelectedFiles()){
			String localname = file.getName();
			if (localname.toLowerCase().endsWith(".jep"))
				localname = localname.substring(0, localname.length() - 4);
			ArrayList<ExtendedPatch> presets = importFromJepFile(file);
			if (presets == null){
				JOptionPane.showMessageDialog(core.mainFrame,"Failure when importing file "+file.getName()+". Aborting operation.");
				return null;
			}
			for (ExtendedPatch p : presets){
				p.setName(localname);
				l.addPatchClever(p);
			}
		}
		return l;
	}

	/**
	 * Attempts to import the presets of a .jep file: one or more Juno-106 patch
	 * dumps of 24 bytes each (F0 41 30 0n pp, 18 configuration bytes, F7), one
	 * after another. All bytes between F0 and F7 must be in range 0 to 127.
	 * 
	 * @param file
	 *            the file to import from
	 * @return the imported patches on success, null if not.
	 */
	private ArrayList<ExtendedPatch> importFromJepFile(File file){
		byte[] data;
		try{
			data = Files.readAllBytes(file.toPath());
		} catch (IOException e){
			return null;
		}
		if (data.length == 0 || data.length % 24 != 0){
			return null;
		}
		ArrayList<ExtendedPatch> presets = new ArrayList<ExtendedPatch>();
		for (int offset = 0; offset < data.length; offset += 24){
			for (int i = 1; i < 23; i++){
				if (data[offset + i] < 0)
					return null;
			}
			if ((data[offset] != (byte) 0xF0) || (data[offset + 23] != (byte) 0xF7) || (data[offset + 1] != 0x41)
					|| (data[offset + 2] != 0x30) || (data[offset + 3] > 15)){
				return null;
			}
			ExtendedPatch p = new ExtendedPatch();
			for (int i = 0; i < 18; i++){
				p.set(data[offset + 5 + i], i);
			}
			presets.add(p);
		}
		return presets;
	}

}
