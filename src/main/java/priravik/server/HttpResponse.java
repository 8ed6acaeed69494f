package priravik.server;

import java.util.Vector;

/**
* <p> The reply of a plugin to a request under /myspeed/plugin/&lt;name&gt;/
* (IPlugin.getHttpResponse). MySpeedClient sends it: the status line of
* nCode, any extra header lines of vHeaders ("Name: value"), Content-Type,
* Content-Length and abData as the body.
*/
public class HttpResponse
{
	public int nCode; 				// HTTP status code, e.g. 200
	public String sContentType; 	// e.g. "text/html"
	public byte[] abData; 			// Body, null for none
	public Vector vHeaders; 		// Extra header lines, null for none

	//===================================
	public HttpResponse(int nCode, String sContentType, byte[] abData)
	//===================================
	{
		this.nCode = nCode;
		this.sContentType = sContentType;
		this.abData = abData;
	}
}
