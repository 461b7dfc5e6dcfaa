/*
 * Builds a modal, borderless about box over the main frame, with the splash image as background
 * and three centred light-grey lines giving the build, the operating system and the Java vendor
 * and version. It starts hidden and hides itself again on any click, so the caller shows it with
 * setVisible(true) and can show it again later.
 */
package j106.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.MouseInputAdapter;

import lanvalia.JCustomPanel;

public class AboutWindow extends JDialog
{
	JPanel innerPanel;
	Core core;

	AboutWindow(Core c)
	{
		super(c.mainFrame, true);
		core=c;

		Container container=getContentPane();

		JCustomPanel p = new JCustomPanel(400,260);
		p.setBackground(c.getImage("splash.png"));
		Color textColor=new Color(217, 217, 217);
		Font f=new Font(Font.SANS_SERIF, Font.PLAIN, 12);
		JLabel label=new JLabel("The Juno-106 Librarian. Build: "+core.getVersion());
		label.setFont(f);
		label.setForeground(textColor);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		// The second argument steps through 200, 215 and 230 for the three lines, stacking them 15
		// apart.
		p.add(label, 0, 200, 400, 20);

		label=new JLabel("OS: "+System.getProperty("os.name")+" "+System.getProperty("os.version"));
		label.setFont(f);
		label.setForeground(textColor);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		p.add(label, 0, 200+15, 400, 20);

		label=new JLabel("Java version: "+System.getProperty("java.vendor")+" "+System.getProperty("java.version"));
		label.setFont(f);
		label.setForeground(textColor);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		p.add(label, 0, 200+30, 400, 20);
		p.addMouseListener(new MouseInputAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				setVisible(false);
			}
		});
		setUndecorated(true);
		container.add(p);

		pack();
		setVisible(false);
		setResizable(false);
	}
}
