/*
 * Round-trips randomly generated libraries through the file I/O classes and throws a
 * RuntimeException on the first mismatch. generateRandomLibrary builds each library;
 * testCurrentFileIO saves it to one scratch file, loads it back and compares with
 * ExtendedLibrary.equals, while testLegacyFileIO checks both the deserialize and loadLibrary
 * results. Both report the smallest and largest patch count used, and main runs only the
 * current-format test.
 */
package j106.file;

import j106.gui.Core;
import j106.library.ExtendedLibrary;
import j106.library.ExtendedPatch;

import java.math.BigInteger;
import java.util.Formatter;
import java.util.Random;

public class FileTest
{
  String filename = "testtmp.106";
  
  static int numberOfTests = 500;
  
  static int maxSize = 200;
  
  Random rand = new Random(System.currentTimeMillis());
  
  private String generateRandomString(int length)
  {
    // The length is a bit count, not a character count: the value is uniform in 0 to 2^length-1
    // and printed in base 32, so 10 bits give at most 2 digits and 0 bits give "0".
    return new BigInteger(length, this.rand).toString(32);
  }

  private ExtendedLibrary generateRandomLibrary()
  {
    ExtendedLibrary library = new ExtendedLibrary(
        this.generateRandomString(this.rand.nextInt(500)));
    // nextDouble is below 1, so 199 times it truncates to 0..198 patches and maxSize itself is
    // never reached.
    int numberOfPatches = (int) (this.rand.nextDouble() * (maxSize - 1));
    for (int p = 0; p < numberOfPatches; p++)
    {
      byte[] savedSysex = new byte[18];
      for (int s = 0; s < 18; s++)
      {
        // nextFloat is below 1, so each byte truncates to 0..126 and stays non-negative.
        savedSysex[s] = (byte) (this.rand.nextFloat() * 127f);
      }
      ExtendedPatch savedPatch = new ExtendedPatch(this.generateRandomString(this.rand.nextInt(50)),savedSysex);
      library.addPatch(savedPatch);
    }
    return library;
  }
  
  public void testCurrentFileIO()
  {
    System.out.println("testCurrentFileIO");
    Core c = new Core();
    J106CurrentFileIO io = new J106CurrentFileIO(c);
    // Starting at opposite extremes lets the first library set both bounds.
    int maxUsedSize = Integer.MIN_VALUE;
    int minUsedSize = Integer.MAX_VALUE;
    for (int n = 0; n < numberOfTests; n++)
    {
      ExtendedLibrary saved = generateRandomLibrary();
      if(saved.size()<minUsedSize)minUsedSize=saved.size();
      if(saved.size()>maxUsedSize)maxUsedSize=saved.size();
      System.out.print(saved.getName()+" "+saved.size()+"...");
      // The same file is overwritten each iteration.
      io.saveLibrary(this.filename, saved);
      ExtendedLibrary loaded = io.loadLibrary(this.filename);
      if (!ExtendedLibrary.equals(loaded, saved)) 
      {
        System.out.println("failure");
        throw new RuntimeException("Failure");
      }
      System.out.println("success");
    }
    System.out.println("Test success, span: "+minUsedSize+" to "+maxUsedSize);
    c.safeExit();
  }
  
  public void testLegacyFileIO()
  {
    @SuppressWarnings("deprecation")
		J106LegacyFileIO io = new J106LegacyFileIO(new Core());
    System.out.println("testLegacyFileIO");
    int maxUsedSize = Integer.MIN_VALUE;
    int minUsedSize = Integer.MAX_VALUE;
    for (int n = 0; n < numberOfTests; n++)
    {
      ExtendedLibrary saved = generateRandomLibrary();
      if(saved.size()<minUsedSize)minUsedSize=saved.size();
      if(saved.size()>maxUsedSize)maxUsedSize=saved.size();
      io.saveLibrary("legacy.106", saved);
      ExtendedLibrary deserialized = io.deserialize("legacy.106");
      ExtendedLibrary loaded = io.loadLibrary("legacy.106");
      if (!ExtendedLibrary.equals(deserialized, saved)) 
      {
        System.out.println("failure");
        throw new RuntimeException("Failure");
      }
      if (!ExtendedLibrary.equals(loaded, saved)) 
      {
        System.out.println("failure");
        throw new RuntimeException("Failure");
      }
    }
    System.out.println("Test success, span: "+minUsedSize+" to "+maxUsedSize);
  }
  
	public FileTest()
	{
		super();
	}

	public static void main(String[] args){
		FileTest t = new FileTest();
    t.testCurrentFileIO();
	}

  public void printRandomSysex()
  {
    // The fixed seed makes the printed sequence repeat between runs.
    Random r = new Random(106);
    // the first value is skipped
    r.nextInt(128);
    for (int i = 0; i < 18; i++)
    {
      // Formatter accumulates output, so a fresh one per value keeps each print to a single
      // two-digit hex value.
      Formatter f = new Formatter();
      System.out.print("0x"+f.format("%02x", r.nextInt(128))+", ");
    }
  }
  
}
