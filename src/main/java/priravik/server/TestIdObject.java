/*
 * Holds one record: test id, earliest time and latest time.
 */
package priravik.server;

public class TestIdObject
{
	long	lTestId;
	long	lFrom;
	long	lTo;
	
	public TestIdObject(long lTestId,long lFrom,long lTo)
	{
		this.lTestId=lTestId;
		this.lFrom=lFrom;
		this.lTo=lTo;
	}
}
