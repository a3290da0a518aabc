// A plain stand-in of the caller-ID SDK's result view: the item's name and first number, and the call kind once configured.
package core;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calldorado.data.Item;
import com.calldorado.data.Search;

public class ResultView
{
	protected final LinearLayout view;
	private final TextView name, number, kind;

	public ResultView(Activity activity, Search search)
	{
		view = new LinearLayout(activity);
		view.setOrientation(LinearLayout.VERTICAL);
		name = new TextView(activity);
		number = new TextView(activity);
		kind = new TextView(activity);
		view.addView(name);
		view.addView(number);
		view.addView(kind);
	}

	public void configure(boolean outgoing, boolean notInContacts)
	{
		kind.setText((outgoing ? "Outgoing call" : "Incoming call") + (notInContacts ? ", not in your contacts" : ""));
	}

	public void setItem(Item item)
	{
		name.setText(item.getName());
		number.setText(item.getPhones().get(0).getNumber());
	}

	public View getView() { return view; }
}
