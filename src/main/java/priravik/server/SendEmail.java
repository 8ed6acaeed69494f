package priravik.server;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Date;
import java.util.Properties;

/**
 * Sends one plain-text e-mail over SMTP. The server is "host" or "host:port"; secure means SMTP
 * over SSL/TLS (default port 465), otherwise plain SMTP (default port 25). A user name turns on
 * SMTP authentication.
 */
public class SendEmail implements Runnable
{
  private String m_server;
  private boolean m_bSecure;
  private String m_user;
  private String m_pass;
  private String[] m_to;
  private String m_from;
  private String m_subject;
  private String m_body;
  private int m_nTimeoutMs;

  /** cc is null in every caller and not used. */
  public SendEmail(String server, boolean bSecure, String user, String pass, String[] to, String[] cc,
                   String from, String subject, String body, int nTimeoutMs)
  {
    m_server = server;
    m_bSecure = bSecure;
    m_user = user;
    m_pass = pass;
    m_to = to;
    m_from = from;
    m_subject = subject;
    m_body = body;
    m_nTimeoutMs = nTimeoutMs;
  }

  /** Sends on a new thread; the outcome is logged. */
  public void doSendEmailAsync()
  {
    new Thread(this, "MCS-SendEmail").start();
  }

  public void run()
  {
    String sError = doSendEmail();
    Boot.appLog("SendEmail '" + m_subject + "' to " + String.join(";", m_to) + (sError == null ? " sent" : " failed: " + sError));
  }

  /** @return null if sent, otherwise the error */
  private String doSendEmail()
  {
    try
    {
      String host = m_server == null ? "" : m_server.trim();
      int nPort = m_bSecure ? 465 : 25;
      int nColon = host.lastIndexOf(':');
      if (nColon > 0)
      {
        nPort = Integer.parseInt(host.substring(nColon + 1));
        host = host.substring(0, nColon);
      }
      boolean bAuth = m_user != null && m_user.length() > 0;
      Properties p = new Properties();
      p.put("mail.smtp.host", host);
      p.put("mail.smtp.port", "" + nPort);
      p.put("mail.smtp.ssl.enable", "" + m_bSecure);
      p.put("mail.smtp.auth", "" + bAuth);
      p.put("mail.smtp.connectiontimeout", "" + m_nTimeoutMs);
      p.put("mail.smtp.timeout", "" + m_nTimeoutMs);
      p.put("mail.smtp.writetimeout", "" + m_nTimeoutMs);
      MimeMessage msg = new MimeMessage(Session.getInstance(p));
      if (m_from != null && m_from.length() > 0)
        msg.setFrom(new InternetAddress(m_from));
      else
        msg.setFrom();
      for (int i = 0; m_to != null && i < m_to.length; i++)
        msg.addRecipient(Message.RecipientType.TO, new InternetAddress(m_to[i]));
      msg.setSubject(m_subject, "UTF-8");
      msg.setText(m_body, "UTF-8");
      msg.setSentDate(new Date());
      if (bAuth)
        Transport.send(msg, m_user, m_pass);
      else
        Transport.send(msg);
      return null;
    }
    catch (Exception e)
    {
      return e.toString();
    }
  }
}
