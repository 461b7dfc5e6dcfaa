import j106.library.ExtendedLibrary;
import j106.library.ExtendedPatch;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * A Juno-106 Librarian storage unit in the legacy serialized file format.
 * 
 * @deprecated Legacy storage format, replaced by ExtendedLibrary.
 */
@Deprecated
public class Library
  implements Serializable
{

	/**
	 * Must stay unchanged; Java serialization rejects stored legacy files whose class version
	 * number differs from this one.
	 */
	private static final long serialVersionUID = 5418843385105775949L;

	/**
	 * Name of the stored library.
	 */
	private String name;

	/**
	 * Stored patches. The field name is part of the serialized form.
	 */
	private Vector<Patch> v;

	/**
	 * Load a file to a library. In case of failures, this method will return
	 * null. This must mean that the file is not a library entry. One may assume
	 * that files are libraries if successfully loaded.
	 *
	 * @param filename
	 *          String filename value to load.
	 *
	 * @return ExtendedLibrary
	 * @deprecated Legacy file format only.
	 */
	@Deprecated
	public ExtendedLibrary load(String filename){
		// On any failure o stays null, and the instanceof check below turns that into a null
		// return.
		Object o = null;
		ObjectInputStream in = null;
		FileInputStream file = null;
		try
		{
			file = new FileInputStream(filename);
			in = new ObjectInputStream(file);
			// only the classes of the legacy format are read from the file
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("Library;Patch;java.util.Vector;java.lang.Object;!*"));
		} catch(IOException e){
			e.printStackTrace();
			try
			{
				if (file != null)
					file.close();
			}
			catch (IOException e1)
			{
			}
			return null;
		}
		try
		{
			// Read failures are only printed. Loading continues to the close and then returns
			// null.
			o = in.readObject();
		}
		catch (ClassNotFoundException e1)
		{
			e1.printStackTrace();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}

		try
		{
			in.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Only a Library object is accepted. Null or any other type yields null.
		Library loaded = o instanceof Library ? (Library) o : null;
		if (loaded == null)
			return null;
		ExtendedLibrary returned = new ExtendedLibrary();
		returned.setName(loaded.name);
		// Each legacy patch becomes an ExtendedPatch built from the legacy name and sysex only.
		for (int i = 0; i < loaded.v.size(); i++){
			returned.addPatch(new ExtendedPatch(loaded.v.get(i).getName(),loaded.v.get(i).getSysex()));
		}
		return returned;
	}

	/**
	 * Saves a library to the given file in the legacy format.
	 *
	 * @param filename
	 *          String file name to export to.
	 * @param source
	 *          library whose name and patches are saved.
	 * @return true on success, false if an I/O error occurred.
	 * @deprecated Legacy file format only.
	 */
	@Deprecated
	public boolean save(String filename, ExtendedLibrary source)
	{
		ObjectOutputStream out = null;
		// A new legacy object is built from the source, so the fields of this instance never
		// affect what is written.
		Library legacy = new Library();
		legacy.name = source.getName();
		legacy.v = new Vector<Patch>();
		for (int i = 0; i < source.size(); i++){
			Patch p = new Patch();
			p.setName(source.getPatch(i).getName());
			p.setSysex(source.getPatch(i).getSysex());
			legacy.v.add(p);
		}
		
		try
		{
			out = new ObjectOutputStream(new FileOutputStream(filename));
			out.writeObject(legacy);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			// Runs after both success and failure. A close error is ignored.
			try
			{
				if (out != null)
					out.close();
			}
			catch (IOException e)
			{
			}
		}
		return true;
	}
}
