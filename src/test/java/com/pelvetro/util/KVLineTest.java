/*
 * Parses key/value lines where each piece splits at its first '=' or ':', whichever comes first.
 */
package com.pelvetro.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class KVLineTest
{
  @Test
  void splitsEachPieceAtItsFirstEqualsOrColon()
  {
    KVLine kv = new KVLine("pass=ab==,prio:5,url=http://h:80/x?a=b,,flag", ",");
    assertEquals("ab==", kv.get("pass"));
    assertEquals("5", kv.get("prio"));
    assertEquals("http://h:80/x?a=b", kv.get("url"));
    assertNull(kv.get("flag"));                               // a piece without a separator is no pair
  }

  @Test
  void missingOrNonNumericKeysGiveTheDefault()
  {
    KVLine kv = new KVLine("port=3306&name=x", "&");
    assertNull(kv.get("user"));
    assertEquals("def", kv.get("user", "def"));
    assertEquals(3306L, kv.get("port", 1L));
    // "x" is not a number, so the long getter falls back to the default, just as it does for a
    // missing key.
    assertEquals(1L, kv.get("name", 1L));
    assertEquals(1L, kv.get("user", 1L));
  }
}
