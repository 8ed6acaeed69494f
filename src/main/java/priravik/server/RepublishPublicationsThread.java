/*
 * The constructor starts a daemon thread that waits on this object until poke() sets a flag, then
 * builds the page of each publication INI lists as unpublished and marks it published.
 */
package priravik.server;

/**
 * Publishes, on its own thread, the pages of publications not yet marked published. poke() asks
 * for a pass.
 */
public class RepublishPublicationsThread implements Runnable
{
  private boolean m_bPoked = false;

  public RepublishPublicationsThread()
  {
    Thread t = new Thread(this, "MCS-RepublishPublications");
    t.setDaemon(true);
    t.start();
  }

  public synchronized void poke()
  {
    m_bPoked = true;
    notify();
  }

  public void run()
  {
    while (true)
    {
      synchronized (this)
      {
        // Checking the flag in a loop catches a poke made before waiting, and several pokes merge
        // into one pass.
        while (!m_bPoked)
          try { wait(); } catch (InterruptedException e) { return; }
        // The flag is cleared before the pass, so a poke that arrives mid-pass triggers another
        // pass.
        m_bPoked = false;
      }
      try
      {
        Publications pubs = Boot.getPublications(false);
        Publication p[] = pubs == null ? null : pubs.getPublications();
        for (int i = 0; p != null && i < p.length; i++)
          if (INI.isPublicationPublished(p[i].getPublicationId()) == false)
          {
            p[i].createPage(p[i].getUrl() != null, null);
            INI.setPublicationPublished(p[i].getPublicationId(), true);
          }
      }
      catch (Exception e)
      {
        Boot.appLog("RepublishPublicationsThread exception:" + e);
      }
    }
  }
}
