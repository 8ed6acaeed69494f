package priravik.server;

/**
 * One applet configuration setting: its name, type (1 number, 2 text, 3 yes/no) and default.
 */
public class AppletConfigField {

	public String iname;
	public byte   datatype;
	public String defaultValue;

	/**
	 * The last flag is false in every caller and read by none.
	 */
	public AppletConfigField(String iname, byte datatype, String defaultValue, boolean b) {
		this.iname = iname;
		this.datatype = datatype;
		this.defaultValue = defaultValue;
	}
}
