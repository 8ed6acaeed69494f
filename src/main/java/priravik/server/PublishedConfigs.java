package priravik.server;

/**
 * Published client configurations. No file of the program reads or sets one, so the store holds
 * nothing.
 */
public class PublishedConfigs extends ISharedConfig {
  public void init() {
  }
}
