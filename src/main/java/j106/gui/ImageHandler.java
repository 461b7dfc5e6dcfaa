/*
 * Loads every GUI image named in imageFiles from the /gui/ resource folder at construction and
 * keeps them in a map keyed by file name. A MediaTracker blocks the constructor until all of them
 * have loaded or failed. Failures are only logged, so the map still holds an entry for each name.
 * getImage then serves images by exact file name.
 */
package j106.gui;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.util.TreeMap;

import javax.swing.JFrame;

public class ImageHandler
{
	String imageFiles[]= {"bg_2.png", 
		"bg_hires_layer.png","button_blue.png","button_blue_active.png",
		"button_blue_disabled.png","button_grey.png","button_grey_active.png",
		"button_grey_disabled.png", "button_orange.png","button_orange_active.png",
		"button_orange_disabled.png","Copy of button_orange_active.png",
		"light_off.png","light_on.png","listview.png",
		"menu.png","midi.png","midimon.png", "pbend.png",
		"pbend2.png","pbend_handle.png","slider_handle.gif",
		"slider_handle.png","slider_handle_disabled.png",
		"small_button_grey.png", "small_button_grey_active.png", "small_button_grey_disabled.png", "small_button_orange.png",
		"small_button_orange_active.png", "small_button_orange_disabled.png",
		"splash.png",
		"switch_handle.png", 
		"switch_handle_disabled.png",
		"tapeload.png", "vu_low_on.png", "vu_low_off.png",
		"indicator_status_on_yellow.png", "indicator_status_on_red.png", "indicator_status_on_green.png", "indicator_status_off.png",
		"button_tape_play.png", "button_tape_play_active.png", "button_tape_play_disabled.png",
		"button_tape_stop.png", "button_tape_stop_active.png", "button_tape_stop_disabled.png",
		"button_tape_rec.png", "button_tape_rec_active.png", "button_tape_rec_disabled.png",
		"button_tape_blue.png", "button_tape_green.png", "button_tape_green_active.png",
		"library_slider.png", "library_button_up.png", "library_button_down.png"
	};

	TreeMap<String,Image> images;
	MediaTracker mt;

	public ImageHandler()
	{
		Toolkit tk=Toolkit.getDefaultToolkit();
		images=new TreeMap<String,Image>();
		// Each image gets its own tracker ID, but waitForAll waits on all of them whatever their
		// ID.
		MediaTracker mt=new MediaTracker(new JFrame());
		int mtIndex=0;

		for(String filename: imageFiles)
		{
			Image tmp= tk.getImage(getClass().getResource("/gui/"+filename));
			images.put(filename, tmp);
			mt.addImage(tmp, mtIndex);
			mtIndex++;
		}
		
		try
		{
			mt.waitForAll();
		}
		catch (InterruptedException e)
		{
			// If the wait is interrupted, construction carries on, so some images may not be fully
			// loaded yet.
			e.printStackTrace();
		}
		
		if(mt.isErrorAny())
		{
			Object[]err=mt.getErrorsAny();
			for(int y=0;y<err.length;y++)
			{
				Core.debugPrint(((Image)err[y]).toString());
			}
		}
	}

	public Image getImage(String name)
	{
		// Names are matched exactly, including the extension; an unknown name is logged and yields
		// null.
		if(images.containsKey(name)==true)
			return images.get(name);
		else
		{
			Core.debugPrint("Image not found: "+name);
			return null;
		}
	}
}
