/*
 * One access-control entry: a permission, an inclusive numeric IP range, an optional URL filter
 * and username, and a comment. fromString reads the stored form with numeric IPs that ACL.doSave
 * writes, while fromWebString reads the same fields with a dotted IP or a dotted range. Both
 * return null on any parse error.
 */
package priravik.server;

import java.util.StringTokenizer;

public class ACLItem {
  /**
   * Permissions are stored on disk as one letter each through permissionToChar; these numbers live
   * only in memory.
   */
  public static final int PERMISSION_ALLOW=1;
  public static final int PERMISSION_REPORTING=2;
  public static final int PERMISSION_ADMIN=3;
  public static final int PERMISSION_DENY=4;
  public static final int PERMISSION_AUTOLOGON=5;
  public static final int PERMISSION_ANYLOGON=6;

  public long lStartIP;
  public long lEndIP;
  public String url;
  public int nPermission;
  public String username;
  public String comment;

  private ACLItem() {
  }

  public static ACLItem fromString(String itemString) {
    try {
      ACLItem item=new ACLItem();
      StringTokenizer st=new StringTokenizer(itemString,",");
      // Only the first letter of the first field counts, and an unknown letter gives DENY. For
      // example "d,10,20,-" parses to DENY over 10 to 20, with url and username null and comment
      // "-".
      item.nPermission=charToPermission(st.nextToken().charAt(0));
      item.lStartIP=Long.parseLong(st.nextToken());
      item.lEndIP=Long.parseLong(st.nextToken());
      String url=st.nextToken();
      // Username and comment are optional. A missing comment becomes "-", while a missing or "-"
      // username becomes null.
      String username=(st.hasMoreTokens() ? st.nextToken() : null);
      String comment=(st.hasMoreTokens() ? st.nextToken() : "-");
      item.url=("-".equals(url) ? null : url);
      item.username=("-".equals(username) ? null : username);
      item.comment=comment;
      return(item);
    }
    catch (Exception e) {
    }
    return(null);
  }

  public static ACLItem fromWebString(String itemString) {
    try {
      ACLItem item=new ACLItem();
      StringTokenizer st=new StringTokenizer(itemString,",");
      item.nPermission=charToPermission(st.nextToken().charAt(0));
      String ip=st.nextToken();
      // A '-' in the second field marks a start-end range; without one the range is a single
      // address.
      if (ip.indexOf("-")>=0) {
        int at=ip.indexOf("-");
        item.lStartIP=ipToNum(ip.substring(0,at));
        item.lEndIP=ipToNum(ip.substring(at+1));
      }
      else {
        item.lStartIP=ipToNum(ip);
        item.lEndIP=item.lStartIP;
      }
      String url=st.nextToken();
      String username=(st.hasMoreTokens() ? st.nextToken() : null);
      String comment=(st.hasMoreTokens() ? st.nextToken() : "-");
      item.url=("-".equals(url) ? null : url);
      item.username=("-".equals(username) ? null : username);
      item.comment=comment;
      return(item);
    }
    catch (Exception e) {
    }
    return(null);
  }

  private static int charToPermission(char ch) {
    switch (ch) {
     case 'a':
      return(PERMISSION_ALLOW);
     case 'r':
      return(PERMISSION_REPORTING);
     case 'm':
      return(PERMISSION_ADMIN);
     case 'l':
      return(PERMISSION_AUTOLOGON);
     case 'u':
      return(PERMISSION_ANYLOGON);
     default:
      return(PERMISSION_DENY);
    }
  }

  /**
   * Maps back to the letters charToPermission reads. DENY and unknown values give 'd', which
   * charToPermission turns into DENY.
   */
  public static char permissionToChar(int permission) {
    switch (permission) {
     case PERMISSION_ALLOW:
      return('a');
     case PERMISSION_REPORTING:
      return('r');
     case PERMISSION_ADMIN:
      return('m');
     case PERMISSION_AUTOLOGON:
      return('l');
     case PERMISSION_ANYLOGON:
      return('u');
     default:
      return('d');
    }
  }


  /**
   * Rejects the text unless the first four dot-separated parts are integers from 0 to 255, and
   * fewer parts throw from nextToken. Any exception reaches the caller's catch, which returns
   * null.
   */
  private static long ipToNum(String s) {
    StringTokenizer st=new StringTokenizer(s,".");
    if (!isIPPartOK(st.nextToken()))
      throw new NumberFormatException();
    if (!isIPPartOK(st.nextToken()))
      throw new NumberFormatException();
    if (!isIPPartOK(st.nextToken()))
      throw new NumberFormatException();
    if (!isIPPartOK(st.nextToken()))
      throw new NumberFormatException();
    return(IPToRIR.ipToNum(s));
  }

  private static boolean isIPPartOK(String s) {
    int i=Integer.parseInt(s);
    if (i<0 || i>255)
      return(false);
    return(true);
  }

}
