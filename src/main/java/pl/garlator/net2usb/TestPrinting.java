/*
 * Holds the shared globals instance and a Thread field; test() has an empty body.
 */
package pl.garlator.net2usb;

public class TestPrinting
{
	private static final String LOGTAG = "Net2usb.TestPrinting";
	VolotileGlobals vg = VolotileGlobals.getInstance();
	Thread comm;
	void test()
	{
	}
}
