package priravik.server;

import java.util.Vector;

/**
 * NetQCheck licences handed out to ACTs while the server runs: ids for NQC servers and for NQCs,
 * each up to the licensed number.
 */
public class NetQCheckLicenses {
  private Vector m_servers=new Vector();
  private Vector m_nqcs=new Vector();

  /**
   * True if the id holds, or now gets, a licence of its kind (bServer: an NQC server licence,
   * else an NQC licence). Only ids within the present licensed number count.
   */
  public synchronized boolean isIDPermitted(boolean bServer,String id) {
    Vector ids=(bServer ? m_servers : m_nqcs);
    int nLicensed=(bServer ? Boot.getLicenseNumNQCServers() : Boot.getLicenseNumNQCs());
    int i=ids.indexOf(id);
    if (i<0 && ids.size()<nLicensed) {
      ids.addElement(id);
      i=ids.size()-1;
    }
    return(i>=0 && i<nLicensed);
  }
}
