package priravik.server;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The server's side of the remote agent protocol: the local agent, and the poll's answers. */
class AgentProtocolTest
{
  private static String tasks(TestServer s, String inst, String more) throws Exception
  {
    return s.get("/myspeed/rta/tasks?pver=2&local=n&machinename=pc1&instanceid=" + inst + more).body().trim();
  }

  @Test
  void localAgentInsideTheServerPollsRunsItsTestAndItsResultIsStored() throws Exception
  {
    try (TestServer s = new TestServer("localagent")) {
      s.installProbePlugin();
      s.start().login();
      AgentPages.addProbeTest(s, AgentPages.agentId(s, "Local Tasks"));
      // At boot the server starts its agent, which polls at once
      s.stop();
      s.start();
      TestServer.Reply r = s.report("1");
      assertTrue(r.body().contains("Default/Local Tasks/Local Server"), r.body());
    }
  }

  @Test
  void pollIsDeniedToAnUnknownInstanceToldToUpgradeOrGivenItsTasksAndToldToUninstallOnce() throws Exception
  {
    try (TestServer s = new TestServer("agentanswers")) {
      s.installProbePlugin();
      s.start();
      assertEquals("accessdenied", tasks(s, "1234", ""));
      assertEquals(403, s.get("/myspeed/rta/upgrade?instanceid=1234").code);

      s.login();
      String agent = AgentPages.createAgentWithProbeTest(s, "Branch", 30);
      String inst = AgentPages.createInstance(s, agent, "Office");
      // data/rta.bin is version 1: an older agent is told to upgrade and gets its signed agent
      assertEquals("upgrade", tasks(s, inst, "&version=0"));
      String exe = s.get("/myspeed/rta/upgrade?instanceid=" + inst).body();
      assertTrue(exe.contains("serveraddress=127.0.0.1:" + s.port + "\r\n") &&
          exe.contains("instanceid=" + inst + "\r\n"), exe);

      // Six non-empty fields (the agent's tokenizer drops empty ones) and the plugin list
      String[] lines = tasks(s, inst, "&version=1").split("\r\n");
      assertTrue(lines[0].matches("tasks=" + agent + ",[^,]+,[^,]+,;v2\\|12\\|[^;]*\\|probe\\|y\\|[^;]*;,[^,]+,30"), lines[0]);
      assertTrue(lines[1].matches("plugins=probe=[0-9a-f]{40}"), lines[1]);
      assertEquals(404, s.get("/myspeed/rta/plugin?plugin=none").code);

      AgentPages.post(s, "action=uninstall&instanceid=" + inst);
      assertEquals("uninstall", tasks(s, inst, ""));
      assertEquals("accessdenied", tasks(s, inst, ""));
    }
  }
}
