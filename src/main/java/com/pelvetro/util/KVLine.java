package com.pelvetro.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Key/value pairs from one line of text, e.g. "a=1,b=2" or "prio:5,template:a.html".
 * The line is split at any character of sep (empty pieces are skipped); each piece is split at
 * its first '=' or ':' (so a value may hold further '=' and ':'). Pieces with neither are
 * ignored. Nothing is trimmed or URL-decoded.
 */
public class KVLine
{
  private Hashtable m_kv;

  public KVLine(String line, String sep)
  {
    m_kv = new Hashtable();
    StringTokenizer st = new StringTokenizer(line, sep);
    while (st.hasMoreTokens())
    {
      String s = st.nextToken();
      int    i = 0;
      while (i < s.length() && s.charAt(i) != '=' && s.charAt(i) != ':')
        i++;
      if (i < s.length())
        m_kv.put(s.substring(0, i), s.substring(i + 1));
    }
  }

  /** Wraps the table (String keys and values) without copying it. */
  protected KVLine(Hashtable kv)
  {
    m_kv = kv;
  }

  /** The value, or null if the key is absent. */
  public String get(String key)
  {
    return (String)m_kv.get(key);
  }

  public String get(String key, String def)
  {
    String s = get(key);
    return s == null ? def : s;
  }

  /** The value, trimmed, as a number, or def if absent or not a number. */
  public long get(String key, long def)
  {
    try
    {
      return Long.parseLong(get(key).trim());
    }
    catch (Exception e)
    {
      return def;
    }
  }

  public Enumeration keys()
  {
    return m_kv.keys();
  }

  public void set(String key, String value)
  {
    m_kv.put(key, value);
  }

  public String toString()
  {
    return m_kv.toString();
  }
}
