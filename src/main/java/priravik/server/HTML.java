package priravik.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds pages from template files: plugin htmlparts are merged in first, then the caller's $name$
 * substitutions, then the login status line.
 */
public class HTML
{
	/**
	 * This class is for parsing templates
	 */

	private static final String TEMPLATE_LOGIN = "GLOBAL_LOGIN";
	private static final String TEMPLATE_MONITOR = "MONITOR";
	private static final String TEMPLATE_TESTING = "TESTING";
	private static final String TEMPLATE_PLUGINS = "PLUGINS";

	/**
	 * One plugin's block for one part name, with its priority; a lower nPrio is placed earlier.
	 */
	private static class HtmlPart
	{
		String text;
		int nPrio;

		HtmlPart(String text, int nPrio)
		{
			this.text = text;
			this.nPrio = nPrio;
		}
	}

	public static String getTemplate(MySpeedClient c, String sTemplate)
	{
		return getTemplate(c, sTemplate, new String[0], new String[0]);
	}

	public static String getTemplate(MySpeedClient c, String sTemplate, String [] asFind, String [] asReplace)
	{
		return getTemplate(c, getTemplateFile(sTemplate), asFind, asReplace); 
	}

	public static String getTemplate(MySpeedClient c, File f, String [] asFind, String [] asReplace)
	{
		return getTemplate(c, f, asFind, asReplace, null); 
	}

	public static String getTemplate(MySpeedClient c, String sTemplate, String [] asFind, String [] asReplace, String [] asParts)
	{
		return getTemplate(c, getTemplateFile(sTemplate), asFind, asReplace, asParts); 
	}

	/**
	 * Only enabled plugins can contribute htmlparts; the filtered array is passed on.
	 */
	public static String getTemplate(MySpeedClient c, File f, String [] asFind, String [] asReplace, String [] asParts)
	{
		Vector v = new Vector();
		IPlugin[] aPlugins = Boot.getPlugins().getPlugins();

		// for all enabled plugins
		for (int i = 0; aPlugins != null && i < aPlugins.length; i++)
			if (aPlugins[i].isEnabled())
				v.addElement(aPlugins[i]);
		return HTML.getTemplate(c, f, asFind, asReplace, asParts, (IPlugin[])Util.renderVector(v, IPlugin.class));
	}

	public static String getTemplate(MySpeedClient c, String sTemplate, String [] asFind, String [] asReplace, 
										String [] asParts, IPlugin [] oPlugins)
	{
		return getTemplate(c, getTemplateFile(sTemplate), asFind, asReplace, asParts, oPlugins);
	}

	
	/**
	 * The order matters. Parts go in first so that $name$ markers inside them are filled by the
	 * caller's replacements. Backticks are stripped at that step, so replaceDefaults sees no
	 * escapes. Returns null on any error, including a missing file. Bytes are decoded with the
	 * platform charset.
	 */
	public static String getTemplate(MySpeedClient c, File f, String [] asFind, String [] asReplace, 
										String [] asParts, IPlugin [] oPlugins)
	{
		RandomAccessFile raf = null;

		try
		{
			raf = new RandomAccessFile(f, "r");
			byte[] abBuf = new byte[(int)raf.length()];
			raf.readFully(abBuf);

			String sTemplate = new String(abBuf);

			if (asParts != null)
				sTemplate = doHtmlPartFindReplace(sTemplate, f.getName(), asParts, oPlugins); 

			sTemplate = HTML.replaceTemplate(sTemplate, asFind, asReplace, true);

			sTemplate = HTML.replaceDefaults(c, sTemplate);

			return sTemplate;
		}
		catch(Exception e)
		{
			Boot.appLog("HTML.getTemplate exception:" + e.getMessage());
		}
		finally
		{
			// raf is still null if the open failed; the resulting exception is swallowed here.
			try { raf.close(); } catch(Exception e) { }
		}

		return null;
	}

	private static String replaceDefaults(MySpeedClient c, String sTemplate)
	{
		// handle global default replacements	
		String s;
		String l = (c == null ? null : c.getLoginName());

		// '&' is escaped before xsssafe, which never escapes '&', so the entities it produces are
		// not escaped twice.
		if (l == null)
			s = "Not logged in | <a href=\"/myspeed/login\">Log In</a>";
		else
			s = "Logged in as <b>" + HTML.xsssafe(Util.replace(l, "&", "&amp;"), "fv") + "</b> | <a href=\"/myspeed/logoff\">Log Out</a>";

		return HTML.replaceTemplate(sTemplate, new String[]{TEMPLATE_LOGIN}, new String[]{s}, false);
	}




	/**
	 * Reads to end of file; returns null on any error.
	 */
	private static String readFile(File f)
	{
		InputStream in = null;
		StringBuffer s = new StringBuffer();
		byte[] b = new byte[64*1024];
		int n = 0;

		try
		{
			in = new FileInputStream(f);

			while (n >= 0)
			{
				n = in.read(b);
				if (n > 0)
					s.append(new String(b, 0, n));
			}
			return s.toString();
		}
		catch(Exception e)
		{
		}
		finally
		{
			try { in.close(); } catch(Exception e) { }
		}
		return null;
	}

	/**
	 * A part name may carry the prefixes MONITOR, TESTING and PLUGINS, checked once each in that
	 * order, and a "(...)" option list. For example, "MONITORMENU(template:main.html)" looks for
	 * the marker MENU in main.<plugin name>.htmlpart.
	 */
	private static String doHtmlPartFindReplace(String sTemplate, String sTemplateFile, String [] asParts, IPlugin [] oPlugins)
	{
		// this routine is based on *.xxxxxxxxx.htmlpart defines that look like this...
		//	 <!--++NAME(prio:X,template:templatename.html)  -->.....<!----NAME--> 

		Vector [] avParts = new Vector[asParts.length];

		/**** scan all possible plugin htmlparts, grab requested ones and store them in a dictionary for the looking ... ****/
		File sPartFile;
		String sBlock;
		HtmlPart p;
		// Caches file text by file, so each htmlpart file is read once however many parts ask for
		// it.
		Hashtable hFiles = new Hashtable();

		for (int j=0; oPlugins!= null && j < oPlugins.length; j++)
		{
			boolean bMonitorPlugin = oPlugins[j] instanceof IMonitorPlugin;

			// for all parts we're interested in ...
			for (int i = 0; i < asParts.length; i++)
			{
				String s = asParts[i];
				boolean bHasMonitor = s.startsWith(TEMPLATE_MONITOR);
				boolean bHasTesting = s.startsWith(TEMPLATE_TESTING);

				if (s.startsWith(TEMPLATE_MONITOR)) 
					s = s.substring(TEMPLATE_MONITOR.length());

				if (s.startsWith(TEMPLATE_TESTING)) 
					s = s.substring(TEMPLATE_TESTING.length());

				if (s.startsWith(TEMPLATE_PLUGINS)) 
					s = s.substring(TEMPLATE_PLUGINS.length());

				if (s.indexOf('(') >= 0)
					s = s.substring(0, s.indexOf('('));

				if (avParts[i] == null)
					avParts[i] = new Vector();

				// Look for part definition in plugin
				String sPart = null;

				// build the short template name
				try
				{ 
					// Without parentheses, substring throws and the page's own file name is used
					// instead.
					sPart = parseHtmlPartOptions(asParts[i].substring(asParts[i].indexOf('(')+1, asParts[i].indexOf(')'))).get("template");
				} 
				catch(Exception e) {}

				sPart = (sPart == null ? sTemplateFile : sPart);				

				// build the file name
				sPartFile = HTML.getHtmlPartFilename(oPlugins[j], sPart); 
				// getHtmlPartFilename returns null unless the name ends in ".html"; such parts are
				// skipped.
				sBlock = (sPartFile == null ? null : (String)hFiles.get(sPartFile));

				// open htmlpart file (only once when doing multiple replacements)
				if (sBlock == null && sPartFile != null)
				{
					sBlock = HTML.readFile(sPartFile);
					if (sBlock != null)
						hFiles.put(sPartFile, sBlock);
				}

				if (sBlock != null)
					if (bMonitorPlugin && !bHasTesting || (!bMonitorPlugin && !bHasMonitor))
					{
						if (null != (p = getHtmlPart(sBlock, s))) 
							avParts[i].addElement(p);
					}
			}
		}

		/**** sort and pile up found parts ... ****/
		String [] asRep = new String[asParts.length];
		HtmlPart [] ah;
		
		// for all htmlparts, sort, catenate and prep for replacement in sTemplate
		for (int j=0; j < avParts.length; j++)
		{
			// for all available parts ....
			if (avParts[j] != null)
			{
				ah = (HTML.HtmlPart [])Util.renderVector(avParts[j], HtmlPart.class);
				sortHtmlParts(ah);

				// concatenate the string blocks
				asRep[j] = new String();

				for (int k=0; ah != null && k < ah.length; k++)
					asRep[j] += ah[k].text;
			}
		}

		/**** perform final replacement, this replaces anything with $partname$ ****/
		return HTML.replaceTemplate(sTemplate, asParts, asRep, false);
	}

	/**
	 * Bubble sort: ascending nPrio and stable, so equal priorities keep plugin order.
	 */
	private static void sortHtmlParts(HtmlPart [] a)
	{
		for (int i=0; a != null && i < a.length; i++)
			for (int j=0; j < a.length-1-i; j++)
				if (a[j].nPrio > a[j+1].nPrio)
				{
					HtmlPart oTmp = a[j];
					a[j] = a[j+1];
					a[j+1] = oTmp;
				}
	}	

	/**
	 * For "index.html" and a plugin named X this gives <plugin dir>/templates/index.X.htmlpart.
	 */
	private static File getHtmlPartFilename(IPlugin oPlugin, String sTemplate)
	{
		if (sTemplate.endsWith(".html"))
		{
			int nLen = sTemplate.length() - 5;
			return new File(new File(oPlugin.getDirectory(), "templates"), sTemplate.substring(0, nLen) + "." + oPlugin.getName() + ".htmlpart");
		}
		
		return null;
	}

	private static HTML.HtmlPart getHtmlPart(String s, String sPartName)
	{
		String sStart = "<!--++" + sPartName.toUpperCase();
		int nStart_len = sStart.length();
		String sStop1 = "-->";
		String sStop = "<!----" + sPartName.toUpperCase() + "-->";

		int nStart, nStop1, nStop;

		// The options end at the first "-->" after the start marker. The block ends at the last
		// end marker, which must come after the start.
		if (   (nStart = s.indexOf(sStart)) < 0
			|| (nStop1 = (nStart >= 0 ? s.indexOf(sStop1, nStart) : -1)) < nStart + nStart_len
			|| (nStop = s.lastIndexOf(sStop)) <= nStart
		   )
		{
			return null;
		}
		
		// process istart option line, if present ...
		KeyValueLine k = parseHtmlPartOptions(s.substring(nStart + nStart_len, nStop1));

		// A block with no prio option gets 10000 and sorts after any smaller priority.
		return new HtmlPart(s.substring(nStop1 + sStop1.length(), nStop), Util.parseInt(k == null ? null : k.get("prio"), 10000));
	}

	/**
	 * Strips one parenthesis at each end, then splits on commas. Example:
	 * "(prio:5,template:a.html)" gives the two options prio and template.
	 */
	private static KeyValueLine parseHtmlPartOptions(String s)
	{
		// remove leading and trailing parenthesis ...
		s = s.trim();

		if (s.startsWith("("))
			s = s.substring(1);
		if (s.endsWith(")"))
			s = s.substring(0, s.length()-1);

		return new KeyValueLine(s, ",");
	}

	/**
	 * A file in the templates dir overrides the example one; the returned file may not exist.
	 */
	public static File getTemplateFile(String sTemplate)
	{
		// check for user defined file in the templates dir, if not there use example file in the example templates dir ...
		File f = new File(Boot.templatesDir(), sTemplate);
		if (!f.exists())
			f = new File(Boot.exampleTemplatesDir(), sTemplate);
		return f;
	}

	/**
	 * Replaces "$name$" or "$name(t:fv)$". The character after the name must be '$' or '(', so
	 * "$nameX$" is left alone. A marker wrapped in backticks is not replaced.
	 */
	private static String replaceTemplate(String sOriginal, String sFind, String sReplacement)
	{
		// (note the same variable $xxxxxx$ may occur more than once in the template!) 
		/*

		  NOTE: $xxx$yyy$ is valid! is interpreted as $xxx<replace>yyy$<str end>

		*/

		String s;
		int n2;
		int nStartIdx = 0;
		int nDollar = sFind.length() + 1;
		char c;

		while ((n2 = sOriginal.indexOf("$" + sFind, nStartIdx)) >= 0)
		{
			// '-' stands in when the name ends the string, so the marker is rejected.
			c = (sOriginal.length() > n2 + nDollar ? sOriginal.charAt(n2 + nDollar) : '-');

			// variable names here are _ALWAYS_ surrounded by $, or have $(abc)$
			if (c == '$' || c == '(')
			{
				int nEnd = sOriginal.indexOf("$", n2 + nDollar);

				if (nEnd >= 0)
				{
					// null means the plain "$name$" form; any other text must be a whole "(...)"
					// option list.
					s = (nEnd == n2 + nDollar ? null : sOriginal.substring(n2+nDollar, nEnd).trim());

					// final validation of function expressed in $xxxx(fvi)$
					if (s != null && (!s.startsWith("(") || !s.endsWith(")")))
					{
						nStartIdx = n2 + 1;
						continue;
					}

					String sFVI = null;
					if (s != null)
					{
						// extract function value identifier
						KeyValueLine k = parseHtmlPartOptions(s);
						sFVI = (k == null ? sFVI : k.get("t"));
					}

					// replace unless escaped as `$xxx$`, fvi is the optional xss filtering indicator 
					String sRep = null;
					if (n2 == 0 || sOriginal.charAt(n2-1) != '`' || nEnd+1 >= sOriginal.length() || sOriginal.charAt(nEnd+1) != '`')
						sOriginal = sOriginal.substring(0, n2) + (sRep = HTML.xsssafe(sReplacement, sFVI)) + sOriginal.substring(nEnd+1); 

					nStartIdx = (sRep != null ? n2 + sRep.length() : nEnd + 1);
				}
				else
				{
					nStartIdx = n2+1;
				}
			}
			else
			{
				nStartIdx = n2+1;
			}
		}
		return sOriginal;
	}

	/**
	 * Pairs are taken up to the shorter array. Null or empty names are skipped, null replacements
	 * become "", and a "(...)" suffix on a name is dropped. bRemoveNull strips every backtick in
	 * the result, not only escapes.
	 */
	public static String replaceTemplate(String sOriginal, String[] asFind, String[] asReplacement, boolean bRemoveNull)
	{
		int j = Math.min((asReplacement != null ? asReplacement.length : 0), asFind != null ? asFind.length : 0);
		String s1;

		for (int i=0; i < j; i++)
		{
			// remove that which is possibly available after '(', first part is variable name, then parens with escape obligation spec follows
			s1 = (asFind[i] == null ? "" : asFind[i]);
			int n = s1.indexOf('(');

			if (n > 0) s1 = s1.substring(0, n);
			if (s1.length() > 0)
				sOriginal = HTML.replaceTemplate(sOriginal, s1, (asReplacement[i] == null ? "" : asReplacement[i])); 
		}

		// remove the backtick escapes
		if (bRemoveNull)
			sOriginal = Util.replace(sOriginal, "`", "");

		return sOriginal;
	}

	/**
	 * The mode is case-insensitive. fv escapes quotes and angle brackets, txt only angle brackets,
	 * and jsstr backslash-escapes both quote kinds. jscode, null and unknown modes leave the text
	 * unchanged.
	 */
	public static String xsssafe(String sOriginal, String sFunctionValueIndicator)
	{
		String s = sOriginal;

		if (sFunctionValueIndicator != null && sFunctionValueIndicator.toLowerCase().equals("fv"))
			s = Util.replace(Util.replace(Util.replace(s, "\"", "&quot;"), ">", "&gt;"), "<", "&lt;");
		else if (sFunctionValueIndicator != null && sFunctionValueIndicator.toLowerCase().equals("txt"))
			s = Util.replace(Util.replace(s, ">", "&gt;"), "<", "&lt;");
		else if (sFunctionValueIndicator != null && sFunctionValueIndicator.toLowerCase().equals("jscode"))
			;	// jscode is left as is
		else if (sFunctionValueIndicator != null && sFunctionValueIndicator.toLowerCase().equals("jsstr"))
			s = Util.replace(Util.replace(s, "\"", "\\\""), "'", "\\'");
			
		return s;
	}

}
