package priravik.server;

/**
 * Outcome of ISharedConfig.save: status is 0 while the save runs, 1 when saved, 2 when it failed.
 */
public class SaveStatus {
  public volatile int status;
}
