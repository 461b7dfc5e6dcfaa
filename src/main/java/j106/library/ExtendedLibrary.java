package j106.library;

import j106.gui.Core;

import java.text.Collator;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Vector;

/**
 * Patches stay sorted by name under a primary-strength collator, but lookup and replacement match
 * names exactly, case included.
 */
public class ExtendedLibrary{
	
	public int addPatchClever(ExtendedPatch p) {
		p.setName(getUniquePatchName(p.getName()));
		return addPatch(p);
	}
	
	/**
	 * Returns aName if it is free. Otherwise it bumps a trailing "(n)" or appends " (1)". For
	 * example, "Bass" gives "Bass (1)", and a taken "Bass (2)" gives "Bass (3)" or higher.
	 */
	public String getUniquePatchName(String aName){
		
		if(getPatch(aName) == null) return aName;			//this name was already unique.
		
		//find a new unique name
		String n = aName;
		//see if the name has numbering in parentheses
		int left  = n.lastIndexOf("(");
		int right = n.lastIndexOf(")");
		
		String base;
		int number;
		String newName;
		
		// Numbering only counts when ")" is the last character.
		if(left == -1 || right == -1 || right != (n.length()-1)){
			base = n+" ";
			number = 1;
		}else{
			String possibleDigit = n.substring(left+1, right);
			base = n.substring(0, left);
			// Preset so that the non-numeric branch still starts at 1, e.g. "Pad (x)" becomes "Pad
			// (x) (1)".
			number = 1;
			try{
				number = Integer.valueOf(possibleDigit);
			}catch(NumberFormatException nfe){
				//so it's not a number! COOL!
				base = n+" ";
			}
		}
		newName = base+"("+number+")";
		
		while(getPatch(newName) != null){		//while this we find any match..
			number++;
			newName = base+"("+number+")";			//try a different number
		}
		return newName;
	}
	
	/**
	 * index must be in 0..size()-1. The unique name makes addPatch insert the copy instead of
	 * replacing its source.
	 */
	public int duplicatePatch(int index){
		return addPatchClever(new ExtendedPatch(getPatch(index)));
	}
	
	private String name;
	private Vector<ExtendedPatch> patches;
	
	public ExtendedLibrary(){
		name = "New Library";
		patches = new Vector<ExtendedPatch>();
	}
	
	public ExtendedLibrary(String aName){
		name = aName;
		patches = new Vector<ExtendedPatch>();
	}
	
	/**
	 * The copies get fresh uids and creation times.
	 */
	public ExtendedLibrary(ExtendedLibrary aLibrary){
		name = aLibrary.getName();
		patches = new Vector<ExtendedPatch>();
		for(int i = 0; i<aLibrary.size(); i++)addPatch(new ExtendedPatch(aLibrary.getPatch(i)));
	}
	
	public int size(){return patches.size();}
	
	public String getName(){return name;}
	public void setName(String s){name = s;}
	
	/**
	 * An exact name match is replaced in place. Otherwise p goes after every patch whose name
	 * collates at or before it, so loosely equal names keep their arrival order. Returns the index
	 * used.
	 */
	public int addPatch(ExtendedPatch p){
		
		//if a patch with the same name already exists, then replace it (instead of just adding again..)
		
		if(indexOf(p) != -1){
			patches.set(indexOf(p), p);
			return indexOf(p);
		}
		
		
		Collator c = Collator.getInstance();
		c.setStrength(Collator.PRIMARY); //the default is TERTIARY, which makes small and large letters not equal: always take it loose...
		
		int i = 0;
		while(i<size() && (c.compare(getPatch(i).getName(), p.getName()) <= 0)) i++;
		patches.add(i, p);
		return i;
	}
	
	/**
	 * An index at or past size gives null; a negative one throws.
	 */
	public ExtendedPatch getPatch(int i){
		if(i < size()) return patches.elementAt(i);
		else return null;
	}
	
	public ExtendedPatch getPatch(String name){
		for(int i = 0; i<size(); i++)
			if(getPatch(i).getName().equals(name)) return getPatch(i);
		return null;
	}
	
	/**
	 * Matches by name alone, through compareTo.
	 */
	public int indexOf(ExtendedPatch p){
		for(int i = 0; i<size(); i++)
			if(p.compareTo(getPatch(i)) == 0) return i;
		return -1;
	}
		
	public void remove(int i){
		patches.remove(i);
	}
	
	public static ExtendedLibrary getInitLibrary(){
		ExtendedLibrary tmp = new ExtendedLibrary("New Library");
		tmp.addPatch(new ExtendedPatch());
		return tmp;
	}
	
	/**
	 * Uids and creation times are ignored, so any library named "New Library" that holds one
	 * default "Init" patch counts.
	 */
	public boolean isInitLibrary(){
		ExtendedLibrary tmp = ExtendedLibrary.getInitLibrary();
		return equals(this, tmp);
	}
	
	public String toString () {
	    StringBuilder sbuff = new StringBuilder();
	    sbuff.append("Library: ");
	    sbuff.append(name);
	    sbuff.append("\n");
	    for (int i = 0; i < size(); i++) {
	    	sbuff.append(getPatch(i).toString()+" "+Arrays.toString(getPatch(i).getSysex()));
		  	if (i < size()-1) sbuff.append("\n");
	    }
	    return sbuff.toString();
	}
	
	/**
	 * Compares names and sysex contents position by position, so order matters.
	 */
	public static boolean equals(ExtendedLibrary l1, ExtendedLibrary l2){
		if(l1.size() != l2.size() || !l1.name.equals(l2.name)) return false;
		for(int i = 0; i<l1.size(); i++){
			if(!l1.getPatch(i).getName().equals(l2.getPatch(i).getName())) return false;
			if(!Arrays.toString(l1.getPatch(i).getSysex()).equals(Arrays.toString(
														l2.getPatch(i).getSysex()))) return false;
		}
		return true;
	}
	/**
	 * Counts matching pairs, so one patch in l1 that matches two in l2 adds 2.
	 */
	public static int[] qualitativeCompare(ExtendedLibrary l1, ExtendedLibrary l2){
		//compare all patches
		//result is a vector of three elements
		//first element is how many match for name && sysex
		//second element is how many patches in library1 for which library2 has a name match
		//third element how many patches have sysex match
		
		int[] result = new int[3];
		for(int i = 0; i<l1.size(); i++){
			
			for(int j = 0; j<l2.size(); j++){
				if(l1.getPatch(i).getName().equals(l2.getPatch(j).getName())){
					Core.debugPrint(l1.getPatch(i).getName());
					if(Arrays.toString(l1.getPatch(i).getSysex()).equals(
													Arrays.toString(l2.getPatch(j).getSysex()))){
						result[0]++;
						result[2]++;
						Core.debugPrint("---ND "+l2.getPatch(j).getName());
					}else Core.debugPrint("---N- "+l2.getPatch(j).getName());
					result[1]++;
				}else if(Arrays.toString(l1.getPatch(i).getSysex()).equals(
						Arrays.toString(l2.getPatch(j).getSysex()))){
					result[2]++;
					Core.debugPrint(l1.getPatch(i).getName());
					Core.debugPrint("----D "+l2.getPatch(j).getName());
				}
			}
		}
		return result;
	}
	
	/**
	 * Numbers start at 0 and are zero-padded to numDigits (3 gives "007 Lead"); 0 means no
	 * padding. Copies are added before their unique patch, so if both end up with the same name,
	 * addPatch keeps only the unique one.
	 */
	public static ExtendedLibrary trimForDuplicates(ExtendedLibrary l, int numDigits){
		//go through all patches until new one encountered. Find all exact copies, and
		//give them a leading number, the same as that of their unique patch
		
		ExtendedLibrary result = new ExtendedLibrary(l.name);
		BitSet isCopy = new BitSet(l.size());
		
		int numberOfUnique = 0;
		String formatString;
		if(numDigits == 0) formatString = "%d";
		else formatString = "%0"+numDigits+"d";
		
		for(int i = 0; i<l.size(); i++){					// >>go through all patches until new one encountered
			
			// Skips patches already claimed as copies so they do not open a group of their own.
			if(isCopy.get(i)) continue;
			
			ExtendedPatch unique = new ExtendedPatch(l.getPatch(i));
			unique.setName(String.format(formatString, numberOfUnique)+" "+unique.getName());
			for(int j = i+1; j<l.size(); j++){ 				//find all exact copies
				if(Arrays.toString(unique.getSysex()).equals(Arrays.toString(l.getPatch(j).getSysex()))){
					ExtendedPatch copy = new ExtendedPatch(l.getPatch(j));
					//change name of copy into number of "unique patch", so that we can keep track of the original patch
					copy.setName(String.format(formatString, numberOfUnique)+" "+copy.getName());
					isCopy.set(j);
					result.addPatch(copy);
				}
			}
			numberOfUnique++;
			result.addPatch(unique);
		}
		
		return result;
	}
	
	/**
	 * Counts distinct sysex contents; an empty library gives 0.
	 */
	public static int getNrofUnique(ExtendedLibrary l){
		BitSet isCopy = new BitSet(l.size());
		
		int numberOfUnique = 0;
		
		for(int i = 0; i<l.size(); i++){					// >>go through all patches until new one encountered
			
			if(isCopy.get(i)) continue;
			
			for(int j = i+1; j<l.size(); j++){ 				//find all exact copies
				if(Arrays.toString(l.getPatch(i).getSysex()).equals(Arrays.toString(l.getPatch(j).getSysex()))){
					isCopy.set(j);
				}
			}
			numberOfUnique++;
		}
		
		return numberOfUnique;	
	}
	
}
