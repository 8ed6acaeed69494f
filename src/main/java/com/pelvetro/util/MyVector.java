/*
 * Copies the vector's elements, in order, into a new String array; non-String elements throw
 * ArrayStoreException.
 */
package com.pelvetro.util;

import java.util.Vector;

/**
 * A Vector of Strings.
 */
public class MyVector extends Vector
{
  public String[] toStrings()
  {
    String[] as = new String[size()];
    copyInto(as);
    return as;
  }
}
