package com.calroren.deformerfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Start screen and shown alerts for the ads and permissions tests. */
class AdsHost
{
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static StartActivity start()
	{
		StartActivity activity = Robolectric.setupActivity(StartActivity.class);
		idle();
		return activity;
	}

	/** The alert dialogs shown so far, leaving out the start screen's progress dialog. */
	static List<AlertDialog> alerts()
	{
		List<AlertDialog> alerts = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) alerts.add((AlertDialog) d);
		return alerts;
	}

	static String message(AlertDialog dialog)
	{
		return shadowOf(dialog).getMessage().toString();
	}
}
