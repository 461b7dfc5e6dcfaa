package j106.file;

import j106.gui.Core;
import j106.library.ExtendedLibrary;

/**
 * File import- and export class for libraries in the legacy (v2.0) format:
 * the serialized Library class of the unnamed package, reached by reflection.
 * 
 * @deprecated Legacy file format only.
 */
@Deprecated
public class J106LegacyFileIO
{

	/**
	 * Constructor. Requires a valid core.
	 */
	public J106LegacyFileIO(Core aCore){
		if(aCore==null)throw new RuntimeException("Cannot initialize without valid "+Core.class);
	}

	public boolean saveLibrary(String filename, ExtendedLibrary library){
		return (Boolean) invokeLegacyLibrary("save", new Class<?>[] { String.class, ExtendedLibrary.class }, filename, library);
	}

	public ExtendedLibrary deserialize(String filename){
		return (ExtendedLibrary) invokeLegacyLibrary("load", new Class<?>[] { String.class }, filename);
	}

	/**
	 * @return the library, or null if the file is no legacy library.
	 */
	public ExtendedLibrary loadLibrary(String filename){
		try{
			return deserialize(filename);
		}catch (RuntimeException e){
			return null;
		}
	}

	private Object invokeLegacyLibrary(String method, Class<?>[] types, Object... args){
		try{
			Class<?> legacy = Class.forName("Library");
			return legacy.getMethod(method, types).invoke(legacy.getDeclaredConstructor().newInstance(), args);
		}catch (ReflectiveOperationException e){
			throw new RuntimeException(e);
		}
	}
}
