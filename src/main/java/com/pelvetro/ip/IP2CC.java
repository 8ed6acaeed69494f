package com.pelvetro.ip;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * IPv4 range to country lookup. The table is text, one range a line:
 * "low,high,value" with low and high dotted IPv4 addresses (inclusive) and value the answer,
 * country code first, e.g. "1.0.0.0,1.0.0.255,au+Australia". Ranges must not overlap.
 * Malformed lines are skipped; a null table finds nothing.
 */
public class IP2CC
{
  private long[]   m_low;
  private long[]   m_high;
  private String[] m_value;

  public IP2CC(byte[] table)
  {
    Vector v = new Vector();
    StringTokenizer lines = new StringTokenizer(table == null ? "" : new String(table, StandardCharsets.ISO_8859_1), "\r\n");
    while (lines.hasMoreTokens())
    {
      String[] a = lines.nextToken().split(",", 3);
      if (a.length == 3 && IP.toNum(a[0].trim()) >= 0 && IP.toNum(a[1].trim()) >= IP.toNum(a[0].trim()))
        v.addElement(a);
    }
    String[][] r = new String[v.size()][];
    v.copyInto(r);
    Arrays.sort(r, (x, y) -> Long.compare(IP.toNum(x[0].trim()), IP.toNum(y[0].trim())));
    m_low   = new long[r.length];
    m_high  = new long[r.length];
    m_value = new String[r.length];
    for (int i = 0; i < r.length; i++)
    {
      m_low[i]   = IP.toNum(r[i][0].trim());
      m_high[i]  = IP.toNum(r[i][1].trim());
      m_value[i] = r[i][2].trim();
    }
  }

  /** The value of the range holding ip, or null. */
  public String find(long ip)
  {
    int lo = 0, hi = m_low.length - 1;
    while (lo <= hi)
    {
      int mid = (lo + hi) >>> 1;
      if (ip < m_low[mid])
        hi = mid - 1;
      else if (ip > m_high[mid])
        lo = mid + 1;
      else
        return m_value[mid];
    }
    return null;
  }
}
