package priravik.rta;

import java.net.URLEncoder;

/**
 * An error a test reports to the server. The agent's own codes have source 1 (0x1000001 no
 * results ... 0x1000009 cannot connect); a plugin makes its codes with RTAPlugin.makeErrorCode.
 */
public class ErrorCode {
   public int nCode;
   public String desc;
   /** null, or "&detail.<name>=<url-encoded value>..." as it is appended to the report */
   public String detail;

   public ErrorCode(int code, String desc) {
      nCode = code;
      this.desc = desc;
   }

   public void addDetail(String name, String value) {
      detail = (detail == null ? "" : detail) + "&detail." + name + "=" + URLEncoder.encode(value);
   }

   /** The source of a code is its top byte. */
   public static int getSource(int code) {
      return code >>> 24;
   }
}
