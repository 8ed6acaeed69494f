package com.pelvetro.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * File helpers. Text goes through the platform charset, as the callers' own
 * getBytes()/new String() do.
 */
public class IO
{
  public static final String sep = File.separator;

  /** Whole file, or null if it cannot be read. */
  public static byte[] readFile(String file)
  {
    try (FileInputStream in = new FileInputStream(file))
    {
      return in.readAllBytes();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /** All lines (empty ones included), or null if the file cannot be read. */
  public static String[] readFileLines(String file)
  {
    try (BufferedReader in = new BufferedReader(new FileReader(file)))
    {
      Vector v = new Vector();
      String s;
      while ((s = in.readLine()) != null)
        v.addElement(s);
      String[] as = new String[v.size()];
      v.copyInto(as);
      return as;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public static boolean writeFile(String file, byte[] data)
  {
    try (FileOutputStream out = new FileOutputStream(file))
    {
      out.write(data);
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /** Replaces the file with the text, as is. */
  public static boolean writeFileLine(String file, String text)
  {
    try (FileWriter out = new FileWriter(file))
    {
      out.write(text);
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /** Replaces the file with the lines, each ended by the line separator. */
  public static boolean writeFileLines(String file, String[] lines)
  {
    try (PrintWriter out = new PrintWriter(new FileWriter(file)))
    {
      for (int i = 0; i < lines.length; i++)
        out.println(lines[i]);
      return !out.checkError();
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /** Adds one line to the end of the file, creating it if needed. */
  public static boolean append(String file, String line)
  {
    try (PrintWriter out = new PrintWriter(new FileWriter(file, true)))
    {
      out.println(line);
      return !out.checkError();
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public static void copyFileUsingFileStreams(File source, File dest) throws IOException
  {
    try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest))
    {
      in.transferTo(out);
    }
  }

  public static boolean delete(String file)
  {
    return new File(file).delete();
  }

  public static boolean exists(String file)
  {
    return new File(file).exists();
  }

  /** Creates the directory that is to hold f (f's parent), with any missing parents. */
  public static boolean mkdirs(File f)
  {
    File dir = f.getAbsoluteFile().getParentFile();
    return dir != null && (dir.isDirectory() || dir.mkdirs());
  }
}
