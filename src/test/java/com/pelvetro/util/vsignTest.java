package com.pelvetro.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class vsignTest
{
  @TempDir Path dir;

  @Test
  void signedFileReadsBackItsFields() throws Exception
  {
    File exe = dir.resolve("rta.bin").toFile();
    File kv  = dir.resolve("sig.txt").toFile();
    byte[] body = new byte[20];
    for (int i = 0; i < body.length; i++)
      body[i] = (byte)(0xf0 + i);
    Files.write(exe.toPath(), body);
    Files.write(kv.toPath(), "instanceid=42\r\nserveraddress=host:8080\r\n".getBytes());

    assertNull(vsign.get(exe.toString()));                   // not signed yet
    assertNull(vsign.set(exe.toString(), kv.toString()));

    assertEquals(32 + 16 + kv.length(), exe.length());       // padded to 16, then the marker
    KVLine sig = vsign.get(exe.toString());
    assertEquals("42", sig.get("instanceid"));
    assertEquals("host:8080", sig.get("serveraddress"));
  }
}
