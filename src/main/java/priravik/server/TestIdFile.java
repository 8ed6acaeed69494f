/*
 * Keeps a binary file of fixed 24-byte records, each holding a test id, an earliest time and a
 * latest time as three longs; findLine assumes the records are in ascending id order. The
 * constructor first prunes the file to recent entries and rewrites it, then seeds the id counter
 * from the last record. addTestToTestId widens or inserts a record and getDateRangeFor reads one
 * back. Reads and writes through the shared m_raf are guarded by m_lock, and the id counter by
 * m_inclock.
 */
package priravik.server;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Vector;

public class TestIdFile
{
	private static final File	TESTIDFILE		= new File(Boot.dbDir(), "testids.db");
	private static final File	TEMPIDFILE		= new File(Boot.dbDir(), "testids.new.db");
	/**
	 * Three 8-byte longs, so every seek offset used for a record is a multiple of 24.
	 */
	private static final int	LINE_LENGTH		= 24;
		
	private long				m_lNextTestId;
	private RandomAccessFile	m_raf;
	private Object				m_lock			= new Object();
	private Object				m_inclock		= new Object();
	
	public TestIdFile()
	{
		readTestIdfile();
		listTestIdFile();
				
		// With a last stored id of 100 the counter becomes 101, and getNextTestId increments
		// before returning, so it hands out 102.
		m_lNextTestId = readLastTestId()+1;
	}
	
	/**
	 * Only runs when the INI flag is set; it logs every record from the start of the file.
	 */
	private void listTestIdFile()
	{
		try
		{
			if (INI.bListTestIds())
			{
				if (m_raf == null)
				{
					openFile();
				}
				
				long tId=0;
				long lFrom=0,lTo=0;
				// This loop has no exit test: readLong throws at end of file, the catch below
				// swallows the exception, and that ends the listing.
				for(;;)
				{
					tId=m_raf.readLong();
					lFrom=m_raf.readLong();
					lTo=m_raf.readLong();
					Boot.appLog("TestIdFile.listTestIdFile testid=" + tId + " from="+new Date(lFrom).toGMTString()+" to="+new Date(lTo).toGMTString());
				}
			}
		}catch(Exception e)
		{
		}
		// Closes the file even when listing is off, so later calls reopen it.
		dispose();
	}
	
	private void deleteAndSetIdToBase()
	{
		delete();
		synchronized(m_inclock)
		{
			m_lNextTestId=INI.getDatabaseStartTestId();
		}
	}
	
	/**
	 * Copies the kept records into the temp file and then renames it over the main file. An empty
	 * vector first deletes the file and resets the counter, and an empty temp file is still
	 * written.
	 */
	private void writeNewFile(Vector in)
	{
		if(in.size()<1)
			deleteAndSetIdToBase();
		
		RandomAccessFile	rafout = null;
		try
		{
			rafout = new RandomAccessFile(TEMPIDFILE, "rw");
			int					nSize=in.size();
			
			for(int i=0;i<nSize;i++)
			{
				TestIdObject tio=(TestIdObject)in.elementAt(i);
				rafout.writeLong(tio.lTestId);
				rafout.writeLong(tio.lFrom);
				rafout.writeLong(tio.lTo);
			}
			rafout.close();
			TEMPIDFILE.renameTo(TESTIDFILE);
		}catch(Exception e)
		{
			Boot.appLog("TestIdFile.writeNewFile exception:" + e.getMessage(),3701,10L);
		}
	}
	
	private void readTestIdfile()
	{
		Vector	inmem =new Vector();
		//read the file in
		long	nCount=0;
		boolean	keepgoing=true;
		long	lStart=System.currentTimeMillis();
		// 7*24*3600*1000 is 604,800,000, which still fits in an int.
		long	lSevenDays=System.currentTimeMillis()-(7*24*3600*1000);
		long	lThirtySeconds=System.currentTimeMillis()+30000;
		
		synchronized(m_lock)
		{
			try
			{
				if (m_raf == null)
				{
					openFile();
				}
				
				long	lFrom=0,lTo=0,tid=0,lLast=0;
				long nPosition=0,flen=m_raf.length();
				
				// walk the file backwards, newest entries first
				for(;keepgoing;)
				{
					// Steps back one record; a 72-byte file is read at offsets 48, 24 and 0, and
					// the next step gives -24, which stops the walk.
					flen-=LINE_LENGTH;
					nPosition=flen;
					if(nPosition<0)
					{
						keepgoing=false;//start of file reached
					}
					else
					{
						m_raf.seek(nPosition);
						tid=m_raf.readLong();
						lFrom=m_raf.readLong();
						lTo=m_raf.readLong();
						
						// Walking backwards, from times must not rise; lLast is the from time of
						// the record just after this one.
						if(lLast!=0&&(lLast<lFrom))
						{
							Boot.appLog("TestIdFile.readTestIdfile out of time order, previous="+new Date(lLast).toGMTString() + " from=" + new Date(lFrom).toGMTString());
							keepgoing=false;
						}
						else
						{
							// Stops at the first record older than seven days, or after 400000
							// records, or after 30 seconds have passed.
							if (lFrom > lSevenDays && nCount<400000&&System.currentTimeMillis()<lThirtySeconds)
							{
								// Inserting at index 0 puts the records back in file order, since
								// the walk runs from the end.
								inmem.insertElementAt(new TestIdObject(tid,lFrom,lTo),0);
								nCount++;
							}
							else
							{
								Boot.appLog("TestIdFile.readTestIdfile over7days="+((lFrom>lSevenDays)?"true":"false") + " count="+nCount + " over15seconds="+((System.currentTimeMillis()<lThirtySeconds)?"true":"false"));
								keepgoing=false;	
							}
						}
						lLast=lFrom;
					}
				}
				writeNewFile(inmem);
			}catch(Exception e)
			{
				Boot.appLog("TestIdFile.readTestIdfile exception:"+e.getMessage(),3702,10L);
			}
		}
		// Closing here makes the next access reopen the file, which now holds only the kept
		// records.
		dispose();
		
		Boot.appLog("TestIdFile.readTestIdfile 7days ago " +new Date(lSevenDays).toGMTString() + ", written " + inmem.size() + " in " + (System.currentTimeMillis()-lStart) + " ms",3703,10L);
	}
	
	/**
	 * Resets to the start id when the file cannot be opened or its length is not a whole number of
	 * records.
	 */
	public void cleanUp()
	{
		try
		{
			if(!openFile())
			{
				Boot.appLog("TestIdFile.cleanUp failed to open file set to base",3704,10L);
				deleteAndSetIdToBase();
			}
			else
			{
				if(((m_raf.length())%LINE_LENGTH)!=0)
				{
					Boot.appLog("TestIdFile.cleanUp modulus mismatch length="+m_raf.length() + " linelength="+LINE_LENGTH + " set to base",3705,10L);
					deleteAndSetIdToBase();
				}
			}
		}catch(Exception e)
		{
			Boot.appLog("TestIdFile.cleanUp exception:" + e.getMessage(),3706,10L);
		}
		dispose();
	}
	
	private boolean openFile()
	{
		try
		{
			m_raf = new RandomAccessFile(TESTIDFILE, "rw");
		}catch (Exception e)
		{
		}
		if (m_raf != null)
		{
			return true;
		}
		return false;
	}

	public void delete()
	{
		TESTIDFILE.delete();
	}

	/**
	 * Returns false for a missing or empty file.
	 */
	public boolean exists()
	{
		if (!TESTIDFILE.exists() || TESTIDFILE.length() <= 0)
		{
			return false;
		}
		return true;
	}
	
	public void dispose()
	{
		try
		{
			m_raf.close();
		}catch (Exception e)
		{
		}
		// Nulling the field makes the methods that check m_raf reopen the file on their next use.
		m_raf = null;
	}

	/**
	 * Returns 0 when the file is shorter than one record or a read fails; it leaves the file open.
	 */
	public long readLastTestId()
	{
		if (m_raf == null)
		{
			openFile();
		}

		try
		{
			long flen = m_raf.length();
			if (flen < LINE_LENGTH)
			{
				return 0;
			}
			m_raf.seek(flen - LINE_LENGTH);
			return m_raf.readLong();
		}catch (Exception e)
		{
			Boot.appLog("TestIdFile.readLastTestId exception:" + e.getMessage(),3707,10L);
		}
		return 0;
	}

	public long getNextTestId()
	{
		synchronized(m_inclock)
		{
			//we need to check here that the testid has not gone bonkers
			m_lNextTestId++;
			// Since start is on both sides, the second test reduces to next > max; with start 1000
			// and max 5000, 5001 resets the counter to 1000.
			if(m_lNextTestId<INI.getDatabaseStartTestId()||(m_lNextTestId+INI.getDatabaseStartTestId())>(INI.getDatabaseStartTestId()+INI.getDatabaseMaxTestIdAllowed()))
			{
				m_lNextTestId=INI.getDatabaseStartTestId();
				Boot.appLog("TestIdFile setting nexttestid to " + m_lNextTestId,3708,10L);
			}
			return m_lNextTestId;
		}
	}
	
	public long[] getDateRangeFor(long lTest)
	{
		if (m_raf == null)
		{
			openFile();
		}
		
		synchronized(m_lock)
		{
			try
			{
				long nPosition = findLine(m_raf, lTest, true, LINE_LENGTH);
				m_raf.seek(nPosition);
				
				// findLine returns the file length for an id larger than every stored one, so that
				// offset yields null.
				if(nPosition>(m_raf.length()-LINE_LENGTH))
				{
					return null;
				}
				
				long testid=m_raf.readLong();
				if(testid!=lTest)
				{
					return null;
				}
				
				long lfromTime=m_raf.readLong();
				long ltoTime=m_raf.readLong();

				return new long[]{lfromTime,ltoTime};
			}catch(Exception e)
			{
				Boot.appLog("TestIdFile.getDateRangeFor ID=" + lTest + " exception:" + e.getMessage(),3709,10L);
			}
		}
		return null;
	}

	/**
	 * Widens the range of an existing record, or inserts a new record at findLine's offset after
	 * reading the bytes that follow into memory and writing them back behind it.
	 */
	public boolean addTestToTestId(long lTestId, long lTime)
	{
		byte[] remainder = null;
		long from = lTime;
		long to = lTime;
		boolean bRet = false;
		
		if (m_raf == null)
		{
			openFile();
		}
		
		synchronized(m_lock)
		{
			try
			{
				long flen = m_raf.length();
				if (flen >= LINE_LENGTH)
				{
					long nPosition = findLine(m_raf, lTestId, true, LINE_LENGTH);
					m_raf.seek(nPosition);

					// An offset past the last record means the new record is appended at the end.
					if (nPosition > (flen - LINE_LENGTH))
					{
					}
					else
					{
						long testid = m_raf.readLong();
						if (testid != lTestId)
						{
							//need to push whats after this up to leave an empty line
							m_raf.seek(nPosition);
							remainder = new byte[(int) (flen - nPosition)];
							readFile(m_raf, remainder);
						}
						else
						{
							//just widen the time range
							from = Math.min(m_raf.readLong(), from);
							to = Math.max(m_raf.readLong(), to);
						}
					}
					m_raf.seek(nPosition);
				}

				// Ids above the counter are not written and return false.
				if (lTestId <= m_lNextTestId)
				{
					m_raf.writeLong(lTestId);
					//update the time range
					m_raf.writeLong(from);
					m_raf.writeLong(to);
					//write back the rest of the file after the inserted line
					if (remainder != null)
					{
						m_raf.write(remainder);
					}
					bRet = true;
				}
				else
				{
					bRet = false;
				}
			} catch (Exception e)
			{
				Boot.appLog("TestIdFile.addTestToTestId unable to add test ID " + lTestId + " to the database exception:" + e.getMessage(),3710,10L);
			}
		}
		return bRet;
	}

	/**
	 * Binary search over record-aligned offsets while more than five records remain, then a
	 * forward scan. It returns the offset of the matching record (or the offset just past it when
	 * bActual is false), or else the offset of the first larger id as the insert point.
	 */
	private static long findLine(RandomAccessFile raf, long lTestId, boolean bActual, int nLineSize) throws IOException
	{
		long lAt;
		long lLow;
		long lMiddle;
		long lHigh;

		lLow = 0;
		lHigh = raf.length();
		lAt = lLow;

		//NARROWING THE FIELD
		while ((lHigh - lLow) > nLineSize * 5)
		{
			lMiddle = lLow + ((lHigh - lLow) / 2);
			// Keeps the middle on a record boundary: with lLow 0 and lHigh 264, half is 132 and
			// 132%24 is 12, so the middle is 120.
			lMiddle -= (((lHigh - lLow) / 2) % nLineSize);
			raf.seek(lMiddle);

			long lFromFile = raf.readLong();
			if (lFromFile > lTestId)
			{
				lHigh = lMiddle;
			}
			else
			{
				lLow = lMiddle;
			}
		}

		//FINDING THE LINE
		//Insert above line
		for (; lLow <= lHigh; lLow += nLineSize)
		{
			raf.seek(lLow);

			// Treating end of file as Long.MAX_VALUE makes an id larger than every stored one land
			// at the end.
			long lTest = (lLow == raf.length()) ? Long.MAX_VALUE : raf.readLong();
			if (lTest == lTestId)
			{
				if (bActual)
				{
					lAt = lLow;
				}
				else
				{
					lAt = lLow + nLineSize;
				}
				return lAt;
			}
			else if (lTest > lTestId)
			{
				lAt = lLow;

				return lAt;
			}
		}

		return 0;
	}

	/**
	 * Loops because a single read can return fewer bytes than asked; it returns false if end of
	 * file comes first.
	 */
	private static boolean readFile(RandomAccessFile raf, byte[] b) throws IOException
	{
		int nRead = 0;
		int nOffset = 0;

		while (nOffset < b.length)
		{
			nRead = raf.read(b, nOffset, b.length - nOffset);
			if (nRead == -1)
			{
				return false;
			}
			nOffset += nRead;
		}
		return true;
	}
}
