// A plain stand-in of the caller-ID SDK's screen header: the app's name on the header colour.
package com.calldorado.android.ui.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ad.interfaces.OnClickInterface;

public class HeaderView extends TextView
{
	public HeaderView(Context context, OnClickInterface clickInterface)
	{
		super(context);
		setText(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(getHeaderViewAttr().getHeaderBackgroundColor());
		setTextColor(getHeaderViewAttr().getHeaderTextColor());
	}

	public XMLAttributes getHeaderViewAttr() { return XMLAttributes.getInstance(getContext()); }
}
