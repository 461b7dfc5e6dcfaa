/*
 * Image toggle that shows one of two images depending on a boolean state, which starts true and is
 * flipped or set by callers. Like the button, it keeps its own width and height for painting and
 * size hints, and only scale changes them.
 */
package lanvalia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.JPanel;

public class JCustomIndicator extends JPanel{
    private boolean on=true;
    private boolean active=false;
    private Image indicator_on;
    private Image indicator_off;
    private int width;
    private int height;
    
    public JCustomIndicator(Image image_on, Image image_off, int aWidth, int aHeight) {
        super();
        indicator_on=image_on;
        indicator_off=image_off;      
        width=aWidth;
        height=aHeight;
        setOpaque(false);
              
    }
    
    public void scale(double aScale){
        // The cast truncates, so a width of 75 scaled by 0.5 becomes 37; the position is scaled
        // the same way.
        width = (int)(width * aScale);
        height = (int)(height * aScale);
        Rectangle b = getBounds();
        setBounds((int)(b.getX()*aScale),(int)(b.getY()*aScale),width,height);
        repaint();
    }
    
    public void switchValue(){
        // Each call flips the state and repaints, so two calls restore it.
        on=!on;
        repaint();
    }

    public void setValue(boolean b){
        on=b;
        repaint();
    }
    
    public boolean getValue(){
        return on;
    }
    
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (on){
            g.drawImage(indicator_on, 0,0,width, height, this);
        }else{
            g.drawImage(indicator_off, 0,0,width, height, this);            
        }
        if (active){
            g.setColor(new Color(0xFF,0x00,0x00));
            // Subtracting one keeps the right and bottom border lines inside the painted area.
            g.drawRect(0, 0, width-1, height-1);
        }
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

    public Dimension getSize(){
        return new Dimension(width,height);
    }    
    
}
