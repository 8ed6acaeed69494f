package priravik.server;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * Forwards saved results to another server: a queue and the thread "MSS-DatabaseForwardResults",
 * which posts each result, as url-encoded form data, to /myspeed/PriraVik/report on the forward
 * server (GlobalSettings.getDatabaseForwardServer(): "host[:port]").
 * A result the forward server does not take is logged and dropped.
 */
public class DatabaseForwardResults implements Runnable {

    private static Vector g_queue = new Vector(); // String data
    private static Thread g_thread = null;

    /**
     * Queues one result for the forward server of the global settings.
     * @param sServer "" (the only value callers pass)
     * @param sData the result as url-encoded form data
     */
    public static void addResults(String sServer, String sData) {
        synchronized (g_queue) {
            g_queue.addElement(sData);
            if (g_thread == null) {
                g_thread = new Thread(new DatabaseForwardResults(), "MSS-DatabaseForwardResults");
                g_thread.setPriority(Thread.MIN_PRIORITY);
                g_thread.start();
            }
            g_queue.notify();
        }
    }

    public void run() {
        while (true) {
            String sData;
            synchronized (g_queue) {
                while (g_queue.isEmpty()) {
                    try {
                        g_queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
                sData = (String) g_queue.remove(0);
            }
            post(sData);
        }
    }

    private static void post(String sData) {
        String s = Boot.getGlobalSettings(false).getDatabaseForwardServer();
        if (s == null || s.length() == 0)
            return;
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL("http://" + s + "/myspeed/PriraVik/report").openConnection();
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = con.getOutputStream();
            out.write(sData.getBytes("UTF-8"));
            out.close();
            int nCode = con.getResponseCode();
            InputStream in = nCode < 400 ? con.getInputStream() : con.getErrorStream();
            if (in != null) {
                in.readAllBytes();
                in.close();
            }
            if (nCode != 200)
                Boot.appLog("DatabaseForwardResults: " + s + " answered " + nCode, 4004, 10L);
        } catch (Exception e) {
            Boot.appLog("DatabaseForwardResults: cannot forward to " + s + ": " + e, 4005, 10L);
        } finally {
            try {
                con.disconnect();
            } catch (Exception e) {
            }
        }
    }
}
