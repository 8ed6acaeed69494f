package priravik.server;

import com.pelvetro.io.IO;
import com.pelvetro.util.U;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Store all the information about a publication site<br>
 * The site can be for RA, Applet, or App
 */
public class Publication
{
	/**
	 * Constant for the RA publication type
	 */
	final static public int TYPE_RA = 1;

	/**
	 * Constant for the Applet publication type<br>
	 * This is for the applet type
	 */
	final static public int TYPE_APPLET = 2;

	/**
	 * Constant for the App publication type<br>
	 * This is for the application type
	 */
	final static public int TYPE_APP = 3;

	/**
	 * Static counter for the publication Id<br>
	 * This is used to assign the ID to the publication
	 */
	private static int g_nPubId = 0;

	/**
	 * String containing the publiction id<br>
	 * Generated ids are of length 10 with leading 0's
	 */
	private String m_pubId;

	/**
	 * String which is the user-friendly name for the publication<br>
	 * This is the name which the users can recognize the implementation
	 */
	private String m_fname;

	/**
	 * String which is the URL for this publication<br>
	 * This is the path where files will be published to with the location
	 * being relative to the publish directory
	 */
	private String m_url;

	/**
	 * int with the type of the publication which could be RA, applet, or app
	 */
	private int m_nType;

	/**
	 * int that corresponds to the main test specification ID
	 */
	private int m_nTestSpecId;

	/**
	 * flag that is set when this publication is a copy of an existing cloned
	 * publication
	 */
	private boolean m_bCopy = false;

	/**
	 * name of the cloned publication
	 */
	private String m_sFileSource;

	/**
	 * flag to indicate that the cloned publication should be converted to be
	 * HTML5 compatible
	 */
	private boolean m_bConvert = false;

	/**
	 * string which contains the old configuration of the file being cloned
	 */
	private String m_sAppletConfig;

	/**
	 * string which contains the old HTML of the file whose publication is being
	 * cloned
	 */
	private String m_pubHtmlOld = null;

	/**
	 * boolean value for the RA publication which states if the SID is prompted
	 * at run time or fixed
	 */
	private boolean m_bRASIDPrompt;

	/**
	 * string which contains the text that the end user sees when they are prompted
	 * for the SID
	 */
	private String m_raUserSIDPrompt;

	/**
	 * string which contains the SID that the end user must enter in order to login
	 */
	private String m_raFixedSID;

	/**
	 * agent ID used to identify the RA
	 */
	private String m_raAgentId;

	/**
	 * Vector of Strings which are the different applet templates for this applet
	 */
	private Vector m_appletTemplates;

	/**
	 * string containing the name of the applet configuration for the site
	 */
	private String m_appletConfig;

	/**
	 * boolean determining whether or not to create a new applet configuration
	 */
	private boolean m_bCreateAppletConfig;

	/**
	 * Factory method to create a Publication from a string in comma and equal
	 * delineated format
	 * @param line String containing the information createing the publication
	 * @return Publication or null if one can't be createad from the given String
	 */
	static public Publication fromString(String line)
	{
		try
		{
			Publication p = new Publication();

			// The format is comma-separated key=value pairs, as written by toString. Keys that are
			// not recognised are ignored. The trailing comma toString adds is harmless because
			// StringTokenizer skips empty tokens.
			StringTokenizer tok = new StringTokenizer(line, ",");
			while (tok.hasMoreTokens())
			{
				String t = tok.nextToken();
				// The token is split at the first '=' only, so a value may itself contain '='. A
				// token with no '=', or with nothing before it, is skipped.
				int index = t.indexOf('=');
				if (index <= 0) continue;

				String key = t.substring(0, index);
				String value = t.substring(index+1);

				if (key.equals("id"))
					p.m_pubId = "-".equals(value) ? null : value;
				else
				if (key.equals("oldpubhtml"))
					p.m_pubHtmlOld = "-".equals(value) ? null : Util.dec(value);
				else
				if (key.equals("friendlyname"))
					p.m_fname = "-".equals(value) ? null : Util.dec(value);
				else
				if (key.equals("url"))
					p.m_url = "-".equals(value) ? null : Util.dec(value);
				else
				if (key.equals("type"))
					p.m_nType = Integer.parseInt(value);
				else
				if (key.equals("testspecid"))
					p.m_nTestSpecId = Integer.parseInt(value);
				else
				if (key.equals("rasidprompt"))
					p.m_bRASIDPrompt = "y".equals(value);
				else
				if (key.equals("rausersidprompt"))
					p.m_raUserSIDPrompt = "-".equals(value) ? null : Util.dec(value);
				else
				if (key.equals("rafixedsid"))
					p.m_raFixedSID = "-".equals(value) ? null : Util.dec(value);
				else
				if (key.equals("raagentid"))
					p.m_raAgentId = "-".equals(value) ? null : value;
				else
				if (key.equals("appletconfig"))
					p.m_appletConfig = "-".equals(value) ? null : Util.dec(value);
				else
				if (key.equals("createappletconfig"))
					p.m_bCreateAppletConfig = "y".equals(value);
				else
				if (key.equals("copy"))
					p.m_bCopy = "y".equals(value);
				else
				if (key.equals("filesource"))
					p.m_sFileSource = "-".equals(value) ? null : Util.dec(value);
				else
				if (key.equals("convert"))
					p.m_bConvert = "y".equals(value);
				else
				if (key.equals("sappletconfig"))
					p.m_sAppletConfig = "-".equals(value) ? null : Util.dec(value);
				else
				if (key.equals("applettemplates"))
				{
					// Templates are ';'-separated. "-" means none, which is the form toString
					// writes for an empty list.
					if ("-".equals(value))
						p.m_appletTemplates = null;
					else
					{
						p.m_appletTemplates = new Vector();
						StringTokenizer templateTok = new StringTokenizer(value, ";");
						while (templateTok.hasMoreTokens())
							p.m_appletTemplates.addElement(templateTok.nextToken());
					}
				}
			}

			// A Publication with no friendly name, or with no "type" key, is rejected. The private
			// constructor sets the type to -1, so a missing "type" key leaves that marker in
			// place.
			if (p.m_fname==null || p.m_nType==-1)
				return null;
			// An id is generated only when the line had none or had "-". The static counter starts
			// at 0 on every run, so the first generated id uses 1.
			if (p.m_pubId == null)
				p.m_pubId = Util.zfill(++g_nPubId, 10);
			return p;
		} catch (Exception exc)
		{
			// A bad number in "type" or "testspecid" ends up here. The whole line is then rejected
			// and null is returned.
			Boot.appLog("Publication.fromString line:" + line + " exception:" + exc.getMessage());
			return null;
		}
	}

	/**
	 * private constructor<br>
	 * this method is required for only the fromString method above
	 */
	private Publication()
	{
		// A type of -1 marks "not set" for fromString's validity check.
		m_nType = -1;
	}

	/**
	 * Create a new publication object
	 * @param name String with the publication friendly name
	 * @param type int containing the type of publication (RA, APPLET, APP)
	 */
	public Publication(String id, String url, String name, int type,
			boolean bCopy, String copyName, boolean convert, String originalConfig, String oldHTML)
	{
		m_pubId = id;
		m_url = url;
		m_fname = name;
		m_nType = type;
		m_bCopy = bCopy;
		m_sFileSource = copyName;
		m_bConvert = convert;
		m_sAppletConfig = originalConfig;
		m_pubHtmlOld = oldHTML;
	}

	/**
	 * get the ID of the publication
	 * @return String containing the publication ID
	 */
	public String getPublicationId()
	{
		return m_pubId;
	}

	/**
	 * get the URL path of the publication
	 * @return String containing the publication URL
	 */
	public String getUrl()
	{
		return m_url;
	}

	/**
	 * set the URL path of the publication
	 * @param url String containing the new publication URL
	 */
	public void setUrl(String url)
	{
		m_url = url;
	}

	/**
	 * get the publication's friendly name such as MainSite
	 * @return String containing the name of the publication
	 */
	public String getName()
	{
		return m_fname;
	}

	/**
	 * set the friendly name for the publication
	 * @param name String containing the new publication name
	 */
	public void setName(String name)
	{
		m_fname = name;
	}

	/**
	 * get the publication type
	 * @return int which is the publication type of one of the
	 * following values - TYPE_RA, TYPE_APPLET, TYPE_APP
	 */
	public int getType()
	{
		return m_nType;
	}

	/**
	 * set the publication type
	 * @param type int containing the new publication type
	 */
	public void setType(int type)
	{
		m_nType = type;
	}

	/**
	 * get the test specification ID used in the publication
	 * @return int containing the test specification used by the publication
	 */
	public int getTestSpecId()
	{
		return m_nTestSpecId;
	}

	/**
	 * set the testing specification ID to be used
	 * to determine which content is downloaded
	 * @param id int containing the test specification ID in the application
	 */
	public void setTestSpecId(int id)
	{
		m_nTestSpecId = id;
	}

	/**
	 * determine if a user-friendly identification prompt is required to
	 * start the assessment or not
	 */
	public boolean isRASIDPrompt()
	{
		return m_bRASIDPrompt;
	}

	/**
	 * returns the text entered to be displayed to the end user
	 */
	public String getRAUserSIDPrompt()
	{
		return m_raUserSIDPrompt;
	}

	/**
	 * returns the SID string which will input automatically when starting the
	 * test session
	 */
	public String getRAFixedSID()
	{
		return m_raFixedSID;
	}

	/**
	 * sets whether the RA requires a user-friendly identification prompt and
	 * the text to be used to prompt the end user
	 */
	public void setRASIDPrompt(boolean sidPrompt, String sidText)
	{
		// Only one of the two texts is replaced. The SID prompt text is set when prompting, the
		// fixed SID otherwise, and the other keeps its previous value.
		m_bRASIDPrompt = sidPrompt;
		if (sidPrompt)
			m_raUserSIDPrompt = sidText;
		else
			m_raFixedSID = sidText;
	}

	/**
	 * returns the agent ID for this RA
	 */
	public String getRAAgentId()
	{
		return m_raAgentId;
	}

	/**
	 * sets the agent ID for this RA
	 */
	public void setRAAgentId(String agentId)
	{
		m_raAgentId = agentId;
	}

	/**
	 * Add a new template to create an applet site
	 * @param appletTemplate String containing the template to add
	 */
	public void addAppletTemplate(String appletTemplate)
	{
		if (m_appletTemplates == null)
			m_appletTemplates = new Vector();
		m_appletTemplates.addElement(appletTemplate);
	}

	/**
	 * Removes an applet template from the publication
	 * @param appletTemplate String with the name of the applet template to remove
	 */
	public void removeAppletTemplate(String appletTemplate)
	{
		if (m_appletTemplates != null)
			m_appletTemplates.removeElement(appletTemplate);
	}

	/**
	 * Removes all applet templates from the publication
	 */
	public void clearAppletTemplates()
	{
		if (m_appletTemplates != null)
			m_appletTemplates.removeAllElements();
	}

	/**
	 * Gets all the templates for an applet site
	 * @return String[] containing the applet templates
	 */
	public String[] getAppletTemplates()
	{
		return m_appletTemplates == null ? new String[0] : (String[])Util.renderVector(m_appletTemplates, String.class);
	}

	/**
	 * get the applet's configuration name
	 * @return String containing the applet's configuration name
	 */
	public String getAppletConfig()
	{
		return m_appletConfig;
	}

	/**
	 * sets the applet's configuration name
	 * @param value String with the applet configuration name
	 */
	public void setAppletConfig(String value)
	{
		m_appletConfig = value;
	}

	/**
	 * check to see whether a new applet configuration needs to be
	 * created for this site
	 * @return boolean - true if it needs to be created otherwise false
	 */
	public boolean isCreateAppletConfig()
	{
		return m_bCreateAppletConfig;
	}

	/**
	 * sets whether to create a new applet configuration for this site or not
	 * @param value boolean to determine if a new applet configuration will
	 * be created
	 */
	public void setCreateAppletConfig(boolean value)
	{
		m_bCreateAppletConfig = value;
	}

	/**
	 * returns if the page file contains text or not
	 */
	public boolean bFileContainsText()
	{
		if (this.getPageFile() == null)
			return false;

		String sFileLines[] = IO.readFileLines(this.getPageFile().toString());

		// A non-null array with at least one line counts as containing text.
		if (sFileLines != null && sFileLines.length > 0)
			return true;

		return false;
	}

	/**
	 * returns if the page file contains the HTML-specific applet values
	 */
	public boolean bContainsMAppletParams()
	{
		if (this.getPageFile() == null)
			return false;

		String sFileLines[] = IO.readFileLines(this.getPageFile().toString());

		for(int i = 0; sFileLines != null && i < sFileLines.length; i++)
			if (sFileLines[i]!=null && sFileLines[i].indexOf("m_applet_params") != -1)
				return true;

		return false;
	}

	/**
	 * converts the applet page to support running HTML5
	 */
	public String convertToHtml5(String htmltext, boolean bChangeFile)
	{
		if (htmltext != null)
		{
			String sBodySearch = "<body>";
			int iIndex0 = htmltext.indexOf(sBodySearch);

			// Each marker is only acted on when its index is above 0, so a marker at the very
			// start of the text is treated as absent.
			if (iIndex0 > 0)
			{
				String sBodyReplace = "<body onunload=\"unloadFunction()\" style=\"background-color:white\">";
				htmltext = htmltext.substring(0,iIndex0) + sBodyReplace + htmltext.substring(iIndex0+sBodySearch.length());
			}

			String sAppletCustomSearch = "<div id=\"id_applet_custom_text\"></div>";
			String sAppletCustomReplace;
			String sHtml5Canvas;
			// The canvas block is inserted before the custom-text div, and the div itself is kept.
			int iCanvasIndex0 = htmltext.indexOf(sAppletCustomSearch);

			if (iCanvasIndex0 > 0)
			{
				sHtml5Canvas = "canvs3";
				sAppletCustomReplace = "<div id=\"canvas-container\"><canvas id=\""+sHtml5Canvas+"\" style=\"background-color:#F0F0F0;\">" +
										"Your browser does not support the HTML5 canvas tag.</canvas><br><br></div>";
				htmltext = htmltext.substring(0,iCanvasIndex0) + sAppletCustomReplace + htmltext.substring(iCanvasIndex0);
			}

			String sAppletSearch0 = "<applet";
			String sAppletSearch1 = "</applet>";
			String sAppletText;
			int iAppletIndex0 = htmltext.indexOf(sAppletSearch0);
			int iAppletIndex1 = htmltext.indexOf(sAppletSearch1);

			if (iAppletIndex0 > 0 && iAppletIndex1 > 0)
			{
				// The applet element's text is replaced by a script that holds that text as the
				// m_applet_params variable. bContainsMAppletParams looks for that same name.
				sAppletText = htmltext.substring(iAppletIndex0, iAppletIndex1);
				String sAppletTextNew = sAppletChange(sAppletText);
				htmltext = htmltext.substring(0,iAppletIndex0) + sAppletTextNew + htmltext.substring(iAppletIndex1+10);
			}

			String sClosingBodyTag = "</body>";
			int iIndex1 = htmltext.indexOf(sClosingBodyTag);
			if (iIndex1 > 0)
			{
				String sJavascriptReplace = "<script src=\"boot.lib\"></script>";
				htmltext = htmltext.substring(0,iIndex1) + sJavascriptReplace + htmltext.substring(iIndex1);
			}

			// The page file is rewritten only when all five markers were found and bChangeFile is
			// set. In every case the converted text is returned.
			if (iIndex0 > 0 && iCanvasIndex0 > 0 && iAppletIndex0 > 0 && iAppletIndex1 > 0 && iIndex1 > 0
				&& bChangeFile)
				IO.writeFileLine(this.getPageFile().toString(), htmltext);
		}

		return htmltext;
	}

	/**
	 * gets the HTML file that relates to this publication
	 */
	public File getPageFile()
	{
		if (m_url == null)
			return null;

		// The URL is relative to the publish directory. An empty URL or one ending in '/' gets
		// "index.html", and a last segment without a dot gets ".html". For example, "sites/" maps
		// to publishDir/sites/index.html, and "sites/main" maps to publishDir/sites/main.html.
		String url = new String(m_url);
		if ("".equals(url) || url.endsWith("/"))
			url += "index.html";
		File f = Boot.publishDir();
		// Repeated or leading '/' produce no empty path segments, because StringTokenizer drops
		// empty tokens.
		StringTokenizer tok = new StringTokenizer(url, "/");
		while(tok.hasMoreTokens())
		{
			String s = tok.nextToken();
			f = new File(f, s);
		}
		if (f.getName().indexOf('.') < 0)
		{
			File fp = f.getParentFile();
			f = new File(fp, f.getName() + ".html");
		}
		return f;
	}

	/**
	 * Find/identifies the applet parameters string in the applet text
	 * @param sAppletText the input applet text
	 * @return Converts the applet text to a new string so it can run under HTML5
	 */
	private String sAppletChange(String sAppletText)
	{
		String sJavascriptBegin = "<script type=\"text/javascript\">";
		String sJavascriptEnd = "</script>";

		String sNewlineReplace = "\\\n";
		String sNewlineSearch = "\n";

		String sAppletOutput = sAppletText;
		// Each newline becomes a backslash followed by a newline, which lets the text continue
		// across lines inside the single-quoted JavaScript string.
		sAppletOutput = U.replace(sAppletOutput, sNewlineSearch, sNewlineReplace);

		sAppletOutput = sJavascriptBegin + "var m_applet_params = \'" + sAppletOutput + "\'" + sJavascriptEnd;

		return sAppletOutput;
	}

	/**
	 * updates the applet configuration for the publication
	 * @param htmltext Text with the HTML to update
	 */
	private String updateAppletConfig(String htmltext)
	{
		// htmltext must not be null. When there is no config param, a "default" config param is
		// inserted before the testspecid param. Otherwise the whole config tag, up to its first
		// '>', is replaced with one naming m_appletConfig.
		String configLine0 = "<param name=\"config\"";

		String configLine1 = ">";
		int iIndex0 = htmltext.indexOf(configLine0);
		int iIndex1 = htmltext.indexOf(configLine1, iIndex0);

		if (iIndex0 == -1)
		{
			String configLineTest0 = "<param name=\"testspecid\"";
			String configLineTest1 = ">";
			int iIndexTest0 = htmltext.indexOf(configLineTest0);
			int iIndexTest1 = htmltext.indexOf(configLineTest1, iIndexTest0);

			if (iIndexTest0 > 0 && iIndexTest1 > 0)
			{
				String configLineReplace = "<param name=\"config\" value=\"" + "default" + "\">";
				Boot.appLog("Publication.updateAppletConfig applet config absent injecting default before testspecid");
				htmltext = htmltext.substring(0,iIndexTest0) + configLineReplace + htmltext.substring(iIndexTest0);
			}
		}
		else if (iIndex0 > 0 && iIndex1 > 0)
		{
			String configLineReplace = "<param name=\"config\" value=\"" + m_appletConfig + "\">";
			Boot.appLog("Publication.updateAppletConfig applet config found updating to " + configLineReplace);
			htmltext = htmltext.substring(0,iIndex0) + configLineReplace + htmltext.substring(iIndex1+1);
		}

		return htmltext;
	}

	/**
	 * Get the HTML text for this publication given a codebase url and mode
	 * @param url String with the URL of the codebase
	 * @param mode String with the mode of publish ("html5" or null)
	 */
	private String getHTMLText(String url, String mode)
	{
		String codebase = "";
		if (url != null)
		{
			int scheme = url.indexOf("://");
			int slash = url.indexOf('/', scheme < 0 ? 0 : scheme+3);
			if (slash >= 0)
				url = url.substring(0, slash);
			if (scheme < 0)
				url = "http://" + url;
			codebase = url;
		}

		if (m_nType == TYPE_RA)
		{
			Agent agent = Boot.getAgents(false).getAgent(m_raAgentId);

			String agentFriendlyName = agent == null ? "-" : agent.getFriendlyName();

			// When there is no SID prompt, the prompt block is wrapped in HTML comment markers so
			// the template hides it.
			return HTML.getTemplate(null, "template_ra.html", new String[] {"PROMPT", "PROMPTCOMMENTSTART", "PROMPTCOMMENTEND", "RTAID", "FRIENDLYNAME", "CODEBASE", "RAFN"},
						new String[] {(m_bRASIDPrompt?m_raUserSIDPrompt:""), (m_bRASIDPrompt?"":"<!--"),
						(m_bRASIDPrompt?"":"-->"), m_raAgentId, (m_raFixedSID==null?"":m_raFixedSID), codebase, agentFriendlyName});
		}
		else if (m_nType == TYPE_APPLET)
		{
			File templateFile = null;

			// Only the first template's "page" option picks the page. If it has none, or there are
			// no templates, the "basic" template is used.
			if (m_appletTemplates != null && !m_appletTemplates.isEmpty())
			{
				String templateName = (String)m_appletTemplates.elementAt(0);
				PublishTemplate template = templateName == null ? null : Boot.getPublishTemplates().getPublishTemplate(templateName);
				String pageOption = template == null ? null : template.getOption("page", null);
				templateFile = pageOption == null ? null : template.getFile(pageOption);
			}

			if (templateFile == null)
			{
				String templateName = "basic";
				PublishTemplate template = templateName == null ? null : Boot.getPublishTemplates().getPublishTemplate(templateName);
				String pageOption = template == null ? null : template.getOption("page", null);
				templateFile = pageOption == null ? null : template.getFile(pageOption);
			}

			if (templateFile != null)
			{
				// In html5 mode the template placeholders get the body, canvas, boot script and
				// style blocks, and the applet element is then turned into a script as in
				// convertToHtml5. Otherwise those placeholders are left empty or plain.
				boolean bHTML5 = mode!=null && mode.equals("html5");
				String lpBody;
				String lpCanvas;
				String lpJavascript;
				String lpStyle;

				if (bHTML5)
				{
					lpBody = "<body onunload=\"unloadFunction()\" style=\"background-color:white\">";
					lpCanvas = "<div id=\"canvas-container\"><canvas id=\"canvs3\" style=\"background-color:#F0F0F0;\">" +
									"Your browser does not support the HTML5 canvas tag.</canvas><br><br></div>";
					lpJavascript = "<script src=\"boot.lib\"></script>";
					lpStyle = "<style type=\"text/css\"> #canvas-container { text-align:center; } </style>";
				}
				else
				{
					lpBody = "<body>";
					lpCanvas = "";
					lpJavascript = "";
					lpStyle = "";
				}

				String html = HTML.getTemplate(null, templateFile,
							new String[] {"APPLETCONFIG", "TESTSPECID", "CODEBASE", "BODY", "CANVAS", "BOOT", "STYLE"},
							new String[] {m_appletConfig, ""+m_nTestSpecId, codebase, lpBody, lpCanvas, lpJavascript, lpStyle});

				if (bHTML5)
				{
					String sAppletSearch0 = "<applet";
					String sAppletSearch1 = "</applet>";
					String sAppletText;
					int iAppletIndex0 = html.indexOf(sAppletSearch0);
					int iAppletIndex1 = html.indexOf(sAppletSearch1);

					if (iAppletIndex0 > 0 && iAppletIndex1 > 0)
					{
						sAppletText = html.substring(iAppletIndex0, iAppletIndex1);
						String sAppletTextNew = sAppletChange(sAppletText);
						html = html.substring(0,iAppletIndex0) + sAppletTextNew + html.substring(iAppletIndex1+10);
					}
				}
				return html;
			}

			return null;
		}
		// TYPE_APP, and any other type, has no page text.
		return null;
	}

	/**
	 * method invoked for creating the HTML page which represents this publication
	 * @param bWriteToFile boolean to determines whether text should be written
	 * or not
	 * @param pubMode String with the publish mode (e.g. html5)
	 */
	public boolean createPage(boolean bWriteToFile, String pubMode)
	{
		File outputFile = getPageFile();

		// A dry run (bWriteToFile false) may go ahead without a page file. A real write cannot.
		if (outputFile == null && bWriteToFile) return false;

		if (m_nType == TYPE_RA)
		{
			String html = getHTMLText(null, null);

			// For RA, a dry run reports success without checking that HTML could be built.
			if (!bWriteToFile) return true;
			if (html != null)
			{
				try{new File(outputFile.getParent()).mkdirs();}
				catch (Exception exc){}

				return IO.writeFileLine(outputFile.toString(), html);
			}
			return false;
		}
		else
		if (m_nType == TYPE_APPLET)
		{
			String html = null;
			AppletConfig config = null;

			// A copy takes its config name from the friendly name and copies the source
			// configuration m_sAppletConfig into it.
			if (m_bCopy)
			{
				m_appletConfig = makeSafe(m_fname);
				AppletConfig.copyConfig(m_appletConfig, m_sAppletConfig);
			}
			else
			{
				// A new config is made when one is asked for or none is set. Only then are the
				// templates' "binfile" configurations merged into it, in template order.
				if (m_bCreateAppletConfig || m_appletConfig == null)
				{
					m_appletConfig = makeSafe(m_fname);
					AppletConfig.addConfig(m_appletConfig, null);
					config = new AppletConfig(new File(Boot.wwwDir(), m_appletConfig+".bin"));
					config.load(true);
				}
				for(int i=0;m_appletTemplates!=null && i<m_appletTemplates.size(); i++)
				{
					String templateName = (String)m_appletTemplates.elementAt(i);
					PublishTemplate template = templateName == null ? null : Boot.getPublishTemplates().getPublishTemplate(templateName);
					if (config != null)
					{
						String binOption = template == null ? null : template.getOption("binfile", null);
						File binFile = binOption == null ? null : template.getFile(binOption);
						if (binFile != null)
						{
							AppletConfig that = new AppletConfig(binFile);
							that.load(false);
							config.copyInto(that);
						}
					}
				}
			}

			// The config is saved before the bWriteToFile check, so a dry run still creates or
			// copies the applet configuration.
			if (config != null)
				if (!config.save()) return false;

			if (!bWriteToFile) return true;

			if (m_bCopy)
			{
				// A copy starts from the HTML of the publication being cloned rather than from a
				// template.
				html = updateAppletConfig(m_pubHtmlOld);
				if (m_bConvert)
					html = convertToHtml5(html, false);
			}
			else
				html = getHTMLText(null, pubMode);

			if (html != null)
			{
				try{new File(outputFile.getParent()).mkdirs();}
				catch (Exception exc){}
				// Any existing page at the mapped www path is renamed aside before the new page is
				// written.
				this.renameExistingConflicting(outputFile);

				return IO.writeFileLine(outputFile.toString(), html);
			}
			return false;
		}
		return false;
	}

	/**
	 * Gets the zipped data for a publication
	 * @param url String with the URL where the publication is located
	 * @return byte[] with the zipped data for the publication
	 */
	public byte[] getZipData(String url)
	{
		ByteArrayOutputStream baos = null;
		ZipOutputStream zos = null;
		try
		{
			baos = new ByteArrayOutputStream(65536);
			zos = new ZipOutputStream(baos);

			zos.putNextEntry(new ZipEntry("mcs.html"));
			// If no HTML can be built, the failure is caught and null is returned.
			zos.write(getHTMLText(url, null).getBytes());
			zos.closeEntry();

			zos.close();
			return baos.toByteArray();
		} catch (Exception exc){return null;}
		finally
		{
			try{baos.close();}catch (Exception exc){}
		}
	}

	/**
	 * Makes the site's name safe for use as an applet config name
	 * @param srcName String with the name of the site
	 */
	static private String makeSafe(String srcName)
	{
		// Replace anything other than letters, digits, '-' and '_' with '_'
		char chars[]=srcName.toCharArray();
		// For example, "My Site!" becomes "My_Site_". srcName must not be null.
		for(int i=0;i<chars.length;i++)
			if((!Character.isLetterOrDigit(chars[i])) && chars[i]!='-' && chars[i]!='_')
				chars[i]='_';
		return new String(chars);
	}

	/**
	 * Rename the current site HTML page if there already is one
	 * @param targetFile File with the new site file to be written
	 */
	private void renameExistingConflicting(File targetFile)
	{
		String targetParentDir = Boot.publishDir().toString();
		String targetFileName = targetFile.toString();
		// The prefix match ignores case. A path under the publish directory is mapped to the same
		// relative path under the www directory.
		if (targetFileName.toLowerCase().startsWith(targetParentDir.toLowerCase()))
		{
			// Map a path in the publish directory to the same path
			// in the www directory.
			targetFileName = targetFileName.substring(targetParentDir.length());
			targetFileName = Boot.wwwDir().toString() + targetFileName;
		}

		File target = new File(targetFileName);
		File cand;
		if (target.exists())
		{
			// The existing file gets the first unused numeric suffix. For example, if index.html
			// and index.html.1 both exist, index.html is renamed to index.html.2.
			int candN = 1;
			do {
				cand = new File(target.getParent(), target.getName()+"."+(candN++));
			} while(cand.exists());

			target.renameTo(cand);
		}
	}

	/**
	 * Deletes the page file for this publication
	 * @return boolean - true if successful otherwise false
	 */
	public boolean deletePage()
	{
		// File.delete also returns false when the file does not exist, so a missing page counts as
		// a failure.
		if (getPageFile() != null)
			if (!getPageFile().delete()) return false;

		return true;
	}

	/**
	 * method for creating a String representation of the publication
	 * @return String with the publication description
	 */
	@Override
	public String toString()
	{
		StringBuffer applets = new StringBuffer();

		// Templates are joined with ';', and "-" is written when there are none, so an empty list
		// reads back as null.
		for(int i=0;m_appletTemplates!=null && i<m_appletTemplates.size();i++)
			applets.append((applets.length()==0 ? "" : ";")+m_appletTemplates.elementAt(i));
		if (applets.length()==0)
			applets.append("-");

		// This output must stay readable by fromString: the same keys, "-" for null, and Util.enc
		// on every field that fromString decodes. The id and agent id are written without
		// encoding, as fromString reads them.
		return "id=" + m_pubId + "," + "friendlyname=" + Util.enc(m_fname) + "," + "url=" + (m_url==null?"-":Util.enc(m_url)) + "," +
					"type=" + m_nType + "," + "testspecid=" + m_nTestSpecId + "," +
					"rasidprompt=" + (m_bRASIDPrompt ? "y" : "n")
					+ "," + "rausersidprompt=" + (m_raUserSIDPrompt == null ? "-" : Util.enc(m_raUserSIDPrompt)) + "," + "rafixedsid=" + (m_raFixedSID == null ? "-" : Util.enc(m_raFixedSID))
					+ "," + "raagentid=" + (m_raAgentId == null ? "-" : m_raAgentId) + "," + "applettemplates=" + applets.toString() + "," +
					"appletconfig=" + (m_appletConfig==null?"-":Util.enc(m_appletConfig)) + "," + "createappletconfig=" + (m_bCreateAppletConfig?"y":"n") + "," +
					"copy=" + (m_bCopy?"y":"n") + "," +
					"filesource=" + (m_sFileSource==null?"-":Util.enc(m_sFileSource)) + "," +
					"convert=" + (m_bConvert?"y":"n") + "," +
					"sappletconfig=" + (m_sAppletConfig==null?"-":Util.enc(m_sAppletConfig)) + "," +
					"oldpubhtml=" + (m_pubHtmlOld==null?"-":Util.enc(m_pubHtmlOld)) + "," ;
	}
}
