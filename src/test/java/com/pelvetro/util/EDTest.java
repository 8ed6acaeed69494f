/*
 * Round trips text and byte arrays through ED, and checks that text which was never encoded is
 * returned unchanged.
 */
package com.pelvetro.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EDTest
{
  @Test
  void encodedTextIsUrlSafeAndDecodesBack()
  {
    for (String s : new String[] { "203.0.113.7", "::1,fe80::1%eth0", "8080", "", "a b&c+d%e#f?g<h>i\r\n..j" })
    {
      String e = ED.encode(s);
      // The encoded text may hold none of these characters, nor "..", so it can stand in a URL or
      // a query value as it is.
      assertFalse(e.matches("(?s).*[ &+%#?<>\r\n].*") || e.contains(".."), e);
      assertEquals(s, ED.decode(e));
    }
  }

  @Test
  void textNeverEncodedDecodesToItself()
  {
    assertEquals("192.168.1.20", ED.decode("192.168.1.20"));
    // Text that cannot be decoded comes back as it is rather than as null or an error.
    assertEquals("~not*base64", ED.decode("~not*base64"));
    assertNull(ED.decode(null));
  }

  @Test
  void bytesRoundTrip()
  {
    byte[] b = new byte[600];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte)i;
    byte[] e = ED.enc(b);
    // The encoded bytes must differ from the input, and a null array decodes to null.
    assertFalse(java.util.Arrays.equals(b, e));
    assertArrayEquals(b, ED.dec(e));
    assertNull(ED.dec(null));
  }
}
