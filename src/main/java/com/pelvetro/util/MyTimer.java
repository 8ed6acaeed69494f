package com.pelvetro.util;

/**
 * Calls owner.timerExpired(this) once, timeout ms after construction, unless kill() comes
 * first. Runs on its own daemon thread.
 */
public class MyTimer implements Runnable
{
  private IMyTimer         m_owner;
  private long             m_lTimeout;
  private volatile boolean m_bKilled;
  private Thread           m_thread;

  public MyTimer(IMyTimer owner, long timeout, String threadName)
  {
    m_owner    = owner;
    m_lTimeout = timeout;
    m_thread   = new Thread(this, threadName);
    m_thread.setDaemon(true);
    m_thread.start();
  }

  public void kill()
  {
    m_bKilled = true;
    m_thread.interrupt();
  }

  public void run()
  {
    try
    {
      Thread.sleep(m_lTimeout);
    }
    catch (InterruptedException e) {}
    if (!m_bKilled)
      m_owner.timerExpired(this);
  }
}
