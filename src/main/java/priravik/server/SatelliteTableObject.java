package priravik.server;

/***********************************************************
        Describes a row of the satellite server table.
***********************************************************/
public class SatelliteTableObject {
    /**
     * Satellite server name
     */
    public String name;

    /**
     * IP user connects
     */
    public String ip;

    /**
     * port user connects
     */
    public String port;

    /**
     * Board unique id
     */
    public String boarduid;

    /**
     * Status
     */
    public int  status;

}
