/*
 * Image-based push button panel. A mouse press, or a Space, Up or Down key press, sends an event
 * to every registered listener, and a mouse release sends a RELEASE event. Its own width and
 * height fields, not the panel's bounds, drive painting and every size query. Focus sets the
 * active flag that draws the red border.
 */
package lanvalia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JPanel;

public class JCustomButton extends JPanel implements LanvaLiaComponent{
    
	/**
	 * Identifies this button in every event it sends, so one listener can tell several buttons
	 * apart.
	 */
	private final JCustomEvent.SourceId id; 
	
	private final Image imageButtonNormal;
	private final Image imageButtonActive;
	private final Image imageButtonDisabled;
	/**
	 * Logical size, changed only by scale and returned by getSize and the size hints.
	 */
	private int width;
	private int height;
	private Color activeBorderColor = new Color(0xCC,0x00,0x11);
	private boolean active=false;
	/**
	 * pushing is true while the mouse is held down; pushed is set from outside and keeps the
	 * pressed look.
	 */
	private boolean pushing=false;
	private boolean pushed=false;
	private boolean enabled=true;
	
	private ArrayList<JCustomListener> actionListeners = new ArrayList<>(); 	
 
	public JCustomButton(JCustomEvent.SourceId anId, Image anImageButtonNormal, Image anImageButtonActive, Image anImageButtonDisabled, int aWidth, int aHeight) {
		super();	
		id=anId;
		imageButtonNormal=anImageButtonNormal;
		imageButtonActive=anImageButtonActive;
		imageButtonDisabled=anImageButtonDisabled;
		width=aWidth;
		height=aHeight;
		setOpaque(false);

		this.setFocusable(true);
		
		// mouse click listener
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (enabled){
					requestFocusInWindow();
					pushing=true;
					repaint();
					// The type is left unset, so getType returns null for press events; only
					// releases carry RELEASE.
					JCustomEvent event = new JCustomEvent(id, 0); // push
					for (JCustomListener listener:actionListeners) {
						listener.processEvent(event);
					}
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// Unlike the press handler, this one does not check enabled, so a RELEASE is sent
				// on every mouse release.
				pushing=false;
				repaint();
				JCustomEvent event = new JCustomEvent(id, 0); // release
				event.setType(JCustomEvent.EventType.RELEASE);
				for (JCustomListener listener:actionListeners) {
					listener.processEvent(event);
				}
			}

			
		});
    
    // keyboard listener
    addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        // Key presses send only the push event, never a RELEASE, and do not change the pressed
        // look.
        if (enabled && (e.getKeyCode()==KeyEvent.VK_SPACE || e.getKeyCode()==KeyEvent.VK_UP|| e.getKeyCode()==KeyEvent.VK_DOWN)) {
          JCustomEvent event = new JCustomEvent(id, 0);
          for (JCustomListener listener:actionListeners) {
            listener.processEvent(event);
          }
        }
      }
    });    
        
		// focus listener
		addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {
				active=false;
				repaint();				
			}
			
			@Override
			public void focusGained(FocusEvent e) {
				active=true;
				repaint();
			}
		});
		

	}
	
	public void scale(double aScale){
		// The cast truncates, so a width of 75 scaled by 0.5 becomes 37, and repeated scaling adds
		// up the loss.
		width = (int)(width * aScale);
		height = (int)(height * aScale);
		Rectangle b = getBounds();
		setBounds((int)(b.getX()*aScale),(int)(b.getY()*aScale),width,height);
		repaint();
	}

	
	@Override
	public Dimension getPreferredSize() {
		return getSize();
	}
	
	@Override
	public Dimension getMaximumSize() {
		return getSize(); 
	}
	
	@Override
	public Dimension getMinimumSize() {
		return getSize();
	}
	
    /**
     * Returns the stored size rather than the real bounds, so the three size hints hold the layout
     * to it.
     */
    public Dimension getSize(){
        return new Dimension(width,height);
    } 	
    
    public void setPushed(boolean aPushed){
        pushed=aPushed;
    }

    
	@Override
	public void paintComponent(Graphics g) {
	    super.paintComponent(g);
	    // Either a held mouse button or the external pushed flag selects the active image.
	    if (!pushing && !pushed){
	        g.drawImage(imageButtonNormal, 0,0,width,height, this);
	    }else{
	        g.drawImage(imageButtonActive, 0,0,width,height, this);            
	    }
	    if (active && enabled){
	        g.setColor(activeBorderColor);
	        g.drawRect(0, 0, width, height);        
	    }
		if (!enabled){
			g.setColor(new Color(0x00,0x00,0x00,0x40));
			g.fillRect(0, 0, width, height);
		}
	}
	
	/** To cancel button press without sending any events
	 */
	public void reset(){
		// Leaves pushed unchanged, so a latched button still draws as pressed.
		pushing=false;
		repaint();
	}
		
	public void setEnabled(boolean b){
		// Kept in this class's own field, which the press, key and paint code read.
		enabled=b;
		repaint();
	}
	
	public boolean isEnabled(){
		return enabled;
	}
	
	/** Listener management
	 */
	@Override
	public void addGuiListener(JCustomListener l){
		actionListeners.add(l);
	}	

}
