package com.pelvetro.awt;

/**
 * A rectangular hit region from (x1,y1) inclusive to (x2,y2) exclusive.
 */
public class RectHitRegion extends HitRegion
{
  private int m_x1, m_y1, m_x2, m_y2;

  public RectHitRegion(String what, String where, int x1, int y1, int x2, int y2)
  {
    super(what, where);
    m_x1 = x1;
    m_y1 = y1;
    m_x2 = x2;
    m_y2 = y2;
  }

  public boolean contains(int x, int y)
  {
    return x >= m_x1 && x < m_x2 && y >= m_y1 && y < m_y2;
  }
}
