package priravik.server;

import com.pelvetro.io.IO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * A file of names, each with a number: one "key=name" line per entry, UTF-8. New entries get the
 * highest key plus one, starting at 1; the keys of a file never change.
 */
public class DictionaryFile {

    private File m_file;
    private Hashtable m_keys;   // name -> Integer
    private Hashtable m_values; // Integer -> name
    private int m_nMaxKey;

    public DictionaryFile(File file) {
        m_file = file;
        load();
    }

    /** (Re)reads the file; a missing file gives an empty dictionary. */
    public synchronized void load() {
        m_keys = new Hashtable();
        m_values = new Hashtable();
        m_nMaxKey = 0;
        byte[] ab = IO.readFile(m_file.toString());
        String[] lines = ab == null ? new String[0] : new String(ab, StandardCharsets.UTF_8).split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            int n = lines[i].indexOf('=');
            try {
                put(Integer.parseInt(lines[i].substring(0, n)), lines[i].substring(n + 1));
            }
            catch (Exception e) {}
        }
    }

    private void put(int nKey, String sName) {
        m_keys.put(sName, Integer.valueOf(nKey));
        m_values.put(Integer.valueOf(nKey), sName);
        m_nMaxKey = Math.max(m_nMaxKey, nKey);
    }

    /** The key of a name, or -1 if it is not in the dictionary. */
    public synchronized int getKeyFor(String sName) {
        Integer n = sName == null ? null : (Integer) m_keys.get(sName);
        return n == null ? -1 : n.intValue();
    }

    /** The name of a key, or null if unknown. */
    public synchronized String getValue(int nKey) {
        return (String) m_values.get(Integer.valueOf(nKey));
    }

    /** Adds a name (in memory; save() writes it) and returns its key; a known name keeps its key. */
    public synchronized int addEntry(String sName) {
        int n = getKeyFor(sName);
        if (n < 0) {
            n = m_nMaxKey + 1;
            put(n, sName);
        }
        return n;
    }

    /** The file contents: one "key=name" line per entry, in key order. */
    public synchronized String getContents() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i <= m_nMaxKey; i++) {
            String s = (String) m_values.get(Integer.valueOf(i));
            if (s != null)
                sb.append(i).append('=').append(s).append('\n');
        }
        return sb.toString();
    }

    /** Writes the dictionary to its file; false on error. */
    public boolean save() {
        return IO.writeFile(m_file.toString(), getContents().getBytes(StandardCharsets.UTF_8));
    }
}
