package priravik.server;

import java.io.File;

/**
 * Base of the settings stores that are kept in a file and watched through SharedConfig (ACL,
 * Users, Agents, GlobalSettings, ...). A store registers its file in init() with
 * SharedConfig.addHook; editors work on a copy from doClone() and call save(), after which the
 * hooked live store reloads through updateConfig().
 */
public abstract class ISharedConfig {
  private SharedConfigCloneParams m_cloneParams;

  /**
   * The file this store is kept in, or null if it has none.
   */
  protected String getFileName() {
    return(null);
  }

  /**
   * Reloads the store after its file changed. Returns true once done.
   */
  public boolean updateConfig() {
    return(true);
  }

  /**
   * Writes the store. Returns null when saved, otherwise the error text.
   */
  protected String doSave() {
    return(null);
  }

  /**
   * Once set, doClone() builds the copy through the store's (SharedConfigCloneParams) constructor.
   */
  public void setCloneParams(SharedConfigCloneParams params) {
    m_cloneParams=params;
  }

  /**
   * A new store of the same class, read afresh from its file: through the
   * (SharedConfigCloneParams) constructor when clone parameters were set, otherwise through the
   * no-argument constructor. Null if it cannot be built.
   */
  public Object doClone() {
    try {
      if (m_cloneParams!=null)
        return(getClass().getDeclaredConstructor(SharedConfigCloneParams.class).newInstance(m_cloneParams));
      return(getClass().getDeclaredConstructor().newInstance());
    }
    catch (Exception e) {
      Boot.appLog("ISharedConfig.doClone "+getClass().getName()+" exception:"+e);
      return(null);
    }
  }

  /**
   * Saves in the background and returns at once. The status is 0 while the save runs, then 1
   * when saved or 2 when it failed. The caller and the two texts only go into the failure log.
   */
  public SaveStatus save(Object caller,String s1,String s2) {
    return(startSave(caller,s1,s2).m_ss);
  }

  /**
   * As save(caller, s1, s2), then waits up to lWaitMs for the save to end; 0 waits until it ends.
   */
  public SaveStatus save(Object caller,String s1,String s2,long lWaitMs) {
    SaveThread t=startSave(caller,s1,s2);
    try {
      t.join(Math.max(0L,lWaitMs));
    }
    catch (InterruptedException e) {
    }
    return(t.m_ss);
  }

  /**
   * Saves each store in turn and returns once all are done: status 1 if all saved, else 2.
   */
  public static SaveStatus save(ISharedConfig[] configs,Object caller,String s1,String s2) {
    SaveStatus ss=new SaveStatus();
    int nStatus=1;
    for (int i=0; configs!=null && i<configs.length; i++) {
      if (configs[i].saveNow(caller,s1,s2)!=1)
        nStatus=2;
    }
    ss.status=nStatus;
    return(ss);
  }

  private SaveThread startSave(Object caller,String s1,String s2) {
    SaveThread t=new SaveThread(caller,s1,s2);
    t.start();
    return(t);
  }

  /**
   * Runs doSave (one save at a time across all stores) and, once saved, lets the other stores
   * hooked on the same file reload. Returns 1 saved, 2 failed.
   */
  private int saveNow(Object caller,String s1,String s2) {
    SharedConfig sc=Boot.getSharedConfig();
    File f=(getFileName()==null ? null : new File(getFileName()));
    String sError;
    try {
      synchronized (SharedConfig.SETTINGS_LOCK) {
        sError=doSave();
        if (sError==null && sc!=null && f!=null)
          sc.fileSaved(f);
      }
    }
    catch (Throwable e) {
      sError="error:"+e;
    }
    if (sError!=null) {
      Boot.appLog("ISharedConfig.save "+getClass().getName()+" failed ("+caller+","+s1+","+s2+"): "+sError);
      return(2);
    }
    if (sc!=null && f!=null)
      sc.updateHooks(f,this);
    return(1);
  }

  private class SaveThread extends Thread {
    final SaveStatus m_ss=new SaveStatus();
    private final Object m_caller;
    private final String m_s1,m_s2;

    SaveThread(Object caller,String s1,String s2) {
      super("MSS-Save-"+ISharedConfig.this.getClass().getName());
      m_caller=caller;
      m_s1=s1;
      m_s2=s2;
    }

    public void run() {
      m_ss.status=saveNow(m_caller,m_s1,m_s2);
    }
  }
}
