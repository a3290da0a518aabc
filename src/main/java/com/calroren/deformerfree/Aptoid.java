/*
 * Creates one shared Aptoid instance on first use; isPurchase always returns true and
 * onActivityResult always returns false, both ignoring their arguments.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.content.Intent;

public class Aptoid
{
	private static Aptoid mAptoid;
		
	public static Aptoid getAptoid(final Activity activity)
	{
		if (mAptoid == null)
		{
			mAptoid = new Aptoid();
		}
		
		return mAptoid;
	}
		
	public boolean isPurchase(final Activity activity, boolean showProgress)
	{
			return true;
	}

	public boolean onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data)
	{
			return false;
	}
}
