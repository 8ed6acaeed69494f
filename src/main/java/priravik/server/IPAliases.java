package priravik.server;

/**
 * IP alias settings. No file of the program reads or sets an alias, so the store holds nothing.
 */
public class IPAliases extends ISharedConfig {
  public void init() {
  }
}
