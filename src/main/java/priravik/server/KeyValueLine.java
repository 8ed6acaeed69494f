package priravik.server;

import com.pelvetro.util.KVLine;

import java.util.Hashtable;

/**
 * Key/value pairs of a request, option line or settings line (parsing in KVLine).
 */
public class KeyValueLine extends KVLine
{
	/** Pieces separated by any char of sep, each "key=value" or "key:value". */
	public KeyValueLine(String line, String sep)
	{
		super(line, sep);
	}

	/** Wraps a table of String keys and values. */
	public KeyValueLine(Hashtable kv)
	{
		super(kv);
	}
}
