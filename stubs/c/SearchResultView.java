// A plain stand-in of the caller-ID SDK's search result row: the result view with a headline above it.
package c;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.calldorado.data.Item;
import com.calldorado.data.Search;

import core.ResultView;

public class SearchResultView extends ResultView
{
	private final TextView headline;

	public SearchResultView(Activity activity, Search search)
	{
		super(activity, search);
		headline = new TextView(activity);
		view.addView(headline, 0);
	}

	public void setHeadlineVisible(boolean visible) { headline.setVisibility(visible ? View.VISIBLE : View.GONE); }

	public void setHeadlineText(String text) { headline.setText(text); }

	public void bind(Item item) { setItem(item); }
}
