package com.pelvetro.awt;

/**
 * An area of a component that stands for something: what it is (the kind, e.g. "start" or
 * "web") and where it leads (its payload, e.g. a URL; may be null).
 */
public abstract class HitRegion
{
  private Object m_what;
  private Object m_where;

  public HitRegion(Object what, Object where)
  {
    m_what = what;
    m_where = where;
  }

  public boolean isa(String what)
  {
    return what.equals(m_what);
  }

  public Object where()
  {
    return m_where;
  }

  public abstract boolean contains(int x, int y);
}
