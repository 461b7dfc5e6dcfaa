/*
 * A modal dialog that captures a patch dump from tape audio with J106Decoder and shows the input
 * level and the decode progress, then replays it through J106Encoder or imports it into the active
 * library. Record starts the decoder on its own thread and a GuiUpdater thread that polls the
 * decoder's average power every 100 ms. The decoder gets this window as its state listener, and
 * notifyStateChange turns each state into a status light and button states. The volatile decoding
 * flag is shared by both threads and is cleared by Stop, Reset, success or failure. Play and
 * Import are enabled only after a successful decode.
 */
package j106.gui;

import j106.library.ExtendedLibrary;
import j106.waves.J106Decoder;
import j106.waves.J106Encoder;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Image;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import lanvalia.JCustomButton;
import lanvalia.JCustomEvent;
import lanvalia.JCustomIndicator;
import lanvalia.JCustomListener;
import lanvalia.JCustomPanel;

public class TapeWindow extends JDialog implements JCustomListener, J106Decoder.DecoderStateListener {
    JPanel innerPanel;
    Core core;

    JCustomButton recordButton;
    JCustomButton stopButton;
    JCustomButton playButton;
    JCustomButton saveButton;
    JCustomButton resetButton;
    JTextField bankName;

  /**
   * One decoder is built in the constructor and reused for every capture, while a new encoder is
   * built on each Play press.
   */
  J106Decoder decoder;
  J106Encoder encoder;

    /**
     * processEvent casts every event source id to this enum, so only these five buttons may
     * register this window as their listener.
     */
    private enum ComponentId implements JCustomEvent.SourceId {

        k_button_record,
        k_button_stop,
        k_button_play,
        k_button_save,
        k_button_reset,
    }

    /**
     * Runs only while decoding is true, so Record must set the flag before starting this thread.
     */
    class GuiUpdater implements Runnable {
        @Override public void run() { 
            Core.debugPrint("ENTER MONITORING");
            while (decoding) {
                // The clamp sets a floor for the meter: -120 dB becomes -96, which is still below
                // the lowest threshold, so no step lights.
                double power = Math.max(decoder.getAveragePower(), -96);
                updateVuMeter(power);
                try {
                    // The 100 ms sleep gives about ten meter updates a second, and once decoding
                    // is cleared the loop can run one more pass.
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Core.debugPrint("EXIT MONITORING");
          }
    }

    Thread decodingThread = null;
    Thread encodingThread = null;
    Thread monitorThread = null;
    /**
     * Volatile because the monitor thread reads the flag while the event handler and
     * notifyStateChange write it.
     */
    volatile boolean decoding = false;

    // VU METER
double[] vuMeterThresholds = new double[] {  -40.0, -20.0, -10.0, -5.0, -3.0, -0.5};
    /**
     * Holds two indicators per step, with the top row at even indices and the bottom row at odd
     * ones, and both rows always show the same value.
     */
    ArrayList<JCustomIndicator> vuMeter;
    JLabel vuMeterText;
    /**
     * Must equal vuMeterThresholds.length and half the size of vuMeter, because updateVuMeter
     * indexes both with it.
     */
    int numberOfVuSteps = 6; 
    /**
     * Counts how many ascending thresholds the value reaches and stops at the first miss: for -7
     * dB, -40, -20 and -10 pass but -5 fails, so three columns light.
     */
    private void updateVuMeter(double value) {
        int onSteps = 0;
        for (int i=0; i<vuMeterThresholds.length; i++) {
            if (value >= vuMeterThresholds[i]) {
                onSteps = i + 1;
            }
            else {
                break;
            }
        }
        
        for (int i=0; i<numberOfVuSteps; i++) {
            // Only the top indicator is checked, and a pair is written only when it differs,
            // because both rows are always set together.
            if (vuMeter.get(i*2).getValue() != (i < onSteps)) {
                vuMeter.get(i*2).setValue(i < onSteps);
                vuMeter.get(i*2+1).setValue(i < onSteps);
            }
        }
    }

    // STATUS METER
    ArrayList<JCustomIndicator> statusMeter;
    int numberOfStatusSteps = 4; 
    /**
     * Lights exactly one light at index (int)(4 * value): 0.0 gives SYNC, 0.25 DATA, 0.5 READY and
     * 0.75 ERROR, while -1.0 gives -4 and 1.0 gives 4, so no light is on.
     */
    private void updateStatusMeter(double value) {
        int onStep = (int)(numberOfStatusSteps * value);  //[0.0; 1.0]
        for (int i=0; i<numberOfStatusSteps; i++) {
                statusMeter.get(i).setValue(i == onStep);
        }
    }

    
    /**
     * Builds a fixed-position layout over a background image inside a modal dialog owned by
     * core.mainFrame, and leaves the dialog hidden.
     */
    TapeWindow(Core aCore) {
        
   super(aCore.mainFrame , true);
        this.core = aCore;
        this.decoder = new J106Decoder(this, true);
        
        final Font font = new Font("Monospaced", Font.PLAIN, 10);
        final Color lightGreyText = new Color(206,206,206);
        final Color lightGreenVuMeter = new Color(243,252,233);
        final Color mediumGreyStatus = new Color(142,140,151);
        
        // One map is reused for every font, and each derived font keeps the entries present at its
        // call, so the bold weight put before the last call affects only fontVuMeterText.
        Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();
        attributes.put(TextAttribute.FAMILY, "Helvetica");
        attributes.put(TextAttribute.TRACKING, 0.03);

        attributes.put(TextAttribute.FOREGROUND, lightGreyText);
        attributes.put(TextAttribute.WIDTH, 1.11);

        attributes.put(TextAttribute.SIZE, 14.4);
        attributes.put(TextAttribute.FOREGROUND, lightGreyText);
        final Font fontLogo = font.deriveFont(attributes);

        attributes.put(TextAttribute.SIZE, 10.8);
        attributes.put(TextAttribute.FOREGROUND, lightGreyText);
        final Font fontManButtons = font.deriveFont(attributes);
        
        attributes.put(TextAttribute.SIZE, 9.0);
        attributes.put(TextAttribute.FOREGROUND, lightGreyText);
        final Font fontSmallButtons = font.deriveFont(attributes);
        
        attributes.put(TextAttribute.SIZE, 9.0);
        attributes.put(TextAttribute.FOREGROUND, mediumGreyStatus);
        final Font fontStatus = font.deriveFont(attributes);


        attributes.put(TextAttribute.SIZE, 10.8);
        attributes.put(TextAttribute.FOREGROUND, lightGreenVuMeter);
        final Font fontVuMeter = font.deriveFont(attributes);
        
        attributes.put(TextAttribute.SIZE,  8.1);
        attributes.put(TextAttribute.FOREGROUND, lightGreenVuMeter);
        attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        final Font fontVuMeterText = font.deriveFont(attributes);
        
        JLabel logo = new JLabel("JUNO-106 TAPE DECODER");
        logo.setFont(fontLogo);
        logo.setForeground(Color.BLUE);
        JLabel record = new JLabel("RECORD", JLabel.CENTER);
        record.setFont(fontManButtons);
        JLabel stop = new JLabel("STOP", JLabel.CENTER);
        stop.setFont(fontManButtons);
        JLabel play = new JLabel("PLAY", JLabel.CENTER);
        play.setFont(fontManButtons);
        JLabel save = new JLabel("IMPORT", JLabel.CENTER);
        save.setFont(fontSmallButtons);
        JLabel reset = new JLabel("RESET", JLabel.CENTER);
        reset.setFont(fontSmallButtons);


        JLabel peakLevelText = new JLabel("PEAK LEVEL METER");
        peakLevelText.setFont(fontVuMeterText);
        JLabel projectNameText = new JLabel("BANK NAME");
        projectNameText.setFont(fontVuMeterText);
        bankName = new JTextField("My Juno-106");
        bankName.setFont(fontVuMeter);
        bankName.setOpaque(false);
        bankName.setBorder(new EmptyBorder(0, 0, 0, 0));
        bankName.setCaretColor(lightGreenVuMeter);
        // Puts the caret at the end of the default bank name so typing appends to it.
        bankName.setCaretPosition(bankName.getText().length());
        
        
        JLabel statusTag = new JLabel("STATUS");
        statusTag.setFont(fontStatus);
        JLabel status1 = new JLabel("SYNC");
        status1.setFont(fontStatus);
        JLabel status2 = new JLabel("DATA");
        status2.setFont(fontStatus);
        JLabel status3 = new JLabel("READY");
        status3.setFont(fontStatus);
        JLabel status4 = new JLabel("ERROR");
        status4.setFont(fontStatus);
        
        Container container = this.getContentPane();
        // The panel size matches the background, and every child gets absolute coordinates through
        // p.add.
        JCustomPanel p = new JCustomPanel(472, 282);
        p.setBackground(core.getImage("tapeload.png"));
        p.add(logo, 31, 23, 250, 30);
                p.add(record, 124, 228, 97, 15);
                p.add(stop, 225, 228, 97, 15);
                p.add(play, 326, 228, 97, 15);

                p.add(save, 37, 195, 50, 15);
                p.add(reset, 37, 230, 50, 15);      
                p.add(statusTag, 304, 68, 50, 15);
                p.add(status1, 391, 68, 50, 15);
                p.add(status2, 391, 91, 50, 15);
                p.add(status3, 391, 114, 50, 15);
                p.add(status4, 391, 137, 50, 15);      


        // These scale labels sit about 20 px apart so they line up with the VU columns at x = 112
        // + i * 20, with -40 under the first column.
        JLabel dB0 = new JLabel("dB");
        dB0.setFont(fontVuMeter);
        JLabel dB1 = new JLabel("-40");
        dB1.setFont(fontVuMeter);
        JLabel dB2 = new JLabel("-20");
        dB2.setFont(fontVuMeter);
        JLabel dB3 = new JLabel("-10");
        dB3.setFont(fontVuMeter);
        JLabel dB4 = new JLabel("-5");
        dB4.setFont(fontVuMeter);
        JLabel dB5 = new JLabel("-3");
        dB5.setFont(fontVuMeter);
        JLabel dB6 = new JLabel("0");
        dB6.setFont(fontVuMeter);
                p.add(dB0, 92, 123, 250, 30);
                p.add(dB1, 113, 123, 250, 30);
                p.add(dB2, 133, 123, 250, 30);
                p.add(dB3, 153, 123, 250, 30);
                p.add(dB4, 177, 123, 250, 30);
                p.add(dB5, 196, 123, 250, 30);
        p.add(dB6, 219, 123, 250, 30);

                p.add(peakLevelText, 113, 112, 250, 15);
                p.add(projectNameText, 113, 82, 250, 15);
                p.add(bankName, 113, 98, 250, 15);       

        final Image btnGreyNormal = core.getImage("button_tape_stop.png");
        final Image btnGreyActive = core.getImage("button_tape_stop_active.png");
  final Image btnGreyDisabled = core.getImage("button_tape_stop_disabled.png");


        final Image btnRecNormal = core.getImage("button_tape_rec.png");
        final Image btnRecActive = core.getImage("button_tape_rec_active.png");
  final Image btnRecDisabled = core.getImage("button_tape_rec_disabled.png");


        final Image btnPlayNormal = core.getImage("button_tape_play.png");
        final Image btnPlayActive = core.getImage("button_tape_play_active.png");
  final Image btnPlayDisabled = core.getImage("button_tape_play_disabled.png");

        final Image btnSave = core.getImage("button_tape_green.png");
        final Image btnSaveActive = core.getImage("button_tape_green_active.png");

        final Image btnReset = core.getImage("button_tape_blue.png");


        recordButton = new JCustomButton(ComponentId.k_button_record, btnRecNormal, btnRecActive, btnRecDisabled, 97, 65);
        recordButton.setFocusable(false);
        recordButton.addGuiListener(this);
        p.add(recordButton, 124, 185);

        stopButton = new JCustomButton(ComponentId.k_button_stop, btnGreyNormal, btnGreyActive, btnGreyDisabled, 97, 65);
        stopButton.setFocusable(false);
        stopButton.addGuiListener(this);
        p.add(stopButton, 225, 185);

        playButton = new JCustomButton(ComponentId.k_button_play, btnPlayNormal, btnPlayActive, btnPlayDisabled, 97, 65);
        playButton.setFocusable(false);
        playButton.addGuiListener(this);
        p.add(playButton, 326, 185);

        // The argument order is normal, active, disabled, so the enabled Import button shows the
        // green-active image and only the disabled state uses btnSave.
        saveButton = new JCustomButton(ComponentId.k_button_save, btnSaveActive, btnSaveActive, btnSave, 50, 30);
        saveButton.setFocusable(false);
        saveButton.addGuiListener(this);
        p.add(saveButton, 37, 185);

        // Reset uses one image for every state, and init always keeps it enabled.
        resetButton = new JCustomButton(ComponentId.k_button_reset, btnReset, btnReset, btnReset, 50, 30);
        resetButton.setFocusable(false);
        resetButton.addGuiListener(this);
        p.add(resetButton, 37, 220);

        vuMeter = new ArrayList<JCustomIndicator>();
        for (int i=0;i< numberOfVuSteps;i++) {
            // Both indicators of a step are added before p.add looks them up by i*2 and i*2+1.
            vuMeter.add(new JCustomIndicator(core.getImage("vu_low_on.png"), core.getImage("vu_low_off.png"), 20, 8));
            vuMeter.add(new JCustomIndicator(core.getImage("vu_low_on.png"), core.getImage("vu_low_off.png"), 20, 8));
            p.add(vuMeter.get(i*2), 112 + i * 20, 125);
            p.add(vuMeter.get(i*2 + 1), 112 + i * 20, 143);
        }

        statusMeter = new ArrayList<JCustomIndicator>();
        // The order SYNC, DATA, READY, ERROR must match the label rows (y 68 to 137) and the index
        // that updateStatusMeter computes.
        statusMeter.add(new JCustomIndicator(core.getImage("indicator_status_on_yellow.png"), core.getImage("indicator_status_off.png"), 17, 10));
        p.add(statusMeter.get(0), 363, 68);
        statusMeter.add(new JCustomIndicator(core.getImage("indicator_status_on_yellow.png"), core.getImage("indicator_status_off.png"), 17, 10));
        p.add(statusMeter.get(1), 363, 91);
        statusMeter.add(new JCustomIndicator(core.getImage("indicator_status_on_green.png"), core.getImage("indicator_status_off.png"), 17, 10));
        p.add(statusMeter.get(2), 363, 114);
        statusMeter.add(new JCustomIndicator(core.getImage("indicator_status_on_red.png"), core.getImage("indicator_status_off.png"), 17, 10));
        p.add(statusMeter.get(3), 363, 137);

        // Sets the idle lights and buttons before the dialog is packed.
        init();

        this.setUndecorated(false);
        container.add(p);
        this.pack(); 
        this.setVisible(false);
        this.setResizable(false);
    }

      /**
       * Returns the dialog to idle with every light off and only Record and Reset enabled, and
       * Reset calls it as well.
       */
      public void init() {

        updateStatusMeter(-1.0);
        // -100 is below -40, so every VU step goes off.
        updateVuMeter(-100);

     // button lock states
      recordButton.setEnabled(true);
      stopButton.setEnabled(false);
      playButton.setEnabled(false);
      saveButton.setEnabled(false);
      resetButton.setEnabled(true);
    }                         

    @Override
    public void processEvent(JCustomEvent e) {
        // Each press runs one of the button blocks below, chosen by its source id.
        ComponentId id = (ComponentId) e.getSourceId();
        // the buttons act on press, not again on release
        if (e.getType() == JCustomEvent.EventType.RELEASE) {
            return;
        }
        if (id == ComponentId.k_button_record) {

            // The decoder states are cleared and isStarted set before the thread starts, and
            // decoding is set before the monitor starts so its loop does not exit at once.
            decoder.initDecoderStates();
            decoder.isStarted = true;
            decoding = true;
            updateStatusMeter(-1.0);
            // A new thread is made on each Record because the same decoder runnable is started
            // again for every capture.
            decodingThread = new Thread(decoder);
            decodingThread.start();

            // Record stays disabled and drawn pushed during capture, and only Stop can end it.
            recordButton.setEnabled(false);
            recordButton.setPushed(true);
            stopButton.setEnabled(true);

            monitorThread = new Thread(new GuiUpdater());
            monitorThread.start();

        }
        // Stop only clears the flags, and the decode and monitor threads see them on their own,
        // while Play and Import keep their current state.
        if (id == ComponentId.k_button_stop) {
            decoder.isStarted = false;
            decoding = false;
            updateVuMeter(-100);

            recordButton.setEnabled(true);
            stopButton.setEnabled(false);

        }
        if (id == ComponentId.k_button_play) {
          // Building the encoder can throw IllegalStateException, and then its message is shown
          // and nothing plays.
          try {
            encoder = new J106Encoder(true);
          } catch (IllegalStateException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage());
            return;
          }
          encoder.setLibrary(decoder.getReceivedLibrary("", "", true), true);
          // run is called directly, so playback runs on the thread that handles the press, and the
          // handler returns when run returns.
          encoder.run();
        }
        if (id == ComponentId.k_button_save) {
            // The bank name typed in the dialog goes into the received library, which is then
            // renamed, the dialog hidden and the library passed to the merge window.
            ExtendedLibrary library = decoder.getReceivedLibrary("CHANGE", bankName.getText(), true);
            library.setName("Tape interface data");
            this.setVisible(false);
            core.mergeWindow.mergeToActiveLibrary(library);
        }
        // Reset stops any capture, clears the decoder states, releases Record's pushed look and
        // returns to idle through init.
        if (id == ComponentId.k_button_reset) {
            decoder.isStarted = false;
            decoding = false;
            decoder.initDecoderStates();
            recordButton.setPushed(false);
            init();
        }

    }

    double test = -45;
    double add = 1;

@Override
    public void notifyStateChange() {
        if (decoding) {
            if (decoder.state.equals(J106Decoder.DecoderState.SYNC_TONE_NOT_FOUND)) {
                System.out.println("WINDOW SHOWS: " + decoder.state);
                updateStatusMeter(-1.0);
            }
            if (decoder.state.equals(J106Decoder.DecoderState.SYNC_TONE_FOUND)) {
                System.out.println("WINDOW SHOWS: " + decoder.state);
                updateStatusMeter(0.0);
            }
            if (decoder.state.equals(J106Decoder.DecoderState.ATTEMPT_DECODING)) {
                System.out.println("WINDOW SHOWS: " + decoder.state);
                updateStatusMeter(0.25);
            }
            // On success the capture ends and Play and Import become usable, because a decoded
            // library now exists.
            if (decoder.state.equals(J106Decoder.DecoderState.SUCCESSFUL_DECODING)) {
                System.out.println("WINDOW SHOWS: " + decoder.state);
                updateStatusMeter(0.5);
                decoder.isStarted = false;
                decoding = false;
                updateVuMeter(-100);

                recordButton.setEnabled(true);
                stopButton.setEnabled(false);
                playButton.setEnabled(true);
                saveButton.setEnabled(true);

            }
            // Any of the five failure states lights ERROR and ends the capture, and Play and
            // Import keep the state an earlier success gave them.
            if (decoder.state.equals(J106Decoder.DecoderState.FAILED_BYTE_FORMAT_ERROR) || decoder.state.equals(J106Decoder.DecoderState.FAILED_CHECKSUM_ERROR) || decoder.state.equals(J106Decoder.DecoderState.FAILED_HEADER_ERROR) || decoder.state.equals(J106Decoder.DecoderState.FAILED_TAIL_ERROR) || decoder.state.equals(J106Decoder.DecoderState.FAILED_TIME_OUT)) {
                System.out.println("WINDOW SHOWS: " + decoder.state);
                updateStatusMeter(0.75);
                decoder.isStarted = false;
                decoding = false;
                // -200 is below every threshold, so like -100 it turns the whole meter off.
                updateVuMeter(-200);

                recordButton.setEnabled(true);
                stopButton.setEnabled(false);

            }
        }
    }

    

}
