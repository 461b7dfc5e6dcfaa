/*
 * Runs the Library, View, Help and File menus of a started program and checks what each changes:
 * patch names after a duplicate check, window and keyboard widths after a size choice, the About
 * window, and whether exiting can be cancelled. Menus that may wait on a dialog are run on a
 * separate thread so the test can keep watching the windows.
 */
package j106.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import j106.library.ExtendedLibrary;
import j106.library.ExtendedPatch;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JLabel;

import lanvalia.JCustomPanel;

import org.junit.Test;

/**
 * Duplicate check, View > Size, Help and Exit.
 */
public class MenusTest extends ProgramTest {

	@Test
	public void duplicateCheckNumbersIdenticalPatches() {
		// Patches made with the same second argument to ImportExportTest.patch come out of the
		// check as identical: Brass and Copy (1), Bass and Other (2), Pad alone (3).
		ExtendedLibrary library = new ExtendedLibrary("Bank");
		library.addPatch(ImportExportTest.patch("Brass", 1));
		library.addPatch(ImportExportTest.patch("Bass", 2));
		library.addPatch(ImportExportTest.patch("Copy", 1));
		library.addPatch(ImportExportTest.patch("Other", 2));
		library.addPatch(ImportExportTest.patch("Pad", 3));
		core.setLibrary(library);

		// Cancelling the question leaves every name as it was.
		Juno.answer("Cancel");
		Juno.menu(core, "Library", "Duplicate check");
		assertEquals("Bass", core.getPatchAt(0).getName());

		Juno.answer("OK");
		Juno.menu(core, "Library", "Duplicate check");
		// Each group gets a number prefix, counted in the name order of its first member: Bass 0,
		// Brass 1, Pad 2; Pad, which has no copy, is numbered too.
		assertEquals("0 Bass", core.getPatchAt(0).getName());
		assertEquals("0 Other", core.getPatchAt(1).getName());
		assertEquals("1 Brass", core.getPatchAt(2).getName());
		assertEquals("1 Copy", core.getPatchAt(3).getName());
		assertEquals("2 Pad", core.getPatchAt(4).getName());
		assertEquals(">New Library", core.junoGui.libraryName.getText());

		Juno.answer("OK");
		// The Init library's single patch keeps its name.
		core.setLibrary(ExtendedLibrary.getInitLibrary());
		Juno.menu(core, "Library", "Duplicate check");
		assertEquals("Init", core.getPatchAt(0).getName());

		// closing the question about the edited patch cancels the check
		Juno.event(core, JunoGui.ComponentId.k_sliderLfoRate, 10);
		Juno.answer("close");
		// The edited LFO rate makes the check ask first; with that question closed, no dialog is
		// showing a second later and the edit is kept.
		new Thread(() -> Juno.menu(core, "Library", "Duplicate check")).start();
		Juno.pause(1000);
		for (Window w : Window.getWindows()) {
			assertFalse(w instanceof JDialog && w.isShowing());
		}
		assertTrue(core.hasPatchChanged());
	}

	@Test
	public void sizeItemsScaleTheWindow() {
		// Each size scales the default width of 910: Very large 1274 is 1.4 times it, Small 728 is
		// 0.8 and Large 1092 is 1.2; the keyboard scales from 525, giving 735 at 1.4 and 420 at
		// 0.8.
		assertEquals(910, Juno.settledWidth(core.junoGui));
		Juno.menu(core, "View", "Size", "Very large");
		assertEquals(1274, Juno.settledWidth(core.junoGui));
		assertEquals(735, core.midiKeyboard.getWidth());
		assertTrue(core.mainFrame.getWidth() >= 1274);
		Juno.menu(core, "View", "Size", "Small");
		assertEquals(728, Juno.settledWidth(core.junoGui));
		assertEquals(420, core.midiKeyboard.getWidth());
		Juno.menu(core, "View", "Size", "Large");
		assertEquals(1092, Juno.settledWidth(core.junoGui));
	}

	@Test
	public void aboutShowsTheVersionAndWebPageAsksFirst() {
		new Thread(() -> Juno.menu(core, "Help", "About")).start();
		// Waits up to 100 times 50 ms, five seconds, for the About window to show.
		for (int i = 0; i < 100 && !core.aboutWindow.isShowing(); i++) {
			Juno.pause(50);
		}
		JCustomPanel panel = (JCustomPanel) core.aboutWindow.getContentPane().getComponent(0);
		Component first = panel.getComponent(0);
		assertEquals("The Juno-106 Librarian. Build: 3.1.1", ((JLabel) first).getText());
		// A click on the About panel closes the window.
		Juno.onEdt(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
		assertFalse(core.aboutWindow.isShowing());

		// Visit Web page asks before going on, and the answer given is No.
		Juno.answer("No");
		Juno.menu(core, "Help", "Visit Web page");
	}

	@Test
	public void exitAsksAboutUnsavedChangesAndCanBeCancelled() {
		// Adding a patch leaves unsaved changes, so both the window's close and File > Exit ask,
		// and Cancel keeps the window showing with no j106.cfg written.
		core.addPatchClever(new ExtendedPatch("Bass"));
		Juno.answer("Cancel");
		Juno.onEdt(() -> core.mainFrame.dispatchEvent(new WindowEvent(core.mainFrame, WindowEvent.WINDOW_CLOSING)));
		Juno.answer("Cancel");
		Juno.menu(core, "File", "Exit");
		assertTrue(core.mainFrame.isShowing());
		assertFalse(new File("j106.cfg").exists());
	}
}
