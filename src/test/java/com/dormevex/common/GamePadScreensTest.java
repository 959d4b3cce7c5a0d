/*
 * Drives the three gamepad screens through real intents and results: the device list starts the
 * key map for a result, the key map starts key detection, and each result is handed back with
 * receiveResult. Two input devices are added before each test so that key events carrying ids 7
 * and 8 resolve to named devices with descriptors. What a screen saved is checked by loading a new
 * GamePadDevice from preferences. List rows are checked by asking the adapter to draw them again.
 * seed writes a device straight to preferences, so the key map and list screens open on known
 * data.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.johnsnes.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Gamepad list, key map and key detection screens; input devices 7 ("Pad X") and 8 ("Pad Y") are registered with the InputManager. */
@RunWith(RobolectricTestRunner.class)
public class GamePadScreensTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void addDevices() {
		// Both devices are added before each test, since @Before runs ahead of every test method.
		InputManager im = ctx.getSystemService(InputManager.class);
		shadowOf(im).addInputDevice(new InputDevice.Builder().setId(7).setName("Pad X").setDescriptor("descX").build());
		shadowOf(im).addInputDevice(new InputDevice.Builder().setId(8).setName("Pad Y").setDescriptor("descY").build());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Each tick posts the next one when it runs, so the clock moves a second at a time. */
	private static void seconds(int n) {
		// n seconds take n separate idleFor calls of one second each.
		for (int i = 0; i < n; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static KeyEvent key(int deviceId, int keyCode) {
		long t = SystemClock.uptimeMillis();
		// Only a key down is built, with repeat, meta state and scan code 0 and the given device
		// id; no key up is ever sent.
		return new KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0, 0, deviceId, 0);
	}

	private static <T extends Activity> T start(Class<T> cls, Intent it) {
		// Setup runs the activity's start-up, and the idle lets posted work finish before the test
		// reads views.
		T a = Robolectric.buildActivity(cls, it).setup().get();
		idle();
		return a;
	}

	/** Opens the row's context menu by a long press and clicks the entry with the given title. */
	private static void contextMenu(ListView list, int position, int titleId) {
		// The row is found by subtracting the first visible position, and the menu entry is
		// matched by title, so the menu's order does not matter. The test fails naming the title
		// when no entry matches.
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		String title = list.getContext().getString(titleId);
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (title.equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		fail("no menu entry " + title);
	}

	/** The row as the list's adapter draws it now. */
	private static String row(ListView list, int position, int textId) {
		// With no view to reuse, the adapter builds a fresh row from its current data, so changes
		// show even before the list redraws.
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(textId)).getText().toString();
	}

	private GamePadDevice stored(int slot) {
		// The slot passed in is the device's save id.
		GamePadDevice d = new GamePadDevice(ctx);
		d.loadPreferences(ctx, slot);
		return d;
	}

	/**
	 * Key map rows 0 and 1 are name and player, so button 0 set here shows at row 2 and button 1
	 * at row 3. Saving must succeed, or the test fails here.
	 */
	private GamePadDevice seed(String name, String devName, String desc, int keyA) {
		GamePadDevice d = new GamePadDevice(ctx);
		d.setName(name);
		d.setDeviceName(devName);
		d.setDescriptor(desc);
		d.getButtons().get(0).keyCode = keyA;
		assertTrue(d.savePreferences(ctx));
		return d;
	}

	@Test
	public void addDeviceThroughKeyDetection() {
		GamePadDeviceActivity list = start(GamePadDeviceActivity.class, new Intent(ctx, GamePadDeviceActivity.class));
		assertEquals(View.VISIBLE, list.findViewById(R.id.textView_gamepad_device_nothing).getVisibility());
		shadowOf(list).clickMenuItem(R.id.menu_gamepad_device_add);
		ShadowActivity.IntentForResult toMap = shadowOf(list).getNextStartedActivityForResult();
		// A save id of -1 tells the key map it is editing a new device.
		assertEquals(-1, toMap.intent.getIntExtra(GamePadKeyMapActivity.INTENT_SAVEID, 0));

		GamePadKeyMapActivity map = start(GamePadKeyMapActivity.class, toMap.intent);
		ListView rows = map.findViewById(R.id.listView_keymap);
		// Row 3 is button index 1, B, because rows 0 and 1 are name and player.
		rows.performItemClick(rows.getChildAt(3), 3, rows.getItemIdAtPosition(3));   // button B
		Intent toDetect = shadowOf(map).getNextStartedActivity();
		assertEquals(GamePadKeyDetectActivity.class.getName(), toDetect.getComponent().getClassName());

		// a new device takes a key from any device
		GamePadKeyDetectActivity detect = start(GamePadKeyDetectActivity.class, toDetect);
		// A new device has no descriptor to match, so a key from device 7 is accepted at once and
		// the screen finishes with RESULT_OK.
		assertTrue(detect.dispatchKeyEvent(key(7, KeyEvent.KEYCODE_BUTTON_B)));
		assertTrue(detect.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(detect).getResultCode());
		// Handing the result to the key map makes it save the new device, which lands in slot 0.
		shadowOf(map).receiveResult(toDetect, Activity.RESULT_OK, shadowOf(detect).getResultIntent());
		idle();

		GamePadDevice saved = stored(0);
		assertEquals("Pad X", saved.getName());
		assertEquals("Pad X", saved.getDeviceName());
		assertEquals("descX", saved.getDescriptor());
		assertEquals(KeyEvent.KEYCODE_BUTTON_B, saved.getButtons().get(1).keyCode);
		// Row 0 reads "name (device name)". Unset buttons read as none, while row 10 already shows
		// DPAD_UP without any key being pressed.
		assertEquals("Pad X (Pad X)", row(rows, 0, android.R.id.text2));
		assertEquals("BUTTON_B", row(rows, 3, android.R.id.text2));
		assertEquals(ctx.getString(R.string.title_gamepad_key_none), row(rows, 2, android.R.id.text2));
		assertEquals("DPAD_UP", row(rows, 10, android.R.id.text2));

		// An OK result with no data makes the list reload: one device, shown and checked.
		shadowOf(list).receiveResult(toMap.intent, Activity.RESULT_OK, null);
		idle();
		ListView devices = list.findViewById(R.id.listView_gamepad_device);
		assertEquals(1, devices.getAdapter().getCount());
		assertEquals(View.VISIBLE, devices.getVisibility());
		assertTrue(devices.isItemChecked(0));
	}

	@Test
	public void keyDetectionRefusesOtherDeviceAndClosesOnTouchOrTimeout() {
		// as the key map opens it for a device already bound to Pad X
		Intent it = new Intent(ctx, GamePadKeyDetectActivity.class).putExtra("Position", 4)
				.putExtra("DeviceName", "Pad X").putExtra("Moga", false).putExtra("Descriptor", "descX");
		GamePadKeyDetectActivity detect = start(GamePadKeyDetectActivity.class, it);
		// A key from device 8 does not match the descriptor: it is still consumed, a toast is
		// shown and the screen stays. The key from device 7 then finishes it with the position,
		// key code and descriptor.
		assertTrue(detect.dispatchKeyEvent(key(8, KeyEvent.KEYCODE_BUTTON_L1)));
		assertEquals(ctx.getString(R.string.msg_gamepad_different), ShadowToast.getTextOfLatestToast());
		assertFalse(detect.isFinishing());
		detect.dispatchKeyEvent(key(7, KeyEvent.KEYCODE_BUTTON_L1));
		assertTrue(detect.isFinishing());
		Intent result = shadowOf(detect).getResultIntent();
		assertEquals(4, result.getIntExtra("Position", -1));
		assertEquals(KeyEvent.KEYCODE_BUTTON_L1, result.getIntExtra("KeyCode", 0));
		assertEquals("descX", result.getStringExtra("Descriptor"));

		// The same intent starts a new screen, and a touch anywhere closes it with
		// RESULT_CANCELED.
		GamePadKeyDetectActivity touched = start(GamePadKeyDetectActivity.class, it);
		long t = SystemClock.uptimeMillis();
		touched.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 300, 0));
		assertTrue(touched.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(touched).getResultCode());

		GamePadKeyDetectActivity waited = start(GamePadKeyDetectActivity.class, it);
		TextView msg = waited.findViewById(R.id.textView_gamepad_keydetect_msg);
		// The countdown starts at 15 and shows 10 after five seconds. After 14 seconds the screen
		// is still open; at 15 it closes with RESULT_CANCELED.
		assertTrue(msg.getText().toString().endsWith("(15)"));
		seconds(5);
		assertTrue(msg.getText().toString().endsWith("(10)"));
		seconds(9);
		assertFalse(waited.isFinishing());
		seconds(1);
		assertTrue(waited.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(waited).getResultCode());
	}

	@Test
	public void keyMapRenamePlayerAndClear() {
		GamePadDevice dev = seed("Mine", "Pad X", "descX", KeyEvent.KEYCODE_BUTTON_A);
		Intent it = new Intent(ctx, GamePadKeyMapActivity.class).putExtra("SaveID", dev.getSaveId());
		GamePadKeyMapActivity map = start(GamePadKeyMapActivity.class, it);
		ListView rows = map.findViewById(R.id.listView_keymap);
		assertEquals("BUTTON_A", row(rows, 2, android.R.id.text2));

		// Row 0 opens a rename dialog whose view is an EditText. Names containing '/', '.', ':' or
		// '?' are refused with a toast, the dialog stays open and the stored name is unchanged.
		rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
		idle();
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText edit = (EditText) shadowOf(dlg).getView();
		for (String bad : new String[] {"a/b", "a.b", "a:b", "a?b"}) {
			edit.setText(bad);
			dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals(ctx.getString(R.string.msg_gamepad_error_invalidchar), ShadowToast.getTextOfLatestToast());
			assertTrue(dlg.isShowing());
		}
		assertEquals("Mine", stored(dev.getSaveId()).getName());
		edit.setText("Living room");
		// A valid name closes the dialog and is saved at once, and row 0 shows it with the device
		// name.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(dlg.isShowing());
		assertEquals("Living room", stored(dev.getSaveId()).getName());
		assertEquals("Living room (Pad X)", row(rows, 0, android.R.id.text2));

		rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
		idle();
		// In the player dialog, item 2 stores player 2.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		assertEquals(2, stored(dev.getSaveId()).getPlayer());
		assertEquals(ctx.getString(R.string.title_gamepad_player2), row(rows, 1, android.R.id.text2));

		// Clearing stores KEYCODE_UNKNOWN for button 0, and row 2 then reads as none.
		contextMenu(rows, 2, R.string.menu_gamepad_keymap_clear);
		assertEquals(KeyEvent.KEYCODE_UNKNOWN, stored(dev.getSaveId()).getButtons().get(0).keyCode);
		assertEquals(ctx.getString(R.string.title_gamepad_key_none), row(rows, 2, android.R.id.text2));
	}

	@Test
	public void deviceListEnableBoxAndDelete() {
		GamePadDevice x = seed("zeta", "Pad X", "descX", KeyEvent.KEYCODE_BUTTON_A);
		GamePadDevice y = seed("Alpha", "Pad Y", "descY", KeyEvent.KEYCODE_BUTTON_B);
		GamePadDeviceActivity list = start(GamePadDeviceActivity.class, new Intent(ctx, GamePadDeviceActivity.class));
		ListView devices = list.findViewById(R.id.listView_gamepad_device);
		assertEquals(2, devices.getAdapter().getCount());
		// Alpha is first even though it was seeded after zeta. Both devices start enabled.
		assertEquals("Alpha", ((GamePadDevice) devices.getItemAtPosition(0)).getName());
		assertTrue(devices.isItemChecked(0) && devices.isItemChecked(1));

		// Clicking a row flips its enable flag and stores it at once, leaving the other device as
		// it was.
		devices.performItemClick(devices.getChildAt(1), 1, 1);     // zeta off
		assertFalse(stored(x.getSaveId()).getEnable());
		assertTrue(stored(y.getSaveId()).getEnable());

		// Delete asks for confirmation, with the device name at the end of the message.
		contextMenu(devices, 0, R.string.menu_delete);             // Alpha
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().endsWith("Alpha"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Only one device is left stored. Check marks are rebuilt from the devices, so zeta, now
		// at position 0, is still unchecked.
		assertEquals(1, GamePadDevice.loadPreferences(ctx).length);
		assertEquals(1, devices.getAdapter().getCount());
		assertFalse("zeta stays off after the rows shift", devices.isItemChecked(0));

		contextMenu(devices, 0, R.string.menu_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// With nothing stored, loadPreferences returns null rather than an empty array, and the
		// list shows its empty-state text.
		assertNull(GamePadDevice.loadPreferences(ctx));
		assertEquals(View.VISIBLE, list.findViewById(R.id.textView_gamepad_device_nothing).getVisibility());
	}
}
