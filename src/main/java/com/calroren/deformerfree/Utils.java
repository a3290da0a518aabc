/*
 * Static helpers shared by the app's activities. They compose a support email whose subject
 * carries the app name and version, and show an about dialog whose email line opens that composer.
 * They also return the app's external files directory and copy a file into a stream.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
	public static void mailToSupport(Activity activity) {
		// ACTION_SENDTO with a mailto URI limits the handlers to email apps. If the package lookup
		// fails, the subject shows "???" in place of the version.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", "support@mail.example", null));
		try {
			PackageInfo pi;
			pi = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), PackageManager.GET_META_DATA);
			String version = pi.versionName;
			intent.putExtra(Intent.EXTRA_SUBJECT,
					activity.getText(R.string.app_name) + " v."
							+ version);
		} catch (PackageManager.NameNotFoundException e) {
			intent.putExtra(Intent.EXTRA_SUBJECT, 
					activity.getText(R.string.app_name) + " v.???");
		}
		activity.startActivity(Intent.createChooser(intent, "Email"));
	}

	public static void about(final Activity activity) {

		// The dialog drops its title bar and fills the version and email views from
		// R.layout.about.
		final Dialog d = new Dialog(activity);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.about);
		TextView version = (TextView) d.findViewById(R.id.version);
		String versionName;
		try {
			PackageInfo pi = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), PackageManager.GET_META_DATA);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "???";
		}
		version.setText("v." + versionName);
		TextView email = (TextView) d.findViewById(R.id.email);
		// Tapping the email line reuses mailToSupport, so the dialog and menu build the same
		// message.
		email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mailToSupport(activity);

			}
		});
		// OR-ing the flag adds an underline and keeps the view's existing paint flags.
		email.setPaintFlags(email.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		email.setText("support@mail.example");
		d.show();
	}

	static File getStorageDir(Context context) {
		// Returns the app-specific external files root, which Android can report as null when
		// shared storage is unavailable.
		return context.getExternalFilesDir(null);
	}

	static boolean useHuawei(Activity activity) {
		return false;
	}

	/**
	 * Copies in 1 KB chunks and closes both streams. Any exception makes it return false.
	 */
	public static boolean copyFile(String fromFile, OutputStream out) {
		InputStream in = null;
		try {
			in = new FileInputStream(new File(fromFile));
			int count;
			byte[] buf = new byte[1024];
			while (true) {
				count = in.read(buf);
				if (count <= 0)
					break;
				out.write(buf, 0, count);
			}
			in.close();
			out.close();
		} catch (Exception ex) {
			// Cleanup errors are swallowed, so any failure still ends in false.
			try { if (in != null) in.close(); out.close(); } catch (Exception e) {}
			return false;
		}
		return true;
	}
}
