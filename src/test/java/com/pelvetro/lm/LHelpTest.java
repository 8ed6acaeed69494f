package com.pelvetro.lm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Only a folder with no trial record starts a trial; a record from the future or one that cannot be read has expired. */
class LHelpTest
{
  @TempDir
  File dir;

  private int daysUsed(String record) throws Exception
  {
    if (record != null)
      Files.writeString(new File(dir, "lh-mcs.txt").toPath(), record);
    return new LHelp(dir, "Test", "MCS", 10, 1).days();
  }

  @Test
  void onlyAFolderWithNoRecordStartsATrial() throws Exception
  {
    assertEquals(30, daysUsed("first=" + LocalDate.now(ZoneOffset.UTC).plusDays(400) + "\n"));
    assertEquals(30, daysUsed("first=yesterday\n"));
    assertEquals(30, daysUsed(null)); // the unreadable record was kept as expired
    assertTrue(new File(dir, "lh-mcs.txt").delete());
    assertEquals(0, daysUsed(null));
  }
}
