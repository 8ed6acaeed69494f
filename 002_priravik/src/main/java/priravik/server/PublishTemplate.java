package priravik.server;

import com.pelvetro.io.IO;

import java.io.File;
import java.util.Hashtable;

/**
 * One publish template: a folder holding options.txt (key=value lines, e.g. "page=page.html"
 * names the page template, "binfile=x.bin" an applet configuration merged into the page's own)
 * and the files those options name.
 */
public class PublishTemplate
{
  private File m_dir;
  private Hashtable m_options = new Hashtable();

  public PublishTemplate(File dir)
  {
    m_dir = dir;
    String lines[] = IO.readFileLines(new File(dir, "options.txt").toString());
    for (int i = 0; lines != null && i < lines.length; i++)
    {
      int n = lines[i].indexOf('=');
      if (n > 0 && !lines[i].startsWith("#"))
        m_options.put(lines[i].substring(0, n).trim(), lines[i].substring(n + 1).trim());
    }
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
