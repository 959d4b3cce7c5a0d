/*
 * Builds the settings screen from R.xml.pref and attaches behaviour to some of its entries. Two
 * keys open the gamepad and about screens, four open the layout editor in a fixed orientation, and
 * one opens an easy-settings dialog that writes several preferences at once. It also keeps the
 * hide-navigation-bar and clock-battery checkboxes tied to the fullscreen checkbox and to
 * EmuEnvironment.isKitkatOrLater, both when the screen opens and whenever fullscreen is toggled.
 */
package com.dormevex.common;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dormevex.johnsnes.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class EmuPrefActivity extends PreferenceActivity {
	private final static String MARKET_URI = "market://search?q=pub:Sample Studio";

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);

		// Each looked-up key must exist in R.xml.pref, because findPreference returns null
		// otherwise and the next call would throw.
		Preference pref = findPreference(getString(R.string.pref_key_input_gamepad_settings));
		pref.setIntent(new Intent(this, GamePadDeviceActivity.class));

		pref = findPreference(getString(R.string.pref_key_about));
		pref.setIntent(new Intent(this, AboutActivity.class));

		pref = findPreference(getString(R.string.pref_key_easy_settings));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showEasySetupDialog();
				return true;
			}
		});

		// One listener object serves both portrait entries, and another below serves both
		// landscape entries.
		Preference.OnPreferenceClickListener portraitEdit = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				showEditLayoutActivity(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				return true;
			}
		};

		pref = findPreference(getString(R.string.pref_key_input_edit_layout_portrait));
		pref.setOnPreferenceClickListener(portraitEdit);
		pref = findPreference(getString(R.string.pref_key_input_edit_layout_portrait2));
		pref.setOnPreferenceClickListener(portraitEdit);

		Preference.OnPreferenceClickListener landscapeEdit = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				showEditLayoutActivity(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				return true;
			}
		};

		pref = findPreference(getString(R.string.pref_key_input_edit_layout_landscape));
		pref.setOnPreferenceClickListener(landscapeEdit);
		pref = findPreference(getString(R.string.pref_key_input_edit_layout_landscape2));
		pref.setOnPreferenceClickListener(landscapeEdit);

		final CheckBoxPreference hideNavBarPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_other_hide_navbar));
		final CheckBoxPreference clockBatteryPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_other_clock_battery));
		Preference fullscreenPref = findPreference(getString(R.string.pref_key_other_fullscreen));

		// The change listener runs before the new value is stored, so it reads newValue instead of
		// the checkbox. Turning fullscreen off unchecks and disables both dependent boxes, and
		// returning true lets the change be saved.
		fullscreenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean flag = Boolean.valueOf(newValue.toString());

				if (flag) {
					hideNavBarPref.setEnabled(true);
					clockBatteryPref.setEnabled(true);
				} else {
					hideNavBarPref.setEnabled(false);
					hideNavBarPref.setChecked(false);
					clockBatteryPref.setEnabled(false);
					clockBatteryPref.setChecked(false);
				}

				// When isKitkatOrLater is false the navigation bar option stays off whatever
				// fullscreen is.
				if (!EmuEnvironment.isKitkatOrLater()) {
					hideNavBarPref.setChecked(false);
					hideNavBarPref.setEnabled(false);
				}

				return true;
			}
		});

		// The listener only fires on changes, so the stored fullscreen state is applied to the
		// dependent boxes here when the screen opens.
		if (!((CheckBoxPreference) fullscreenPref).isChecked()) {
			hideNavBarPref.setChecked(false);
			hideNavBarPref.setEnabled(false);
			clockBatteryPref.setChecked(false);
			clockBatteryPref.setEnabled(false);
		}

		if (!EmuEnvironment.isKitkatOrLater()) {
			hideNavBarPref.setChecked(false);
			hideNavBarPref.setEnabled(false);
		}
	}

	/**
	 * The orientation travels under the extra key Orientation, which EditLayoutActivity has to
	 * read by the same name.
	 */
	private void showEditLayoutActivity(int orientation) {
		Intent it = new Intent(this, EditLayoutActivity.class);

		it.putExtra("Orientation", orientation);
		startActivity(it);
	}

	private void showEasySetupDialog() {
		final ListView list = new ListView(this);
		AlertDialog.Builder bld = new AlertDialog.Builder(this);

		bld.setView(list);
		bld.setTitle(R.string.title_easy_settings);
		bld.setNegativeButton(R.string.button_cancel, null);
		final AlertDialog dlg = bld.show();

		// These arrays are parallel and indexed by the tapped row: 0 is high quality, 1 power
		// save, 2 extreme power save. Tapping row 2, for instance, sets frame skip to -2, turns
		// vpad animation off and sets vibration length to 0.
		final int[] modeStringID = { R.string.easy_settings_mode_name_high_quality, R.string.easy_settings_mode_name_powersave,
				R.string.easy_settings_mode_name_extreme_powersave };
		final int[] modeSammaryID = { R.string.easy_settings_mode_sammary_high_quality,
				R.string.easy_settings_mode_sammary_powersave, R.string.easy_settings_mode_sammary_extreme_powersave };
		final int[] frameSkip = { -1, -2, -2 };
		final boolean[] animation = { true, true, false };
		final int[] vibrate = { 2, 0, 0 };
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();

		for (int i = 0; i < modeStringID.length; ++i) {
			Map<String, String> item = new HashMap<String, String>();

			item.put("name", getString(modeStringID[i]));
			item.put("sammary", getString(modeSammaryID[i]));
			items.add(item);
		}

		// name fills the first text line of each row and sammary the second.
		SimpleAdapter adapter = new SimpleAdapter(this, items, android.R.layout.simple_list_item_2,
				new String[] { "name", "sammary" }, new int[] { android.R.id.text1, android.R.id.text2 });

		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List preferences hold strings, so the numbers are turned into text before
				// setValue, which stores the value and updates the entry.
				String value = "" + frameSkip[position];

				((ListPreference) findPreference(getString(R.string.pref_key_graphics_frame_skip))).setValue(value);
				((CheckBoxPreference) findPreference(getString(R.string.pref_key_input_vpad_animation)))
						.setChecked(animation[position]);

				((ListPreference) findPreference(getString(R.string.pref_key_input_vpad_vibrate_length)))
						.setValue("" + vibrate[position]);

				// The chosen mode's name is put into the confirmation text, and the dialog is
				// closed only after the values are written.
				String message = String.format(getString(R.string.msg_easy_settings_changed),
						getString(modeStringID[position]));

				Toast.makeText(EmuPrefActivity.this, message, Toast.LENGTH_SHORT).show();
				dlg.dismiss();
			}
		});
	}
}
