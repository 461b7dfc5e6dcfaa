/*
 * Filters a Swing file chooser. Folders always pass. A file passes when the text after its last
 * dot, compared in lower case, is one of the added extensions.
 */
package j106.file;

import java.io.File;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts folders and the files with one of its
 * extensions.
 */
public class J106FileFilter extends FileFilter
{

	private ArrayList<String> extensions = new ArrayList<String>();

	private String description = "";

	public void addExtension(String anExtension){
		extensions.add(anExtension.toLowerCase());
	}

	public void setDescription(String aDescription){
		description = aDescription;
	}

	@Override
	public String getDescription(){
		return description;
	}

	@Override
	public boolean accept(File f){
		if (f.isDirectory())
			return true;
		String name = f.getName().toLowerCase();
		int dot = name.lastIndexOf('.');
		// A name with no dot fails, and "a.tar.gz" is checked only as "gz".
		return dot != -1 && extensions.contains(name.substring(dot + 1));
	}
}
