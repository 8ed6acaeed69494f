/*
 * Finds a 48-bit hardware address for the host when the class loads, by running a system command
 * that lists network adapters and parsing MAC-style tokens from its output. init picks the command
 * by OS: ipconfig /all on Windows, with Win32.getEID as a fallback, and an ifconfig pipeline on
 * Linux; any other system gives 0. Each candidate goes through isAddr to become a number and
 * through isAddressUsable, which records rejected values in the shared g_ex table.
 */
package com.pelvetro.util;

import com.pelvetro.io.StreamReader;

import comx.visualware.win32.Win32;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class Ethernet
{
  /**
   * Holds the hex strings of rejected addresses for every isAddressUsable call. It is declared
   * before g_eid so that it already exists when the constructor's init() reads it during class
   * initialisation.
   */
  private static Hashtable g_ex = new Hashtable();
  private static Ethernet g_eid = new Ethernet();
  private              long m_eid;
  /**
   * Set only on Linux, to the same value as the address; it stays 0 on every other system.
   */
  private static       long m_hostid;

  private Ethernet()
  {
    m_eid = init();
  }

  public static long hostid()
  {
    return m_hostid;
  }

  public static long addr()
  {
    return g_eid.m_eid;
  }

  private static long fromExec(String cmd)
  {
    long addr = 0;
    // Any failure, from starting the command to reading its output, is swallowed and yields 0,
    // which init treats as no address found.
    try
    {
      Process  p  = Runtime.getRuntime().exec(cmd);
      new StreamReader(p.getErrorStream(), System.err);
      addr = fromInputStream(p.getInputStream());
      p.destroy();
    }
    catch (Exception e) {}
    return addr;
  }

  private static long fromExecIfConfig()
  {
    long addr = 0;
    try
    {
      // The pipeline keeps only the fifth field of eth0's hwaddr line, so fromInputStream sees at
      // most one token per line.
      String[] cmd =
      {
        "/bin/sh",
        "-c",
        "/sbin/ifconfig eth0 | grep -i hwaddr | awk '{print $5}'"
      };
      Process  p  = Runtime.getRuntime().exec(cmd);
      new StreamReader(p.getErrorStream(), System.err);
      addr = fromInputStream(p.getInputStream());
      p.destroy();
    }
    catch (Exception e) {}
    return addr;
  }

  private static long fromInputStreamHostid(InputStream in) throws IOException
  {
    long      addr  = 0;
    DataInputStream str = new DataInputStream(in);
    String    line;

    while ((line = str.readLine()) != null)
    {
      if (line.trim().length() > 0)
        addr = Long.parseLong(line, 16);
    }

    return addr;
  }

  private static long fromInputStream(InputStream in) throws IOException
  {
    long        addr  = 0;
    DataInputStream str   = new DataInputStream(in);
    String      line;
    StringTokenizer tok;
    boolean     nic   = false;

    while ((line = str.readLine()) != null)
    {
      if (line.trim().length() > 0)
      {
        // A non-blank line right after one that mentions ndis is skipped, because nic is set from
        // the previous line. Among the other tokens, the smallest usable address wins.
        if (!nic)
        {
          tok = new StringTokenizer(line, "\r\n ");
          while (tok.hasMoreTokens())
          {
            long ea = isAddr(tok.nextToken());
            if (ea != 0 && isAddressUsable(ea))
            {
              if (addr == 0 || ea < addr)
                addr = ea;
            }
          }
        }
        nic = isNDIS(line);
      }
    }

    return addr;
  }

  private static long init()
  {
    long eid = 0;

    if (OS.isWindows())
    {
      eid = fromExec(U.mapWinExe("ipconfig.exe") + " /all");
      if (eid == 0)
      {
        long ea = Win32.getEID();
        if (isAddressUsable(ea))
          eid = ea;
      }
    }
    else if (OS.isLinux())
    {
      m_hostid = eid = fromExecIfConfig();
      System.out.println("init "+eid);
    }

    return eid;
  }

  private static long isAddr(String addr)
  {
    try
    {
      // Accepts exactly six groups of one or two hex digits split by ':' or '-'. For example,
      // "0-1-2-3-4-5" gives 0x000102030405, while anything else, including a non-hex digit, gives
      // 0.
      StringTokenizer st = new StringTokenizer(addr, ":-");
      if (st.countTokens() == 6)
      {
        long l = 0;
        int  b, i = 0;

        while (i < 6)
        {
          addr = st.nextToken();
          int l1 = addr.length();
          b = -1;
          if (l1 == 1 || l1 == 2)
            b = Integer.parseInt(addr, 16);
          if (b < 0 || b > 255)
            return 0;
          l = (l * 256) + b;
          i++;
        }

        return l;
      }
      return 0;
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  // rejected addresses are remembered in g_ex and stay rejected
  private static boolean isAddressUsable(long addr)
  {
    // The hex string has no leading zeros. addr >> 24 compares the top three bytes of the 48-bit
    // value.
    String hex = Long.toHexString(addr);
    boolean abort =
       -1 != hex.indexOf("44455354")
    || -1 != hex.indexOf("4c4f4f50")
    || -1 != hex.indexOf("74890932")
    || -1 != hex.indexOf("fffd01")
    || -1 != hex.indexOf("0222f0")
    || addr >> 24 == 0x5077
    || addr >> 24 == 0xff00
    || hex.endsWith("3030")
    || isSuspect(addr)
    || g_ex.get(hex) != null;
    if (abort)
      g_ex.put(hex, hex);
    return !abort;
  }

  private static boolean isNDIS(String ln)
  {
    return ln.toLowerCase().indexOf("ndis") >= 0;
  }

  // counts repeated neighbouring nibbles in the low six nibbles of the address
  private static boolean isSuspect(long addr)
  {
    int c = 0;
    int n = -1;
    int s = 0;
    // Example: 0x21aaaa gives c = 3 and counts as suspect, while 0x432111 gives c = 2 and does
    // not.
    while (s != 6)
    {
      int i = (int)addr & 0xf;
      if (i == n)
        c++;
      n  = i;
      addr >>= 4;
      s++;
    }
    return c >= 3;
  }
}
