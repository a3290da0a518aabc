/*
 * Gives the settings screen and typed static getters and setters over the default shared
 * preferences. Each getter passes its own default, which is returned while the key has never been
 * written, so a fresh install behaves as if the defaults were stored. The setters go through two
 * small helpers that write with apply(). Tapping the GIF or MP4 parameter entries opens the
 * matching dialog in its settings-only form.
 */
package com.calroren.deformerfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

/**
 * The settings screen and the stored values. Each value is kept under one key in the default
 * shared preferences; the switches of res/xml/prefs.xml use the same keys and defaults.
 */
public class Prefs extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}

	/**
	 * The parameter entries open the save dialogs without their don't-show box, so the values stay
	 * editable after don't-show was chosen.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
		if ("mp4params".equals(preference.getKey()))
			new Mp4ParamsDialog().show(this, null);
		else if ("gifparams".equals(preference.getKey()))
			new GifParamsDialog().show(this, null);
		// The dialog opens on top of the usual handling; the super call still decides the return
		// value.
		return super.onPreferenceTreeClick(screen, preference);
	}

	private static SharedPreferences get(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * apply() updates the in-memory values at once and writes to disk later, so a getter called
	 * right after already sees the new value.
	 */
	private static void put(Context context, String key, boolean value) {
		get(context).edit().putBoolean(key, value).apply();
	}

	/**
	 * The overload is picked by the value's type, and a key must be read with the same type it was
	 * written with: reading an int key with getBoolean throws ClassCastException.
	 */
	private static void put(Context context, String key, int value) {
		get(context).edit().putInt(key, value).apply();
	}

	static boolean oldStyleUndo(Context context) { return get(context).getBoolean("oldstyleundo", false); }
	static boolean showToolTips(Context context) { return get(context).getBoolean("showtooltips", true); }
	static boolean darkBckg(Context context) { return get(context).getBoolean("darkbckg", false); }
	static boolean getScaleTo3_4(Context context) { return get(context).getBoolean("scaleto3_4", false); }

	/**
	 * GifParamsDialog selects the rate button whose tag equals this number, so a stored rate must
	 * match one of the tags in the layout.
	 */
	static int getGifFps(Context context) { return get(context).getInt("giffps", 10); }
	static void setGifFps(Context context, int fps) { put(context, "giffps", fps); }
	/**
	 * The dialog sets the seek bar to this value minus one and saves progress plus one, so it
	 * stays at least 1.
	 */
	static int getGifDuration(Context context) { return get(context).getInt("gifduration", 2); }
	static void setGifDuration(Context context, int seconds) { put(context, "gifduration", seconds); }
	static boolean getGifDither(Context context) { return get(context).getBoolean("gifdither", false); }
	static void setGifDither(Context context, boolean dither) { put(context, "gifdither", dither); }
	/**
	 * When true, GifParamsDialog skips itself and runs its callback at once, unless it was opened
	 * without a callback.
	 */
	static boolean getGifDontshow(Context context) { return get(context).getBoolean("gifdontshow", false); }
	static void setGifDontshow(Context context, boolean dontshow) { put(context, "gifdontshow", dontshow); }

	/**
	 * MP4 defaults: 25 fps, 5 seconds, looping on.
	 */
	static int getMp4Fps(Context context) { return get(context).getInt("mp4fps", 25); }
	static void setMp4Fps(Context context, int fps) { put(context, "mp4fps", fps); }
	static int getMp4Duration(Context context) { return get(context).getInt("mp4duration", 5); }
	static void setMp4Duration(Context context, int seconds) { put(context, "mp4duration", seconds); }
	static boolean getMp4Loop(Context context) { return get(context).getBoolean("mp4loop", true); }
	static void setMp4Loop(Context context, boolean loop) { put(context, "mp4loop", loop); }
	static boolean getMp4Dontshow(Context context) { return get(context).getBoolean("mp4dontshow", false); }
	static void setMp4Dontshow(Context context, boolean dontshow) { put(context, "mp4dontshow", dontshow); }

	/** Null while no country is known. */
	static String getCountry(Context context) { return get(context).getString(GetCountry.COUNTRY, null); }
	/**
	 * Written with putString directly, since the put helpers cover only boolean and int values.
	 */
	static void setCountry(Context context, String country) { get(context).edit().putString(GetCountry.COUNTRY, country).apply(); }

	static void setGDPRValid(Context context, boolean valid) { put(context, "gdprvalid", valid); }
	/** 0 refused, 1 given, -1 never set. */
	static int getGDPRConsent(Context context) { return get(context).getInt("gdprconsent", -1); }
	/**
	 * Kept as an int rather than a boolean so the never-set state of -1 stays apart from refused
	 * (0) and given (1).
	 */
	static void setGDPRConsent(Context context, int consent) { put(context, "gdprconsent", consent); }

	static void setUseOpenSignal(Context context, boolean use) { put(context, "useopensignal", use); }
}
