/*
 * Holds an access-control list of IP-range entries read from acl.txt in the storage directory. For
 * a client IP it answers two questions: which permission applies to a requested URL, and which
 * user that IP is logged on as automatically. load parses each line with ACLItem.fromString into a
 * new vector and swaps it in whole, and doSave writes the same comma format back. init registers
 * the file as a hook with the shared config, and updateConfig, the ISharedConfig callback, reloads
 * it.
 */
package priravik.server;

import com.pelvetro.io.IO;

import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class ACL extends ISharedConfig {
  private static final File ACL_FILE=new File(Boot.storageDir(),"acl.txt");

  private Vector m_acl=new Vector();

  public ACL() {
    load();
  }

  protected String getFileName() {
    return(ACL_FILE.toString());
  }

  public void init() {
    Boot.getSharedConfig().addHook(ACL_FILE,this,FileChangeSpec.TYPE_ASCII);
  }

  /**
   * The list is built aside and assigned in one step, so a reader iterating m_acl sees either the
   * old list or the new one in full. Lines that fail to parse are dropped, and a missing file
   * gives an empty list.
   */
  public void load() {
    String[] ascii=IO.readFileLines(ACL_FILE.toString());
    Vector v=new Vector();
    for (int i=0; ascii!=null && i<ascii.length; i++) {
      ACLItem item=ACLItem.fromString(ascii[i]);
      if (item!=null)
        v.addElement(item);
    }
    m_acl=v;
  }

  /**
   * Scans in list order and returns the first entry whose inclusive IP range holds the address and
   * whose URL filter matches. Autologon entries are skipped here. With no match, or an empty list,
   * access is allowed.
   */
  public int getPermission(String sIP,String url) {
    long lIP=IPToRIR.ipToNum(sIP);
    for (Enumeration all=m_acl.elements();all.hasMoreElements();) {
      ACLItem item=(ACLItem)all.nextElement();
      if (lIP>=item.lStartIP && lIP<=item.lEndIP && urlMatches(url,item.url) && item.nPermission!=ACLItem.PERMISSION_AUTOLOGON)
        return(item.nPermission);
    }
    return(ACLItem.PERMISSION_ALLOW);
  }

  /**
   * A null filter matches any URL. Each '*' matches any run of characters, and the literal pieces
   * must appear in order. Without a leading '*' the first piece must start at 0, and without a
   * trailing '*' the last must end the URL. For example "/a*b" matches "/axb": "/a" ends at 2,
   * then "b" is found at 3 and ends at 4, the URL length. So the last piece, with no '*' after it,
   * is looked for at its last occurrence.
   */
  private static boolean urlMatches(String url,String filter) {
    if (filter==null)
      return(true);
    StringTokenizer st=new StringTokenizer(filter,"*",true);
    int nUrlAt=0;
    boolean bWildCard=false;
    while (st.hasMoreTokens()) {
      String t=st.nextToken();
      if ("*".equals(t)) {
        bWildCard=true;
        continue;
      }
      if (nUrlAt>=url.length())
        return(false);
      int at=(st.hasMoreTokens() ? url.indexOf(t,nUrlAt) : url.lastIndexOf(t));
      if (bWildCard==false && at!=nUrlAt)
        return(false);
      // indexOf gives -1 when the piece is absent, and lastIndexOf can land before nUrlAt; both
      // cases fail here.
      if (at<nUrlAt)
        return(false);
      nUrlAt=at+t.length();
      bWildCard=false;
    }
    if (bWildCard!=true && nUrlAt!=url.length())
      return(false);
    return(true);
  }

  /**
   * Returns the user of the first autologon entry covering the IP whose username resolves. Entries
   * naming an unknown user are passed over, and null means no entry gave a user.
   */
  public User getUser(String sIP) {
    long lIP=IPToRIR.ipToNum(sIP);
    for (Enumeration all=m_acl.elements();all.hasMoreElements();) {
      ACLItem item=(ACLItem)all.nextElement();
      if (lIP>=item.lStartIP && lIP<=item.lEndIP && item.nPermission==ACLItem.PERMISSION_AUTOLOGON) {
        Users users=Boot.getUsers(false);
        User usr=(users==null ? null : users.getUser(item.username));
        if (usr!=null)
          return(usr);
      }
    }
    return(null);
  }

  public void setACL(Vector acl) {
    m_acl=acl;
  }

  /**
   * Returns the live vector, not a copy, so changes to it act on the list in use.
   */
  public Vector getList() {
    return(m_acl);
  }

  /**
   * Writes one line per entry as permission letter, start, end, url, user, comment, with null
   * written as '-' so fromString reads it back as null. A non-null result from postUpdate is
   * returned and the local file is not written; otherwise the file is written and null returned.
   */
  protected String doSave() {
    StringBuffer acl=new StringBuffer();
    for (Enumeration all=m_acl.elements();all.hasMoreElements();) {
      ACLItem item=(ACLItem)all.nextElement();
      String url=(item.url==null ? "-" : item.url);
      String usr=(item.username==null ? "-" : item.username);
      String com=(item.comment==null ? "-" : item.comment);
      acl.append(ACLItem.permissionToChar(item.nPermission)+","+item.lStartIP+","+item.lEndIP+","+url+","+usr+","+com).append("\r\n");
    }
    FileWriter fw=null;
    try {
      String sFileContents=acl.toString();
      String sResult=Boot.getSharedConfig().postUpdate(ACL_FILE,sFileContents,FileChangeSpec.TYPE_ASCII);
      if (sResult!=null)
        return(sResult);
      fw=new FileWriter(ACL_FILE);
      fw.write(sFileContents);
      return(sResult);
    }
    catch (Exception e) {
      Boot.appLog("ACL.doSave exception:"+e.getMessage());
      return("error:"+e);
    }
    finally {
      try {
        fw.close();
      }
      catch (Exception e) {
      }
    }
  }
  
  // ISharedConfig
  public boolean updateConfig() {
    load();
    return(true);
  }

}
