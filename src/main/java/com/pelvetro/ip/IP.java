package com.pelvetro.ip;

/**
 * Dotted IPv4 text as a number (a.b.c.d = a*2^24 + b*2^16 + c*2^8 + d).
 */
public class IP
{
  /** The address as a number, or -1 if s is not four decimal parts 0-255 separated by dots. */
  public static long toNum(String s)
  {
    String[] a = s == null ? null : s.split("\\.", -1);
    if (a == null || a.length != 4)
      return -1;
    long l = 0;
    for (int i = 0; i < 4; i++)
    {
      if (a[i].length() < 1 || a[i].length() > 3)
        return -1;
      for (int j = 0; j < a[i].length(); j++)
        if (a[i].charAt(j) < '0' || a[i].charAt(j) > '9')
          return -1;
      int b = Integer.parseInt(a[i]);
      if (b > 255)
        return -1;
      l = l * 256 + b;
    }
    return l;
  }

  public static boolean isNum(String s)
  {
    return toNum(s) >= 0;
  }

  /** 10.0.0.0/8, 172.16.0.0/12 or 192.168.0.0/16 (RFC 1918). */
  public static boolean isPrivateUse(long ip)
  {
    return (ip >> 24) == 10 || (ip >> 20) == 0xac1 || (ip >> 16) == 0xc0a8;
  }

  /** 127.0.0.0/8. */
  public static boolean isLocalHostUse(long ip)
  {
    return (ip >> 24) == 127;
  }
}
