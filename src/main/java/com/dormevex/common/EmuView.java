/*
 * Shows the emulator's RGB565 frame through OpenGL ES 1.1 and draws the virtual pad on top of it.
 * The constructor allocates the direct buffers, adds the view to the parent frame and creates the
 * pad. The surface callbacks only store the holder and raise a flag. checkInit, called before
 * drawing, rebuilds EGL when that flag is set and catches layout size changes. updateRect fixes
 * the destination rectangle, and requestDrawFrame uploads the engine-filled mTexBuf, draws it with
 * glDrawTexiOES, then draws the pad and swaps buffers; since eglMakeCurrent binds the context to
 * the calling thread, GL work belongs on the thread that ran initGL.
 */
package com.dormevex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngba.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;

public class EmuView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Smoothing is read in loadPreferences but applied only when initTex sets the texture filters,
	 * so a change takes effect after the next GL initialisation.
	 */
	public static final int PREF_SMOOTHING = R.string.pref_key_graphics_smoothing;

	private static final boolean DEF_SMOOTHING = true;

	/**
	 * Side of the square texture allocated in initTex; mTexInitBuf holds TEXSIZE*TEXSIZE RGB565
	 * pixels of 2 bytes each, which a direct ByteBuffer starts as zeros, so the texture begins
	 * black.
	 */
	private static final int TEXSIZE = 512;

	/**
	 * Volatile because surfaceChanged sets it from the surface callback while checkInit reads and
	 * clears it before initialising GL.
	 */
	private volatile boolean mNeedInitGL = true;
	private FrameLayout mParentFrame = null;
	private Handler mHandler = null;
	private EmuVirtualPad mVPad = null;
	private EmuLayout mLayout = null;
	/**
	 * Stays null until updateRect runs; while null, requestDrawFrame clears the screen and draws
	 * only the pad.
	 */
	private Rect mRectDst = null;
	private boolean mSmoothing = DEF_SMOOTHING;
	private SurfaceHolder mHolder = null;

	private EGLContext mContext = EGL10.EGL_NO_CONTEXT;
	private EGLDisplay mDisplay = EGL10.EGL_NO_DISPLAY;
	private EGLSurface mSurface = EGL10.EGL_NO_SURFACE;

	private EGL10 mEGL;
	private EGLConfig mConfig = null;
	private GL11 mGL = null;

	private int mScreenWidth = 0;
	private int mScreenHeight = 0;

	private ByteBuffer mTexBuf = null;
	private ByteBuffer mTexInitBuf = null;
	private int mTextureId = 0;
	private int mBitmapWidth = 0;
	private int mBitmapHeight = 0;
	/**
	 * Destination for glDrawTexiOES in window coordinates, whose origin is bottom-left, so Y is
	 * the layout rectangle flipped against the screen height.
	 */
	private int mDrawTexX = 0;
	private int mDrawTexY = 0;
	private int mDrawTexWidth = 0;
	private int mDrawTexHeight = 0;
	/**
	 * When true, rows in mTexBuf are spaced by the maximum bitmap width rather than the current
	 * width.
	 */
	private boolean mFixedPitch = false;
	private int mMaxBitmapWidth = 0;
	private int mMaxBitmapHeight = 0;

	public EmuView(Context context, FrameLayout parentFrame, Handler handler, EmuLayout layout, boolean fixedPitch) {
		super(context);

		mFixedPitch = fixedPitch;
		mLayout = layout;

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setFormat(PixelFormat.RGB_565);
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

		// テクスチャバッファ作成
		mMaxBitmapWidth = EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_MAX);
		mMaxBitmapHeight = EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_MAX);
		// Sized for the largest bitmap the engine reports, at 2 bytes per RGB565 pixel, so any
		// current size fits; the engine writes frames into it through getTexBuf.
		mTexBuf = ByteBuffer.allocateDirect(mMaxBitmapWidth * mMaxBitmapHeight * 2);
		mTexBuf.order(ByteOrder.nativeOrder());
		mTexInitBuf = ByteBuffer.allocateDirect(TEXSIZE * TEXSIZE * 2);
		mTexInitBuf.order(ByteOrder.nativeOrder());

		// 変数保存
		mHandler = handler;
		mParentFrame = parentFrame;
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		param.gravity = Gravity.TOP | Gravity.LEFT;
		mParentFrame.addView(this, param);

		// バーチャルパッド作成
		mVPad = new EmuVirtualPad(context, mHandler, mParentFrame, mLayout);
	}

	/**
	 * Sets mRectDst back to null, so updateRect must run again before the game frame is drawn.
	 */
	public void init(Context context) {
		// 各クラスの初期化
		mVPad.init(context);

		loadPreferences(context);

		// 変数の初期化
		mRectDst = null;
		mBitmapWidth = EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_CUR);
		mBitmapHeight = EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_CUR);
	}

	public void uninit() {
		// 変数のクリア
		mTexBuf.clear();

		// 各クラスの終了処理
		mVPad.uninit();
		mBitmapWidth = 0;
		mBitmapHeight = 0;
	}

	public void reset() {
		// テクスチャバッファクリア
		mTexBuf.clear();
		mVPad.reset();
	}

	/**
	 * Copies the current-size region of mTexBuf into a new RGB565 bitmap, e.g. for a screenshot.
	 */
	public Bitmap createScreenBitmap() {
		int bmpWidth = EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_CUR);
		int bmpHeight = EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_CUR);
		// Bitmap作成
		Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.RGB_565);
		// 変換
		EmuEngine.convertTexBufToBitmap(mTexBuf, bmp);

		return bmp;
	}

	public ByteBuffer getTexBuf() {
		return mTexBuf;
	}

	/**
	 * Does nothing until initGL has set mGL and mEGL; any exception from a GL call is swallowed,
	 * so a lost surface just skips the frame.
	 */
	public void requestDrawFrame() {
		try {
			int[] texParams;

			if (mGL != null && mEGL != null) {

				// バッファをクリア
				GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT);

				// テクスチャ描画
				if (mRectDst != null) {
					GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, mTextureId);
					int width = EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_CUR);
					int height = EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_CUR);
					// A change in the engine's bitmap size updates the crop rectangle; for a 240
					// by 160 frame it becomes {0, 160, 240, -160}, and the negative height reads
					// the texture rows upside down so the buffer's first row appears at the top.
					if (mBitmapWidth != width || mBitmapHeight != height) {
						mBitmapWidth = width;
						mBitmapHeight = height;
						texParams = new int[] { 0, mBitmapHeight, mBitmapWidth, -mBitmapHeight };
						GLES11.glTexParameteriv(GLES11.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_CROP_RECT_OES, texParams, 0);
					}
					// With fixed pitch the whole maximum-size region is uploaded so rows line up
					// with the buffer's stride; otherwise the buffer is treated as tightly packed
					// at the current width.
					if (mFixedPitch) {
						GLES11.glTexSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0, mMaxBitmapWidth, mMaxBitmapHeight,
								GLES11.GL_RGB, GLES11.GL_UNSIGNED_SHORT_5_6_5, mTexBuf);
					} else {
						GLES11.glTexSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0, mBitmapWidth, mBitmapHeight,
								GLES11.GL_RGB, GLES11.GL_UNSIGNED_SHORT_5_6_5, mTexBuf);
					}
					GLES11Ext.glDrawTexiOES(mDrawTexX, mDrawTexY, 0, mDrawTexWidth, mDrawTexHeight);
				}

				// バーチャルパッド 描画
				mVPad.drawTex();

				// スワップ
				mEGL.eglSwapBuffers(mDisplay, mSurface);
			}
		} catch (Exception ex) {
		}
		return;
	}

	public int getKeyState() {
		return mVPad.getKeyState();
	}

	/**
	 * Returns true only when the screen size differs from the layout size, including the first
	 * pass after GL comes up, so the caller knows to lay out again. A failed initGL leaves mGL
	 * null, so the next call tries again.
	 */
	public boolean checkInit() {
		boolean ret = false;

		// サーフェス生成が完了していない or GL初期化が未だ
		if (mGL == null || mNeedInitGL) {
			// Cleared before the work, so a surface change during initGL asks for another pass.
			mNeedInitGL = false;
			// GL初期化の前に終了処理
			uninitGL();
			// GL初期化
			initGL();
		}

		// スクリーンサイズ変更のチェック（GL初期化済でのみチェック）
		if (mGL != null && (mScreenWidth != mLayout.getWidth() || mScreenHeight != mLayout.getHeight())) {
			// 初回初期化時
			mScreenWidth = mLayout.getWidth();
			mScreenHeight = mLayout.getHeight();

			GLES11.glViewport(0, 0, mScreenWidth, mScreenHeight);

			if (mRectDst != null) {
				mDrawTexX = mRectDst.left;
				// Example: with a screen 800 high and a rectangle whose top is 100 and height is
				// 480, the bottom-left Y is 800 - 100 - 480 = 220.
				mDrawTexY = mScreenHeight - mRectDst.top - mRectDst.height();
				mDrawTexWidth = mRectDst.width();
				mDrawTexHeight = mRectDst.height();
			}

			ret = true;
		}

		return ret;
	}

	/**
	 * Uses mScreenHeight from the last GL or size check; initGL and checkInit repeat the same
	 * calculation when that height changes.
	 */
	public void updateRect() {
		// スクリーン領域の取得
		mRectDst = mLayout.getItemRect(EmuLayout.INDEX_GAME_FRAME);

		mDrawTexX = mRectDst.left;
		mDrawTexY = mScreenHeight - mRectDst.top - mRectDst.height();
		mDrawTexWidth = mRectDst.width();
		mDrawTexHeight = mRectDst.height();

		mVPad.updateLayout();

		// Taking focus lets this view receive key events after the layout changes.
		this.setFocusableInTouchMode(true);
		this.requestFocus();
	}

	public void loadPreferences(Context context) {
		mSmoothing = EmuPreferences.getBoolean(context, PREF_SMOOTHING, DEF_SMOOTHING);
	}

	public static void setDefaultPreferences(Context context) {
		EmuPreferences.setDefBoolean(context, PREF_SMOOTHING, DEF_SMOOTHING);
	}

	public void setTurbo(int state) {
		mVPad.setTurbo(state);
	}

	public void setPad2Enabled(boolean enabled) {
		mVPad.setPad2Enabled(enabled);
	}

	public void setVPadEnabled(boolean enabled) {
		mVPad.setEnabled(enabled);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mVPad.onTouchEvent(event);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// サーフェスが作られていないのでGL初期化は次回checkInitで実施
	}

	/**
	 * No GL work happens here; the holder is kept for eglCreateWindowSurface and the flag makes
	 * the next checkInit rebuild everything.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		mHolder = holder;

		// GL初期化を次回checkInitで実施
		mNeedInitGL = true;
	}

	/**
	 * The EGL surface is left alone here; it is released only by uninitGL or pauseGL.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// 終了処理は後回し
	}

	/**
	 * Builds display, config, context and window surface in that order, then makes them current.
	 * Any failed step or exception calls uninitGL and returns false, so a partial setup never
	 * remains; it also returns false early when no surface has been reported yet.
	 */
	public boolean initGL() {
		boolean ret = false;
		int[] params;
		EGLConfig[] configs;
		int[] num_config;

		if (mHolder == null) {
			// サーフェス未生成なのでGL初期化一時アボート
			ret = false;
			return ret;
		}

		try {
			// EGL、GLインターフェース取得
			mEGL = (EGL10) EGLContext.getEGL();

			// ディスプレイ生成
			mDisplay = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			if (mDisplay == EGL10.EGL_NO_DISPLAY) {
				uninitGL();
				ret = false;
				return ret;
			}
			int[] version = new int[2];
			if (!mEGL.eglInitialize(mDisplay, version)) {
				uninitGL();
				ret = false;
				return ret;
			}

			// EGL設定
			num_config = new int[1];
			configs = new EGLConfig[1];
			// An empty attribute list accepts any config, and the first one returned is used.
			params = new int[] { EGL10.EGL_NONE };
			if (!mEGL.eglChooseConfig(mDisplay, params, configs, 1, num_config)) {
				uninitGL();
				ret = false;
				return ret;
			}
			mConfig = configs[0];

			// コンテキスト生成
			mContext = mEGL.eglCreateContext(mDisplay, mConfig, EGL10.EGL_NO_CONTEXT, null);
			if (mContext == EGL10.EGL_NO_CONTEXT) {
				uninitGL();
				ret = false;
				return ret;
			}

			// サーフェス生成
			mSurface = mEGL.eglCreateWindowSurface(mDisplay, mConfig, mHolder, null);
			if (mSurface == EGL10.EGL_NO_SURFACE) {
				uninitGL();
				ret = false;
				return ret;
			}
			mGL = (GL11) mContext.getGL();
			if (!mEGL.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext)) {
				uninitGL();
				ret = false;
				return ret;
			}

			// 値設定
			mScreenWidth = mHolder.getSurfaceFrame().width();
			mScreenHeight = mHolder.getSurfaceFrame().height();
			GLES11.glViewport(0, 0, mScreenWidth, mScreenHeight);
			GLES11.glBlendFunc(GLES11.GL_ONE, GLES11.GL_ONE_MINUS_SRC_ALPHA);
			GLES11.glHint(GLES11.GL_FOG_HINT, GLES11.GL_FASTEST);
			GLES11.glHint(GLES11.GL_LINE_SMOOTH_HINT, GLES11.GL_FASTEST);
			GLES11.glHint(GLES11.GL_PERSPECTIVE_CORRECTION_HINT, GLES11.GL_FASTEST);
			GLES11.glHint(GLES11.GL_POINT_SMOOTH_HINT, GLES11.GL_FASTEST);
			GLES11.glHint(GLES11.GL_POLYGON_SMOOTH_HINT, GLES11.GL_FASTEST);
			GLES11.glClearColor(0, 0, 0, 1);
			GLES11.glDisable(GLES11.GL_DEPTH_TEST);
			GLES11.glDisable(GLES11.GL_BLEND);
			GLES11.glDisable(GLES11.GL_DITHER);
			GLES11.glShadeModel(GLES11.GL_FLAT);
			GLES11.glEnable(GLES11.GL_CULL_FACE);
			GLES11.glFrontFace(GLES11.GL_CCW);

			if (mRectDst != null) {
				mDrawTexX = mRectDst.left;
				mDrawTexY = mScreenHeight - mRectDst.top - mRectDst.height();
				mDrawTexWidth = mRectDst.width();
				mDrawTexHeight = mRectDst.height();
			}
			// テクスチャ初期化
			uninitTex();
			initTex();

			ret = true;

		} catch (Exception ex) {

			uninitGL();
			ret = false;
			return ret;
		}

		return ret;
	}

	/**
	 * Textures are deleted while the context is still current, then the surface is unbound and
	 * destroyed before the context and display. The fields are reset even if a call throws, so the
	 * next checkInit starts from nothing.
	 */
	public void uninitGL() {
		try {
			// テクスチャ終了処理
			if (mGL != null) {
				uninitTex();
			}

			// EGLサーフェス、コンテキスト、ディスプレイ 終了処理
			if (mSurface != EGL10.EGL_NO_SURFACE) {
				mEGL.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				mEGL.eglDestroySurface(mDisplay, mSurface);
			}
			if (mContext != EGL10.EGL_NO_CONTEXT) {
				mEGL.eglDestroyContext(mDisplay, mContext);
			}
			if (mDisplay != EGL10.EGL_NO_DISPLAY) {
				mEGL.eglTerminate(mDisplay);
			}
		} catch (Exception ex) {
		}

		// 変数のクリア
		mSurface = EGL10.EGL_NO_SURFACE;
		mContext = EGL10.EGL_NO_CONTEXT;
		mDisplay = EGL10.EGL_NO_DISPLAY;
		mGL = null;
		mEGL = null;
	}

	/**
	 * Only the window surface is released; the context and its textures stay, and resumeGL
	 * recreates a surface from the stored holder.
	 */
	public void pauseGL() {
		if (mEGL != null) {
			if (mSurface != EGL10.EGL_NO_SURFACE) {
				mEGL.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, mContext);
				mEGL.eglDestroySurface(mDisplay, mSurface);
				mSurface = EGL10.EGL_NO_SURFACE;
			}
		}
	}

	public void resumeGL() {
		if (mEGL != null) {
			mSurface = mEGL.eglCreateWindowSurface(mDisplay, mConfig, mHolder, null);
			mEGL.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
		}
	}

	private void initTex() {
		if (mTextureId != 0)
			return;

		GLES11.glEnable(GLES11.GL_TEXTURE_2D);

		// テクスチャ生成/バインド
		int[] ids = new int[1];
		GLES11.glGenTextures(1, ids, 0);
		mTextureId = ids[0];
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, mTextureId);

		// テクスチャの設定
		float filter = mSmoothing ? GLES11.GL_LINEAR : GLES11.GL_NEAREST;
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, filter);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, filter);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
		GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_REPLACE);

		// Allocates the full 512 by 512 storage once; each frame only overwrites its top-left
		// corner with glTexSubImage2D.
		GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGB, TEXSIZE, TEXSIZE, 0, GLES11.GL_RGB,
				GLES11.GL_UNSIGNED_SHORT_5_6_5, mTexInitBuf);

		// Uses the bitmap size recorded by init, flipped as in requestDrawFrame.
		int[] params = new int[] { 0, mBitmapHeight, mBitmapWidth, -mBitmapHeight };
		GLES11.glTexParameteriv(GLES11.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_CROP_RECT_OES, params, 0);

		mVPad.initTex();
	}

	/**
	 * The pad's textures are released first, even when this view's own texture id is already zero.
	 */
	private void uninitTex() {
		// テクスチャ終了処理
		mVPad.uninitTex();
		if (mTextureId != 0) {
			GLES11.glDisable(GLES11.GL_TEXTURE_2D);
			int[] params = { mTextureId };
			GLES11.glDeleteTextures(1, params, 0);
			mTextureId = 0;

		}
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public View getMenuButton() {
		return mVPad.getMenuButton();
	}

	public boolean isVirtualPadEnabled() {
		return mVPad.isVirtualPadEnabled();
	}

	public void setEnableToggleLR(boolean enable) {
		mVPad.setEnableToggleLR(enable);
	}
}
