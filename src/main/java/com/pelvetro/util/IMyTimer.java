package com.pelvetro.util;

/**
 * Owner of a MyTimer, told when the timer runs out.
 */
public interface IMyTimer
{
  public void timerExpired(MyTimer timer);
}
