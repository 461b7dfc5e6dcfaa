/*
 * Builds the librarian's main window: a menu bar with File (Import and Export submenus), Library,
 * View size choices and Help, all feeding one actionPerformed method that tells items apart by
 * event source and hands the work to Core. Core is the shared hub: through it this frame reaches
 * the about, option, merge and tape windows and the file import handlers. Closing the window is
 * routed to core.safeExit instead of letting Swing dispose the frame. Arrow keys join Tab in
 * moving keyboard focus. setSaveEnabled lets other code enable or disable the Save item.
 */
package j106.gui;

import j106.library.ExtendedLibrary;

import java.awt.AWTKeyStroke;
import java.awt.Desktop;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.util.HashSet;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.WindowConstants;

/**
 * This is the main frame.
 */
public class MainFrame extends JFrame implements ActionListener {

	/**
	 * Set once in the constructor before any listener is attached, so every handler below can rely
	 * on it being non-null.
	 */
	Core core;

	private JMenuBar menuBar = new JMenuBar(); // Menu bar

	public JMenu menuSystem = new JMenu("File"); // Drop-down menu

	public JMenu menuLibrary = new JMenu("Library");
	
	private JMenu menuHelp = new JMenu("Help");
	private JMenu menuSubImport = new JMenu("Import"); // Drop-down submenu
														// under menuSystem
	private JMenu menuSubExport = new JMenu("Export"); // Drop-down submenu
														// under menuSystem

	private JMenuItem menuItemImportTapeBackup = new JMenuItem(
			"Tape Save Recording (.wav)");

	private JMenuItem menuItemTapeDecoder = new JMenuItem(
			"Tape Decoder (audio input)");

	private JMenuItem menuItemImportSysex = new JMenuItem(
			"Binary Sysex (.syx)");

	private JMenuItem menuItemImportJep = new JMenuItem(
			"Juno Editor Presets (.jep)");

	private JMenuItem menuItemExportWav = new JMenuItem(
			"Active Library as Tape Save Recording (.wav)");

	private JMenuItem menuItemExportSyx = new JMenuItem(
			"Active Patch as Binary Sysex (.syx)");
	
	private JMenuItem menuItemAbout = new JMenuItem("About");
	private JMenuItem menuItemPreferences = new JMenuItem("MIDI Settings");
	
	private JMenuItem menuItemWeb = new JMenuItem("Visit Web page");

	private JMenuItem menuItemLoadLibrary = new JMenuItem("Load Library");

	private JMenuItem menuItemSaveLibrary = new JMenuItem("Save Library");

	private JMenuItem menuItemSaveLibraryAs = new JMenuItem("Save Library as...");

	private JMenuItem menuItemNewLibrary = new JMenuItem("Create new Library");

	private JMenuItem menuItemMergeLibrary = new JMenuItem(
			"Patches from other Library (.106)");

	private JMenuItem menuItemRenameLibrary = new JMenuItem("Rename Library");

	private JMenuItem menuItemCheckForDuplicates = new JMenuItem("Duplicate check");

	private JMenuItem menuItemExit = new JMenuItem("Exit");
	
	private JMenu menuView = new JMenu("View");
	private JMenu menuViewScale = new JMenu("Size");
	/**
	 * actionPerformed maps these four choices to scales 1.0, 1.25, 1.5 and 1.75 in that order.
	 */
	private JRadioButtonMenuItem menuViewScale100 = new JRadioButtonMenuItem("Small");
	private JRadioButtonMenuItem menuViewScale125 = new JRadioButtonMenuItem("Medium");
	private JRadioButtonMenuItem menuViewScale150 = new JRadioButtonMenuItem("Large");
	private JRadioButtonMenuItem menuViewScale200 = new JRadioButtonMenuItem("Very large");

	public MainFrame(Core c) {
		super("Juno-106 Librarian");

		core = c;
		setJMenuBar(menuBar);

		menuBar.add(menuSystem);
		
		menuSystem.add(menuItemNewLibrary);
		menuSystem.add(menuItemLoadLibrary);
		menuSystem.add(menuItemSaveLibrary);
		menuSystem.add(menuItemSaveLibraryAs);
		menuSystem.add(menuItemRenameLibrary);
		menuSubImport.add(menuItemImportTapeBackup);
		menuSubImport.add(menuItemTapeDecoder);
		menuSubImport.add(menuItemMergeLibrary);
		menuSubImport.add(menuItemImportJep);
		menuSubImport.add(menuItemImportSysex);
		menuSystem.add(menuSubImport);

		menuSubExport.add(menuItemExportSyx);
		menuSubExport.add(menuItemExportWav);

		menuSystem.add(menuSubExport);


		
		menuSystem.addSeparator();
		menuSystem.add(menuItemPreferences);
		menuSystem.addSeparator();
		menuSystem.add(menuItemExit);
		

		menuLibrary.add(menuItemCheckForDuplicates);
		menuBar.add(menuLibrary);

		menuView.add(menuViewScale);
		menuViewScale.add(menuViewScale100);
		menuViewScale.add(menuViewScale125);
		menuViewScale.add(menuViewScale150);
		menuViewScale.add(menuViewScale200);

		// Grouping makes the size choices mutually exclusive, so only one radio item shows as
		// selected at a time.
		ButtonGroup group = new ButtonGroup();
		group.add(menuViewScale100);
		group.add(menuViewScale125);
		group.add(menuViewScale150);
		group.add(menuViewScale200);

		// The listeners are attached further down, and setSelected does not fire an action event
		// anyway, so this only marks the radio item and never calls core.setScale.
		menuViewScale125.setSelected(true);
		
		menuBar.add(menuView);
		
		menuViewScale100.addActionListener(this);
		menuViewScale125.addActionListener(this);
		menuViewScale150.addActionListener(this);
		menuViewScale200.addActionListener(this);
				
		menuBar.add(menuHelp);
		menuHelp.add(menuItemWeb);
		menuHelp.add(menuItemAbout);	
		
		
		menuItemPreferences.addActionListener(this);
		menuItemExit.addActionListener(this);
		menuItemAbout.addActionListener(this);
		menuItemWeb.addActionListener(this);

		menuItemLoadLibrary.addActionListener(this);
		menuItemSaveLibrary.addActionListener(this);
		menuItemSaveLibraryAs.addActionListener(this);
		menuItemNewLibrary.addActionListener(this);
		menuItemMergeLibrary.addActionListener(this);
		menuItemRenameLibrary.addActionListener(this);
		menuItemCheckForDuplicates.addActionListener(this);

		menuItemImportTapeBackup.addActionListener(this);
		menuItemTapeDecoder.addActionListener(this);

		menuItemImportSysex.addActionListener(this);

		menuItemImportJep.addActionListener(this);

		menuItemExportSyx.addActionListener(this);

		menuItemExportWav.addActionListener(this);


		// setFocusTraversalKeys replaces the default key sets rather than adding to them, so Tab
		// and Shift+Tab must be listed again next to Right and Left, or they would stop moving
		// focus.
		HashSet<AWTKeyStroke> rightKeyStrokeSet = new HashSet<AWTKeyStroke>();
		rightKeyStrokeSet.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_RIGHT,
				0));
		rightKeyStrokeSet
				.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, 0));
		HashSet<AWTKeyStroke> leftKeyStrokeSet = new HashSet<AWTKeyStroke>();
		leftKeyStrokeSet
				.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_LEFT, 0));
		leftKeyStrokeSet.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB,
				InputEvent.SHIFT_DOWN_MASK));
		this.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
				rightKeyStrokeSet);
		this.setFocusTraversalKeys(
				KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, leftKeyStrokeSet);
		// Closing the window goes through core.safeExit, which decides whether and how the program
		// ends.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				MainFrame.this.core.safeExit();
			}
		});
		// Without DO_NOTHING_ON_CLOSE Swing would hide the frame on its own after windowClosing,
		// whatever safeExit decided.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	}

	/**
	 * Each item is matched by reference in its own if block, and some blocks return early.
	 * JRadioButtonMenuItem is a subclass of JMenuItem, so the size choices also pass the outer
	 * check.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof JMenuItem) {
			if (e.getSource() == menuItemAbout) {
				// Centres the about window over the frame: x = (frameWidth - dialogWidth) / 2 +
				// frameX. For example, an 800-wide frame at x 100 and a 300-wide dialog give 250 +
				// 100 = 350. y is found the same way.
				core.aboutWindow
						.setLocation(
								(core.mainFrame.getWidth() - core.aboutWindow
										.getWidth())
										/ 2
										+ (int) core.mainFrame.getLocation()
												.getX(),
								(core.mainFrame.getHeight() - core.aboutWindow
										.getHeight())
										/ 2
										+ (int) core.mainFrame.getLocation()
												.getY());
				core.aboutWindow.setVisible(true);
			}
			
			if (e.getSource() == menuItemWeb) {
				// The user must confirm before the browser is launched; an IOException from browse
				// is only printed, so the user sees nothing.
				int opt = JOptionPane.showConfirmDialog(this, "The web page"
						+ " http://www.librarian.example/juno-106"
						+ " will be opened in your default web browser." + " Continue?",
						"Confirm browser launch", JOptionPane.YES_NO_OPTION);
				if (opt == JOptionPane.YES_OPTION) {
					try {
						Desktop.getDesktop().browse(URI.create("http://www.librarian.example/juno-106/"));
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
			
			
			if (e.getSource() == menuItemPreferences) {
				// Same centring formula as for the about window.
				core.optionWindow.setLocation((core.mainFrame.getWidth()
						- core.optionWindow.getWidth())
						/ 2
						+ (int) core.mainFrame.getLocation().getX(),
						(core.mainFrame.getHeight() - core.optionWindow
								.getHeight())
								/ 2
								+ (int) core.mainFrame.getLocation().getY());
				core.optionWindow.setVisible(true);
			}
			if (e.getSource() == menuItemLoadLibrary) {
				core.loadLibraryDialogue();
				return;
			}

			// Unlike the other import paths, a null result is passed on to mergeToActiveLibrary
			// unchanged; only a non-null library gets the display name.
			if (e.getSource() == menuItemMergeLibrary) {
				ExtendedLibrary imported = null;
				imported = core.fileHandler.loadLibraryDialogueMerge();
				if (imported != null) {
					imported.setName("Library file");
				}
				core.mergeWindow.mergeToActiveLibrary(imported);
			}

			if (e.getSource() == menuItemImportTapeBackup) {
				ExtendedLibrary imported = null;
				// A null result ends handling here, so the merge step only ever sees a loaded
				// library.
				imported = core.wavFileImportHandler.importWavDialogue();
				if (imported == null) {
					return;
				}

				core.mergeWindow.mergeToActiveLibrary(imported);
			}

			if (e.getSource() == menuItemTapeDecoder) {
				// The tape window is created on first use and reused afterwards. If its
				// constructor throws IllegalStateException, the message is shown and tapeWindow
				// stays null, so the next selection tries to create it again.
				if (core.tapeWindow == null) {
					try {
						core.tapeWindow = new TapeWindow(core);
					} catch (IllegalStateException ex) {
						JOptionPane.showMessageDialog(core.mainFrame, ex.getMessage());
						return;
					}
				}
				core.tapeWindow.setLocationRelativeTo(core.mainFrame);
				core.tapeWindow.setVisible(true);
			}

			if (e.getSource() == menuItemExportWav) {
				core.exportLibraryToWav();
			}

			if (e.getSource() == menuItemExportSyx) {
				core.exportPatchToSysex();
			}

			// Sysex and .jep imports share the final merge call. A null or empty result returns
			// before naming and merging, and the name tells the merge step where the patches came
			// from.
			if (e.getSource() == menuItemImportSysex
					|| e.getSource() == menuItemImportJep) {
				ExtendedLibrary imported = null;
				if (e.getSource() == menuItemImportSysex) {
					imported = core.binarySysexFileImportHandler
							.importMultipleSysexDialogue();
					if (imported == null || imported.size() == 0) {
						return;
					}
					imported.setName(".syx files");
				}
				if (e.getSource() == menuItemImportJep) {
					imported = core.jepFileImportHandler
							.importMultipleJepDialogue();
					if (imported == null || imported.size() == 0) {
						return;
					}
					imported.setName(".jep files");
				}
				core.mergeWindow.mergeToActiveLibrary(imported);
			}
			if (e.getSource() == menuItemSaveLibraryAs) {
				core.saveLibraryDialogue();
				return;
			}
			if (e.getSource() == menuItemSaveLibrary) {
				core.saveLibrary();
				return;
			}
			if (e.getSource() == menuItemNewLibrary) {
				core.initNewLibrary();
				return;
			}

			if (e.getSource() == menuItemRenameLibrary) {
				String n = core.getLibraryName();
				String s = JOptionPane.showInputDialog(this, "Name of Library",
						n);
				// showInputDialog returns null on cancel. The name is only set when the dialog was
				// not cancelled and the text differs from the current name.
				if (s != null && !s.equals(n)) {
					core.setLibraryName(s);
				}
			}

			if (e.getSource() == menuItemCheckForDuplicates) {
				// A true result stops the duplicate check before anything is counted.
				boolean operationCancelled = core.patchChangesDialogue();

				if (operationCancelled) {
					return;
				}

				int nrofUnique = core.getNrofUniquePatches();
				// Duplicates are the patches beyond the unique ones. For example, 40 patches with
				// 32 unique gives 8 duplicates.
				int nrofDuplicates = core.getLibrarySize() - nrofUnique;
				int option = -1;
				if (nrofUnique < core.getLibrarySize()) {
					option =
							JOptionPane
									.showConfirmDialog(
											null,
											"There are "
													+ nrofDuplicates
													+ " duplicates in the library. Perform renaming?",
											"Naming options",
											JOptionPane.OK_CANCEL_OPTION);
				} else {
					// The return value is ignored here, so option stays -1 and no renaming
					// happens.
					JOptionPane.showConfirmDialog(null,
							"There are no duplicates in the library.",
							"Naming options", JOptionPane.DEFAULT_OPTION);
				}
				// OK_OPTION and YES_OPTION share the value 0, so pressing OK in the OK/Cancel
				// dialog passes this test. Worked example: 32 unique patches gives log10 of 1.505,
				// which ceil turns into 2.
				if (option == JOptionPane.YES_OPTION) {
					// Number of digits needed to number the unique patches
					core.trimForDuplicates((int) Math.ceil(Math
							.log10(nrofUnique)));
				}
			}

			if (e.getSource() == menuItemExit) {
				core.safeExit();
			}
			if (e.getSource() == menuViewScale100) {
				core.setScale(1.0, true);
			}
			if (e.getSource() == menuViewScale125) {
				core.setScale(1.25, true);
			}
			if (e.getSource() == menuViewScale150) {
				core.setScale(1.5, true);
			}
			if (e.getSource() == menuViewScale200) {
				core.setScale(1.75, true);
			}
		}
	}

	/**
	 * Lets code outside the frame switch the Save Library item on or off; the other menu items are
	 * not affected.
	 */
	public void setSaveEnabled(boolean enabled) {
		menuItemSaveLibrary.setEnabled(enabled);
	}

}
