package priravik.server;

import java.nio.ByteBuffer;

/**
 * One 74-byte record of a master-yyyymmdd.log.txt file. Big-endian, in this order:
 * lTime(8) lRecordId(8) nServerId(4) lTestId(8) lLowIP(8) lHighIP(8) nHostName(4) nTestTo(2)
 * lIndex(8) nIsp(4) nPluginId(2) nSid(4) nTestSpecId(4) cc(2).
 */
public class MasterFileRecord {

    private static final int LENGTH = 74;

    public long lTime;          // time of the test (ms)
    public long lRecordId;
    public int nServerId;
    public long lTestId;
    public long lLowIP;         // IPv6 address; IPv4 is stored mapped (high 0, low 0xffff00000000 | v4)
    public long lHighIP;
    public int nHostName;       // key in nodenames.txt
    public short nTestTo;       // key in testtonames.txt, narrowed by MasterFile.intToShort
    public long lIndex;         // offset of the line in the plugin's day file
    public int nIsp;            // key in ispnames.txt
    public short nPluginId;     // the plugin's database mask
    public int nSid;            // key in sidnames.txt
    public int nTestSpecId;
    public byte[] cc;           // 2-byte country code

    /** Returns the record as LENGTH bytes, or null if it cannot be written. */
    public static byte[] toBytes(MasterFileRecord r) {
        try {
            ByteBuffer b = ByteBuffer.allocate(LENGTH);
            b.putLong(r.lTime);
            b.putLong(r.lRecordId);
            b.putInt(r.nServerId);
            b.putLong(r.lTestId);
            b.putLong(r.lLowIP);
            b.putLong(r.lHighIP);
            b.putInt(r.nHostName);
            b.putShort(r.nTestTo);
            b.putLong(r.lIndex);
            b.putInt(r.nIsp);
            b.putShort(r.nPluginId);
            b.putInt(r.nSid);
            b.putInt(r.nTestSpecId);
            b.put(r.cc, 0, 2);
            return b.array();
        }
        catch (Exception e) {
            return null;
        }
    }

    /** Reads the record at buf[off]; null if buf is null or too short. Only version 2 exists here. */
    public static MasterFileRecord fromBytes(byte[] buf, int off, int ver) {
        if (buf == null || buf.length - off < LENGTH)
            return null;
        ByteBuffer b = ByteBuffer.wrap(buf, off, LENGTH);
        MasterFileRecord r = new MasterFileRecord();
        r.lTime = b.getLong();
        r.lRecordId = b.getLong();
        r.nServerId = b.getInt();
        r.lTestId = b.getLong();
        r.lLowIP = b.getLong();
        r.lHighIP = b.getLong();
        r.nHostName = b.getInt();
        r.nTestTo = b.getShort();
        r.lIndex = b.getLong();
        r.nIsp = b.getInt();
        r.nPluginId = b.getShort();
        r.nSid = b.getInt();
        r.nTestSpecId = b.getInt();
        r.cc = new byte[2];
        b.get(r.cc);
        return r;
    }
}
