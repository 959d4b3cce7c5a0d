/*
 * Turns touches on an emulator screen into a joypad key bitmask and draws the on-screen buttons
 * with OpenGL ES draw_texture calls. onTouchEvent stores the current finger positions in mPoint,
 * under a lock on that array. getKeyState then hit-tests each stored point against the button
 * rectangles in a fixed priority order, applies turbo, and vibrates when keys change. Save, load
 * and fast-forward send Handler messages instead of setting key bits, and the menu button is a
 * real View placed in the parent FrameLayout. The expected sequence is construction, init (which
 * loads preferences), updateLayout, then initTex on the GL thread before drawTex.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES11Ext;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dormevex.johnsnes.R;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * 仮想パッドを処理するクラス
 *
 */
public class EmuVirtualPad {

	/**
	 * FuncButtonのメッセージID:Screenshot
	 */
	public static final int HANDLER_ID_SCREENSHOT = 100;

	/**
	 * FuncButtonのメッセージID:Quickload
	 */
	public static final int HANDLER_ID_QUICKLOAD = 102;

	/**
	 * FuncButtonのメッセージID:Quicksave
	 */
	public static final int HANDLER_ID_QUICKSAVE = 101;

	/**
	 * FuncButtonのメッセージID:FastForward
	 */
	public static final int HANDLER_ID_FASTFORWARD = 103;

	/**
	 * 仮想パッドの表示ON/OFF
	 */
	private boolean mEnable = true;

	/**
	 * 現在押されているキーの状態
	 */
	private int mCurrentKeyState = 0;
	/**
	 * 振動用
	 */
	private Vibrator mVibrator = null;
	/**
	 * ターボボタンとして設定されているボタン変数
	 */
	private int mTurboKeyState = 0;
	/**
	 * ターボ状態のON OFFのフラグ
	 */
	private boolean mTurboFlag = false;
	/**
	 * 表示するパッドを2P側にするかのフラグ
	 */
	private boolean mPad2Enabled = false;
	/**
	 * L/Rボタンのトグルボタン化のフラグ
	 */
	private boolean mToggleLR;
	/**
	 * 親となるFrameLayout
	 */
	private FrameLayout mParentFrame;
	/**
	 * メッセージ送信先のHandler
	 */
	private Handler mHandler;
	/**
	 * メニュー画面へ移動するボタン変数
	 */
	private MenuButton mMenuButton;
	/**
	 * 仮想パッドの十字キー変数
	 */
	private Dpad mDpad;
	/**
	 * 仮想パッドのAボタン設定
	 */
	private Button mButtonA;
	/**
	 * 仮想パッドのBボタン設定
	 */
	private Button mButtonB;
	/**
	 * 仮想パッドのA+Bボタン同時押し設定
	 */
	private Button mButtonAB;
	/**
	 * 仮想パッドのStartボタン設定
	 */
	private Button mButtonStart;
	/**
	 * 仮想パッドのSelectボタン設定
	 */
	private Button mButtonSelect;
	/**
	 * 仮想パッドのLボタン設定
	 */
	private ToggleButton mButtonL;
	/**
	 * 仮想パッドのRボタン設定
	 */
	private ToggleButton mButtonR;
	/**
	 * 仮想パッドのXボタン設定
	 */
	private Button mButtonX;
	/**
	 * 仮想パッドのYボタン変数
	 */
	private Button mButtonY;
	/**
	 * 仮想パッドのY+Bボタン同時押し設定
	 */
	private Button mButtonYB;
	/**
	 * 仮想パッドのセーブボタン設定
	 */
	private FuncButton mButtonSave;
	/**
	 * 仮想パッドのロードボタン設定
	 */
	private FuncButton mButtonLoad;
	/**
	 * 仮想パッドの早送りボタン設定
	 */
	private FuncButton mButtonFastForward;
	/**
	 * 空のRect変数
	 */
	private final Rect mRectEmpty = new Rect(0, 0, 0, 0);

	/**
	 * Supplies each item's rectangle through getItemRect and the feature flags that decide which
	 * optional buttons exist, are hit-tested and are drawn.
	 */
	private EmuLayout mLayout = null;
	
	
    /**
     * String resource IDs used as preference keys by loadPreferences and setDefaultPreferences.
     */
    public static final int PREF_VPAD_VIBRATE = R.string.pref_key_input_vpad_vibrate_length;
    public static final int PREF_VPAD_ANIMATION = R.string.pref_key_input_vpad_animation;
    public static final int PREF_VPAD_DPAD_DIAGONALS_SIZE = R.string.pref_key_input_vpad_dpad_diagonals_size;

	/**
	 * Values used when a preference has not been stored yet.
	 */
	private static final boolean DEF_VPAD_ANIMATION = true;
    private static final int DEF_VPAD_VIBRATE = EmuVirtualPad.VIB_NORMAL;
    private static final int DEF_VPAD_DPAD_DIAGONALS_SIZE = EmuVirtualPad.DPAD_DIAGONALS_SIZE_NORMAL;

    /**
     * Vibration levels as stored in preferences; loadPreferences maps each one to a duration in
     * the VIB_MILLIS_ constants.
     */
    public static final int VIB_OFF = 0;
    public static final int VIB_WEAK = 1;
    public static final int VIB_NORMAL = 2;
    public static final int VIB_STRONG = 3;

    /**
     * Vibration length in milliseconds for every key, menu and function press; 0 turns vibration
     * off in vibrate(long).
     */
    private int mVibMillis = VIB_MILLIS_NORMAL;

    /**
     * Durations in milliseconds matching VIB_OFF to VIB_STRONG.
     */
    public static final int VIB_MILLIS_OFF = 0;
    public static final int VIB_MILLIS_WEAK = 18;
    public static final int VIB_MILLIS_NORMAL = 35;
    public static final int VIB_MILLIS_STRONG = 60;

    
    /**
     * When false, buttons and the menu button always show their released image, whatever keys are
     * held.
     */
    private boolean mAnimation = DEF_VPAD_ANIMATION;
    /**
     * One of the DPAD_DIAGONALS_SIZE_ values; Dpad.setDestRect reads it to size the corner cells,
     * so it must be loaded before updateLayout.
     */
    private int mDpadDiagonalsSize;

    /**
     * FastForwardButton shows its second image whenever this is not exactly 1.0f.
     */
    private float mSpeed = 1.0f;
    
    /**
     * Choices for how much Dpad.setDestRect trims the four corner cells: NORMAL trims a fifth of a
     * cell, SMALL a third, LARGE nothing, and NONE a whole cell, which also switches to the tables
     * without diagonals.
     */
    private static final int DPAD_DIAGONALS_SIZE_NORMAL = 0;
    private static final int DPAD_DIAGONALS_SIZE_SMALL = -1;
    private static final int DPAD_DIAGONALS_SIZE_LARGE = +1;
    private static final int DPAD_DIAGONALS_SIZE_NONE = -10000;

    
    /**
     * Touch points of the latest event, preallocated so that no Point is allocated per event; only
     * the first mPointCount entries are valid. The array also serves as the lock between
     * onTouchEvent and decideKeyState.
     */
    private Point[] mPoint = new Point[10];
    private int mPointCount = 0;

	/**
	 * コンストラクタ
	 * @param context
	 */
	@SuppressLint("NewApi")
	public EmuVirtualPad(Context context,Handler handler,FrameLayout frame,EmuLayout layout) {
		// mLayout must be assigned before any button is built, because Button's constructor calls
		// setDestRect, which reads mLayout.
		mHandler = handler;
		mParentFrame = frame;
		mLayout = layout;
		mMenuButton = new MenuButton(context);
		mDpad = new Dpad(context);
		mButtonA = new Button(context, R.drawable.a_button, R.drawable.a_button2, KEY_A, KEY_A2);
		mButtonB = new Button(context, R.drawable.b_button, R.drawable.b_button2, KEY_B, KEY_B2);
		// The A+B combination gets resource ID 0, so it has no texture and is never drawn; it only
		// takes part in hit-testing.
		mButtonAB = new Button(context, 0, 0, KEY_A | KEY_B, KEY_A2 | KEY_B2);
		mButtonStart = new Button(context, R.drawable.start, R.drawable.start2, KEY_STA, KEY_STA2);
		mButtonSelect = new Button(context, R.drawable.select, R.drawable.select2, KEY_SEL, KEY_SEL2);
		// L/R and X/Y/Y+B exist only when the layout enables them; every later use checks these
		// fields for null.
		if(mLayout.isLREnabled()){
			mButtonL = new ToggleButton(context, R.drawable.l_button, R.drawable.l_button2, KEY_L, KEY_L2);
			mButtonR = new ToggleButton(context, R.drawable.r_button, R.drawable.r_button2, KEY_R, KEY_R2);
		}
		if(mLayout.isXYEnabled()){
			mButtonX = new Button(context, R.drawable.x_button, R.drawable.x_button2, KEY_X, KEY_X2);
			mButtonY = new Button(context, R.drawable.y_button, R.drawable.y_button2, KEY_Y, KEY_Y2);
			mButtonYB = new Button(context, 0, 0, KEY_Y | KEY_B, KEY_Y2 | KEY_B2);
		}

		// Function buttons carry a Handler message ID instead of key bits.
		mButtonSave = new FuncButton(context, R.drawable.save_button, 0, HANDLER_ID_QUICKSAVE);
		mButtonLoad = new FuncButton(context, R.drawable.load_button, 0, HANDLER_ID_QUICKLOAD);
		mButtonFastForward = new FastForwardButton(context,R.drawable.ff_button, R.drawable.ff_button2,HANDLER_ID_FASTFORWARD);


		// On Honeycomb and later a device without a vibrator gets a null reference, so
		// vibrate(long) skips all feedback.
		mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		if(mVibrator != null && EmuEnvironment.isHoneycombOrLater() && mVibrator.hasVibrator() == false){
			mVibrator = null;
		}
		
		// Fill every slot once so onTouchEvent can call set() on any of the ten entries.
		for(int i=0;i<mPoint.length;i++){
			mPoint[i] = new Point();
		}
		mPointCount = 0;

	}

	/**
	 * Hidden items get the empty rectangle in Button.setDestRect, which reads mEnable and the
	 * layout at call time, so setEnabled and init must come first. Call again after any of those
	 * change; this also clears the L/R toggle latches.
	 */
	public void updateLayout(){
		mMenuButton.setDestRect(mLayout.getItemRect(LAYOUT_ID_MENU));
		mDpad.setDestRect(mLayout.getItemRect(LAYOUT_ID_DPAD));
		mButtonA.setDestRect(mLayout.getItemRect(LAYOUT_ID_A));
		mButtonB.setDestRect(mLayout.getItemRect(LAYOUT_ID_B));
		mButtonAB.setDestRect(mLayout.getItemRect(LAYOUT_ID_AB));
		mButtonStart.setDestRect(mLayout.getItemRect(LAYOUT_ID_START));
		mButtonSelect.setDestRect(mLayout.getItemRect(LAYOUT_ID_SELECT));
		if(mButtonL != null){
			mButtonL.setDestRect(mLayout.getItemRect(LAYOUT_ID_L));
		}
		if(mButtonR != null){
			mButtonR.setDestRect(mLayout.getItemRect(LAYOUT_ID_R));
		}
		if(mButtonX != null){
			mButtonX.setDestRect(mLayout.getItemRect(LAYOUT_ID_X));
		}
		if(mButtonY != null){
			mButtonY.setDestRect(mLayout.getItemRect(LAYOUT_ID_Y));
		}
		if(mButtonYB != null){
			mButtonYB.setDestRect(mLayout.getItemRect(LAYOUT_ID_YB));
		}
		mButtonSave.setDestRect(mLayout.getItemRect(LAYOUT_ID_SAVE));
		mButtonLoad.setDestRect(mLayout.getItemRect(LAYOUT_ID_LOAD));
		mButtonFastForward.setDestRect(mLayout.getItemRect(LAYOUT_ID_FF));
	}
	
	/**
	 * Skipped with no vibrator or a zero length; exceptions from the system call are swallowed so
	 * feedback can never break input handling.
	 */
	private void vibrate(long timeMs){
		if(mVibrator == null) return;
		if(timeMs == VIB_MILLIS_OFF) return;
		try{
			mVibrator.vibrate(timeMs);
		}catch(Exception e){
			// 振動できない場合は無視
		}
	}
	
	/**
	 * 初期化処理
	 * 
	 */
	public void init(Context context){
		// Preferences are read first because they feed the D-pad geometry and the vibration length
		// used afterwards. Clearing the turbo flag makes the next turbo cycle start in the
		// released phase.
		loadPreferences(context);
		mCurrentKeyState = 0;
		mTurboFlag = false;
		mMenuButton.init(context);
		mDpad.init(context);
		mButtonA.init(context);
		mButtonB.init(context);
		mButtonAB.init(context);
		mButtonStart.init(context);
		mButtonSelect.init(context);
		if(mButtonL != null){
			mButtonL.init(context);
		}
		if(mButtonR != null){
			mButtonR.init(context);
		}
		if(mButtonX != null){
			mButtonX.init(context);
		}
		if(mButtonY != null){
			mButtonY.init(context);
		}
		if(mButtonYB != null){
			mButtonYB.init(context);
		}
		mButtonSave.init(context);
		mButtonLoad.init(context);
		mButtonFastForward.init(context);
	}

	/**
	 * Frees only what init allocated (the menu bitmaps); GL textures are freed separately by
	 * uninitTex.
	 */
	public void uninit(){
		mMenuButton.uninit();
		mDpad.uninit();
		mButtonA.uninit();
		mButtonB.uninit();
		mButtonAB.uninit();
		mButtonStart.uninit();
		mButtonSelect.uninit();
		if(mButtonL != null){
			mButtonL.uninit();
		}
		if(mButtonR != null){
			mButtonR.uninit();
		}
		if(mButtonX != null){
			mButtonX.uninit();
		}
		if(mButtonY != null){
			mButtonY.uninit();
		}
		if(mButtonYB != null){
			mButtonYB.uninit();
		}
		if(mButtonSave != null){
			mButtonSave.uninit();
		}
		if(mButtonLoad != null){
			mButtonLoad.uninit();
		}
		if(mButtonFastForward != null){
			mButtonFastForward.uninit();
		}
	}

    /**
     * Clears held keys and the turbo phase without touching layout, textures or L/R toggle
     * latches.
     */
    public void reset() {
        mCurrentKeyState = 0;
        mTurboFlag = false;
    }
    
	/**
	 * ボタン押下時の状態を解析するメソッド
	 */
	private void decideKeyState() {

        // Previous state is kept so that vibrate(prev, current) can compare it with the newly
        // built state.
        int prev = mCurrentKeyState;

		// ボタンが押されてなかったらNO_KEYにする
        mCurrentKeyState = 0;

        // Holding the lock stops onTouchEvent from rewriting mPoint and mPointCount while the loop
        // reads them.
        synchronized (mPoint) {
            for(int i=0;i<mPointCount;i++){
                int x = mPoint[i].x;
                int y = mPoint[i].y;

				// Each point is claimed by at most one button, tried in this order: D-pad, A, B,
				// X, Y, Start, Select, then A+B or Y+B. For example, a point inside both the A and
				// A+B rectangles sets only A.
				int dpadKey = mDpad.getKeyState(x, y);

                if (dpadKey != 0) {
                    mCurrentKeyState |= dpadKey;
                } else {
					int aKey = mButtonA.getKeyState(x, y);
					if (aKey != 0) {
						mCurrentKeyState |= aKey;
                    } else {
						int bKey = mButtonB.getKeyState(x, y);
						if (bKey != 0) {
							mCurrentKeyState |= bKey;
	                    } else {
							// continue moves to the next touch point; it is the same as falling
							// through the remaining else branches.
							int xKey = 0;
							int yKey = 0;
							if(mButtonX != null){
								xKey = mButtonX.getKeyState(x, y);
								if (xKey != 0) {
									mCurrentKeyState |= xKey;
									continue;
								}
							}
							if(mButtonY != null){
								yKey = mButtonY.getKeyState(x, y);
								if (yKey != 0) {
									mCurrentKeyState |= yKey;
									continue;
								}
							}
							int staKey = mButtonStart.getKeyState(x, y);
							if (staKey != 0) {
								mCurrentKeyState |= staKey;
							} else {
								int selKey = mButtonSelect.getKeyState(x, y);
								if (selKey != 0) {
									mCurrentKeyState |= selKey;
								} else {
									// A point over L or R is kept away from the combination
									// buttons. isPushed also records the press for getKeyState
									// below. When L is hit, R.isPushed is not evaluated, so a
									// point over both counts only for L.
									if((mButtonL == null || !mButtonL.isPushed(x, y)) && (mButtonR == null || !mButtonR.isPushed(x, y))){
										// A+B is tested before Y+B, and a hit on A+B skips Y+B for
										// that point.
										if (mLayout.isABEnabled()) {
											int abKey = mButtonAB.getKeyState(x, y);
											if (abKey != 0) {
												mCurrentKeyState |= abKey;
												continue;
											}
										}
										if(mButtonYB != null && mLayout.isYBEnabled()){
											int ybKey = mButtonYB.getKeyState(x, y);
											if (ybKey != 0) {
												mCurrentKeyState |= ybKey;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// L/Rボタンは別途処理
			if(mButtonL != null){
				// L/R bits are added once per pass, after all points are tested, because
				// ToggleButton.getKeyState consumes and clears the pressed flag that isPushed set
				// during the loop.
				int key = mButtonL.getKeyState();
				if(key != 0){
					mCurrentKeyState |= key;
				}
			}
			if(mButtonR != null){
				int key = mButtonR.getKeyState();
				if(key != 0){
					mCurrentKeyState |= key;
				}
			}
		}
		// バイブレータの処理

		vibrate(prev,mCurrentKeyState);
	}

	/**
	 * Rebuilds the list of fingers still touching, so a finger disappears from the list as soon as
	 * it lifts. The parent size arguments are not read here.
	 */
	public boolean onTouchEvent(int parentWidth, int parentHeight, MotionEvent event) {
		int count = event.getPointerCount();
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		// ACTION_UP is the last finger leaving, at index 0. For ACTION_POINTER_UP the lifting
		// finger is at the action index. That finger is skipped so its key releases on this event.
		int exceptIndex = -1;
		if(action == MotionEvent.ACTION_UP){
			exceptIndex = 0;
		}else if(action == MotionEvent.ACTION_POINTER_UP){
			exceptIndex = event.getActionIndex();
		}
        synchronized (mPoint) {
            // Refilled from scratch on each event; points from earlier events are discarded.
            mPointCount = 0;
		for (int i = 0; i < count; i++) {
			if(i == exceptIndex) continue;
			int x = (int) event.getX(i);
			int y = (int) event.getY(i);

			// Save, load and fast-forward take a touch first; a finger they consume never reaches
			// the pad keys, so one finger cannot fire a function and a key at once. Only the finger
			// that went down can press them; to them the others are moving.
			int fingerAction = (i == event.getActionIndex()) ? action : MotionEvent.ACTION_MOVE;
			// Only a down or pointer-down inside a function button's rectangle returns true. On
			// later events the same finger returns false and is hit-tested against the pad keys
			// like any other point.
			if (mButtonSave.onTouchEvent(fingerAction, i, x, y)) continue;
			if (mButtonLoad.onTouchEvent(fingerAction, i, x, y)) continue;
			if (mButtonFastForward.onTouchEvent(fingerAction, i, x, y)) continue;

                mPoint[mPointCount].set(x, y);
                mPointCount++;
            }
		}

		// Always reports the event as consumed.
		return true;

	}

	/**
	 * バイブレータを動作させるメソッド バイブレータを使うには、AndroidManifest.xml内に以下の記述を追加
	 * 
	 * <pre>
	 * &lt;uses-permission android:name=&quot;android.permission.VIBRATE&quot; /&gt;
	 * </pre>
	 */
	private void vibrate(int prev,int current){
		// diff holds every bit that changed between the previous and current state.
		int diff = prev ^ current;
		boolean vibrate = false;

		// Any newly pressed key vibrates.
		if ((diff & current) != 0) {
			vibrate = true;
		} else {
			// With no new press, a change still vibrates when a key in the same group stays held.
			// Example: D-pad up+right (16|128=144) moving to up (16) gives diff 128 and an overlap
			// of 16, so it vibrates. Releasing every key leaves no overlap and stays silent.
			int[] keyGroups = {
					KEY_DPAD_U | KEY_DPAD_D | KEY_DPAD_L | KEY_DPAD_R,
					KEY_A | KEY_B,
					KEY_Y | KEY_B
			};
			int[] keyGroups2 = {
					KEY_DPAD_U2 | KEY_DPAD_D2 | KEY_DPAD_L2 | KEY_DPAD_R2,
					KEY_A2 | KEY_B2,
					KEY_Y2 | KEY_B2,
			};
			int[] keys = keyGroups;
			if(mPad2Enabled) keys = keyGroups2;
			for(int i=0;i<keys.length;i++){
				int oldkey = keys[i] & prev;
				int newkey = keys[i] & current;

				if((keys[i] & diff) != 0){
					if((oldkey & newkey) != 0){
						vibrate = true;
						break;
					}
				}
			}
		}
		if (vibrate) {
			vibrate(mVibMillis);
		}
			}



	/**
	 * セット済みのターボボタンが押されているか判定し、その状態に応じてターボ状態の処理も行うためのメソッド
	 * 
	 * @param turbo ターボ状態が指定されているキー
	 * @param key 元々のキー入力
	 * @param mask 判定対象のキー
	 * @return 入力されているキーを表す整数
	 */
    public int getTurboKeyState(int turbo,int key,int mask) {
        // A turbo key that is held is kept when mTurboFlag is true and dropped when it is false.
        // Keys that are not turbo or not held pass through unchanged.
        if ((turbo & mask) != 0 && (key & mask) != 0) {
            if (mTurboFlag) {
                key |= mask;
            } else {
                key &= ~mask;
					}
                }
        return key;
            }
    
    
	/**
	 * Call once per input poll: each call re-runs hit-testing, consumes the L/R pressed flags and
	 * flips the turbo phase. mCurrentKeyState keeps the turbo keys unmasked, so the pressed images
	 * stay lit while held.
	 */
	public int getKeyState() {
		decideKeyState();

        int key = mCurrentKeyState;
        int turbo = mTurboKeyState;

        key = getTurboKeyState(turbo, key, KEY_A);
        key = getTurboKeyState(turbo, key, KEY_B);
        key = getTurboKeyState(turbo, key, KEY_X);
        key = getTurboKeyState(turbo, key, KEY_Y);
        key = getTurboKeyState(turbo, key, KEY_A2);
        key = getTurboKeyState(turbo, key, KEY_B2);
        key = getTurboKeyState(turbo, key, KEY_X2);
        key = getTurboKeyState(turbo, key, KEY_Y2);

        // Flipping after each call makes turbo keys alternate. With turbo A held, the first call
        // after init returns A cleared and the next returns A set.
        mTurboFlag = !mTurboFlag;
        return key;
	}

	/**
	 * 設定の読み込み処理
	 * 
	 */
    public void loadPreferences(Context context) {
    	mAnimation = EmuPreferences.getBoolean(context, PREF_VPAD_ANIMATION, DEF_VPAD_ANIMATION);
    	mDpadDiagonalsSize  = EmuPreferences.getInt(context, PREF_VPAD_DPAD_DIAGONALS_SIZE, DEF_VPAD_DPAD_DIAGONALS_SIZE);

        int vib = EmuPreferences.getInt(context, PREF_VPAD_VIBRATE, DEF_VPAD_VIBRATE);

        // Any unknown stored level falls back to the normal duration.
        switch (vib) {
            case VIB_OFF:
                mVibMillis = VIB_MILLIS_OFF;
                break;
            case VIB_WEAK:
                mVibMillis = VIB_MILLIS_WEAK;
                break;
            case VIB_STRONG:
                mVibMillis = VIB_MILLIS_STRONG;
                break;
            case VIB_NORMAL:
            default:
                mVibMillis = VIB_MILLIS_NORMAL;
                break;
        }
    }

    /**
     * Registers the default values for the three virtual pad preferences through EmuPreferences.
     */
    public static void setDefaultPreferences(Context context) {
    	EmuPreferences.setDefInt(context, PREF_VPAD_VIBRATE, DEF_VPAD_VIBRATE);
    	EmuPreferences.setDefBoolean(context, PREF_VPAD_ANIMATION, DEF_VPAD_ANIMATION);
    	EmuPreferences.setDefInt(context, PREF_VPAD_DPAD_DIAGONALS_SIZE, DEF_VPAD_DPAD_DIAGONALS_SIZE);
        
    }
	
   
	/**
	 * ターボボタンのセットを行うメソッド
	 * 
	 * @param targetKey
	 *            ターボリアルタイムになるキーを表す
	 */
	public void setTurbo(int targetKey) {
		// Bitmask of the keys that turbo; only A, B, X and Y of either pad are checked in
		// getKeyState.
		mTurboKeyState = targetKey;
	}

	/**
	 * Read by ToggleButton.getKeyState on every pass, so changing it takes effect at the next
	 * poll.
	 */
	public void setEnableToggleLR(boolean flag) {
        mToggleLR = flag;
    }

    /**
     * Switches every button, the D-pad tables and the vibration groups to the second-player bit
     * set.
     */
    public void setPad2Enabled(boolean bEnabled) {
        mPad2Enabled = bEnabled;
    }

    /**
     * Only decides which fast-forward image is drawn.
     */
    public void setSpeed(float speed) {
        mSpeed = speed;
    }

	public void setEnabled(boolean enable){
		mEnable = enable;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return onTouchEvent(mParentFrame.getWidth(),mParentFrame.getHeight(),event);
	}

	public View getMenuButton() {
		return mMenuButton;
	}

	/**
	 * Requires both the local switch and the layout's own virtual pad flag.
	 */
	public boolean isVirtualPadEnabled() {
		return mEnable && mLayout.isVpadEnabled();
	}

	/**
	 * Player 1 bits occupy bits 0 to 11.
	 */
	static final int KEY_A =  1;
	static final int KEY_B =  2;
	static final int KEY_SEL =  4;
	static final int KEY_STA =  8;
	static final int KEY_DPAD_U =  16;
	static final int KEY_DPAD_D =  32;
	static final int KEY_DPAD_L =  64;
	static final int KEY_DPAD_R =  128;
	static final int KEY_L =  256;
	static final int KEY_R =  512;
	static final int KEY_X =  1024;
	static final int KEY_Y =  2048;

	/**
	 * Player 2 repeats the same layout shifted left by 12 bits, for example KEY_A2 = 1 << 12 =
	 * 4096.
	 */
	static final int KEY_A2 =  4096;
	static final int KEY_B2 =  8192;
	static final int KEY_SEL2 =  16384;
	static final int KEY_STA2 =  32768;
	static final int KEY_DPAD_U2 =  65536;
	static final int KEY_DPAD_D2 =  131072;
	static final int KEY_DPAD_L2 =  262144;
	static final int KEY_DPAD_R2 =  524288;
	static final int KEY_L2 =  1048576;
	static final int KEY_R2 =  2097152;
	static final int KEY_X2 =  4194304;
	static final int KEY_Y2 =  8388608;

	/**
	 * Item indices passed to EmuLayout.getItemRect.
	 */
	static final int LAYOUT_ID_DPAD =  0;
	static final int LAYOUT_ID_A =  1;
	static final int LAYOUT_ID_B =  2;
	static final int LAYOUT_ID_START =  3;
	static final int LAYOUT_ID_SELECT =  4;
	static final int LAYOUT_ID_L =  5;
	static final int LAYOUT_ID_R =  6;
	static final int LAYOUT_ID_AB =  7;
	static final int LAYOUT_ID_MENU =  8;
	static final int LAYOUT_ID_SAVE =  10;
	static final int LAYOUT_ID_LOAD =  11;
	static final int LAYOUT_ID_FF =  12;
	static final int LAYOUT_ID_X =  13;
	static final int LAYOUT_ID_Y =  14;
	static final int LAYOUT_ID_YB =  15;

	/**
	 * Needs a current GL context. Optional buttons that were not built are skipped.
	 */
	public void initTex(GL10 gl){
		if(mButtonYB != null){
			mButtonYB.initTex(gl);
		}
		mButtonFastForward.initTex(gl);
		mButtonLoad.initTex(gl);
		mButtonSave.initTex(gl);
		mButtonAB.initTex(gl);
		if(mButtonR != null){
			mButtonR.initTex(gl);
		}
		if(mButtonL != null){
			mButtonL.initTex(gl);
		}
		mButtonSelect.initTex(gl);
		mButtonStart.initTex(gl);
		if(mButtonY != null){
			mButtonY.initTex(gl);
		}
		if(mButtonX != null){
			mButtonX.initTex(gl);
		}
		mButtonB.initTex(gl);
		mButtonA.initTex(gl);
		mDpad.initTex(gl);
	}
	public void uninitTex(GL10 gl){
		if(mButtonYB != null){
			mButtonYB.uninitTex(gl);
		}
		mButtonFastForward.uninitTex(gl);
		mButtonLoad.uninitTex(gl);
		mButtonSave.uninitTex(gl);
		mButtonAB.uninitTex(gl);
		if(mButtonR != null){
			mButtonR.uninitTex(gl);
		}
		if(mButtonL != null){
			mButtonL.uninitTex(gl);
		}
		mButtonSelect.uninitTex(gl);
		mButtonStart.uninitTex(gl);
		if(mButtonY != null){
			mButtonY.uninitTex(gl);
		}
		if(mButtonX != null){
			mButtonX.uninitTex(gl);
		}
		mButtonB.uninitTex(gl);
		mButtonA.uninitTex(gl);
		mDpad.uninitTex(gl);
	}

	/**
	 * Blending is enabled so that transparent texture edges blend. Items drawn later cover earlier
	 * ones, so the D-pad is drawn last. Exceptions are caught so that blending is still disabled
	 * afterwards.
	 */
	public void drawTex(GL10 gl){
		gl.glEnable(GL11.GL_BLEND);
		try{
		if(mButtonYB != null && mLayout.isYBEnabled()){
			mButtonYB.drawTex(gl);
		}
		mButtonFastForward.drawTex(gl);
		mButtonLoad.drawTex(gl);
		mButtonSave.drawTex(gl);
		if(mLayout.isABEnabled()){
			mButtonAB.drawTex(gl);
		}
		if(mButtonR != null){
			mButtonR.drawTex(gl);
		}
		if(mButtonL != null){
			mButtonL.drawTex(gl);
		}
		mButtonSelect.drawTex(gl);
		mButtonStart.drawTex(gl);
		if(mButtonY != null){
			mButtonY.drawTex(gl);
		}
		if(mButtonX != null){
			mButtonX.drawTex(gl);
		}
		mButtonB.drawTex(gl);
		mButtonA.drawTex(gl);
		mDpad.drawTex(gl);
		}catch(Exception e){
		}
		gl.glDisable(GL11.GL_BLEND);
	}
	
    //////////////////////////////////////////////////
    ///// 以下内部クラス
    //////////////////////////////////////////////////

    /**
     * Button用サブクラス
     *
     */
	class Button {
		/**
		 * mKeyCode1 and mKeyCode2 are the player 1 and player 2 bits this button reports. The
		 * texture IDs are 0 until initTex succeeds, and a 0 ID is never drawn.
		 */
		protected int mKeyCode1;
		protected int mKeyCode2;
		protected Rect mRectSrc;
		protected Rect mRectDst;
		protected int mResId1;
		protected int mResId2;
		protected int mTextureId1;
		protected int mTextureId2;
		protected Context mContext;

		public Button(Context context, int resId1, int resId2, int retCode1, int retCode2) {
			mRectSrc = null;
			mRectDst = null;
			mKeyCode1 = 0;
			mKeyCode2 = 0;
			mResId1 = 0;
			mResId2 = 0;
			mTextureId1 = 0;
			mTextureId2 = 0;
			mContext = null;
            mContext = context;
			mResId1 = resId1;
			mResId2 = resId2;
			mKeyCode1 = retCode1;
			mKeyCode2 = retCode2;

			// This call is dispatched to a subclass override before that subclass's own fields are
			// initialized.
			setDestRect(mRectEmpty);
		}

		public void init(Context context) {
		}
		public void uninit() {
		}

		/**
		 * Hides the button by giving it the empty rectangle when the pad is disabled, so it is
		 * neither hit nor drawn.
		 */
		public void setDestRect(Rect dst) {
			Rect d;
			if(!mEnable || !mLayout.isVpadEnabled()){
				d = mRectEmpty;
			}else{
				d = dst;
			}
			updateRect(d);
		}
		/**
		 * A null destination becomes the empty rectangle, so mRectDst is non-null after any call.
		 */
		public void updateRect(Rect dst) {
			mRectDst = mRectEmpty;
			if (dst != null) {
				mRectDst = dst;
			}
		}

		/**
		 * Reports this button's bits for the active player when the point lies inside mRectDst. An
		 * empty rectangle contains nothing, so hidden buttons return 0.
		 */
		public int getKeyState(int x, int y) {
			int ret = 0;
			if (mRectDst == null) {
				ret = 0;
			} else if (mRectDst.contains(x, y)) {
				ret =  mPad2Enabled ? mKeyCode2 : mKeyCode1;
			}
			return ret;
		}
		
		private int loadTexture(GL10 gl,Bitmap bitmap){

			// テクスチャＩＤを取得
			int textureId[] = {0};
			// Creates one texture from the bitmap and returns its ID; the caller recycles the
			// bitmap afterwards.
			gl.glGenTextures( 1, textureId, 0 );

			// テクスチャをバインドする
			gl.glBindTexture( GL10.GL_TEXTURE_2D, textureId[0] );

			// バインド済みのテクスチャにビットマップイメージを割り当てる
			GLUtils.texImage2D( GL10.GL_TEXTURE_2D, 0, bitmap, 0 );
			// The crop rectangle starts at the bottom row and uses a negative height, which flips
			// the image vertically for glDrawTexiOES.
			int[] crop = {0,bitmap.getHeight(), bitmap.getWidth(), -bitmap.getHeight()};
			((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES,crop,0);

			// 拡大・縮小に補間方法を設定
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

			// テクスチャ端の処理
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

			// テクスチャの環境適用モード
			// GL_REPLACE : テクスチャ（色）
			// GL_MODULATE : テクスチャ＊ポリゴンカラー
			gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);

			return textureId[0];
		}
		
		public void initTex(GL10 gl){
			Bitmap bitmap = loadBitmapForGL(mResId1);
			if(bitmap != null){
				// Source size is taken from the scaled power-of-two bitmap, not from the resource.
				mRectSrc = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
				mTextureId1 = loadTexture(gl, bitmap);
				bitmap.recycle();
			}
			Bitmap bitmap2 = loadBitmapForGL(mResId2);
			if(bitmap2 != null){
				// The pressed image's size is not recorded, and it is drawn with the same
				// destination rectangle.
				mTextureId2 = loadTexture(gl, bitmap2);
				bitmap2.recycle();
			}
		}

		public void drawTex(GL10 gl) {
			if (mRectDst == null || mRectDst.isEmpty()) {
				return;
			}
			// The pressed image is shown only when animation is on and one of this button's bits
			// for the active player is held.
			int texId = mTextureId1;

			if (mAnimation && ((mPad2Enabled ? mKeyCode2 : mKeyCode1) & mCurrentKeyState) != 0){
				texId = mTextureId2;
			}
			if(texId != 0){
				// GL window y runs up from the bottom, so a view top of 600 with height 100 in an
				// 800-pixel frame becomes y = 800 - 600 - 100 = 100.
				gl.glBindTexture( GL10.GL_TEXTURE_2D, texId);
				((GL11Ext)gl).glDrawTexiOES(
						mRectDst.left, 
	                    mParentFrame.getHeight() - mRectDst.top - mRectDst.height(),
						0,
						mRectDst.width(),
						mRectDst.height());
			}
		}
		
		/**
		 * IDs are reset to 0 so that drawTex skips the button and a second call deletes nothing.
		 */
		public void uninitTex(GL10 gl){
			if(mTextureId1 != 0){
				gl.glDeleteTextures( 1, new int[]{mTextureId1}, 0 );
				mTextureId1 = 0;
			}

			if(mTextureId2 != 0){
				gl.glDeleteTextures( 1, new int[]{mTextureId2}, 0 );
				mTextureId2 = 0;
			}
		}

		// GLES用
		private Bitmap loadBitmapForGL(int resId) {
            // Resource ID 0 means the button has no image, for example the A+B and Y+B combination
            // buttons.
            if (resId == 0) {
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();

            // スケール変更によるぼやけを回避する
            options.inScaled = false;

            Bitmap original = BitmapFactory.decodeResource(mContext.getResources(),
                    resId, options);
            if(original == null){
                return null;
            }
            
            // Scaled with filtering up to power-of-two sides, for example 100x60 to 128x64, and
            // the decoded original is freed.
            Bitmap bitmap = Bitmap.createScaledBitmap(original,
                    getSizeForTex(original.getWidth()),
                    getSizeForTex(original.getHeight()), true);
            //読み込んだBitmapを破棄する
            original.recycle();
            return bitmap;
		}
		/**
		 * Smallest power of two not below src, starting at 2: 100 gives 128, 128 gives 128 and 1
		 * gives 2.
		 */
		protected int getSizeForTex(int src){

			for(int m=2;;m *= 2){
				if(src <= m){
					return m;
				}
			}
		}

	}

    /**
     * メニュー画面へ移動するボタン
     * 
     */
	class MenuButton extends View{
        /**
         * Unlike the GL buttons, this is an ordinary View inside the parent frame, drawn with
         * Canvas and receiving its own touches, so it never appears in mPoint.
         */
        protected Bitmap mBitmap;
        protected Bitmap mBitmap2;
		protected Rect mRectSrc;
		protected Rect mRectDst;
		protected Rect mDrawDst;
	    private boolean mPush;
		private Paint mPaint;
		
		MenuButton(Context context){
			super(context);
            mBitmap = null;
            mBitmap2 = null;
			mRectSrc = null;
			mRectDst = null;
			mPush = false;
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
		}
		
		public void setDestRect(Rect dst){
			FrameLayout.LayoutParams lp;
			// Removing and re-adding the view applies the new size and margins. A null rectangle
			// leaves it attached at zero size.
			mParentFrame.removeView(this);
			if(dst == null){
                mRectDst = mRectEmpty;
				mDrawDst = mRectEmpty;
                lp = new FrameLayout.LayoutParams(0, 0);
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                lp.leftMargin = 0;
                lp.topMargin = 0;
			}else{
                mRectDst = dst;
				mDrawDst = new Rect(0, 0, dst.width(), dst.height());
                lp = new FrameLayout.LayoutParams(dst.width(), dst.height());
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                lp.leftMargin = dst.left;
                lp.topMargin = dst.top;
            }
			mParentFrame.addView(this, lp);
			
		}
		/**
		 * Bitmaps are decoded unscaled and scaled only when onDraw draws them into mDrawDst.
		 */
		public void init(Context context) {
		    BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inScaled = false;
			Resources rsrc = context.getResources();
			mBitmap = BitmapFactory.decodeResource(rsrc,R.drawable.menu, options);
			mBitmap2 = BitmapFactory.decodeResource(rsrc,R.drawable.menu2, options);
			mRectSrc = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		}
		@Override
		protected void onDraw(Canvas canvas) {
			if(mBitmap == null || mBitmap2 == null || mRectSrc == null || mDrawDst == null){
				return;
			}
			if(mRectSrc.isEmpty() || mDrawDst.isEmpty()){
	            return;
			}
            // With animation off, the released image is drawn even while pressed.
            Bitmap bitmap = mPush ? mBitmap2 : mBitmap;
            if(mAnimation){
            	canvas.drawBitmap(bitmap, mRectSrc, mDrawDst, mPaint);
            }else{
                canvas.drawBitmap(mBitmap, mRectSrc, mDrawDst, mPaint);
            }
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// A press vibrates and shows the pressed image. The release sends the show-menu
			// message. Other actions are not consumed.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					vibrate(mVibMillis);
	                mPush = true;
	                invalidate();
	                return true;
				case MotionEvent.ACTION_UP:
					// メニュー表示のメッセージ
					mHandler.sendEmptyMessage(EmuKeyPad.HANDLER_ID_SHOWMENU);
				    mPush = false;
	                invalidate();
	                return true;
				default:
					return false;
			}
		}
		/**
		 * Bitmaps are freed and nulled so that onDraw draws nothing until init runs again.
		 */
		public void uninit() {
            if (mBitmap != null) {
            	mBitmap.recycle();
                mBitmap = null;
            }
            if (mBitmap2 != null) {
            	mBitmap2.recycle();
                mBitmap2 = null;
            }
		}
	}
	
    /**
     * 方向キー用サブクラス
     * 
     */
	class Dpad extends Button {

	    /**
	     * Indices into the four-element arrays that hold the arm images drawn in animation mode.
	     */
	    private static final int DRAW_PART_LEFT  = 0;
	    private static final int DRAW_PART_RIGHT = 1;
	    private static final int DRAW_PART_UP    = 2;
	    private static final int DRAW_PART_DOWN  = 3;

	    protected Rect mRectTempSrc = mRectEmpty;
	    protected Rect mRectTempDst = mRectEmpty;
	    private Rect[] mRectDstPart = null;
	    private Rect[] mRectSrcPart = null;
	    private Rect[] mDrawDstPart = null;

	    /**
	     * Keys for the 3x3 grid in row-major order, matching the cell index built in setDestRect;
	     * the centre cell reports nothing.
	     */
	    private final int[] KEY_CODES_PAD1 = {
	        //  NW,                         N,                 NE,
	            KEY_DPAD_U | KEY_DPAD_L,    KEY_DPAD_U,        KEY_DPAD_U | KEY_DPAD_R,
	        //  W,                          CENTER,            E,
	            KEY_DPAD_L,                 0,                 KEY_DPAD_R,
	        //  SW,                         S,                 SE
	            KEY_DPAD_D | KEY_DPAD_L,    KEY_DPAD_D,        KEY_DPAD_D | KEY_DPAD_R,
	    };
	    private final int[] KEY_CODES_PAD1_NO_DIAG = {
	        //  NW,                         N,                 NE,
	            0,                          KEY_DPAD_U,        0,
	        //  W,                          CENTER,            E,
	            KEY_DPAD_L,                 0,                 KEY_DPAD_R,
	        //  SW,                         S,                 SE
	            0,                          KEY_DPAD_D,        0,
	    };
	    private final int[] KEY_CODES_PAD2 = {
	        //  NW,                         N,                 NE,
	            KEY_DPAD_U2 | KEY_DPAD_L2,  KEY_DPAD_U2,       KEY_DPAD_U2 | KEY_DPAD_R2,
	        //  W,                          CENTER,            E,
	            KEY_DPAD_L2,                0,                 KEY_DPAD_R2,
	        //  SW,                         S,                 SE
	            KEY_DPAD_D2 | KEY_DPAD_L2,  KEY_DPAD_D2,       KEY_DPAD_D2 | KEY_DPAD_R2,
	    };
	    private final int[] KEY_CODES_PAD2_NO_DIAG = {
	        //  NW,                         N,                 NE,
	            0,                          KEY_DPAD_U2,       0,
	        //  W,                          CENTER,            E,
	            KEY_DPAD_L2,                0,                 KEY_DPAD_R2,
	        //  SW,                         S,                 SE
	            0,                          KEY_DPAD_D2,       0,
	    };

		/**
		 * The D-pad has no single key code; getKeyState looks up keys per cell.
		 */
		public Dpad(Context context) {
			super(context, R.drawable.dpad, R.drawable.dpad2, 0, 0);
		}
		@Override
		public int getKeyState(int x, int y) {
			int ret = 0;
			if (mRectDst == null) {
				ret = 0;
			} else if(mRectDst.isEmpty()){
				ret = 0;
			}else {
			    // Returns the keys of the first cell containing the point. Corner cells trimmed to
			    // nothing never match.
			    for (int i = 0; i < mRectDstPart.length; i++) {
			        if (mRectDstPart[i].contains(x, y)){
	                    // With diagonals set to NONE, a touch in a corner cell reports no key.
	                    if (mDpadDiagonalsSize == DPAD_DIAGONALS_SIZE_NONE) {
	                        ret = mPad2Enabled ? KEY_CODES_PAD2_NO_DIAG[i] : KEY_CODES_PAD1_NO_DIAG[i];
	                    } else {
	                        ret = mPad2Enabled ? KEY_CODES_PAD2[i] : KEY_CODES_PAD1[i];
	                    }
			            break;
			        }
			    }
			}
			return ret;
			
		}
		@Override
		public void initTex(GL10 gl) {
			// Splits the source image into its four arm regions, each a third of the width or
			// height, for per-arm drawing. Without a loaded image every part is the empty
			// rectangle.
			super.initTex(gl);
			if(mRectSrcPart == null) mRectSrcPart = new Rect[4];
			
			if(mRectSrc == null || mRectSrc.isEmpty())
			{
				for(int i=0;i<mRectSrcPart.length;i++)
					mRectSrcPart[i] = mRectEmpty;
			}
			else
			{
				int xd = mRectSrc.width() / 3;
				int yd = mRectSrc.height() / 3;
				
				mRectSrcPart[DRAW_PART_LEFT]  = new Rect(mRectSrc.left,      mRectSrc.top + yd,   mRectSrc.left + xd,     mRectSrc.bottom - yd);
				mRectSrcPart[DRAW_PART_RIGHT] = new Rect(mRectSrc.right - xd, mRectSrc.top + yd,   mRectSrc.right,         mRectSrc.bottom - yd);
				mRectSrcPart[DRAW_PART_UP]    = new Rect(mRectSrc.left + xd,  mRectSrc.top,         mRectSrc.right - xd,  mRectSrc.top + yd);
				mRectSrcPart[DRAW_PART_DOWN]  = new Rect(mRectSrc.left + xd,  mRectSrc.bottom - yd, mRectSrc.right - xd,  mRectSrc.bottom);
			}
		}

		@Override
		public void setDestRect(Rect dst) {
			// The first call comes from the Button constructor, before this class's field
			// initializers run; those initializers then reset the part arrays to null.
			// updateLayout builds them again.
			super.setDestRect(dst);
			
			if(mRectDstPart == null) mRectDstPart = new Rect[9];

			if (mRectDst == null || mRectDst.isEmpty())
			{
			    for (int i = 0; i < mRectDstPart.length; i++) {
			        mRectDstPart[i] = mRectEmpty;
			    }
			}
			else
			{
                int w = mRectDst.width();
                int h = mRectDst.height();
                int xd = w / 3;
                int yd = h / 3;

                // Cells are numbered 0 to 8 row by row, so 0, 2, 6 and 8 are the corners.
                int i = 0;
                for (int y = 0; y < 3; y++) {
                    for (int x = 0; x < 3; x++) {
                        mRectDstPart[i] = new Rect(mRectDst.left + xd * x,
                                                   mRectDst.top + yd * y,
                                                   mRectDst.left + xd * (x+1),
                                                   mRectDst.top + yd * (y+1));
                        i++;
                    }
                }
                // Corner cells are trimmed on their inner sides, and the trimmed strip belongs to
                // no cell. For example, a 150-pixel pad has 50-pixel cells; NORMAL trims 10, so NW
                // covers 0 to 40 and a touch at (45, 20) returns no key.
                int dxd;
                int dyd;
                // 斜めの処理
                switch (mDpadDiagonalsSize) {
                case DPAD_DIAGONALS_SIZE_NONE:
                    dxd = xd;
                    dyd = yd;
                    break;
                case DPAD_DIAGONALS_SIZE_SMALL:
                    dxd = xd / 3;
                    dyd = yd / 3;
                    break;
                case DPAD_DIAGONALS_SIZE_LARGE:
                    dxd = 0;
                    dyd = 0;
                    break;
                case DPAD_DIAGONALS_SIZE_NORMAL:
                default:
                    dxd = xd / 5;
                    dyd = yd / 5;
                    break;
                }

                // 四隅(NW, NE, SW, SE)の判定領域を縮める
                mRectDstPart[0].right -= dxd;
                mRectDstPart[0].bottom -= dyd;

                mRectDstPart[2].left += dxd;
                mRectDstPart[2].bottom -= dyd;

                mRectDstPart[6].right -= dxd;
                mRectDstPart[6].top += dyd;

                mRectDstPart[8].left += dxd;
                mRectDstPart[8].top += dyd;
			}

			
			// Screen rectangles for the four arms, matching the source parts from initTex.
			if(mDrawDstPart == null) mDrawDstPart = new Rect[4];
			if(mRectDst == null || mRectDst.isEmpty())
			{
				for(int i=0;i<mDrawDstPart.length;i++)
					mDrawDstPart[i] = mRectEmpty;
			}
			else
			{
				int xd = mRectDst.width() / 3;
				int yd = mRectDst.height() / 3;

                mDrawDstPart[DRAW_PART_LEFT]  = new Rect(mRectDst.left,       mRectDst.top + yd,   mRectDst.left + xd,     mRectDst.bottom - yd);
                mDrawDstPart[DRAW_PART_RIGHT] = new Rect(mRectDst.right - xd, mRectDst.top + yd,   mRectDst.right,         mRectDst.bottom - yd);
                mDrawDstPart[DRAW_PART_UP]    = new Rect(mRectDst.left + xd,  mRectDst.top,         mRectDst.right - xd,  mRectDst.top + yd);
                mDrawDstPart[DRAW_PART_DOWN]  = new Rect(mRectDst.left + xd,  mRectDst.bottom - yd, mRectDst.right - xd,  mRectDst.bottom);
			}
		}
		
		private void drawTexPart(GL10 gl,int texId,Rect src,Rect dst)
		{
			// Draws one arm; a missing texture is skipped.
			if(texId == 0) return;
			
			gl.glBindTexture( GL10.GL_TEXTURE_2D, texId);
			
			// Crops the texture to one arm, flipped the same way as in loadTexture. This replaces
			// the texture's full-image crop rectangle.
			int[] crop = {
					src.left,
					src.bottom,
                    src.width(),
					-src.height()};
			((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
			
			// Converted to GL's bottom-up y, as in Button.drawTex.
			GLES11Ext.glDrawTexiOES(dst.left,mParentFrame.getHeight() - dst.top - dst.height(),0,dst.width(),dst.height());
		}

		@Override
		public void drawTex(GL10 gl) {
			// Nothing is drawn until both the texture and the layout exist.
			if(mRectSrc == null || mRectSrc.isEmpty() ||
			   mRectDst == null || mRectDst.isEmpty())
			{
				return;
			}

			// Each arm independently shows the pressed or released image depending on its
			// direction bit. Only the four arms are drawn in this mode.
			if (mAnimation) {
				if(mTextureId1 == 0 || mTextureId2 == 0) return;

	            final int KEY_LEFT = mPad2Enabled ? KEY_DPAD_L2 : KEY_DPAD_L;
	            final int KEY_RIGHT = mPad2Enabled ? KEY_DPAD_R2 : KEY_DPAD_R;
	            final int KEY_UP = mPad2Enabled ? KEY_DPAD_U2 : KEY_DPAD_U;
	            final int KEY_DOWN = mPad2Enabled ? KEY_DPAD_D2 : KEY_DPAD_D;

				drawTexPart(gl,(KEY_LEFT & mCurrentKeyState) == 0 ? mTextureId1 : mTextureId2,mRectSrcPart[DRAW_PART_LEFT],mDrawDstPart[DRAW_PART_LEFT]);
				drawTexPart(gl,(KEY_RIGHT & mCurrentKeyState) == 0 ? mTextureId1 : mTextureId2,mRectSrcPart[DRAW_PART_RIGHT],mDrawDstPart[DRAW_PART_RIGHT]);
				drawTexPart(gl,(KEY_UP & mCurrentKeyState) == 0 ? mTextureId1 : mTextureId2,mRectSrcPart[DRAW_PART_UP],mDrawDstPart[DRAW_PART_UP]);
				drawTexPart(gl,(KEY_DOWN & mCurrentKeyState) == 0 ? mTextureId1 : mTextureId2,mRectSrcPart[DRAW_PART_DOWN],mDrawDstPart[DRAW_PART_DOWN]);
			}else{
				// The crop is reset to the full image because arm drawing may have left a partial
				// crop on this texture.
				if(mTextureId1 == 0) return;
				
				gl.glBindTexture( GL10.GL_TEXTURE_2D, mTextureId1);
				int[] crop = {
						mRectSrc.left,
						mRectSrc.bottom,
	                    mRectSrc.width(),
						-mRectSrc.height()};
				((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
				GLES11Ext.glDrawTexiOES(mRectDst.left,mParentFrame.getHeight() - mRectDst.top - mRectDst.height(),0,mRectDst.width(),mRectDst.height());
			}
		}
		
	}

    /**
     * Quickload,Quicksave,早送りを処理するボタン用クラス
     * 
     */
	class FuncButton extends Button {
		/**
		 * Overwritten by the constructor. During the Button constructor's setDestRect call it is
		 * still 0, so no case matches and mRectDst stays null until updateLayout.
		 */
		protected int mHandlerId = 0x00000000;
		public FuncButton(Context context, int resId1, int resId2, int handlerId) {
			super(context, resId1, resId2, 0, 0); // retがいらないので、0を突っ込んでおく
			mHandlerId = handlerId;
		}

		/**
		 * Returns true only when this event presses the button, which tells the caller to drop the
		 * point.
		 */
		public boolean onTouchEvent(int action,int which,int x, int y){
			if(mRectDst == null){
				return false;
			}
			if(!mRectDst.contains(x, y)){
				return false;
			}
			// Only a press fires, so holding or releasing the finger sends nothing more.
			if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN){
				mHandler.sendEmptyMessage(mHandlerId);
				EmuVirtualPad.this.vibrate(mVibMillis);
				return true;
			}
			// A point inside the rectangle with any other action is not consumed.
			return false;
		}
		@Override
		public void setDestRect(Rect dst) {
			// Visibility depends only on the layout's per-feature flags, not on mEnable. An
			// unknown message ID leaves the rectangle unchanged.
			switch(mHandlerId){
				case HANDLER_ID_QUICKLOAD:
					updateRect(!mLayout.isQuickLoadEnabled() ? mRectEmpty : dst);
					break;
				case HANDLER_ID_QUICKSAVE:
					updateRect(!mLayout.isQuickSaveEnabled() ? mRectEmpty : dst);
					break;
				case HANDLER_ID_FASTFORWARD:
					updateRect(!mLayout.isFastForwardEnabled() ? mRectEmpty : dst);
					break;
			}
		}
	}
    /**
     * 早送りボタン用クラス
     * 
     */
	class FastForwardButton extends FuncButton {
		/**
		 * Same press handling as FuncButton; only the drawing differs.
		 */
		public FastForwardButton(Context context, int resId1, int resId2, int handlerId) {
			super(context,resId1,resId2,handlerId);
		}
		@Override
		public void drawTex(GL10 gl)
		{
			if(mRectDst == null || mRectDst.isEmpty()){
				return;
			}
			// The image shows the current emulation speed, not whether a finger is on the button.
			int texId = (mSpeed == 1.0f) ? mTextureId1 : mTextureId2;
			
			if(texId != 0){
				gl.glBindTexture( GL10.GL_TEXTURE_2D, texId );
				((GL11Ext)gl).glDrawTexiOES(
						mRectDst.left, 
	                    mParentFrame.getHeight() - mRectDst.top - mRectDst.height(),
						0,
						mRectDst.width(),
						mRectDst.height());
			}
		}
	}

    /**
     * トグルボタン用クラス
     * 
     */
    class ToggleButton extends Button {
        /**
         * mCurrentPushed is set by isPushed during one hit-test pass. mLastPushed is its value
         * from the previous pass. mKeyState is the latched output used in toggle mode.
         */
        boolean mLastPushed;
        boolean mCurrentPushed;
        int mKeyState;

        public ToggleButton(Context context, int resId1, int resId2, int retCode1, int retCode2) {
            super(context, resId1, resId2, retCode1, retCode2);
            mLastPushed = false;
            mCurrentPushed = false;
            mKeyState = 0;
        }

        @Override
        public void init(Context context) {
            super.init(context);
            mLastPushed = false;
            mCurrentPushed = false;
            mKeyState = 0;
        }

        /**
         * Has the side effect of marking the button pressed for the next getKeyState call.
         */
        public boolean isPushed(int x, int y) {
            if (mRectDst == null) {
                return false;
            }

            boolean ret = mRectDst.contains(x, y);
            if (ret) {
                mCurrentPushed = true;
            }

            return ret;
        }

        /**
         * Without toggle mode this reports the key only while a point was inside the button on
         * this pass.
         */
        public int getKeyState() {
        	int ret = mCurrentPushed ? (mPad2Enabled ? mKeyCode2 : mKeyCode1) : 0;
            if (mToggleLR) {
                // In toggle mode only a new press flips the latch. Holding across passes changes
                // nothing, and press, release, press turns the key on and then off.
                if (mCurrentPushed && !mLastPushed) {
                    if (mKeyState == 0) {
                        mKeyState = mPad2Enabled ? mKeyCode2 : mKeyCode1;
                    } else {
                        mKeyState = 0;
                    }
                }
                mLastPushed = mCurrentPushed;
                ret = mKeyState;
            }
            // Cleared so that the next pass reports a press only if isPushed sees a point again.
            mCurrentPushed = false;
            return ret;
        }

        @Override
        public void setDestRect(Rect dst) {
            // Moving or resizing the button drops any latched toggle state.
            super.setDestRect(dst);
            mLastPushed = false;
            mCurrentPushed = false;
            mKeyState = 0;
        }
    }
}
