package com.pelvetro.io;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream (e.g. a child process's output) to another on its own daemon thread until
 * the stream ends, so the writer never blocks on a full pipe.
 */
public class StreamReader implements Runnable
{
  private InputStream  m_in;
  private OutputStream m_out;

  public StreamReader(InputStream in, OutputStream out)
  {
    m_in  = in;
    m_out = out;
    Thread t = new Thread(this, "StreamReader");
    t.setDaemon(true);
    t.start();
  }

  public void run()
  {
    try
    {
      byte[] b = new byte[4096];
      int    n;
      while ((n = m_in.read(b)) > 0)
      {
        m_out.write(b, 0, n);
        m_out.flush();
      }
    }
    catch (Exception e) {}
  }
}
