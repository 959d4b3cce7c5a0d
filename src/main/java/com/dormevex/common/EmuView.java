package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dormevex.engine.EmuEngine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * The game screen: a GLES 1.x surface that fills the frame. The engine draws each frame into the
 * tex buffer (RGB565, MAX-width stride); requestDrawFrame copies the current area for the GL
 * thread, which uploads it and draws it into the game frame rect (item 9 of EmuLayout), then the
 * virtual pad on top. Touches go to the virtual pad.
 */
public class EmuView extends GLSurfaceView implements GLSurfaceView.Renderer {
	private static final int LAYOUT_ID_FRAME = DefaultLayout.INDEX_GAME_FRAME;

	private Handler mHandler = null;
	private FrameLayout mFrame = null;
	private EmuLayout mLayout = null;
	private EmuVirtualPad mVirtualPad = null;

	// Engine frame buffer (stride = MAX width, MAX height rows)
	private ByteBuffer mTexBuf = null;
	private int mTexBufWidth = 0;
	private int mTexBufHeight = 0;

	// Copy of the last finished frame for the GL thread
	private final Object mDrawLock = new Object();
	private ByteBuffer mDrawBuf = null;
	private int mDrawWidth = 0;
	private int mDrawHeight = 0;

	// GL texture (power-of-two size holding the MAX area)
	private int mTextureId = 0;
	private int mTexWidth = 0;
	private int mTexHeight = 0;

	private volatile Rect mFrameRect = new Rect();

	//------------------------------------------------------------
	// コンストラクタ
	//------------------------------------------------------------
	public EmuView(Activity activity, FrameLayout frame, Handler handler, EmuLayout layout, boolean enableVPad) {
		super(activity);
		mHandler = handler;
		mFrame = frame;
		mLayout = layout;

		mTexBufWidth = EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_MAX);
		mTexBufHeight = EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_MAX);
		mTexBuf = ByteBuffer.allocateDirect(mTexBufWidth * mTexBufHeight * 2);
		mTexBuf.order(ByteOrder.nativeOrder());
		mDrawBuf = ByteBuffer.allocateDirect(mTexBufWidth * mTexBufHeight * 2);
		mDrawBuf.order(ByteOrder.nativeOrder());

		setRenderer(this);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		// Behind every other child of the frame, filling it, so touch coordinates are frame
		// coordinates.
		frame.addView(this, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT));

		mVirtualPad = new EmuVirtualPad(activity, handler, frame, layout);
		mVirtualPad.setEnabled(enableVPad);
	}

	//------------------------------------------------------------
	// 初期化
	//------------------------------------------------------------
	public void init(Context context) {
		mVirtualPad.init(context);
	}

	public void uninit() {
		mVirtualPad.uninit();
	}

	public void reset() {
		mVirtualPad.reset();
	}

	//------------------------------------------------------------
	// レイアウト更新 (仮想パッドとゲーム画面の矩形)
	//------------------------------------------------------------
	public void updateLayout() {
		mVirtualPad.updateLayout();
		Rect rect = mLayout.getItemRect(LAYOUT_ID_FRAME);
		mFrameRect = (rect == null) ? new Rect() : new Rect(rect);
	}

	public static void setDefaultPreferences(Context context) {
		// EmuView reads no preference of its own; the virtual pad and the layout register theirs.
	}

	public void setEnableToggleLR(boolean enable) {
		mVirtualPad.setEnableToggleLR(enable);
	}

	public void setPad2Enabled(boolean enable) {
		mVirtualPad.setPad2Enabled(enable);
	}

	public void setTurbo(int state) {
		mVirtualPad.setTurbo(state);
	}

	public void setSpeed(float speed) {
		mVirtualPad.setSpeed(speed);
	}

	public void setVPadEnabled(boolean enable) {
		mVirtualPad.setEnabled(enable);
	}

	// Call once per emulated frame
	public int getKeyState() {
		return mVirtualPad.getKeyState();
	}

	public ByteBuffer getTexBuf() {
		return mTexBuf;
	}

	public View getMenuButton() {
		return mVirtualPad.getMenuButton();
	}

	//------------------------------------------------------------
	// フレーム描画要求 (エミュレーションスレッドから)
	//------------------------------------------------------------
	public void requestDrawFrame() {
		int width = Math.min(EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_CUR), mTexBufWidth);
		int height = Math.min(EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_CUR), mTexBufHeight);
		if (width <= 0 || height <= 0)
			return;
		synchronized (mDrawLock) {
			ByteBuffer src = mTexBuf.duplicate();
			src.position(0);
			src.limit(mTexBufWidth * height * 2);
			mDrawBuf.clear();
			mDrawBuf.put(src);
			mDrawBuf.position(0);
			mDrawWidth = width;
			mDrawHeight = height;
		}
		requestRender();
	}

	//------------------------------------------------------------
	// 現在の画面の Bitmap を作成する
	//------------------------------------------------------------
	public Bitmap createScreenBitmap() {
		int width = EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_CUR);
		int height = EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_CUR);
		if (width <= 0 || height <= 0)
			return null;
		Bitmap bitmap;
		try {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		catch (Exception e) {
			return null;
		}
		if (!EmuEngine.convertTexBufToBitmap(mTexBuf, bitmap)) {
			bitmap.recycle();
			return null;
		}
		return bitmap;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mVirtualPad.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mHandler.sendEmptyMessage(EmuActivity.HANDLER_NEED_UPDATE_SIZE);
	}

	//------------------------------------------------------------
	// Renderer (GL スレッド)
	//------------------------------------------------------------
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		mTexWidth = getSizeForTex(mTexBufWidth);
		mTexHeight = getSizeForTex(mTexBufHeight);
		int[] ids = { 0 };
		gl.glGenTextures(1, ids, 0);
		mTextureId = ids[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		ByteBuffer empty = ByteBuffer.allocateDirect(mTexWidth * mTexHeight * 2);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, mTexWidth, mTexHeight, 0,
			GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, empty);

		mVirtualPad.initTex(gl);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

		Rect dst = mFrameRect;
		synchronized (mDrawLock) {
			if (mDrawHeight > 0 && !dst.isEmpty()) {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
				gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
				// Rows of MAX width are uploaded whole, since GLES 1.x has no row length.
				mDrawBuf.position(0);
				gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, mTexBufWidth, mDrawHeight,
					GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, mDrawBuf);
				// Negative height flips the top-down rows into GL's bottom-up space.
				int[] crop = { 0, mDrawHeight, mDrawWidth, -mDrawHeight };
				((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
				((GL11Ext) gl).glDrawTexiOES(dst.left, getHeight() - dst.bottom, 0, dst.width(), dst.height());
			}
		}

		mVirtualPad.drawTex(gl);
	}

	// Smallest power of two not below src
	private int getSizeForTex(int src) {
		int size = 2;
		while (size < src)
			size *= 2;
		return size;
	}
}
