package priravik.server;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads plugin classes. A class mssplugins.<name>.* is loaded from the extracted plugin directory
 * plugins/<name>/ (so mssplugins.chat.chat is plugins/chat/mssplugins/chat/chat.class), each time
 * through a new loader, so a re-extracted plugin replaces the classes of the one it replaces.
 * Classes of the server itself always come from the server's own loader.
 */
public class PluginClassLoader extends ClassLoader {

    public PluginClassLoader() {
        super(PluginClassLoader.class.getClassLoader());
    }

    public Class loadClass(String name) throws ClassNotFoundException {
        int n = name.startsWith("mssplugins.") ? name.indexOf('.', "mssplugins.".length()) : -1;
        if (n < 0)
            return super.loadClass(name);
        String pluginName = name.substring("mssplugins.".length(), n);
        try {
            URL url = Plugins.getPluginStorageDir(pluginName).toURI().toURL();
            return new URLClassLoader(new URL[] { url }, getParent()).loadClass(name);
        }
        catch (java.net.MalformedURLException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
