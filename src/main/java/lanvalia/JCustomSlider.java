/*
 * Provides a vertical slider panel that draws a knob image and maps an integer value range onto
 * the knob's vertical pixel offset, with the maximum value at the top. Mouse press, drag and
 * release, the wheel, and the Up/Down keys all change the value. Each change funnels through
 * setSliderValue or one of the setPosition overloads, which clamp, move the knob rectangle,
 * repaint and then call evaluateChange. evaluateChange notifies listeners only when the value
 * differs from old_value. Focus state adds a colored frame, and the disabled state adds a
 * translucent overlay.
 */
package lanvalia;

import j106.gui.JunoGui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Vector;

import javax.swing.JPanel;

public class JCustomSlider extends JPanel implements LanvaLiaComponent {
	private static final int KEY_CHANGE_AMPLITUDE = 1;
	private static final int KEY_CHANGE_AMPLITUDE_FAST = 8;
    /**
     * Wheel notches are multiplied by this only on sliders without ticks.
     */
    private static final double WHEEL_CHANGE_AMPLITUDE = 3;

    private boolean active = false;
	private boolean enabled = true;
	
	private final JCustomEvent.SourceId id;
	
	/**
	 * knobOffsetY is the knob top's distance in pixels from the panel top; dragOffset is the
	 * distance from the press point to the knob top, so dragging does not make the knob jump.
	 */
	private int width, height, knobHeight, knobWidth, knobOffsetY, value, old_value, dragOffset;
	private boolean dragging = false;
	/**
	 * pixelRange is the knob's vertical travel in pixels, and valueRange is the span of values
	 * that maps onto it.
	 */
	private double pixelRange, valueMin, valueMax, valueRange;
	
	private Color activeColor = new Color(204, 0, 17);
	private final Image imageHandleNormal, imageHandleDisabled;
	private Rectangle knob, bounding_box;
	private Vector<JCustomListener> changeListeners = new Vector<JCustomListener>();
	
	private final boolean hasTicks;

	/**
	 * On mouse release, an elastic slider returns to elasticValue.
	 */
	int elasticValue;
	boolean elastic=false;
	boolean mouseWheel=true;
	boolean keyEnabled=true;
	
	/**
	 * During a Shift drag, pointer movement is multiplied by this factor, so the knob moves half
	 * as far.
	 */
	double dragamp = 0.5;
	/**
	 * A value of -1 means no slow-drag anchor is set yet.
	 */
	int dragstart = -1;
	boolean slowchange = false;
	
	/**
	 * Constructor
	 * @param anImageHandleNormal The image which will be used when the slider knob is in normal state.
	 */
	public JCustomSlider(final JCustomEvent.SourceId anId, Image anImageHandleNormal, Image anImageHandleDisabled, int aWidth, int aHeight, int aKnobWidth, int aKnobHeight, int anExternalMin, int anExternalMax, boolean aHasTicks) {
		id = anId;
		imageHandleNormal = anImageHandleNormal;
		imageHandleDisabled = anImageHandleDisabled;
		width = aWidth;
		height = aHeight;
		knobWidth = aKnobWidth;
		knobHeight = aKnobHeight;
		valueMin = anExternalMin;
		valueMax = anExternalMax;
		hasTicks = aHasTicks;
		                
		// Example: height 100 and knobHeight 20 give 80 pixels of travel for the knob top.
		pixelRange = height - knobHeight;
		valueRange = valueMax-valueMin;
		
		knob = new Rectangle(knobOffsetY, 0, knobWidth, knobHeight);
		bounding_box = new Rectangle(0, 0, knobWidth, height);
		
		value = 0;
		old_value = 0;
		// setSliderValue(0) below recomputes this offset from the clamped value, so this number
		// never takes effect.
		knobOffsetY = 58;
		
		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				if (dragging){
					if (slowchange) {
						if (dragstart == -1) {
							dragstart = e.getY();
						}
						// Example: with dragstart 50, pointer at 70 and dragOffset 10, the result
						// is 50+20*0.5-10 = 50 instead of the 60 a normal drag gives.
						setPosition(dragstart+(e.getY()-dragstart)*dragamp-dragOffset);
					}
					else {
						setPosition((double)e.getY()-dragOffset);
					}
				}
			}
		});
		addMouseListener(new InternalMouseAdapter());
		
		addMouseWheelListener(new MouseWheelListener() {
			JunoGui.MouseWheelEventFilter filter = new JunoGui.MouseWheelEventFilter();
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                if (mouseWheel && enabled) {
                    // Events that the filter does not accept are dropped.
                    if (!filter.filterMouseWheelEvent(e)) return;
                    requestFocusInWindow();
                    if (bounding_box.contains(e.getX(), e.getY())) {
                        double delta = e.getWheelRotation();
                        if (!hasTicks) delta *= WHEEL_CHANGE_AMPLITUDE;
                        // The rotation is subtracted, so a positive rotation lowers the value;
                        // with no ticks, one notch moves 3 steps.
                        setSliderValue(value - (int)Math.round(delta));   
                    }
                }
            }
        });
		
		addKeyListener(new InternalKeyAdapter());  
		
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				active = true;
				repaint();
			}
			
			public void focusLost(FocusEvent e) {
				active = false;
				repaint();
			}
		});
		
		super.setOpaque(false);
		
		// No listeners are registered yet, so this only clamps 0 into range and places the knob.
		setSliderValue(0);
		setFocusable(true);

	}
	
	/**
     * Scale slider.
     */
    public void scale(double relativeScale) {        
        // Each size is rounded separately; for example, a scale of 1.5 turns knobHeight 20 into
        // 30.
        knobWidth = (int) Math.round(relativeScale * knobWidth);
        knobHeight = (int) Math.round(relativeScale * knobHeight);
        width = (int) Math.round(relativeScale * width);
        height = (int) Math.round(relativeScale * height);
               
        pixelRange = height - knobHeight;
        
        knob = new Rectangle(knobOffsetY, 0, knobWidth, knobHeight);
        bounding_box = new Rectangle(0, 0, knobWidth, height);
        
        // The offset is recomputed from the unchanged value, so the knob keeps its relative place.
        knobOffsetY =  (int) Math.round(((valueMax-value)*pixelRange/valueRange));

        knob.setLocation(0, knobOffsetY);
        
        Rectangle b = getBounds();
        // The origin is scaled too, truncated rather than rounded, so the layout scales as a
        // whole.
        setBounds((int)(b.getX()*relativeScale), (int)(b.getY()*relativeScale),  width, height);
        
        repaint();
    }
    
    public void setKnobHeight(int aKnobHeight) {
        
        // Nothing happens when the height is unchanged; otherwise it repeats the geometry update
        // from scale without resizing.
        if (knobHeight != aKnobHeight) {
    
           
            this.knobHeight = aKnobHeight;

            pixelRange = height - knobHeight;

            knob = new Rectangle(knobOffsetY, 0, knobWidth, knobHeight);
            bounding_box = new Rectangle(0, 0, knobWidth, height);

            knobOffsetY =  (int) Math.round(((valueMax-value)*pixelRange/valueRange));

            knob.setLocation(0, knobOffsetY);

            Rectangle b = getBounds();
            setBounds((int)(b.getX()), (int)(b.getY()),  width, height);

            repaint();
        }
    }
	
	public void setElastic(boolean b, int val)
	{
		elastic = b;
		elasticValue = val;
	}
	
	public void setKeyEnabled(boolean b)
	{
		keyEnabled = b;
	}
	
	public void setMouseWheelEnabled(boolean b)
	{
		mouseWheel = b;
	}
	
	public void addGuiListener(final JCustomListener l) {
		changeListeners.add(l);
	}
	
	public void setRange(int min, int max)
	{
		this.valueMin = min;
		this.valueMax = max;
		// This updates only the bounds; the knob moves at the next value change.
		this.valueRange = valueMax - valueMin;
	}

	@Override
	public Dimension getPreferredSize() {
		return this.getSize();
	}

	@Override
	public Dimension getMaximumSize() {
		return this.getSize();
	}
	
	@Override
	public Dimension getMinimumSize() {
		return this.getSize();
	}
	
	/**
	 * Preferred, minimum and maximum sizes all report these fixed fields.
	 */
	@Override
	public Dimension getSize() {
		return new Dimension(width, height);
	}	

	/**
	 * Stores the flag that the mouse, wheel and key handlers check before acting, then repaints to
	 * add or remove the overlay.
	 */
	public void setEnabled(boolean b) {
		enabled = b;
		repaint();
	}
	
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		g.drawImage(imageHandleNormal, (int)knob.getX(), (int)knob.getY(), knobWidth, knobHeight, this);

		// Focus frame around the knob
		if (active && enabled) {
			g.setColor(activeColor);
			g.drawRect((int)knob.getX(), (int)knob.getY(), (int)knob.getWidth(), (int)knob.getHeight());
		}
		
		// A black fill at alpha 64 of 255 dims the knob.
		if (!enabled) {
			g.setColor(new Color(0, 0, 0, 64));
			g.fillRect((int)knob.getX(), (int)knob.getY(), (int)knob.getWidth(), (int)knob.getHeight());
		}
	}

	public int getValue() {
		return value;
	}	
	
	/**
	 * Sets the value without notifying: old_value is synced, so no listener is called. Clamping
	 * happens only when v differs from the current value.
	 */
	public void setValue(int v) {
		if (v != value) {
			if (v > valueMax) {
				v = (int) valueMax;
			} 
			else if (v < valueMin) {
				v = (int) valueMin;
			} 			
			value = v;
			old_value = value;	
			// Example: max 127, range 127, travel 80, value 64 gives round(63*80/127) =
			// round(39.7) = 40.
			knobOffsetY = (int) Math.round(((valueMax-value)*pixelRange/valueRange));
			knob.setLocation(0, knobOffsetY);
			repaint();
		}
	}
	
	/**
	 * This is the notifying counterpart of setValue, used by the wheel, the keys and elastic
	 * return.
	 */
	private void setSliderValue(int v) {
		// Sanity check
		if (v > valueMax) {	
			v = (int) valueMax;
		} 
		else if (v < valueMin) {
			v = (int) valueMin;
		} 

		value = v;
		knobOffsetY = (int) Math.round(((valueMax-value)*pixelRange/valueRange));
		knob.setLocation(0, knobOffsetY);
		repaint();
		evaluateChange();
	}
	
	/**
	 * All listeners receive the same event object, in the order they were added.
	 */
	private void evaluateChange() {
		if (old_value != value) {
			old_value = value;
			JCustomEvent e = new JCustomEvent(id, value);
			
			// Tell all of the listeners
			for (int i = 0; i < changeListeners.size(); i++) {
				changeListeners.get(i).processEvent(e);
			}
		}
	}	
	
	/**
	 * Clamps the knob top to between 0 and height-knobHeight, then derives the value from the
	 * pixel offset.
	 */
	private void setPosition(int y) {
		if (y < 0) {
			knobOffsetY = 0;
		}
		else if (y + knobHeight > height) {
			knobOffsetY = height - knobHeight;
		}
		else {
			knobOffsetY = y;
		}

		// Example: an offset of 40 with range 127 and travel 80 gives 127-round(63.5) = 63, so
		// pixel and value rounding need not round-trip.
		value = (int)valueMax-(int)Math.round(knobOffsetY*valueRange/pixelRange);
		knob.setLocation(0, knobOffsetY);
		repaint();
		evaluateChange();
	}
	
	private void setPosition(double y) {
		double ypos;
		if (y < 0) {
			ypos = 0;
		}
		else if (y + knobHeight > height) {
			ypos = height - knobHeight;
		}
		else {
			ypos = y;
		}
		
		// The value comes from the unrounded position, so a slow drag can change the value by
		// steps finer than whole pixels.
		value = (int)valueMax-(int)Math.round(ypos*valueRange/pixelRange);
		
		knobOffsetY = (int)Math.round(ypos);
		knob.setLocation(0, knobOffsetY);
		repaint();
		evaluateChange();
	}
	
	/**
	 * UP, DOWN and SHIFT
	 */
	class InternalKeyAdapter extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			// Enabled?
			if (keyEnabled && enabled) {
				if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
					slowchange=true;
				}
				if (e.getKeyCode() == KeyEvent.VK_UP) {
					setSliderValue(getValue()+(e.isAltDown() ? KEY_CHANGE_AMPLITUDE_FAST : KEY_CHANGE_AMPLITUDE));
				}
				if (e.getKeyCode() == KeyEvent.VK_DOWN) {	    		
					setSliderValue(getValue()-(e.isAltDown() ? KEY_CHANGE_AMPLITUDE_FAST : KEY_CHANGE_AMPLITUDE));
				}
			}
		}
		public void keyReleased(KeyEvent e){
			// Shift release does not end slow mode mid-drag; mouseReleased clears it instead.
			if (e.getKeyCode() == KeyEvent.VK_SHIFT  && !dragging)
			{
				slowchange=false;
			}
		}
	}

	/**
	 * Mouse handling for clicking and dragging the knob
	 */
	class InternalMouseAdapter extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
		    
			if (enabled && bounding_box.contains(e.getX(), e.getY())) {
				requestFocusInWindow();
				// Click inside knob?
				if (knob.contains(e.getX(), e.getY())) {
					// Keeps the grab point relative to the knob top.
					dragOffset = e.getY() - (int)knob.getLocation().getY();
					dragging = true;
					if (slowchange)
					{
						dragstart = e.getY();
					}
				}
				// No, click in panel, map to center
				else {
					// A click outside the knob centers the knob on the pointer, and dragging
					// continues from there with the center held under the pointer.
					setPosition(e.getY()-knobHeight/2);
					dragOffset = knobHeight/2;
					dragging = true;
					dragstart = e.getY();
				}
			}
		}	
		
		public void mouseReleased(MouseEvent e) {
			if (enabled) {
				dragging = false;
				dragstart = -1;
				slowchange=false;
				if (hasTicks)
				{
					// With ticks, the knob snaps to the exact pixel offset of the current value.
					int tmp_val = (int) Math.round((valueMax-value)*pixelRange/valueRange);
					setPosition(tmp_val);
				}
				// This runs after the tick snap, so the elastic value wins and fires its own
				// change event.
				if (elastic)
				{
					setSliderValue(elasticValue);
				}
			}
		}		
	}
}
