// A plain stand-in of the caller-ID SDK's ad container: a FrameLayout.
package com.calldorado.android.ui.banners;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdViewContainer extends FrameLayout
{
	public AdViewContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
