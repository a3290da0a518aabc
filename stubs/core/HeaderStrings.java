// A plain stand-in of the caller-ID SDK's header texts ("##1" in missedCallHeader is the call time).
package core;

public class HeaderStrings
{
	private static final HeaderStrings instance = new HeaderStrings();
	public String missedCallHeader = "Missed call at ##1";
	public String contactCallHeader = "Call with a contact";
	public String unknownCallHeader = "Call with an unknown number";
	public String outgoingMissedHeader = "No answer";

	public static HeaderStrings getInstance() { return instance; }
}
