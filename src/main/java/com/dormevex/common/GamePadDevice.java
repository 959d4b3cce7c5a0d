/*
 * Holds one gamepad's settings (display name, input device name and descriptor, enabled flag,
 * player slot, MOGA flag and a list of mapped buttons) and stores them in a private
 * SharedPreferences file under numbered slots 0 to 63. Parallel static tables, indexed by button
 * position, seed each Button in createEmptyButtons, so every table must keep the same order and
 * length. Every key ends with the slot id, and a slot counts as used while the key
 * "gamepad_device<id>" exists. savePreferences claims the first free slot for a new device,
 * loadPreferences fills an instance from a slot, and clearPreferences removes that slot's keys to
 * free it.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.dormevex.johnsnes.R;

import java.util.ArrayList;

public class GamePadDevice {

	public static final String BUTTON_A		= "A";
	public static final String BUTTON_B		= "B";
	public static final String BUTTON_X		= "X";
	public static final String BUTTON_Y		= "Y";
	public static final String BUTTON_L		= "L";
	public static final String BUTTON_R		= "R";
	public static final String BUTTON_SELECT= "Select";
	public static final String BUTTON_START	= "Start";
	public static final String BUTTON_UP	= "Up";
	public static final String BUTTON_DOWN	= "Down";
	public static final String BUTTON_LEFT	= "Left";
	public static final String BUTTON_RIGHT	= "Right";
	public static final String BUTTON_TURBOA= "TurboA";
	public static final String BUTTON_TURBOB= "TurboB";
	public static final String BUTTON_TURBOX= "TurboX";
	public static final String BUTTON_TURBOY= "TurboY";
	public static final String BUTTON_TURBOL= "TurboL";
	public static final String BUTTON_TURBOR= "TurboR";

	public static final String FUNCTION_MENU		= "Menu";
	public static final String FUNCTION_SCREENSHOT= "ScreenShot";
	public static final String FUNCTION_QUICKSAVE= "QuickSave";
	public static final String FUNCTION_QUICKLOAD= "QuickLoad";
	public static final String FUNCTION_FASTFORWARD	= "FastForward";

	/**
	 * Sets the button order that every other table, and TableButtonResId, is indexed by. The names
	 * also form the suffix of each per-button preference key, so renaming an entry leaves its
	 * saved mapping unread.
	 */
	public static final String[]	TableButtonNames = {
		BUTTON_A,
		BUTTON_B,
		BUTTON_X,
		BUTTON_Y,
		BUTTON_L,
		BUTTON_R,
		BUTTON_SELECT,
		BUTTON_START,
		BUTTON_UP,
		BUTTON_DOWN,
		BUTTON_LEFT,
		BUTTON_RIGHT,
		BUTTON_TURBOA,
		BUTTON_TURBOB,
		BUTTON_TURBOX,
		BUTTON_TURBOY,
		FUNCTION_MENU,
		FUNCTION_SCREENSHOT,
		FUNCTION_QUICKSAVE,
		FUNCTION_QUICKLOAD,
		FUNCTION_FASTFORWARD,
	};

	/**
	 * Key codes for a fresh device: only the four directions start bound to D-pad keys, and the
	 * rest stay KEYCODE_UNKNOWN until mapped. loadPreferences replaces every entry with the stored
	 * value, or 0 when no value is stored.
	 */
	public static final int[]		TableButtonKeyCodes = {
		KeyEvent.KEYCODE_UNKNOWN,		// A
		KeyEvent.KEYCODE_UNKNOWN,		// B
		KeyEvent.KEYCODE_UNKNOWN,		// X
		KeyEvent.KEYCODE_UNKNOWN,		// Y
		KeyEvent.KEYCODE_UNKNOWN,		// L
		KeyEvent.KEYCODE_UNKNOWN,		// R
		KeyEvent.KEYCODE_UNKNOWN,		// Select
		KeyEvent.KEYCODE_UNKNOWN,		// Start
		KeyEvent.KEYCODE_DPAD_UP,		// Up
		KeyEvent.KEYCODE_DPAD_DOWN,		// Down
		KeyEvent.KEYCODE_DPAD_LEFT,		// Left
		KeyEvent.KEYCODE_DPAD_RIGHT,	// Right
		KeyEvent.KEYCODE_UNKNOWN,		// TurboA
		KeyEvent.KEYCODE_UNKNOWN,		// TurboB
		KeyEvent.KEYCODE_UNKNOWN,		// TurboX
		KeyEvent.KEYCODE_UNKNOWN,		// TurboY
		KeyEvent.KEYCODE_UNKNOWN,		// Menu
		KeyEvent.KEYCODE_UNKNOWN,		// ScreenShot
		KeyEvent.KEYCODE_UNKNOWN,		// QuickSave
		KeyEvent.KEYCODE_UNKNOWN,		// QuickLoad
		KeyEvent.KEYCODE_UNKNOWN,		// FastForward
	};

	/**
	 * Each value is a single bit. Turbo entries reuse the bit of their plain button and differ
	 * only through TableButtonTurbo. Function entries carry 0.
	 */
	public static final int[]		TableButtonEmuCodes1 = {
		1,			// A
		2,			// B
		1024,		// X
		2048,		// Y
		256,		// L
		512,		// R
		4,			// Select
		8,			// Start
		16,			// Up
		32,			// Down
		64,			// Left
		128,		// Right
		1,			// TurboA
		2,			// TurboB
		1024,		// TurboX
		2048,		// TurboY
		0,			// Menu
		0,			// ScreenShot
		0,			// QuickSave
		0,			// QuickLoad
		0,			// FastForward
	};

	/**
	 * Each value is the matching TableButtonEmuCodes1 value shifted left by 12 bits, so the two
	 * tables never share a bit. For example, A is 1 << 12 = 4096 and X is 1024 << 12 = 4194304.
	 */
	public static final int[]		TableButtonEmuCodes2 = {
		4096,		// A
		8192,		// B
		4194304,	// X
		8388608,	// Y
		1048576,	// L
		2097152,	// R
		16384,		// Select
		32768,		// Start
		65536,		// Up
		131072,		// Down
		262144,		// Left
		524288,		// Right
		4096,		// TurboA
		8192,		// TurboB
		4194304,	// TurboX
		8388608,	// TurboY
		0,			// Menu
		0,			// ScreenShot
		0,			// QuickSave
		0,			// QuickLoad
		0,			// FastForward
	};

	/**
	 * True only for the four entries that share an emu code with a plain button, which is what
	 * tells them apart.
	 */
	public static final boolean[]	TableButtonTurbo = {
		false,	// A
		false,	// B
		false,	// X
		false,	// Y
		false,	// L
		false,	// R
		false,	// Select
		false,	// Start
		false,	// Up
		false,	// Down
		false,	// Left
		false,	// Right
		true,	// TurboA
		true,	// TurboB
		true,	// TurboX
		true,	// TurboY
		false,	// Menu
		false,	// ScreenShot
		false,	// QuickSave
		false,	// QuickLoad
		false,	// FastForward
	};

	// String Resource ID
	public int[]					TableButtonResId = {
		R.string.title_gamepad_button_a,		// A
		R.string.title_gamepad_button_b,		// B
		R.string.title_gamepad_button_x,		// X
		R.string.title_gamepad_button_y,		// Y
		R.string.title_gamepad_button_l,		// L
		R.string.title_gamepad_button_r,		// R
		R.string.title_gamepad_button_select,	// Select
		R.string.title_gamepad_button_start,	// Start
		R.string.title_gamepad_button_up,		// Up
		R.string.title_gamepad_button_down,		// Down
		R.string.title_gamepad_button_left,		// Left
		R.string.title_gamepad_button_right,	// Right
		R.string.title_gamepad_button_turboa,	// TurboA
		R.string.title_gamepad_button_turbob,	// TurboB
		R.string.title_gamepad_button_turbox,	// TurboX
		R.string.title_gamepad_button_turboy,	// TurboY
		R.string.title_gamepad_function_menu,	// Menu
		R.string.title_gamepad_function_screenshot,	// ScreenShot
		R.string.title_gamepad_function_quicksave,	// QuickSave
		R.string.title_gamepad_function_quickload,	// QuickLoad
		R.string.title_gamepad_function_fastforward,	// FastForward
	};

	/**
	 * An inner, non-static class, so each Button belongs to an enclosing GamePadDevice instance.
	 * Only keyCode is written to storage; the emu codes, turbo flag and resource id are always
	 * rebuilt from the tables.
	 */
	public class Button {
		public String	name = "";

		public int		keyCode = 0;
		public int		emuCode1 = 0;
		public int		emuCode2 = 0;
		public boolean	turbo = false;
		public int		resId = 0;

		public Button(String name, int keyCode, int emuCode1, int emuCode2, boolean turbo, int resId) {
			this.name = name;
			this.keyCode = keyCode;
			this.emuCode1 = emuCode1;
			this.emuCode2 = emuCode2;
			this.turbo = turbo;
			this.resId = resId;
		}
		
		/**
		 * Two buttons match when their key codes match; name, emu codes and turbo flag are
		 * ignored. The method takes a Button rather than an Object, so it is reached by direct
		 * calls such as GamePadDevice.equals, not by collection lookups.
		 */
		public boolean equals(Button button) {
			if (button == null) {	return false;	}
			if (this.keyCode != button.keyCode)	return false;
			return true;
		}

	}
	
	/**
	 * Names the preferences file. The same string with a slot id appended is also the key whose
	 * presence marks that slot as occupied.
	 */
	private static final String PREFS_GAMEDEVICE = "gamepad_device";		// shared preference name
	
	private static final String PREF_NAME		= "gamepad_name";
	/**
	 * This string equals PREFS_GAMEDEVICE. Writing the device name under PREF_DEVICE + id
	 * therefore creates the slot marker, and removing that key in clearPreferences frees the slot.
	 */
	private static final String PREF_DEVICE		= "gamepad_device";
	private static final String PREF_ENABLE		= "gamepad_enable";
	private static final String PREF_PLAYER		= "gamepad_player";
	private static final String PREF_MOGA		= "gamepad_moga";
	private static final String PREF_DESCRIPTOR	= "gamepad_descriptor";
	/**
	 * Per-button keys take the form "gamepad_button<id>_<name>", for example
	 * "gamepad_button3_Start".
	 */
	private static final String PREF_BUTTON		= "gamepad_button";
	
	/**
	 * -1 means the device has not been stored yet. savePreferences sets it when it claims a slot,
	 * and loadPreferences sets it when it reads one.
	 */
	private int				mSaveId = -1;

	private String			mName = "";
	private String			mDevice = "";
	private boolean			mEnable = true;
	private	int				mPlayer = PLAYER_AUTO;
	private boolean			mMoga = false;
	private String			mDescriptor = "";
	private ArrayList<Button> mButtons = new ArrayList<Button>();
	/**
	 * Player labels indexed by player value: 0 for auto, then 1 and 2.
	 */
	private String[]		mPlayerName = new String[3];

	public static final int	PLAYER_AUTO = 0;

	/**
	 * Every instance starts from the default table, so any two instances have button lists of
	 * equal length and order.
	 */
	public GamePadDevice(Context context) {
		createEmptyButtons();

		mPlayerName[PLAYER_AUTO] = context.getString(R.string.title_gamepad_player_auto);
		mPlayerName[1] = context.getString(R.string.title_gamepad_player1);
		mPlayerName[2] = context.getString(R.string.title_gamepad_player2);
	}

	public static final int MAX_DEVICE = 64;

	/**
	 * Makes two passes over slots 0 to 63. The first counts occupied slots to size the array, and
	 * the second fills it in ascending slot order. For example, with only slots 0 and 5 used, the
	 * result has two elements with save ids 0 and 5. Returns null, not an empty array, when
	 * nothing is stored.
	 */
	public static GamePadDevice[] loadPreferences(Context context) {
		SharedPreferences preferences= context.getSharedPreferences(PREFS_GAMEDEVICE, Context.MODE_PRIVATE);

		// count
		int count = 0;
		for (int i = 0; i < MAX_DEVICE; i++) {
			if (preferences.contains(PREFS_GAMEDEVICE + i))	count++;
		}
		if (count == 0)	return null;

		GamePadDevice[] devices = new GamePadDevice[count];

		count = 0;
		for (int i = 0; i < MAX_DEVICE; i++) {
			if (preferences.contains(PREFS_GAMEDEVICE +  i)) {
				devices[count] = new GamePadDevice(context);
				devices[count].loadPreferences(context, i);
				count++;
			}
		}

		return devices;
	}

	/**
	  *	Input Device Name from DeviceID
	  */
	public static String getInputDeviceName(int deviceId) {
		// These fixed ids return fixed names without asking InputDevice. An id with no current
		// device returns "", which callers treat as an unknown device.
		if (deviceId == 0)	return "Default";
		if (deviceId == 5120)	return "Gametel Android mode";
		
		InputDevice	inputDevice = InputDevice.getDevice(deviceId);
		if (inputDevice == null)	return "";

		String name = inputDevice.getName();
		if (name == null)	name = "";

		return name;
	}

	public static String getInputDeviceDescriptor(int deviceId) {
		// Below KitKat the descriptor is always "", so matching falls back to the device name.
		if (EmuEnvironment.isKitkatOrLater() == false)	return "";
	
		InputDevice	inputDevice = InputDevice.getDevice(deviceId);
		if (inputDevice == null)	return "";
		
		String	desc = inputDevice.getDescriptor();
		if (desc == null)	desc = "";
		
		return desc;
	}
	
	public int getSaveId() { return mSaveId;	}
	public String getName() {	return mName;	}
	public String getDeviceName() {	return mDevice;	}
	public boolean getEnable() {	return mEnable;	}
	public int getPlayer() {	return mPlayer;	}
	public boolean getMoga() {	return mMoga;	}
	public String getDescriptor() {	return mDescriptor;	}
	
	public void setName(String name) {	mName = name;	}
	public void setDeviceName(String name) {	mDevice = name;	}
	public void setEnable(boolean flag) {	mEnable = flag;	}
	public void setPlayer(int playerId) {	mPlayer = playerId;	}
	public void setMoga(boolean flag) {		mMoga = flag;	}
	public void setDescriptor(String descriptor) {	mDescriptor = descriptor;	}

	public ArrayList<Button> getButtons() {	return mButtons;	}

	/**
	 * Any value other than 1 or 2 gets the auto label.
	 */
	public String getPlayerName() {
		String name = "";
		switch (mPlayer) {
		case PLAYER_AUTO:
		default:
			name = mPlayerName[PLAYER_AUTO];
			break;
		case 1:
			name = mPlayerName[1];
			break;
		case 2:
			name = mPlayerName[2];
			break;
		}
		return name;
	}

	private void createEmptyButtons() {
		mButtons.clear();
		for (int n = 0; n < TableButtonNames.length; n++) {
			GamePadDevice.Button button = new GamePadDevice.Button(
							GamePadDevice.TableButtonNames[n],
							GamePadDevice.TableButtonKeyCodes[n],
							GamePadDevice.TableButtonEmuCodes1[n],
							GamePadDevice.TableButtonEmuCodes2[n],
							GamePadDevice.TableButtonTurbo[n],
							TableButtonResId[n]
					);
			mButtons.add(button);
		}
	}
	
	/**
	 * A new device (mSaveId of -1) takes the lowest slot with no marker key. If all 64 slots are
	 * taken, the method returns false and writes nothing. A device that already has a slot
	 * overwrites its own keys. Only key codes are saved for buttons.
	 */
	public boolean savePreferences(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFS_GAMEDEVICE, Context.MODE_PRIVATE);

		if (mSaveId == -1) {
			for (int id = 0; id < MAX_DEVICE; id++) {
				if (preferences.contains(PREFS_GAMEDEVICE + id) == false) {
					mSaveId = id;
					break;
				}
			}
		}
		if (mSaveId == -1)	return false;
		
		final SharedPreferences.Editor editor = preferences.edit();

		editor.putString(PREF_NAME + mSaveId, mName);
		editor.putString(PREF_DEVICE + mSaveId, mDevice);
		editor.putBoolean(PREF_ENABLE + mSaveId, mEnable);
		editor.putInt(PREF_PLAYER + mSaveId, mPlayer);
		editor.putBoolean(PREF_MOGA + mSaveId, mMoga);
		editor.putString(PREF_DESCRIPTOR + mSaveId, mDescriptor);

		for (int n = 0; n < mButtons.size(); n++) {
			Button button = mButtons.get(n);
			editor.putInt(PREF_BUTTON + mSaveId + "_" + button.name, button.keyCode);
		}

		editor.commit();

		return true;
	}

	/**
	 * If the slot has no marker key, the method returns early and every field keeps its
	 * constructor default. Button keys missing from storage read as 0, not as the table defaults.
	 */
	public void loadPreferences(Context context, int saveId) {
		SharedPreferences preferences = context.getSharedPreferences(PREFS_GAMEDEVICE, Context.MODE_PRIVATE);
		if (preferences.contains(PREFS_GAMEDEVICE + saveId) == false)	return;

		mSaveId = saveId;
		mName = preferences.getString(PREF_NAME + mSaveId, "");
		mDevice = preferences.getString(PREF_DEVICE + mSaveId, "");
		mEnable = preferences.getBoolean(PREF_ENABLE + mSaveId, true);
		mPlayer = preferences.getInt(PREF_PLAYER + mSaveId, PLAYER_AUTO);
		mMoga = preferences.getBoolean(PREF_MOGA + mSaveId, false);
		mDescriptor = preferences.getString(PREF_DESCRIPTOR + mSaveId, "");
		
		for (int n = 0; n < mButtons.size(); n++) {
			Button button = mButtons.get(n);
			button.keyCode = preferences.getInt(PREF_BUTTON + mSaveId + "_" + button.name, 0);
		}

		// unknown player values fall back to auto
		switch (mPlayer) {
		case PLAYER_AUTO:
		case 1:
		case 2:
			break;
		default:
			mPlayer = PLAYER_AUTO;
			break;
		}
	}

	/**
	 * Does nothing for a device that was never saved. Removing PREF_DEVICE also removes the slot
	 * marker, so the next new device can reuse this slot. mSaveId itself is not reset.
	 */
	public void clearPreferences(Context context) {
		if (mSaveId == -1)	return;

		SharedPreferences preferences = context.getSharedPreferences(PREFS_GAMEDEVICE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.remove(PREF_NAME + mSaveId);
		editor.remove(PREF_DEVICE + mSaveId);
		editor.remove(PREF_ENABLE + mSaveId);
		editor.remove(PREF_PLAYER + mSaveId);
		editor.remove(PREF_MOGA + mSaveId);
		editor.remove(PREF_DESCRIPTOR + mSaveId);
		
		for (int n = 0; n < mButtons.size(); n++) {
			Button button = mButtons.get(n);
			editor.remove(PREF_BUTTON + mSaveId + "_" + button.name);
		}

		editor.commit();
	}

	@Override
	public String toString() {
		// Builds a two-line label: the name, then the player label in parentheses. The device
		// list's ArrayAdapter uses this string as the row text.
		String str = mName;
		switch (mPlayer) {
		case PLAYER_AUTO:
		default:
			str += "\n (" + mPlayerName[PLAYER_AUTO] + ")";
			break;
		case 1:
			str += "\n (" + mPlayerName[1] + ")";
			break;
		case 2:
			str += "\n (" + mPlayerName[2] + ")";
			break;
		}
		return str;
	}
	
	/**
	 * Compares every field, including the slot id, so two identical settings stored in different
	 * slots are not equal. Buttons are compared by position with Button.equals, so only key codes
	 * count. Indexing the other list by position relies on both lists having the same length,
	 * which the constructor guarantees.
	 */
	public boolean equals(GamePadDevice device) {
		if (device == null)	return false;

		if (mSaveId != device.getSaveId())		return false;
		if (!mName.equals(device.getName()))	return false;
		if (!mDevice.equals(device.getDeviceName()))	return false;
		if (mEnable != device.getEnable())		return false;
		if (mPlayer != device.getPlayer())		return false;
		if (mMoga != device.getMoga())			return false;
		if (!mDescriptor.equals(device.getDescriptor()))	return false;

		for (int n = 0; n < mButtons.size(); n++) {
			Button	button1 = mButtons.get(n);
			Button	button2 = device.getButtons().get(n);
			if (!button1.equals(button2))	return false;
		}
		
		return true;
	}
}
