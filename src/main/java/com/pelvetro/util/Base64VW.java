package com.pelvetro.util;

import java.util.Base64;

/**
 * Standard Base64 (RFC 4648, with padding, no line breaks).
 */
public class Base64VW
{
  public static String encode(byte[] b)
  {
    return Base64.getEncoder().encodeToString(b);
  }

  /** The bytes, or null if s is null or not Base64. */
  public static byte[] decode(String s)
  {
    try
    {
      return s == null ? null : Base64.getDecoder().decode(s);
    }
    catch (IllegalArgumentException e)
    {
      return null;
    }
  }
}
