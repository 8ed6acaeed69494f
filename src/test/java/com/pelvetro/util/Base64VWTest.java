/*
 * Encodes 300 bytes, checks the encoded text has no line breaks or commas, and decodes it back.
 */
package com.pelvetro.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class Base64VWTest
{
  @Test
  void roundTripHasNoLineBreaksAndBadTextGivesNull()
  {
    byte[] b = new byte[300];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte)(i * 7);
    String s = Base64VW.encode(b);
    assertFalse(s.contains("\n") || s.contains("\r") || s.contains(","));
    assertArrayEquals(b, Base64VW.decode(s));
    assertNull(Base64VW.decode("plain text, never encoded"));
  }
}
