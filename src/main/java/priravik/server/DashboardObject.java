/*
 * Plain data holder with only public fields and no methods, so callers set and read each value
 * directly.
 */
package priravik.server;

public class DashboardObject {
    public long lNow;
    public long lUptime;
    public double dtcpu;
    public double dtuser;
    public long lUsed;
    public long lFree;
    public long lMax;
    public int iClientThreads;
    public int iClientThreadsLimit;
    public long lTotalStartedThreadCount;
    public int iPeakThreadCount;
}
