// A plain stand-in of the caller-ID SDK's Smaato loader for AdController (see NetworkLoader).
package com.calldorado.android.ad.adaptor;

import com.calldorado.android.ui.banners.AdController;

public class SmaatoLoader extends NetworkLoader
{
	public SmaatoLoader(AdController controller)
	{
		super(controller, "Smaato");
	}
}
