/*
 * Keeps the loaded plugins in step with a server list of name=hash pairs. setPlugins finds each
 * plugin that is missing or has a changed hash, drops it, deletes its cached jars and calls
 * addPlugin, which downloads cacheDir/<name>-<hash>.jar when absent and loads its class. Adds and
 * removes swap in a new m_plugins array instead of editing the old one, so an array returned by
 * getPlugins keeps its contents. Plugins missing from the server list stay loaded.
 */
package priravik.rta;

import com.pelvetro.util.U;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.StringTokenizer;

public class RTAPlugins {
   private RTAPlugin[]   m_plugins = new RTAPlugin[0];

   public void setPlugins(String pluginsList) {
      // Entries are split on tabs or commas, so "a=1,b=2" gives two entries.
      StringTokenizer st = new StringTokenizer(pluginsList,"\t,");
      String[] names = new String[st.countTokens()];
      String[] hashes = new String[st.countTokens()];

      // Build lists
      for (int i=0; i < names.length; i++) {
         String line = st.nextToken();
         int pos = line.indexOf('=');
         // An entry with no '=' or a leading '=' leaves a null slot, which the next loop skips.
         if (pos > 0) {
            names[i] = line.substring(0,pos);
            hashes[i] = line.substring(pos+1);
         }
      }

      // All plugins in the server list should exist in the agent list
      for (int i=0; i < names.length; i++) {
         if (names[i] != null && !"".equals(names[i])) {
            RTAPlugin p = getPlugin(names[i]);
            if (p == null || !hashes[i].equals(p.getHash())) {
               // Plugin either added or needs to be refreshed
               removePlugin(names[i]);
               // This also deletes a jar already named for the new hash, so addPlugin always
               // fetches a fresh copy.
               deleteCachedPlugins(names[i]);
               addPlugin(names[i],hashes[i]);

               // addPlugin only logs its failures, so a second lookup is how they are detected.
               RTAPlugin p2 = getPlugin(names[i]);
               if (p2 == null)
                  Boot.appLog("Refreshed plugin: failure, plugin="+names[i],1401,10);
            }
         }
      }

   }

   public RTAPlugin getPlugin(String name) {
      for (int i=0; i < m_plugins.length; i++) {
         if (m_plugins[i].getName().equals(name))
            return m_plugins[i];
      }
      return null;
   }

   public RTAPlugin[] getPlugins() {
      return m_plugins;
   }

   private void deleteCachedPlugins(String name) {
      File dir = Boot.cacheDir();
      String[] a = dir.list();
      for (int i=0; a != null && i < a.length; i++) {
         // Matches the "<name>-*.jar" pattern that addPlugin writes, e.g. "ping-abc.jar" for name
         // "ping".
         if (a[i].startsWith(name+"-") && a[i].endsWith(".jar"))
            new File(dir,a[i]).delete();
      }
   }

   private void addPlugin(String name, String hash) {
      File file = new File(Boot.cacheDir(),name+"-"+hash+".jar");
      if (!Boot.cacheDir().equals(file.getParentFile()))
         return; // a name or hash holding a path is no plugin of the cache folder
      if (!file.exists())
         downloadPlugin(name,file);

      // Checked again because downloadPlugin returns quietly when the fetch fails.
      if (!file.exists()) {
         Boot.appLog("ERROR: Cannot add plugin: "+name+" (#"+hash+") - could not download the Jar file",1403,10);
         return;
      }

      // File exists - add it.
      try {
         RTAPluginClassLoader rtacl = new RTAPluginClassLoader(file,name);
         // The main class must be rtaplugins.<name>.<name>, implement RTAPlugin and have a public
         // no-argument constructor; any failure is caught below and leaves the list unchanged.
         Class c = rtacl.loadClass("rtaplugins."+name+"."+name);
         RTAPlugin p = (RTAPlugin) c.getConstructor().newInstance();
         p.setHash(hash);
         synchronized (m_plugins) {
            RTAPlugin[] np = new RTAPlugin[m_plugins.length+1];
            System.arraycopy(m_plugins,0,np,0,m_plugins.length);
            np[np.length-1] = p;
            m_plugins = np;
         }

      } catch (Throwable e) {
         Boot.appLog("Could not load plugin "+name+": "+e.toString(),1404,10);
      }
   }

   private void removePlugin(String name) {
      synchronized (m_plugins) {
         for (int i=0; i < m_plugins.length; i++) {
            if (!m_plugins[i].getName().equals(name))
               continue;

            // Example: removing index 1 of [a,b,c] copies a, then copies c into slot 1, giving
            // [a,c]; only the first match is removed.
            RTAPlugin[] np = new RTAPlugin[m_plugins.length-1];
            if (i > 0)
               System.arraycopy(m_plugins,0,np,0,i);
            if (m_plugins.length > i+1)
               System.arraycopy(m_plugins,i+1,np,i,m_plugins.length-i-1);
            m_plugins = np;
            break;
         }
      }
   }

   private void downloadPlugin(String name, File f) {
      URL u = null;
      try { u = new URL("http://"+Boot.getServerAddress()+Boot.webDir()+"/rta/plugin?plugin="+name); } catch (Exception e) {}

      byte[] data = u == null ? null : U.readUrl(u);
      if (data == null)
         return;

      // The old file is deleted only once data has arrived.
      f.delete();

      FileOutputStream fos = null;
      try {
         fos = new FileOutputStream(f);
         fos.write(data);
      } catch (Exception e) {
         Boot.appLog("Error writing plugin file: "+f+": "+e.toString(),1405,10);
      } finally {
         try { fos.close(); } catch (Exception e) {}
      }
   }
}
