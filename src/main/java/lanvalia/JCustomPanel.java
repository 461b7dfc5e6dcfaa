/*
 * Fixed-size container that places children at absolute positions and paints a stretched
 * background image, with an optional overlay on top. Every size getter reports only the width and
 * height fields.
 */
package lanvalia;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

public
class JCustomPanel extends JPanel{

  int width;
  int height;

  Image background;
  Image overlay;

  public
  JCustomPanel(int aWidth, int anHeight) {

    width = aWidth;
    height = anHeight;

    setBounds(0, 0, width, height);
    setLayout(null);
  }

  public
  void setBackground(Image image) {

    background = image;

  }

  public
  void setOverlay(Image image) {

    overlay = image;

  }

  /**
   * Keeps the component's current size, so a component that still has zero size stays invisible.
   */
  public
  void add(Component aComponent, int x, int y) {

    super.add(aComponent);

    aComponent.setBounds(x, y, aComponent.getSize().width,
       aComponent.getSize().height);
  }

  public
  void add(Component c, int x, int y, int w, int h) {

    super.add(c);
    c.setBounds(x, y, w, h);
  }

  public void paintComponent(Graphics g) {
   
    super.paintComponent(g); 
       
    // Both images are stretched to the stored width and height; the overlay is drawn second, so it
    // covers the background.
    g.drawImage(background, 0, 0, width, height, this);  
    if (overlay != null) g.drawImage(overlay, 0, 0, width, height, this);  

    g.setColor(new Color(0x1f, 0x38, 0x4d));


  }

  public Dimension getPreferredSize() { return getSize(); }

  public Dimension getMaximumSize() { return getSize(); }

  public Dimension getMinimumSize() { return getSize(); }

  public Dimension getSize() { return new Dimension(width, height); }

  /**
   * Updates only the fields; the inherited bounds stay unchanged.
   */
  public void setSize(int aWidth, int aHeight) { 
    width = aWidth;
    height = aHeight;
  }

}
