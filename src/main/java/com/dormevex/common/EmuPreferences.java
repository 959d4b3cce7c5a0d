/*
 * Static helpers over the app's default SharedPreferences, with each key given as a string
 * resource ID and resolved through the Context. Booleans are stored natively, while ints and
 * floats are stored as strings and parsed on read, so a key must always be written through the
 * matching helper. The setDef methods write only when a key is missing, and every write is
 * committed synchronously.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dormevex.johnsnes.R;

public class EmuPreferences {
	public static boolean getBoolean(Context context, int resId, boolean defValue) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		return sp.getBoolean(context.getString(resId), defValue);
	}

	public static float getFloat(Context context, int resId, float defValue) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		// The default is turned into text and parsed back, so a missing key returns it unchanged:
		// 1.5f becomes 1.5 and back. A stored non-numeric string throws NumberFormatException, and
		// a key stored as a non-string type makes getString throw ClassCastException.
		return Float.parseFloat(sp.getString(context.getString(resId), "" + defValue));
	}

	public static int getInt(Context context, int resId, int defValue) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		// Same pattern as getFloat: a stored 12 comes back as 12, a missing key yields defValue,
		// and a non-integer string such as 1.5 throws NumberFormatException.
		return Integer.parseInt(sp.getString(context.getString(resId), "" + defValue));
	}

	public static String getString(Context context, int resId, String defValue) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		return sp.getString(context.getString(resId), defValue);
	}

	public static boolean contains(Context context, int resId) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		return sp.contains(context.getString(resId));
	}

	public static void setDefBoolean(Context context, int resId, boolean value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		// Leaves any existing value untouched, even one of another type.
		if (!sp.contains(context.getString(resId))) {
			sp.edit().putBoolean(context.getString(resId), value).commit();
		}
	}

	public static void setDefFloat(Context context, int resId, float value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		if (!sp.contains(context.getString(resId))) {
			// Stored in Float.toString form, which getFloat parses back.
			sp.edit().putString(context.getString(resId), "" + value).commit();
		}
	}

	public static void setDefInt(Context context, int resId, int value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		if (!sp.contains(context.getString(resId))) {
			sp.edit().putString(context.getString(resId), "" + value).commit();
		}
	}

	public static void setDefString(Context context, int resId, String value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		if (!sp.contains(context.getString(resId))) {
			sp.edit().putString(context.getString(resId), value).commit();
		}
	}

	public static void setBoolean(Context context, int resId, boolean value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		sp.edit().putBoolean(context.getString(resId), value).commit();
	}

	public static void setFloat(Context context, int resId, float value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		sp.edit().putString(context.getString(resId), "" + value).commit();
	}

	public static void setInt(Context context, int resId, int value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		sp.edit().putString(context.getString(resId), "" + value).commit();
	}

	public static void setString(Context context, int resId, String value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		sp.edit().putString(context.getString(resId), value).commit();
	}

	public static boolean isDebugEnabled(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		// Debug is off when the key has never been set.
		return sp.getBoolean(context.getString(R.string.pref_key_other_debug), false);
	}
}
