package priravik.server;

import com.pelvetro.io.IO;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Date;

public class MemoryLogger implements Runnable
{		
	private Thread m_thread;
	private long m_LastUptime=0;
	private long m_LastTotalCpuTime=0;
	private long m_LastTotalUserTime=0;	
	private static long m_mbyte=1048576;
	
	private void dumpThreadUsage()
	{
		try{
			/*
			 * Create the mbeans - semi-singleton
			 */
			RuntimeMXBean rtb = ManagementFactory.getRuntimeMXBean();
			ThreadMXBean thb = ManagementFactory.getThreadMXBean();
			/*
			 * Now we figure out the additional thread details
			 */
			long totalCpu=0;
			long totalUser=0;
			
			appLog("-----------------------------------------------------------------------");
			appLog("Snapshot at "+(new Date()).toGMTString());
			
			final ThreadInfo data[] = thb.getThreadInfo(thb.getAllThreadIds(), Integer.MAX_VALUE);
			for (int i = 0; i < data.length; i++)
			{
				// getThreadInfo gives null for a thread that ended after getAllThreadIds was read.
				if(data[i]!=null)
				{
					final StackTraceElement[] ste = data[i].getStackTrace();
					for(int k=0;k<Math.min(3,ste.length);k++)
					{
						appLog(" th="+i+"\t\t"+ ste[k].getMethodName()+"\tin "+ste[k].getClassName());
					}
					appLog(" MemLog "+i+"\tid="+data[i].getThreadId()+"\tnm="+data[i].getThreadName()+
						"\tcms="+ (thb.getThreadCpuTime(data[i].getThreadId()))/ (1000*1000)+"\tums="+
						(thb.getThreadUserTime(data[i].getThreadId()))/(1000*1000) +"\tbcnt="+data[i].getBlockedCount()+"\twcnt="+data[i].getWaitedCount() +
						"\tste="+(ste==null?"null":ste.length));
					totalCpu +=(thb.getThreadCpuTime(data[i].getThreadId()));
					totalUser +=(thb.getThreadUserTime(data[i].getThreadId()));					
				}
			}
			/*
			 * Turn total CPU usage into milliseconds
			 */
			totalCpu = totalCpu / (1000*1000);
			
			/*
			 * Turn total USER usage into milliseconds
			 */
			totalUser = totalUser / (1000*1000);
			/*
			 * For a representative measure of how much the process was actually 
			 * using the CPU, we look at how much CPU time it consumed between
			 * now and the last time we looked, using the deltas for uptime and
			 * for CPU time since the last call.
			 */
			long uptime = rtb.getUptime();
			
			// On the first pass the last values are 0, so the percentages average over the whole
			// uptime since JVM start.
			long diffUptime = uptime - m_LastUptime;
			
			/*
			 * Here are the percentages used between this sample and the 
			 * previous sample - CPU % and USER % - note that we use a 
			 * factor of 100 to get percentages
			 */
			double dtcpu = ((double)(totalCpu - m_LastTotalCpuTime)/(double)diffUptime)*100;
			// These sum over all threads, so they can exceed 100 on several cores. Threads that
			// ended since the last sample drop out of the totals, so they can also be negative.
			double dtuser = ((double)(totalUser - m_LastTotalUserTime)/(double)diffUptime)*100;

			
			/*
			 * Build and send the dashboard update
			 */
			DashboardObject dashboard = new DashboardObject();
			
			dashboard.lNow = System.currentTimeMillis();
			dashboard.lUptime = uptime;
			dashboard.dtcpu = dtcpu;
			dashboard.dtuser = dtuser;
			dashboard.lUsed = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/m_mbyte;
			dashboard.lFree = Runtime.getRuntime().freeMemory()/m_mbyte;
			dashboard.lMax = Runtime.getRuntime().maxMemory()/m_mbyte;
			dashboard.iClientThreads = Boot.getThreadPool().getActiveCount();
			dashboard.iClientThreadsLimit = INI.getServerMaxClientThreads();
			/*
			 * Also, peak and total thread counts
			 */
			dashboard.lTotalStartedThreadCount = thb.getTotalStartedThreadCount();
			dashboard.iPeakThreadCount = thb.getPeakThreadCount();

			
			Boot.getServer().updateDashboard(dashboard);
			
			String sSummary = "MemLog at "+(new Date()).toGMTString()+"\ttcpu-ms="+totalCpu+"\ttuser-ms="+totalUser+"\tuptime="+convertToDaysHrsMins(uptime)+"\tdtcpu%="+twoDP(dtcpu)+"\tdtuser%="+twoDP(dtuser)+
				"\tu/f/m="+((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/m_mbyte)+"/"+(Runtime.getRuntime().freeMemory()/m_mbyte)+"/"+(Runtime.getRuntime().maxMemory()/m_mbyte) + 
				"\ttcount="+thb.getThreadCount()+"\ttotal-started-tcount="+thb.getTotalStartedThreadCount()+"\tdaemon-tcount="+thb.getDaemonThreadCount()+"\tpeak-tcount="+thb.getPeakThreadCount()+
				"\theap-memory-usage="+ManagementFactory.getMemoryMXBean().getHeapMemoryUsage()+"\tnon-heap-memory-usage="+ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage()+
				"\tclient-threads="+Boot.getThreadPool().getActiveCount()+"\tclient-peak-threads="+Boot.getThreadPool().getLargestPoolSize()+"\tclient-thread-limit="+INI.getServerMaxClientThreads()+
				"\tinterval-mins="+(Boot.getGlobalSettings(false).getStatusReportInterval()/60000L)+"\tpeak-tests-per-interval="+Boot.getServer().getNumPeakSpeedTestsInterval();
			appLog(sSummary);
			
			
			
			/*
			 * Now update the small variables with the big numbers so 
			 * that we're ready for the next run of this method... 
			 */
			m_LastUptime = uptime;
			// Stored in milliseconds to match the converted totals used in the next delta.
			m_LastTotalCpuTime = totalCpu;
			m_LastTotalUserTime = totalUser;
		
			
		}catch(Exception e)
		{
			Boot.appLog("MemoryLogger.dumpThreadUsage exception:"+e.getMessage());
		}	
	}
	
	
	private void appLog(String s)
	{
		// The name is rebuilt on every line so output follows the current memory log file.
		String filename = new File(Boot.logsDir(),Boot.getLogsFileManager().getMemName()).toString(); 
		IO.append(filename, s); 
	}
	
	
	/**
	 * Minutes, hours (0-23) and days (wrapping at 365); seconds are dropped. E.g. 90061000 ms gives
	 * 90061 s and "1d1h1m".
	 */
	public static String convertToDaysHrsMins(long lMillis) {
		long x = lMillis / 1000L;
		int mins = (int) ((x / 60) % 60);
		int hrs = (int) ((x / 3600) % 24);
		int days = (int) ((x / 86400) % 365);
		String t = "";
		if (days > 0)
			t = days + "d";
		if ((hrs > 0) || (days > 0))
			t = t + hrs + "h";
		t = t + mins + "m";
		return t;
	}
		
	/**
	 * Truncates toward zero rather than rounding, e.g. 12.349 gives 12.34 and -1.239 gives -1.23.
	 */
	public static String twoDP(double d){return (((int)(d*100.0d))/100.0f +"");}
	
	public void start(){m_thread = new Thread(this,"MSS-MemoryLogger");m_thread.start();}
	public void run()
	{
		Boot.appLog("MemoryLogger starting");
		try
		{
			while(true)
			{
				dumpThreadUsage();
				
				// The interval is in minutes and reread each pass. Zero sleeps not at all, and a
				// negative value throws inside this catch, so either one loops without pause.
				// Interrupts are swallowed, so only an Error ends the loop.
				try{Thread.sleep(Boot.getGlobalSettings(false).getMemoryLoggerInterval()*60000L);}catch(Exception e){}				
			}
		}catch(Throwable e)
		{
			return;
		}
		finally
		{
			Boot.appLog("MemoryLogger stopping");
		}
	}
}
