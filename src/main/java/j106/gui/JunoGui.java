/*
 * Builds the synthesizer editor panel: a library list, parameter sliders, two-position switches,
 * radio-style buttons with lamps, patch and input buttons, and Core's on-screen keyboard.
 * Everything is placed at fixed coordinates and then scaled together. Every control reports to one
 * shared GuiListener. It turns events into Core calls: parameter changes go to core.controlChange
 * keyed by ControllerId, while the other buttons call library, dump and keyboard operations. The
 * reverse path runs through setPatch and setLibrary, which push patch and library state back into
 * the controls. The range, waveform and chorus lamps double as the stored state the listener
 * consults.
 */
package j106.gui;

import j106.library.ExtendedLibrary;
import j106.library.ExtendedPatch;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import lanvalia.JCustomButton;
import lanvalia.JCustomEvent;
import lanvalia.JCustomIndicator;
import lanvalia.JCustomListener;
import lanvalia.JCustomPanel;
import lanvalia.JCustomSlider;

/**
 * Fixed-layout panel holding every editor control. The constructor uses core.midiKeyboard,
 * core.mainFrame and core.getImage before it returns, so Core must already provide them.
 */
@SuppressWarnings("serial")
public class JunoGui extends JCustomPanel {
	
	/**
	 * Tags each control's events so processEvent can tell the sources apart. The two k_view_
	 * entries have no matching field here; they are expected from the library view, which is
	 * registered with the same listener.
	 */
	public enum ComponentId implements JCustomEvent.SourceId {
		k_button_range_16,
		k_button_range_8,
		k_button_range_4,
		k_button_square,
		k_button_saw,
		k_button_chorus_OFF,
		k_button_chorus_I,
		k_button_chorus_II,
		k_sliderLfoRate,
		k_sliderLFOdelay,
		k_sliderDCOLFO,
		k_sliderDCOPWM,
		k_slidersublevel,
		k_slidernoiselevel,
		k_sliderVCFcutoff,
		k_sliderresonance,
		k_sliderVCFENV,
		k_sliderVCFLFO,
		k_sliderVCFKYBD,
		k_sliderVCAlevel,
		k_sliderattack,
		k_sliderdecay,
		k_slidersustain,
		k_sliderrelease,
		k_sliderHPfilter,
		k_switchPwmSource,
		k_switchEnvMode,
		k_switchVcaMode,
		k_button_patch_new,
		k_button_patch_save,
		k_button_patch_name,
		k_button_patch_duplicate,
		k_button_patch_erase,
		k_view_erase,
		k_button_patch_edit,
		k_button_input_save,
		k_button_input_ignore,
		k_button_keyboard_up,
		k_button_keyboard_down,
		k_button_keyboard_mouse,
		k_button_keyboard_kybd,
		k_button_keyboard_panic,
		k_button_input_dump,
		k_sliderPitch,
		k_sliderMod,
		k_button_patch_undo,
		k_button_patch_compare,
		k_button_patch_random,
		k_view_edit
	}

	/**
	 * Identifies the patch parameters passed to Core.controlChange.
	 */
	public enum ControllerId {
		/**
		 * The three range buttons share k_button_range and the three chorus buttons share
		 * k_button_chorus. The chosen option travels as the value: 16, 8 or 4 for range, and 0, 1
		 * or 2 for chorus.
		 */
		k_button_range,
		k_button_square,
		k_button_saw,
		k_button_chorus,
		k_sliderLfoRate,
		k_sliderLFOdelay,
		k_sliderDCOLFO,
		k_sliderDCOPWM,
		k_slidersublevel,
		k_slidernoiselevel,
		k_sliderVCFcutoff,
		k_sliderresonance,
		k_sliderVCFENV,
		k_sliderVCFLFO,
		k_sliderVCFKYBD,
		k_sliderVCAlevel,
		k_sliderattack,
		k_sliderdecay,
		k_slidersustain,
		k_sliderrelease,
		k_sliderHPfilter,
		k_switchPwmSource,
		k_switchEnvMode,
		k_switchVcaMode,
		k_controlUndefined
	}
	
	// === Members ===========================================================
	Core core;
	
	/**
	 * Library list at the left. Its selected index drives the name, duplicate, erase and edit
	 * actions, and -1 there means nothing is selected.
	 */
	LibraryView view;
	
	// Switch indicators
	JCustomIndicator range16;
	JCustomIndicator range8;
	JCustomIndicator range4;
	JCustomIndicator square;
	JCustomIndicator saw;
	JCustomIndicator chorusI;
	JCustomIndicator chorusII;

	// Switches
	JCustomButton button_range_16;
	JCustomButton button_range_8;
	JCustomButton button_range_4;
	JCustomButton button_square;
	JCustomButton button_saw;
	JCustomButton button_chorus_OFF;
	JCustomButton button_chorus_I;
	JCustomButton button_chorus_II;
	
	// Sliders
	JCustomSlider sliderLfoRate;
	JCustomSlider sliderLFOdelay;
	JCustomSlider sliderDCOLFO;
	JCustomSlider sliderDCOPWM;
	JCustomSlider slidersublevel;
	JCustomSlider slidernoiselevel;
	JCustomSlider sliderVCFcutoff;
	JCustomSlider sliderresonance;
	JCustomSlider sliderVCFENV;
	JCustomSlider sliderVCFLFO;
	JCustomSlider sliderVCFKYBD;
	JCustomSlider sliderVCAlevel;
	JCustomSlider sliderattack;
	JCustomSlider sliderdecay;
	JCustomSlider slidersustain;
	JCustomSlider sliderrelease;
	JCustomSlider sliderHPfilter;
	JCustomSlider sliderPitch;
	JCustomSlider sliderMod;
	
	// Swtiches w/ handles
	JCustomSlider switchPwmSource;
	JCustomSlider switchEnvMode;
	JCustomSlider switchVcaMode;

	// Buttons
	JCustomButton button_patch_new;
	JCustomButton button_patch_save;
	JCustomButton button_patch_name;
	JCustomButton button_patch_duplicate;
	JCustomButton button_patch_erase;
	JCustomButton button_patch_edit;
	JCustomButton button_input_save;
	JCustomButton button_input_ignore;
	JCustomButton button_keyboard_up;
	JCustomButton button_keyboard_down;
	JCustomButton button_keyboard_mouse;
	JCustomButton button_keyboard_kybd;
	JCustomButton button_keyboard_panic;
	JCustomButton button_input_dump;
	JCustomButton button_patch_undo;
	JCustomButton button_patch_compare;
	JCustomButton button_patch_random;
	
	
	// Indicators
	JCustomIndicator indicator_patchsave;
	JCustomIndicator indicator_dump;
	JCustomIndicator indicator_manual;
	JCustomIndicator indicator_received;
	JCustomIndicator indicator_kybd;
	JCustomIndicator indicator_mouse;

	/**
	 * Current absolute scale factor. setScale divides the requested scale by it so each call
	 * applies only the change; for example, going from 1.25 to 1.5 scales the children by 1.2.
	 */
	private double scale = 1.0;
	/**
	 * Font point sizes for the name labels, the received-name field and the library view. setScale
	 * picks one from the absolute scale.
	 */
	private int fontSize100 = 11;
	private int fontSize125 = 13;
	private int fontSize150 = 17;
	private int fontSize200 = 20;
	
	/**
	 * Editable only while dump mode or external mode is on. It shows the placeholder "-------"
	 * whenever the received patch is cleared, and its text becomes the received patch's name on
	 * save or on ignore outside manual mode.
	 */
	JTextField receivedPatchName;
	JLabel patchName;
	JLabel libraryName;
	JLabel controlValue;
	
	/**
	 * Vertical shift added to the y coordinate of every editor, input and keyboard control. The
	 * library view, the label row and the top row of patch buttons are placed without it.
	 */
	int yOffsetEditor = 39;
	
	// === Constructor(s) ====================================================
	GuiListener g = new GuiListener();
	/**
	 * Focus traversal policy for the whole frame, filled at the end of the constructor with the
	 * controls that should take keyboard focus.
	 */
	FocusTracer cf;
	
	/**
	 * Constructor
	 */
	public JunoGui(Core aCore) {
		// Field initializers such as g and randomizeTimer run before this body, while core is
		// still null. This works because both read core only when an event or tick arrives. The
		// panel is hidden here, and nothing in the constructor shows it again.
		super(910, 600);
		setVisible(false);
		core = aCore;
		
		// Setup font and fill in patch name / patch library
		Font f = new Font("Monospaced", Font.BOLD, fontSize100);
		// Starts disabled with the placeholder text. The disabled text colour is the darker red,
		// so the field looks dimmed until dump or external mode enables it.
		receivedPatchName = new JTextField("");
		receivedPatchName.setText("-------");
		receivedPatchName.setEnabled(false);
		receivedPatchName.setFont(f);
		receivedPatchName.setOpaque(false);
		receivedPatchName.setBorder(new EmptyBorder(0,0,0,0));
		receivedPatchName.setForeground(new Color(204, 0, 17));
		receivedPatchName.setDisabledTextColor(new Color(100, 0, 17));
		receivedPatchName.setSelectionColor(new Color(204, 0, 17));
		receivedPatchName.setSelectedTextColor(new Color(0, 0, 0));
		add(receivedPatchName, 12, 377 + yOffsetEditor, 104, 16);

		// Load Images
		Image btnGreyNormal = core.getImage("button_grey.png");
		Image btnGreyActive = core.getImage("button_grey_active.png");
		Image btnGreyDisabled = core.getImage("button_grey_disabled.png");
		Image btnOrangeNormal = core.getImage("button_orange.png");
		Image btnOrangeActive = core.getImage("button_orange_active.png");
		Image btnOrangeDisabled = core.getImage("button_orange_disabled.png");
		Image btnBlueNormal = core.getImage("button_blue.png");
		Image btnBlueActive = core.getImage("button_blue_active.png");
		Image btnBlueDisabled = core.getImage("button_blue_disabled.png");
		
		Image sBtnOrangeNormal = core.getImage("small_button_orange.png");
		Image sBtnOrangeActive = core.getImage("small_button_orange_active.png");
		Image sBtnOrangeDisabled = core.getImage("small_button_orange_disabled.png");
		Image sBtnGreyNormal = core.getImage("small_button_grey.png");
		Image sBtnGreyActive = core.getImage("small_button_grey_active.png");
		Image sBtnGreyDisabled = core.getImage("small_button_grey_disabled.png");
		
		Image sliderHandleNormal = core.getImage("slider_handle.png");
		Image sliderHandleDisabled = core.getImage("slider_handle_disabled.png");
		Image switchHandleNormal = core.getImage("switch_handle.png");
		Image switchHandleDisabled = core.getImage("switch_handle_disabled.png");
		Image midi = core.getImage("midi.png");
		Image pitchBendHandle = core.getImage("pbend_handle.png");
		
		Image indicatorOn = core.getImage("light_on.png");
		Image indicatorOff = core.getImage("light_off.png");
		
		// set background
		setBackground(core.getImage("bg_2.png"));
		setOverlay(core.getImage("bg_hires_layer.png"));
		
		// Add Midi
		core.midiKeyboard.setBackground(midi);
		// The keyboard component belongs to Core and is only positioned here. setScale later
		// scales it together with the panel.
		add(core.midiKeyboard, 280, 381 + yOffsetEditor);
		
		// Add Library View
		view = new LibraryView(core.getImage("listview.png"), core.getImage("library_slider.png"), 
				               core.getImage("library_button_up.png"), core.getImage("library_button_down.png"),
				               172, 248, 16, 16, fontSize100);
		// The view is built with the base font size 11; setScale later hands it the font size
		// chosen for the new scale.
		add(view, 8, 105);
		
		// Add Midi Pitch Bend & Modulation
		sliderPitch = new JCustomSlider(ComponentId.k_sliderPitch, pitchBendHandle,
				pitchBendHandle, 12, 56, 12, 12, 0, 127, false);
		// Pitch bend spans 0 to 127, is elastic around 63 and also starts at 63. Key and
		// mouse-wheel input are switched off for both wheels, and both are later made unfocusable.
		sliderPitch.setElastic(true, 63);
		sliderPitch.setKeyEnabled(false);
		sliderPitch.setMouseWheelEnabled(false);
		sliderPitch.setValue(63);
		sliderMod = new JCustomSlider(ComponentId.k_sliderMod, pitchBendHandle,
				pitchBendHandle, 12, 56, 12, 12, 0, 127, false);
		// Modulation uses the same range but is elastic around 0 and is given no explicit start
		// value here.
		sliderMod.setElastic(true, 0);
		sliderMod.setKeyEnabled(false);
		sliderMod.setMouseWheelEnabled(false);
		add(sliderMod, 252, 381 + yOffsetEditor);
		add(sliderPitch, 220, 381 + yOffsetEditor);
		
		// Add sliders
		sliderLfoRate = new JCustomSlider(ComponentId.k_sliderLfoRate, sliderHandleNormal,
				sliderHandleDisabled, 24, 96, 24, 16, 0, 127, false);
		sliderLFOdelay = new JCustomSlider(ComponentId.k_sliderLFOdelay, sliderHandleNormal,
				sliderHandleDisabled, 24, 96, 24, 16, 0, 127, false);
		sliderDCOLFO = new JCustomSlider(ComponentId.k_sliderDCOLFO, sliderHandleNormal,
				sliderHandleDisabled, 24, 96, 24, 16, 0, 127, false);
		sliderDCOPWM = new JCustomSlider(ComponentId.k_sliderDCOPWM, sliderHandleNormal,
				sliderHandleDisabled, 24, 96, 24, 16, 0, 127, false);
		slidersublevel = new JCustomSlider(ComponentId.k_slidersublevel, sliderHandleNormal,
				sliderHandleDisabled, 24, 96, 24, 16, 0, 127, false);
		slidernoiselevel = new JCustomSlider(ComponentId.k_slidernoiselevel, sliderHandleNormal,
				sliderHandleDisabled, 24, 96, 24, 16, 0, 127, false);
		// Unlike the other parameter sliders, the high-pass filter spans only 0 to 3. It shares
		// the final true flag with the three 0-to-1 switches below.
		sliderHPfilter = new JCustomSlider(ComponentId.k_sliderHPfilter, sliderHandleNormal,
				sliderHandleDisabled, 24, 96, 24, 16, 0, 3, true);
		sliderVCFcutoff = new JCustomSlider(ComponentId.k_sliderVCFcutoff, sliderHandleNormal,
				sliderHandleDisabled, 24, 96, 24, 16, 0, 127, false);
		sliderresonance = new JCustomSlider(ComponentId.k_sliderresonance, sliderHandleNormal,
				sliderHandleDisabled, 24, 96, 24, 16, 0, 127, false);
		sliderVCFENV = new JCustomSlider(ComponentId.k_sliderVCFENV, sliderHandleNormal,
				sliderHandleDisabled, 24, 96, 24, 16, 0, 127, false);
		sliderVCFLFO = new JCustomSlider(ComponentId.k_sliderVCFLFO, sliderHandleNormal,
				sliderHandleDisabled, 24, 96, 24, 16, 0, 127, false);
		sliderVCFKYBD = new JCustomSlider(ComponentId.k_sliderVCFKYBD, sliderHandleNormal,
				sliderHandleDisabled, 24, 96, 24, 16, 0, 127, false);
		sliderVCAlevel = new JCustomSlider(ComponentId.k_sliderVCAlevel, sliderHandleNormal,
				sliderHandleDisabled, 24, 96, 24, 16, 0, 127, false);
		sliderattack = new JCustomSlider(ComponentId.k_sliderattack, sliderHandleNormal,
				sliderHandleDisabled, 24, 96, 24, 16, 0, 127, false);
		sliderdecay = new JCustomSlider(ComponentId.k_sliderdecay, sliderHandleNormal,
				sliderHandleDisabled, 24, 96, 24, 16, 0, 127, false);
		slidersustain = new JCustomSlider(ComponentId.k_slidersustain, sliderHandleNormal,
				sliderHandleDisabled, 24, 96, 24, 16, 0, 127, false);
		sliderrelease = new JCustomSlider(ComponentId.k_sliderrelease, sliderHandleNormal,
				sliderHandleDisabled, 24, 96, 24, 16, 0, 127, false);
		
		
		// Add switches
		//TODO: default value if setEnabled actually disables the slider
		switchPwmSource = new JCustomSlider(ComponentId.k_switchPwmSource, switchHandleNormal,
				switchHandleDisabled, 16, 32, 16, 16, 0, 1, true);
		// Each switch is a two-position slider with range 0 to 1. This matches the 0 or 1 that
		// setPatch sets and that processEvent forwards unchanged to Core.
		switchEnvMode = new JCustomSlider(ComponentId.k_switchEnvMode, switchHandleNormal,
				switchHandleDisabled, 16, 32, 16, 16, 0, 1, true);
		switchVcaMode = new JCustomSlider(ComponentId.k_switchVcaMode, switchHandleNormal,
				switchHandleDisabled, 16, 32, 16, 16, 0, 1, true);
		
		// Place sliders
		add(sliderLfoRate, 208, 53 + yOffsetEditor);
		add(sliderLFOdelay, 236, 53 + yOffsetEditor);
		add(sliderDCOLFO, 408, 53 + yOffsetEditor);
		add(sliderDCOPWM, 436, 53 + yOffsetEditor);
		add(slidersublevel, 596, 53 + yOffsetEditor);
		add(slidernoiselevel, 624, 53 + yOffsetEditor);
		add(sliderHPfilter, 688, 53 + yOffsetEditor);
		add(sliderVCFcutoff, 204, 213 + yOffsetEditor);
		add(sliderresonance, 232, 213 + yOffsetEditor);
		add(sliderVCFENV, 312, 213 + yOffsetEditor);
		add(sliderVCFLFO, 340, 213 + yOffsetEditor);
		add(sliderVCFKYBD, 368, 213 + yOffsetEditor);
		add(sliderVCAlevel, 456, 213 + yOffsetEditor);
		add(sliderattack, 508, 213 + yOffsetEditor);
		add(sliderdecay, 536, 213 + yOffsetEditor);
		add(slidersustain, 564, 213 + yOffsetEditor);
		add(sliderrelease, 592, 213 + yOffsetEditor);
		add(switchPwmSource, 480, 85 + yOffsetEditor);
		add(switchEnvMode, 276, 245 + yOffsetEditor);
		add(switchVcaMode, 420, 245 + yOffsetEditor);
		
		
		// Add buttons (main)
		//TODO: default value if setEnabled actually disables the button
		button_range_16 = new JCustomButton(ComponentId.k_button_range_16,
				btnGreyNormal, btnGreyActive, btnGreyDisabled, 28, 20);
		button_range_8 = new JCustomButton(ComponentId.k_button_range_8,
				btnGreyNormal, btnGreyActive, btnGreyDisabled, 28, 20);
		button_range_4 = new JCustomButton(ComponentId.k_button_range_4,
				btnGreyNormal, btnGreyActive, btnGreyDisabled, 28, 20);
		button_square = new JCustomButton(ComponentId.k_button_square,
				btnGreyNormal, btnGreyActive, btnGreyDisabled, 28, 20);
		button_saw = new JCustomButton(ComponentId.k_button_saw,
				btnGreyNormal, btnGreyActive, btnGreyDisabled, 28, 20);
		button_chorus_OFF = new JCustomButton(ComponentId.k_button_chorus_OFF,
				btnGreyNormal, btnGreyActive, btnGreyDisabled, 28, 20);
		button_chorus_I = new JCustomButton(ComponentId.k_button_chorus_I,
				btnOrangeNormal, btnOrangeActive, btnOrangeDisabled, 28, 20);
		button_chorus_II = new JCustomButton(ComponentId.k_button_chorus_II,
				btnOrangeNormal, btnOrangeActive, btnOrangeDisabled, 28, 20);
		// Buttons (Patch Editor Main Area)
		button_patch_new = new JCustomButton(ComponentId.k_button_patch_new,
				btnGreyNormal, btnGreyActive, btnGreyDisabled, 28, 20);
		// Save, undo, compare and random use the small button images and sit in the top row beside
		// the patch name, without the yOffsetEditor shift.
		button_patch_save = new JCustomButton(ComponentId.k_button_patch_save,
				sBtnOrangeNormal, sBtnOrangeActive, sBtnOrangeDisabled, 20, 16);
		button_patch_undo = new JCustomButton(ComponentId.k_button_patch_undo,
				sBtnGreyNormal, sBtnGreyActive, sBtnGreyDisabled, 20, 16);
		button_patch_compare = new JCustomButton(ComponentId.k_button_patch_compare,
				sBtnGreyNormal, sBtnGreyActive, sBtnGreyDisabled, 20, 16);
		button_patch_random = new JCustomButton(ComponentId.k_button_patch_random,
				sBtnGreyNormal, sBtnGreyActive, sBtnGreyDisabled, 20, 16);
		button_patch_name = new JCustomButton(ComponentId.k_button_patch_name,
				btnGreyNormal, btnGreyActive, btnGreyDisabled, 28, 20);
		button_patch_duplicate = new JCustomButton(ComponentId.k_button_patch_duplicate,
				btnGreyNormal, btnGreyActive, btnGreyDisabled, 28, 20);
		button_patch_erase = new JCustomButton(ComponentId.k_button_patch_erase,
				btnGreyNormal, btnGreyActive, btnGreyDisabled, 28, 20);
		button_patch_edit = new JCustomButton(ComponentId.k_button_patch_edit,
				btnBlueNormal, btnBlueActive, btnBlueDisabled, 28, 20);
		// (Input)
		button_input_save = new JCustomButton(ComponentId.k_button_input_save,
				sBtnOrangeNormal, sBtnOrangeActive, sBtnOrangeDisabled, 20, 16);
		button_input_ignore = new JCustomButton(ComponentId.k_button_input_ignore,
				sBtnGreyNormal, sBtnGreyActive, sBtnGreyDisabled, 20, 16);
		button_input_dump = new JCustomButton(ComponentId.k_button_input_dump,
				btnGreyNormal, btnGreyActive, btnGreyDisabled, 28, 20);
		// (Keyboard Controls)
		button_keyboard_up = new JCustomButton(ComponentId.k_button_keyboard_up,
				btnGreyNormal, btnGreyActive, btnGreyDisabled, 28, 20);
		button_keyboard_down = new JCustomButton(ComponentId.k_button_keyboard_down,
				btnGreyNormal, btnGreyActive, btnGreyDisabled, 28, 20);
		button_keyboard_mouse = new JCustomButton(ComponentId.k_button_keyboard_mouse,
				btnGreyNormal, btnGreyActive, btnGreyDisabled, 28, 20);
		button_keyboard_kybd = new JCustomButton(ComponentId.k_button_keyboard_kybd,
				btnGreyNormal, btnGreyActive, btnGreyDisabled, 28, 20);
		button_keyboard_panic = new JCustomButton(ComponentId.k_button_keyboard_panic,
				btnBlueNormal, btnBlueActive, btnBlueDisabled, 28, 20);
		
		// Place buttons
		add(button_patch_save, 396, 20);
		add(button_patch_undo, 440, 20);
		add(button_patch_compare, 484, 20);
		add(button_patch_random, 548, 20);
		add(button_patch_edit, 8, 41 + yOffsetEditor);
		add(button_patch_new, 44, 41 + yOffsetEditor);
		add(button_patch_name, 80, 41 + yOffsetEditor);
		add(button_patch_duplicate, 116, 41 + yOffsetEditor);
		add(button_patch_erase, 152, 41 + yOffsetEditor);
		add(button_input_save, 128, 377 + yOffsetEditor);
		add(button_input_ignore, 160, 377 + yOffsetEditor);
		add(button_input_dump, 8, 417 + yOffsetEditor);
		add(button_keyboard_down, 396, 353 + yOffsetEditor);
		add(button_keyboard_up, 432, 353 + yOffsetEditor);
		add(button_keyboard_mouse, 532, 353 + yOffsetEditor);
		add(button_keyboard_kybd, 568, 353 + yOffsetEditor);
		add(button_keyboard_panic, 664, 353 + yOffsetEditor);
		add(button_range_16, 300, 89 + yOffsetEditor);
		add(button_range_8, 328, 89 + yOffsetEditor);
		add(button_range_4, 356, 89 + yOffsetEditor);
		add(button_square, 516, 89 + yOffsetEditor);
		add(button_saw, 544, 89 + yOffsetEditor);
		add(button_chorus_OFF, 640, 245 + yOffsetEditor);
		add(button_chorus_I, 668, 245 + yOffsetEditor);
		add(button_chorus_II, 696, 245 + yOffsetEditor);
		
		// disable certain buttons
		button_input_save.setEnabled(false);
		// Save and ignore start disabled because no received patch exists yet. processEvent
		// disables both again every time it clears the received patch.
		button_input_ignore.setEnabled(false);
		
		// Add Indicators
		range16 = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		range8 = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		range4 = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		square = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		saw = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		chorusI = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		chorusII = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		indicator_dump = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		indicator_manual = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		indicator_received = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		indicator_kybd = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		indicator_mouse = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		indicator_patchsave = new JCustomIndicator(indicatorOn, indicatorOff, 12, 12);
		
		// Place Indicators
		add(range16, 308, 73 + yOffsetEditor);
		add(range8, 336, 73 + yOffsetEditor);
		add(range4, 364, 73 + yOffsetEditor);
		add(square, 524, 73 + yOffsetEditor);
		add(saw, 552, 73 + yOffsetEditor);
		add(chorusI, 676, 229 + yOffsetEditor);
		add(chorusII, 704, 229 + yOffsetEditor);
		add(indicator_dump, 6, 401 + yOffsetEditor);
		add(indicator_manual, 74, 401 + yOffsetEditor);
		add(indicator_received, 6, 361 + yOffsetEditor);
		add(indicator_kybd, 576, 337 + yOffsetEditor);
		add(indicator_mouse, 540, 337 + yOffsetEditor);
		add(indicator_patchsave, 376, 4);
		
		// Set Indicators
		indicator_dump.setValue(core.inputDumpMode);
		// The dump and manual lamps start from Core's flags. The received lamp starts off, since
		// nothing has arrived yet.
		indicator_manual.setValue(core.manualMode);
		indicator_received.setValue(false);
		
		// add Patch Label
		patchName = new JLabel();
		patchName.setFont(f);
		patchName.setForeground(new Color(204, 0, 17));
		patchName.setOpaque(false);
		add(patchName, 196, 20, 186, 16);
		// A double click on the patch name selects and scrolls to the active patch in the library.
		// This happens only outside manual mode, and only when getIndexOfActivePatch returns an
		// index above -1.
		patchName.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (!core.manualMode && e.getClickCount() > 1) {
					int index = core.getIndexOfActivePatch();
					if (index >-1) {
						view.setSelectedIndex(index);
						view.ensureIndexIsVisble(index);
					}
				}
			}
		});
		
		// add Library Label
		libraryName = new JLabel();
		libraryName.setFont(f);
		libraryName.setForeground(new Color(204, 0, 17));
		libraryName.setOpaque(false);
		add(libraryName, 12, 20, 164, 16);
		
		// set the gui's scaling and resize
		setScale(1.25, false);
		// With scale still at 1.0, the first call scales every child, label, view and keyboard by
		// 1.25 but leaves the panel size alone. This second call has a relative factor of 1.25 /
		// 1.25 = 1.0, so it resizes the panel by 1.0 and reapplies the 13-point font without
		// scaling anything further.
		setScale(1.25, true);
		
		repaint();
		
		// register listeners
		sliderPitch.addGuiListener(g);
		// One shared listener serves every control, so processEvent must have a case for each
		// ComponentId that should react. Ids without a case reach the default branch and do
		// nothing.
		sliderMod.addGuiListener(g);
		button_range_16.addGuiListener(g);
		button_range_8.addGuiListener(g);
		button_range_4.addGuiListener(g);
		button_square.addGuiListener(g);
		button_saw.addGuiListener(g);
		button_chorus_OFF.addGuiListener(g);
		button_chorus_I.addGuiListener(g);
		button_chorus_II.addGuiListener(g);
		sliderLfoRate.addGuiListener(g);
		sliderLFOdelay.addGuiListener(g);
		sliderDCOLFO.addGuiListener(g);
		sliderDCOPWM.addGuiListener(g);
		slidersublevel.addGuiListener(g);
		slidernoiselevel.addGuiListener(g);
		sliderHPfilter.addGuiListener(g);
		sliderVCFcutoff.addGuiListener(g);
		sliderresonance.addGuiListener(g);
		sliderVCFENV.addGuiListener(g);
		sliderVCFLFO.addGuiListener(g);
		sliderVCFKYBD.addGuiListener(g);
		sliderVCAlevel.addGuiListener(g);
		sliderattack.addGuiListener(g);
		sliderdecay.addGuiListener(g);
		slidersustain.addGuiListener(g);
		sliderrelease.addGuiListener(g);
		switchPwmSource.addGuiListener(g);
		switchEnvMode.addGuiListener(g);
		switchVcaMode.addGuiListener(g);
		button_patch_new.addGuiListener(g);
		button_patch_save.addGuiListener(g);
		button_patch_name.addGuiListener(g);
		button_patch_duplicate.addGuiListener(g);
		button_patch_erase.addGuiListener(g);
		button_patch_edit.addGuiListener(g);
		button_input_save.addGuiListener(g);
		button_input_ignore.addGuiListener(g);
		button_input_dump.addGuiListener(g);
		button_keyboard_up.addGuiListener(g);
		button_keyboard_down.addGuiListener(g);
		button_keyboard_mouse.addGuiListener(g);
		button_keyboard_kybd.addGuiListener(g);
		button_keyboard_panic.addGuiListener(g);
		button_patch_undo.addGuiListener(g);
		button_patch_compare.addGuiListener(g);
		button_patch_random.addGuiListener(g);
		view.addGuiListener(g);
		
		// patch, input and keyboard buttons as well as pitch and modulation take no focus
		button_input_save.setFocusable(false);
		// These buttons and the two wheels refuse focus, so clicking them does not move focus away
		// from a control of the cycle below. Those controls carry the key listener that feeds the
		// keyboard.
		button_input_ignore.setFocusable(false);
		button_input_dump.setFocusable(false);
		button_keyboard_up.setFocusable(false);
		button_keyboard_down.setFocusable(false);
		button_keyboard_mouse.setFocusable(false);
		button_keyboard_kybd.setFocusable(false);
		button_keyboard_panic.setFocusable(false);
		button_patch_undo.setFocusable(false);
		button_patch_compare.setFocusable(false);
		button_patch_random.setFocusable(false);
		
		button_patch_new.setFocusable(false);
		button_patch_save.setFocusable(false);
		button_patch_name.setFocusable(false);
		button_patch_duplicate.setFocusable(false);
		button_patch_erase.setFocusable(false);
		button_patch_edit.setFocusable(false);
		
		sliderMod.setFocusable(false);
		sliderPitch.setFocusable(false);
		
		// The library view is made focusable explicitly and is the first entry of the focus cycle.
		view.setFocusable(true);
		
		// create focus cycle
		cf = new FocusTracer();
		// Controls are added section by section in panel order: view, LFO, range, DCO, PWM switch,
		// waveforms, levels, high-pass, VCF, VCA, envelope and chorus. Only the controls in this
		// list receive the keyboard's key listener in the loop below.
		cf.addTo(view);
		cf.addTo(sliderLfoRate);
		cf.addTo(sliderLFOdelay);
		
		cf.addTo(button_range_16);
		cf.addTo(button_range_8);
		cf.addTo(button_range_4);
		
		cf.addTo(sliderDCOLFO);
		cf.addTo(sliderDCOPWM);
		
		cf.addTo(switchPwmSource);

		cf.addTo(button_square);
		cf.addTo(button_saw);
		
		cf.addTo(slidersublevel);
		cf.addTo(slidernoiselevel);
		
		cf.addTo(sliderHPfilter);
		
		cf.addTo(sliderVCFcutoff);
		cf.addTo(sliderresonance);
		
		cf.addTo(switchEnvMode);
		cf.addTo(sliderVCFENV);
		cf.addTo(sliderVCFLFO);
		cf.addTo(sliderVCFKYBD);
		
		cf.addTo(switchVcaMode);
		cf.addTo(sliderVCAlevel);
		
		cf.addTo(sliderattack);
		cf.addTo(sliderdecay);
		cf.addTo(slidersustain);
		cf.addTo(sliderrelease);
		
		cf.addTo(button_chorus_OFF);
		cf.addTo(button_chorus_I);
		cf.addTo(button_chorus_II);
		
		// let the controls of the focus cycle forward key events to the keyboard
		for (Component component: cf.getComponentList()) {
			component.addKeyListener(core.midiKeyboard.getKeyListener());
		}
		
		// The policy is installed on mainFrame, so the frame must exist by the time this
		// constructor runs.
		core.mainFrame.setFocusTraversalPolicy(cf);
		
		// Start with an empty patch
		setPatch(new ExtendedPatch());
	}

	// === Methods ===========================================================
	public void setScale(double aScale, boolean scaleGui) {
		// Works in relative terms: children, labels, view and keyboard are multiplied by aScale
		// divided by the previous scale, so a repeated call with the same value leaves sizes as
		// they are. The panel itself is resized only when scaleGui is true. Every position and
		// size is truncated to int after multiplying.
		double relativeScale = aScale/this.scale;
		scale = aScale;
		Rectangle r = getBounds();
		// Both setSize and setBounds apply the same factor; setBounds also places the panel at the
		// origin.
		if (scaleGui) {
			setSize((int)(this.getWidth()*relativeScale), (int) (this.getHeight()*relativeScale));
			setBounds(0, 0, (int) (r.getWidth()*relativeScale), (int) (r.getHeight()*relativeScale)); 
		}
		// Only JCustomSlider, JCustomButton and JCustomIndicator children are scaled by this loop.
		// The two labels and the text field are rescaled by hand below.
		for(Component c:getComponents()) {
			if (c instanceof JCustomSlider) {
				((JCustomSlider) c).scale(relativeScale);
			}
			if (c instanceof JCustomButton) {
				((JCustomButton) c).scale(relativeScale);
			}
			if (c instanceof JCustomIndicator) {
				((JCustomIndicator) c).scale(relativeScale);
			}
		}
		// The font is picked by exact double comparison: 1.25 gives 13, 1.50 gives 17 and 1.75
		// gives 20. Any other scale, including 1.0 or 2.0, falls back to 11.
		int fontSize = fontSize100;
		if (scale == 1.25) {
			fontSize = fontSize125;
		}else if(scale == 1.50) {
			fontSize = fontSize150;
		}else if(scale == 1.75) {
			fontSize = fontSize200;
		}
		Font f = new Font("Monospaced", Font.BOLD, fontSize);
		patchName.setFont(f);
		// Each label keeps its place by scaling x, y, width and height by the same factor. At
		// factor 1.25, an x of 196 with width 186 becomes 245 with width 232, the fraction of
		// 232.5 being dropped.
		r = patchName.getBounds();
		patchName.setBounds((int)(r.getX()*relativeScale), (int)(r.getY()*relativeScale), (int)(r.getWidth()*relativeScale), (int)(r.getHeight()*relativeScale));
		libraryName.setFont(f);
		r = libraryName.getBounds();
		libraryName.setBounds((int)(r.getX()*relativeScale), (int)(r.getY()*relativeScale), (int)(r.getWidth()*relativeScale), (int)(r.getHeight()*relativeScale));
		receivedPatchName.setFont(f);
		r = receivedPatchName.getBounds();
		receivedPatchName.setBounds((int)(r.getX()*relativeScale), (int)(r.getY()*relativeScale), (int)(r.getWidth()*relativeScale), (int)(r.getHeight()*relativeScale));
		view.scale(relativeScale, fontSize);
		core.midiKeyboard.scale(relativeScale);
	}
	
	/**
	 * The view receives the library first, so the selected index refers to the new entries; then
	 * the label shows the library's name.
	 */
	public void setLibrary(ExtendedLibrary l, int selected) {
		view.setLibrary(l);
		view.setSelectedIndex(selected);
		libraryName.setText(l.getName());
	}
	
	/**
	 * Supposed to be executed when switching to external mode.
	 */
	public void setExternalMode() {
		// Locks the editor for external control. With b false, every parameter control, the patch
		// buttons, the dump button and the view are disabled. Ignore is enabled through !b as the
		// way back, because its handler calls core.exitManualMode while manualMode is set. Pitch,
		// modulation, the keyboard buttons, undo, compare and random keep their current state.
		boolean b = false;
		receivedPatchName.setText("External");
		receivedPatchName.setEnabled(true);
		// Setting manualMode here also makes the patch-name double click do nothing until manual
		// mode is cleared.
		core.manualMode = true;
		indicator_manual.setValue(true);
		indicator_received.setValue(false);
		indicator_patchsave.setValue(false);
		// TODO: disable all units that can not be adjusted from remote
		button_range_16.setEnabled(b);
		button_range_8.setEnabled(b);
		button_range_4.setEnabled(b);
		button_square.setEnabled(b);
		button_saw.setEnabled(b);
		button_chorus_OFF.setEnabled(b);
		button_chorus_I.setEnabled(b);
		button_chorus_II.setEnabled(b);
		sliderLfoRate.setEnabled(b);
		sliderLFOdelay.setEnabled(b);
		sliderDCOLFO.setEnabled(b);
		sliderDCOPWM.setEnabled(b);
		slidersublevel.setEnabled(b);
		slidernoiselevel.setEnabled(b);
		sliderHPfilter.setEnabled(b);
		sliderVCFcutoff.setEnabled(b);
		sliderresonance.setEnabled(b);
		sliderVCFENV.setEnabled(b);
		sliderVCFLFO.setEnabled(b);
		sliderVCFKYBD.setEnabled(b);
		sliderVCAlevel.setEnabled(b);
		sliderattack.setEnabled(b);
		sliderdecay.setEnabled(b);
		slidersustain.setEnabled(b);
		sliderrelease.setEnabled(b);
		switchPwmSource.setEnabled(b);
		switchEnvMode.setEnabled(b);
		switchVcaMode.setEnabled(b);
		button_patch_new.setEnabled(b);
		button_patch_save.setEnabled(b);
		button_patch_name.setEnabled(b);
		button_patch_duplicate.setEnabled(b);
		button_patch_erase.setEnabled(b);
		button_patch_edit.setEnabled(b);
		button_input_save.setEnabled(false);
		button_input_ignore.setEnabled(!b);
		button_input_dump.setEnabled(b);
		view.setEnabled(false);
		repaint();
	}
	
	/**
	 * Toggles only the parameter controls and the library view. The patch, input and keyboard
	 * buttons, undo, compare, random and the two wheels keep their state.
	 */
	public void setEditorEnabled(boolean b) {
		button_range_16.setEnabled(b);
		button_range_8.setEnabled(b);
		button_range_4.setEnabled(b);
		button_square.setEnabled(b);
		button_saw.setEnabled(b);
		button_chorus_OFF.setEnabled(b);
		button_chorus_I.setEnabled(b);
		button_chorus_II.setEnabled(b);
		sliderLfoRate.setEnabled(b);
		sliderLFOdelay.setEnabled(b);
		sliderDCOLFO.setEnabled(b);
		sliderDCOPWM.setEnabled(b);
		slidersublevel.setEnabled(b);
		slidernoiselevel.setEnabled(b);
		sliderHPfilter.setEnabled(b);
		sliderVCFcutoff.setEnabled(b);
		sliderresonance.setEnabled(b);
		sliderVCFENV.setEnabled(b);
		sliderVCFLFO.setEnabled(b);
		sliderVCFKYBD.setEnabled(b);
		sliderVCAlevel.setEnabled(b);
		sliderattack.setEnabled(b);
		sliderdecay.setEnabled(b);
		slidersustain.setEnabled(b);
		sliderrelease.setEnabled(b);
		switchPwmSource.setEnabled(b);
		switchEnvMode.setEnabled(b);
		switchVcaMode.setEnabled(b);
		view.setEnabled(b);
		repaint();
	}
	
	/**
	 * Sets almost every control to b. Undo is enabled only when core.hasUndoData also holds, and
	 * compare, random and all lamps are left untouched. Unlike setEditorEnabled and
	 * setExternalMode, this turns input save and ignore on when b is true.
	 */
	@Override
	public void setEnabled(boolean b) {
		sliderPitch.setEnabled(b);
		sliderMod.setEnabled(b);
		button_range_16.setEnabled(b);
		button_range_8.setEnabled(b);
		button_range_4.setEnabled(b);
		button_square.setEnabled(b);
		button_saw.setEnabled(b);
		button_chorus_OFF.setEnabled(b);
		button_chorus_I.setEnabled(b);
		button_chorus_II.setEnabled(b);
		sliderLfoRate.setEnabled(b);
		sliderLFOdelay.setEnabled(b);
		sliderDCOLFO.setEnabled(b);
		sliderDCOPWM.setEnabled(b);
		slidersublevel.setEnabled(b);
		slidernoiselevel.setEnabled(b);
		sliderHPfilter.setEnabled(b);
		sliderVCFcutoff.setEnabled(b);
		sliderresonance.setEnabled(b);
		sliderVCFENV.setEnabled(b);
		sliderVCFLFO.setEnabled(b);
		sliderVCFKYBD.setEnabled(b);
		sliderVCAlevel.setEnabled(b);
		sliderattack.setEnabled(b);
		sliderdecay.setEnabled(b);
		slidersustain.setEnabled(b);
		sliderrelease.setEnabled(b);
		switchPwmSource.setEnabled(b);
		switchEnvMode.setEnabled(b);
		switchVcaMode.setEnabled(b);
		button_patch_new.setEnabled(b);
		button_patch_save.setEnabled(b);
		button_patch_name.setEnabled(b);
		button_patch_duplicate.setEnabled(b);
		button_patch_erase.setEnabled(b);
		button_patch_edit.setEnabled(b);
		button_input_save.setEnabled(b);
		button_input_ignore.setEnabled(b);
		button_input_dump.setEnabled(b);
		button_keyboard_up.setEnabled(b);
		button_keyboard_down.setEnabled(b);
		button_keyboard_mouse.setEnabled(b);
		button_keyboard_kybd.setEnabled(b);
		button_keyboard_panic.setEnabled(b);
		button_patch_undo.setEnabled(b && core.hasUndoData());
		view.setEnabled(b);
		repaint();
	}
	
	public void setPatch(ExtendedPatch p) {
		// sliders
		sliderLfoRate.setValue(p.getLFOrate());
		sliderLFOdelay.setValue(p.getLFOdelay());
		sliderDCOLFO.setValue(p.getDCOLFO());
		sliderDCOPWM.setValue(p.getDCOPWM());
		slidersublevel.setValue(p.getsublevel());
		slidernoiselevel.setValue(p.getnoiselevel());
		sliderVCFcutoff.setValue(p.getVCFcutoff());
		sliderresonance.setValue(p.getresonance());
		sliderVCFENV.setValue(p.getVCFENV());
		sliderVCFLFO.setValue(p.getVCFLFO());
		sliderVCFKYBD.setValue(p.getVCFKYBD());
		sliderVCAlevel.setValue(p.getVCAlevel());
		sliderattack.setValue(p.getattack());
		sliderdecay.setValue(p.getdecay());
		slidersustain.setValue(p.getsustain());
		sliderrelease.setValue(p.getrelease());
		sliderHPfilter.setValue(p.getHPfilter());
		// buttons
		range16.setValue(p.getrange() == 16);
		range8.setValue(p.getrange() == 8);
		range4.setValue(p.getrange() == 4);
		square.setValue(p.getpulse());
		saw.setValue(p.getsaw());
		chorusI.setValue(p.getchorus() == 1);
		chorusII.setValue(p.getchorus() == 2);
		// switches
		if (p.getPWM() == "MAN") {
			switchPwmSource.setValue(0);
		}else{
			switchPwmSource.setValue(1);
		}
		if (p.getENV() == "-") {
			switchEnvMode.setValue(0);
		}else{
			switchEnvMode.setValue(1);
		}
		if (p.getVCA() == "gate") {
			switchVcaMode.setValue(0);
		}else{
			switchVcaMode.setValue(1);
		}
		// labels
		patchName.setText(p.getName());
	}
	
	/**
	 * Gui Listener
	 */
	public class GuiListener extends MouseAdapter implements JCustomListener {
		
		/**
		 * Handles each control event. The source id is cast to ComponentId, so an event carrying a
		 * different SourceId type would throw ClassCastException. Release events are dropped here
		 * except for compare and random, so every other control acts only on its non-release
		 * events.
		 */
		@Override
		public void processEvent(JCustomEvent e) {
			ComponentId id = (ComponentId) e.getSourceId();
			// only compare and random react to release events
			if (e.getType() == JCustomEvent.EventType.RELEASE && id != ComponentId.k_button_patch_compare && id != ComponentId.k_button_patch_random) {
				return;
			}
			// The range, square, saw and chorus lamps are the stored state for the radio-style and
			// toggle buttons. Each case below reads them to decide what to send and updates them
			// itself.
			switch (id) {
			// Range buttons act as a radio group. A press on the option already lit sends nothing;
			// otherwise the lamps are set so exactly one is lit, and 16, 8 or 4 is sent.
			case k_button_range_16:
				if (!range16.getValue()) {
					range16.setValue(true);
					range8.setValue(false);
					range4.setValue(false);
					core.controlChange(ControllerId.k_button_range, 16);
				}
				break;
			case k_button_range_8:
				if (!range8.getValue()) {
					range16.setValue(false);
					range8.setValue(true);
					range4.setValue(false);
					core.controlChange(ControllerId.k_button_range, 8);
				}
				break;
			case k_button_range_4:
				if (!range4.getValue()) {
					range16.setValue(false);
					range8.setValue(false);
					range4.setValue(true);
					core.controlChange(ControllerId.k_button_range, 4);
				}
				break;
			// Square and saw are independent toggles: a lit lamp sends 0 and goes dark, and a dark
			// lamp sends 1 and lights. Saw flips its lamp through switchValue after sending.
			case k_button_square:
				if (square.getValue()) {
					core.controlChange(ControllerId.k_button_square, 0);
					square.setValue(false);
				}else{
					core.controlChange(ControllerId.k_button_square, 1);
					square.setValue(true);
				}
				break;
			case k_button_saw:
				if (saw.getValue()) {
					core.controlChange(ControllerId.k_button_saw, 0);
				}else{
					core.controlChange(ControllerId.k_button_saw, 1);
				}
				saw.switchValue();
				break;
			case k_button_chorus_OFF:
				if ( !chorusI.getValue() && !chorusII.getValue() ) {
					break;
				}
				core.controlChange(ControllerId.k_button_chorus,0);
				chorusI.setValue(false);
				chorusII.setValue(false);
				break;
			case k_button_chorus_I:
				if (!chorusI.getValue()) {
					core.controlChange(ControllerId.k_button_chorus,1);
					chorusI.setValue(true);
					chorusII.setValue(false);
				}
				break;
			case k_button_chorus_II:
				if (!chorusII.getValue()) {
					core.controlChange(ControllerId.k_button_chorus,2);
					chorusI.setValue(false);
					chorusII.setValue(true);
				}
				break;
			// Parameter sliders and switches forward the raw value unchanged: 0 to 127 for most, 0
			// to 3 for the high-pass filter and 0 or 1 for the switches.
			case k_sliderLfoRate:
				core.controlChange(ControllerId.k_sliderLfoRate, e.getValue());
				break;
			case k_sliderLFOdelay:
				core.controlChange(ControllerId.k_sliderLFOdelay, e.getValue());
				break;
			case k_sliderDCOLFO:
				core.controlChange(ControllerId.k_sliderDCOLFO, e.getValue());
				break;
			case k_sliderDCOPWM:
				core.controlChange(ControllerId.k_sliderDCOPWM, e.getValue());
				break;
			case k_slidersublevel:
				core.controlChange(ControllerId.k_slidersublevel, e.getValue());
				break;
			case k_slidernoiselevel:
				core.controlChange(ControllerId.k_slidernoiselevel, e.getValue());
				break;
			case k_sliderVCFcutoff:
				core.controlChange(ControllerId.k_sliderVCFcutoff, e.getValue());
				break;
			case k_sliderresonance:
				core.controlChange(ControllerId.k_sliderresonance, e.getValue());
				break;
			case k_sliderVCFENV:
				core.controlChange(ControllerId.k_sliderVCFENV, e.getValue());
				break;
			case k_sliderVCFLFO:
				core.controlChange(ControllerId.k_sliderVCFLFO, e.getValue());
				break;
			case k_sliderVCFKYBD:
				core.controlChange(ControllerId.k_sliderVCFKYBD, e.getValue());
				break;
			case k_sliderVCAlevel:
				core.controlChange(ControllerId.k_sliderVCAlevel, e.getValue());
				break;
			case k_sliderattack:
				core.controlChange(ControllerId.k_sliderattack, e.getValue());
				break;
			case k_sliderdecay:
				core.controlChange(ControllerId.k_sliderdecay, e.getValue());
				break;
			case k_slidersustain:
				core.controlChange(ControllerId.k_slidersustain, e.getValue());
				break;
			case k_sliderrelease:
				core.controlChange(ControllerId.k_sliderrelease, e.getValue());
				break;
			case k_sliderHPfilter:
				core.controlChange(ControllerId.k_sliderHPfilter, e.getValue());
				break;
			case k_switchPwmSource:
				core.controlChange(ControllerId.k_switchPwmSource, e.getValue());
				break;
			case k_switchEnvMode:
				core.controlChange(ControllerId.k_switchEnvMode, e.getValue());
				break;
			case k_switchVcaMode:
				core.controlChange(ControllerId.k_switchVcaMode, e.getValue());
				break;
			// A new default patch is inserted wherever addPatchClever chooses. When it is the
			// library's only entry, index 0 is selected so edit and erase have something to act
			// on.
			case k_button_patch_new: {
				ExtendedPatch p = new ExtendedPatch();
				int index = core.addPatchClever(p);
				if (core.getLibrarySize() == 1) {
					view.setSelectedIndex(0);
				}
				// The view is refreshed through Core with the new patch's index.
				core.triggerLibraryViewUpdate(index);
				break;
			}
			case k_button_patch_save:
				core.saveActivePatch();
				break;
			case k_button_patch_name: {
				// Rename runs on the event thread with modal dialogs. Every exit path, including
				// an empty selection, ends with button_patch_name.reset().
				int selected = view.getSelectedIndex();
				if (selected != -1) {
					view.ensureIndexIsVisble(selected);
					view.updateContent();
					// Names are checked in order. Cancel or an unchanged name stops quietly; then
					// an empty name, and then a name core.hasPatch already knows, are refused with
					// a message.
					ExtendedPatch p = new ExtendedPatch(core.getPatchAt(selected));
					String s = JOptionPane.showInputDialog(
							core.mainFrame, "Name of Patch", p.getName());
					if (s==null || s.equals(p.getName())) {
						button_patch_name.reset();
						break;
					}
					if (s.equals("")) {
						JOptionPane.showMessageDialog(core.mainFrame, 
								"Invalid name. Empty.");
						button_patch_name.reset();
						break;
					}
					if (core.hasPatch(s)) {
						JOptionPane.showMessageDialog(core.mainFrame,
								"Invalid name, library already contains patch with this name.");
						button_patch_name.reset();
						break;
					}
					// When the renamed entry is the active patch, matched by name, the panel label
					// and Core's active name follow the new name.
					if (p.getName().equals(core.getActivePatchName())) {
						patchName.setText(s);
						core.setActivePatchName(s);
					}
					// The rename removes the old entry and adds a new patch built from p. Its
					// index is then looked up with getIndexOf rather than reusing selected, and
					// the view is moved to it.
					p.setName(s);
					core.removePatchAt(selected);
					core.addPatch(new ExtendedPatch(p));
					int newSelected = core.getIndexOf(p);
					view.setSelectedIndex(newSelected);
					view.ensureIndexIsVisble(newSelected);
					view.updateContent();
				}
				button_patch_name.reset();
				break;
			}
			case k_button_patch_duplicate: {
				// The duplicate is added where addPatchClever places it and scrolled into view,
				// while the selection stays on the original.
				int selected = view.getSelectedIndex();
				if (selected != -1) {
					ExtendedPatch copy = new ExtendedPatch(core.getPatchAt(selected));
					int newPatch = core.addPatchClever(copy);
					view.ensureIndexIsVisble(newPatch);
					view.updateContent();
				}
				break;
			}
			// The view's erase event and the erase button share this path. Removing the active
			// patch, matched by name, first asks for confirmation; any answer but OK leaves the
			// library unchanged.
			case k_view_erase:
			case k_button_patch_erase: {
				int selected = view.getSelectedIndex();
				if (selected != -1) {
					if (core.getPatchAt(selected).getName().equals(
							core.getActivePatchName())) {
						int opt = JOptionPane.showConfirmDialog(core.mainFrame,
								"Remove active patch from library?", "Warning",
								JOptionPane.OK_CANCEL_OPTION);
						// The button is reset right after the dialog closes, whatever the answer.
						button_patch_erase.reset();
						if (opt != JOptionPane.OK_OPTION)
							break;
					}
					// When the last entry is selected, the selection moves up before removal so it
					// stays inside the shorter list. With 5 patches and 4 selected, 3 becomes
					// selected and entry 4 is removed. With a single patch, the selection becomes
					// -1.
					if (selected == core.getLibrarySize()-1) {
						view.setSelectedIndex(selected - 1);
					}
					core.removePatchAt(selected);
					view.updateContent();
				}
				break;
			}
			// The view's edit event and the edit button both make the selected library patch
			// active in Core. With nothing selected, they do nothing.
			case k_view_edit:
			case k_button_patch_edit:
				if (view.getSelectedIndex() != -1) {
					int index = view.getSelectedIndex();
					core.setActivePatch(core.getPatchAt(index));
				}
				break;
			// Needs a pending received patch, since getReceivedPatch() is dereferenced at once.
			// The patch is named from the text field, added to the library, then cleared along
			// with the field, buttons, manual flag and received lamp.
			case k_button_input_save:
				core.getReceivedPatch().setName(receivedPatchName.getText());
				core.addPatch(core.getReceivedPatch());
				view.updateContent();
				core.setReceivedPatch(null);
				receivedPatchName.setText("-------");
				receivedPatchName.setEnabled(false);
				button_input_save.setEnabled(false);
				button_input_ignore.setEnabled(false);
				core.manualMode = false;
				indicator_received.setValue(false);
				break;
			case k_button_input_ignore:
				// In manual mode, ignore leaves it through core.exitManualMode. Otherwise the
				// received patch takes the typed name before being dropped. Both paths then reset
				// the input area the same way save does.
				if (core.manualMode) {
					core.exitManualMode();
				}else{
					core.getReceivedPatch().setName(receivedPatchName.getText());
				}
				core.setReceivedPatch(null);
				receivedPatchName.setText("-------");
				receivedPatchName.setEnabled(false);
				button_input_save.setEnabled(false);
				button_input_ignore.setEnabled(false);
				core.manualMode = false;
				indicator_received.setValue(false);
				break;
			// Each octave button re-enables the opposite direction before shifting. It then
			// disables itself once the keyboard reports that no further step in its direction is
			// possible.
			case k_button_keyboard_up:
				if (!button_keyboard_down.isEnabled()) {
					button_keyboard_down.setEnabled(true);
				}
				core.midiKeyboard.increaseOctave();
				if (!core.midiKeyboard.canIncreaseOctave()) {
					button_keyboard_up.setEnabled(false);
				}
				break;
			case k_button_keyboard_down:
				if (!button_keyboard_up.isEnabled()) {
					button_keyboard_up.setEnabled(true);
				}
				core.midiKeyboard.decreaseOctave();
				if (!core.midiKeyboard.canDecreaseOctave()) {
					button_keyboard_down.setEnabled(false);
				}
				break;
			// The mouse and kybd buttons flip the keyboard's flag and the lamp separately. The
			// lamp is never read back from the keyboard, so the two stay in step only if they
			// start in agreement.
			case k_button_keyboard_mouse:
				core.midiKeyboard.setMouseEnabled(!core.midiKeyboard.isMouseEnabled());
				indicator_mouse.switchValue();
				break;
			case k_button_keyboard_kybd:
				core.midiKeyboard.setAbcEnabled(!core.midiKeyboard.isAbcEnabled());
				indicator_kybd.switchValue();
				break;
			case k_button_keyboard_panic:
				core.midiKeyboard.allNotesOff();
				break;
			// Toggling dump mode, in either direction, discards any pending received patch and
			// disables save and ignore. The name field is editable only while dump mode is on.
			case k_button_input_dump:
				core.inputDumpMode = !core.inputDumpMode;
				indicator_dump.setValue(core.inputDumpMode);
				core.setReceivedPatch(null);
				receivedPatchName.setText("-------");
				receivedPatchName.setEnabled(core.inputDumpMode);
				button_input_save.setEnabled(false);
				button_input_ignore.setEnabled(false);
				indicator_received.setValue(false);
				break;
			// Pitch and modulation bypass controlChange and go straight to the keyboard as raw 0
			// to 127 values.
			case k_sliderPitch:
				core.midiKeyboard.pitchBend(e.getValue());
				break;
			case k_sliderMod:
				core.midiKeyboard.modulation(e.getValue());
				break;
			case k_button_patch_undo:
				core.undo();
				break;
			// Compare is held down: the press starts the comparison, and the release ends it. The
			// release reaches this case only because compare is exempt from the early return.
			case k_button_patch_compare:
				if (e.getType() != JCustomEvent.EventType.RELEASE) {
					core.startCompare();
				} else {
					core.endCompare();
				}
				break;
			
			// Random acts on the press only. Its release passes the early return and is then
			// ignored here.
			case k_button_patch_random:
				if (e.getType() != JCustomEvent.EventType.RELEASE) {
					core.randomize();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Decides whether to accept a wheel event. A change of direction within minDeltaT milliseconds
	 * of the last accepted event is rejected. For example, after +1 accepted at time 1000, a -1 at
	 * 1002 gives 2 < 3 and is dropped, while the same event at 1003 passes.
	 */
	public static class MouseWheelEventFilter {
		
		long timestamp= 0;
		long minDeltaT = 3;
		int currentSign = 0;
		
		public boolean filterMouseWheelEvent(MouseWheelEvent anEvent) {
			int sign = (int) Math.signum(anEvent.getWheelRotation());
			// Events in the same direction are always accepted, and a zero rotation counts as its
			// own direction. Rejected events leave timestamp and sign unchanged, so the window is
			// measured from the last accepted event.
			if ((currentSign != sign) && ((anEvent.getWhen() - timestamp) < minDeltaT)) {
				return false;
			}
			timestamp = anEvent.getWhen();
			currentSign = sign;
			return true;
		}
		
	}

	/**
	 * While running, calls core.randomize every 100 ms on the Swing event thread. The listener
	 * reads core at each tick, so being created before the constructor assigns core does not
	 * matter.
	 */
	Timer randomizeTimer = new Timer(100, new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			core.randomize();
			
		}
	});
}
