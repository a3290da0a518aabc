// A plain stand-in of the caller-ID SDK's row for a further search result: laid out as the main result row.
package c;

import android.app.Activity;

import com.calldorado.data.Search;

public class AdditionalResultView extends SearchResultView
{
	public AdditionalResultView(Activity activity, Search search)
	{
		super(activity, search);
	}
}
