package priravik.server;

import com.pelvetro.io.IO;

import java.io.File;
import java.util.Hashtable;

/**
 * One publish template: a folder holding options.txt (key=value lines, e.g. "page=page.html"
 * names the page template, "binfile=x.bin" an applet configuration merged into the page's own;
 * lines without '=' are skipped) and the files those options name.
 */
public class PublishTemplate
{
  private File m_dir;
  private Hashtable m_options;

  public PublishTemplate(File dir)
  {
    m_dir = dir;
    byte[] ab = IO.readFile(new File(dir, "options.txt").toString());
    m_options = ab == null ? new Hashtable() : Util.stringToHashTable(new String(ab), "\r\n", "=");
  }

  public String getOption(String key, String def)
  {
    String s = (String) m_options.get(key);
    return s == null ? def : s;
  }

  /** @return the named file of this template, or null if it does not exist */
  public File getFile(String name)
  {
    File f = new File(m_dir, name);
    return f.isFile() ? f : null;
  }
}
