/*
 * Turns key events from Android input devices and Moga controllers into a bitmask of emulated pad
 * buttons for up to two players, and posts handler messages for function keys. Events arrive
 * through onKeyDown/onKeyUp or the MogaHelper callbacks; findGamepadInfo matches the device to a
 * configured GamePadDevice, and onKeyEvent then sets or clears bits in mKeyState and
 * mTurboKeyState1. getKeyState returns that mask with turbo buttons dropped on alternate calls.
 * Player assignments live in two static lists that every instance shares. loadPreferences, called
 * through init, must run before any device can match, because findGamepadInfo returns null while
 * mDevices is null.
 */
package com.dormevex.common;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import com.dormevex.common.GamePadDevice.Button;
import com.dormevex.engine.EmuEngine;
import com.dormevex.johnsnes.R;

import java.util.ArrayList;

public class EmuKeyPad implements MogaHelper.Callback {
	private static final int DEVICEID_UNKNOWN = -1;
	/**
	 * Bitmask of emulated buttons held for both players, built from the emuCode values of mapped
	 * buttons.
	 */
	private int mKeyState;
	/**
	 * Turbo bits from buttons configured as turbo, set and cleared together with their mKeyState
	 * bits.
	 */
	private int mTurboKeyState1;
	/**
	 * Turbo mask set from outside through setTurbo; init clears it but reset does not.
	 */
	private int mTurboKeyState2;
	/**
	 * Flips on each getKeyState call, so a held turbo button reads pressed on one call and
	 * released on the next.
	 */
	private boolean mTurboFlag = false;	
	/**
	 * Makes getKeyState post HANDLER_ID_KEYDOWN only once, on the first call that sees a held
	 * button; only init clears it.
	 */
	private boolean mKeyDown = false;
    /**
     * Entries keep their deviceId and player after loadPreferences detaches their device, so a
     * rematched device can keep its player slot.
     */
    private static ArrayList<GamePadInfo> mGamePadInfoList = new ArrayList<GamePadInfo>();
    /**
     * Entries for Moga controllers, used when findGamepadInfo is called with isMoga true.
     */
    private static ArrayList<GamePadInfo> mMogaPadInfoList = new ArrayList<GamePadInfo>();
    private GamePadDevice[] mDevices;
    private MogaHelper mMogaHelper;
    private Context mContext;
	private Handler mHandler = null;
	
	/**
	 * Codes 100 to 104 are posted when a function button is pressed; 200 is posted once, on the
	 * first button press seen by getKeyState.
	 */
	public final static int HANDLER_ID_SCREENSHOT = 100;	
	public final static int HANDLER_ID_QUICKSAVE  = 101;
	public final static int HANDLER_ID_QUICKLOAD  = 102;
	public final static int HANDLER_ID_FASTFORWARD = 103;
	public final static int HANDLER_ID_SHOWMENU    = 104;
	public final static int HANDLER_ID_KEYDOWN     = 200;

	
	/**
	 * Clearing the static lists here drops player slots assigned by any earlier instance;
	 * MogaHelper gets this object as its callback, so Moga key events can reach onMogaKeyDown/Up
	 * from now on.
	 */
	public EmuKeyPad(Context context, Handler handler) {
		mDevices = null;
		mMogaHelper = new MogaHelper();
		mContext = null;
		mHandler = null;
		
		mContext = context;
		mHandler = handler;
        mGamePadInfoList.clear();
        mMogaPadInfoList.clear();
        mMogaHelper.init(context, this);		
	}
	
	/**
	 * Links an input device id to its matched configuration and its player; player 0 means not yet
	 * assigned.
	 */
	private static class GamePadInfo {
		int deviceId = DEVICEID_UNKNOWN;
        int player = 0;
		GamePadDevice device = null;
	}	
	
	/**
	 * Example: A is turbo and held; while mTurboFlag is true the A bit stays set, the flag flips
	 * to false, and the next call clears A in the returned copy only, so mKeyState still holds it.
	 * Bits of non-turbo buttons pass through unchanged.
	 */
	public int getKeyState() {
		int keyState = mKeyState;
		int turboKeyState = 0;
		if (mKeyDown == false && mKeyState != 0) {
			mHandler.sendEmptyMessage(HANDLER_ID_KEYDOWN);
			mKeyDown = true;
		}
		turboKeyState = mTurboKeyState1 | mTurboKeyState2;
		
		keyState = getTurboKeyState(turboKeyState, keyState, EmuEngine.EMU_PAD1_BUTTON_PRESS_A);
		keyState = getTurboKeyState(turboKeyState, keyState, EmuEngine.EMU_PAD1_BUTTON_PRESS_B);
		keyState = getTurboKeyState(turboKeyState, keyState, EmuEngine.EMU_PAD1_BUTTON_PRESS_X);
		keyState = getTurboKeyState(turboKeyState, keyState, EmuEngine.EMU_PAD1_BUTTON_PRESS_Y);
		keyState = getTurboKeyState(turboKeyState, keyState, EmuEngine.EMU_PAD2_BUTTON_PRESS_A);
		keyState = getTurboKeyState(turboKeyState, keyState, EmuEngine.EMU_PAD2_BUTTON_PRESS_B);
		keyState = getTurboKeyState(turboKeyState, keyState, EmuEngine.EMU_PAD2_BUTTON_PRESS_X);
		keyState = getTurboKeyState(turboKeyState, keyState, EmuEngine.EMU_PAD2_BUTTON_PRESS_Y);
		
		mTurboFlag = !mTurboFlag;
		
		return keyState;
	}
	
	/**
	 * Only a bit that is both marked turbo and pressed is changed, and it follows mTurboFlag, so a
	 * released turbo button is never forced on.
	 */
	public int getTurboKeyState(int turboButton, int keyState, int button) {
		if ((turboButton & button) != 0) {
			if ((keyState & button) != 0) {
				if (mTurboFlag) {
					keyState |= button;
				} else {
					keyState &= ~button;
				}
			}
		}
		return keyState;
	}
	
	/**
	 * Reloads the device configuration before zeroing all button, turbo and key-down state.
	 */
	public void init(Context context) {
		loadPreferences(context);
		mKeyState = 0;
		mTurboKeyState1 = 0;
		mTurboKeyState2 = 0;
		mTurboFlag = false;
		mKeyDown = false;
	}
	
	/**
	 * Clears held and gamepad turbo bits but keeps mTurboKeyState2 and mKeyDown.
	 */
	public void reset() {
		mKeyState = 0;
		mTurboKeyState1 = 0;
		mTurboFlag = false;
	}	
	
    public void onPause() {
        mMogaHelper.onPause();
        
    }
    public void onResume() {
        mMogaHelper.onResume();
    }
	 
	public void onDestroy() {
		mMogaHelper.uninit();
	}	
	
    /**
     * Each list entry loses its device so the next key event rematches it against the fresh
     * configuration; the lists, and with them the player slots, are emptied only when the
     * configuration differs from the previous one.
     */
    public void loadPreferences(Context context) {
    	GamePadDevice[] lastDevices = mDevices;
		mDevices = GamePadDevice.loadPreferences(context);
        for (int i = 0; i < mGamePadInfoList.size(); i++) {
            mGamePadInfoList.get(i).device = null;
        }
        for (int i = 0; i < mMogaPadInfoList.size(); i++) {
            mMogaPadInfoList.get(i).device = null;
        }
    	if (isPreferencesChanged(lastDevices, mDevices)) {
            mGamePadInfoList.clear();
            mMogaPadInfoList.clear();
    	}
	}
    
    /**
     * The checks use the mDevices field, which already holds the new array; a null on either side,
     * as on the first load, counts as changed, and otherwise elements are compared in order with
     * equals.
     */
    private boolean isPreferencesChanged(
    		GamePadDevice[] lastDevices, GamePadDevice[] currentDevices) {
		if (mDevices == null || lastDevices == null) {
			return true;
		}
		if (lastDevices.length != mDevices.length) {
			return true;
		}
    	for (int i = 0; i < lastDevices.length; i++) {
    		if (lastDevices[i].equals(mDevices[i])== false) {
    			return true;
    		}
    	}
    	return false;
    }
    
	/**
	 * Returns false, leaving the event to other handlers, when no enabled configuration matches
	 * the device or the key has no mapping.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int deviceId = event.getDeviceId();
		String deviceName = GamePadDevice.getInputDeviceName(deviceId); 
		String descriptor = GamePadDevice.getInputDeviceDescriptor(deviceId); 
        
        GamePadInfo gamepadInfo = findGamepadInfo(deviceId, deviceName, descriptor, false);
        if (gamepadInfo == null) {
            return false;
        }
		return onKeyEvent(gamepadInfo, keyCode, false);
	}

    
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int deviceId = event.getDeviceId();
		String deviceName = GamePadDevice.getInputDeviceName(deviceId);
		String descriptor = GamePadDevice.getInputDeviceDescriptor(deviceId); 
		
        GamePadInfo gamepadInfo = findGamepadInfo(deviceId, deviceName, descriptor, false);
        if (gamepadInfo == null) {
            return false;
        }        
		return onKeyEvent(gamepadInfo, keyCode, true);
	}

	public void uninit() {
	}
	
	/**
	 * Replaces the whole external turbo mask rather than adding to it.
	 */
	public void setTurbo(int button) {
		mTurboKeyState2 = button;
	}
	
	/**
	 * The first button whose key code matches wins; player 2 uses emuCode2, any other player
	 * emuCode1. Function buttons are consumed without touching the bitmask.
	 */
	private boolean onKeyEvent(GamePadInfo gamepadInfo, int keyCode, boolean keyUp) {
        if (gamepadInfo.device == null) {
            return false;
        }        
		for (int i = 0; i < gamepadInfo.device.getButtons().size(); i++) {
			Button button = gamepadInfo.device.getButtons().get(i);
			if (button.keyCode == keyCode) {
				if (checkFunctionEvent(button, keyUp)==true) return true;
                int btn = button.emuCode1;
                if (gamepadInfo.player == 2) {
                    btn = button.emuCode2;
                }				
				if (keyUp) {
					mKeyState &= ~btn;
					if (button.turbo) {
						mTurboKeyState1 &= ~btn;
					}
				} else {
					mKeyState |= btn;
					if (button.turbo) {
						mTurboKeyState1 |= btn;
					}
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The message is posted on press only, but both press and release of a function button are
	 * consumed.
	 */
	private boolean checkFunctionEvent(Button button, boolean keyUp) {
		final String[] keyNames = {"Menu", "ScreenShot", "QuickSave", "QuickLoad", "FastForward" }; 
		final int[] handlerIds = { HANDLER_ID_SHOWMENU, HANDLER_ID_SCREENSHOT, HANDLER_ID_QUICKSAVE, HANDLER_ID_QUICKLOAD, HANDLER_ID_FASTFORWARD };
		for (int i = 0; i < keyNames.length; i++) {
			if (button.name.equals(keyNames[i])) {
				if (keyUp==false) {
					mHandler.sendEmptyMessage(handlerIds[i]);
				}
				return true;
			}
		}
		return false;
	}
    /**
     * Precedence: a player 1 or 2 fixed in the configuration, then the slot the entry already
     * holds, then the first slot no other attached device uses in either list. Example: with
     * another pad on player 1, a new pad gets 2; if both slots are taken it gets 1.
     */
    private int detectPlayer(
            GamePadDevice padDevice, int deviceId, int playerBase) {

        switch (padDevice.getPlayer()) {
            case 1:
            case 2:
                return padDevice.getPlayer();
            default:
                break;
        }
        switch (playerBase) {
            case 1:
            case 2:
                return playerBase;
            default:
                break;
        }                    

        boolean hit1P = false;
        boolean hit2P = false;        
        for (int i = 0; i < mGamePadInfoList.size(); i++) {
            GamePadInfo info = mGamePadInfoList.get(i);
            // The device being placed is skipped, so its own previous slot doesn't count as taken.
            if (info.deviceId == deviceId) {
            } else if (info.device != null) {
                switch (info.player) {
                case 1:
                hit1P = true;
                break;
                case 2:
                hit2P = true;
                break;
                default:
                break;
                }
            }
        }
        for (int i = 0; i < mMogaPadInfoList.size(); i++) {
            GamePadInfo info = mMogaPadInfoList.get(i);
            // Moga entries are skipped by configuration object rather than by device id.
            if (info.device ==  padDevice) {
                continue;
            }
            if (info.device != null) {
                switch (info.player) {
                case 1:
                hit1P = true;
                break;
                case 2:
                hit2P = true;
                break;
                default:
                break;
                }
            }
        }        
        if (hit1P==false) {
            return 1;
        } else if (hit2P==false) {
            return 2;
        }
        return 1;
	}
    
    /**
     * Shows no message for a player other than 1 or 2.
     */
    private void showConnectedMessage(GamePadInfo info) {
        String playerName = "";
        switch (info.player) {
            case 1:
            playerName = mContext.getString(R.string.title_gamepad_player1);
            break;
            case 2:
            playerName = mContext.getString(R.string.title_gamepad_player2);
            break;
            default:
            return;
        }
        playerName = String.format(mContext.getString(R.string.msg_gamepad_format_connected), playerName);
        playerName += "\n (" + info.device.getName() + ")";
        Toast.makeText(mContext, playerName, Toast.LENGTH_SHORT).show();
    }

    /**
     * The descriptor is tried first and the device name only when the descriptor finds nothing;
     * only enabled configurations of the requested kind count, and the first match wins. An entry
     * with a matching device id is reused; if its device was detached, it is reattached, its
     * player is detected again and the connected toast is shown.
     */
    private GamePadInfo findGamepadInfo(
            int deviceId, String deviceName, String descriptor, boolean isMoga) {

        if (mDevices==null) {
            return null;
        }
        ArrayList<GamePadInfo> gamePadInfoList = null;
        if (isMoga==false) {
            gamePadInfoList = mGamePadInfoList;
        } else {
            gamePadInfoList = mMogaPadInfoList;
        }
        GamePadDevice padDevice = null;
        if (descriptor.isEmpty()==false) {
            for (int j = 0; j < mDevices.length; j++) {
                if (mDevices[j].getEnable()==false) continue;
                if (mDevices[j].getMoga()!=isMoga) continue;
                if (descriptor.equals(mDevices[j].getDescriptor())) {
                    padDevice = mDevices[j];
                    break;
                }
            }
        }
        if (padDevice==null && deviceName.isEmpty()==false) {
            for (int j = 0; j < mDevices.length; j++) {
                if (mDevices[j].getEnable()==false) continue;
                if (mDevices[j].getMoga()!=isMoga) continue;
                if (deviceName.equals(mDevices[j].getDeviceName())) {
                    padDevice = mDevices[j];
                    break;
                }
            }
        }
        if (padDevice==null) {
            return null;            
        }
        for (int i = 0; i < gamePadInfoList.size(); i++) {
            GamePadInfo info = gamePadInfoList.get(i);
            if (info.deviceId == deviceId) {
                if (info.device != null) {
                    return info;
                }
                info.device = padDevice;
                info.player = detectPlayer(padDevice, deviceId, info.player);
                showConnectedMessage(info);
                return info;            
            }
        }
        
        GamePadInfo info = new GamePadInfo();
        info.deviceId = deviceId;
        info.device = padDevice;
        info.player = detectPlayer(padDevice, deviceId, info.player);
        showConnectedMessage(info);
        gamePadInfoList.add(info);
        return info;
    }

    /**
     * Moga events carry no descriptor, so the device is matched by name alone.
     */
    @Override
    public void onMogaKeyDown(int deviceId, String deviceName, int keyCode) {
        GamePadInfo gamepadInfo = findGamepadInfo(deviceId, deviceName, "", true);
        if (gamepadInfo == null) {
            return;
        }        
        onKeyEvent(gamepadInfo, keyCode, false); 
    }

    @Override
    public void onMogaKeyUp(int deviceId, String deviceName, int keyCode) {
        GamePadInfo gamepadInfo = findGamepadInfo(deviceId, deviceName, "", true);
        if (gamepadInfo == null) {
            return;
        }
		onKeyEvent(gamepadInfo, keyCode, true);
    }
}
