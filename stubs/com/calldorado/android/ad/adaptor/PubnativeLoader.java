// A plain stand-in of the caller-ID SDK's Pubnative loader for AdController (see NetworkLoader).
package com.calldorado.android.ad.adaptor;

import com.calldorado.android.ui.banners.AdController;

public class PubnativeLoader extends NetworkLoader
{
	public PubnativeLoader(AdController controller)
	{
		super(controller, "Pubnative");
	}
}
