/*
 * Checks the conversion of dotted IPv4 text to a number, and that every other input gives -1 and
 * fails isNum.
 */
package com.pelvetro.ip;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class IPTest
{
  @Test
  void dottedAddressesBecomeNumbers()
  {
    assertEquals(0L, IP.toNum("0.0.0.0"));
    // 192*16777216 + 168*65536 + 1*256 + 10 = 3232235786, so each octet fills one byte, with the
    // first octet highest.
    assertEquals(3232235786L, IP.toNum("192.168.1.10"));
    assertEquals(4294967295L, IP.toNum("255.255.255.255"));
    assertTrue(IP.isNum("10.0.0.1"));
  }

  @Test
  void anythingElseIsMinusOne()
  {
    // Null, empty, IPv6, five parts, an empty part, an octet over 255, a negative octet and a
    // leading space are each rejected.
    for (String s : new String[] { null, "", "any/all", "::1", "1.2.3.4.5", "1..2.3", "256.1.1.1", "1.2.3.-4", " 1.2.3.4" })
    {
      assertEquals(-1L, IP.toNum(s), String.valueOf(s));
      assertFalse(IP.isNum(s));
    }
  }
}
