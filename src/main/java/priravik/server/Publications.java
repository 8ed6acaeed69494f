/*
 * Keeps an in-memory table of publication records keyed by publication id, read from a line-based
 * storage file and written back through the shared-config update path. load parses the file and,
 * when new publications are to be published, builds pages for records not yet marked as published
 * in INI. init does a one-time rewrite of applet HTML pages under three web directories, then
 * registers this object for the storage file with the shared config. Creating a publication from a
 * web request happens on a background thread: createPublicationFromWeb stores the request in
 * instance fields and starts a thread whose run calls doCreatePublicationFromWeb, and callers poll
 * isCreateComplete, getCreateError, getCreatePubId and getCreatePageFile for the outcome.
 */
package priravik.server;

import com.pelvetro.io.IO;
import com.pelvetro.util.MyVector;
import com.pelvetro.util.U;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Publications extends ISharedConfig implements Runnable
{
    /**
     * Shared by all instances; created lazily by republishNewPlugins and poked on each call that
     * finds publishing enabled.
     */
    private static RepublishPublicationsThread g_republishThread;
    private static final File PUBLICATIONS_FILE = new File(Boot.storageDir(), "publications.db");
    /**
     * Publication id string to Publication; load builds a new table and swaps it in rather than
     * editing this one in place.
     */
    private Hashtable m_publications = new Hashtable();

    /**
     * Cleared when a create starts and set in run's finally block, so it turns true even if the
     * create throws.
     */
    private boolean m_bCreateComplete;
    /**
     * Reset to null at each create start; set only when a save fails, so null after completion
     * does not by itself mean a page was built.
     */
    private String m_createError;
    /**
     * Request inputs handed from createPublicationFromWeb to the worker thread; they are read only
     * after the thread starts.
     */
    private KeyValueLine m_createKVL;
    private String m_createUrl;
    /**
     * Results of the last create; these are not cleared at a new start and keep the previous
     * create's values until overwritten.
     */
    private String m_createPubId;
    private File m_createPageFile;
    private boolean m_bAddRedirect;
    /**
     * Non-null while a create thread is running; createPublicationFromWeb refuses a new request
     * until run's finally clears it.
     */
    private Thread m_tCreate;
    /**
     * This field and the next four are passed into every Publication that createPublication
     * builds, so a later createPublication call reuses whatever the last web request left here.
     */
    private boolean m_bCopy = false;
    private String m_sFileSource;
    private boolean m_bConvert;
    private String m_sAppletConfig;
    /**
     * Holds the old page text when a copy is requested; captured before the old publication at the
     * same URL is deleted.
     */
    private String m_pubHtmlOld;

    public Publications()
    {
        // Loads in the constructor so the table is filled before init reads it.
        load();
    }

// ISharedConfig

    protected String getFileName()
    {
        return PUBLICATIONS_FILE.toString();
    }

    public void init()
    {
        // Runs the signed-applet rewrite at most once: the INI flag is set only after all three
        // directories have been processed, and a suspend flag can skip it.
        if(INI.isSuspendHtmlUpgrade() == false
           &&
           INI.isPublicationsUpgradedToSigned() == false
          )
        {
        int iUpdated = upgradeToSignedApplet(Boot.publishDir());
        Boot.appLog("Signed jar updater: updated "+iUpdated+" published files");
        int iNqcUpdated = upgradeToSignedApplet(Boot.nqcWWWDir());
        Boot.appLog("Signed jar updater: updated "+iNqcUpdated+" NQC files");  
        int iHbssUpdated = upgradeToSignedApplet(Boot.hbssWWWDir());
        Boot.appLog("Signed jar updater: updated "+iHbssUpdated+" HBSS files");  
        INI.setPublicationsUpgradedToSigned(true);
        }
        // On the first run with this flag off, every loaded publication is marked published, so
        // load will not rebuild pages for records that already existed.
        if(INI.isPublishNewPublications() == false)
        {
        Enumeration pubs = m_publications == null ? null : m_publications.elements();
        while(pubs != null && pubs.hasMoreElements())
        {
            Publication p = (Publication)pubs.nextElement();
            INI.setPublicationPublished(p.getPublicationId(), true);
        }
        INI.setPublishNewPublications(true);
        }
        Boot.getSharedConfig().addHook(PUBLICATIONS_FILE, this, FileChangeSpec.TYPE_ASCII);
    }

    /**
     * Returns true when the named page in the publish directory does not contain the text
     * "boot.lib" anywhere; the file bytes are decoded with the platform default charset.
     */
    public static boolean isApplet(String p_filename)
    {
        File f = new File(Boot.publishDir(), p_filename);
        byte[] _content = Util.readFile(f.toString());
        String content = _content == null ? null : new String(_content);
        if(content.indexOf("boot.lib") == -1)
        return true;
        return false;
    }

    /**
     * Finds the first testspecid param tag, strips quotes and the closing bracket, then takes
     * everything six characters past "value" (skipping "value="). Example: <param
     * name="testspecid" value="42"> becomes <param name=testspecid value=42 and then "42", giving
     * 42. A match at position 0, a missing tag or any parse failure leaves the default -2.
     */
    public static int getTestSpecIdFromFile(String p_filename)
    {
        int testSpecId = -2;
        File f = new File(Boot.publishDir(), p_filename);
        byte[] _content = Util.readFile(f.toString());
        String content = _content == null ? null : new String(_content);
        int i = content.indexOf("<param name=\"testspecid\"");
        int j = content.indexOf(">", i);
        if(i > 0 && j > 0)
        {
            String tag = content.substring(i,j);
            tag = U.replace(tag, "'", "");
            tag = U.replace(tag, "\"", "");
            tag = U.replace(tag, ">", "");
            i = tag.indexOf("value");
            try
            {
                tag = tag.substring(i+6);
                testSpecId = Integer.parseInt(tag);
            }
            catch(Exception _x)
            {
            }
        }
        return testSpecId;
    }

    /**
     * Same extraction as getTestSpecIdFromFile but for the config param, returning the raw text;
     * for <param name="config" value="abc"> the result is "abc". Returns null when no such tag
     * follows position 0.
     */
    public static String getAppletConfigFromFile(String p_filename)
    {
        String appletConfig = null;
        File f = new File(Boot.publishDir(), p_filename);
        byte[] _content = Util.readFile(f.toString());
        String content = _content == null ? null : new String(_content);
        int i = content.indexOf("<param name=\"config\"");
        int j = content.indexOf(">", i);
        if(i > 0 && j > 0)
        {
            String tag = content.substring(i,j);
            tag = U.replace(tag, "'", "");
            tag = U.replace(tag, "\"", "");
            tag = U.replace(tag, ">", "");
            i = tag.indexOf("value");

            appletConfig = tag.substring(i+6);
        }
        return appletConfig;
    }

    /**
     * Lists bare file names, not paths, directly in the publish directory whose names end in .htm
     * or .html; there is no recursion, and a null directory listing contributes no entries.
     */
    public static String[] listHtmlFiles()
    {
        String[] s = Boot.publishDir().list();
        MyVector v = new MyVector();
        if(s != null)
            for(int i = 0; i < s.length; i++)
            {
            String p_filename = s[i];
            if(p_filename.endsWith(".htm") || p_filename.endsWith(".html"))
                v.add(p_filename);
            }
        return U.sort(v.toStrings());
    }

    /**
     * Walks the directory tree recursively and returns how many times a page was rewritten; the
     * count goes up once per applet pass in which either update flag is set.
     */
    private static int upgradeToSignedApplet(File parent)
    {
        int iTotalUpdated = 0;
        String[] children = parent.list();
        if(children != null)
        for(int i = 0; i < children.length; i++)
        {
        String child = children[i];
        File f = new File(parent, child);
        // Anything that is not a directory, plus the "." and ".." names, is handled as a file
        // here; only .htm and .html names are processed, and every other directory is recursed
        // into in the else branch.
        if( child.equals(".")
            ||
            child.equals("..")
            ||
            f.isDirectory() == false
          )
        {
            if(child.endsWith(".htm") || child.endsWith(".html"))
            {
            Boot.appLog("upgradeToSignedApplet file="+f.toString());
            byte[] _html = Util.readFile(f.toString());
            String html = _html == null ? null : new String(_html);

            // Do all <applet>s

            boolean bUpdatedAppletArchive = false;
            boolean bUpdatedSandbox = false;
            // Handles one <applet> element per pass: iFrom starts at 0 and moves to that applet's
            // </applet> position, and a missing closing tag (-1) ends the loop.
            for(int iFrom = 0; iFrom >= 0 && html != null;)
            {
            int iApplet = html.indexOf("<applet", iFrom);
            // If "boot.lib" appears anywhere from iFrom onward, the rest of the file is left
            // unchanged, including any applets before that text.
            int iBootLib = html.indexOf("boot.lib", iFrom);
            if(iBootLib >= 0)
            {
                Boot.appLog("boot lib present in "+f.toString()+" break");
                break;
            }
            if(iApplet < 0)
                break;
            int iAppletGT = html.indexOf(">", iApplet);
            int iAppletEnd = iAppletGT+1;
            int iApplEnd = html.indexOf("</applet>", iAppletEnd); 
            int iArchive = html.indexOf("archive=\"", iApplet);
            // Nine is the length of archive=", so the scan starts at the first character of the
            // value and stops at its closing quote.
            int iArchiveQEnd = iArchive+9;
            while(iArchive > 0 && html.charAt(iArchiveQEnd) != '\"')
                iArchiveQEnd++;
            String sExistingArchive = iArchive > 0 ? html.substring(iArchive+9, iArchiveQEnd) : null;
            // Only archives that mention both marker substrings are rewritten; the permissions
            // param handling below also sits inside this branch, so an applet with any other
            // archive is left alone entirely.
            boolean bUpdate = 
                sExistingArchive != null
                &&
                sExistingArchive.contains("myspeed")
                &&
                sExistingArchive.contains("plugins");
            if(bUpdate)
            {
                String sNew = "/myspeed/myspeed_s_8.jar,/myspeed/plugins_s_8.jar";
                if(sNew.equals(sExistingArchive) == false)
                {
                // The archive value is replaced with the fixed pair, so positions after it shift;
                // the tag end and </applet> are searched again so the permission edits below use
                // current offsets.
                html = html.substring(0,iArchive+9)+sNew+html.substring(iArchiveQEnd);

                iAppletGT = html.indexOf(">", iApplet);
                iAppletEnd = iAppletGT+1;
                iApplEnd = html.indexOf("</applet>", iAppletEnd);

                if(iApplEnd > 0)
                    bUpdatedAppletArchive = true;
                }
    
            String sSandboxParam = "<param name=\"permissions\" value=\"sandbox\"></param>";
            String sAllPermsParam = "<param name=\"permissions\" value=\"all-permissions\"></param>";

            // Searches for the sandbox param only after the opening tag, and discards a match that
            // lies beyond this applet's closing tag.
            int iSandbox = html.indexOf(sSandboxParam, iAppletEnd);
            // If the sandbox param belongs to another applet (i.e. a param occurs outside of this <applet></applet>), ignore it
            if(iApplEnd > 0 && iSandbox > iApplEnd)
                iSandbox = -1;

            // Nothing is done when the applet has no closing tag or already carries the
            // all-permissions param.
            if(iApplEnd != -1 && html.substring(iAppletEnd, iApplEnd).contains(sAllPermsParam) == false)
            {
                if(iSandbox > 0)
                {
                    // change sandbox to all-perms
                    html = html.substring(0,iSandbox)+sAllPermsParam+html.substring(iSandbox+sSandboxParam.length());
                    bUpdatedSandbox = true;
                }
                else
                if(html.substring(iAppletEnd, iApplEnd).contains(sSandboxParam) == false)
                {
                    // insert the sandbox param after the <applet> tag
                    html = html.substring(0,iAppletEnd)+sSandboxParam+html.substring(iAppletEnd);
                    // Keeps iApplEnd on this applet's closing tag after the insert shifted it,
                    // since the loop resumes its search from that position.
                    iApplEnd += sSandboxParam.length();
                    bUpdatedSandbox = true;
                }
            }

            } // end if update

            // The whole page is written back, encoded with the platform default charset.
            if(bUpdatedAppletArchive || bUpdatedSandbox)
            {
                Util.writeFile(f.toString(),html.getBytes());
                iTotalUpdated++;
            }

            Boot.appLog("Signed applet updater: "+f+(bUpdatedAppletArchive ? ", updated <applet> archive" : "")+(bUpdatedSandbox ? ", added sandbox param" : "")+((bUpdatedAppletArchive == false && bUpdatedSandbox == false) ? " (no change)" : ""));

            // The next pass searches from this applet's closing tag, or the loop stops if none was
            // found.
            iFrom = iApplEnd;
            }
            }
        }
        else
            iTotalUpdated += upgradeToSignedApplet(f);
        }
        return iTotalUpdated;
    }

    /**
     * Reloads the table from the file, then triggers republishing; always reports success.
     */
    public boolean updateConfig()
    {
        load();
        republishNewPlugins();
        return true; // success
    }

    private static void republishNewPlugins()
    {
        // Does nothing until INI allows publishing new publications; otherwise the single shared
        // thread is created on first use and poked on every call.
        if(INI.isPublishNewPublications())
        {
        if(g_republishThread == null)
            g_republishThread = new RepublishPublicationsThread();
        g_republishThread.poke();
        }
    }

    public Publication createPublication(String url, String osi, int type)
    {
        // Gets a fresh id and takes its copy, source, convert, applet-config and old-HTML values
        // from the instance fields. The record is only added to the table, so the caller must save
        // to persist it.
        Publication p = new Publication(
            Util.makeNewId(),
            url,
            osi,
            type,
            m_bCopy,
            m_sFileSource,
            m_bConvert,
            m_sAppletConfig,
            m_pubHtmlOld);
        m_publications.put(p.getPublicationId(), p);
        return p;
    }

    /**
     * Returns deletePage's result; the entry is removed from the table whatever that result is,
     * and a null or unknown id returns false.
     */
    public boolean deletePublication(String pubId)
    {
        boolean bRet = false;
        Publication p = pubId == null ? null : (Publication)m_publications.get(pubId);
        if(p != null)
        {
            bRet = p.deletePage();
            m_publications.remove(pubId);
        }
        return bRet;
    }

    /**
     * Deletes every publication whose URL equals url exactly (case-sensitive); returns true when
     * nothing matches, otherwise the AND of each deletePublication result.
     */
    public boolean deletePublicationAtURL(String url)
    {
        boolean bRet = true;
        Enumeration en = m_publications.keys();
        while(en != null && en.hasMoreElements())
        {
            String pubId = (String)en.nextElement();
            Publication pub = (Publication)m_publications.get(pubId);
            String publicationUrl = pub.getUrl();
            if(publicationUrl != null)
            {
            if(publicationUrl.equals(url))
                bRet &= deletePublication(pubId);
            }
        }
        return bRet;
    }

    /**
     * Unlike deletePublicationAtURL, this match ignores case; returns the first match in table
     * enumeration order, or null.
     */
    public Publication getPublicationAtURL(String url)
    {
        Publication publication = null;
        Enumeration en = m_publications.elements();
        Publication pubs[] = new Publication[m_publications.size()];
        for(int i = 0; i < pubs.length; i++)
        {
            pubs[i] = (Publication)en.nextElement();
            String os = pubs[i].getUrl();
            if(os != null)
            {
            if(os.toLowerCase().equals(url.toLowerCase()))
                return pubs[i];
            }
        }
        return publication;
    }

    public Publication getPublication(String pubId)
    {
        return (Publication)m_publications.get(pubId);
    }

    /**
     * Snapshot array in Hashtable enumeration order, which is not sorted.
     */
    public Publication[] getPublications()
    {
        Enumeration en = m_publications.elements();
        Publication pubs[] = new Publication[m_publications.size()];
        for(int i = 0; i < pubs.length; i++)
            pubs[i] = (Publication)en.nextElement();
        return pubs;
    }

    /**
     * Keeps only RA-type publications bound to agentId; agentId must not be null because equals is
     * called on it.
     */
    public Publication[] getPublicationsForRA(String agentId)
    {
        Vector v = new Vector();
        Enumeration alp = m_publications.elements();
        while(alp.hasMoreElements())
        {
        Publication p = (Publication)alp.nextElement();
        if(    p != null
            && p.getType() == Publication.TYPE_RA
            && agentId.equals(p.getRAAgentId())
          )
            v.addElement(p);
        }
        return (Publication[])Util.renderVector(v, Publication.class);
    }

    public void load()
    {
        Hashtable tempMap = new Hashtable();
        BufferedReader r = null;
        try
        {
            r = new BufferedReader(new FileReader(PUBLICATIONS_FILE));
            String line;
            while((line = r.readLine()) != null)
            {
                if(line.startsWith("#"))
                    continue;
                // Only lines starting with "a=" are parsed; any other line is ignored, and a null
                // from fromString drops that line.
                if(line.startsWith("a="))
                {
                    Publication p = Publication.fromString(line.substring(2));
                    if(p != null)
                    {
                        tempMap.put(p.getPublicationId(), p);
                        if(INI.isPublishNewPublications())
                        if(INI.isPublicationPublished(p.getPublicationId()) == false)
                        {
                            // Page generation happens during load itself, once per record, the
                            // first argument saying whether the record has a URL; INI then marks
                            // the record published so later loads skip it.
                            p.createPage(p.getUrl() != null, null);
                            INI.setPublicationPublished(p.getPublicationId(), true);
                        }
                    }
                }
            }
        }
        catch(Exception _x)
        {
        }
        finally
        {
            // Any read error, including a missing file, is swallowed, and whatever was parsed
            // before it becomes the new table.
            try { r.close(); } catch(Exception _x) {} r=null;
        }
        m_publications = tempMap;
    }

    public String doSave()
    {
        StringBuffer sb = new StringBuffer();
        Publication[] pubs = getPublications();
        if(pubs != null)
        {
            // Sorting gives a stable line order; each record is written with the same "a=" prefix
            // that load expects, ending in CRLF.
            Util.sortMCSObject(pubs);
            for(int i = 0; pubs!=null && i < pubs.length; i++)
            {
            sb.append("a=").append(pubs[i].toString());
            sb.append("\r\n");
            }
        }
        FileWriter fw = null;
        String result = null;
        try
        {
            String content = sb.toString();
            // The content goes through the shared config first, and the local file is written only
            // when that returns null. The method returns null on success, that error string
            // otherwise, or "error:" plus the exception.
            String sError = Boot.getSharedConfig().postUpdate(PUBLICATIONS_FILE, content, FileChangeSpec.TYPE_ASCII);
            if(sError == null)
            {
                fw = new FileWriter(PUBLICATIONS_FILE);
                fw.write(content);
            }
            result = sError;
        }
        catch(Exception _x)
        {
            Boot.appLog("Publications.doSave exception:"+_x.getMessage());
            result = "error:"+_x;
        }
        finally
        {
            try { fw.close(); } catch(Exception _x) {} fw = null;
        }
        return result;
    }

// Runnable
    public void run()
    {
        // Worker body started by createPublicationFromWeb; it reads the request from instance
        // fields set before Thread.start, which makes them visible to this thread.
        m_bCreateComplete = false;
        try
        {
            doCreatePublicationFromWeb(m_createKVL, m_createUrl);
        }
        finally
        {
            m_bCreateComplete = true;
            m_tCreate = null;
        }
        return;
    }

    public synchronized boolean createPublicationFromWeb(
        KeyValueLine kvl, 
        String url,
        boolean bAddRedirect,
        boolean bCopy,
        String sFileSource,
        boolean bConvert,
        String sAppletConfig)
    {
        boolean bRet = false;
        // Synchronized so two requests cannot both see no running thread; returns false without
        // starting anything while a create is in progress.
        if(m_tCreate == null)
        {
            m_bCreateComplete = false;
            m_createError = null;
            m_tCreate = new Thread(this, "MCS-CreatePublication["+url+"]");
            m_createKVL = kvl;
            m_createUrl = url;
            m_bAddRedirect = bAddRedirect;
            m_bCopy = bCopy;
            m_sFileSource = sFileSource;
            m_bConvert = bConvert;
            m_sAppletConfig = sAppletConfig;
            m_tCreate.start();
            bRet = true;
        }
        return bRet;
    }

    public boolean isCreateComplete()
    {
        return m_bCreateComplete;
    }

    public String getCreateError()
    {
        return m_createError;
    }

    public String getCreatePubId()
    {
        return m_createPubId;
    }

    public File getCreatePageFile()
    {
        return m_createPageFile;
    }

    /**
     * Compares canonical paths with a trailing separator added to the base, so a sibling sharing a
     * prefix is rejected: base /www/hbss does not accept /www/hbss2/x.html, and "../" segments are
     * resolved before the check.
     */
    private static void checkWithin(File base, File f) throws IOException
    {
        String b = base.getCanonicalPath();
        if(b.endsWith(File.separator) == false)
            b = b + File.separator;
        if(f.getCanonicalPath().startsWith(b) == false)
            throw new IOException("target "+f+" is outside "+base);
    }

    /**
     * Reads the whole file into a String with the default charset; returns null and logs on any
     * error.
     */
    public String getPageFileContent(File fp)
    {
    String content = null;
    RandomAccessFile raf = null;
    try
    {
        raf = new RandomAccessFile(fp, "r");
        byte[] _content = new byte[(int)raf.length()];
        raf.readFully(_content);
        content = new String(_content);
    }
    catch(Exception _x)
    {
        Boot.appLog("Publications.getPageFileContent exception:"+_x.getMessage());
    }
    finally
    {
        try { raf.close(); } catch(Exception _x) {} raf = null;
    }
    return content;
    }

    private void doCreatePublicationFromWeb(KeyValueLine kvl, String url)
    {
        // -2 is the same "no test spec" default that getTestSpecIdFromFile uses.
        int testSpecId = (int)kvl.get("testspecid", -2L);
        String pubType = kvl.get("type", "-").toLowerCase();
        String outputFormat = kvl.get("technology", "absent").toLowerCase();
        boolean localFile;
        String osi;
        File fHtml = null;

        // The page name is lowercased with spaces turned into underscores, for example "My Page"
        // becomes "my_page"; it is also used as the copied HTML file name and the default applet
        // config.
        osi = kvl.get("pagename", "").toLowerCase().replace(' ','_');

        // The page is served locally unless servelocal is "no" in any case; a missing key counts
        // as local.
        localFile = ("no".equals(kvl.get("servelocal", "").toLowerCase()) == false);

        if(localFile)
        {
            if( m_bCopy == true )
            {
                // The existing page text is captured before deleting the old publication at this
                // URL, because that deletion may remove the page file.
                m_pubHtmlOld = getPageFileContent(new File(Boot.publishDir(), m_sFileSource));
            }

            // Existing publications at the same URL are removed so the new one replaces them.
            deletePublicationAtURL(url);
        }
        if("ra".equals(pubType))
        {
            Agents agents = Boot.getAgents(true);
            String yesPrompt = kvl.get("doprompt");
            String prompt = "yes".equals(yesPrompt) ? kvl.get("prompt", "") : null;
            // With doprompt "yes" the prompt text is used and fname is null; with "machinename" a
            // fixed marker replaces fname; otherwise the fname field is used.
            String fname = "yes".equals(yesPrompt) ? null : "machinename".equals(yesPrompt) ? "**machinename" : kvl.get("fname");

            // "list" gives a finite test; otherwise the test is continuous when contaddpause is
            // present and infinite when it is absent.
            int pageType = "list".equals(kvl.get("testtype")) ? AgentTest.TEST_TYPE_FINITE_TEST : AgentTest.TEST_TYPE_CONTINUOUS_TEST;
            if(pageType != AgentTest.TEST_TYPE_FINITE_TEST && kvl.get("contaddpause") == null)
            {
                pageType = AgentTest.TEST_TYPE_INFINITE_TEST;
            }
            boolean continuous = pageType != AgentTest.TEST_TYPE_FINITE_TEST;
            boolean installService = continuous ? "yes".equals(kvl.get("installservice")) : false;
            boolean runShutdown = false;
            if(continuous == false && "shutdown".equals(kvl.get("whenfinished")))
            {
                runShutdown = true;
            }
            int numTests = (int)kvl.get("numtests", 1L);
            // Minutes from contpause or listpause, default 60; converted to milliseconds below, so
            // 60 becomes 3,600,000.
            int delayMinutes = continuous 
                ? (int)kvl.get("contpause", 60L)
                : (int)kvl.get("listpause", 60L);
            String agentId = kvl.get("agentid");
            Agent agent = agentId == null ? null : agents.getAgent(agentId);

            // A missing or unknown agent id creates a new agent named after the page, or "Agent-"
            // plus a new id when the page name is empty.
            if(agent == null)
            {
                // create the agent
                if(osi == null || osi.length() == 0)
                    osi = "Agent-"+Util.makeNewId();
                agent = 
                    agents.createAgent(
                        osi,
                        null,
                        false,
                        installService,
                        15,
                        continuous);
                AgentTest at = agent.createTest(pageType, testSpecId);
                at.setNumTests(numTests);
                at.setDelay(delayMinutes*60000L);
                if(runShutdown)
                {
                    // A shutdown request adds a disconnect test after the main test, and only for
                    // finite tests.
                    agent.createTest(AgentTest.TEST_TYPE_DISCONNECT, 0);
                }

                SaveStatus ss = agents.save(null, null, null, 0L);
                // Status 2 means the agent save failed; the error is recorded and the result
                // fields are not updated.
                if(ss.status == 2)
                {
                    m_createError = "Could not create the agent on the mirror server";
                    return;
                }
            }
            else
            {
                // An existing agent supplies the test spec from its first test (0 if it has none)
                // and its own friendly name.
                testSpecId = 0;
                try { testSpecId = agent.getTests()[0].getTestSpecId(); } catch(Exception _x) {}
                osi = agent.getFriendlyName();
            }

            // The URL is recorded only for locally served pages.
            Publication p = createPublication(localFile ? url : null, osi, Publication.TYPE_RA);
            p.setTestSpecId(testSpecId);
            p.setRAAgentId(agent.getAgentId());
            p.setRASIDPrompt("yes".equals(yesPrompt), "yes".equals(yesPrompt) ? prompt : fname);

            // save() is aysnch - need to wait for it to complete before createPage()
            SaveStatus ss = save(null, "", "");
            while(ss != null && ss.status == 0)
            {
            try { Thread.sleep(50); } catch(Exception _x) {}
            }
            // Status 2 is the save failure case; the publication then stays in the table without a
            // page.
            if(ss.status == 2)
            {
                m_createError = "Could not save the publication to the mirror server";
                return;
            }

            String pubId = p.getPublicationId();
            // The page is built only after the save, and its file is reported only when served
            // locally.
            p.createPage(localFile, outputFormat);
            if(localFile)
                fHtml = p.getPageFile();
            m_createPubId = pubId;
            m_createPageFile = fHtml;
        } // end type = ra
        else // not ra
        {
            String appletConfig = kvl.get("appletconfig");
            Publication p = createPublication(localFile ? url : null, osi, Publication.TYPE_APPLET);
            p.setTestSpecId(testSpecId);
            String pubId = p.getPublicationId();
            p.clearAppletTemplates();
            // No explicit applet config means template mode: the config is generated and named
            // after the page.
            if(appletConfig == null)
            {
                // using template
                p.setCreateAppletConfig(true);
                p.setAppletConfig(osi);

                // Two passes over the keys: the first counts template keys, and the second fills
                // an array with each key's numeric suffix, using -1 when the suffix does not
                // parse.
                Enumeration ien = kvl.keys();
                int templateCount = 0;
                while(ien.hasMoreElements())
                {
                    String p_key = (String)ien.nextElement();
                    if(p_key.startsWith("template"))
                        templateCount++;
                }
                int[] templateNums = new int[templateCount];
                int t = 0;
                ien = kvl.keys();
                while(ien.hasMoreElements())
                {
                    String p_key = (String)ien.nextElement();
                    if(p_key.startsWith("template"))
                    {
                        int i = -1;
                        try{i=Integer.parseInt(p_key.substring(8));}catch(Exception _x){}
                        templateNums[t] = i;
                        t++;
                    }
                }
                // Sorting applies templates in suffix order; for keys template2, template0 and
                // templatex the array is [-1, 0, 2], so template0's value is added and then
                // template2's. Entries of -1 and tags unknown to the publish templates are
                // skipped.
                Arrays.sort(templateNums);
                for(int i=0; i < templateCount; i++)
                {
                    String t_template = "template";
                    String s_tag = kvl.get(t_template+templateNums[i]);
                    if(templateNums[i] >= 0 && Boot.getPublishTemplates().getPublishTemplate(s_tag) != null)
                        p.addAppletTemplate(s_tag);
                }
            } // end template
            else
            {
                // With an explicit config only template0 is added, and it is not checked against
                // the publish templates.
                p.setAppletConfig(appletConfig);
                p.setCreateAppletConfig(false);

                String tag = kvl.get("template0");
                if(tag != null)
                    p.addAppletTemplate(tag);
            }
            // save() is aysnch - need to wait for it to complete before createPage()
            SaveStatus ss = save(null, "", "");
            while(ss != null && ss.status == 0)
            {
            try { Thread.sleep(50); } catch(Exception _x) {}
            }
            if(ss.status == 2)
            {
                m_createError = "Could not save the publication to the mirror server";
                return;
            }
            // If page creation fails, it is only logged; no files are copied, but the publication
            // id is still recorded below.
            if(p.createPage(localFile, outputFormat) == false)
                Boot.appLog("doCreatePublicationFromWeb createPage failed");
            else
                if(localFile)
                {
                    fHtml = p.getPageFile();

                    // also copy the *.bin jar to the HBSS public dir
                    String bHBSS = kvl.get("publishhbss", null);
                    String sHbssDir = kvl.get("hbssdir", null);
                    String sHbssNewDir = kvl.get("publishhbssnewdirname", null);

                    // also copy the *.bin jar to the NQC public dir
                    String bNQC = kvl.get("publishnqc", null);
                    String sNqcDir = kvl.get("nqcdir", null);
                    String sNqcNewDir = kvl.get("publishnqcnewdirname", null);
                    String wwwHBSSDir = null;
                    String wwwNqcDir = null;
                    // Copies happen only when publishhbss is "yes" and a directory is given; "new"
                    // with a non-empty new name uses that name, and any other value is used
                    // directly as the subdirectory.
                    if(bHBSS != null && bHBSS.equals("yes") && sHbssDir != null)
                    {
                        if(sHbssNewDir != null && sHbssNewDir.length() > 0 && sHbssDir.equals("new"))
                            wwwHBSSDir = Boot.hbssWWWDir()+IO.sep+sHbssNewDir;
                        else
                            wwwHBSSDir = Boot.hbssWWWDir()+IO.sep+sHbssDir;
                        // copy the .html
                        try
                        {
                        File htmlTarget = new File(wwwHBSSDir, osi+".html");
                        // Both the HTML and bin targets must resolve inside the HBSS base, so a
                        // name such as "../x" throws and is logged.
                        checkWithin(Boot.hbssWWWDir(), htmlTarget);
                        IO.mkdirs(htmlTarget);
                        // An empty or missing source (File.length gives 0 for both) is logged and
                        // not copied.
                        if( fHtml.length() == 0 )
                        {
                            Boot.appLog("doCreatePublicationFromWeb hbss source html file "+fHtml.toString()+" empty");   
                        }
                        else
                        {
                            IO.copyFileUsingFileStreams(fHtml, htmlTarget);
                        }
                        // copy the .bin
                        File binSource = new File(Boot.wwwDir(), p.getAppletConfig()+".bin");
                        File binTarget = new File(wwwHBSSDir, p.getAppletConfig()+".bin");
                        checkWithin(Boot.hbssWWWDir(), binTarget);
                        if( binSource.length() == 0 )
                        {
                            Boot.appLog("doCreatePublicationFromWeb hbss source bin file "+binSource.toString()+" empty");   
                        }
                        else
                        {
                            IO.copyFileUsingFileStreams(binSource, binTarget);
                        }
                        }
                        catch(Exception _x)
                        {
                            Boot.appLog("doCreatePublicationFromWeb hbss copy exception:"+_x.getMessage());
                        }
                    }
                    // Same copy steps as the HBSS branch, against the NQC base; a failure in one
                    // branch does not stop the other.
                    if(bNQC != null && bNQC.equals("yes") && sNqcDir != null)
                    {
                        if(sNqcNewDir != null && sNqcNewDir.length() > 0 && sNqcDir.equals("new"))
                            wwwNqcDir = Boot.nqcWWWDir()+IO.sep+sNqcNewDir;
                        else
                            wwwNqcDir = Boot.nqcWWWDir()+IO.sep+sNqcDir;
                        // copy the .html
                        try
                        {
                        File htmlTarget = new File(wwwNqcDir, osi+".html");
                        checkWithin(Boot.nqcWWWDir(), htmlTarget);
                        IO.mkdirs(htmlTarget);
                        if( fHtml.length() == 0 )
                        {
                            Boot.appLog("doCreatePublicationFromWeb nqc source html file "+fHtml.toString()+" empty");   
                        }
                        else
                        {
                            IO.copyFileUsingFileStreams(fHtml, htmlTarget);
                        }
                        // copy the .bin
                        File binSource = new File(Boot.wwwDir(), p.getAppletConfig()+".bin");
                        File binTarget = new File(wwwNqcDir, p.getAppletConfig()+".bin");
                        checkWithin(Boot.nqcWWWDir(), binTarget);
                        if( binSource.length() == 0 )
                        {
                            Boot.appLog("doCreatePublicationFromWeb nqc source bin file "+binSource.toString()+" empty");   
                        }
                        else
                        {
                            IO.copyFileUsingFileStreams(binSource, binTarget);
                        }
                        }
                        catch(Exception _x)
                        {
                            Boot.appLog("doCreatePublicationFromWeb nqc copy exception:"+_x.getMessage());
                        }
                    }
                }
            m_createPubId = pubId;
            m_createPageFile = fHtml;
        } // end not ra
        if(localFile)
        {
        // The root-page redirect is set and saved only for locally served pages with a URL, when
        // the request asked for it.
        if(m_bAddRedirect && url != null)
        {
            // add a redirection from "/" to this publication file
            GlobalSettings gs = Boot.getGlobalSettings(true);
            gs.setRootPageRedirect(url);
            gs.save(null, null, null);
        }
        }
    }
}
