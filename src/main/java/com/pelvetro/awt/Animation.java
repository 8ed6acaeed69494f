package com.pelvetro.awt;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Shows a (usually animated) GIF file in a w x h area; the image redraws itself as its frames
 * arrive.
 */
public class Animation extends Canvas
{
  private Image m_image;
  private int   m_w, m_h;

  public Animation(String gif, int w, int h)
  {
    m_image = getToolkit().getImage(gif);
    m_w = w;
    m_h = h;
  }

  public void paint(Graphics g)
  {
    g.drawImage(m_image, 0, 0, m_w, m_h, this);
  }

  public Dimension preferredSize()
  {
    return new Dimension(m_w, m_h);
  }

  public Dimension minimumSize()
  {
    return preferredSize();
  }
}
