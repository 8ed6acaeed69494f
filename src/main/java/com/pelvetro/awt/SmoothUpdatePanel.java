package com.pelvetro.awt;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;

/**
 * A Panel that draws through an off-screen image so repaints do not flicker: the subclass draws
 * the whole panel in smoothPaint(Graphics), on a buffer cleared to the background colour, and
 * the finished buffer is copied to the screen in one go.
 */
public abstract class SmoothUpdatePanel extends Panel
{
  private Image m_buffer;

  public abstract void smoothPaint(Graphics g);

  /** No clearing of the screen first: paint covers the whole panel. */
  public void update(Graphics g)
  {
    paint(g);
  }

  public void paint(Graphics g)
  {
    Dimension d = size();

    if (d.width <= 0 || d.height <= 0)
    {
      return;
    }

    if (m_buffer == null || m_buffer.getWidth(null) != d.width || m_buffer.getHeight(null) != d.height)
    {
      m_buffer = createImage(d.width, d.height);
    }

    Graphics bg = m_buffer.getGraphics();
    bg.setColor(getBackground());
    bg.fillRect(0, 0, d.width, d.height);
    bg.setColor(getForeground());
    bg.setFont(getFont());
    smoothPaint(bg);
    bg.dispose();

    g.drawImage(m_buffer, 0, 0, null);
  }
}
