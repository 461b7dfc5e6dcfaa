package j106.file;

import j106.gui.Core;
import j106.library.ExtendedLibrary;

import java.io.File;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * This class handles File I/O
 * 
 */
public class FileHandler extends JFileChooser
{

	/**
	 * Filter member to filter *.106-file extensions
	 */
	J106FileFilter filter;

	/**
	 * Filter member for *.syx-file extensions, not set up by this class.
	 */
	J106FileFilter filtersyx;

	/**
	 * Application core, owner of the frames used for dialogues.
	 */
	Core core;

	/**
	 * Does the actual reading and writing, and detects files in the legacy format.
	 */
	J106IOWrapper fileIo;

	/**
	 * Constructor. Sets up the filter to 106 and creates the file I/O wrapper.
	 */
	public FileHandler(Core c){
		super("./");
		filter = new J106FileFilter();
		filter.addExtension("106");
		filter.setDescription("Juno-106 Library");
		this.setFileFilter(filter);
		core = c;
		fileIo = new J106IOWrapper(c);
	}
	
	/**
	 * Clears the selected file.
	 */
	public void setDefault()
	{
		// Setting an empty file first and then null leaves no selection. getLocalFileName then
		// returns temporaryFilename, and saveLibrary opens a dialogue.
		this.setSelectedFile(new File(""));
		this.setSelectedFile((File) null);
	}

  public boolean saveLibrary(ExtendedLibrary library)
  {
		// With no file chosen yet, saving falls back to the save-as dialogue.
		if (this.getSelectedFile() == null)
			return saveLibraryDialogue(library);
    // Overwriting a legacy-format file needs confirmation. Any answer other than Yes leaves the
    // file untouched and returns false.
    if (fileIo.isLegacyFile(this.getSelectedFile().getAbsolutePath())){
      int opt = JOptionPane.showConfirmDialog(this.core.junoGui,betaBackwardsCompatibilityMessage,"File format",JOptionPane.YES_NO_OPTION);
      if(opt!=JOptionPane.YES_OPTION) return false;
    }
    return fileIo.saveFile(this.getSelectedFile().getAbsolutePath(), library);
  }

  /**
   * Shown before a file holding legacy-format data is overwritten in the current format.
   */
  String betaBackwardsCompatibilityMessage = 
    "File contains data created with Juno-106 Librarian v2.0.\n"+
    "Files saved from the current version of the software are\n"+
    "not backwards compatible with v2.0.\n\n"+
    "Consider selecting another file name.\n\n"+
    "Proceed saving?";

	public boolean saveLibraryDialogue(ExtendedLibrary library){
		// Remembered so that a cancelled dialogue, a refused overwrite or a failed save restores
		// the previous selection and directory.
		File fmemory = this.getSelectedFile();
		File dmemory = this.getCurrentDirectory();
		boolean saved = false;
		int returnVal = this.showSaveDialog(core.mainFrame);
		if (returnVal == JFileChooser.APPROVE_OPTION){
			String tmp = this.getSelectedFile().getAbsolutePath();
			// Case-sensitive check. A name without a trailing ".106" gets one appended, and the
			// selection is updated to match.
			if (!tmp.substring(tmp.length() - 4, tmp.length()).equals(".106")){
				tmp = tmp.concat(".106");
				this.setSelectedFile(new File(this.getSelectedFile().getAbsolutePath() + ".106"));
			}
      int opt = JOptionPane.YES_OPTION;
      if (fileIo.isLegacyFile(this.getSelectedFile().getAbsolutePath())){
        opt = JOptionPane.showConfirmDialog(core.junoGui,betaBackwardsCompatibilityMessage,"File format",JOptionPane.YES_NO_OPTION);
      }
      // tmp and the updated selection name the same path here.
      if (opt == JOptionPane.YES_OPTION && fileIo.saveFile(tmp,library)){
        saved = true;
        fmemory = this.getSelectedFile();
        dmemory = this.getCurrentDirectory();
        Core.debugPrint("Library "+library.getName()+" saved to file "+tmp);
      }
		}
		// fmemory holds the new file only after a successful save; otherwise the earlier selection
		// comes back.
		if(fmemory==null){
			this.setSelectedFile(new File(""));
			this.setSelectedFile((File) null);
		} else
			this.setSelectedFile(fmemory);
		this.setCurrentDirectory(dmemory);
		if(saved)
			return true;
		else
			return false;
	}

	/**
	 * Shows an open dialogue and loads the selected library file. The previous
	 * file selection and directory are kept if the dialogue is cancelled.
	 * 
	 * @return the loaded library, or null if the dialogue was cancelled or
	 *         loading failed.
	 */
	public ExtendedLibrary loadLibraryDialogue(){
		// Remembered so that a cancelled dialogue or a failed load keeps the previous selection
		// and directory.
		File fmemory = this.getSelectedFile();
		File dmemory = this.getCurrentDirectory();
		int returnVal = this.showOpenDialog(core.mainFrame);
		ExtendedLibrary loadedLibrary = null;
		if (returnVal == JFileChooser.APPROVE_OPTION){
			String tmp = this.getSelectedFile().getAbsolutePath();
			loadedLibrary = fileIo.loadFile(tmp);
			if (loadedLibrary != null){
				fmemory = this.getSelectedFile();
				dmemory = this.getCurrentDirectory();
			}
		} else
		{
			loadedLibrary=null;
			Core.debugPrint("File choose operation cancelled");
		}
		if(fmemory==null){
			this.setSelectedFile(new File(""));
			this.setSelectedFile((File) null);
		} else
			this.setSelectedFile(fmemory);
		this.setCurrentDirectory(dmemory);
		return loadedLibrary;
	}
	
	/**
	 * Name reported by getLocalFileName while no file is selected.
	 */
	String temporaryFilename = "New Library";
  
  public void setTemporaryFilename(String s)
  {
    temporaryFilename=s;
  }
	
	public String getLocalFileName(){
		if(getSelectedFile()==null) return temporaryFilename;
		else return getSelectedFile().getName();
	}

	/**
	 * Loads a library through the open dialogue for merging, restoring the
	 * current file selection and directory afterwards.
	 * 
	 * @return the loaded library, or null if the dialogue was cancelled or
	 *         loading failed.
	 */
	public ExtendedLibrary loadLibraryDialogueMerge(){
		File fmemory = this.getSelectedFile();
		File dir = this.getCurrentDirectory();
		// loadLibraryDialogue keeps the newly loaded file selected on success. Restoring here
		// ensures a merge never changes the file that later saves go to.
		ExtendedLibrary loadedLibrary = this.loadLibraryDialogue();
		if (fmemory == null) {
			this.setSelectedFile(new File(""));
			this.setSelectedFile((File) null);
		} else
			this.setSelectedFile(fmemory);
		this.setCurrentDirectory(dir);
		return loadedLibrary;
	}
  
  public Map<String,String> loadState()
  {
    return this.fileIo.loadState();
  }
  
  public boolean saveState(Map<String,String> state)
  {
    return this.fileIo.saveState(state);
  }
}
