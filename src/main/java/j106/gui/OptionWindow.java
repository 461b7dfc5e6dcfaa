/*
 * Builds a modal dialogue whose controls call straight into the core on every change. There are
 * three port lists filled from the core's port names, each headed by None, plus thru routing,
 * channel and hardware. One actionPerformed serves all controls by comparing the event source. A
 * port the core cannot open is reported and its box is set back to None.
 */
package j106.gui;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.sound.midi.MidiUnavailableException;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * The MIDI settings dialogue: MIDI ports, thru routing, MIDI channel and
 * hardware. Each choice takes effect at once.
 */
public class OptionWindow extends JDialog implements ActionListener {

	static final String NO_PORT = "None";

	Core core;

	JComboBox<String> midiin;
	JComboBox<String> midiout;
	JComboBox<String> midithru;

	JCheckBox midithrurouting = new JCheckBox("Route keyboard notes from MIDI in to MIDI out");

	JComboBox<Integer> midiChannel = new JComboBox<Integer>();

	JComboBox<String> hardware = new JComboBox<String>(new String[] { "Juno-106", "JU-06" });

	JButton close = new JButton("Close");

	public OptionWindow(Core c) {
		// Modal and owned by the main frame, so it blocks the main window until Close hides it.
		super(c.mainFrame, "MIDI Settings", true);
		core = c;

		midiin = portBox(core.getMidiInPortNames());
		midiout = portBox(core.getMidiOutPortNames());
		// The thru box offers the same output port names as MIDI out.
		midithru = portBox(core.getMidiOutPortNames());
		for (int i = 1; i <= 16; i++) {
			midiChannel.addItem(i);
		}
		// The box entries must be in the order of the Hardware constants, since the handler maps
		// back by index.
		hardware.setSelectedIndex(core.getHardware().ordinal());

		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.setBorder(new TitledBorder("MIDI"));
		p.add(new JLabel("MIDI in:"));
		p.add(midiin);
		p.add(new JLabel("MIDI out:"));
		p.add(midiout);
		p.add(new JLabel("MIDI thru:"));
		p.add(midithru);
		p.add(midithrurouting);
		p.add(new JLabel("MIDI channel:"));
		p.add(midiChannel);
		p.add(new JLabel("Hardware:"));
		p.add(hardware);
		midiChannel.setAlignmentX(Component.LEFT_ALIGNMENT);
		hardware.setAlignmentX(Component.LEFT_ALIGNMENT);

		JPanel pb = new JPanel();
		pb.setLayout(new FlowLayout(FlowLayout.CENTER));
		pb.setAlignmentX(Component.LEFT_ALIGNMENT);
		pb.add(close);
		p.add(pb);
		getContentPane().add(p);

		setResizable(false);
		pack();
		setVisible(false);

		// Listeners are added only now, so the hardware selection above does not call setHardware.
		midithrurouting.addActionListener(this);
		midiChannel.addActionListener(this);
		hardware.addActionListener(this);
		close.addActionListener(this);
	}

	private JComboBox<String> portBox(String[] names) {
		JComboBox<String> box = new JComboBox<String>();
		// None comes first, so an empty port list still gives one entry.
		box.addItem(NO_PORT);
		for (String name : names) {
			box.addItem(name);
		}
		box.setAlignmentX(Component.LEFT_ALIGNMENT);
		box.addActionListener(this);
		return box;
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		try {
			if (source == midiin) {
				if (NO_PORT.equals(midiin.getSelectedItem())) {
					core.disableMidiInPort();
				} else {
					core.setMidiInPort((String) midiin.getSelectedItem());
				}
			}
			if (source == midiout) {
				if (NO_PORT.equals(midiout.getSelectedItem())) {
					core.disableMidiOutPort();
				} else {
					core.setMidiOutPort((String) midiout.getSelectedItem());
				}
			}
			if (source == midithru) {
				if (NO_PORT.equals(midithru.getSelectedItem())) {
					core.disableMidiThruPort();
				} else {
					core.setMidiThruPort((String) midithru.getSelectedItem());
				}
			}
		} catch (MidiUnavailableException ex) {
			// Setting None fires this handler again, which disables that port in the core.
			JOptionPane.showMessageDialog(this, "The MIDI port could not be opened.", "MIDI unavailible exception", JOptionPane.ERROR_MESSAGE);
			((JComboBox<?>) source).setSelectedItem(NO_PORT);
		}
		if (source == midithrurouting) {
			core.setMidiThruRouting(midithrurouting.isSelected());
			midithru.setEnabled(!midithrurouting.isSelected());
			// Routing and a thru port exclude each other. Setting None fires the thru box handler,
			// which disables the thru port.
			midithru.setSelectedItem(NO_PORT);
		}
		if (source == midiChannel) {
			// The box shows 1 to 16 and the core takes 0 to 15, so channel 10 is sent as 9.
			core.setMidiChannel((Integer) midiChannel.getSelectedItem() - 1);
		}
		if (source == hardware) {
			core.setHardware(Core.Hardware.values()[hardware.getSelectedIndex()]);
		}
		if (source == close) {
			setVisible(false);
		}
	}
}
