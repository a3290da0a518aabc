// A plain stand-in of the caller-ID SDK's footer message: a text whose pending posts can be dropped.
package com.calldorado.android.view.cristian;

import android.content.Context;
import android.os.Handler;
import android.widget.TextView;

public class FooterMessage extends TextView
{
	private final Handler handler = new Handler();

	public FooterMessage(Context context)
	{
		super(context);
	}

	public void removeCallbacksAndMessages() { handler.removeCallbacksAndMessages(null); }
}
