/*
 * Drives the patch list of a started program through its buttons, list keys and dialogs, checking
 * the names shown after each step with names(), and tests the library's ordering and naming rules
 * directly on an ExtendedLibrary. The list test runs as one sequence, so each step starts from the
 * list the step before left.
 */
package j106.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import j106.gui.JunoGui.ComponentId;
import j106.library.ExtendedLibrary;
import j106.library.ExtendedPatch;

import java.awt.event.KeyEvent;

import org.junit.Test;

/**
 * The library list and the library rules it rests on.
 */
public class LibraryListTest extends ProgramTest {

	/**
	 * Selects by name rather than index because the list is kept in name order and indexes shift
	 * after each rename or add; if two patches matched, the last would end up selected.
	 */
	private void select(String name) {
		for (int i = 0; i < core.getLibrarySize(); i++) {
			if (core.getPatchAt(i).getName().equals(name)) {
				core.junoGui.view.setSelectedIndex(i);
			}
		}
	}

	/**
	 * Dispatches the key press straight to the list, so the list's own key handling acts on the
	 * current selection wherever the focus is.
	 */
	private void key(int keyCode) {
		core.junoGui.view.dispatchEvent(new KeyEvent(core.junoGui.view, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
	}

	@Test
	public void newEditRenameDuplicateAndErase() {
		Juno.event(core, ComponentId.k_button_patch_new, 0);
		// A new patch takes the first free name, so a second Init becomes "Init (1)".
		assertEquals("[Init, Init (1)]", names());

		select("Init (1)");
		Juno.answer("type:Bass", "OK");
		Juno.event(core, ComponentId.k_button_patch_name, 0);
		// After the rename, "Bass" sorts before "Init", and the selection follows the renamed
		// patch to index 0.
		assertEquals("[Bass, Init]", names());
		assertEquals(0, core.junoGui.view.getSelectedIndex());

		// An empty name and then the taken name "Init" are both turned down, leaving the list as
		// it was.
		Juno.answer("type:", "OK", "OK");
		Juno.event(core, ComponentId.k_button_patch_name, 0);
		Juno.answer("type:Init", "OK", "OK");
		Juno.event(core, ComponentId.k_button_patch_name, 0);
		assertEquals("[Bass, Init]", names());

		// Edit loads the selected patch, Bass, into the editor; renaming it then changes both the
		// active name and the name field.
		Juno.event(core, ComponentId.k_button_patch_edit, 0);
		assertEquals("Bass", core.getActivePatchName());
		Juno.answer("type:Lead", "OK");
		Juno.event(core, ComponentId.k_button_patch_name, 0);
		assertEquals("Lead", core.getActivePatchName());
		assertEquals("Lead", core.junoGui.patchName.getText());

		Juno.event(core, ComponentId.k_button_patch_duplicate, 0);
		// The duplicate of the active patch Lead is named "Lead (1)" and sorts right after it.
		assertEquals("[Init, Lead, Lead (1)]", names());

		select("Init");
		// Enter loads the selected patch, and Delete removes it.
		key(KeyEvent.VK_ENTER);
		assertEquals("Init", core.getActivePatchName());
		select("Lead (1)");
		key(KeyEvent.VK_DELETE);
		assertEquals("[Init, Lead]", names());

		select("Init");
		// Erase removes the patch only on OK; Cancel and closing the question both keep it.
		Juno.answer("Cancel");
		Juno.event(core, ComponentId.k_button_patch_erase, 0);
		assertEquals("[Init, Lead]", names());
		Juno.answer("close");
		Juno.event(core, ComponentId.k_button_patch_erase, 0);
		assertEquals("[Init, Lead]", names());
		Juno.answer("OK");
		Juno.event(core, ComponentId.k_button_patch_erase, 0);
		assertEquals("[Lead]", names());
		// The leading ">" on the library name appears once the library's list has changed.
		assertEquals(">New Library", core.junoGui.libraryName.getText());
	}

	@Test
	public void saveStoresTheActivePatchAndClearsTheLight() {
		// The slider edit lights the save indicator and enables Save but leaves the library name
		// without ">", since only the active patch changed.
		Juno.event(core, ComponentId.k_sliderVCFcutoff, 40);
		assertTrue(core.junoGui.indicator_patchsave.getValue());
		assertTrue(core.junoGui.button_patch_save.isEnabled());
		assertEquals("New Library", core.junoGui.libraryName.getText());

		// Save writes the edited patch over the only patch, so the size stays 1 and its cutoff is
		// 40; the light goes out and the library name gains ">".
		Juno.event(core, ComponentId.k_button_patch_save, 0);
		assertEquals(1, core.getLibrarySize());
		assertEquals(40, core.getPatchAt(0).getVCFcutoff());
		assertFalse(core.junoGui.indicator_patchsave.getValue());
		assertFalse(core.junoGui.button_patch_save.isEnabled());
		assertEquals(">New Library", core.junoGui.libraryName.getText());
	}

	@Test
	public void librariesKeepPatchesInNameOrderWithUniqueNames() {
		ExtendedLibrary library = new ExtendedLibrary();
		library.addPatch(new ExtendedPatch("brass"));
		library.addPatch(new ExtendedPatch("Bass"));
		library.addPatch(new ExtendedPatch("Organ"));
		// Order ignores case: "brass" comes after "Bass" but before "Organ", where plain character
		// order would put it last.
		assertEquals("Bass", library.getPatch(0).getName());
		assertEquals("brass", library.getPatch(1).getName());

		ExtendedPatch organ = new ExtendedPatch("Organ");
		organ.setLFOrate(99);
		// A patch added under a name already present replaces that patch in place, at index 2, so
		// the size stays 3 and the new LFO rate 99 is kept.
		assertEquals(2, library.addPatch(organ));
		assertEquals(3, library.size());
		assertEquals(99, library.getPatch("Organ").getLFOrate());

		// addPatchClever keeps both copies under new names, Organ (1) and Organ (2); asking a
		// unique name for "Organ (1)" drops its number and gives the next free one, 3.
		library.addPatchClever(new ExtendedPatch("Organ"));
		library.addPatchClever(new ExtendedPatch("Organ"));
		assertEquals("Organ (3)", library.getUniquePatchName("Organ (1)"));
		library.addPatchClever(new ExtendedPatch("Pad (x)"));
		// A bracketed suffix that is not a number is kept as part of the name, and a number is
		// added after it.
		assertEquals("Pad (x) (1)", library.getUniquePatchName("Pad (x)"));
		// duplicatePatch returns the copy's index; "Bass (1)" sorts right after "Bass".
		assertEquals(1, library.duplicatePatch(0));
		assertEquals("Bass (1)", library.getPatch(1).getName());

		ExtendedPatch pwm = new ExtendedPatch("Pwm");
		pwm.setDCOPWM(40);
		// Compared with a default patch, the one set to DCO PWM 40 is expected to give 1 and 40 in
		// the first two entries.
		int[] differences = ExtendedPatch.qualitativeCompare(new ExtendedPatch(), pwm);
		assertEquals(1, differences[0]);
		assertEquals(40, differences[1]);
	}
}
