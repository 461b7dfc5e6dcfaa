package j106.gui;

import j106.file.BinarySysexFileImportHandler;
import j106.file.FileHandler;
import j106.file.JepFileImportHandler;
import j106.file.WavFileImportHandler;
import j106.gui.JunoGui.ControllerId;
import j106.library.ExtendedLibrary;
import j106.library.ExtendedPatch;
import j106.midi.MidiTranslator;

import selratro.MidiIn;
import selratro.MidiOut;
import selratro.MidiUser;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.swing.JOptionPane;

/**
 * The main controller class
 *
 */

public class Core implements MidiUser {

  /**
   * One undo snapshot: the patch, the controller that produced it, and its creation time for
   * merging in push.
   */
  public class UndoState {

  private long timeStamp;
  private ExtendedPatch patch;
  private ControllerId controllerId;
  
    public UndoState(ExtendedPatch aPatch, ControllerId aControllerId){
      patch = aPatch;
      controllerId = aControllerId;
      timeStamp = System.currentTimeMillis();
    }
    
    public ExtendedPatch getPatch(){
      return patch;
    }
    
    public ControllerId getComponentId(){
      return controllerId;
    }
    
    public long getAge(){
      return (System.currentTimeMillis() - timeStamp);
    }
    
    public String toString(){
      return getAge() + " " + patch.toString();
    }
  }
  
  public class UndoStack{

    /**
     * Edits from the same controller closer together than this many milliseconds are merged.
     */
    long minDelta = 1000;
    ArrayList<UndoState> stack;
    
    public UndoStack(){
      stack = new ArrayList<UndoState>();
    }
    
    /**
     * Adds a snapshot of the patch. When the top entry came from the same controller less than
     * minDelta ms ago, it is replaced instead of kept, so one slider drag becomes one undo step.
     */
    public void push(ExtendedPatch patch, ControllerId aControllerId){
     
    // making sure there is at least minDelta between the saved stack elements
      if (stack.size() > 1){
        // Requiring more than one entry means the bottom entry, the baseline for hasChanges and
        // compare, is never replaced. The second entry also survives, because the merge only
        // starts once it is on the stack.
        if (  (peek().getComponentId() == aControllerId)
            &&(peek().getAge() < minDelta) ){
          stack.remove(stack.size()-1);
        }
      }
      stack.add(new UndoState(new ExtendedPatch(patch), aControllerId));
    }

    /**
     * Compares the baseline with the latest edit. It throws on an empty stack, so it needs at
     * least the baseline pushed by setActivePatch or saveActivePatch.
     */
    public boolean hasChanges(){
      return !stack.get(0).getPatch().deepEquals(this.peek().getPatch());
    }
    
    public boolean hasUndoData(){
      if (stack.size()>1){
        return true;
      }else{
        return false;
      }
    }
    
    public UndoState peek(){
      return stack.get(stack.size()-1);
    }
    
    public UndoState getBottom(){
      return stack.get(0);
    }
    
    
    public int getDepth(){
      return stack.size();
    }
    
    /**
     * Drops the top entry and returns the new top. With one entry left, the list becomes empty and
     * peek throws IndexOutOfBoundsException, so callers only enable undo when hasUndoData reports
     * a depth above 1.
     */
    public UndoState undo(){
      stack.remove(stack.size()-1);
      return peek();
    }
    
    public void rename(String aName){
      for (UndoState s: stack){
        s.getPatch().setName(aName);
      }
    }
    
    public void clear(){
      stack.clear();
    }
    
  }
 
  public enum MergeDuplicateOption{
    OVERWRITE, DISCARD, SMART, INIT_FROM_IMPORTED_LIBRARY;
  };

  public enum Hardware{
    JUNO_106, JU_06;
  };
  
  String version = "3.1.1";

  static boolean DEBUG = false;
  
  boolean inputDumpMode = false;   // receive patch dumps
  boolean manualMode = false;
  
  private ExtendedPatch activePatch;
  private ExtendedLibrary activeLibrary;     // library has multiple patches AND a name
  private ExtendedPatch receivedPatch;

  private ExtendedLibrary originalLibrary;
  
  public boolean thruRouting = false;    // MIDI keyboard commands are sent both to MIDI-OUT and MIDI-THRU

  private int midiChannel = 0;
  
  private MidiIn input;
  private MidiOut output;
  private MidiOut thru;
  
  // GUI modules
  public MidiKeyboard midiKeyboard;
  public AboutWindow aboutWindow;
  public OptionWindow optionWindow;
  public MergeWindowLegacy mergeWindow;
  public TapeWindow tapeWindow;

  public FileHandler fileHandler;
  public WavFileImportHandler wavFileImportHandler;
  public BinarySysexFileImportHandler binarySysexFileImportHandler;
  public JepFileImportHandler jepFileImportHandler;
  
  public MainFrame mainFrame;
  public JunoGui junoGui;
  
  private ImageHandler imageHandler;

  Hardware hardware;
  
  MidiTranslator midiTranslator;
  
  private UndoStack undoStack = new UndoStack();

  /**
   * Floor of log2 for indexes 1-16, with -1 at index 0. Example: entries 5-7 are all 2.
   */
  static int[] log2 = {-1, 0, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 4};
  
  // MIDI SysEx message type
  private final static int SYSEX_MSG_TYPE_PROGRAM_CHANGE = 0x30;
  private final static int SYSEX_MSG_TYPE_MANUAL_MODE = 0x31;
  private final static int SYSEX_MSG_TYPE_CONTROL_CHANGE = 0x32;
  
  /* assign GUI to core and core to GUI,
   * create objects needed */
  public Core() {

    // loads the application images
    imageHandler = new ImageHandler();
    
    input = new MidiIn(this);
    output = new MidiOut();
    thru = new MidiOut();

    // The hardware is set before any patch is sent, because sendPatch and controlChange read it.
    setHardware(Hardware.JUNO_106); // default
    
    // instantiate the various windows
    fileHandler = new FileHandler(this);
    wavFileImportHandler = new WavFileImportHandler(this);
    binarySysexFileImportHandler = new BinarySysexFileImportHandler(this); 
    jepFileImportHandler = new JepFileImportHandler(this); 
    
    midiKeyboard = new MidiKeyboard(this, 3);
    
    mainFrame = new MainFrame(this); 
    mainFrame.setVisible(false);   // gui
    mainFrame.setResizable(false);
    
    junoGui = new JunoGui(this); 
    junoGui.setVisible(true);
    mainFrame.getContentPane().add(junoGui);
       
    // makes possible to set correct size
    mainFrame.setUndecorated(false);
    mainFrame.pack();
    
    // attach MidiKeyboard KeyListener to Component for receiving key events
    junoGui.setFocusable(true);
    mainFrame.addKeyListener(midiKeyboard.getKeyListener());   
    
    mainFrame.setResizable(false);
    mainFrame.setLocationRelativeTo(null);
      
    // dialogues
    optionWindow = new OptionWindow(this);
    aboutWindow = new AboutWindow(this);  
    mergeWindow = new MergeWindowLegacy(this);  

    // the library consists of a number of patches and a library name
    ExtendedLibrary tmp = ExtendedLibrary.getInitLibrary();
    // Needs fileHandler and junoGui, since it reads the local file name and fills the view, and it
    // sends the first patch.
    setLibrary(tmp);

    evaluateLibraryChanged();
    
    // updating content with the first patch selected
    junoGui.view.setSelectedIndex(0);
    junoGui.view.updateContent();
   
    // Runs after optionWindow and midiKeyboard exist, because it writes into both.
    loadState();
    
    // The window is shown only once the library and saved state are applied.
    mainFrame.setVisible(true);
  }

  /*
   * sends the midi message
   */
  public void sendMidiMessage(MidiMessage m){
    // Messages are dropped when no output port is set.
    if (output.getPortName() != null)
      output.send(m);
  }
  
  /* implements MidiUser interface for reception of midi messages 
   */
  public void receiveMidiMessage(MidiMessage m) {
    
    ExtendedPatch p;
    
    if(m instanceof SysexMessage){
      
      // getData leaves out the 0xF0 status byte, so index 0 is the manufacturer byte, 1 the
      // message type and 2 the channel. The channel is compared with the 0-based midiChannel.
      byte[] sysexData = ((SysexMessage)m).getData();
      if (sysexData[0] != 0x41) return;   // 0x41 indicates the Roland sysex message from the juno
      if (sysexData[2] != midiChannel) return;  // ignore messages on other MIDI channels
      
      
      int messageType = sysexData[1];
      
      // if patch received
      if ((messageType == SYSEX_MSG_TYPE_PROGRAM_CHANGE)&&(!manualMode)){

        receivedPatch = patchFromMidiMessage(m);        
        
        if (inputDumpMode) {

          activeLibrary.addPatchClever(receivedPatch);
          junoGui.view.updateContent();
          junoGui.receivedPatchName.setText(receivedPatch.getName());
          evaluateLibraryChanged();
          debugPrint("Patch " + receivedPatch.getName() + " saved.");
        }else{
        // all fields that indicate a patches availability goes enabled
        junoGui.receivedPatchName.setText(receivedPatch.getName());
        junoGui.receivedPatchName.setEnabled(true);
        junoGui.button_input_save.setEnabled(true);
        junoGui.button_input_ignore.setEnabled(true);
        junoGui.indicator_received.setValue(true);
        }
      
      }
      
      // warn if a patch is selected on the Juno-106 while in manual mode
      if ((messageType == SYSEX_MSG_TYPE_PROGRAM_CHANGE)&&(manualMode)){
        JOptionPane.showMessageDialog(junoGui, "Selecting a patch on the Juno-106 while in manual mode makes the controllers not synchronized to the editor.\nPress the manual button on the synthesizer again for consistency.");
        
        // quick resynchronisation attempt
        p = patchFromMidiMessage(m);
        setActivePatch(p);
     
      }
      
      if (messageType == SYSEX_MSG_TYPE_MANUAL_MODE){
        if (!manualMode) {
          
          int opt = -1;
          // the question asked, and so whether Yes means saving, follows this
          boolean patchChanged = this.hasPatchChanged();

          if (patchChanged){
          opt = JOptionPane.showConfirmDialog(junoGui, "Entering external mode will synchronize the active patch with your Juno-106.\nDo you want to save the active patch before?", "External mode", JOptionPane.YES_NO_CANCEL_OPTION);
          }else{
          opt = JOptionPane.showConfirmDialog(junoGui, "Entering external mode will synchronize the active patch with your Juno-106.\nContinue?", "External mode", JOptionPane.OK_CANCEL_OPTION);
          }

          // abort on CANCEL answer or a closed dialogue
          if ((opt != JOptionPane.CANCEL_OPTION)&&(opt != JOptionPane.CLOSED_OPTION))
          {
            // OK_OPTION and YES_OPTION are both 0, so the patchChanged test stops an OK to
            // "Continue?" from being taken as a request to save.
            if ((opt == JOptionPane.YES_OPTION)&&patchChanged) saveActivePatch();
          
            p = patchFromMidiMessage(m);
            enterManualMode(p);
          }
        }
        
        else {
          
          // already in manual mode
          p = patchFromMidiMessage(m);
          // A patch sent while already in manual mode gets the "-----" name. setActivePatch then
          // makes it the new undo baseline.
          p.setName("-----");
          setActivePatch(p);
        
        }
      }

      if ((messageType == SYSEX_MSG_TYPE_CONTROL_CHANGE)&&manualMode) {
        // In a control-change message, byte 3 and byte 4 carry the parameter and its value. They
        // are passed in the order set expects, and the GUI is refreshed from the edited patch.
        activePatch.set(sysexData[4], sysexData[3]);
        junoGui.setPatch(activePatch);
      }
    }        
    
        
    // receive MidiMessages, typically from 106 keyboard on MidiThru
    
    if (thruRouting&&(m instanceof ShortMessage))
        output.send(m);
    
    else if ((thru.getPortName() != null)&&(m instanceof ShortMessage))
        // route everything to thru if not set to get thru to work with keyboard
        thru.send(m);
  }


  // create a patch from midi message, named after the patch number (e.g. A11)
  private ExtendedPatch patchFromMidiMessage(MidiMessage mess){
    
    // 48 is the character code of '0', so adding it turns digits 1-8 into the characters '1'-'8'.
    final int asciiOffset = 48;
    
    if ( mess instanceof SysexMessage ){
      
      byte[] sysex = new byte[18];
      StringBuffer sbuf = new StringBuffer();
      
      byte[] sysexData = ((SysexMessage)mess).getData();
      
      // The message data must hold at least 22 bytes: the 4 header bytes and 18 patch bytes. The
      // patch bytes start at data index 4.
      for (int i=0;i<18;i++){
        sysex[i] = sysexData[i+4]; // the sysex tail is not included
      }
      
      // Numbers 0-63 are bank A and 64-127 bank B. The two digits come from the number modulo 64:
      // group = n/8+1 and slot = n%8+1. Example: 75 gives 75%64 = 11, so 11/8+1 = 2 and 11%8+1 =
      // 4, naming it "B24".
      int pnr = sysexData[3];
      if (pnr / 64 == 0)
        sbuf.append("A");
      else
        sbuf.append("B");
      
      pnr = pnr%64;
      sbuf.append((char)(pnr/8+1+asciiOffset));
      sbuf.append((char)(pnr%8+1+asciiOffset));
      
     String name = new String(sbuf);
     
     return new ExtendedPatch(name, sysex);
    }else{
      
      // should not happen
      return null;
    }
      



  }

  
  /**
   * p.getSysex() must hold at least 18 bytes, or the copy throws ArrayIndexOutOfBoundsException.
   */
  public static byte[] patchToMidiSysex(ExtendedPatch p, int aMidiChannel){
    
    byte[] fromPatch = p.getSysex();
    
    // Builds a 24-byte message: F0, 41, 30, channel and a patch number of 0, then 18 patch bytes
    // at 5-22, then F7 at 23. Without F0 these are the same offsets patchFromMidiMessage reads, so
    // a sent dump can be received back.
    byte[] d = new byte[24];
    d[0] = -16;     // 0xF0
    d[1] = 0x41;
    d[2] = 0x30;
    d[3] = (byte) aMidiChannel;
    d[4] = 0;
    
    for (int o=0;o<18;o++){
      d[o+5] = fromPatch[o];
    }

    d[23] = -9;     // 0xF7
    
    return d; 
  }
  
  private MidiMessage patchToMidiMessage(ExtendedPatch p) {
    SysexMessage m = new SysexMessage();
    
    byte[] d = patchToMidiSysex(p, midiChannel);
    
    try{
      m.setMessage(d,d.length);
    }catch(InvalidMidiDataException e){
      
    }
    
    return m;
    
  }
  
  // sends a whole patch: a patch dump to the Juno-106, the translated messages to the JU-06
  private void sendPatch(ExtendedPatch p) {
    // Any hardware other than JUNO_106 is JU_06, which is the only case where setHardware creates
    // midiTranslator. The JU-06 gets a series of messages and the Juno-106 a single patch dump.
    if (!hardware.equals(Hardware.JUNO_106)){
       for(SysexMessage m: midiTranslator.patchToMidiMessages(p))
          sendMidiMessage(m);
    }else{
      sendMidiMessage(patchToMidiMessage(p));
    }
  }
  
  // MIDI Out methods
  public void setMidiOutPort(String name) throws MidiUnavailableException{
    output.setPort(name);
  }
  
  public String getMidiOutPort(){
    return output.getPortName();
  }

  public void disableMidiOutPort(){
    output.reset();
  }
  
  public String[] getMidiOutPortNames(){
    return output.getAvailiblePorts();
  }
  
  // MIDI In methods
  public void setMidiInPort(String name) throws MidiUnavailableException{
    input.setPort(name);
  }

  public void disableMidiInPort(){
    input.reset();
  }
  
  
  public String[] getMidiInPortNames(){
    return input.getAvailiblePorts();
  }
  
  // MIDI Thru methods
  public void setMidiThruPort(String name) throws MidiUnavailableException{
    thru.setPort(name);
  }
  
  public String getMidiThruPort(){
    return thru.getPortName();
  }

  public void disableMidiThruPort(){
    thru.reset();
  }
    
  public void setMidiThruRouting(boolean b){
    thruRouting = b;
  }
  
  public void setMidiChannel(int aMidiChannel){
    midiChannel = aMidiChannel;
  }
  
  public int getMidiChannel(){
    return midiChannel;
  }
  
  // Hardware
  void setHardware(Hardware aHardware){
    
    hardware = aHardware;
    
    if (hardware.equals(Hardware.JU_06)){
      midiTranslator = new MidiTranslator();
    }
  }

  protected Hardware getHardware(){
    return hardware;
  }
  
  /* get the current active patch */
  private ExtendedPatch getActivePatch(){
    return activePatch;
  }
  
  /* set the current active patch */
  public void setActivePatch(ExtendedPatch p) {

    activePatch = new ExtendedPatch(p);  // independent copy
    
    sendPatch(p);
    
    junoGui.setPatch(activePatch);
    
    // Every new active patch starts a fresh undo history, with itself as the baseline that compare
    // and hasChanges measure against.
    undoStack.clear();
    pushUndo(ControllerId.k_controlUndefined);
    
    debugPrint("Undo depth: " + undoStack.getDepth());
    
  } 

  // starts the compare state by sending to the hardware
  public void startCompare() {
    
    // The bottom of the undo stack is the patch as it was loaded or last saved. The editor is
    // disabled while it is shown, so no edits are pushed during a compare.
    ExtendedPatch tmp = undoStack.getBottom().getPatch();
    debugPrint(tmp);
    junoGui.setEditorEnabled(false);
    junoGui.setPatch(tmp);
    sendPatch(tmp);
  }

  public void endCompare() {
    
    // Restores the newest edit on screen and on the hardware after a compare.
    ExtendedPatch tmp = undoStack.peek().getPatch();
    debugPrint(tmp);
    junoGui.setEditorEnabled(true);
    junoGui.setPatch(tmp);
    sendPatch(tmp);
  }
  
  // enter manual mode - change window, sync hardware and sliders gui.
  // positive manual change indication received from hardware
  public void enterManualMode(ExtendedPatch p){
    // manualMode is set before setActivePatch, so program-change messages arriving from now on
    // take the manual-mode path. The menus stay disabled until exitManualMode.
    manualMode = true;
    p.setName(activeLibrary.getUniquePatchName("External"));
    undoStack.clear();
    setActivePatch(p);
    junoGui.setExternalMode();
    mainFrame.menuSystem.setEnabled(false);
    mainFrame.menuLibrary.setEnabled(false);
  }
  
  // exit manual mode changing window, sync hardware and sliders gui.
  public void exitManualMode(){
    junoGui.indicator_manual.setValue(false);
    junoGui.setEnabled(true);
    // Sends the current patch again and makes it the new undo baseline.
    setActivePatch(getActivePatch());
    mainFrame.menuSystem.setEnabled(true);
    mainFrame.menuLibrary.setEnabled(true);
  }
  
  // update the current active patch without resetting the undo stack
  private void updateActivePatch(ExtendedPatch p) {

    // Unlike setActivePatch, this keeps the undo stack, so undo can step back through it.
    activePatch = new ExtendedPatch(p);
    
    sendPatch(p);

    junoGui.setPatch(activePatch);
  } 
  
  
  /* get the received patch */
  public ExtendedPatch getReceivedPatch(){
    return receivedPatch;
  }
  
  
  /* set the received patch */
  public void setReceivedPatch(ExtendedPatch p) {
      receivedPatch = p;
  } 
    
  
  /* qualitatively compare a library to the active library */
  public int[] compareToActiveLibrary(ExtendedLibrary aLibrary) {

    return ExtendedLibrary.qualitativeCompare(activeLibrary, aLibrary);
    
  }

  
  // merge a library into the active library, handling duplicates according to the option
  public void mergeToLibrary(ExtendedLibrary aLibrary, MergeDuplicateOption anOption) {


    switch(anOption){
      
      case OVERWRITE:
        for (int i=0;i<aLibrary.size();i++){
          activeLibrary.addPatch(aLibrary.getPatch(i));
        }
        break;
        
      case DISCARD:
        for (int i=0;i<aLibrary.size();i++){
          // DISCARD keeps the existing patch whenever the name is already present.
          if (activeLibrary.getPatch(aLibrary.getPatch(i).getName()) == null)
          activeLibrary.addPatch(aLibrary.getPatch(i));
        }
      break;
      
      case SMART:
        for (int i=0;i<aLibrary.size();i++){
          activeLibrary.addPatchClever(aLibrary.getPatch(i));
        }
      break;
      
      case INIT_FROM_IMPORTED_LIBRARY:
        // Replaces the whole library, and setLibrary takes a new snapshot, so the import is not
        // flagged as unsaved.
        setLibrary(aLibrary);
        fileHandler.setTemporaryFilename(aLibrary.getName());
        break;
    }
    
    triggerLibraryViewUpdate(-1);
    evaluateLibraryChanged();
  }
  
  /* overwrites the setting of the active library */
  public void setLibrary(ExtendedLibrary anActiveLibrary) {
    
    junoGui.libraryName.setText(fileHandler.getLocalFileName());
    setLibraryInternal(anActiveLibrary);
    // The snapshot is taken after the new library is installed. hasLibraryChanged compares against
    // it, so a freshly set library starts as unchanged.
    originalLibrary = new ExtendedLibrary(activeLibrary);
  }

  /**
   * Does not refresh originalLibrary, so a library replaced through here, for example by
   * trimForDuplicates, counts as unsaved. Index 0 is read, so the library needs at least one
   * patch.
   */
  private void setLibraryInternal(ExtendedLibrary anActiveLibrary){
    
    activeLibrary = anActiveLibrary;
    junoGui.libraryName.setText(fileHandler.getLocalFileName());
    junoGui.setLibrary(anActiveLibrary, -1);
    // initiate first patch in library and set as active
    setActivePatch(activeLibrary.getPatch(0));
  }

  
  public void setLibraryName(String s){
    activeLibrary.setName(s);
    evaluateLibraryChanged();
  }

  /**
   * Returns the number of unique patches in the active library
   * @return
   */
  public int getNrofUniquePatches(){
    return ExtendedLibrary.getNrofUnique(activeLibrary);
  }

  /**
   * Sets the active library to a version without identical patches
   */
  public void trimForDuplicates(int numDigits){
    
    setLibraryInternal(ExtendedLibrary.trimForDuplicates(activeLibrary, numDigits));
    evaluateLibraryChanged();
  }

  /* get the library name */
  public String getLibraryName(){
    return activeLibrary.getName();
  }
  
  /* get the patch at index */
  public ExtendedPatch getPatchAt(int anIndex) {
    return activeLibrary.getPatch(anIndex);
  }
  
  /* check if a patch is in the current library */
  public boolean hasPatch(String aName) {   
    if (activeLibrary.getPatch(aName) != null)
      return true;
    else 
      return false;
  }
  
    
  /* get the index of a patch in the current library */
  public int getIndexOf(ExtendedPatch aPatch) {
    return activeLibrary.indexOf(aPatch);
  }
  
  /* get the index of the active patch in the current library */
  public int getIndexOfActivePatch() {
    return activeLibrary.indexOf(activePatch);
  }
  
  /* gets the active patch name */
  public String getActivePatchName(){
    return activePatch.getName(); 
  }
  
  
  /* sets the active patch name */  
  public void setActivePatchName(String aName) {
    // Renaming every stacked entry keeps the baseline and the latest edit with equal names. A
    // rename can still count as a change through hasPatchChanged if the new name is not in the
    // library.
    activePatch.setName(aName);
    
    // unsaved changes simple case, only name changed
    undoStack.rename(aName);
  }
  
  /* randomizes the active patch */
  public void randomize(){
    
    activePatch.randomize();
 
    sendPatch(activePatch);
    
    junoGui.setPatch(activePatch);

    pushUndo(ControllerId.k_controlUndefined);
    
    debugPrint("Undo depth: " + undoStack.getDepth());
    
  }
  
  
  /* saves the active patch in the library, and update all information on this */
  public void saveActivePatch() {

    int patchesInLibraryBefore = this.getLibrarySize();

    activeLibrary.addPatch(activePatch);
    
    if (patchesInLibraryBefore<getLibrarySize()){
      // the library is physically changed, so the library view needs updating
      junoGui.view.updateContent();
    
      // A library that grew from empty to one patch gets that patch selected in the view.
      if (getLibrarySize()==1)
        junoGui.view.setSelectedIndex(0);
    }
    // evaluate changes and make necessary preparations for storing
    evaluateLibraryChanged();
    
    // the saved patch becomes the new undo baseline
    
    int undoDepthBefore = undoStack.getDepth();
    
    // After a save, the saved patch becomes the new baseline, so compare and undo start from it.
    undoStack.clear();
    pushUndo(ControllerId.k_controlUndefined);
    
    debugPrint("Undo depth: " + undoDepthBefore + "->" + undoStack.getDepth());
  }
  
  /* Adds a patch to the library, avoiding identical patches in the same library */
  public int addPatchClever(ExtendedPatch aPatch){

    int index = activeLibrary.addPatchClever(aPatch);
    // evaluate changes and update the library save indication
    evaluateLibraryChanged();
    
    return index;
  }
  
  /* Adds a patch to the active library and keeps track of unsaved patches */
  public int addPatch(ExtendedPatch aPatch){

    int index = activeLibrary.addPatch(aPatch);
    // evaluate changes and update the patch save indication
    updatePatchHasChangesIndicator();
    
    // evaluate changes and update the library save indication
    evaluateLibraryChanged();
    
    return index;
  }
  
  /* removes a patch from the active library*/
  public void removePatchAt(int anIndex){
    
    activeLibrary.remove(anIndex);
    
    // evaluate changes and update the patch save indication
    updatePatchHasChangesIndicator();
    
    // evaluate changes and update the library save indication
    evaluateLibraryChanged();
  }

  
  /* check if the active patch has changes. if so - bring up a save changes dialogue */
  public boolean patchChangesDialogue(){

    if (this.hasPatchChanged()){
      
      int opt = JOptionPane.showConfirmDialog(junoGui, "Active patch contains unsaved changes which will be lost. Save?", "Save option", JOptionPane.YES_NO_CANCEL_OPTION);
        
      // Returns true only when cancelled or closed. NO discards the changes and returns false.
      if (opt == JOptionPane.YES_OPTION){
        this.saveActivePatch();
        return false;  // not cancelled
      }else if ((opt == JOptionPane.CANCEL_OPTION)||(opt == JOptionPane.CLOSED_OPTION)) 
        return true; // operation cancelled
        
    }
     
   return false;
  }
  
  /**
   * Returns -1 when the user cancels or closes the dialogue (CLOSED_OPTION is -1), otherwise 1.
   * The option numbers are positions in opts.
   */
  public int fileStatusDialogue(){
    
  if ( hasPatchChanged() && hasLibraryChanged() ){
      
      Object[] opts = {"Save patch and library", "Save library", "Lose changes", "Cancel"};
      
      int opt = JOptionPane.showOptionDialog ( mainFrame,
      "Both active patch and library contain unsaved changes. Save?",
      "Warning",
      JOptionPane.DEFAULT_OPTION,
      JOptionPane.QUESTION_MESSAGE,
      null,
      opts,
      opts[0]);
      
      
        // The patch is saved first, so the library written next already holds it.
        if (opt == 0){
          saveActivePatch();
          saveLibrary();
          evaluateLibraryChanged();
        }
        else if (opt == 1)
          saveLibrary();
        else if (opt == 2)  // throw changes
          ;
        else if ((opt == 3)||(opt == -1))  // cancel
          return -1;      

    }else if( hasPatchChanged() ){
      
      Object[] opts = {"Save Patch and Library", "Lose changes", "Cancel"};
      
      int opt = JOptionPane.showOptionDialog ( mainFrame,
      "Current Patch contains unsaved changes. Save?",
      "Query",
      JOptionPane.DEFAULT_OPTION,
      JOptionPane.QUESTION_MESSAGE,
      null,
      opts,
      opts[0]);
      
        // Saving the patch changes the library, so the library is written too.
        if (opt ==0){
          saveActivePatch();
          saveLibrary();
        }else if (opt == 1)
          ;
        else if ((opt == 2)||(opt == -1)) // Cancel or exit
          return -1;

    }else if ( hasLibraryChanged() ) {
      
      Object[] opts = {"Save Library", "Lose changes", "Cancel"};
      
      int opt = JOptionPane.showOptionDialog ( mainFrame,
      "Current Library contains unsaved changes. Save?",
      "Query",
      JOptionPane.DEFAULT_OPTION,
      JOptionPane.QUESTION_MESSAGE,
      null,
      opts,
      opts[0]);
      
     
        if ((opt == 2)||(opt == -1)) // Cancel or exit
          return -1;
        else if (opt == 0)
          saveLibrary();

    }
      
    return 1;
  }  
  
  /* make a new library from the init library */
  public void initNewLibrary(){
    
    int status = fileStatusDialogue();
    
    if (status != -1){
      
      ExtendedLibrary tmp = ExtendedLibrary.getInitLibrary();
      setLibrary(tmp);
      setActivePatch(tmp.getPatch(0));
      
      junoGui.view.setSelectedIndex(0);
      junoGui.view.updateContent();
      
      // the following resets the way to save the next library to defaults
      fileHandler.setDefault();
      fileHandler.setTemporaryFilename(activeLibrary.getName());
      
      evaluateLibraryChanged();
    }
  }

  /* load a new library bank dialogue */
  public void loadLibraryDialogue(){
  
    int status = fileStatusDialogue();
    
    if (status != -1){

      ExtendedLibrary libr = null;
      
      libr = fileHandler.loadLibraryDialogue();
      
      if (libr!=null){
        setLibrary(libr);
        evaluateLibraryChanged();
        if (libr.size()!=0){
          setActivePatch(libr.getPatch(0));
          junoGui.view.setSelectedIndex(0);
          junoGui.view.updateContent();
        }
      }
    }
  }

  /* save library dialogue */
  public void saveLibraryDialogue(){
    
    boolean saved = fileHandler.saveLibraryDialogue(activeLibrary);
    
    if (saved){
    	// The snapshot is only refreshed when the save succeeded, so a failed save keeps the
    	// library marked as changed.
    	originalLibrary = new ExtendedLibrary(activeLibrary);  
      evaluateLibraryChanged();
    }
  }

  /* save library */
  public void saveLibrary(){
    
    boolean saved = fileHandler.saveLibrary(activeLibrary);
    
    if (saved) {
    	originalLibrary = new ExtendedLibrary(activeLibrary);  
      evaluateLibraryChanged();
    }
  }
  
  
  /* export library dialogue */
  public void exportLibraryToWav(){
    wavFileImportHandler.exportWavDialogue(activeLibrary);
  }

  /* export patch dialogue */
  public void exportPatchToSysex(){
    binarySysexFileImportHandler.exportDialogue(activePatch);
  }

  // debug print method handling debug boolean
  public static void debugPrint(Object o){
    if (DEBUG)
      System.out.println(o);
  }
  
  /* saves the current state, ie midi port settings */
  public void saveState(){

    // "_ROUTE" in the MIDI THRU entry stands for thru routing instead of a port name, and
    // loadState checks for it.
    TreeMap<String, String> configuration = new TreeMap<String,String>();
    
    configuration.put("MIDI IN", (String)optionWindow.midiin.getSelectedItem());
    configuration.put("MIDI OUT", (String)optionWindow.midiout.getSelectedItem());

    // if midi thru is in ROUTE mode this should be indicated upon reloading
    if (optionWindow.midithrurouting.isSelected())
      configuration.put("MIDI THRU", "_ROUTE");
    else
      configuration.put("MIDI THRU", (String)optionWindow.midithru.getSelectedItem());

    configuration.put("KEYBOARD OCTAVE", Integer.toString(midiKeyboard.getOctave()));
    configuration.put("KEYBOARD KEYS", Boolean.toString(junoGui.indicator_kybd.getValue()));
    configuration.put("KEYBOARD MOUSE", Boolean.toString(junoGui.indicator_mouse.getValue()));
    configuration.put("MIDI CHANNEL", Integer.toString(midiChannel));
    configuration.put("HARDWARE", hardware.name());

    boolean success = fileHandler.saveState(configuration);
    
    if (!success)
      debugPrint("Saving configuration state unsuccessful");
    else
      debugPrint("Saved state: " + configuration.toString());
  }

  /* loads the saved state, ie midi port settings */
  public void loadState(){
    
    Map<String,String> configuration = fileHandler.loadState();
    
    if (configuration == null){
      debugPrint("Configuration state could not be loaded");
      return;
    }
  
    debugPrint("Loaded state: " + configuration.toString());
    
    // Counts ports that failed, so one dialogue at the end reports all of them.
    int midiPortsUnavailable = 0;
    String line = configuration.get("MIDI IN");
    
    if (line != null){
      try{
        setMidiInPort(line);
        optionWindow.midiin.setSelectedItem(line);
      }catch(MidiUnavailableException e){
        debugPrint("Could not set MIDI in to:" + line);
        midiPortsUnavailable++;
      }
    }
    
    line = configuration.get("MIDI OUT");
    
    if (line != null){
      try{
        setMidiOutPort(line);
        optionWindow.midiout.setSelectedItem(line);
      }catch(MidiUnavailableException e){
        debugPrint("Could not set MIDI out to:" + line);
        midiPortsUnavailable++;
      }
    }

      line = configuration.get("MIDI THRU");
    
    if (line != null){
      
      if (line.equals("_ROUTE")){
        optionWindow.midithru.setEnabled(false);
        optionWindow.midithrurouting.setSelected(true);
        disableMidiThruPort();
        setMidiThruRouting(true);
      }else{
        try{
          setMidiThruPort(line);
          optionWindow.midithru.setSelectedItem(line);
        }catch(MidiUnavailableException e){
          debugPrint("Could not set MIDI thru to:" + line);
          midiPortsUnavailable++;
        }
      }
    }
    
    line = configuration.get("KEYBOARD OCTAVE");
    
    if (line != null){
      // Integer.valueOf throws NumberFormatException on a malformed stored value. The channel
      // entry below reads its number the same way.
      midiKeyboard.setOctave(Integer.valueOf(line));
    }
    
    // configuring the octave buttons
    if (!midiKeyboard.canDecreaseOctave())
      junoGui.button_keyboard_down.setEnabled(false);
    else if (!midiKeyboard.canIncreaseOctave())
      junoGui.button_keyboard_up.setEnabled(false);
      
    
    line = configuration.get("KEYBOARD KEYS");
    
    if (line != null){
      boolean b = Boolean.valueOf(line);
      midiKeyboard.setAbcEnabled(b);
      junoGui.indicator_kybd.setValue(b);
    }
      
    line = configuration.get("KEYBOARD MOUSE");
    
    if (line != null){
      boolean b = Boolean.valueOf(line);
      midiKeyboard.setMouseEnabled(b);
      junoGui.indicator_mouse.setValue(b);
    }
    
    
    line = configuration.get("MIDI CHANNEL");
    
    if (line != null){
      int channel = Integer.valueOf(line);
      
      // The channel is stored 0-based and shown 1-based in the selector. Only 1-15 are applied,
      // and 0 is already the default.
      if (channel > 0 && channel < 16)
        {
        midiChannel = channel;
        optionWindow.midiChannel.setSelectedItem(channel+1);
        }
    }
    
    line = configuration.get("HARDWARE");
    
    if (line != null){
      // Hardware.valueOf throws IllegalArgumentException on a name not in the enum. The selector
      // index follows the enum order.
      setHardware(Hardware.valueOf(line));
      optionWindow.hardware.setSelectedIndex(hardware.ordinal());
    }
    
    
    
    
    if (midiPortsUnavailable>0)
      JOptionPane.showMessageDialog(mainFrame, "There were problems to set one or more of the MIDI ports used in the last session.", "MIDI unavailible exception", JOptionPane.ERROR_MESSAGE);
  }
  
  
  /*
   * Evaluate library changes by enabling saving and marking the library name
   */
  private void evaluateLibraryChanged(){
    
    // A leading ">" on the library name marks unsaved changes.
    if (hasLibraryChanged()){
      mainFrame.setSaveEnabled(true);  
      junoGui.libraryName.setText(">" + fileHandler.getLocalFileName());
    }else{
      junoGui.libraryName.setText(fileHandler.getLocalFileName());
      mainFrame.setSaveEnabled(false);
    }
    
      
  }
  
  /*
   * safe exit method to be used in order to exit program without any chance of forgetting something
   */
  public void safeExit(){
    
    int status = fileStatusDialogue();
      
    if (status != -1){
      // State and port resets only happen when the user did not cancel. Nothing is saved when the
      // program exits.
      saveState();
      // reset all midi ports
      input.reset();
      output.reset();
      thru.reset();
      System.exit(0);
    }
  }


  /*
   * returns true if active patch has changes, by analyzing undo stack or checking that patch with such a name has previously been in library
   */
  public boolean hasPatchChanged() {
    
    // A patch whose name is in no library entry always counts as changed, even with no edits. This
    // covers new "External" patches and renames.
    if ( (undoStack.hasChanges()) ||
        (activeLibrary.getPatch(activePatch.getName()) == null) ){
      return true;
    }else{
      return false;
    }
    
  }
  
  /*
   * returns the size of the active library
   */
  public int getLibrarySize(){
    return activeLibrary.size();
  }

  
  /*
   * updates the library view with the active library
   */
  public void triggerLibraryViewUpdate(int aVisibleIndex){
    junoGui.setLibrary(activeLibrary, aVisibleIndex);
  }
  
  /*
   * returns true if the library has changed compared to the original library
   */
  public boolean hasLibraryChanged() {
    
    boolean b = ExtendedLibrary.equals(originalLibrary, activeLibrary);
    
    if (b == true)
      return false;
    else
      return true;
  }
  
  /*
   * check if library is a init state library
   */
  public boolean isLibraryInit(){
    return activeLibrary.isInitLibrary();
  }
  
  /*
   * update indicators based on whether the active patch has unsaved changes
   */
  private void updatePatchHasChangesIndicator(){
    
    boolean patchChanged = hasPatchChanged();
    junoGui.indicator_patchsave.setValue(patchChanged);
    junoGui.button_patch_save.setEnabled(patchChanged);
  
  }

  public void undo(){
    
    // Only reachable while the undo button is enabled, which means the depth is above 1 and the
    // stack cannot empty.
    updateActivePatch( undoStack.undo().getPatch() );
    updatePatchHasChangesIndicator();
    junoGui.button_patch_undo.setEnabled( undoStack.hasUndoData() );
    junoGui.button_patch_compare.setEnabled( undoStack.hasUndoData() );
    
  }
  
  public void pushUndo(ControllerId controllerId){
    
    undoStack.push( activePatch, controllerId );
    updatePatchHasChangesIndicator();
    junoGui.button_patch_undo.setEnabled( undoStack.hasUndoData() );
    junoGui.button_patch_compare.setEnabled( undoStack.hasUndoData() );
  }

  public boolean hasUndoData(){
    return undoStack.hasUndoData();
  }
  
  
  /*
   * entry point for application specific images
   */
  public Image getImage(String aName) {
    return imageHandler.getImage(aName);
  }
  
  /*
   * get the current version
   */
  public String getVersion() {
    return version;
  }


  /**
   * Updates the active patch, then sends the change. The Juno-106 gets a full patch dump on every
   * move. The JU-06 gets one translated control with its value scaled to its own range. Control
   * ids not listed here leave both JU-06 values at -1.
   */
  public void controlChange(ControllerId aControllerId, int aValue){
    
    int ju06value = -1;
    int ju06control = -1;
    
    // multiplier for the JU-06 value range
    double multiplier = 2.015748;
    
    switch (aControllerId){
     
    
    case k_button_range:
      getActivePatch().setrange(aValue);
      // ju06 support
      ju06control = 1792;
      // Uses the floor-log2 table. Example: aValue 4 gives log2[4] = 2, so the JU-06 value is 2.
      // aValue must be 0-16 or the lookup throws.
      ju06value = 4-log2[aValue];
      break;
    case k_button_square:
      getActivePatch().setpulse(aValue==1);
      // ju06 support
      ju06control = 1800;
      ju06value = aValue;
      break;
    case k_button_saw:
      getActivePatch().setsaw(aValue==1);
            // ju06 support
      ju06control = 1802;
      ju06value = aValue;
      break;
    case k_button_chorus:
      getActivePatch().setchorus(aValue);
            // ju06 support
      ju06control = 4096;
      ju06value = aValue;
      break;
    case k_sliderLfoRate:
      getActivePatch().setLFOrate(aValue);
            // ju06 support
      ju06control = 1536;
      // 2.015748 is about 256/127, which stretches 0-127 onto 0-255. Example: 64 gives 129.0 and
      // becomes 129, and 127 gives 255.99 and becomes 255.
      ju06value = (int)(multiplier * aValue);
      break;
    case k_sliderLFOdelay:
      getActivePatch().setLFOdelay(aValue);
            // ju06 support
      ju06control = 1538;
      ju06value = (int)(multiplier * aValue);
      break;
    case k_sliderDCOLFO:
      getActivePatch().setDCOLFO(aValue);
            // ju06 support
      ju06control = 1794;
      ju06value = (int)(multiplier * aValue);
      break;
    case k_sliderDCOPWM:
      getActivePatch().setDCOPWM(aValue);
            // ju06 support
      ju06control = 1796;
      ju06value = (int)(multiplier * aValue);
      break;
    case k_slidersublevel:
      getActivePatch().setsublevel(aValue);
            // ju06 support
      ju06control = 1804;
      ju06value = (int)(multiplier * aValue);
      break;
    case k_slidernoiselevel:
      getActivePatch().setnoiselevel(aValue);
            // ju06 support
      ju06control = 1806;
      ju06value = (int)(multiplier * aValue);
      break;
    case k_sliderVCFcutoff:
      getActivePatch().setVCFcutoff(aValue);
            // ju06 support
      ju06control = 2050;
      // The slider value is remapped before scaling and clamped to 0-127. Values 0-4 end at 0 and
      // values from 107 up saturate at 127, which scales to 255. Example: 100 gives 119.33, and
      // 119.33 × 2.015748 becomes 240.
      double tmpVal = 1.239*aValue -4.57;
      if (tmpVal > 127.0)
        tmpVal = 127.0;
      else if (tmpVal < 0.0)
        tmpVal = 0.0;

      ju06value = (int)(multiplier * tmpVal);
      break;
    case k_sliderresonance:
      getActivePatch().setresonance(aValue);
            // ju06 support
      ju06control = 2052;
      ju06value = (int)(multiplier * aValue);
      break;
    case k_sliderVCFENV:
      getActivePatch().setVCFENV(aValue);
            // ju06 support
      ju06control = 2056;
      ju06value = (int)(multiplier * aValue);
      break;
    case k_sliderVCFLFO:
      getActivePatch().setVCFLFO(aValue);
            // ju06 support
      ju06control = 2058;
      ju06value = (int)(multiplier * aValue);
      break;
    case k_sliderVCFKYBD:
      getActivePatch().setVCFKYBD(aValue);
            // ju06 support
      ju06control = 2060;
      ju06value = (int)(multiplier * aValue);
      break;
    case k_sliderVCAlevel:
      getActivePatch().setVCAlevel(aValue);
            // ju06 support
      ju06control = 2306;
      ju06value = (int)(multiplier * aValue);
      break;
    case k_sliderattack:
      getActivePatch().setattack(aValue);
            // ju06 support
      ju06control = 2560;
      ju06value = (int)(multiplier * aValue);
      break;
    case k_sliderdecay:
            // ju06 support
      ju06control = 2562;
      getActivePatch().setdecay(aValue);
      ju06value = (int)(multiplier * aValue);
      break;
    case k_slidersustain:
      getActivePatch().setsustain(aValue);
            // ju06 support
      ju06control = 2564;
      ju06value = (int)(multiplier * aValue);
      break;
    case k_sliderrelease:
      getActivePatch().setrelease(aValue);
      // ju06 support
      ju06control = 2566;
      ju06value = (int)(multiplier * aValue);
      break;
    case k_sliderHPfilter:
      getActivePatch().setHPfilter(aValue);
      // ju06 support
      ju06control = 2048;
      // Multiplying by 85 spreads steps 0-3 over 0-255. Example: 3 gives 255.
      ju06value = aValue*85;
      break;
    case k_switchPwmSource:
      if (aValue == 0)
        getActivePatch().setPWM("MAN");
      else
       getActivePatch().setPWM("LFO");
      ju06control = 1798;
      ju06value = aValue;
      break;
    case k_switchEnvMode:
      if (aValue == 0)
        getActivePatch().setENV("-");
      else
        getActivePatch().setENV("+");
      ju06control = 2054;
      ju06value = aValue;
      break;
    case k_switchVcaMode:
      if (aValue == 0)
        getActivePatch().setVCA("gate");
      else
        getActivePatch().setVCA("ENV");
      ju06control = 2304;
      ju06value = aValue;
      break;
    case k_controlUndefined:
      debugPrint("Suspicous k_controlUndefined");
    }

    // send the midi message
    if (hardware.equals(Hardware.JUNO_106))
      sendMidiMessage( patchToMidiMessage( getActivePatch() ) );
    else
      sendMidiMessage( midiTranslator.controlToMidiMessage(ju06control, ju06value) );

    // The controller id lets quick repeated moves of the same control merge into one undo step.
    pushUndo(aControllerId);
  }

  /**
   * Sets the global scale for the user interface components section
   */
  public void setScale(double aScale, boolean scaleGui)
  {
    junoGui.setScale(aScale,scaleGui);
    mainFrame.pack();
  }

  public static void main(String[] args){
    new Core();
  }

}
