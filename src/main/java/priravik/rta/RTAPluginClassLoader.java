package priravik.rta;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads a plugin's classes from its downloaded jar. The agent's own classes (RTAPlugin,
 * RTAPluginTest...) come from the agent's loader, so the plugin class casts to RTAPlugin.
 */
public class RTAPluginClassLoader extends URLClassLoader {
   public RTAPluginClassLoader(File jar, String name) throws MalformedURLException {
      super(name, new URL[] { jar.toURI().toURL() }, RTAPluginClassLoader.class.getClassLoader());
   }
}
