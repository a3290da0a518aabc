// A plain stand-in of the caller-ID SDK's MoPub loader for AdController (see NetworkLoader).
package com.calldorado.android.ad.adaptor;

import com.calldorado.android.ui.banners.AdController;

public class MopubLoader extends NetworkLoader
{
	public MopubLoader(AdController controller)
	{
		super(controller, "MoPub");
	}
}
