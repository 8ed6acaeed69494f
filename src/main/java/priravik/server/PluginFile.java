package priravik.server;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** This class reads and writes the data located in a plugin's .db files.  There
    is one pluginname-yyyymmdd.db file per plugin per day of results*/
public class PluginFile
{
  /**
   * Tab separates the fields of each stored line; getTimeFrom needs it to find where the t= value
   * ends.
   */
  final public static char SEP = '\t';
  /**
   * Serializes addLine and addLineAt on this instance, so the record-size header and the lines
   * are never written by two threads at once. The lock belongs to this instance only.
   */
  private Object m_writeLock = new Object();
  private String m_pluginName = "";
  private File m_dbDir = null;

  public PluginFile(File dbDir, String pluginName)
  {
    m_dbDir = dbDir;
    m_pluginName = pluginName;
  }

  /** Reads the line located at the specified time.  If the line there
      doesn't start with "t="+time, then the same index is tried in the files
      for 12 hours earlier and 12 hours later.
      @param time the time at which to read the line
      @param index the index into the file of the line to read
      @return the line located there, or null if none.*/
  public String readLine(long time, long index)
  {
    // A line is accepted only if it starts with "t=" plus this exact time. The file for the time's
    // own UTC day is tried first.
    String line = readLine(time, time, index);
    if (line == null || !line.startsWith("t=" + time))
      line = readLine(time - 43200000L, time, index);
    if (line == null || !line.startsWith("t=" + time))
      line = readLine(time + 43200000L, time, index);
    return line;
  }

  /** Reads the line located at the specified position.
      @param fileTime the time of the date file in which to look
      @param lineTime the time of the line to read
      @param index the index into the file of the line to read
      @return the line located there, or null if none.*/
  private String readLine(long fileTime, long lineTime, long index)
  {
    // Returns null when the file is missing, when the index is past the end, or on any I/O error,
    // which is logged.
    RandomAccessFile raf = null;

    try
    {
      // Open the file to find the length of each record (that's stored as the first 4 bytes of the file)
      File file = getFileFor(fileTime);
      if (!file.exists())
        return null;
      raf = new RandomAccessFile(file, "r");

      // Check the size of the file
      long lFileSize = raf.length();
      // The first 4 bytes hold the longest line length written so far. A file shorter than 4 bytes
      // gives 0, which makes the read buffer empty.
      int nRecordSize = (lFileSize < 4) ? 0 : raf.readInt();
      
      if (index > lFileSize)
        return null;

      // Seek to the specified point in the file
      raf.seek(index);

      // Read up to one record's worth of bytes
      byte[] buf = new byte[nRecordSize];
      // One record size is always enough for a whole line, because writers only grow the header.
      // Any bytes after the first '\n' belong to the next line and are discarded.
      int nBytes = Util.readFully(raf, buf);

      // Return the bytes up to the end of the line
      int len = 0;
      // If no newline is found in the bytes read, all of them are returned.
      while (len < nBytes && buf[len] != '\n')
        len++;
      // Decoded with the platform default charset, the same one getBytes() uses when writing.
      return new String(buf, 0, len);
    }
    catch (Exception e)
    {
      Boot.appLog("PluginFile.readLine exception:" + e.getMessage());
      return null;
    }
    finally
    {
      // Exceptions from closing, including when the file never opened, are ignored.
      try { raf.close(); } catch (Exception e) {}
    }
  }

  /** Adds a line at a specific position in the database file.
      @param lineTime the time of the date file in which to add the line
      @param line the line to save to the PluginFile
      @param index the index into the file at which to save the line
      @return true on success, false on error*/
  public boolean addLineAt(long lineTime, String line, long index)
  {
    synchronized (m_writeLock)
    {
      // The "t=<time>\t" prefix is added unless already present, so the readLine check can find
      // the time.
      String sT = "t=" + lineTime + '\t';
      // Every stored line ends in '\n', which readLine and seekToNextLine treat as the line
      // delimiter.
      String newLine = (line.startsWith(sT) ? "" : sT) + line + "\n";
      File file = getFileFor(lineTime);
      RandomAccessFile raf = null;

      try
      {
        raf = new RandomAccessFile(file, "rw");

        // Read the record size from the file
        int nRecordSize = (raf.length() < 4) ? 0 : raf.readInt();

        // If we have to expand the record size, seek back to the start of the file and save the new record size
        if (newLine.getBytes().length > nRecordSize)
        {
          // The header only grows. For example, with a stored size of 80 and a new 95-byte line,
          // it becomes 95.
          raf.seek(0);
          raf.writeInt(newLine.getBytes().length);
        }

        // Move to the specified position and write out the data
        raf.seek(index);
        // Overwrites the bytes at index and shifts nothing after them. An index below 4 would
        // overwrite the header.
        raf.write(newLine.getBytes());
      }
      catch (Exception e)
      {
        Boot.appLog("PluginFile.addLineAt exception:" + e.getMessage());
        return false;
      }
      finally
      {
        try { raf.close(); } catch (Exception e) {}
      }
      return true;
    }
  }

  /** Adds a line to a database, which theoretically can also be any file with lines of '\n' terminated text.
      This added line is appended, so the index of every line already stored stays valid.
      @param lineTime the time of the date file in which to add the line
      @param line the line to save to the PluginFile
      @param specificFile the file to write to, or null to use the date file for lineTime
      @return the index of saved line or -1 if error*/
  public int addLine(long lineTime, String line, File specificFile) 
  {
    synchronized (m_writeLock)
    {
      int idx = 0;
      String sT = "t=" + lineTime + '\t';
      String newLine = (line.startsWith(sT) ? "" : sT) + line + "\n";
      // specificFile overrides the day file derived from lineTime.
      File file = specificFile != null ? specificFile : getFileFor(lineTime);
      RandomAccessFile raf = null;

      try
      {
        raf = new RandomAccessFile(file, "rw");

        // Read the record size from the file
        int nRecordSize = (raf.length() < 4) ? 0 : raf.readInt();

        // If we have to expand the record size, seek back to the start of the file and save the new record size
        if (newLine.getBytes().length > nRecordSize)
        {
          // On a new file this writes the 4-byte header first, so the file length is 4 and the first
          // line lands at offset 4.
          raf.seek(0);
          raf.writeInt(newLine.getBytes().length);
        }

        // The line goes at the end, whatever its time: master records keep the index of each line
        // stored, so a line once written must not move.
        raf.seek(raf.length());
        long lPos = raf.getFilePointer();
        // Anything from the insertion point to the end would be written back after the new line;
        // at the end there is nothing.
        byte[] buf = readBytes(raf, lPos, raf.length());
        raf.seek(lPos);
        raf.write(newLine.getBytes());
        if (buf != null)
          raf.write(buf, 0, buf.length);
        // The byte offset of the new line is what callers store and later pass to readLine.
        idx = (int) lPos;
      }
      catch (Exception e)
      {
        Boot.appLog("PluginFile.addLine exception:" + e.getMessage());
        return -1;
      }
      finally
      {
        try { raf.close(); } catch (Exception e) {}
      }
      return idx;
    }
  }

  /** Returns all the bytes from the reader between the specified start (inclusive) and end (exclusive)
      indices, or null if none. */
  static final private byte[] readBytes(RandomAccessFile raf, long startIdx, long endIdx)
  {
    byte[] buf = null;
    // An empty range returns null, not an empty array; addLine checks for null.
    if (endIdx - startIdx > 0)
    {
      // Reads from the current file pointer, and startIdx is used only for the length. The caller
      // must already be positioned at startIdx.
      buf = new byte[(int)(endIdx - startIdx)];
      int nBytes = Util.readFully(raf, buf);
      // A short read trims the array to the bytes actually read.
      if (nBytes < buf.length)
      {
        byte[] newBuf = new byte[nBytes];
        System.arraycopy(buf, 0, newBuf, 0, nBytes);
        buf = newBuf;
      }
    }
    return buf;
  }

  /** Returns the filename to which a test should be written.
      @param testTime the time when the test took place
      @return a file in UTC time that corresponds to the passed in time */
  private File getFileFor(long testTime)
  {
    UTCDate date = new UTCDate(testTime);
    // The +1900 and +1 treat getYear as years since 1900 and getMonth as zero-based. Month and day
    // are zero-padded to two digits, giving "<plugin>-yyyymmdd.db", which deleteTo parses back as
    // an int.
    String sFile = m_pluginName + "-" + (date.getYear()+1900) + Util.zfill(date.getMonth()+1, 2) +
                   Util.zfill(date.getDate(), 2) + ".db";
    return new File(m_dbDir, sFile);
  }

  /** Seeks to the beginning of the line that is "on" or after the
      specified date.
      @param raf the file to read
      @param date the date we want to get to
      @param seekToPosition if false, the position of the file pointer is
          set to the beginning of the line that has a date that matches
          the passed-in time.  If true, the position of the file
          pointer is set to the end of the line with the same date/time.
          So if false, then we have read up to but not including that
          line.  If true, then we have read the line with the matching
          date. */
  static private void seekToDate(RandomAccessFile raf, long date, boolean seekToPosition) 
    throws IOException
  {
    // A file under 4 bytes has no header and no lines, so the pointer is left at 0.
    raf.seek(0);
    if (raf.length() < 4)
      return;
    
    // We seek to the middle of the stream, and then see if the date
    // on that line is after or before the date we're looking for.
    // We do this divide-and-conquer until we're sure we're getting close
    // to the first match, plus or minus a few lines.
    int nRecordSize = raf.readInt();
    // Searching starts after the 4-byte header.
    long lSmallPos = 4;
    long lBiggestPos = raf.length();
    // Each probe lands mid-line, so it skips to the next line start before reading a time. Halving
    // stops once the range is at most five record sizes, and a linear scan finishes the search.
    while (lBiggestPos - lSmallPos > (5 * nRecordSize))
    {
      raf.seek((lBiggestPos + lSmallPos) / 2);
      if (!seekToNextLine(raf))
      {
        // No newline after the probe means it fell in the last line. The upper bound becomes the
        // file end and halving stops.
        lBiggestPos = raf.length();
        break;
      }
      long lPos = raf.getFilePointer();
      long lNewDate = readDate(raf);
      // readDate returns 0 when no t= value was parsed; the current bounds are kept.
      if (lNewDate == 0)
        break;
      // For an equal time, false lowers the upper bound so the scan finds the first equal line.
      // True raises the lower bound so the scan passes equal lines.
      if (lNewDate > date || (lNewDate == date && !seekToPosition))
        lBiggestPos = lPos;
      else
        lSmallPos = lPos;
    }

    // Now that we're close, find the first date
    long lPos = lSmallPos;
    // lSmallPos is always a line start: either 4 or the position just after a '\n'.
    while (lSmallPos < lBiggestPos && lPos <= lBiggestPos)
    {
      raf.seek(lPos);
      long lNewDate = readDate(raf);
      if (lNewDate >= date)
      {
        // Only the matching line found here is skipped. Further lines with the same time are not
        // passed.
        if (lNewDate == date && seekToPosition)
          seekToNextLine(raf);
        else
          raf.seek(lPos);
        return;
      }
      if (!seekToNextLine(raf))
        break;
      lPos = raf.getFilePointer();
    }

    // Just in case we fell through to the end
    raf.seek(lBiggestPos);
  }

  /** Reads until the next line is found (until a \n is detected), or to
      the end of the file if no more newlines are found.
      @return true if a newline char was found, false if the end of the
              file has been reached.  */
  static private boolean seekToNextLine(RandomAccessFile raf)
    throws IOException
  {
    // On true the pointer sits just after the '\n'; on false it sits at the end of the file.
    int nCh = 0;
    while ((nCh = raf.read()) != '\n' && nCh >= 0);
    return (nCh >= 0) ? true : false;
  }

  /** Returns the date on the current line. */
  static private long readDate(RandomAccessFile raf)
    throws IOException
  {
    // Read small chunks until a date is found (does not need to be
    // very many characters)
    long lPos = raf.getFilePointer();
    StringBuffer outBuf = new StringBuffer();
    // Reads 23-byte chunks and reparses the accumulated text after each one. The search is not
    // limited to the current line: it stops at the first complete t= value or at the end of the
    // file.
    byte[] buf = new byte[23];
    int nBytes = 0;
    long lDate = 0;

    while ((nBytes = raf.read(buf)) > 0)
    {
      outBuf.append(new String(buf, 0, nBytes));

      // Find the t=xxxx field
      lDate = getTimeFrom(outBuf.toString());
      if (lDate > 0)
        break;
    }

    // Seek back to where we started
    raf.seek(lPos);
    // The pointer was restored to where reading began, so callers can seek relative to the line
    // start.
    return lDate;
  }

  /** Returns the t=* field in the line. */
  static private long getTimeFrom(String line)
  {
    // Find the "t=" field and the tab that ends it
    int nI = line.indexOf("t=");
    // Returns 0 until the tab after the value has been read, so a value cut at a chunk boundary is
    // not parsed early. For example, "t=12345\tr=7" gives 12345 and "t=\t" gives 0. A non-numeric
    // value throws to the caller.
    int nJ = (nI >= 0) ? line.indexOf(SEP, nI) : -1;

    // Only parse once the whole value has been read
    return (nJ > nI + 2 && nI >= 0) ? Long.parseLong(line.substring(nI + 2, nJ)) : 0;
  }

  /** Deletes the files of this plugin whose date is before the date of the specified time. */
  public void deleteTo(long lTime)
  {
    // Encode the cutoff date as yyyymmdd
    UTCDate date = new UTCDate(lTime);
    // yyyy*10000 + mm*100 + dd, so integer order matches date order. For example, year Y, month 3,
    // day 7 gives Y*10000 + 307.
    int nDateEncoded = (date.getYear() + 1900) * 10000 + (date.getMonth() + 1) * 100 + date.getDate();

    // Get a list of all the files in the data directory.  Take a look at each file, and delete it if it
    // is a file for this plugin and it is below the cutoff date stamp (this extra check is so we don't delete
    // any files that we shouldn't delete).
    int nDeleted = 0;
    // File.list returns null if the directory is missing or unreadable; the loop then does
    // nothing.
    String[] sFiles = m_dbDir.list();
    for (int i = 0; sFiles != null && i < sFiles.length; i++)
    {
      // Including the "-" keeps another plugin whose name merely starts with this one from
      // matching.
      if (sFiles[i].startsWith(m_pluginName + "-") && sFiles[i].endsWith(".db"))
      {
        int nFileDateEncoded = -1;
        try
        {
          // The text between "<name>-" and ".db" must parse as an int. Anything else leaves -1,
          // and the file is kept.
          nFileDateEncoded = Integer.parseInt(sFiles[i].substring(m_pluginName.length() + 1, sFiles[i].length() - 3));
        }
        catch (Exception e) {}
        // Strictly earlier, so the cutoff day's own file is kept.
        if (nFileDateEncoded != -1 && nFileDateEncoded < nDateEncoded)
        {
          // Got one!  Delete it.
          File file = new File(m_dbDir, sFiles[i]);
          nDeleted++;
          file.delete();
        }
      }
    }
    // The first count is every entry in the directory, not just this plugin's files.
    Boot.appLog("PluginFile.deleteTo of " + (sFiles == null ? 0 : sFiles.length) + " deleted " + nDeleted + " file(s)");
  }
} // class PluginFile
