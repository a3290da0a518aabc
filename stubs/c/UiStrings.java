// A plain stand-in of the caller-ID SDK's UI texts.
package c;

public class UiStrings
{
	private static final UiStrings instance = new UiStrings();
	public String mainResultHeadline = "Best match";
	public String otherResultsHeadline = "Other results";

	public static UiStrings getInstance() { return instance; }
}
