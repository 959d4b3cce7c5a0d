package com.dormevex.common;

import android.content.Context;
import android.view.KeyEvent;

import com.dormevex.johnsnes.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Readable names of key codes for the gamepad key map rows.
 */
public class KeyName {
	private static final String PREFIX = "KEYCODE_";

	//------------------------------------------------------------
	// キー名取得
	//------------------------------------------------------------
	public static String getKeyName(Context context, int keyCode) {
		// Code 0 (KEYCODE_UNKNOWN) is how an unassigned button is stored.
		if (keyCode == KeyEvent.KEYCODE_UNKNOWN)
			return context.getString(R.string.title_gamepad_key_none);
		String name = KeyEvent.keyCodeToString(keyCode);
		if (!name.startsWith(PREFIX)) {
			// The platform's table gave only the number (it is native and may be missing): look
			// for the KeyEvent constant with this value instead.
			for (Field field : KeyEvent.class.getFields()) {
				try {
					if (field.getName().startsWith(PREFIX) && field.getType() == int.class
							&& Modifier.isStatic(field.getModifiers()) && field.getInt(null) == keyCode) {
						name = field.getName();
						break;
					}
				}
				catch (IllegalAccessException e) {
				}
			}
		}
		if (name.startsWith(PREFIX))
			name = name.substring(PREFIX.length());
		return name;
	}
}
