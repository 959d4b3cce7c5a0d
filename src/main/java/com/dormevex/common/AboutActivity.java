/*
 * Fills the About layout with the app-name resource and the installed package's version name,
 * formatted through format_about_version.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.dormevex.johnsnes.R;

/**
 * The preferences' "About" screen: the app's name and its version name.
 */
public class AboutActivity extends Activity {

	//------------------------------------------------------------
	// 起動
	//------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		// Starts empty so that, if the lookup fails, the version line is still shown, just without
		// a number.
		String version = "";
		try {
			// Flags 0 ask for no extra package details; only versionName is read.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
		}

		((TextView)findViewById(R.id.textView_about_name)).setText(R.string.app_name);
		((TextView)findViewById(R.id.textView_about_version)).setText(
				getString(R.string.format_about_version, version));
	}
}
