/*
 * Builds and reads a byte layout with three parts: the original content, zero-padded to a 16-byte
 * boundary, then the g_sig marker, then CRLF-separated key/value text. doSet assembles the bytes,
 * the set variants supply the parts, and get finds the marker and parses the text after it.
 */
package com.pelvetro.util;

import com.pelvetro.io.IO;

public class vsign
{
  private static byte[] g_sig =
  {
    0x2c, 0x43, 0x57, 0x22, 0x17, 0x1a, 0x4d, 0x53,
    0x5b, 0x13, 0x59, 0x36, 0x40, 0x4c, 0x41, 0x63
  };

  private static byte[] doSet(byte[] r, byte[] s)
  {
    int ln_r  = r.length;
    int ln_s  = s.length;
    int ln_g  = g_sig.length;
    // This is the padding that brings r to a multiple of 16. A 20-byte r gives delta 12, so g_sig
    // starts at 32 and s at 48; a 32-byte r gives 0.
    int delta = (16 - (ln_r % 16)) % 16;
    byte[] b  = new byte[ln_r + delta + ln_g + ln_s];
    System.arraycopy(r, 0, b, 0, ln_r);
    System.arraycopy(g_sig, 0, b, ln_r + delta, ln_g);
    System.arraycopy(s, 0, b, ln_r + delta + ln_g, ln_s);
    return b;
  }

  private static byte[] doSet(byte[] r)
  {
    int ln_r  = r.length;
    int ln_g  = g_sig.length;
    int delta = (16 - (ln_r % 16)) % 16;
    byte[] b = new byte[ln_r + delta + ln_g];
    System.arraycopy(r, 0, b, 0, ln_r);
    System.arraycopy(g_sig, 0, b, ln_r + delta, ln_g);
    return b;
  }

  public static KVLine get(String file)
  {
    byte[]  b = IO.readFile(file);
    if (b != null)
    {
      String s   = U.btos(b);
      // The last marker wins, and a match at position 0 is treated as absent.
      int    pos = s.lastIndexOf(U.btos(g_sig));
      if (pos > 0)
        return new KVLine(s.substring(pos + g_sig.length), "\r\n");
    }
    return null;
  }

  public static byte[] set(String file)
  {
    return doSet(IO.readFile(file));
  }

  public static byte[] set(String file, String[] fld)
  {
    byte[] f = IO.readFile(file);
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < fld.length; i++)
    {
      sb.append(fld[i]);
      sb.append("\r\n");
    }
    return doSet(f, sb.toString().getBytes());
  }

  public static String set(String ofile, String kvfile)
  {
    byte[] ofile_b = IO.readFile(ofile);
    byte[] kvfile_b = IO.readFile(kvfile);
    if (ofile_b == null)
      return new StringBuffer("'").append(ofile).append("' not found").toString();
    if (kvfile_b == null)
      return new StringBuffer("'").append(kvfile).append("' not found").toString();
    // Returns null on success and a message otherwise; on success the assembled layout replaces
    // ofile's content.
    return IO.writeFile(ofile, doSet(ofile_b, kvfile_b)) ? null :
      new StringBuffer("Error writing to '").append(ofile).append("'").toString();
  }
}
