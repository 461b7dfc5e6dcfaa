package j106.file;

import j106.gui.Core;
import j106.library.ExtendedLibrary;

import java.io.File;
import java.util.Map;

/**
 * Joins the library file formats: libraries are saved in the current format
 * and loaded from the current or the legacy (v2.0) format. Also gives access
 * to the application state file.
 */
public class J106IOWrapper
{

	J106CurrentFileIO currentFileIo;

	@SuppressWarnings("deprecation")
	J106LegacyFileIO legacyFileIo;

	@SuppressWarnings("deprecation")
	public J106IOWrapper(Core aCore){
		currentFileIo = new J106CurrentFileIO(aCore);
		legacyFileIo = new J106LegacyFileIO(aCore);
	}

	public boolean saveFile(String filename, ExtendedLibrary library){
		return currentFileIo.saveLibrary(filename, library);
	}

	/**
	 * Loads a library in the current or the legacy format.
	 * 
	 * @return the library, or null if the file is no library.
	 */
	@SuppressWarnings("deprecation")
	public ExtendedLibrary loadFile(String filename){
		if (currentFileIo.checkHeader(filename))
			return currentFileIo.loadLibrary(filename);
		return legacyFileIo.loadLibrary(filename);
	}

	/**
	 * @return true if the file exists and holds a library in the legacy format.
	 */
	@SuppressWarnings("deprecation")
	public boolean isLegacyFile(String filename){
		return new File(filename).exists() && !currentFileIo.checkHeader(filename)
				&& legacyFileIo.loadLibrary(filename) != null;
	}

	public Map<String, String> loadState(){
		return currentFileIo.loadState();
	}

	public boolean saveState(Map<String, String> state){
		return currentFileIo.saveState(state);
	}
}
