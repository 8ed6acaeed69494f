package priravik.server;

import java.io.File;

/**
 * A file watched by SharedConfig for one store, with the size and time it had when last seen.
 */
public class FileChangeSpec {
  /** A text file. */
  public static final byte TYPE_ASCII=1;

  final File file;
  final ISharedConfig config;
  private long lLastModified;
  private long lLength;

  FileChangeSpec(File f,ISharedConfig cfg) {
    file=f;
    config=cfg;
    seen();
  }

  /**
   * Records the file's present size and time. Returns true if they differ from those last seen.
   */
  synchronized boolean seen() {
    long lMod=file.lastModified();
    long lLen=file.length();
    boolean bChanged=(lMod!=lLastModified || lLen!=lLength);
    lLastModified=lMod;
    lLength=lLen;
    return(bChanged);
  }
}
