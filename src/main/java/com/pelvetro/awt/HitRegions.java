package com.pelvetro.awt;

import java.util.Vector;

/**
 * The hit regions of a component, in the order they were added.
 */
public class HitRegions
{
  private Vector m_regions = new Vector();

  public void add(HitRegion hr)
  {
    m_regions.addElement(hr);
  }

  /** The first region added that contains (x,y), or null. */
  public HitRegion find(int x, int y)
  {
    for (int i = 0; i < m_regions.size(); i++)
    {
      HitRegion hr = (HitRegion)m_regions.elementAt(i);
      if (hr.contains(x, y))
      {
        return hr;
      }
    }
    return null;
  }
}
