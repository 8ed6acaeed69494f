package priravik.server;

/**
 * Database report templates. No file of the program reads or sets one, so the store holds
 * nothing.
 */
public class ReportTemplates extends ISharedConfig {
  public void init() {
  }

  /**
   * Called when the plugins changed.
   */
  public void rebootPluginTemplates() {
  }
}
