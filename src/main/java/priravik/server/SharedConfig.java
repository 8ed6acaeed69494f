package priravik.server;

import java.io.File;
import java.util.Vector;

/**
 * Watches the files of the settings stores. A store hooks its file (addHook); when the file
 * changes on disk, or another copy of the store saves it, the hooked store is told to reload
 * (ISharedConfig.updateConfig).
 */
public class SharedConfig implements Runnable {
  /** Held while a settings file is written. */
  public static final Object SETTINGS_LOCK=new Object();

  private static final long UPDATE_INTERVAL=5000L;

  private Vector m_hooks=new Vector();
  private Thread m_thread;

  public void addHook(File f,ISharedConfig config,byte type) {
    synchronized (m_hooks) {
      for (int i=0; i<m_hooks.size(); i++) {
        FileChangeSpec spec=(FileChangeSpec)m_hooks.elementAt(i);
        if (spec.config==config && spec.file.equals(f))
          return;
      }
      m_hooks.addElement(new FileChangeSpec(f,config));
    }
  }

  /**
   * Offers new contents of a shared file before the store writes it. No other server shares the
   * files, so it is always accepted: null, and the caller writes the file itself.
   */
  public String postUpdate(File f,String content,int type) {
    return(null);
  }

  public synchronized void startUpdateThread() {
    if (m_thread==null) {
      m_thread=new Thread(this,"MSS-SharedConfigUpdate");
      m_thread.setDaemon(true);
      m_thread.start();
    }
  }

  /**
   * Called while SETTINGS_LOCK is held, right after a store wrote f: the file's new state is
   * taken as seen, so the update thread does not reload the saving store.
   */
  void fileSaved(File f) {
    FileChangeSpec[] specs=getHooks();
    for (int i=0; i<specs.length; i++) {
      if (specs[i].file.equals(f))
        specs[i].seen();
    }
  }

  /**
   * The stores hooked on f, other than the one that saved it, reload.
   */
  void updateHooks(File f,ISharedConfig saver) {
    FileChangeSpec[] specs=getHooks();
    for (int i=0; i<specs.length; i++) {
      if (specs[i].file.equals(f) && specs[i].config!=saver)
        update(specs[i]);
    }
  }

  public void run() {
    while (true) {
      try {
        Thread.sleep(UPDATE_INTERVAL);
      }
      catch (InterruptedException e) {
        return;
      }
      FileChangeSpec[] specs=getHooks();
      for (int i=0; i<specs.length; i++) {
        boolean bChanged;
        // Not while a save is writing the file.
        synchronized (SETTINGS_LOCK) {
          bChanged=specs[i].seen();
        }
        if (bChanged)
          update(specs[i]);
      }
    }
  }

  private FileChangeSpec[] getHooks() {
    synchronized (m_hooks) {
      FileChangeSpec[] specs=new FileChangeSpec[m_hooks.size()];
      m_hooks.copyInto(specs);
      return(specs);
    }
  }

  private void update(FileChangeSpec spec) {
    try {
      spec.config.updateConfig();
    }
    catch (Throwable e) {
      Boot.appLog("SharedConfig.update "+spec.file+" exception:"+e);
    }
  }
}
