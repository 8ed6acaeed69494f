package priravik.server;

/**
 * Boot runs this when no database exists yet, to bring over a database of the previous major
 * version. No such database or layout exists for this program, so there is nothing to convert.
 */
public class V7DatabaseUpgrade {

	public void doUpgrade() {
		Boot.appLog("V7DatabaseUpgrade: no earlier database to upgrade");
	}
}
