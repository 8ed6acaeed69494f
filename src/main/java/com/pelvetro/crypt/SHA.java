package com.pelvetro.crypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * SHA-1 (the JDK's "SHA") of a string's UTF-8 bytes, as 40 lower-case hex digits.
 * Stored password hashes, ticket ids and the agent's "rtapass" check all compare these.
 */
public class SHA
{
  public static String compute(String s)
  {
    if (s == null)
      return null;
    try
    {
      byte[]       d  = MessageDigest.getInstance("SHA").digest(s.getBytes(StandardCharsets.UTF_8));
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < d.length; i++)
        sb.append(Character.forDigit((d[i] >> 4) & 0xf, 16)).append(Character.forDigit(d[i] & 0xf, 16));
      return sb.toString();
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
