package com.pelvetro.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reversible obfuscation (not encryption).
 * enc/dec: each byte is XORed with a fixed key byte and with the previous output byte.
 * encode/decode: text for a URL query: "~" followed by unpadded base64url of enc(UTF-8 bytes),
 * so the result holds only letters, digits, '-', '_' and '~' (no space, &amp; + % # ? &lt; &gt;
 * CR LF or ".."). decode returns text that does not carry that form unchanged.
 */
public class ED
{
  private static final byte[] g_key = "pv-ED:7c1e93f0a4".getBytes(StandardCharsets.US_ASCII);
  private static final String MARK  = "~";

  public static byte[] enc(byte[] b)
  {
    if (b == null)
      return null;
    byte[] r    = new byte[b.length];
    byte   prev = 0x5a;
    for (int i = 0; i < b.length; i++)
      prev = r[i] = (byte)(b[i] ^ g_key[i % g_key.length] ^ prev);
    return r;
  }

  public static byte[] dec(byte[] b)
  {
    if (b == null)
      return null;
    byte[] r    = new byte[b.length];
    byte   prev = 0x5a;
    for (int i = 0; i < b.length; i++)
    {
      r[i] = (byte)(b[i] ^ g_key[i % g_key.length] ^ prev);
      prev = b[i];
    }
    return r;
  }

  public static String encode(String s)
  {
    if (s == null)
      return null;
    return MARK + Base64.getUrlEncoder().withoutPadding().encodeToString(enc(s.getBytes(StandardCharsets.UTF_8)));
  }

  public static String decode(String s)
  {
    if (s != null && s.startsWith(MARK))
    {
      try
      {
        return new String(dec(Base64.getUrlDecoder().decode(s.substring(MARK.length()))), StandardCharsets.UTF_8);
      }
      catch (IllegalArgumentException e) {}
    }
    return s;
  }
}
