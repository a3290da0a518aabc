// A plain stand-in of the caller-ID SDK's Smaato adapter for AdViewNew (see NetworkAdapter).
package com.calldorado.android.ad.adaptor;

import com.calldorado.android.ad.AdViewNew;

public class SmaatoAdapter extends NetworkAdapter
{
	public SmaatoAdapter(AdViewNew avn)
	{
		super(avn, "Smaato");
	}
}
