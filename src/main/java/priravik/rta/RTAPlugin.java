package priravik.rta;

import java.util.Hashtable;

/**
 * Base of an agent plugin. The plugin's class is rtaplugins.<name>.<name>, with a public
 * constructor taking no arguments, in the jar the server serves at /myspeed/rta/plugin.
 */
public abstract class RTAPlugin {
   private String m_hash;

   /** The plugin's name; it must be the name the server lists it under. */
   public abstract String getName();

   public abstract String getTestName();

   public abstract String getFriendlyName();

   /** A new test for these options, or null if the plugin cannot run one. */
   public abstract RTAPluginTest createTest(Hashtable options, AgentTest agentTest);

   /** The error code for a failure at the given stage of this plugin's test. */
   public abstract int makeErrorCode(short stage);

   /** Called when the agent stops. */
   public void shutdown() {
   }

   public void setHash(String hash) {
      m_hash = hash;
   }

   public String getHash() {
      return m_hash;
   }
}
