/*
 * Lets the user pick a wav file and turn its audio into a patch library, or turn a library into a
 * wav tape dump and save it. On import the file is converted to 44.1 kHz, 16-bit, signed,
 * big-endian mono audio. It is then read in blocks of samples and fed to a J106Decoder, and the
 * decoder's final state decides whether the user is asked for bank and naming options. On export a
 * J106Encoder is given the library and produces the stream that AudioSystem writes to disk. A
 * cancelled or failed import returns null.
 */
package j106.file;

import j106.gui.Core;
import j106.library.ExtendedLibrary;
import j106.waves.J106Decoder;
import j106.waves.J106Encoder;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * File chooser for importing and exporting Juno-106 tape dumps as wav files.
 */
public class WavFileImportHandler extends JFileChooser
{
    /**
     * Restricts the chooser to .wav files; it is set up once in the constructor.
     */
    J106FileFilter fileFilter;
    /**
     * Supplies the main frame that parents the dialogs and the library size that is checked on
     * export.
     */
    Core core;

    public WavFileImportHandler(Core c)
    {
    	// Starts browsing in the working directory.
    	super("./");
        setMultiSelectionEnabled(false);

        fileFilter = new J106FileFilter();
        fileFilter.addExtension("wav");
        fileFilter.setDescription("Wav file");
    	
    	setFileFilter(fileFilter);
    	core=c;
    }

    public ExtendedLibrary importWavDialogue()
    {
    	// Blocks until the user approves or cancels; only approval leads to decoding.
    	int returnVal = showOpenDialog(core.mainFrame);

    	if (returnVal == JFileChooser.APPROVE_OPTION)
    	{
    		return readfile(getSelectedFile());
    	}
    	return null; //signalling a "done nothing"
    }

    public void exportWavDialogue(ExtendedLibrary aLibrary)
    {
    	//A Juno-106 bank holds exactly 64 patches, so ask the user how to handle other library sizes.
    	JRadioButton firstRadioButton;
    	ButtonGroup btngroup;
    	
    	// Stays true unless the user picks the last 64 patches; the encoder receives it as its top
    	// or bottom choice.
    	boolean prioritizeTop=true;
    	// Defaults to OK, so a library of exactly 64 patches skips both prompts and goes straight
    	// to the save dialog.
    	int option=JOptionPane.OK_OPTION;

    	if(core.getLibrarySize()>64)
    	{
        	firstRadioButton = new JRadioButton(
        	           "Export the 64 first patches", true);
        	JRadioButton secondRadioButton = new JRadioButton(
        	           "Export the 64 last patches");
        	
        	btngroup=new ButtonGroup();
        	btngroup.add(firstRadioButton);
        	btngroup.add(secondRadioButton);
        	
    		Object [] message=
    			{
    				"A Juno-106 bank (A or B) can only contain 64 patches.\nThe current library contains "+core.getLibrarySize()+" patches.\n",
    				firstRadioButton,
    				secondRadioButton
    			};
    		
    	    option = JOptionPane.showConfirmDialog(core.mainFrame, message, "Export options", JOptionPane.OK_CANCEL_OPTION);
    	    // Read after the dialog closes even if it was cancelled; the option check below is
    	    // what stops the export.
    	    if(secondRadioButton.isSelected())
    	    	prioritizeTop=false;
    	}
    	else if(core.getLibrarySize()<64)
    	{
    		Object[] message=
    			{
    				"A Juno-106 bank (A or B) must contain 64 patches.\nThe current library contains only "+core.getLibrarySize()+" patches.\nRemaining slots will be filled with \"Init\" patch data"
    			};
    	    option = JOptionPane.showConfirmDialog(core.mainFrame, message, "Export options", JOptionPane.OK_CANCEL_OPTION);
    	}
    	
    	// Cancelling or closing the confirm dialog ends the export before any file chooser
    	// appears.
    	if(option != JOptionPane.OK_OPTION)
    		return;
    	
    	int returnVal = showSaveDialog(core.mainFrame);

    	if (returnVal == JFileChooser.APPROVE_OPTION)
    	{
    		//append the .wav extension if it is missing
    		String tmp=getSelectedFile().getAbsolutePath();
    		// Compares the last four characters exactly, so "bank" becomes "bank.wav" while
    		// "bank.wav" is left alone.
    		if(tmp.substring(tmp.length()-4, tmp.length()).equals(".wav")==false)
    		{
    			tmp=tmp.concat(".wav");
    			// The chooser's selected file is replaced because writefile is given
    			// getSelectedFile().
    			setSelectedFile(new File(getSelectedFile().getAbsolutePath()+".wav"));
    		}
    		writefile(getSelectedFile(), aLibrary, prioritizeTop);
    	}
    	return;
    }

    private static void writefile(File fileOut, ExtendedLibrary aLibrary, boolean prioritizeTop)
    {
    	AudioFormat desiredFormat=new AudioFormat(44100f, 16, 1, true, true);
    	J106Encoder encoder=new J106Encoder(false);
    	Core.debugPrint("Save "+fileOut+" size: "+aLibrary.size()+" top: "+prioritizeTop);
    	encoder.setLibrary(aLibrary, prioritizeTop);
    	// Only the WAVE type of this format is used, as the file type passed to AudioSystem.write.
    	AudioFileFormat fileFormat=new AudioFileFormat(AudioFileFormat.Type.WAVE, desiredFormat, AudioSystem.NOT_SPECIFIED);
    	AudioFileFormat.Type fileType=fileFormat.getType();
        // The library was handed to the encoder before this stream is requested.
        AudioInputStream stream=encoder.getStream();

        try
        {
			// AudioSystem.write returns the number of bytes written, which is only printed for
			// debugging.
			Core.debugPrint(AudioSystem.write(stream, fileType, fileOut));
		}
        catch (IOException e)
        {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Failure when exporting tape data to "+fileOut.getName()+".");
		}
        finally
        {
	        try
	        {
				// Closed in finally so the encoder's stream is released whether or not the write
				// succeeded.
				stream.close();
			}
	        catch (IOException e1)
	        {
				e1.printStackTrace();
			}
        }
    }

    private ExtendedLibrary readfile(File fileIn)
    {
    	AudioFormat desiredFormat=new AudioFormat(44100f, 16, 1, true, true);
    	AudioInputStream audioInputStream=null;
    	J106Decoder decoder=new J106Decoder(null, false);
    	// A fresh decoder is reset to its starting states before any samples are pushed.
    	decoder.initDecoderStates();
    	try
        {
    		audioInputStream = AudioSystem.getAudioInputStream(fileIn);
    		// Converts whatever the file holds to the target format; if no such conversion exists
    		// an exception is thrown and handled below as an import failure.
    		audioInputStream = AudioSystem.getAudioInputStream(desiredFormat, audioInputStream);
    		// After conversion a frame is one 16-bit mono sample, so this is 2 and each buffer
    		// holds 1024 samples (2048 bytes).
    		int bytesPerFrame=audioInputStream.getFormat().getFrameSize();
    		if (bytesPerFrame==AudioSystem.NOT_SPECIFIED)
    		{
                // some audio formats may have unspecified frame size
                // in that case we may read any amount of bytes
                bytesPerFrame = 1;
            }
    		int numBytes=1024*bytesPerFrame;
    		byte[] audioBytes=new byte[numBytes];
    		short audioShorts[]=new short [audioBytes.length/2];

            int numberOfBytesRead=0;
            // read returns -1 at end of stream; a short final read still gives the right sample
            // count, for example 300 bytes give 150 samples.
            while ((numberOfBytesRead=audioInputStream.read(audioBytes)) != -1)
            {
            	DataInputStream dis=new DataInputStream(new ByteArrayInputStream(audioBytes));
            	for(int i=0;i<numberOfBytesRead/bytesPerFrame;i++)
            	{
            		// readShort reads big-endian, matching the big-endian target format, so each
            		// pair of bytes becomes one signed sample.
            		audioShorts[i]=dis.readShort();
            	}

                // Only the first count entries are valid; entries past it still hold the previous
                // block.
                decoder.pushData(audioShorts, numberOfBytesRead/bytesPerFrame);
            }
        }
        catch (Exception ex)
        {
        	// Any exception, including an unsupported conversion, aborts the import and shows the
        	// exception message.
        	JOptionPane.showMessageDialog(core.mainFrame, "Failure ("+ex.getMessage()+") when importing tape data from "+fileIn.getName()+". Aborting operation.");
        	return null;
        }
        finally
        {
        	try
            {
        		// Null when the first getAudioInputStream call threw; errors while closing are
        		// ignored.
        		if(audioInputStream!=null)
        			audioInputStream.close();
            }
            catch (IOException e)
            {

            }
        }
        // Only a successful decode leads to the naming dialog; any other final state is reported
        // by name below.
        if(decoder.state.equals(J106Decoder.DecoderState.SUCCESSFUL_DECODING))
        {
        	JComboBox<String> bank=new JComboBox<String>();
        	bank.addItem("A");
        	bank.addItem("B");
        	
        	JTextField suffix=new JTextField();
        	String name=getSelectedFile().getName();
        	// Drops the last four characters, so "bank.wav" suggests "bank" as the bank name.
        	name=name.substring(0, name.length()-4); //cut .wav end
        	suffix.setText(name);
        	
        	JComboBox<String> naming=new JComboBox<String>();
        	naming.addItem("Start with location");
        	naming.addItem("Start with name");
        	
	        Object [] message=
	        	{
	        		"Bank location (A or B):",
	        		bank,
	        		"Bank name:",
	        		suffix,
	        		"Naming rule:",
	        		naming
	        	};

	        int option = JOptionPane.showConfirmDialog(null, message, "Naming options", JOptionPane.OK_CANCEL_OPTION);
	        // Cancelling here discards the decoded data and returns null, the same result as a
	        // failed import.
	        if(option==JOptionPane.OK_OPTION)
	        {
	        	// The last argument is true when "Start with location" is chosen.
	        	return decoder.getReceivedLibrary((String) bank.getSelectedItem(), suffix.getText(), naming.getSelectedItem().equals("Start with location"));
	        }
	        else return null;
        }
        else
        {
        	JOptionPane.showMessageDialog(core.mainFrame, "Failure ("+decoder.state+") when importing tape data from "+getSelectedFile().getName()+". Aborting operation.");
        	return null;
	    }
    }
}
