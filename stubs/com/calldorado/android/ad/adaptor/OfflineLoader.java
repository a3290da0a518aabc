// A plain stand-in of the caller-ID SDK's offline (house ad) loader for AdController (see NetworkLoader).
package com.calldorado.android.ad.adaptor;

import com.calldorado.android.ui.banners.AdController;

public class OfflineLoader extends NetworkLoader
{
	public OfflineLoader(AdController controller)
	{
		super(controller, "Offline");
	}
}
