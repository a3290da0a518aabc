// A plain stand-in of the caller-ID SDK's first-time info dialog (imported as core.FirstTimeDialog and c.FirstTimeInfoDialog):
// tells the user about the after-call screen and records that it was shown.
package core;

import android.app.AlertDialog;
import android.content.Context;

public class FirstTimeDialog extends AlertDialog
{
	public FirstTimeDialog(Context context)
	{
		super(context);
		setMessage("After each call this app shows who called, with a small ad.");
		setButton(BUTTON_POSITIVE, "OK", (OnClickListener) null);
	}

	@Override
	public void show()
	{
		super.show();
		getContext().getSharedPreferences("calldorado", Context.MODE_PRIVATE).edit().putBoolean("first_time_dialog_shown", true).apply();
	}
}
