package com.pelvetro.snmp;

import java.math.BigInteger;

/**
 * BER encoding helpers for SNMP v1 traps. A StringBuffer is used as a byte buffer: each char holds
 * one byte (0-255).
 */
public class SnmpTrapAction
{
  /** Appends bytes that are already encoded. */
  public static void addField(StringBuffer sb, byte[] raw)
  {
    for (int i = 0; raw != null && i < raw.length; i++)
      sb.append((char) (raw[i] & 0xFF));
  }

  /** Appends tag, length and value. A null value is written with length 0. */
  public static void addField(StringBuffer sb, int tag, byte[] value)
  {
    addField(sb, makeField(tag, value));
  }

  /** Appends an INTEGER-like field (INTEGER, TimeTicks...) in the shortest two's complement form. */
  public static void addField(StringBuffer sb, int tag, int value)
  {
    addField(sb, tag, BigInteger.valueOf(value).toByteArray());
  }

  /** Appends an OBJECT IDENTIFIER: the first two arcs as 40*a+b, every arc in base 128. */
  public static void addField(StringBuffer sb, int tag, int[] oid)
  {
    StringBuffer v = new StringBuffer();
    if (oid.length > 0)
      addArc(v, 40L * oid[0] + (oid.length > 1 ? oid[1] : 0));
    for (int i = 2; i < oid.length; i++)
      addArc(v, oid[i] & 0xFFFFFFFFL);
    addField(sb, tag, getBytes(v.toString()));
  }

  /** Appends one OID arc in base 128, high groups first, with bit 8 set on all but the last. */
  private static void addArc(StringBuffer v, long arc)
  {
    int nPos = v.length();
    v.append((char) (arc & 0x7F));
    while ((arc >>= 7) > 0)
      v.insert(nPos, (char) (0x80 | (arc & 0x7F)));
  }

  /** Appends a variable binding: SEQUENCE { OID, value }. */
  public static void addVarBind(StringBuffer sb, int[] oid, int tag, byte[] value)
  {
    StringBuffer v = new StringBuffer();
    addField(v, 0x6, oid);
    addField(v, tag, value);
    addField(sb, 0x30, getBytes(v.toString()));
  }

  /** Returns tag, length and value; lengths above 127 use the long form. */
  public static byte[] makeField(int tag, byte[] value)
  {
    int n = value == null ? 0 : value.length;
    StringBuffer sb = new StringBuffer();
    sb.append((char) (tag & 0xFF));
    if (n < 128)
      sb.append((char) n);
    else
    {
      byte[] len = BigInteger.valueOf(n).toByteArray();
      int off = len[0] == 0 ? 1 : 0; // no sign byte in a length
      sb.append((char) (0x80 | (len.length - off)));
      for (int i = off; i < len.length; i++)
        sb.append((char) (len[i] & 0xFF));
    }
    addField(sb, value);
    return getBytes(sb.toString());
  }

  /** One byte per char (the low 8 bits); null gives no bytes. */
  public static byte[] getBytes(String s)
  {
    byte[] b = new byte[s == null ? 0 : s.length()];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte) s.charAt(i);
    return b;
  }
}
