package com.pelvetro.util;

import com.pelvetro.io.StreamReader;

/**
 * Drains a started process's output and error streams to this program's, so the process
 * never blocks on a full pipe.
 */
public class ProcessMonitor
{
  public ProcessMonitor(Process p)
  {
    new StreamReader(p.getInputStream(), System.out);
    new StreamReader(p.getErrorStream(), System.err);
  }
}
