// A plain stand-in of the caller-ID SDK's look attributes (colours, header text and height).
package com.calldorado.android;

import android.content.Context;
import android.graphics.Color;

public class XMLAttributes
{
	private static final XMLAttributes instance = new XMLAttributes();

	public static XMLAttributes getInstance(Context context) { return instance; }

	public int getHeaderBackgroundColor() { return Color.rgb(33, 150, 243); }

	public float getHeaderTextSize() { return 16; }

	public int getHeaderTextColor() { return Color.WHITE; }

	public boolean isHeaderTextBold() { return true; }

	public int getBackgroundColor() { return Color.WHITE; }

	public int getHeaderHeight() { return 50; }
}
