package com.pelvetro.util;

import com.pelvetro.crypt.SHA;
import com.pelvetro.io.IO;

import java.awt.Color;
import java.awt.Graphics;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.Deflater;

/**
 * General helpers shared by the server and the remote agent.
 */
public class U
{
  /** s with every occurrence of from replaced by to (literal); null stays null. */
  public static String replace(String s, String from, String to)
  {
    return s == null ? null : s.replace(from, to);
  }

  /** n in decimal, left-padded with zeros to at least width digits. */
  public static String zfill(int n, int width)
  {
    StringBuffer sb = new StringBuffer(Integer.toString(n));
    while (sb.length() < width)
      sb.insert(0, '0');
    return sb.toString();
  }

  /** One byte per char (ISO-8859-1). */
  public static byte[] stob(String s)
  {
    return s.getBytes(StandardCharsets.ISO_8859_1);
  }

  public static byte[] toByteArray(String s)
  {
    return stob(s);
  }

  /** One char per byte (ISO-8859-1), the inverse of stob. */
  public static String btos(byte[] b)
  {
    return new String(b, StandardCharsets.ISO_8859_1);
  }

  /** Sorts the array in place (natural String order) and returns it; null stays null. */
  public static String[] sort(String[] as)
  {
    if (as != null)
      Arrays.sort(as);
    return as;
  }

  /** A copy of as with n elements, cut or padded with nulls. */
  public static String[] resize(String[] as, int n)
  {
    return Arrays.copyOf(as, n);
  }

  /** a followed by b, in an array of a's runtime type. */
  public static Object[] addToArray(Object[] a, Object[] b)
  {
    Object[] r = (Object[])Array.newInstance(a.getClass().getComponentType(), a.length + b.length);
    System.arraycopy(a, 0, r, 0, a.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  /** The vector's elements in an array whose component type is c, so it can be cast to c[]. */
  public static Object[] renderVector(Vector v, Class c)
  {
    Object[] r = (Object[])Array.newInstance(c, v.size());
    v.copyInto(r);
    return r;
  }

  /** Same keys mapped to equal values; two nulls are equal. */
  public static boolean compareHash(Hashtable a, Hashtable b)
  {
    return a == null ? b == null : a.equals(b);
  }

  /** Lines of "key=value" separated by any char of sep, split at the first '='. */
  public static Hashtable stringToHash(String s, String sep)
  {
    return stringToHash(s, sep, "=");
  }

  /** Pieces separated by any char of sep, each split at its first eq; pieces without eq are skipped. */
  public static Hashtable stringToHash(String s, String sep, String eq)
  {
    Hashtable       h  = new Hashtable();
    StringTokenizer st = new StringTokenizer(s, sep);
    while (st.hasMoreTokens())
    {
      String t = st.nextToken();
      int    i = t.indexOf(eq);
      if (i >= 0)
        h.put(t.substring(0, i), t.substring(i + eq.length()));
    }
    return h;
  }

  /** Base64 text to a UTF-8 string, or null if it is not Base64. */
  public static String base64Decode(String s)
  {
    byte[] b = Base64VW.decode(s);
    return b == null ? null : new String(b, StandardCharsets.UTF_8);
  }

  /** Same digest as SHA.compute. */
  public static String sha(String s)
  {
    return SHA.compute(s);
  }

  /** zlib (java.util.zip.Deflater) of len bytes at off, or null on failure. */
  public static byte[] compress(byte[] b, int off, int len)
  {
    try
    {
      Deflater d = new Deflater();
      d.setInput(b, off, len);
      d.finish();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      while (!d.finished())
        out.write(buf, 0, d.deflate(buf));
      d.end();
      return out.toByteArray();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public static byte[] readFile(String file)
  {
    return IO.readFile(file);
  }

  public static boolean writeFile(String file, byte[] data)
  {
    return IO.writeFile(file, data);
  }

  /** Deletes f and, for a directory, everything in it. */
  public static boolean deleteDir(File f)
  {
    File[] af = f.listFiles();
    for (int i = 0; af != null && i < af.length; i++)
      deleteDir(af[i]);
    return f.delete();
  }

  /** The body of a GET, or null on any failure (including an HTTP error status). */
  public static byte[] readUrl(URL u)
  {
    try (InputStream in = setNoCaching(u.openConnection()).getInputStream())
    {
      return in.readAllBytes();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public static URLConnection setNoCaching(URLConnection c)
  {
    c.setUseCaches(false);
    c.setRequestProperty("Cache-Control", "no-cache");
    c.setRequestProperty("Pragma", "no-cache");
    return c;
  }

  /** Full path of a program in the Windows system directory. */
  public static String mapWinExe(String exe)
  {
    String root = System.getenv("SystemRoot");
    return root == null ? exe : new File(new File(root, "system32"), exe).toString();
  }

  public static void sleep(int ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException e) {}
  }

  /** Waits for the thread to end; null is ignored. */
  public static void wait(Thread t)
  {
    try
    {
      if (t != null)
        t.join();
    }
    catch (InterruptedException e) {}
  }

  /** e.g. "2d 03:04:05", or "03:04:05" under a day. */
  public static String toTimeInterval(long ms)
  {
    long s = ms / 1000;
    String hms = zfill((int)(s / 3600 % 24), 2) + ":" + zfill((int)(s / 60 % 60), 2) + ":" + zfill((int)(s % 60), 2);
    return s >= 86400 ? (s / 86400) + "d " + hms : hms;
  }

  /** Fills the rectangle with a vertical gradient, top colour to bottom colour. */
  public static void gradientFill(Graphics g, int x, int y, int w, int h, Color top, Color bottom)
  {
    for (int i = 0; i < h; i++)
    {
      g.setColor(mix(top, bottom, i, h));
      g.drawLine(x, y + i, x + w - 1, y + i);
    }
  }

  /** Fills the rectangle with a horizontal gradient, left colour to right colour. */
  public static void horzGradientFill(Graphics g, int x, int y, int w, int h, Color left, Color right)
  {
    for (int i = 0; i < w; i++)
    {
      g.setColor(mix(left, right, i, w));
      g.drawLine(x + i, y, x + i, y + h - 1);
    }
  }

  private static Color mix(Color a, Color b, int i, int n)
  {
    float f = n > 1 ? (float)i / (n - 1) : 0f;
    return new Color(
      Math.round(a.getRed()   + (b.getRed()   - a.getRed())   * f),
      Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * f),
      Math.round(a.getBlue()  + (b.getBlue()  - a.getBlue())  * f));
  }
}
