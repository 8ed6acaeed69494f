package priravik.server;

import java.io.File;

/**
 * A DictionaryFile shared through SharedConfig (the master file's node, testTo, ISP and session
 * names). Keys start at 1, so a key of 0 or below means "not found".
 */
public class SharedDictionaryFile extends ISharedConfig {

    /** Held by callers around addEntry and save. */
    Object m_dicWriteLock = new Object();

    private byte m_type;
    private File m_file;
    private DictionaryFile m_dict;

    public SharedDictionaryFile(byte type, File file) {
        m_type = type;
        m_file = file;
        m_dict = new DictionaryFile(file);
        Boot.getSharedConfig().addHook(m_file, this, m_type);
    }

    protected String getFileName() {
        return m_file.toString();
    }

    public int getKeyFor(String sName) {
        return m_dict.getKeyFor(sName);
    }

    public String getValue(int nKey) {
        return m_dict.getValue(nKey);
    }

    public int addEntry(String sName) {
        return m_dict.addEntry(sName);
    }

    protected String doSave() {
        String result = Boot.getSharedConfig().postUpdate(m_file, m_dict.getContents(), m_type);
        if (result != null)
            return result;
        return m_dict.save() ? null : "error: cannot write " + m_file;
    }

    public boolean updateConfig() {
        m_dict.load();
        return true;
    }
}
