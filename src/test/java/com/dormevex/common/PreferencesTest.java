/*
 * Robolectric tests for the preferences screen, reached the way a user reaches it: open() starts
 * the ROM list, clicks its preferences menu item and builds EmuPrefActivity from the intent that
 * click recorded. tap() finds a row by its preference key in the list adapter, clicks it, and
 * idles the main looper so click handlers and dialogs have run before the asserts. The tests check
 * that every pref_key_ string resource names a preference with a usable default, that each
 * easy-setup mode stores its values, that turning fullscreen off disables two dependent
 * checkboxes, and that some entries start their screens. Values written by one open() are in the
 * default shared preferences, so a later open() in the same test sees them.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.johnsnes.R;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/** Opens the preferences as the ROM list's menu does. */
	private EmuPrefActivity open() {
		// setup() takes the activity through create, start and resume, so its options menu exists
		// before clickMenuItem is called.
		RomListActivity list = Robolectric.buildActivity(RomListActivity.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.menu_romlist_preferences);
		// The shadow hands back the intent the click started; the class check proves the menu item
		// opens this screen and not another.
		Intent it = shadowOf(list).getNextStartedActivity();
		assertEquals(EmuPrefActivity.class.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(EmuPrefActivity.class, it).setup().get();
	}

	/** Taps the entry with this key in the screen's list, the way the user does. */
	private void tap(EmuPrefActivity a, int keyId) {
		// Preference keys are string resources, so the id is resolved to its text before comparing
		// against getKey().
		String key = a.getString(keyId);
		ListView lv = a.getListView();
		ListAdapter ad = lv.getAdapter();
		// The list is walked by adapter position because performItemClick needs the row's position
		// and id, not just the Preference object.
		for (int i = 0; i < ad.getCount(); i++) {
			Object o = ad.getItem(i);
			if (o instanceof Preference && key.equals(((Preference) o).getKey())) {
				lv.performItemClick(null, i, ad.getItemId(i));
				// The click's effects, such as a dialog or a stored value, are only visible after
				// the main looper has run.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Only reached when no row carries the key, so the failure names the missing key.
		fail("no entry " + key);
	}

	private Preference pref(EmuPrefActivity a, int keyId) {
		return a.findPreference(a.getString(keyId));
	}

	@Test
	public void opensWithEveryKeyTheCodeReads() throws Exception {
		EmuPrefActivity a = open();
		// Reflection over the generated R.string fields finds every key resource; adding a
		// pref_key_ string without a matching preference makes this test fail with the field's
		// name. getInt(null) reads the static resource id.
		for (Field f : R.string.class.getFields()) {
			if (!f.getName().startsWith("pref_key_")) continue;
			Preference p = pref(a, f.getInt(null));
			assertNotNull(f.getName(), p);
			if (p instanceof ListPreference) {
				// the stored default must be one of the entries EmuPreferences will parse
				ListPreference lp = (ListPreference) p;
				// Each shown entry must pair with one stored value, so the two arrays must have
				// the same length.
				assertEquals(f.getName(), lp.getEntries().length, lp.getEntryValues().length);
				// On a fresh install getValue() is the XML default, and it must be one of the
				// entry values or parsing it later would meet an unknown value.
				assertTrue(f.getName() + " default " + lp.getValue(),
						Arrays.asList(lp.getEntryValues()).contains(lp.getValue()));
			}
		}
	}

	/**
	 * The position is the row in the easy-settings dialog; per the callers, 0 is high quality, 1
	 * power saving and 2 extreme power saving.
	 */
	private void chooseEasyMode(EmuPrefActivity a, int position) {
		tap(a, R.string.pref_key_easy_settings);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		// The dialog's view is its list of modes, which must hold exactly three rows.
		ListView list = (ListView) shadowOf(d).getView();
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
		// Picking a mode must close the dialog, so the next chooseEasyMode call gets a fresh one.
		assertFalse(d.isShowing());
	}

	@Test
	public void easySetupStoresTheModesValues() {
		EmuPrefActivity a = open();
		// The raw stored strings are read here so the test sees exactly what the mode wrote,
		// before any parsing.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
		String skip = a.getString(R.string.pref_key_graphics_frame_skip);
		String anim = a.getString(R.string.pref_key_input_vpad_animation);
		String vib = a.getString(R.string.pref_key_input_vpad_vibrate_length);

		// The order 2, 1, 0 makes each pick change a stored value: animation goes from false to
		// true between modes 2 and 1, then frame skip goes from -2 to -1 and vibration from 0 to 2
		// between modes 1 and 0.
		chooseEasyMode(a, 2);	// extreme power saving
		assertEquals("-2", sp.getString(skip, null));
		assertFalse(sp.getBoolean(anim, true));
		assertEquals("0", sp.getString(vib, null));
		// The toast text is the changed-settings format filled with the chosen mode's name.
		assertEquals(String.format(a.getString(R.string.msg_easy_settings_changed),
				a.getString(R.string.easy_settings_mode_name_extreme_powersave)), ShadowToast.getTextOfLatestToast());
		// the values read back through what the game uses
		assertEquals(-2, EmuPreferences.getInt(a, R.string.pref_key_graphics_frame_skip, 99));

		chooseEasyMode(a, 1);	// power saving
		assertEquals("-2", sp.getString(skip, null));
		assertTrue(sp.getBoolean(anim, false));
		assertEquals("0", sp.getString(vib, null));

		chooseEasyMode(a, 0);	// high quality
		assertEquals("-1", sp.getString(skip, null));
		assertTrue(sp.getBoolean(anim, false));
		assertEquals("2", sp.getString(vib, null));
	}

	@Test
	public void fullscreenOffDisablesNavBarAndClock() {
		EmuPrefActivity a = open();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
		// Both checkboxes start enabled and checked, so the asserts below show a real change.
		CheckBoxPreference nav = (CheckBoxPreference) pref(a, R.string.pref_key_other_hide_navbar);
		CheckBoxPreference clock = (CheckBoxPreference) pref(a, R.string.pref_key_other_clock_battery);
		assertTrue(nav.isEnabled() && nav.isChecked() && clock.isEnabled() && clock.isChecked());

		// Fullscreen starts on, so this tap turns it off.
		tap(a, R.string.pref_key_other_fullscreen);
		assertFalse(sp.getBoolean(a.getString(R.string.pref_key_other_fullscreen), true));
		// Turning fullscreen off must both uncheck and disable the two entries, and store false
		// for them as well.
		assertFalse(nav.isChecked() || nav.isEnabled() || clock.isChecked() || clock.isEnabled());
		assertFalse(sp.getBoolean(a.getString(R.string.pref_key_other_hide_navbar), true));
		assertFalse(sp.getBoolean(a.getString(R.string.pref_key_other_clock_battery), true));

		// reopened with fullscreen off: still disabled
		EmuPrefActivity b = open();
		// A second open() builds a new activity from the stored values, so the disabled state has
		// to come from what was saved.
		assertFalse(pref(b, R.string.pref_key_other_hide_navbar).isEnabled());
		assertFalse(pref(b, R.string.pref_key_other_clock_battery).isEnabled());

		tap(b, R.string.pref_key_other_fullscreen);	// on again: usable again
		// Only the enabled state comes back here; the checked state is not asserted.
		assertTrue(pref(b, R.string.pref_key_other_hide_navbar).isEnabled());
		assertTrue(pref(b, R.string.pref_key_other_clock_battery).isEnabled());
	}

	@Test
	public void aboutGamepadAndLayoutEntriesOpenTheirScreens() throws Exception {
		EmuPrefActivity a = open();

		// Tapping About must start AboutActivity, which is then built from that intent to read its
		// labels.
		tap(a, R.string.pref_key_about);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), it.getComponent().getClassName());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, it).setup().get();
		// The package version from the package manager must be 1.0, so the expected "Version 1.0"
		// label below follows from it.
		String version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
		assertEquals("1.0", version);
		assertEquals(a.getString(R.string.app_name),
				((TextView) about.findViewById(R.id.textView_about_name)).getText().toString());
		assertEquals("Version 1.0",
				((TextView) about.findViewById(R.id.textView_about_version)).getText().toString());

		// The gamepad entry must start GamePadDeviceActivity, and building it from the intent must
		// succeed.
		tap(a, R.string.pref_key_input_gamepad_settings);
		it = shadowOf(a).getNextStartedActivity();
		assertEquals(GamePadDeviceActivity.class.getName(), it.getComponent().getClassName());
		assertNotNull(Robolectric.buildActivity(GamePadDeviceActivity.class, it).setup().get());

		// Each layout editor key with the orientation EditLayoutActivity must lock to: the two
		// portrait entries ask for portrait and the two landscape entries for landscape.
		int[][] entries = {
				{ R.string.pref_key_input_edit_layout_portrait, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT },
				{ R.string.pref_key_input_edit_layout_portrait2, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT },
				{ R.string.pref_key_input_edit_layout_landscape, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE },
				{ R.string.pref_key_input_edit_layout_landscape2, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE } };
		for (int[] e : entries) {
			tap(a, e[0]);
			it = shadowOf(a).getNextStartedActivity();
			assertEquals(EditLayoutActivity.class.getName(), it.getComponent().getClassName());
			// The orientation travels as an intent extra, and the built editor must request that
			// orientation.
			assertTrue(it.hasExtra(EditLayoutActivity.INTENT_ORIENTATION));
			EditLayoutActivity ed = Robolectric.buildActivity(EditLayoutActivity.class, it).setup().get();
			// The key's text is the assert message, so a failure names which layout entry gave the
			// wrong orientation.
			assertEquals(a.getString(e[0]), e[1], ed.getRequestedOrientation());
		}
	}
}
