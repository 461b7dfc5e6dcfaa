/*
 * Modal merge dialog. mergeToActiveLibrary receives an imported library, offers to start from it
 * when the current library is an unchanged init library, merges at once with DISCARD when Core
 * reports no name conflicts, and otherwise fills in the counts through setInfo and shows the
 * dialog. The Merge button turns the selected radio into a Core.MergeDuplicateOption. The pending
 * import waits in source between showing the dialog and the button press, and is cleared on merge,
 * on cancel and on an empty import.
 */
package j106.gui;

import j106.library.ExtendedLibrary;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class MergeWindowLegacy extends JDialog implements ActionListener {

	Core core;

	ButtonGroup radios = new ButtonGroup();

	JRadioButton automatic = new JRadioButton("Automatically rename duplicates");
	JRadioButton manual = new JRadioButton("Manually rename duplicates");
	JRadioButton overwrite = new JRadioButton("Overwrite from source");
	JRadioButton discard = new JRadioButton("Discard from source");

	JLabel sourcename = new JLabel("");
	JLabel sourcenumber = new JLabel("(0 Patches)");
	JLabel targetname = new JLabel("");

	JLabel nrofConflicts = new JLabel("There are 12 name conflicts.");

	ButtonGroup nameradios = new ButtonGroup();

	JRadioButton renamesource = new JRadioButton("Rename in source");
	JRadioButton renametarget = new JRadioButton("Rename in target");

	JTextField name = new JTextField();

	JButton merge = new JButton("Merge");
	JButton cancel = new JButton("Cancel");

	/**
	 * Holds the import between mergeToActiveLibrary showing the dialog and the Merge or Cancel
	 * press that uses it.
	 */
	ExtendedLibrary source;

	String currentNameMemory = null;

	public MergeWindowLegacy(Core c) {
		super(c.mainFrame, "Merge", true);
		Container pane = getContentPane();

		core = c;

		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.setBorder(new TitledBorder("Options"));
		p.add(new JLabel("Import:"));
		p.add(sourcename);
		p.add(new JLabel(" "));
		p.add(new JLabel("Current Library:"));
		p.add(targetname);
		p.add(new JLabel(" "));
		p.add(nrofConflicts);

		p.add(automatic);
		p.add(overwrite);
		p.add(discard);

		radios.add(automatic);
		radios.add(overwrite);
		radios.add(discard);

		JPanel pb = new JPanel();
		pb.setLayout(new FlowLayout(FlowLayout.CENTER));
		pb.setAlignmentX(Component.LEFT_ALIGNMENT);
		pb.add(merge);
		pb.add(cancel);
		p.add(pb);
		pane.add(p);

		setResizable(true);
		pack();
		setVisible(false);

		

		// With one radio preselected in the group, a Merge press always has exactly one choice
		// selected.
		automatic.setSelected(true);
		merge.addActionListener(this);
		cancel.addActionListener(this);
	}

	public void setInfo(String aSourceName, int nos, String aTargetName,
			int not, int aNrofConflicts) {
		sourcename.setText(aSourceName + " (" + Integer.toString(nos)
				+ " patches)");
		targetname.setText(aTargetName + " (" + Integer.toString(not)
				+ " patches)");
		// The conflict-handling radios are only enabled when there is something to resolve.
		if (aNrofConflicts > 0) {
			nrofConflicts.setText("Found " + aNrofConflicts
					+ " name conflicts. Select how to handle:");
			automatic.setEnabled(true);
			overwrite.setEnabled(true);
			discard.setEnabled(true);
		} else {
			nrofConflicts.setText("No name conflicts found.");
			automatic.setEnabled(false);
			overwrite.setEnabled(false);
			discard.setEnabled(false);
		}
	}

	public void actionPerformed(ActionEvent e) {
		// Only the selected option leads to a mergeToLibrary call. source is then cleared so a
		// stale import cannot be merged twice.
		if (e.getSource().equals(merge)) {

			if (automatic.isSelected()) {
				core.mergeToLibrary(source, Core.MergeDuplicateOption.SMART);
			}
			if (overwrite.isSelected()) {
				core.mergeToLibrary(source, Core.MergeDuplicateOption.OVERWRITE);
			}
			if (discard.isSelected()) {
				core.mergeToLibrary(source, Core.MergeDuplicateOption.DISCARD);
			}

			source = null;
			setVisible(false);
			return;
		}
		if (e.getSource().equals(cancel)) {
			source = null;
			setVisible(false);
		}

		return;
	}

	/**
	 * @param aSource - Can be null, mimicking a CANCEL operation
	 */
	public void mergeToActiveLibrary(ExtendedLibrary aSource) {
		source = aSource;
		if (source == null) {
			return;
		}
		// When the session is an unchanged init library, the user may replace it with the import
		// outright. Answering No falls through to the normal merge path.
		if (!core.hasPatchChanged() && core.isLibraryInit()) {
			int opt = JOptionPane.showConfirmDialog(
					core.junoGui, "Current session has no useful changes (is init library)."
							+ " Init from import?", "Import option", JOptionPane.YES_NO_OPTION);
			if (opt == JOptionPane.YES_OPTION) {
				core.mergeToLibrary(source, Core.MergeDuplicateOption.INIT_FROM_IMPORTED_LIBRARY);
				return;
			}
		}
		
		// Index 1 of Core's result is used as the name-conflict count. When it is 0, the merge
		// goes ahead with DISCARD and the dialog is never shown.
		int tmp[] = core.compareToActiveLibrary(source);
		if (source.size() != 0) {
			if (tmp[1] == 0) {
				core.mergeToLibrary(source, Core.MergeDuplicateOption.DISCARD);
				return;
			} 
				// Source: Loaded library
				setInfo(source.getName(), source.size(), core.getLibraryName(),
						core.getLibrarySize(), tmp[1]);
				pack();
				// Centres the dialog over the main frame with the same formula the main frame uses
				// for its other dialogs.
				setLocation(
						(core.mainFrame.getWidth() - this.getWidth()) / 2
								+ (int) core.mainFrame.getLocation().getX(),
						(core.mainFrame.getHeight() - this.getHeight()) / 2
								+ (int) core.mainFrame.getLocation().getY());
				setVisible(true);
		
		} else {
			// An empty import is rejected with an error, and source is cleared so nothing is left
			// pending.
			JOptionPane.showMessageDialog(core.mainFrame,
					"Loaded Library is empty. Merge operation cancelled.", "Merge error",
					JOptionPane.ERROR_MESSAGE);
			source = null;
		}
	}

}
