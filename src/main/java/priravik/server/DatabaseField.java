package priravik.server;

import java.math.BigDecimal;

/** Describes a field (column) of a plugin's database data: its internal and display names, units, data type,
 * default thresholds and how its values are formatted.
 */
public class DatabaseField {

	/** Long data type. */
	public static final short	DATATYPE_LONG	= 1;

	/** Integer data type. */
	public static final short	DATATYPE_INT	= 2;

	/** String data type. */
	public static final short	DATATYPE_STRING	= 3;

	/** Double data type. This is a 8 byte data type. */
	public static final short	DATATYPE_DOUBLE	= 4;

	/** Float data type. This is a 4 byte data type. */
	public static final short	DATATYPE_FLOAT	= 5;

	/** The reference to the plugin that this DatabaseField belongs to. */
	public IPlugin				plugin;

	/** The internal name. */
	public String				iname;

	/** The display name. */
	public String				displayName;

	/** The units (if any). */
	public String				units;

	/** The description. */
	public String				description;

	/** The data type. */
	public short				datatype;

	/** The default warn value. */
	public int					defaultWarnValue;

	/** The default critical value. */
	public int					defaultCriticalValue;

	/** True if higher values are better. */
	public boolean				bHigherIsBetter;

	/** The number of decimal places to display. */
	public int					nDecimalPlaces;

	/** The decimal divisor to apply. */
	public int					nDivisor;

	/** If true the field identified by this class means that a plugin does not apply to a server. */
	public boolean				bNoValue;

	/** Create a database record with a divisor of 1.
	 * @param plugin The plugin that this DatabaseField belongs to.
	 * @param iname The internal name of the column.
	 * @param displayName The short form name of the column that is used when displaying the column.
	 * @param description The full description of the column.
	 * @param units The units of the column value, for example bytes.
	 * @param datatype The type of the data that will be stored, one of the DATATYPE_ constants.
	 * @param defaultWarnValue The default warn value for this item.
	 * @param defaultCriticalValue The default critical value for this item.
	 * @param bHigherIsBetter If true high values are healthy and low values are unhealthy. If false the reverse is
	 *        true - low values are healthy and high values are unhealthy.
	 * @param decimalPlaces If the column is a decimal value then this is the number of places to display after the
	 *        decimal point; ignored if the column is not a float or double data type.
	 */
	public DatabaseField(IPlugin plugin, String iname, String displayName, String description, String units, short datatype, int defaultWarnValue, int defaultCriticalValue, boolean bHigherIsBetter, int decimalPlaces) {
		// A divisor of 1 leaves values unchanged.
		this(plugin, iname, displayName, description, units, datatype, defaultWarnValue, defaultCriticalValue, bHigherIsBetter, decimalPlaces, 1);
	}

	/** Create a database record.
	 * @param plugin The plugin that this DatabaseField belongs to.
	 * @param iname The internal name of the column.
	 * @param displayName The short form name of the column that is used when displaying the column.
	 * @param description The full description of the column.
	 * @param units The units of the column value, for example bytes.
	 * @param datatype The type of the data that will be stored, one of the DATATYPE_ constants.
	 * @param defaultWarnValue The default warn value for this item.
	 * @param defaultCriticalValue The default critical value for this item.
	 * @param bHigherIsBetter If true high values are healthy and low values are unhealthy. If false the reverse is
	 *        true - low values are healthy and high values are unhealthy.
	 * @param decimalPlaces If the column is a decimal value then this is the number of places to display after the
	 *        decimal point; ignored if the column is not a float or double data type.
	 * @param nDivisor The divisor applied to values before they are displayed. 1 means no division.
	 */
	public DatabaseField(IPlugin plugin, String iname, String displayName, String description, String units, short datatype, int defaultWarnValue, int defaultCriticalValue, boolean bHigherIsBetter, int decimalPlaces, int nDivisor) {
		// The 12-argument constructor repeats these assignments, so keep the two in step. This one
		// always sets bNoValue to false.
		this.plugin = plugin;
		this.iname = iname;
		this.displayName = displayName;
		this.description = description;
		this.units = units;
		this.datatype = datatype;
		this.defaultWarnValue = defaultWarnValue;
		this.defaultCriticalValue = defaultCriticalValue;
		this.bHigherIsBetter = bHigherIsBetter;
		// Decimal places are forced to 0 for non-decimal types, whatever the caller passes.
		this.nDecimalPlaces = (datatype == DatabaseField.DATATYPE_FLOAT || datatype == DatabaseField.DATATYPE_DOUBLE) ? decimalPlaces : 0;
		this.nDivisor = nDivisor;
		this.bNoValue = false;
	}

	/** Create a database record.
	 * @param plugin The plugin that this DatabaseField belongs to.
	 * @param iname The internal name of the column.
	 * @param displayName The short form name of the column that is used when displaying the column.
	 * @param description The full description of the column.
	 * @param units The units of the column value, for example bytes.
	 * @param datatype The type of the data that will be stored, one of the DATATYPE_ constants.
	 * @param defaultWarnValue The default warn value for this item.
	 * @param defaultCriticalValue The default critical value for this item.
	 * @param bHigherIsBetter If true high values are healthy and low values are unhealthy. If false the reverse is
	 *        true - low values are healthy and high values are unhealthy.
	 * @param decimalPlaces If the column is a decimal value then this is the number of places to display after the
	 *        decimal point; ignored if the column is not a float or double data type.
	 * @param nDivisor The divisor applied to values before they are displayed. 1 means no division.
	 * @param bNoValue If true the field identified by this class means that a plugin does not apply to a server.
	 */
	public DatabaseField(IPlugin plugin, String iname, String displayName, String description, String units, short datatype, int defaultWarnValue, int defaultCriticalValue, boolean bHigherIsBetter, int decimalPlaces, int nDivisor, boolean bNoValue) {
		this.plugin = plugin;
		this.iname = iname;
		this.displayName = displayName;
		this.description = description;
		this.units = units;
		this.datatype = datatype;
		this.defaultWarnValue = defaultWarnValue;
		this.defaultCriticalValue = defaultCriticalValue;
		this.bHigherIsBetter = bHigherIsBetter;
		this.nDecimalPlaces = (datatype == DatabaseField.DATATYPE_FLOAT || datatype == DatabaseField.DATATYPE_DOUBLE) ? decimalPlaces : 0;
		this.nDivisor = nDivisor;
		this.bNoValue = bNoValue;
	}

	/** Return a string representation of the double value. Member nDivisor is used to divide the value.
	 * @param d The double value to be represented.
	 * @return A string with the value calculated based on data in ths object.
	 */
	public String format(double d) {
		// -1 is the null marker for decimal columns. It prints "0" here, whereas format(Object)
		// prints "-". Example: 1536 with nDivisor 1024 and 2 places gives "1.50". nDivisor must
		// not be 0: the result would be Infinity, which BigDecimal rejects.
		return d == -1 ? "0" : toDP(String.valueOf(d / this.nDivisor), this.nDecimalPlaces);
	}

	/** Return a string representation of the long value. Member nDivisor is used to divide the value.
	 * @param l The long value to be represented.
	 * @return A string with the value calculated based on data in ths object.
	 */
	public String format(long l) {
		// 0 is the null marker for long columns. Integer division truncates: 2047 / 1024 gives
		// "1". An nDivisor of 0 throws ArithmeticException.
		return ((l == 0) ? true : false) ? "0" : String.valueOf(l / this.nDivisor);
	}

	/** Return a string representation of the value. Member nDivisor is used to divide the value.
	 * @param value The value to be represented.
	 * @return A string with the value calculated based on data in ths object.
	 */
	public String format(Object value) {
		boolean bEmpty;
		// Only Float and Double values are accepted for decimal columns; any other Number type
		// falls through to "-". Double.MIN_VALUE is the smallest positive double, not the most
		// negative one.
		if(value != null && (this.datatype == DatabaseField.DATATYPE_FLOAT || this.datatype == DatabaseField.DATATYPE_DOUBLE) && (value instanceof Float || value instanceof Double)) {
			double d = ((Number) value).doubleValue();
			return (d == -1 || d == Double.MAX_VALUE || d == Double.MIN_VALUE) ? "-" : toDP(String.valueOf(d / this.nDivisor), this.nDecimalPlaces);
		}
		if(value != null && (this.datatype == DatabaseField.DATATYPE_INT || this.datatype == DatabaseField.DATATYPE_LONG) && (value instanceof Integer || value instanceof Long)) {
			long l = ((Number) value).longValue();
			// -1 is the empty value for integers, 0 for longs.
			bEmpty = (value instanceof Integer && ((Number) value).intValue() == -1);
			bEmpty = bEmpty || (value instanceof Long && ((Number) value).longValue() == 0);
			// The quotient keeps the value's own width: Integer 5000 with divisor 1000 gives
			// Integer 5. The extreme-value check below is made on the undivided value.
			Number n = (value instanceof Integer) ? (Number) (new Integer(((Integer) value).intValue() / this.nDivisor)) : (new Long(((Long) value).longValue() / this.nDivisor));
			return (!bEmpty && l != Long.MAX_VALUE && l != Long.MIN_VALUE) ? n.toString() : "-";
		}
		// Strings are returned as they are; the divisor does not apply.
		if(value != null && (this.datatype == DatabaseField.DATATYPE_STRING)) {
			return value.toString();
		}
		// A null value, a value whose type does not match the datatype, or an unknown datatype all
		// give "-".
		return "-";
	}

	/** Returns the number in the parameter string rounded half up to the given number of decimal places.
	 * @param s The source string.
	 * @param nDecimalPlaces The number of decimal places to apply.
	 * @return String converted to the correct number of decimal places.
	 */
	private static String toDP(String s, int nDecimalPlaces) {
		// Rounding works on the decimal text, so "2.675" becomes "2.68". Scientific input such as
		// "1.0E-4" is accepted. toPlainString keeps the output free of exponents: with 5 places
		// that value gives "0.00010".
		return new BigDecimal(String.valueOf(s)).setScale(nDecimalPlaces, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	/** Return true if the value represents a null value.
	 * @param value The value to be tested.
	 * @return True if the value represents null.
	 */
	public boolean isNullValue(Object value) {
		if(value == null) {
			return true; // It's null then.
		}
		if(this.datatype == DatabaseField.DATATYPE_INT) {
			return (value instanceof Number) ? (((Number) value).longValue() == -1) : true; // Not a number so treat as the "null value".
		}
		else if(this.datatype == DatabaseField.DATATYPE_LONG) {
			return (value instanceof Number) ? (((Number) value).longValue() == 0) : true; // Not a number so treat as the "null value".
		}
		else if(this.datatype == DatabaseField.DATATYPE_FLOAT || this.datatype == DatabaseField.DATATYPE_DOUBLE) {
			return (value instanceof Number) ? (((Number) value).doubleValue() == -1) : true; // Not a number so treat as the "null value".
		}
		else {
			// For string columns only a null reference counts as null; an empty string does not.
			return false; // Assume it is not.
		}
	}

	/** Return the nullValue to store into the database for this column.
	 * @return the nullValue as a string.
	 */
	public String getNullValueString() {
		// These markers must match isNullValue and format: -1 for int, float and double, and 0 for
		// long.
		switch(this.datatype) {
		case DATATYPE_INT		: return "-1";
		case DATATYPE_LONG		: return "0";
		case DATATYPE_STRING	: return "";
		case DATATYPE_FLOAT		: return "-1";
		case DATATYPE_DOUBLE	: return "-1";
		default					: return "";
		}
	}

	/** Parse the string value based on the datatype and created an object of the correct type. Returns null if creating
	 * an instance of the object failed.
	 * @param s The string to be formatted.
	 * @return The object created of the correct type based on the data given.
	 */
	public Object parse(String s) {
		// Malformed or null text gives null rather than an exception. String columns return s
		// unchanged, null included.
		try {
			switch(this.datatype) {
			case DATATYPE_INT		: return Integer.valueOf(s);
			case DATATYPE_LONG		: return Long.valueOf(s);
			case DATATYPE_STRING	: return s;
			case DATATYPE_FLOAT		: return Float.valueOf(s);
			case DATATYPE_DOUBLE	: return Double.valueOf(s);
			default					: return null;
			}
		} catch(Exception e) {
			return null;
		}
	}
}
