/*
 * Shows the patch names of an ExtendedLibrary as a scrollable list of fixed JLabel rows, with a
 * slider and up/down buttons at the right edge. The int offset is the library index shown in the
 * first row. The mouse wheel, buttons, slider, keys and clicks change offset or selectedIndex,
 * then call privateUpdate to rewrite the label text and highlight, and updateSliderPosition to
 * move the slider to match. The slider is inverted: value sliderMax means offset 0.
 * Delete/backspace, Enter/space and double clicks are passed to listeners added with
 * addGuiListener as erase or edit events.
 */
package j106.gui;

import j106.library.ExtendedLibrary;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import lanvalia.JCustomButton;
import lanvalia.JCustomEvent;
import lanvalia.JCustomListener;
import lanvalia.JCustomPanel;
import lanvalia.JCustomSlider;

public class LibraryView extends JCustomPanel {
    /**
     * Step sizes for the arrow keys: one row normally, eight rows with Alt held.
     */
    private static final int KEY_CHANGE_AMPLITUDE = 1;
    private static final int KEY_CHANGE_AMPLITUDE_FAST = 8;
    /**
     * Tags events from the child controls so GuiListener can tell which one fired.
     */
    private enum ComponentId implements JCustomEvent.SourceId { k_sliderview, k_viewButtonUp, k_viewButtonDown }

    /**
     * Full slider range; offset is scaled into 0..sliderMax.
     */
    int sliderMax = 256;
    /**
     * numberOfRows is the count of visible labels; numberOfContentRows is the library size,
     * refreshed in updateContent.
     */
    private int numberOfRows, numberOfContentRows, selectedIndex=0;
    private int width, height, slideBarButtonHeight, inset = 4, rowHeight = 16;
    ArrayList<JLabel> labels;
    int offset = 0;
    Font font, fontSelected;
    Color textColor = new Color(204, 0, 17),
		    textColor2 = new Color(234, 0, 17),
		    backgroundColor = new Color(83, 0, 4);
    JCustomSlider sliderview;
    JCustomButton viewButtonUp, viewButtonDown;
    /**
     * Translucent overlay that covers the whole view; setEnabled(false) makes it visible.
     */
    JCustomPanel hider;
    boolean active, enabled;
    private Color activeBorderColor = new Color(204, 0, 17);
    ExtendedLibrary theContentLibrary;
    /**
     * Set only by a mouse click, from the clicked label's text, so keyboard moves leave it
     * unchanged.
     */
    public String selectedPatch;

    public LibraryView(Image background, Image sliderhandle, Image button_up, Image button_down, int aWidth, int aHeight, int aSlideBarWidth, int aSlidebarButtonHeight, int aFontSize) {
        super(aWidth, aHeight);
        enabled=true;
        setOpaque(false);
        width = aWidth;
        height = aHeight;
        slideBarButtonHeight = aSlidebarButtonHeight;
        font = new Font("Monospaced", Font.PLAIN, aFontSize);
        fontSelected = new Font("Monospaced", Font.BOLD, aFontSize);
        // For example, height 200 with inset 4 gives (200-8)/16 = 12 rows. The count is fixed
        // here; scale resizes labels but never changes it.
        numberOfRows = (height-2*inset)/rowHeight;
        addMouseWheelListener(new MouseWheelListener());
        addKeyListener(new keyHandler());

        EmptyBorder border = new EmptyBorder(0,0,0,0);

        hider = new JCustomPanel(width, height);
        hider.setBackground(new Color(0,0,0,64));
        hider.setVisible(false);
        add(hider, 0, 0);

        // The slider track fills the height between the two buttons.
        sliderview = new JCustomSlider(ComponentId.k_sliderview, sliderhandle, sliderhandle, aSlideBarWidth-1, height-2*slideBarButtonHeight, aSlideBarWidth-1, height-2*slideBarButtonHeight, 0, sliderMax, false);
        sliderview.setMouseWheelEnabled(false);
        sliderview.setFocusable(false);
        add(sliderview, width-aSlideBarWidth, slideBarButtonHeight);
        viewButtonUp = new JCustomButton(ComponentId.k_viewButtonUp, button_up, button_up, button_up, aSlideBarWidth, slideBarButtonHeight);
        viewButtonDown = new JCustomButton(ComponentId.k_viewButtonDown, button_down, button_down, button_down, aSlideBarWidth, slideBarButtonHeight);
	    viewButtonUp.setFocusable(false);
	    viewButtonDown.setFocusable(false);
        add(viewButtonUp, width-aSlideBarWidth,0);
        add(viewButtonDown,width-aSlideBarWidth, height-slideBarButtonHeight);

        labels = new ArrayList<JLabel>(numberOfRows);
        // Row i sits at inset+i*rowHeight and leaves room for the slide bar on the right; each
        // label gets its own ClickTracer.
        for (int i=0; i<numberOfRows; i++) {
            labels.add(new JLabel());
            labels.get(i).setFont(font);
            labels.get(i).setForeground(textColor);
            labels.get(i).setBorder(border);
            labels.get(i).setBackground(backgroundColor);
            labels.get(i).addMouseListener(new ClickTracer());
            add(labels.get(i), inset, inset+(i*rowHeight), width-2*inset-aSlideBarWidth, rowHeight);
        }

        GuiListener guiListener = new GuiListener();
        sliderview.addGuiListener(guiListener);
        viewButtonUp.addGuiListener(guiListener);
        viewButtonDown.addGuiListener(guiListener);

	    // active follows keyboard focus, and paintComponent draws the border only while it is set.
	    this.addFocusListener(new FocusListener() {
		    public void focusLost(FocusEvent e) {
			    active = false;
			    repaint();
		    }
		    public void focusGained(FocusEvent e) {
			    active = true;
			    repaint();
		    }
	    });
    }


    /**
     * Multiplies the current bounds, so repeated calls compound. inset and rowHeight are not
     * rescaled, only the existing label bounds. Both fonts take their name from fontSelected.
     */
    public void scale(double aScale, int aFontSize) {
        Rectangle b = getBounds();
        setBounds((int)(b.getX()*aScale), (int)(b.getY()*aScale), (int)(b.getWidth()*aScale), (int)(b.getHeight()*aScale));
        width = (int)(b.getWidth()*aScale);
        height = (int)(b.getHeight()*aScale);
        hider.setBounds(0, 0, (int)(b.getWidth()*aScale), (int)(b.getHeight()*aScale));
        font = new Font(fontSelected.getFontName(), Font.PLAIN, aFontSize);
        fontSelected = new Font(fontSelected.getFontName(), Font.BOLD, aFontSize);
        for (int i=0; i<numberOfRows; i++) {
            b = labels.get(i).getBounds();
            labels.get(i).setBounds((int)(b.getX()*aScale), (int)(b.getY()*aScale), (int)(b.getWidth()*aScale), (int)(b.getHeight()*aScale));
            if (i+offset==selectedIndex) labels.get(i).setFont(fontSelected);
            else labels.get(i).setFont(font);
        }

        sliderview.scale(aScale);
        viewButtonDown.scale(aScale);
        viewButtonUp.scale(aScale);
        repaint();
    }

    public void setEnabled (boolean anEnabled) {
        hider.setVisible(!anEnabled);
        enabled = anEnabled;
        repaint();
    }

    private class keyHandler extends KeyAdapter {
        public void keyPressed(KeyEvent e) {
            if (!enabled) return;
            // Also stops every key when the library is empty, because the upper bound becomes -1.
            if (selectedIndex<0||selectedIndex>numberOfContentRows-1) return;
            if (e.getKeyCode()==KeyEvent.VK_DELETE || e.getKeyCode()==KeyEvent.VK_BACK_SPACE) {
                notifyActionListeners(new JCustomEvent(JunoGui.ComponentId.k_view_erase, 0));
		        return;
            }
            if (e.getKeyCode()==KeyEvent.VK_DOWN&&selectedIndex<numberOfContentRows) {
                // For example, 20 entries with selectedIndex 15 and Alt held: 15+8 = 23, clamped
                // to 19.
                selectedIndex +=(e.isAltDown() ? KEY_CHANGE_AMPLITUDE_FAST : KEY_CHANGE_AMPLITUDE);
                selectedIndex = Math.min(selectedIndex, numberOfContentRows-1);
		        // Scrolls first and then syncs the slider, so the slider reads the new offset.
		        ensureIndexIsVisble(selectedIndex);
		        privateUpdate();
                updateSliderPosition();
            }
            if (e.getKeyCode()==KeyEvent.VK_UP&&selectedIndex>0) {
                selectedIndex -=(e.isAltDown() ? KEY_CHANGE_AMPLITUDE_FAST : KEY_CHANGE_AMPLITUDE);
                selectedIndex = Math.max(selectedIndex, 0);
		        ensureIndexIsVisble(selectedIndex);
		        privateUpdate();
                updateSliderPosition();
            }
            if (e.getKeyCode()==KeyEvent.VK_ENTER || e.getKeyCode()==KeyEvent.VK_SPACE) {
		        // Brings the selection into view before listeners receive the edit event.
		        ensureIndexIsVisble(selectedIndex);
		        privateUpdate();
                notifyActionListeners(new JCustomEvent(JunoGui.ComponentId.k_view_edit, 0));
            }
        }
    }

    public void setLibrary(ExtendedLibrary e) {
	    theContentLibrary =e;
        // A new library starts at the top; selectedIndex is kept as it was.
        offset = 0;
        updateContent();
    }

    private void deltaOffset(int delta) {
        // Scrolls only when there are more entries than rows. offset is clamped to
        // 0..content-rows, for example 0..8 for 20 entries in 12 rows.
        if (numberOfContentRows>numberOfRows) {
            int oldOffset = offset;
            offset +=delta;
            if (offset<0) offset=0;
            if (offset>numberOfContentRows-numberOfRows) offset=numberOfContentRows-numberOfRows;
            if (oldOffset != offset) privateUpdate();
        }
    }
    private void setOffset(double o) {
        int oldOffset = offset;
	    // o is a fraction of the scroll range; o = 0.5 with 20 entries and 12 rows gives offset 4.
	    offset = (int)(o*(numberOfContentRows-numberOfRows));
	    if (oldOffset != offset) privateUpdate();
    }
    private double getOffset() {
	    return ((double)offset)/(numberOfContentRows-numberOfRows);
    }

    public void updateContent() {
	    numberOfContentRows= theContentLibrary.size();
	    // The knob is proportional to the visible share: a 168 px track with 12 rows and 24
	    // entries gives 84 px. With fewer entries than rows, the clamp limits it to the full
	    // track. With an empty library the double division gives infinity, which the int cast and
	    // clamp also turn into the full track.
	    int knobHeight = (int)((double)(height-2*slideBarButtonHeight)*numberOfRows/numberOfContentRows);
        if (knobHeight>height-2*slideBarButtonHeight) knobHeight = height-2*slideBarButtonHeight;
	    sliderview.setKnobHeight(knobHeight);
	    updateSliderPosition();
	    privateUpdate();
    }

    private void updateSliderPosition() {
        // Inverted mapping: offset 0 gives 256 and the last offset gives 0. setValue is skipped
        // when the slider already shows that value.
        int newSliderValue = sliderMax - (int)(((double) sliderMax *offset)/(numberOfContentRows-numberOfRows));
        if (newSliderValue != sliderview.getValue()) {
            sliderview.setValue(newSliderValue);
        }
    }

    private void privateUpdate() {
	    // Pulls the window back by one row if it runs past the end, for example after the library
	    // shrinks; it moves only one step.
	    if (offset>0 && offset+numberOfRows>numberOfContentRows) offset--;
	    for (int i=0; i<labels.size(); i++) {
		    // Label i shows entry i+offset; labels past the library size are blanked.
		    if (i< theContentLibrary.size()) labels.get(i).setText(theContentLibrary.getPatch(i+offset).getName());
		    else labels.get(i).setText("");
            // The selected row is bold and brighter, and opaque so that backgroundColor fills it.
            if (i+offset==selectedIndex) {
                labels.get(i).setFont(fontSelected);
                labels.get(i).setForeground(textColor2);
                labels.get(i).setOpaque(true);
            }
            else {
                labels.get(i).setFont(font);
                labels.get(i).setOpaque(false);
                labels.get(i).setForeground(textColor);
            }
	    }
	    repaint();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public Dimension getPreferredSize() {
        return getSize();
    }

    public Dimension getMaximumSize() {
        return getSize();
    }

    public Dimension getMinimumSize() {
        return getSize();
    }

    /**
     * Returns the stored width and height, which scale updates; the preferred, minimum and maximum
     * sizes all report this same value.
     */
    public Dimension getSize(){
        return new Dimension(width, height);
    }

    private ArrayList<JCustomListener> actionListeners = new ArrayList<JCustomListener>();

    public void addGuiListener(JCustomListener l) {
        actionListeners.add(l);
    }

    public void removeGuiListener(JCustomListener l) {
        actionListeners.remove(l);
    }

    /**
     * No range check; the labels are redrawn even when the index is unchanged.
     */
    public void setSelectedIndex(int i) {
        if (selectedIndex!=i) {
            selectedIndex = i;
        }
        privateUpdate();
    }

    /**
     * Scrolls as little as needed: with offset 0 and 12 rows, i = 15 gives offset 4, so entry 15
     * becomes the last visible row.
     */
    public void ensureIndexIsVisble(int i) {
        if (i<offset) offset =i;
	    else if (i> offset +numberOfRows-1) offset =i- numberOfRows +1;
	    privateUpdate();
    }

    private class MouseWheelListener extends MouseAdapter {
        JunoGui.MouseWheelEventFilter filter = new JunoGui.MouseWheelEventFilter();
        public void mouseWheelMoved(MouseWheelEvent e) {
            if (!enabled) return;
            // Focus is requested even for events the filter then drops.
            requestFocus();
            if (!filter.filterMouseWheelEvent(e)) return;
            deltaOffset(e.getWheelRotation());
            // Writes the slider directly; the following updateSliderPosition then finds it already
            // matching.
            sliderview.setValue(sliderMax - (int)(((double) sliderMax *offset)/(numberOfContentRows-numberOfRows)));
            updateSliderPosition();
        }
    }

    class ClickTracer extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            if (!enabled) return;
            requestFocus();
            JLabel originator = ((JLabel)e.getComponent());
            // lastIndexOf gives the clicked row number. It is compared to the entry count as a
            // row, not as a library index.
            int index = labels.lastIndexOf(originator);
            if (index<numberOfContentRows) {
                selectedIndex = index+offset;
	            selectedPatch = originator.getText();
                privateUpdate();
                updateSliderPosition();
                // Only a double click sends the edit event; a single click just selects.
                if (e.getClickCount()>1) notifyActionListeners(new JCustomEvent(JunoGui.ComponentId.k_view_edit, 0));
            }
        }
    }

    /**
     * Listeners are called in the order they were added, on the calling thread.
     */
    private void notifyActionListeners(JCustomEvent anEvent) {
        for (JCustomListener actionListener : actionListeners) {
            actionListener.processEvent(anEvent);
        }
    }

    /**
     * Registered only on this view's own slider and buttons, so every source id can be cast to
     * ComponentId.
     */
    public class GuiListener implements JCustomListener {
        public void processEvent(JCustomEvent e) {
            if (!enabled) return;
            requestFocus();
            ComponentId id = (ComponentId)e.getSourceId();
            if (id==ComponentId.k_sliderview) {
                // Inverted again: slider value sliderMax gives fraction 0, which is the top of the
                // list.
                setOffset(1-((double) sliderview.getValue())/sliderMax);
            }
            if (id==ComponentId.k_viewButtonUp) {
                deltaOffset(-1);
                // Each button scrolls one row, then moves the slider to the new fraction.
                sliderview.setValue(sliderMax- (int)(getOffset()*sliderMax));
            }
            if (id==ComponentId.k_viewButtonDown) {
                deltaOffset(+1);
                sliderview.setValue(sliderMax- (int)(getOffset()*sliderMax));
            }
        }
    }

    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The focus border is drawn only while the view both has focus and is enabled.
        if (active&&enabled) {
            g.setColor(activeBorderColor);
            g.drawRect(0,0, width, height);
        }
    }

}
