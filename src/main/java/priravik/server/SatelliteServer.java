package priravik.server;

/**
 * One satellite server as SatelliteServers keeps it in satellites.db.
 *
 * Text form (one line, see toString):
 *    id,enc(friendly name),enc(server url),enc(override url),enc(status)
 * The server url is the host[:port] the satellite reported at its last check-in ("-" when none),
 * the override url the one set by hand ("-" or "" = unset), the status the satellite's last
 * reported status text.
 */
public class SatelliteServer {

    private String m_id;
    private String m_friendlyName;
    private String m_serverURL = "-";
    private String m_overrideURL = "-";
    private String m_status = "";

    public SatelliteServer(String id, String friendlyName) {
        m_id = id;
        m_friendlyName = friendlyName;
    }

    /**
     * Returns null when the line does not hold the five fields.
     */
    public static SatelliteServer fromString(String s) {
        String[] as = s.split(",", -1);
        if (as.length < 5 || as[0].length() == 0) {
            return null;
        }
        SatelliteServer ss = new SatelliteServer(as[0], Util.dec(as[1]));
        ss.m_serverURL = Util.dec(as[2]);
        ss.m_overrideURL = Util.dec(as[3]);
        ss.m_status = Util.dec(as[4]);
        return ss;
    }

    private String[] fields() {
        return new String[] {
                m_id,
                Util.enc(m_friendlyName == null ? "" : m_friendlyName),
                Util.enc(m_serverURL == null ? "-" : m_serverURL),
                Util.enc(m_overrideURL == null ? "-" : m_overrideURL),
                Util.enc(m_status == null ? "" : m_status)};
    }

    public String toString() {
        return String.join(",", fields());
    }

    /**
     * The character count of each field of toString, e.g. "10,8,12,4,16" (for logging).
     */
    public String toStringAsLengths() {
        String[] as = fields();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < as.length; i++) {
            sb.append(i > 0 ? "," : "").append(as[i].length());
        }
        return sb.toString();
    }

    public String getId() {
        return m_id;
    }

    public String getFriendlyName() {
        return m_friendlyName;
    }

    public String getServerURL() {
        return m_serverURL;
    }

    public void setServerURL(String s) {
        m_serverURL = s;
    }

    public String getOverrideURL() {
        return m_overrideURL;
    }

    public String getStatus() {
        return m_status;
    }

    public void setStatus(String s) {
        m_status = s;
    }
}
