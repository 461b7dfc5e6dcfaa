import java.io.Serializable;

/**
 * A single Juno-106 Librarian patch in the legacy serialized file format.
 * 
 * @deprecated For current patches, see j106.library.ExtendedPatch. For patches
 *             in the legacy library version, see Library.
 */
@Deprecated
public class Patch
  implements Serializable
{

	/**
	 * Must match the value in stored legacy files, or deserializing their patches fails.
	 */
	private static final long serialVersionUID = 2569030717790349918L;

	/**
	 * Bytes of this patch.
	 */
	private byte[] sysex = null;

	/**
	 * Stored name of this patch.
	 */
	private String name = null;

	/**
	 * Sysex Accessor: Get method. The array itself is returned, not a copy.
	 * 
	 * @return byte[]
	 * @deprecated Legacy file format only.
	 */
	@Deprecated
	public byte[] getSysex(){
		return sysex;
	}

	/**
	 * Name Accessor: Get method.
	 * 
	 * @return String
	 * @deprecated Legacy file format only.
	 */
	@Deprecated
	public String getName(){
		return name;
	}

	/**
	 * Name Accessor: Set method.
	 *
	 * @param s
	 *          String value to be set.
	 * @deprecated Legacy file format only.
	 */
	@Deprecated
	public void setName(String s){
		name = s;
	}

	/**
	 * Sysex Accessor: Set.
	 * 
	 * @param s
	 *          An array of bytes.
	 * @deprecated Legacy file format only.
	 */
	@Deprecated
	public void setSysex(byte[] s){
		// The reference is stored as given, with no length check, so whatever array is passed here
		// is what gets serialized.
		sysex = s;
	}
}
