/*
 * Drives the editor panel through Juno.event and Juno.release on the event thread and checks the
 * SysEx messages printed for the Juno output port, as well as the panel's controls afterwards.
 * setUp selects that port before each test, and Juno.sent keeps only the lines printed for it, in
 * order. last picks the final dump after a run of events. The 24-byte dumps follow the layout F0
 * 41 30 0n pp, 18 parameter bytes, F7.
 */
package j106.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import j106.gui.JunoGui.ComponentId;

import java.awt.event.MouseEvent;
import java.util.List;

import lanvalia.JCustomSlider;

import org.junit.Before;
import org.junit.Test;

/**
 * Editing the active patch with the panel; Undo, Compare and Random.
 */
public class EditorTest extends ProgramTest {

	/**
	 * Kept as text because Juno.sent returns each message as space-separated hex.
	 */
	static final String INIT_DUMP = "F0 41 30 00 00 00 00 00 00 00 7F 00 00 00 00 7F 00 00 00 00 00 2A 1D F7";

	@Before
	public void setUp() throws Exception {
		// Routes edits to the port whose printed lines Juno.sent collects.
		core.setMidiOutPort(Juno.JUNO);
	}

	private String last(List<String> sent) {
		return sent.get(sent.size() - 1);
	}

	@Test
	public void switchesAndButtonsSetTheirBitsAndSendTheDump() {
		List<String> sent = Juno.sent(() -> {
			Juno.event(core, ComponentId.k_button_range_16, 0);
			Juno.event(core, ComponentId.k_button_saw, 0);
			Juno.event(core, ComponentId.k_button_square, 0);
			Juno.event(core, ComponentId.k_button_chorus_II, 0);
			Juno.event(core, ComponentId.k_switchEnvMode, 0);
			Juno.event(core, ComponentId.k_switchPwmSource, 1);
			Juno.event(core, ComponentId.k_switchVcaMode, 1);
			Juno.event(core, ComponentId.k_sliderHPfilter, 2);
		});
		// Each of the eight events changes the patch, so each sends one full dump.
		assertEquals(8, sent.size());
		// range 16, saw, chorus II: 0x11; ENV -, PWM LFO, VCA ENV, HPF 2: 0x0A
		assertEquals("F0 41 30 00 00 00 00 00 00 00 7F 00 00 00 00 7F 00 00 00 00 00 11 0A F7", last(sent));
		assertTrue(core.junoGui.range16.getValue());
		assertFalse(core.junoGui.range8.getValue());
		assertTrue(core.junoGui.chorusII.getValue());

		sent = Juno.sent(() -> {
			Juno.event(core, ComponentId.k_button_range_4, 0);
			Juno.event(core, ComponentId.k_button_chorus_I, 0);
			Juno.event(core, ComponentId.k_button_chorus_I, 0); // already on: nothing sent
			Juno.event(core, ComponentId.k_button_chorus_OFF, 0);
			Juno.event(core, ComponentId.k_button_chorus_OFF, 0);
			Juno.event(core, ComponentId.k_sliderHPfilter, 0);
		});
		// Six events give only four dumps, because pressing a button that is already selected
		// sends nothing.
		assertEquals(4, sent.size());
		assertEquals("F0 41 30 00 00 00 00 00 00 00 7F 00 00 00 00 7F 00 00 00 00 00 34 1A F7", last(sent));
	}

	@Test
	public void eachSliderSetsItsParameter() {
		ComponentId[] sliders = { ComponentId.k_sliderLfoRate, ComponentId.k_sliderLFOdelay, ComponentId.k_sliderDCOLFO,
				ComponentId.k_sliderDCOPWM, ComponentId.k_slidernoiselevel, ComponentId.k_sliderVCFcutoff,
				ComponentId.k_sliderresonance, ComponentId.k_sliderVCFENV, ComponentId.k_sliderVCFLFO, ComponentId.k_sliderVCFKYBD,
				ComponentId.k_sliderVCAlevel, ComponentId.k_sliderattack, ComponentId.k_sliderdecay, ComponentId.k_slidersustain,
				ComponentId.k_sliderrelease, ComponentId.k_slidersublevel };
		List<String> sent = Juno.sent(() -> {
			// Slider i gets value i + 1, so dump bytes 5 to 20 read 01 to 10 hex in slider order,
			// while the two switch bytes keep the Init values 2A 1D.
			for (int i = 0; i < sliders.length; i++) {
				Juno.event(core, sliders[i], i + 1);
			}
		});
		assertEquals("F0 41 30 00 00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 10 2A 1D F7", last(sent));
	}

	@Test
	public void ju06GetsMidiTranslatorMessages() {
		core.setHardware(Core.Hardware.JU_06);
		List<String> sent = Juno.sent(() -> Juno.event(core, ComponentId.k_sliderLfoRate, 64));
		// On JU-06 hardware, a slider move sends one message in another format instead of the
		// 24-byte dump, and Patch Edit sends 24 such messages.
		assertEquals("[F0 41 10 00 00 00 1D 12 03 00 06 00 08 01 6E F7]", sent.toString());
		sent = Juno.sent(() -> Juno.event(core, ComponentId.k_button_patch_edit, 0));
		assertEquals(24, sent.size());
		// the LFO rate of the Init patch, 0
		assertTrue(sent.contains("F0 41 10 00 00 00 1D 12 03 00 06 00 00 00 77 F7"));

		Juno.event(core, ComponentId.k_sliderLfoRate, 64);
		sent = Juno.sent(() -> Juno.event(core, ComponentId.k_button_patch_compare, 0));
		assertEquals(24, sent.size());
		assertTrue(sent.contains("F0 41 10 00 00 00 1D 12 03 00 06 00 00 00 77 F7"));
		sent = Juno.sent(() -> Juno.release(core, ComponentId.k_button_patch_compare));
		// the LFO rate 64 of the edited patch
		assertTrue(sent.contains("F0 41 10 00 00 00 1D 12 03 00 06 00 08 00 6F F7"));
	}

	@Test
	public void aSliderWithANegativeMinimumKeepsItsRange() {
		// A press at y 95, near the bottom, must give the minimum -64, and a drag to y 0 the
		// maximum 63, so both ends of a range below zero stay reachable.
		JCustomSlider slider = new JCustomSlider(ComponentId.k_sliderPitch, null, null, 24, 96, 24, 16, -64, 63, false);
		Juno.onEdt(() -> slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 95, 1, false, MouseEvent.BUTTON1)));
		assertEquals(-64, slider.getValue());
		Juno.onEdt(() -> slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_DRAGGED, 0, 0, 5, 0, 1, false, MouseEvent.BUTTON1)));
		assertEquals(63, slider.getValue());
	}

	@Test
	public void undoCompareAndRandom() {
		// A freshly started program shows the patch as unchanged and has nothing to undo.
		assertFalse(core.junoGui.indicator_patchsave.getValue());
		assertFalse(core.junoGui.button_patch_undo.isEnabled());
		Juno.event(core, ComponentId.k_sliderLfoRate, 10);
		Juno.event(core, ComponentId.k_sliderLFOdelay, 20);
		assertTrue(core.junoGui.indicator_patchsave.getValue());
		assertTrue(core.junoGui.button_patch_undo.isEnabled());

		// While Compare is held, the Init patch is sent and shown, so the LFO rate slider reads 0.
		// On release the edit returns, with dump bytes 5 and 6 at 0A 14, that is 10 and 20.
		List<String> sent = Juno.sent(() -> Juno.event(core, ComponentId.k_button_patch_compare, 0));
		assertEquals("[" + INIT_DUMP + "]", sent.toString());
		assertEquals(0, core.junoGui.sliderLfoRate.getValue());
		sent = Juno.sent(() -> Juno.release(core, ComponentId.k_button_patch_compare));
		assertTrue(last(sent).startsWith("F0 41 30 00 00 0A 14 "));
		assertEquals(10, core.junoGui.sliderLfoRate.getValue());

		// Undo steps back one edit at a time: first the LFO delay goes back to 00, then the LFO
		// rate. That leaves the Init dump, with the save indicator off and Undo disabled.
		sent = Juno.sent(() -> Juno.event(core, ComponentId.k_button_patch_undo, 0));
		assertTrue(last(sent).startsWith("F0 41 30 00 00 0A 00 "));
		sent = Juno.sent(() -> Juno.event(core, ComponentId.k_button_patch_undo, 0));
		assertEquals("[" + INIT_DUMP + "]", sent.toString());
		assertFalse(core.junoGui.indicator_patchsave.getValue());
		assertFalse(core.junoGui.button_patch_undo.isEnabled());

		sent = Juno.sent(() -> {
			// Press and release together send a single random dump, and one Undo returns to Init,
			// so a randomization counts as one step.
			Juno.event(core, ComponentId.k_button_patch_random, 0);
			Juno.release(core, ComponentId.k_button_patch_random);
		});
		assertEquals(1, sent.size());
		assertNotEquals(INIT_DUMP, sent.get(0));
		assertTrue(core.junoGui.indicator_patchsave.getValue());
		sent = Juno.sent(() -> Juno.event(core, ComponentId.k_button_patch_undo, 0));
		assertEquals("[" + INIT_DUMP + "]", sent.toString());
	}
}
