package priravik.server;

import com.pelvetro.io.IO;
import com.pelvetro.util.Base64VW;
import com.pelvetro.util.U;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Server helpers. Where com.pelvetro.util.U or com.pelvetro.io.IO already does the work, the
 * method here hands over to it.
 */
public class Util
{
	private static long g_lLastId;

	/** Base64 of the UTF-8 bytes: holds no ',' '|' ';' '#' or '-' alone; null stays null. */
	public static String enc(String s)
	{
		return s == null ? null : Base64VW.encode(s.getBytes(StandardCharsets.UTF_8));
	}

	/** The inverse of enc; null if s is null or not Base64. */
	public static String dec(String s)
	{
		return U.base64Decode(s);
	}

	/** The inverse of U.compress (zlib), or null if the bytes are not zlib data. */
	public static byte[] decompress(byte[] b, int off, int len)
	{
		Inflater inf = new Inflater();
		try
		{
			inf.setInput(b, off, len);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while (!inf.finished())
			{
				int n = inf.inflate(buf);
				if (n == 0 && (inf.needsInput() || inf.needsDictionary()))
					return null;
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			inf.end();
		}
	}

	public static String replace(String s, String from, String to)
	{
		return U.replace(s, from, to);
	}

	public static String zfill(int n, int width)
	{
		return U.zfill(n, width);
	}

	public static byte[] readFile(String file)
	{
		return IO.readFile(file);
	}

	public static boolean writeFile(String file, byte[] data)
	{
		return IO.writeFile(file, data);
	}

	public static boolean deleteDir(File f)
	{
		return U.deleteDir(f);
	}

	/** An array of component type c (castable to c[]) holding the vector's elements. */
	public static Object[] renderVector(Vector v, Class c)
	{
		return U.renderVector(v, c);
	}

	public static int parseInt(String s, int def)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return def;
		}
	}

	public static long parseLong(String s, long def)
	{
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (Exception e)
		{
			return def;
		}
	}

	/** Reads until buf is full or the file ends; returns the number of bytes read. */
	public static int readFully(RandomAccessFile raf, byte[] buf)
	{
		int n = 0;
		try
		{
			int r;
			while (n < buf.length && (r = raf.read(buf, n, buf.length - n)) > 0)
				n += r;
		}
		catch (IOException e) {}
		return n;
	}

	/** Moves everything from pos on by blank.length bytes and writes blank at pos. */
	public static void addLineToFile(RandomAccessFile raf, long pos, byte[] blank) throws IOException
	{
		byte[] tail = new byte[(int)(raf.length() - pos)];
		raf.seek(pos);
		raf.readFully(tail);
		raf.seek(pos);
		raf.write(blank);
		raf.write(tail);
	}

	public static byte[] readStreamToEnd(InputStream in) throws IOException
	{
		return in.readAllBytes();
	}

	/** Writes the entry into destDir (under its own path); false on failure. */
	public static boolean extractZip(ZipFile zip, ZipEntry entry, File destDir)
	{
		File f = new File(destDir, entry.getName());
		if (entry.isDirectory())
			return f.isDirectory() || f.mkdirs();
		IO.mkdirs(f);
		try (InputStream in = zip.getInputStream(entry); FileOutputStream out = new FileOutputStream(f))
		{
			in.transferTo(out);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** Every address of every network interface of this machine, or null. */
	public static InetAddress[] getInetAddressList()
	{
		try
		{
			Vector v = new Vector();
			Enumeration e = NetworkInterface.getNetworkInterfaces();
			while (e != null && e.hasMoreElements())
			{
				Enumeration a = ((NetworkInterface)e.nextElement()).getInetAddresses();
				while (a.hasMoreElements())
					v.addElement(a.nextElement());
			}
			return (InetAddress[])renderVector(v, InetAddress.class);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/** The step, in ms, of System.currentTimeMillis(). */
	public static long getTickResolution()
	{
		long t0 = System.currentTimeMillis(), t1;
		while ((t1 = System.currentTimeMillis()) == t0);
		while ((t0 = System.currentTimeMillis()) == t1);
		return t0 - t1;
	}

	/** A new id: decimal digits, unique and increasing in this process (time-based). */
	public static synchronized String makeNewId()
	{
		g_lLastId = Math.max(System.currentTimeMillis(), g_lLastId + 1);
		return Long.toString(g_lLastId);
	}

	/** "k1=v1,k2=v2" style: pairs joined by sep, key and value by eq; "" for an empty table. */
	public static String hashTableToString(Hashtable h, String sep, String eq)
	{
		return hashTableToString(h, sep, eq, null, null);
	}

	/** As above, with every match of the regular expression regex in a value replaced by replacement. */
	public static String hashTableToString(Hashtable h, String sep, String eq, String replacement, String regex)
	{
		StringBuffer sb = new StringBuffer();
		Enumeration  e  = h.keys();
		while (e.hasMoreElements())
		{
			Object k = e.nextElement();
			String v = String.valueOf(h.get(k));
			if (sb.length() > 0)
				sb.append(sep);
			sb.append(k).append(eq).append(regex == null ? v : v.replaceAll(regex, replacement));
		}
		return sb.toString();
	}

	/** Pieces separated by any char of sep, each split at its first eq. */
	public static Hashtable stringToHashTable(String s, String sep, String eq)
	{
		return U.stringToHash(s, sep, eq);
	}

	public static int[] toIntArray(String s, String sep)
	{
		String[] a = split(s, sep);
		int[]    r = new int[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = Integer.parseInt(a[i]);
		return r;
	}

	public static long[] toLongArray(String s, String sep)
	{
		String[] a = split(s, sep);
		long[]   r = new long[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = Long.parseLong(a[i]);
		return r;
	}

	public static float[] toFloatArray(String s, String sep)
	{
		String[] a = split(s, sep);
		float[]  r = new float[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = Float.parseFloat(a[i]);
		return r;
	}

	/** "y", "true" or "1" is true, anything else false. */
	public static boolean[] toBooleanArray(String s, String sep)
	{
		String[]  a = split(s, sep);
		boolean[] r = new boolean[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = "y".equalsIgnoreCase(a[i]) || "true".equalsIgnoreCase(a[i]) || "1".equals(a[i]);
		return r;
	}

	/** Non-empty pieces, trimmed. */
	private static String[] split(String s, String sep)
	{
		StringTokenizer st = new StringTokenizer(s, sep);
		String[]        a  = new String[st.countTokens()];
		for (int i = 0; i < a.length; i++)
			a[i] = st.nextToken().trim();
		return a;
	}

	/** Sorts in place by name (case-insensitive, no name first); null is ignored. */
	public static void sortMCSObject(ACT[] a)
	{
		if (a != null)
			Arrays.sort(a, Comparator.comparing(ACT::getName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));
	}

	public static void sortMCSObject(Publication[] a)
	{
		if (a != null)
			Arrays.sort(a, Comparator.comparing(Publication::getName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));
	}
}
