package priravik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helper: drives the remote agents admin page (/myspeed/admin/agents) as the admin. */
public class AgentPages
{
  /** Posts one action of the page and returns the page. */
  public static String post(TestServer s, String form) throws Exception
  {
    return s.page("/myspeed/admin/agents", form);
  }

  /** The id of the agent of that name, as the page lists it. */
  public static String agentId(TestServer s, String name) throws Exception
  {
    Matcher m = Pattern.compile("<option value=\"(\\d+)\">" + Pattern.quote(name) + "</option>")
        .matcher(s.get("/myspeed/admin/agents").body());
    assertTrue(m.find(), "no agent " + name);
    return m.group(1);
  }

  /** A new agent polling every interval seconds, with one continuous test of the probe plugin on this server. */
  public static String createAgentWithProbeTest(TestServer s, String name, int interval) throws Exception
  {
    assertTrue(post(s, "action=createagent&name=" + enc(name) + "&interval=" + interval).contains("has been created"));
    String id = agentId(s, name);
    addProbeTest(s, id);
    return id;
  }

  public static void addProbeTest(TestServer s, String agentId) throws Exception
  {
    assertTrue(post(s, "action=addtest&agentid=" + agentId + "&plugin=probe&testtype=1&url=&delay=3600&numtests=1")
        .contains("The test has been added"));
  }

  /** A new instance of the agent; returns its instance id. */
  public static String createInstance(TestServer s, String agentId, String name) throws Exception
  {
    Matcher m = Pattern.compile("with the instance ID (\\d+)\\.")
        .matcher(post(s, "action=createinstance&agentid=" + agentId + "&name=" + enc(name)));
    assertTrue(m.find());
    return m.group(1);
  }

  static String enc(String s)
  {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }
}
