/*
 * Replaces delimiter-enclosed field names in a string with values drawn from a record, its master
 * file lookups, the record's detail file, test specs, a satellite, or a plugin's database fields.
 * evaluate scans left to right for delimiter pairs and passes each enclosed name to
 * getValueForField, which matches names case-insensitively. A name that yields null leaves its tag
 * text unchanged in the output. Several built-in names dereference the record directly, so which
 * arguments may be null depends on the names present in the string.
 */
package priravik.server;

import java.util.Calendar;
import java.util.Date;

/**
 * Allows to resolve the dynamic value of fields within $ $ tags
 *
 */
public class FieldExpression
{
  /**
   * s must be non-null. formatValue chooses between formatted and raw plugin field values, and
   * satellite enables the satellite.* names.
   */
  public static String evaluate(String s, MasterFile mf, MasterFileRecord r, PluginTest t, char delimiter, boolean formatValue, ACT satellite)
  {
    // resolve remaining $...$...$plugin.field...$ tags
    int nEndFieldPos, nStartFieldPos = s.indexOf(delimiter);
    while (nStartFieldPos>=0)
    {
      String value, substitution;
      nEndFieldPos = s.indexOf(delimiter, nStartFieldPos+1);
      // An opening delimiter with no closing one ends the scan, leaving the rest of the text
      // untouched.
      if (nEndFieldPos<=nStartFieldPos)
        return s;
      substitution = s.substring(nStartFieldPos+1, nEndFieldPos);
      value = getValueForField(mf, r, t, substitution, formatValue, satellite);
      if (value!=null)
      {
        // The tag, including both delimiters, is replaced by the value.
        s = s.substring(0, nStartFieldPos)+value+s.substring(nEndFieldPos+1);
        nEndFieldPos += value.length()-(substitution.length()+2);
      }
      // When no value was found, the search resumes at the closing delimiter, which can then open
      // the next tag: for "$a$b$" with a unknown, the next start is index 2.
      nStartFieldPos = s.indexOf(delimiter, nEndFieldPos);
    }
    return s;
  }

  /**
   * Uses local time in the layout year-month-day hour-minute-second, with separators "- - space :
   * :" only when humanReadable. Calendar months start at zero, hence the +1.
   */
  private static String toSQLTime(long lTime, boolean humanReadable)
  {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(lTime);
    return c.get(Calendar.YEAR)+(humanReadable?"-":"")+Util.zfill(c.get(Calendar.MONTH)+1,2)+(humanReadable?"-":"")
      +Util.zfill(c.get(Calendar.DAY_OF_MONTH),2)+(humanReadable?" ":"")
      +Util.zfill(c.get(Calendar.HOUR_OF_DAY),2)+(humanReadable?":":"")
      +Util.zfill(c.get(Calendar.MINUTE),2)+(humanReadable?":":"")
      +Util.zfill(c.get(Calendar.SECOND),2);
  }

  private static String getSatelliteValueForField(String field, ACT satellite)
  {
    // The caller passes the name already lower-cased, and unknown satellite names yield "".
    if (satellite==null)
      return "";
    else if ("satellite.name".equals(field))
      return satellite.getName();
    else if ("satellite.intname".equals(field))
      return satellite.getInternalName();
    else if ("satellite.groupname".equals(field))
      return satellite.getGroup();
    else if ("satellite.uid".equals(field))
      return satellite.getId();
    else if ("satellite.ip".equals(field))
      return satellite.getIP();
    else if ("satellite.swo".equals(field))
      return satellite.getAgentIdAsString();
    else if ("satellite.firmware".equals(field))
      return satellite.getCurrentFirmwareReleaseAsString();
    else if ("satellite.svrstate".equals(field))
      return satellite.getServerLevelAsString();
    else if ("satellite.status".equals(field))
      return satellite.getACTStatus()+"";
    else
      return "";
  }
  
  private static String getValueForField(MasterFile mf, MasterFileRecord r, PluginTest t, String _field, boolean formatValue, ACT satellite)
  {
    int nFieldPos;
    IPlugin plugin;
    DatabaseField field;
    String s, pluginName, fieldName, value = null, field_lc = _field.toLowerCase();
    // Without a satellite, "satellite.x" names fall through to the plugin-field branch below,
    // using "satellite" as the plugin name.
    if (satellite!=null && field_lc.startsWith("satellite."))
      return getSatelliteValueForField(field_lc, satellite);

    // r must be non-null for time, timeint and datetime, which read r.lTime without a check.
    if ("time".equals(field_lc))
      return new Date(r.lTime).toGMTString();
    else if ("timeint".equals(field_lc))
      return toSQLTime(r.lTime, false);
    else if ("datetime".equals(field_lc))
      return toSQLTime(r.lTime, true);
    else if ("detaillink".equals(field_lc))
      return r==null ? "" : "/myspeed/db/report?id="+r.lRecordId+(r.nServerId>0?("."+r.nServerId):"");
    else if ("contype".equals(field_lc))
    {
      // This one is from the database (DetailFile)
      Database database = Boot.getDatabase();
      // Each contype or satid lookup fetches the record's detail file again, with "-" when there
      // is no record, no file or no key.
      DetailFile df = r==null ? null : database.getDetailFile(r.lRecordId, r.nServerId);
      return df==null ? "-" : df.getKey("connection", "-");
    }
    else if ("satid".equals(field_lc))  // Satellite ID
    {
      // This one is from the database (DetailFile)
      Database database = Boot.getDatabase();
      DetailFile df = r==null ? null : database.getDetailFile(r.lRecordId, r.nServerId);
      return df==null ? "-" : df.getKey("satid", "-");
    }
    else if ("recordid".equals(field_lc))
      return r==null ? "" : r.lRecordId+"";
    else if ("serverid".equals(field_lc))
      return r==null ? "" : r.nServerId+"";
    else if ("recordserverid".equals(field_lc))
      return r==null ? "" : (r.lRecordId+(r.nServerId>0?("/"+r.nServerId):""));
    else if ("testid".equals(field_lc))
      return r==null ? "" : r.lTestId+"";
    else if ("ip".equals(field_lc))
      return r==null ? "" : IPToRIR.numToIP(r.lLowIP, true);
    else if ("dnsname".equals(field_lc))
    {
      // If mf is non-null, r must be too. When there is no master file or no name, the result is
      // empty.
      s = mf==null ? null : mf.getNodeName(r.nHostName);
      return s==null ? "" : s;
    }
    else if ("testto".equals(field_lc))
    {
      s = mf==null ? null : mf.getTestTo(r.nTestTo);
      return s==null ? "" : s;
    } 
    else if ("isp".equals(field_lc))
    {
      s = mf==null ? null : mf.getIspName(r.nIsp);
      return s==null ? "" : s;
    }
    else if ("sid".equals(field_lc))
    {
      s = mf==null ? null : mf.getSessionId(r.nSid);
      return s==null ? "" : s;
    }
    else if ("testspecid".equals(field_lc))
      return r==null ? "" : r.nTestSpecId+"";
    else if ("testspecname".equals(field_lc))
    {
      TestSpecs testSpecs = Boot.getTestSpecs(false);
      // A missing record, spec list or spec, or a spec without a name, gives "[Unknown]".
      TestSpec ts =r==null || testSpecs==null ? null : testSpecs.getTestSpec(r.nTestSpecId);
      String szTestSpecName = ts==null ? null : ts.getFriendlyName();
      return szTestSpecName==null ? "[Unknown]" : szTestSpecName;
    }
    else if ("pluginid".equals(field_lc))
      return r==null ? "" : r.nPluginId+"";
    else if ("cc".equals(field_lc)) /* Country Code */
      return r==null || r.cc==null ? "" : new String(r.cc).trim();
    else if ((nFieldPos=field_lc.indexOf('.'))!=-1)
    {
      // plugin-specific database field
      pluginName = nFieldPos==-1 ? null : field_lc.substring(0, nFieldPos);
      // The split is at the first dot, so "p.a.b" gives plugin "p" and field "a.b", both
      // lower-cased.
      fieldName = nFieldPos==-1 ? null : field_lc.substring(nFieldPos+1);
      plugin = pluginName==null ? null : Boot.getPlugins().getPlugin(pluginName);
      field = plugin==null ? null : plugin.getDatabaseField(fieldName);
      // An unknown plugin or field returns null, so evaluate keeps the tag as written.
      if (field==null)
        return null;
      else if (!formatValue)
      {
        // Return the raw test field value when the record belongs to that plugin,
        // otherwise the field's null value string
        value = r.nPluginId==plugin.getDatabaseMask() ? t.getField(pluginName+"."+fieldName) : null;
        // The raw value is used only when the record's plugin id equals the plugin's database
        // mask. Otherwise, or when the test has no value, the field's null-value string is
        // returned.
        return value==null ? field.getNullValueString() : value;
      }
      else // formatted value of the field for this test
        return field.format(plugin.getDatabaseValueForField(field, t));
    }
    else
      return null;
  }

}
