/*
 * Serializable pairing of a group name with its assigned username.
 */
package priravik.server;

import java.io.Serializable;

public class ACTGroupObject implements Serializable {
  public String groupname;
  public String username;
}
