package priravik.server;

import java.io.File;
import java.util.Hashtable;

/**
 * The publish templates: one folder per template in Boot.publishTemplatesDir(), named after the
 * template, read once at start.
 */
public class PublishTemplates
{
  private Hashtable m_templates = new Hashtable();

  public PublishTemplates()
  {
    File[] dirs = Boot.publishTemplatesDir().listFiles();
    for (int i = 0; dirs != null && i < dirs.length; i++)
      if (dirs[i].isDirectory())
        m_templates.put(dirs[i].getName(), new PublishTemplate(dirs[i]));
  }

  /** @return the template of that name, or null */
  public PublishTemplate getPublishTemplate(String name)
  {
    return name == null ? null : (PublishTemplate) m_templates.get(name);
  }
}
