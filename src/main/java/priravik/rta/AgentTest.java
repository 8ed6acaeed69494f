/*
 * Turns a test description sent by the server into a runnable test, and runs it on its own thread.
 * fromString parses a pipe-delimited "v2" record into target, password, timing, report destination
 * and a list of AgentTestItem plugins. start launches run, which loops by test type and calls
 * runTest for each pass. runTest checks the licence and the target's password, drives each plugin
 * item while it reports progress, and sends results or errors through doReportMSS. setTest lets a
 * running instance adopt a newly received description without restarting. Continuous runs share
 * the Agent's lock with other tests, so that only one of them runs at a time.
 */
package priravik.rta;

import com.pelvetro.util.U;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import priravik.server.Util;

public class AgentTest implements Runnable {
   
    /**
     * Type codes read from the second header field and used by run: continuous and infinite tests
     * loop until stopped, finite tests run m_nTests times, and a disconnect record is returned
     * after its id and type are parsed.
     */
    public static final int TEST_TYPE_CONTINUOUS_TEST = 1;
    public static final int TEST_TYPE_FINITE_TEST = 2;
    public static final int TEST_TYPE_DISCONNECT = 3;
    public static final int TEST_TYPE_DELAY = 4;
    public static final int TEST_TYPE_INFINITE_TEST = 5;

    /**
     * Sentinel values for m_dburl. THISSERVER posts reports to Boot.getServerAddress() with an
     * "rta.<instance>" sid. TESTSERVER posts them to the test's target host and port. Any other
     * value is used as the report host verbatim.
     */
    public static final String DB_SEND_THISSERVER = "**thisserver";
    public static final String DB_SEND_TESTSERVER = "**testserver";

    private String m_id;
    private String m_serverAddress;
    private int m_serverPort;
    private String m_targetId;
    /**
     * True when the server field was "-" or empty, so the test targets this agent's own server.
     * runTest then skips the password check, and reports omit the default testto.
     */
    private boolean m_bTestHome;
    private String m_dburl = DB_SEND_THISSERVER;
    private String m_pass;
    /**
     * Interval in milliseconds. For continuous tests it is the period that runs align to, and for
     * finite tests it is the pause between runs.
     */
    private long m_lDelay;
    /**
     * Number of runs for a finite test.
     */
    private int m_nTests;
    private int m_nTestType;
    private int m_nPrio = 5;
    private boolean m_bTestEnvironment;

    private Agent m_ag;
    private Thread m_thread;
    /**
     * m_bRun asks the thread to keep going, while m_bRunning reports that run has not yet exited.
     * stop clears the first and waits on the second.
     */
    private volatile boolean m_bRun, m_bRunning;
    private int m_nTestSpecId;
    private String m_serverName;

    private AgentTestItem m_tests[];
    /**
     * Test id issued by the report server for the current pass. It is zeroed at the start of
     * runTest and set from the first waited-for report's response.
     */
    private long m_lTestId;
    /**
     * Console text for the current pass, beginning with the environment description. It is only
     * created when a console listener exists.
     */
    private StringBuffer m_console;

    /**
     * Returns null for a record that is not v2, has no plugin items, or fails to parse. A trailing
     * "|" is appended so the last field also ends in a delimiter, and the tokenizer returns
     * delimiters so that empty fields can be seen.
     */
    public static AgentTest fromString(Agent ag, String sTest) {
        try {
            AgentTest t = new AgentTest(ag);
            sTest = sTest + "|";
            StringTokenizer st = new StringTokenizer(sTest, "|", true);

            String sFirstToken = nextToken(st);
            if (!"v2".equals(sFirstToken))
                return null;

            // The count of header fields that follow it. It is decremented as each field is read,
            // so records with extra trailing header fields still line up with the plugin list, and
            // shorter records without the optional fields still parse.
            int nParts = Integer.parseInt(nextToken(st));
            nParts--;
            t.m_id = nextToken(st);

            nParts--;
            t.m_nTestType = Integer.parseInt(nextToken(st));

            if (t.m_nTestType == TEST_TYPE_DISCONNECT)
                return t;

            nParts--;
            String sServer = nextToken(st);
            if (sServer == null || "-".equals(sServer))
                t.m_bTestHome = true;

            if ("-".equals(sServer))
                sServer = Boot.getServerAddress();

            // check port
            int nPort = 80;
            if (sServer.toLowerCase().startsWith("https://"))
                nPort = 443;
            if (sServer.indexOf("://") > 0)
                sServer = sServer.substring(sServer.indexOf("://") + 3);
            int nColon = sServer.indexOf(":");
            if (nColon > 0) {
                nPort = Integer.parseInt(sServer.substring(nColon + 1));
                sServer = sServer.substring(0, nColon);
            }

            t.m_serverAddress = sServer;
            t.m_serverPort = nPort;

            nParts--;
            // The password field is base64 encoded, and a decoded value of "-" means the test has
            // no password.
            String sPass = U.base64Decode(nextToken(st));
            if ("-".equals(sPass))
                sPass = null;

            t.m_pass = sPass;
                        
            nParts--;
            t.m_lDelay = Long.parseLong(nextToken(st));
                        
            nParts--;
            t.m_nTests = Integer.parseInt(nextToken(st));
                        
            nParts--;
            String sDBURL = nextToken(st);
            if ("-".equals(sDBURL))
                sDBURL = DB_SEND_TESTSERVER;
                        
            t.m_dburl = sDBURL;

            nParts--;
            String sReportEnvironment = nextToken(st);
            t.m_bTestEnvironment = "y".equals(sReportEnvironment);

            nParts--;
            U.base64Decode(nextToken(st));

            nParts--;
            t.m_nTestSpecId = Integer.parseInt(nextToken(st));

            // An optional priority field. When it does not parse as a number, the default of 5
            // stays and nParts is not decremented.
            try {
                t.m_nPrio = Integer.parseInt(nextToken(st));
                nParts--;
            }
            catch (Exception e) {
            }

            // A target id is only read when the header count says one more field remains.
            if (nParts > 0) {
                nParts--;
                String sTargetId = U.base64Decode(nextToken(st));
                if ("-".equals(sTargetId))
                    sTargetId = null;
                t.m_targetId = sTargetId;
            }

            // skip any remaining parts
            for (int i = 0; i < nParts; i++)
                nextToken(st);

            Vector v = new Vector();
            // Each plugin item is three fields: name, enabled flag and options. Every nextToken
            // consumes a value and its delimiter, so a full triple needs six tokens. It needs five
            // when the options field is empty, as in "ping|y||" giving ping, |, y, |, |. Fewer
            // than five means the record is exhausted.
            while (st.countTokens() >= 5) {
                String sPluginName = nextToken(st);
                boolean enabled = "y".equals(nextToken(st));
                String opts = nextToken(st);
                v.addElement(new AgentTestItem(sPluginName, enabled, opts, t));
            }

            t.m_tests = (AgentTestItem[]) U.renderVector(v, AgentTestItem.class);
            if (t.m_tests == null || t.m_tests.length == 0)
                t = null;
            return t;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads one field. A "|" token means the field was empty, so "" is returned and nothing more
     * is consumed. Otherwise the delimiter after the value is also consumed, so the next call
     * starts on the following field.
     */
    private static String nextToken(StringTokenizer st) {
        String s = st.nextToken();
        if (s.equals("|"))
            return "";
        if (st.hasMoreTokens())
            st.nextToken();
        return s;
    }

    private AgentTest(Agent ag) {
        m_ag = ag;
    }

    public String getId() {
        return m_id;
    }

    public String getInstanceId() {
        return Boot.getInstanceId();
    }

    public int getTestSpecId() {
        return m_nTestSpecId;
    }

    public String getDBURL() {
        // An unset report destination counts as reporting to this server.
        return m_dburl==null ? DB_SEND_THISSERVER : m_dburl;
    }

    public int getTestType() {
        return m_nTestType;
    }

    public int getPrio() {
        return m_nPrio;
    }

    public long getDelay() {
        return m_lDelay;
    }

    public String getServerOption(String key) {
        Hashtable hash = Boot.getServerOptions();
        return hash==null ? null : (String)hash.get(key);
    }

    public String getServerSoftwareName() {
        return m_serverName;
    }

    public String getTargetHost() {
        return m_serverAddress;
    }

    public int getTargetHTTPPort() {
        return m_serverPort;
    }

    /**
     * Adopts a freshly parsed description in place of this running one, and rebinds its plugin
     * items to this instance. The delay and type are only replaced when they differ. In that case
     * the thread is interrupted, so a continuous wait ends early and the next run time is
     * recomputed with the new interval.
     */
    public void setTest(AgentTest test) {
        m_serverAddress = test.m_serverAddress;
        m_serverPort = test.m_serverPort;
        m_bTestHome = test.m_bTestHome;
        m_nPrio = test.m_nPrio;
        m_targetId = test.m_targetId;
        m_pass = test.m_pass;
        m_id = test.m_id;
        m_dburl = test.m_dburl;
        m_bTestEnvironment = test.m_bTestEnvironment;
        m_nTests = test.m_nTests;
        m_nTestSpecId = test.m_nTestSpecId;
        m_tests = test.m_tests;
        for (int i=0; i<m_tests.length; i++) {
            m_tests[i].setAgentTest(this);
        }

        boolean bRestart = false;
        // only restart if interval is different
        if (test.m_lDelay != m_lDelay || m_nTestType != test.m_nTestType) {
            m_lDelay = test.m_lDelay;
            m_nTestType = test.m_nTestType;
            // delay has changed so wake up the test thread to pick it up
            if (m_thread != null)
                m_thread.interrupt();
        }
    }

    // compares two AgentTests for equivalence
    public boolean equals(AgentTest t) {
        // Two tests are equivalent when every parsed field matches. Plugin item arrays are
        // compared element by element.
        return
            eq(m_tests, t.m_tests)
            && eq(m_serverAddress, t.m_serverAddress)
            && m_serverPort == t.m_serverPort
            && m_bTestHome == t.m_bTestHome
            && m_nPrio == t.m_nPrio
            && eq(m_targetId, t.m_targetId)
            && eq(m_pass, t.m_pass)
            && eq(m_dburl, t.m_dburl)
            && eq(m_id, t.m_id)
            && m_lDelay == t.m_lDelay
            && m_bTestEnvironment == t.m_bTestEnvironment
            && m_nTests == t.m_nTests
            && m_nTestSpecId == t.m_nTestSpecId
            && m_nTestType == t.m_nTestType
        ;
    }

    private static boolean eq(String s1, String s2) {
        return s1==null ? s2==null : s1.equals(s2);
    }

    /**
     * Arrays are equal only if both are null, or if they have the same length and pairwise-equal
     * items in the same order.
     */
    private static boolean eq(AgentTestItem[] t1, AgentTestItem[] t2) {
        if (t1==null || t2==null) {
            if (t1 == t2) return true;
            return false;
        }

        if (t1.length != t2.length)
            return false;

        for (int i=0; i<t1.length; i++)
            if (!t1[i].equals(t2[i]))
                return false;

        return true;
    }


    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (m_tests == null)
            sb.append("null");
        else
            for (int i=0; m_tests!=null && i<m_tests.length; i++) {
                if (sb.length() > 0) sb.append("+");
                sb.append(m_tests[i].getPluginName());
            }
        // Delay is shown in whole minutes through integer division, so 90000 ms prints as 1 min.
        return m_id + " (specid="+m_nTestSpecId+", type="+m_nTestType+", prio="+m_nPrio+", tests="+m_nTests+", target="+(m_bTestHome ? "Home" : m_serverAddress)+", delay=" + (m_lDelay / 60000) + " mins"+", plugins="+sb.toString()+")";
    }

    
    /**
     * Only starts a thread when none exists. m_bRunning is set before the thread starts, so
     * isRunning is true at once.
     */
    public void start() {
        if (m_thread == null) {
            m_bRun = true;
            m_bRunning = true;
            m_thread = new Thread(this, "MSSRTA-AgentTestThread(spec="+m_nTestSpecId+",type="+m_nTestType+")");
            m_thread.start();
        }
    }

    /**
     * Clears m_bRun and interrupts any sleep, then busy-waits up to 8 seconds for run's finally
     * block to clear m_bRunning. Only then is the thread halted outright and dropped, which lets
     * start create a new one.
     */
    public void stop() {
        if (m_thread != null) {
            m_bRun = false;
            // wake up the test if it is sleeping between intervals
            m_thread.interrupt();

            // wait up to 8 seconds for test to complete
            long lStart = System.currentTimeMillis();
            while (System.currentTimeMillis() < lStart + 8000 && m_bRunning) {
            }

            Thread t;
            if ((t = m_thread) != null) {
                try {
                    t.stop();
                }
                catch (Exception e) {
                }
                m_thread = null;
            }

            m_bRunning = false;
        }
    }

    public boolean isRunning() {
        return m_bRunning;
    }

    /**
     * Runs one pass of every plugin item, and reports each result or error to the report server.
     * Every outcome ends in either doReportMSS or setError.
     */
    private void runTest() {
        m_lTestId = 0; // reset on new test

        Console consoleListener = Boot.getConsoleListener();
        if (consoleListener != null) {
            resetConsole();
            consoleListener.addLog(m_console);
        }

        try {
            // An unlicensed server reports an error and returns before any connection is made. The
            // finally block still detaches the console.
            if (Boot.isUnlicensed()) {
                Boot.appLog("Not performing test: " + toString() + " (server not licensed)", 0x645, 10L);
                setError(new ErrorCode(16777223, "Test could not be run - server is not licensed (are your CAT licenses used up?)"), null);
                return;
            }

            // Refreshes the server options that getEnvironmentDescription and getServerOption
            // read. Its result is not checked, so the previous options stay in use if the fetch
            // fails.
            updateServerOptions();

            String sHashPass, sHashServerPass;
            boolean bPass = false;
            boolean bServerNotFound = false;

            if (m_bTestHome)
                bPass = true; // server connecting to self - no need for password
            else {
                // The hash of the local password compared with the target's. A null password is
                // hashed as the text "null".
                sHashPass = U.sha(""+m_pass);
                sHashServerPass = null;
                bServerNotFound = false;

                String sUrl = "http://" + m_serverAddress + ":" + m_serverPort + Boot.webDir() + "/PriraVik/rtapass";

                // connect to server and get password hash
                try {
                    URL url = new URL(sUrl);
                    URLConnection urlConnection = null;
                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setRequestProperty("User-Agent", "Mozilla/4.0");
                    DataInputStream dis = new DataInputStream(connection.getInputStream());
                    // Only the first token of the first response line is kept, so surrounding
                    // whitespace and line endings do not affect the match. A missing line makes
                    // the tokenizer throw, so an empty response is treated the same as an
                    // unreachable server.
                    sHashServerPass = dis.readLine();
                    StringTokenizer st = new StringTokenizer(sHashServerPass, "\r\n ");
                    Boot.appLog("runTest sHashServerPass="+(sHashServerPass==null?"empty":"received"));
                    sHashServerPass = st.countTokens()<1 ? "" : st.nextToken();
                }
                catch (Exception e) {
                    bServerNotFound = true;
                }

                // A blank hash from the server is accepted as well, so a target that sends back an
                // empty first line lets any password through.
                if (sHashPass.equals(sHashServerPass) || (sHashServerPass != null && sHashServerPass.trim().equals("")))
                    bPass = true;
            }

            // The order of the checks matters. A reachable server that returned a different hash
            // is reported as a rejected password, and a connection failure is reported as cannot
            // connect.
            if (bPass) {
                // password is ok, run test 

                // construct detail for environment if needed
                String sEnv = m_bTestEnvironment ? "&detail.env=" + URLEncoder.encode(getEnvironmentDescription()) : "";

                for (int i=0; i<m_tests.length; i++) {
                    RTAPlugin rtaPlugin = m_tests[i].getPlugin();
                    String sAppletTicket = m_tests[i].getAppletTicket();

                    if (rtaPlugin != null) {
                        Boot.setCurrentTask("Performing " + rtaPlugin.getTestName() + "...");
                        int nReRun = 0;

                        // The first pass runs doTest(0). After each pass, doMore(nReRun+1) decides
                        // whether the same item runs again with the next rerun index, or whether
                        // the loop moves on.
                        for (m_tests[i].doTest(nReRun); ; m_tests[i].doTest(nReRun)) {

                            RTAPluginTest pt = m_tests[i].getPluginTest();

                            if (pt == null)
                                break;

                            long lLastReport = 0;
                            // The plugin timeout is in seconds, so a timeout of 30 gives a
                            // deadline 30000 ms from now.
                            long lTimeOut = System.currentTimeMillis() + pt.getTestTimeout() * 1000;

                            // wait for test completed or timed out
                            while (
                                m_bRun
                                && pt.getPercentComplete() < 100
                                && System.currentTimeMillis() < lTimeOut
                                && m_tests[i].getError() == null
                            ) {
                                try { Thread.sleep(50); } catch (Exception e) {}

                                // Early-results plugins report on every 50 ms poll as final-style
                                // reports. Intermediate reports need an applet ticket, at least 2
                                // seconds since the last report, and the plugin's flag, and they
                                // carry the current percentage.
                                boolean bEarlyResults = pt.isFlagEarlyResults();     // ie. report at start of test
                                boolean bIntermediate = !bEarlyResults && System.currentTimeMillis() > lLastReport + 2000 && sAppletTicket != null && pt.isFlagIntermediateResults();     // ie. report at intervals during test

                                if (bEarlyResults || bIntermediate) {   // report every 2 seconds
                                    String sRes = pt.getResults();
                                    String sDetail = pt.getDetailResults();

                                    if (sRes != null) {
                                        doReportMSS(
                                            sRes,
                                            (sDetail == null ? "" : sDetail) + sEnv,
                                            pt.getLog(),
                                            rtaPlugin.getName(),
                                            pt.getTargetHost(),
                                            bEarlyResults,
                                            sAppletTicket,
                                            bIntermediate ? pt.getPercentComplete() : -1
                                        );
                                        lLastReport = System.currentTimeMillis();
                                    }
                                }
                            }                            

                            // The item's own error takes priority, then a timeout, which stops the
                            // item before it is reported. Only a completed run that is still
                            // wanted reaches the results branch.
                            ErrorCode pte;
                            if ((pte = m_tests[i].getError()) != null) {
                                setError(pte, sAppletTicket);
                            }
                            else if (pt.getPercentComplete() < 100) {
                                // if timed out, report timed out error and stop test
                                m_tests[i].stopTest();
                                setError(new ErrorCode(16777218, "The test took too long to complete and was stopped, timeout=" + pt.getTestTimeout() + " secs"), sAppletTicket);
                            }
                            else if (m_bRun) {
                                String sRes = pt.getResults();
                                String sDetail = pt.getDetailResults();

                                // include the console
                                sDetail = (sDetail == null ? "" : sDetail) + "&detail.console=" + URLEncoder.encode(pt.getLog());

                                ErrorCode pluginError = pt.getErrorCode();
                                if (pluginError!=null)
                                    setError(pluginError, sAppletTicket);
                                else if (sRes == null) {
                                    // results are null
                                    setError(new ErrorCode(16777217, "The test ran but produced no results"), sAppletTicket);
                                }
                                else {
                                    doReportMSS(
                                        sRes,
                                        (sDetail == null ? "" : sDetail) + sEnv,
                                        pt.getLog(),
                                        rtaPlugin.getName(),
                                        pt.getTargetHost(),
                                        true,
                                        sAppletTicket,
                                        -1
                                    );
                                }
                            }
                            else {
                                // Reached when none of the branches above applies, which includes
                                // a pass that finished while m_bRun was cleared.
                                setError(new ErrorCode(16777219, "The test failed to start"), sAppletTicket);
                            }

                            // A stop request ends the pass without moving on to later plugin
                            // items.
                            if (!m_bRun)
                                return;
                            else if (pt.doMore(nReRun+1)>0)
                                nReRun++;
                            else
                                break;
                        }
                    }
                    else {
                        setError(new ErrorCode(16777222, "Could not download the " + m_tests[i].getPluginName() + " plugin"), sAppletTicket);
                    }
                }
            }
            else if (!bServerNotFound) {
                setError(new ErrorCode(16777221, "The password was rejected by the server"), null);
                Boot.appLog("Password rejected by server", 0x647, 10L);
            }
            else {
                setError(new ErrorCode(16777225, "Cannot connect to '" + m_serverAddress + ":" + m_serverPort + "' for testing"), null);
                Boot.appLog("Cannot connect to " + m_serverAddress + ":" + m_serverPort, 0x648, 10L);
            }

            Boot.setCurrentTask("Completed test.");
            Boot.performedTest(); // record that a test has been performed
        }
        catch (Throwable e) {
            e.printStackTrace(System.out);
            setError(new ErrorCode(16777224, "Error " + e + " occurred whilst attempting to perform test"), null);
        }
        finally {
            if (consoleListener != null)
                consoleListener.removeLog(m_console);
        }
    }

    /**
     * Builds "Key = value" lines ending in CRLF, and it also starts each console buffer. Local
     * addresses are joined with " / ", and "(unknown)" stands in when the host cannot be resolved.
     * Server version, plugin list and client IP come from the latest server options.
     */
    public String getEnvironmentDescription() {
        // collect local host details
        String sIPs = "";
        String sHost = "";
        InetAddress[] addrs = null;
        try {
            sHost = InetAddress.getLocalHost().getHostName();
            addrs = InetAddress.getAllByName(sHost);
        }
        catch (Exception e) {}

        for (int j=0; addrs!=null && j<addrs.length; j++) {
            if (j > 0)
                sIPs+=" / ";
            sIPs += addrs[j].getHostAddress();
        }
        if (addrs == null || addrs.length==0) {
            sIPs = "(unknown)";
        }

        // get details from server options
        String sServerVersion = null, sRemoteAddr = null;

        Hashtable hash = Boot.getServerOptions();
        if (hash != null) {
            String sPlugins = (String)hash.get("mss.plugins");
            sServerVersion = (String)hash.get("mss.appletversion");
            if (sServerVersion == null)
                sServerVersion = (String)hash.get("mss.appletversion");
            // The plugin list is only added when a version is known, as in "<version> (plugins
            // available: <list>)".
            if (sServerVersion != null && sPlugins!=null)
                sServerVersion += " (plugins available: " + sPlugins + ")";
            sRemoteAddr = (String)hash.get("mss.clientip");
        }

        if (sServerVersion == null)
            sServerVersion = "(unknown)";
        if (sRemoteAddr == null)
            sRemoteAddr = "(unknown)";

        StringBuffer sb = new StringBuffer();

        sb.append("Server Version = "+sServerVersion).append("\r\n");
        sb.append("OS Name = "+envSafe(System.getProperty("os.name"))).append("\r\n");
        sb.append("OS Version = "+envSafe(System.getProperty("os.version"))).append("\r\n");
        sb.append("Java VM = "+envSafe(System.getProperty("java.vendor")+" "+System.getProperty("java.version"))).append("\r\n");
        sb.append("Tick Resolution = " + Util.getTickResolution() + " ms").append("\r\n");
        sb.append("User Name = "+envSafe(System.getProperty("user.name"))).append("\r\n");
        sb.append("User Home Directory = "+envSafe(System.getProperty("user.home"))).append("\r\n");
        sb.append("Local Host Name = "+sHost).append("\r\n");
        sb.append("Local IP Address(es) = "+envSafe(sIPs)).append("\r\n");
        sb.append("Remote IP Address = "+sRemoteAddr).append("\r\n");

        return sb.toString();
    }

    /**
     * Keeps values from breaking the line and key=value layout, or the pipe-delimited records. CR
     * and LF become "/", "=" becomes "-", and "|" becomes "/".
     */
    private static String envSafe(String s) {
        return s.replace('\r','/').replace('\n','/').replace('=','-').replace('|','/');
    }

    /**
     * Logs the error, tells the server status thread, and posts it as a report. The code is
     * written in hex, so 16777217 appears as "1000001".
     */
    public void setError(ErrorCode pe, String sAppletTicket) {
        Boot.appLog("Error (running test " + toString() + ") " + Integer.toString(pe.nCode,16) + ": " + pe.desc, 0x64D, 10L);
        Boot.getServerStatusThread().setError(Integer.toString(pe.nCode,16)+" - "+pe.desc); // report error to the server status thread
        reportError(pe, sAppletTicket);
    }

    /**
     * Posts the error under the plugin name "error", which doReportMSS checks so that a failed
     * error report is only printed and not reported again. bWaitLast is true, so an error can also
     * fix the pass's test id.
     */
    private void reportError(ErrorCode pe, String sAppletTicket) {
        doReportMSS(
            "&error.source=" + ErrorCode.getSource(pe.nCode) + "&error.code=" + pe.nCode + "&error.desc=" + pe.desc,
            pe.detail,
            m_console == null ? null : m_console.toString(),
            "error",
            null,
            true,
            sAppletTicket,
            -1
        );
    }

    /**
     * A fresh buffer for each pass, so each console report only holds the current run's output.
     */
    private void resetConsole() {
        m_console = new StringBuffer();
        // add environment to top of console
        m_console.append(getEnvironmentDescription());
    }

    /**
     * Posts one report as form-encoded text to the report page, or to the intermediate page when
     * nPercentComplete is 0 or more. The test id from the response is kept when bWaitLast is set
     * and no id is known yet. Callers pass sData beginning with "&", as in "&error.source=...".
     */
    private void doReportMSS(
        String sData,
        String sDetail,
        String sConsole,
        String sPluginName,
        String sTargetHost,
        boolean bWaitLast,
        String appletTicket,
        int nPercentComplete
    ) {
        try {
            try {
                // Chooses the report host. Null or TESTSERVER means the test's target, THISSERVER
                // means this agent's server, and any other value is used as given.
                String address = m_dburl;
                if (m_dburl==null || m_dburl.equals(DB_SEND_TESTSERVER))
                    address = m_serverAddress + ":" + m_serverPort;
                else if (m_dburl.equals(DB_SEND_THISSERVER))
                    address = Boot.getServerAddress();
                
                URL url = new URL("http://" + address + Boot.webDir() + "/PriraVik/report" + (nPercentComplete >= 0 ? "intermediate" : "")); 
                URLConnection urlConnection = U.setNoCaching(url.openConnection());

                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                OutputStream out = urlConnection.getOutputStream();

                String sSID = null;
                if (DB_SEND_THISSERVER.equals(m_dburl))
                    sSID = "rta." + Boot.getInstanceId();
                else
                    sSID = m_ag.friendlyName + " / " + Boot.getFriendlyName();
                if (sConsole == null && m_console != null)
                    sConsole = m_console.toString();
                // The default testto is the explicitly given target host. Otherwise it is the
                // configured target, unless the test targets home.
                String sTestTo = sTargetHost == null && !m_bTestHome ? m_serverAddress : sTargetHost;
                if (sTestTo != null)
                    sTestTo = "&testto=" + sTestTo;
                // The plugin parameter is skipped when sData already names one. A configured
                // target id adds a second testto, and testid is only sent once the server has
                // issued one.
                String sURL = (sTestTo==null ? "" : sTestTo) + sData + (sDetail==null ? "" : sDetail)
                    + (sConsole == null ? "" : "&detail.console=" + URLEncoder.encode(sConsole))
                    + (sSID == null ? "" : "&sid=" + URLEncoder.encode(sSID))
                    + (m_lTestId > 0 ? "&testid="+m_lTestId : "")
                    + (m_nTestSpecId!=0 ? "&testspecid="+m_nTestSpecId : "")
                    + "&src=ra"
                    + (sData!=null && sData.toLowerCase().indexOf("&plugin=")>=0 ? "" : "&plugin="+sPluginName)
                    + (m_targetId == null ? "" : "&testto=" + URLEncoder.encode(m_targetId))
                    + (appletTicket == null ? "" : "&appletticket=" + appletTicket)
                    + (nPercentComplete < 0 ? "" : "&percent="+nPercentComplete);

                String sHead = "!!cprs";
                byte[] bytes = sHead.getBytes();

                byte[] sBytes = sURL.getBytes();
                // The body is compressed and prefixed with "!!cprs" when compression succeeds. If
                // compress returns null, the plain text is sent instead.
                if ((bytes = U.compress(sBytes, 0, sBytes.length)) == null)
                    out.write(sURL.getBytes());
                else {
                    // insert header "!!cprs" on front of compressed bytes
                    byte[] head = sHead.getBytes(),
                        packet = new byte[head.length + bytes.length];
                    System.arraycopy(head, 0, packet, 0, head.length);
                    System.arraycopy(bytes, 0, packet, head.length, bytes.length);
                    out.write(packet);
                }

                // read response for the test id
                DataInputStream dis = new DataInputStream(urlConnection.getInputStream());
                String sLine;
                String key, value;
                long testid = 0;
                // The response is read as key=value lines, and only a numeric testid is used.
                // Lines without "=" past the first character are ignored.
                while ((sLine = dis.readLine()) != null) {
                    int nEq = sLine.indexOf('=');
                    if (nEq > 0) {
                        key = sLine.substring(0, nEq);
                        value = sLine.substring(nEq+1);
                        if ("testid".equals(key))
                            try { testid = Long.parseLong(value); } catch (Exception e) {}
                    }
                }

                if (bWaitLast && m_lTestId == 0)
                    m_lTestId = testid;
            }
            catch (Exception e) {
                // Any other report failure becomes an error report through setError. That error
                // report is posted as "error", so a second failure stops here and is only printed.
                if ("error".equals(sPluginName))
                    e.printStackTrace(); // was trying to report an error so no point doing it again, just print it out
                else {
                    try {
                        setError(new ErrorCode(16777220, "Could not post results to server: " + e), appletTicket);
                    }
                    catch (Throwable e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
        finally {
            // Runs whether the post succeeded or not. Every non-intermediate report from a running
            // test, including early-results ones, tells this agent's server that test m_id has
            // completed.
            if (m_bRun && nPercentComplete < 0) {
                // notify the server that the test has completed
                try { U.readUrl(new URL("http://" + Boot.getServerAddress() + Boot.webDir() + "/rta/testcompleted?instanceid="+Boot.getInstanceId()+"&testid="+m_id)); } catch (Exception e) {}
            }
        }
    }

    /**
     * Asks the target for a ticket before a run and blocks as the server instructs. Failures are
     * only logged, and the caller runs the test afterwards regardless.
     */
    private void doTicketWait() {
        DataInputStream dis = null;
        try {
			URL urlTemp = null;
			String sURL = null;
			// The t parameter is the current time, which makes each ticket URL distinct.
			sURL = "http://" + m_serverAddress + ":" + m_serverPort + Boot.webDir() + "/PriraVik/ticket/ra?t=" + System.currentTimeMillis();
			try {
				urlTemp = (new URL(sURL));
			} catch (Exception e) {
				e.printStackTrace();
			} 
            URLConnection urlConnection = urlTemp.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setDoInput(true);
            dis = new DataInputStream(urlConnection.getInputStream());
            boolean bMax = false;
            String response = dis.readLine();
            // A reply starting with "MAX" means no wait. Any other reply is read as
            // "flag,milliseconds", so "1,3000" waits about 3 seconds and a wait of 0 or less does
            // not wait.
            bMax = response!=null && response.startsWith("MAX");
            StringTokenizer st = bMax ? null : new StringTokenizer(response, ",");
            int nWait = bMax ? -1 : 0;

            // response is a 0/1, followed by time to wait
            if (!bMax) {
                st.nextToken();
                nWait = Integer.parseInt(st.nextToken());
            }

            if (nWait > 0) {
                Boot.setCurrentTask("Server busy, waiting to perform test...");
                // wait for nWait milliseconds to perform test
                long lNow = System.currentTimeMillis();
                // The wait sleeps in 50 ms steps and swallows interrupts, so stop's interrupt does
                // not shorten it.
                while (System.currentTimeMillis() < lNow + nWait) {
                    try { Thread.sleep(50); } catch (Exception e2) {}
                }
            }
        }
        catch (Exception e) {
            Boot.appLog("Error getting ticket:", 0x650, 10L);
            e.printStackTrace();
        }
        finally {
            try { dis.close(); } catch (Exception e) {}
        }
    }

    /**
     * Fetches the target's option list and replaces Boot's server options with it only when the
     * whole read succeeds. The Server response header is kept as the server software name.
     */
    private boolean updateServerOptions() {
        URL url = null;
        try {
            url = new URL("http://"+m_serverAddress+":"+m_serverPort+Boot.webDir()+"/PriraVik/mss");
        }
        catch (Exception e) {}
        if (url != null) {
            String sLine;
            DataInputStream dis = null;
            HttpURLConnection con = null;

            Hashtable hash = new Hashtable();
            try {
                con = (HttpURLConnection)url.openConnection();
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                con.setRequestProperty("User-Agent", "Mozilla/4.0");
                m_serverName = con.getHeaderField("Server");
                dis = new DataInputStream(con.getInputStream());

                while ((sLine=dis.readLine()) != null) {
                    if (!sLine.trim().startsWith("#")) {
                        int nEq = sLine.indexOf("=");
                        if (nEq > 0)
                            hash.put(sLine.substring(0, nEq), sLine.substring(nEq+1));
                    }
                }

                Boot.setServerOptions(hash);
                return true;
            }
            catch (Exception e) {
                Boot.appLog("updateServerOptions exception:" + e.getMessage(), 0x651, 10L);
            }
            finally {
                try { dis.close(); } catch (Exception e) {}
                try { con.disconnect(); } catch (Exception e2) {}
            }
        }
        return false;
    }

    /**
     * The thread body. It waits until the Agent reports its initial sync is done, then loops by
     * test type. m_bRunning is cleared on exit, which is what stop waits for.
     */
    public void run() {
        m_bRunning = true;

        // wait for synch with master
        while (m_bRun && !m_ag.bDoneInit)
            try { Thread.sleep(500); } catch (Exception e) {}

        try {
            if (m_nTestType == TEST_TYPE_CONTINUOUS_TEST || m_nTestType == TEST_TYPE_INFINITE_TEST) {
                long lNextRun = 0; // start test immediately
                while (m_bRun) {
                    try {
                        boolean bInt = false;
                        // Continuous tests sleep until lNextRun, taking half of the remaining time
                        // with a minimum of one second. For example, 10 minutes left sleeps 5
                        // minutes, then 2.5, and so on. An interrupt from setTest or stop skips
                        // this run.
                        if (m_nTestType == TEST_TYPE_CONTINUOUS_TEST) {
                            // only sleep if continuous test (infinite tests run after each other)
                            Boot.setCurrentTask("Waiting for next test interval...");
                            long lNow;
                            while ((lNow = System.currentTimeMillis()) < lNextRun) {
                                try {
                                    Thread.sleep(Math.max(1000,(lNextRun-lNow) / 2));
                                }
                                catch (InterruptedException ez) {
                                    bInt = true;
                                    break;
                                }
                            }
                        }

                        if (!bInt && m_bRun) {
                            try {
                                // wait for a ticket
                                doTicketWait();

                                // wait for the lock from the master thread
                                if (m_nTestType != TEST_TYPE_INFINITE_TEST) m_ag.getSyncLock(this);

                                // run the test
                                runTest();
                            }
                            catch (Exception e) {
                                System.err.println("ERROR running test: " + e);
                                e.printStackTrace();
                            }
                            finally {
                                // return the lock to the master thread
                                m_ag.releaseSyncLock(this);
                            }
                        }
                    }
                    catch (Exception e) {
                        Boot.appLog("Error performing test " + toString() + ": " + e + ". Test will now abort.", 0x654, 10L);
                    }

                    // determine time for next run from current time
                    lNextRun = System.currentTimeMillis();
                    // Aligns the next run to the next multiple of the delay. With now=125000 and
                    // delay=60000, the result is 125000-5000+60000=180000. A delay of 0 runs again
                    // straight away.
                    if (m_lDelay > 0) lNextRun = lNextRun - (lNextRun % m_lDelay) + m_lDelay;
                }
            }
            else if (m_nTestType == TEST_TYPE_FINITE_TEST) {
                // Finite tests run m_nTests times with no lock, pausing m_lDelay between runs but
                // not before the first. An interrupt during the pause resumes waiting while the
                // test should still run, and ends the pause once it is stopped.
                for (int i=0; i<m_nTests && m_bRun; i++) {
                    try {
                        Boot.setCurrentTask("Waiting for next test...");
                        long lNow = System.currentTimeMillis();
                        while (i > 0 && m_lDelay > 0 && System.currentTimeMillis() < lNow + m_lDelay) {
                            try { Thread.sleep(1000); } catch (InterruptedException ez) { if (m_bRun) continue; else break; }
                        }

                        if (m_bRun) {
                            // wait for ticket
                            Boot.setCurrentTask("Beginning tests...");
                            doTicketWait();
                            // run the test
                            runTest();
                        }
                    }
                    catch (Exception e) {
                        Boot.setCurrentTask("Tests aborted due to error.");
                        Boot.appLog("Error performing test " + toString() + ": " + e + ". Test will now abort.", 0x656, 10L);
                    }
                }
            }
        }
        finally {
            m_bRunning = false;
        }
    }

	/**
	 * Loads a class by name through Class.forName, passing on its ClassNotFoundException.
	 */
	public static Class classForName(String name) throws ClassNotFoundException {
		return Class.forName(name);
	}
}
