/*
 * Checks, under Robolectric, two things about gamepads. First, that profiles are written to
 * numbered preference slots, read back from them and cleared from them. Second, that EmuKeyPad,
 * built with a Handler and initialised from saved profiles, turns key events from connected
 * devices into button bits and posted messages. The helpers build profiles, register input devices
 * with the shadow InputManager, and send down and up KeyEvents that carry only a device id. The
 * key-pad test saves every profile before calling init. The Handler records each delivered
 * message's what code, and the test counts those codes after idling the main looper.
 */
package com.dormevex.common;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.InputDevice;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Gamepad profiles by slot, and EmuKeyPad turning a pad's keys into the emulator's button bits. */
@RunWith(RobolectricTestRunner.class)
public class GamePadTest {
	/**
	 * Robolectric gives each test a fresh application, so preferences start empty; the first
	 * assertion of the slot test depends on that.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Message codes in delivery order; nothing is added until the main looper is idled.
	 */
	private final List<Integer> posted = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			posted.add(msg.what);
		}
	};

	/**
	 * Only these four fields are set; button codes keep the constructor's defaults, which is why
	 * UP still reads KEYCODE_DPAD_UP after a round trip.
	 */
	private GamePadDevice profile(String name, String deviceName, String descriptor, int player) {
		GamePadDevice device = new GamePadDevice(ctx);
		device.setName(name);
		device.setDeviceName(deviceName);
		device.setDescriptor(descriptor);
		device.setPlayer(player);
		return device;
	}

	/**
	 * Throws with the button's name, so a misspelt constant fails the test instead of returning
	 * null.
	 */
	private static GamePadDevice.Button button(GamePadDevice device, String name) {
		for (GamePadDevice.Button button : device.getButtons()) {
			if (button.name.equals(name)) return button;
		}
		throw new AssertionError(name);
	}

	private static int[] saveIds(GamePadDevice[] devices) {
		int[] ids = new int[devices.length];
		for (int i = 0; i < ids.length; i++) ids[i] = devices[i].getSaveId();
		return ids;
	}

	/** An input device as the system reports it (the key event carries only its id). */
	private void connect(int id, String name, String descriptor) {
		// makeInputDeviceNamed takes only a name, so the id and descriptor are set by reflection
		// before the device is added where lookups by id find it.
		InputDevice device = ShadowInputDevice.makeInputDeviceNamed(name);
		ReflectionHelpers.setField(device, "mId", id);
		ReflectionHelpers.setField(device, "mDescriptor", descriptor);
		shadowOf(ctx.getSystemService(InputManager.class)).addInputDevice(device);
	}

	private static boolean down(EmuKeyPad pad, int deviceId, int keyCode) {
		// The arguments are downTime, eventTime, action, code, repeat, metaState, deviceId and
		// scancode; only deviceId links the key to a profile.
		return pad.onKeyDown(keyCode, new KeyEvent(0, 0, ACTION_DOWN, keyCode, 0, 0, deviceId, 0));
	}

	private static boolean up(EmuKeyPad pad, int deviceId, int keyCode) {
		return pad.onKeyUp(keyCode, new KeyEvent(0, 0, ACTION_UP, keyCode, 0, 0, deviceId, 0));
	}

	@Test
	public void profilesAreStoredLoadedAndClearedBySlot() {
		// With no profile stored, loading gives null rather than an empty array.
		assertNull(GamePadDevice.loadPreferences(ctx));

		GamePadDevice one = profile("Pad one", "Pad One", "desc-1", 1);
		button(one, GamePadDevice.BUTTON_A).keyCode = KEYCODE_BUTTON_A;
		GamePadDevice two = profile("Pad two", "Pad Two", "desc-2", 2);
		button(two, GamePadDevice.BUTTON_A).keyCode = KEYCODE_BUTTON_B;
		two.setEnable(false);
		GamePadDevice three = profile("Pad three", "Pad Three", "", GamePadDevice.PLAYER_AUTO);
		three.setMoga(true);
		assertTrue(one.savePreferences(ctx));
		assertTrue(two.savePreferences(ctx));
		assertTrue(three.savePreferences(ctx));

		GamePadDevice[] stored = GamePadDevice.loadPreferences(ctx);
		// Slots are handed out in save order, 0, 1 and 2.
		assertArrayEquals(new int[] {0, 1, 2}, saveIds(stored));
		assertTrue(stored[0].equals(one));
		assertTrue(stored[1].equals(two));
		assertTrue(stored[2].equals(three));
		assertEquals(KEYCODE_BUTTON_B, button(stored[1], GamePadDevice.BUTTON_A).keyCode);
		assertEquals(KEYCODE_DPAD_UP, button(stored[1], GamePadDevice.BUTTON_UP).keyCode);
		assertEquals("Pad Two", stored[1].getDeviceName());
		assertFalse(stored[1].getEnable());
		assertEquals(2, stored[1].getPlayer());
		assertTrue(stored[2].getMoga());

		// a cleared slot is free for the next new profile; a stored one keeps its slot
		two.clearPreferences(ctx);
		// Clearing slot 1 leaves slots 0 and 2 untouched.
		assertArrayEquals(new int[] {0, 2}, saveIds(GamePadDevice.loadPreferences(ctx)));
		GamePadDevice cleared = new GamePadDevice(ctx);
		// Loading a cleared slot leaves the object unset: save id -1 and an empty name.
		cleared.loadPreferences(ctx, 1);
		assertEquals(-1, cleared.getSaveId());
		assertEquals("", cleared.getName());

		GamePadDevice four = profile("Pad four", "Pad Four", "desc-4", 2);
		assertTrue(four.savePreferences(ctx));
		// The new profile takes slot 1, the lowest free one, not slot 3.
		assertEquals(1, four.getSaveId());
		one.setPlayer(7);
		// A second save of a stored profile rewrites its own slot, so the slot count stays at
		// three.
		assertTrue(one.savePreferences(ctx));
		assertArrayEquals(new int[] {0, 1, 2}, saveIds(GamePadDevice.loadPreferences(ctx)));
		GamePadDevice reread = new GamePadDevice(ctx);
		reread.loadPreferences(ctx, 0);
		assertEquals("Pad one", reread.getName());
		// Player 7 was stored, but it reads back as PLAYER_AUTO.
		assertEquals(GamePadDevice.PLAYER_AUTO, reread.getPlayer());

		// with all 64 slots taken nothing more is stored
		for (int i = 3; i < GamePadDevice.MAX_DEVICE; i++) {
			// Slots 0 to 2 are already taken, so starting at 3 fills every remaining slot.
			assertTrue(profile("Pad " + i, "Pad " + i, "", 0).savePreferences(ctx));
		}
		GamePadDevice extra = profile("Extra", "Extra", "", 0);
		assertFalse(extra.savePreferences(ctx));
		assertEquals(-1, extra.getSaveId());
		// The refused save left the count at MAX_DEVICE.
		assertEquals(GamePadDevice.MAX_DEVICE, GamePadDevice.loadPreferences(ctx).length);
	}

	@Test
	public void keyPadTurnsPadKeysIntoButtonBits() {
		// device id 0 is named "Default" by the app; id 7 is matched by its descriptor
		connect(7, "Some Pad", "desc-7");
		// Device 9 matches the disabled profile by both name and descriptor.
		connect(9, "Pad Nine", "desc-9");
		GamePadDevice first = profile("First", "Default", "", GamePadDevice.PLAYER_AUTO);
		button(first, GamePadDevice.BUTTON_A).keyCode = KEYCODE_BUTTON_A;
		button(first, GamePadDevice.BUTTON_B).keyCode = KEYCODE_BUTTON_C;
		// B is mapped to the C key and turbo B to the B key, so the turbo and plain variants can
		// be pressed separately below.
		button(first, GamePadDevice.BUTTON_TURBOB).keyCode = KEYCODE_BUTTON_B;
		button(first, GamePadDevice.FUNCTION_QUICKSAVE).keyCode = KEYCODE_BUTTON_L1;
		first.savePreferences(ctx);
		// The name differs from device 7's, so only the descriptor can match this profile.
		GamePadDevice second = profile("Second", "Another name", "desc-7", GamePadDevice.PLAYER_AUTO);
		button(second, GamePadDevice.BUTTON_A).keyCode = KEYCODE_BUTTON_A;
		second.savePreferences(ctx);
		GamePadDevice disabled = profile("Off", "Pad Nine", "desc-9", 1);
		button(disabled, GamePadDevice.BUTTON_A).keyCode = KEYCODE_BUTTON_A;
		disabled.setEnable(false);
		disabled.savePreferences(ctx);

		// as EmuActivity makes and starts it
		EmuKeyPad pad = new EmuKeyPad(ctx, handler);
		pad.init(ctx);

		assertTrue(down(pad, 0, KEYCODE_BUTTON_A));
		assertEquals("Gamepad connected: Player 1\n (First)", ShadowToast.getTextOfLatestToast());
		// Player 1's A is bit 1.
		assertEquals(1, pad.getKeyState());
		assertTrue(down(pad, 7, KEYCODE_BUTTON_A));
		assertEquals("Gamepad connected: Player 2\n (Second)", ShadowToast.getTextOfLatestToast());
		assertTrue(down(pad, 7, KEYCODE_DPAD_UP));
		// Player 1's A gives 1, player 2's A gives 4096 and player 2's Up gives 65536. Releasing
		// device 0's A and device 7's Up leaves only 4096, while device 7's A is still held.
		assertEquals(1 | 4096 | 65536, pad.getKeyState());
		assertTrue(up(pad, 0, KEYCODE_BUTTON_A));
		assertTrue(up(pad, 7, KEYCODE_DPAD_UP));
		assertEquals(4096, pad.getKeyState());
		assertTrue(up(pad, 7, KEYCODE_BUTTON_A));

		// keys the pads do not map, a disabled profile and an unknown device are left to the activity
		assertFalse(down(pad, 0, KEYCODE_BUTTON_START));
		// Device 9's profile is disabled, so its mapped A is refused; device 11 matches no
		// profile.
		assertFalse(down(pad, 9, KEYCODE_BUTTON_A));
		assertFalse(down(pad, 11, KEYCODE_BUTTON_A));
		assertEquals(0, pad.getKeyState());

		// turbo B is on every other frame, plain A on every frame; after release plain B is steady
		assertTrue(down(pad, 0, KEYCODE_BUTTON_B));
		assertTrue(down(pad, 0, KEYCODE_BUTTON_A));
		int frame1 = pad.getKeyState();
		int frame2 = pad.getKeyState();
		assertEquals(1 | 2, frame1 | frame2);
		// Turbo B's bit 2 appears in exactly one of two successive reads, while A's bit 1 appears
		// in both.
		assertEquals(1, frame1 & frame2);
		assertTrue(up(pad, 0, KEYCODE_BUTTON_B));
		assertTrue(down(pad, 0, KEYCODE_BUTTON_C));
		assertEquals(1 | 2, pad.getKeyState());
		// The C key carries plain B, so bit 2 stays on across reads.
		assertEquals(1 | 2, pad.getKeyState());
		assertTrue(up(pad, 0, KEYCODE_BUTTON_C));
		assertTrue(up(pad, 0, KEYCODE_BUTTON_A));

		// a function key posts its message on press only and sets no button
		assertTrue(down(pad, 0, KEYCODE_BUTTON_L1));
		assertTrue(up(pad, 0, KEYCODE_BUTTON_L1));
		assertEquals(0, pad.getKeyState());
		// Idling delivers the queued messages into posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, posted.stream().filter(w -> w == EmuKeyPad.HANDLER_ID_QUICKSAVE).count());
		// the first key held is reported once
		assertEquals(1, posted.stream().filter(w -> w == EmuKeyPad.HANDLER_ID_KEYDOWN).count());
	}
}
