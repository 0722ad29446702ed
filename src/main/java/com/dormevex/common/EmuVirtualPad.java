/*
 * Draws an on-screen game controller with OpenGL ES 1.1 textures and turns multi-touch input on it
 * into a bitmask of emulator key codes. The outer class owns one object per control: Dpad, Button,
 * ToggleButton and FuncButton each keep a hit rectangle and textures, while MenuButton is an
 * ordinary View added to the parent frame. onTouchEvent rebuilds mCurrentKeyState from every
 * pointer, getKeyState hands that mask out with turbo applied, and drawTex reads the same field to
 * pick pressed images. init decodes bitmaps, initTex turns them into GL textures, and updateLayout
 * copies hit rectangles from the EmuLayout; the uninit methods release each in turn. Function
 * buttons and the menu button set no key bits; they send messages to the Handler instead.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngba.R;

public class EmuVirtualPad
{
	/**
	 * Hosts the menu button view. Its height also converts top-left layout coordinates into the
	 * bottom-left origin that glDrawTexiOES uses.
	 */
	private FrameLayout mParentFrame;
	/**
	 * Receives the HANDLER_ID_* messages from the function buttons and the menu button's message;
	 * sendEmptyMessage only posts them.
	 */
	private Handler mHandler;

	private MenuButton mMenuButton;
	private Dpad mDpad;
	private Button mButtonA;
	private Button mButtonB;
	private Button mButtonAB;
	private Button mButtonX;
	private Button mButtonY;
	private Button mButtonYB;
	private Button mButtonStart;
	private Button mButtonSelect;
	/**
	 * L and R are created only when the layout enables them, and X, Y and YB likewise, so every
	 * use of these fields checks for null.
	 */
	private ToggleButton mButtonL;
	private ToggleButton mButtonR;
	private FuncButton mButtonSave;
	private FuncButton mButtonLoad;
	private FuncButton mButtonFastForward;

	/**
	 * Bitmask of pressed key codes, rebuilt from scratch by each processed touch event.
	 * getKeyState reads it, and so does the draw code when choosing pressed images.
	 */
	private int mCurrentKeyState = 0;
	private Vibrator mVibrator = null;
	/**
	 * Mask of keys that auto-fire, set by setTurbo; mTurboFlag flips on every getKeyState call so
	 * those keys alternate on and off.
	 */
	private int mTurboKeyState = 0;
	private boolean mTurboFlag = false;
	private boolean mPad2Enabled = false;
	/**
	 * Set after a processed ACTION_MOVE so that the next move is dropped; every other event clears
	 * it.
	 */
	private boolean mMoveSkip = false;
	private boolean mEnable = true;

	private int mVibMillis = 40;
	private boolean mAnimation = true;
	/**
	 * One of the DPAD_DIAGONALS_SIZE_* values. Dpad.setDestRect reads it to shrink the corner
	 * cells, so a new value takes effect only at the next updateLayout.
	 */
	private int mDpadDiagonalsSize = 0;
	private boolean mToggleLR = false;

	private EmuLayout mLayout = null;
	/**
	 * Shared zero-size rectangle for any control that is hidden or not laid out. Rect.contains and
	 * isEmpty treat it as no area, so such a control is neither hit nor drawn. The Dpad trims only
	 * rectangles it has just created, never this instance.
	 */
	private final Rect mRectEmpty = new Rect(0, 0, 0, 0);

	/**
	 * Preference levels stored under PREF_VPAD_VIBRATE; loadPreferences maps each to the matching
	 * VIB_MILLIS_* duration.
	 */
	public static final int VIB_OFF = 0;
	public static final int VIB_WEAK = 1;
	public static final int VIB_NORMAL = 2;
	public static final int VIB_STRONG = 3;
	public static final int VIB_MILLIS_OFF = 0;
	public static final int VIB_MILLIS_WEAK = 20;
	public static final int VIB_MILLIS_NORMAL = 40;
	public static final int VIB_MILLIS_STRONG = 60;
	public static final int PREF_VPAD_ANIMATION = R.string.pref_key_input_vpad_animation;
	public static final int PREF_VPAD_DPAD_DIAGONALS_SIZE = R.string.pref_key_input_vpad_dpad_diagonals_size;
	public static final int PREF_VPAD_VIBRATE = R.string.pref_key_input_vpad_vibrate_length;
	/**
	 * Message what-values sent through mHandler with sendEmptyMessage; FuncButton sends the last
	 * three.
	 */
	public static final int HANDLER_ID_SCREENSHOT = 100;
	public static final int HANDLER_ID_QUICKSAVE = 101;
	public static final int HANDLER_ID_QUICKLOAD = 102;
	public static final int HANDLER_ID_FASTFORWARD = 103;

	private static final int DEF_VPAD_VIBRATE = VIB_NORMAL;
	private static final boolean DEF_VPAD_ANIMATION = true;
	private static final int DEF_VPAD_DPAD_DIAGONALS_SIZE = 0;
	/**
	 * Values of mDpadDiagonalsSize. Dpad.setDestRect turns each one into a corner margin, and any
	 * value not listed gets the NORMAL margin.
	 */
	private static final int DPAD_DIAGONALS_SIZE_LARGE = 1;
	private static final int DPAD_DIAGONALS_SIZE_NORMAL = 0;
	private static final int DPAD_DIAGONALS_SIZE_SMALL = -1;
	private static final int DPAD_DIAGONALS_SIZE_NONE = -10000;

	/**
	 * Builds every control up front but loads no images. AB and YB get resource id 0, so they have
	 * a hit area and a combined key code but never a bitmap or texture. The Vibrator is dropped
	 * when the device reports no vibrator hardware. hasVibrator only exists from Honeycomb on, so
	 * on older devices the service is kept as returned.
	 */
	@SuppressLint("NewApi")
	public EmuVirtualPad(Context context, Handler handler, FrameLayout parentFrame, EmuLayout layout)
	{
		mHandler = handler;
		mParentFrame = parentFrame;
		// This must be set before any control is built, because the Button constructor calls
		// setDestRect, which reads mLayout and mEnable.
		mLayout = layout;
		mMenuButton = new MenuButton(context);
		mDpad = new Dpad(context);
		mButtonA = new Button(context, R.drawable.a_button, R.drawable.a_button2,
				EmuEngine.EMU_PAD1_BUTTON_PRESS_A, EmuEngine.EMU_PAD2_BUTTON_PRESS_A);
		mButtonB = new Button(context, R.drawable.b_button, R.drawable.b_button2,
				EmuEngine.EMU_PAD1_BUTTON_PRESS_B, EmuEngine.EMU_PAD2_BUTTON_PRESS_B);
		mButtonAB = new Button(context, 0, 0,
				EmuEngine.EMU_PAD1_BUTTON_PRESS_A | EmuEngine.EMU_PAD1_BUTTON_PRESS_B,
				EmuEngine.EMU_PAD2_BUTTON_PRESS_A | EmuEngine.EMU_PAD2_BUTTON_PRESS_B);
		mButtonStart = new Button(context, R.drawable.start, R.drawable.start2,
				EmuEngine.EMU_PAD1_BUTTON_PRESS_START, EmuEngine.EMU_PAD2_BUTTON_PRESS_START);
		mButtonSelect = new Button(context, R.drawable.select, R.drawable.select2,
				EmuEngine.EMU_PAD1_BUTTON_PRESS_SELECT, EmuEngine.EMU_PAD2_BUTTON_PRESS_SELECT);
		if (mLayout.isLREnabled()) {
			mButtonL = new ToggleButton(context, R.drawable.l_button, R.drawable.l_button2,
					EmuEngine.EMU_PAD1_BUTTON_PRESS_L, EmuEngine.EMU_PAD1_BUTTON_PRESS_L);
			mButtonR = new ToggleButton(context, R.drawable.r_button, R.drawable.r_button2,
					EmuEngine.EMU_PAD1_BUTTON_PRESS_R, EmuEngine.EMU_PAD1_BUTTON_PRESS_R);
		}
		if (mLayout.isXYEnabled()) {
			mButtonX = new Button(context, R.drawable.x_button, R.drawable.x_button2,
					EmuEngine.EMU_PAD1_BUTTON_PRESS_X, EmuEngine.EMU_PAD2_BUTTON_PRESS_X);
			mButtonY = new Button(context, R.drawable.y_button, R.drawable.y_button2,
					EmuEngine.EMU_PAD1_BUTTON_PRESS_Y, EmuEngine.EMU_PAD2_BUTTON_PRESS_Y);
			mButtonYB = new Button(context, 0, 0,
					EmuEngine.EMU_PAD1_BUTTON_PRESS_Y | EmuEngine.EMU_PAD1_BUTTON_PRESS_B,
					EmuEngine.EMU_PAD2_BUTTON_PRESS_Y | EmuEngine.EMU_PAD2_BUTTON_PRESS_B);
		}
		mButtonSave = new FuncButton(context, R.drawable.save_button, HANDLER_ID_QUICKSAVE);
		mButtonLoad = new FuncButton(context, R.drawable.load_button, HANDLER_ID_QUICKLOAD);
		mButtonFastForward = new FuncButton(context, R.drawable.ff_button, HANDLER_ID_FASTFORWARD);
		mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		// check if vibration hardware is available
		if (mVibrator != null && EmuEnvironment.isHoneycombOrLater() && !mVibrator.hasVibrator()) {
			mVibrator = null;
		}
	}

	/**
	 * Copies each item's rectangle from the layout into its control. Run it after init so the Dpad
	 * arms get source rectangles. Run it again whenever the layout, mEnable or the diagonals
	 * preference changes, since those values are applied only here.
	 */
	public void updateLayout()
	{
		mMenuButton.setDestRect(mLayout.getItemRect(EmuLayout.INDEX_BUTTON_MENU));
		mDpad.setDestRect(mLayout.getItemRect(EmuLayout.INDEX_BUTTON_DPAD));
		mButtonA.setDestRect(mLayout.getItemRect(EmuLayout.INDEX_BUTTON_A));
		mButtonB.setDestRect(mLayout.getItemRect(EmuLayout.INDEX_BUTTON_B));
		// mButtonAB has no images. Its key code is A | B, so one touch presses both.
		mButtonAB.setDestRect(mLayout.getItemRect(EmuLayout.INDEX_BUTTON_AB));
		mButtonStart.setDestRect(mLayout.getItemRect(EmuLayout.INDEX_BUTTON_START));
		mButtonSelect.setDestRect(mLayout.getItemRect(EmuLayout.INDEX_BUTTON_SELECT));
		if (mButtonL != null) {
			mButtonL.setDestRect(mLayout.getItemRect(EmuLayout.INDEX_BUTTON_L));
		}
		if (mButtonR != null) {
			mButtonR.setDestRect(mLayout.getItemRect(EmuLayout.INDEX_BUTTON_R));
		}
		if (mButtonX != null) {
			mButtonX.setDestRect(mLayout.getItemRect(EmuLayout.INDEX_BUTTON_X));
		}
		if (mButtonY != null) {
			mButtonY.setDestRect(mLayout.getItemRect(EmuLayout.INDEX_BUTTON_Y));
		}
		if (mButtonYB != null) {
			mButtonYB.setDestRect(mLayout.getItemRect(EmuLayout.INDEX_BUTTON_YB));
		}
		mButtonSave.setDestRect(mLayout.getItemRect(EmuLayout.INDEX_QUICK_SAVE));
		mButtonLoad.setDestRect(mLayout.getItemRect(EmuLayout.INDEX_QUICK_LOAD));
		mButtonFastForward.setDestRect(mLayout.getItemRect(EmuLayout.INDEX_FAST_FORWARD));
	}

	/**
	 * Does nothing when there is no vibrator or the duration is 0, which is the VIB_OFF setting.
	 * Any exception from the service is caught so that touch handling carries on.
	 */
	private void vibrate(long milliSec)
	{
		if (mVibrator != null && milliSec != 0) {
			try {
				mVibrator.vibrate(milliSec);
			} catch (Exception e) {
				;
			}
		}
	}

	/**
	 * Reads preferences first so the vibration and animation settings are current, clears key and
	 * turbo state, then decodes each control's bitmaps. Call it before initTex, which uploads only
	 * the bitmaps that exist.
	 */
	public void init(Context context)
	{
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
		if (mButtonL != null) {
			mButtonL.init(context);
		}
		if (mButtonR != null) {
			mButtonR.init(context);
		}
		if (mButtonX != null) {
			mButtonX.init(context);
		}
		if (mButtonY != null) {
			mButtonY.init(context);
		}
		if (mButtonYB != null) {
			mButtonYB.init(context);
		}
		mButtonSave.init(context);
		mButtonLoad.init(context);
		mButtonFastForward.init(context);
	}

	/**
	 * Recycles the decoded bitmaps only. GL textures are freed separately by uninitTex, which
	 * needs the GL context.
	 */
	public void uninit()
	{
		mMenuButton.uninit();
		mDpad.uninit();
		mButtonA.uninit();
		mButtonB.uninit();
		mButtonAB.uninit();
		mButtonStart.uninit();
		mButtonSelect.uninit();
		if (mButtonL != null) {
			mButtonL.uninit();
		}
		if (mButtonR != null) {
			mButtonR.uninit();
		}
		if (mButtonX != null) {
			mButtonX.uninit();
		}
		if (mButtonY != null) {
			mButtonY.uninit();
		}
		if (mButtonYB != null) {
			mButtonYB.uninit();
		}
		if (mButtonSave != null) {
			mButtonSave.uninit();
		}
		if (mButtonLoad != null) {
			mButtonLoad.uninit();
		}
		if (mButtonFastForward != null) {
			mButtonFastForward.uninit();
		}
	}

	/**
	 * Drops all pressed keys and the turbo and move-skip phases without touching bitmaps or
	 * layout. A latched L or R toggle is not cleared here and is added again on the next touch
	 * event.
	 */
	public void reset()
	{
		mCurrentKeyState = 0;
		mTurboFlag = false;
		mMoveSkip = false;
	}

	/**
	 * Recomputes the whole key mask from every pointer still down, so a key stays pressed only
	 * while some pointer is over it. Each pointer counts for the first control in this fixed
	 * order: Dpad, A, B, X, Y, Start, Select, L, R, AB, YB, then the function buttons. The
	 * continue stops that pointer reaching the rest, so a point inside both A and AB presses only
	 * A. Always returns true.
	 */
	public boolean onTouchEvent(int width, int height, MotionEvent event)
	{
		int count = event.getPointerCount();
		// Masking strips the pointer-index bits so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
		// for any pointer.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		int id = -1;
		int keyStateOld = 0;
		int ret = 0;
		int changeState;

		// Only every other ACTION_MOVE is processed. The first move after any other event runs,
		// the next returns at once, the one after runs, and so on. A dropped move leaves
		// mCurrentKeyState and the toggle buttons as they were.
		if (action == MotionEvent.ACTION_MOVE) {
			boolean skip = mMoveSkip;
			mMoveSkip = !mMoveSkip;
			if (skip) {
				return true;
			}
		} else {
			mMoveSkip = false;
		}

		// The pointer being lifted is left out of the scan. For ACTION_UP it is the only pointer
		// left, index 0. For ACTION_POINTER_UP it is the action index. A cancelled gesture scans
		// no pointer, so every key is released.
		if (action == MotionEvent.ACTION_UP) {
			id = 0;
		} else if (action == MotionEvent.ACTION_POINTER_UP) {
			id = event.getActionIndex();
		} else if (action == MotionEvent.ACTION_CANCEL) {
			count = 0;
		}

		// The old mask is kept so that newly pressed keys can be found after the scan.
		keyStateOld = mCurrentKeyState;
		mCurrentKeyState = 0;
		for (int loop = 0; loop < count; loop++) {
			if (loop != id) {
				int x = (int)event.getX(loop);
				int y = (int)event.getY(loop);

				if ((ret = mDpad.getKeyState(x, y)) != 0) {
					mCurrentKeyState |= ret;
					continue;
				}
				if ((ret = mButtonA.getKeyState(x, y)) != 0) {
					mCurrentKeyState |= ret;
					continue;
				}
				if ((ret = mButtonB.getKeyState(x, y)) != 0) {
					mCurrentKeyState |= ret;
					continue;
				}
				if (mButtonX != null) {
					if ((ret = mButtonX.getKeyState(x, y)) != 0) {
						mCurrentKeyState |= ret;
						continue;
					}
				}
				if (mButtonY != null) {
					if ((ret = mButtonY.getKeyState(x, y)) != 0) {
						mCurrentKeyState |= ret;
						continue;
					}
				}
				if ((ret = mButtonStart.getKeyState(x, y)) != 0) {
					mCurrentKeyState |= ret;
					continue;
				}
				if ((ret = mButtonSelect.getKeyState(x, y)) != 0) {
					mCurrentKeyState |= ret;
					continue;
				}
				//[L] and [R] key states are applied after the loop.
				if (mButtonL != null && mButtonL.isPushed(x, y)) {
					continue;
				}
				if (mButtonR != null && mButtonR.isPushed(x, y)) {
					continue;
				}
				// AB and YB are scanned only when the layout turns them on, even though their
				// rectangles are always set; drawTex applies the same checks.
				if (mLayout.isABEnabled()) {
					if ((ret = mButtonAB.getKeyState(x, y)) != 0) {
						mCurrentKeyState |= ret;
						continue;
					}
				}
				if (mButtonYB != null && mLayout.isYBEnabled()) {
					if ((ret = mButtonYB.getKeyState(x, y)) != 0) {
						mCurrentKeyState |= ret;
						continue;
					}
				}
				//[Save],[Load] and [Fast Forward] buttons are processed below.
				if (mButtonSave.onTouchEvent(action, loop, event.getActionIndex(), x, y)) {
					continue;
				}
				if (mButtonLoad.onTouchEvent(action, loop, event.getActionIndex(), x, y)) {
					continue;
				}
				if (mButtonFastForward.onTouchEvent(action, loop, event.getActionIndex(), x, y)) {
					continue;
				}
			}
		}

		// The L and R states are read once per event, after every pointer has been scanned, so
		// each ToggleButton sees the whole gesture and then clears its per-event flag.
		if (mButtonL != null && (ret = mButtonL.getKeyState()) != 0) {
			mCurrentKeyState |= ret;
		}
		if (mButtonR != null && (ret = mButtonR.getKeyState()) != 0) {
			mCurrentKeyState |= ret;
		}

		// XOR gives the bits that changed, and ANDing with the new mask keeps only the newly
		// pressed ones. Going from A to A|B gives change B, which is set in the new mask, so the
		// pad vibrates. Going from A|B to A also gives B, which is not set, so releases stay
		// silent.
		changeState = keyStateOld ^ mCurrentKeyState;
		if ((mCurrentKeyState & changeState) != 0) {
			vibrate(mVibMillis);
		}
		return true;
	}

	/**
	 * Changes keyCode only when it is in turboKey and currently pressed. The pressed bit is then
	 * kept in the flag's true phase and cleared in its false phase. Keys that are not pressed or
	 * not turbo pass through unchanged.
	 */
	public int getTurboKeyState(int turboKey, int keyState, int keyCode)
	{
		if ((turboKey & keyCode) != 0) {
			if ((keyState & keyCode) != 0) {
				if (mTurboFlag) {
					keyState |= keyCode;
				} else {
					keyState &= ~keyCode;
				}
			}
		}
		return keyState;
	}

	/**
	 * Returns the current mask with turbo applied to the pad 1 A, B, X and Y bits, then flips
	 * mTurboFlag so turbo keys alternate from call to call. With A turbo and held and the flag
	 * starting false, calls return A released, pressed, released, and so on; the rate depends on
	 * how often the caller polls.
	 */
	public int getKeyState()
	{
		int ret = mCurrentKeyState;
		int turboKey = mTurboKeyState;

		ret = getTurboKeyState(turboKey, ret, EmuEngine.EMU_PAD1_BUTTON_PRESS_A);
		ret = getTurboKeyState(turboKey, ret, EmuEngine.EMU_PAD1_BUTTON_PRESS_B);
		ret = getTurboKeyState(turboKey, ret, EmuEngine.EMU_PAD1_BUTTON_PRESS_X);
		ret = getTurboKeyState(turboKey, ret, EmuEngine.EMU_PAD1_BUTTON_PRESS_Y);
		mTurboFlag = !mTurboFlag;

		return ret;
	}

	/**
	 * Any stored vibration level outside the three handled cases, as well as VIB_NORMAL itself,
	 * gives 40 ms. Animation and diagonal size are stored as read; the diagonal size reaches the
	 * Dpad only at its next setDestRect.
	 */
	public void loadPreferences(Context context)
	{
		mAnimation = EmuPreferences.getBoolean(context, PREF_VPAD_ANIMATION, DEF_VPAD_ANIMATION);
		mDpadDiagonalsSize = EmuPreferences.getInt(context, PREF_VPAD_DPAD_DIAGONALS_SIZE, DEF_VPAD_DPAD_DIAGONALS_SIZE);
		int vib = EmuPreferences.getInt(context, PREF_VPAD_VIBRATE, DEF_VPAD_VIBRATE);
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
		default:
			mVibMillis = VIB_MILLIS_NORMAL;
			break;
		}
	}

	public static void setDefaultPreferences(Context context)
	{
		EmuPreferences.setDefInt(context, PREF_VPAD_VIBRATE, DEF_VPAD_VIBRATE);
		EmuPreferences.setDefBoolean(context, PREF_VPAD_ANIMATION, DEF_VPAD_ANIMATION);
		EmuPreferences.setDefInt(context, PREF_VPAD_DPAD_DIAGONALS_SIZE, DEF_VPAD_DPAD_DIAGONALS_SIZE);
	}

	/**
	 * turboKey is a mask of pad 1 key codes; only its A, B, X and Y bits have any effect, through
	 * getKeyState.
	 */
	public void setTurbo(int turboKey)
	{
		mTurboKeyState = turboKey;
	}

	/**
	 * Chooses which of each control's two key codes is reported and which pressed bit the draw
	 * code tests; the Dpad switches to its pad 2 tables.
	 */
	public void setPad2Enabled(boolean enable)
	{
		mPad2Enabled = enable;
	}

	/**
	 * Hit rectangles change only at the next updateLayout, where Button.setDestRect empties them
	 * while disabled; isVirtualPadEnabled reflects the new value at once.
	 */
	public void setEnabled(boolean enable)
	{
		mEnable = enable;
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		return onTouchEvent(mParentFrame.getWidth(), mParentFrame.getHeight(), event);
	}

	/**
	 * Uploads each decoded bitmap as a GL texture, so it must run with the GL context current and
	 * after init. A control without a bitmap keeps texture id 0 and is skipped when drawing.
	 */
	public void initTex()
	{
		if (mButtonYB != null) {
			mButtonYB.initTex();
		}
		mButtonFastForward.initTex();
		mButtonLoad.initTex();
		mButtonSave.initTex();
		mButtonAB.initTex();
		if (mButtonR != null) {
			mButtonR.initTex();
		}
		if (mButtonL != null) {
			mButtonL.initTex();
		}
		mButtonSelect.initTex();
		mButtonStart.initTex();
		if (mButtonY != null) {
			mButtonY.initTex();
		}
		if (mButtonX != null) {
			mButtonX.initTex();
		}
		mButtonB.initTex();
		mButtonA.initTex();
		mDpad.initTex();
	}

	/**
	 * Deletes the GL textures and zeroes their ids, so nothing is drawn until initTex runs again;
	 * the bitmaps stay loaded.
	 */
	public void uninitTex()
	{
		if (mButtonYB != null) {
			mButtonYB.uninitTex();
		}
		mButtonFastForward.uninitTex();
		mButtonLoad.uninitTex();
		mButtonSave.uninitTex();
		mButtonAB.uninitTex();
		if (mButtonR != null) {
			mButtonR.uninitTex();
		}
		if (mButtonL != null) {
			mButtonL.uninitTex();
		}
		mButtonSelect.uninitTex();
		mButtonStart.uninitTex();
		if (mButtonY != null) {
			mButtonY.uninitTex();
		}
		if (mButtonX != null) {
			mButtonX.uninitTex();
		}
		mButtonB.uninitTex();
		mButtonA.uninitTex();
		mDpad.uninitTex();
	}

	/**
	 * Blending is switched on only for these draws. Controls are drawn in this order, so the Dpad
	 * and A come last and appear on top where images overlap. The catch lets glDisable still run
	 * if a draw throws.
	 */
	public void drawTex()
	{
		GLES11.glEnable(GLES11.GL_BLEND);
		try {
			if (mButtonYB != null && mLayout.isYBEnabled()) {
				mButtonYB.drawTex();
			}
			mButtonFastForward.drawTex();
			mButtonLoad.drawTex();
			mButtonSave.drawTex();
			if (mLayout.isABEnabled()) {
				mButtonAB.drawTex();
			}
			if (mButtonR != null) {
				mButtonR.drawTex();
			}
			if (mButtonL != null) {
				mButtonL.drawTex();
			}
			mButtonSelect.drawTex();
			mButtonStart.drawTex();
			if (mButtonY != null) {
				mButtonY.drawTex();
			}
			if (mButtonX != null) {
				mButtonX.drawTex();
			}
			mButtonB.drawTex();
			mButtonA.drawTex();
			mDpad.drawTex();
		} catch (Exception e) {
			;//empty
		}
		GLES11.glDisable(GLES11.GL_BLEND);
	}

	/**
	 * Returns null when the device has a hardware menu key, because in that case setDestRect never
	 * adds the view to the frame.
	 */
	public View getMenuButton()
	{
		return (mMenuButton.mShowMenuButton ? mMenuButton: null);
	}

	public boolean isVirtualPadEnabled()
	{
		return (mEnable && mLayout.isVpadEnabled());
	}

	public void setEnableToggleLR(boolean enable)
	{
		mToggleLR = enable;
	}

	/******************************************************************************
	 * Dpad class
	 ******************************************************************************/
	class Dpad extends Button
	{
		/**
		 * Indexes into mRectSrcPart and mDrawDstPart for the four arms drawn separately when
		 * animation is on.
		 */
		private static final int DRAW_PART_LEFT		= 0;
		private static final int DRAW_PART_RIGHT	= 1;
		private static final int DRAW_PART_UP		= 2;
		private static final int DRAW_PART_DOWN		= 3;

		protected Rect mRectTempSrc = mRectEmpty;
		protected Rect mRectTempDst = mRectEmpty;
		/**
		 * Nine touch cells in row-major order from the top-left, matching the KEY_CODES tables;
		 * index 4 is the centre and maps to 0.
		 */
		private Rect[] mRectDstPart = null;
		private Rect[] mRectSrcPart = null;
		private Rect[] mDrawDstPart = null;

		// key codes for the 3x3 grid, row by row from the top-left cell
		private final int[] KEY_CODES_PAD1 =
		{
			 EmuEngine.EMU_PAD1_BUTTON_PRESS_LEFT | EmuEngine.EMU_PAD1_BUTTON_PRESS_UP
			,EmuEngine.EMU_PAD1_BUTTON_PRESS_UP
			,EmuEngine.EMU_PAD1_BUTTON_PRESS_RIGHT | EmuEngine.EMU_PAD1_BUTTON_PRESS_UP
			,EmuEngine.EMU_PAD1_BUTTON_PRESS_LEFT
			,0
			,EmuEngine.EMU_PAD1_BUTTON_PRESS_RIGHT
			,EmuEngine.EMU_PAD1_BUTTON_PRESS_LEFT | EmuEngine.EMU_PAD1_BUTTON_PRESS_DOWN
			,EmuEngine.EMU_PAD1_BUTTON_PRESS_DOWN
			,EmuEngine.EMU_PAD1_BUTTON_PRESS_RIGHT | EmuEngine.EMU_PAD1_BUTTON_PRESS_DOWN
		};
		/**
		 * Used when the diagonal size is NONE, so that corner cells press nothing.
		 */
		private final int[] KEY_CODES_PAD1_NO_DIAG =
		{
			 0, EmuEngine.EMU_PAD1_BUTTON_PRESS_UP, 0
			,EmuEngine.EMU_PAD1_BUTTON_PRESS_LEFT, 0, EmuEngine.EMU_PAD1_BUTTON_PRESS_RIGHT
			,0, EmuEngine.EMU_PAD1_BUTTON_PRESS_DOWN, 0
		};
		private final int[] KEY_CODES_PAD2 =
		{
			 0, 0, 0, 0, 0, 0, 0, 0, 0
		};
		private final int[] KEY_CODES_PAD2_NO_DIAG =
		{
			 0, 0, 0, 0, 0, 0, 0, 0, 0
		};

		/**
		 * Key codes are 0 because the Dpad takes its codes from the tables instead.
		 */
		public Dpad(Context context)
		{
			super(context, R.drawable.dpad, R.drawable.dpad2, 0, 0);
		}

		/**
		 * Returns the table entry for the first cell that contains the point. Rect.contains
		 * excludes the right and bottom edges, so neighbouring cells never both match. Cells are
		 * whole thirds, so on a pad 301 pixels wide each cell is 100 wide, and the last pixel
		 * column hits no cell and falls through to the other controls. The empty check also covers
		 * the time when the cell array is still null.
		 */
		@Override
		public int getKeyState(int x, int y)
		{
			if (mRectDst == null || mRectDst.isEmpty()) {
				return 0;
			}

			for (int loop = 0; loop < mRectDstPart.length; loop++) {
				if (mRectDstPart[loop].contains(x, y)) {
					return (mDpadDiagonalsSize == DPAD_DIAGONALS_SIZE_NONE ?
						(mPad2Enabled ? KEY_CODES_PAD2_NO_DIAG[loop] : KEY_CODES_PAD1_NO_DIAG[loop]) :
							(mPad2Enabled ? KEY_CODES_PAD2[loop] : KEY_CODES_PAD1[loop]));
				}
			}
			return 0;
		}

		/**
		 * Splits the destination into a 3x3 grid of touch cells and trims the four corner cells by
		 * a margin. A 300x300 pad gives 100x100 cells. NORMAL trims 20 pixels, so the top-left
		 * corner cell becomes 80x80, and the 20-pixel strips it loses belong to no cell. SMALL
		 * trims 33, LARGE trims nothing, and NONE trims the full 100, which leaves the corners
		 * empty.
		 */
		@Override
		public void setDestRect(Rect rect)
		{
			super.setDestRect(rect);

			// The Button constructor calls this override before Dpad's own field initializers run,
			// and those initializers then set the three arrays back to null, so the arrays are
			// built again on the next call.
			if (mRectDstPart == null) {
				mRectDstPart = new Rect[9];
			}
			if (mRectSrcPart == null) {
				mRectSrcPart = new Rect[4];
			}
			if (mDrawDstPart == null) {
				mDrawDstPart = new Rect[4];
			}

			if (mRectDst == null || mRectDst.isEmpty()) {
				for (int loop = 0; loop < mRectDstPart.length; loop++) {
					mRectDstPart[loop] = mRectEmpty;
				}
			} else {
				int divWidth = mRectDst.width() / 3;
				int divHeight = mRectDst.height() / 3;
				int offset = 0;
				for (int y = 0; y < 3; y++) {
					for (int x = 0; x < 3; x++) {
						mRectDstPart[offset] = new Rect(
							mRectDst.left + (divWidth * x),
							mRectDst.top + (divHeight * y),
							mRectDst.left + (divWidth * (x + 1)),
							mRectDst.top + (divHeight * (y + 1)));
						offset++;
					}
				}

				int margin_width;
				int margin_height;
				switch (mDpadDiagonalsSize) {
				case DPAD_DIAGONALS_SIZE_LARGE:
					margin_width = 0;
					margin_height = 0;
					break;

				case DPAD_DIAGONALS_SIZE_SMALL:
					margin_width = divWidth / 3;
					margin_height = divHeight / 3;
					break;

				case DPAD_DIAGONALS_SIZE_NONE:
					margin_width = divWidth;
					margin_height = divHeight;
					break;

				default:
					margin_width = divWidth / 5;
					margin_height = divHeight / 5;
					break;
				}
				mRectDstPart[0].right -= margin_width;
				mRectDstPart[0].bottom -= margin_height;

				mRectDstPart[2].left += margin_width;
				mRectDstPart[2].bottom -= margin_height;

				mRectDstPart[6].right -= margin_width;
				mRectDstPart[6].top += margin_height;

				mRectDstPart[8].left += margin_width;
				mRectDstPart[8].top += margin_height;
			}

			// Source parts come from mRectSrc, which only Button.init sets, so if this runs before
			// init the arms get empty source rectangles.
			if (mRectSrc == null || mRectSrc.isEmpty()) {
				for (int loop = 0; loop < mRectSrcPart.length; loop++) {
					mRectSrcPart[loop] = mRectEmpty;
				}
			} else {
				int divWidth = mRectSrc.width() / 3;
				int divHeight = mRectSrc.height() / 3;

				// Each arm is the middle third along one edge of the image. On a 128x128 bitmap
				// the third is 42 pixels, so the left arm spans x 0 to 42 and y 42 to 86.
				mRectSrcPart[DRAW_PART_LEFT] = new Rect(
					mRectSrc.left,
					mRectSrc.top + divHeight,
					mRectSrc.left + divWidth,
					mRectSrc.bottom - divHeight);

				mRectSrcPart[DRAW_PART_RIGHT] = new Rect(
					mRectSrc.right - divWidth,
					mRectSrc.top + divHeight,
					mRectSrc.right,
					mRectSrc.bottom - divHeight);

				mRectSrcPart[DRAW_PART_UP] = new Rect(
					mRectSrc.left + divWidth,
					mRectSrc.top,
					mRectSrc.right - divWidth,
					mRectSrc.top + divHeight);

				mRectSrcPart[DRAW_PART_DOWN] = new Rect(
					mRectSrc.left + divWidth,
					mRectSrc.bottom - divHeight,
					mRectSrc.right - divWidth,
					mRectSrc.bottom);
			}

			// Screen parts cut the destination the same way as the source parts, so each arm image
			// lands on its own area of the pad.
			if (mRectDst == null || mRectDst.isEmpty()) {
				for (int loop = 0; loop < mDrawDstPart.length; loop++) {
					mDrawDstPart[loop] = mRectEmpty;
				}
			} else {
				int divWidth = mRectDst.width() / 3;
				int divHeight = mRectDst.height() / 3;

				mDrawDstPart[DRAW_PART_LEFT] = new Rect(
					mRectDst.left, mRectDst.top + divHeight, mRectDst.left + divWidth, mRectDst.bottom - divHeight);
				mDrawDstPart[DRAW_PART_RIGHT] = new Rect(
					mRectDst.right - divWidth, mRectDst.top + divHeight, mRectDst.right, mRectDst.bottom - divHeight);
				mDrawDstPart[DRAW_PART_UP] = new Rect(
					mRectDst.left + divWidth, mRectDst.top, mRectDst.right - divWidth, mRectDst.top + divHeight);
				mDrawDstPart[DRAW_PART_DOWN] = new Rect(
					mRectDst.left + divWidth, mRectDst.bottom - divHeight, mRectDst.right - divWidth, mRectDst.bottom);
			}
		}

		/**
		 * Sets the crop on the bound texture before every draw because all four arms share one
		 * texture. The crop starts at the bottom row with a negative height, which reverses the
		 * row order so the part is drawn upright. glDrawTexiOES measures y from the bottom of the
		 * surface: in an 800-pixel-high frame, a part at top 600 and 100 pixels high is drawn at y
		 * 100.
		 */
		private void drawTexPart(int texture, Rect rectSrc, Rect rectDst)
		{
			if (texture == 0) {
				return;
			}

			GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, texture);
			int[] crops =
			{
				rectSrc.left, rectSrc.bottom, rectSrc.width(), -rectSrc.height()
			};
			GLES11.glTexParameteriv(GLES11.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_CROP_RECT_OES, crops, 0);
			GLES11Ext.glDrawTexiOES(rectDst.left, mParentFrame.getHeight() - rectDst.top - rectDst.height(), 0, rectDst.width(), rectDst.height());
		}

		/**
		 * With animation on, each arm is drawn on its own, from the pressed texture when its
		 * direction bit is set; the centre and the corners of the image are not drawn. With
		 * animation off, the whole image is drawn from the released texture. The crop is reset to
		 * the full source first because drawTexPart may have changed it and Button.drawTex never
		 * sets it.
		 */
		@Override
		public void drawTex()
		{
			if (mRectSrc == null || mRectSrc.isEmpty() || mRectDst == null || mRectDst.isEmpty()) {
				return;
			}

			if (mAnimation) {
				if (mTextureId1 == 0 || mTextureId2 == 0) {
					return;
				}

				// In pad 2 mode the arms light up from the pad 2 direction bits.
				int state = (mPad2Enabled ? EmuEngine.EMU_PAD2_BUTTON_PRESS_LEFT : EmuEngine.EMU_PAD1_BUTTON_PRESS_LEFT);
				drawTexPart(((mCurrentKeyState & state) == 0 ? mTextureId1 : mTextureId2), mRectSrcPart[DRAW_PART_LEFT], mDrawDstPart[DRAW_PART_LEFT]);

				state = (mPad2Enabled ? EmuEngine.EMU_PAD2_BUTTON_PRESS_RIGHT : EmuEngine.EMU_PAD1_BUTTON_PRESS_RIGHT);
				drawTexPart(((mCurrentKeyState & state) == 0 ? mTextureId1 : mTextureId2), mRectSrcPart[DRAW_PART_RIGHT], mDrawDstPart[DRAW_PART_RIGHT]);

				state = (mPad2Enabled ? EmuEngine.EMU_PAD2_BUTTON_PRESS_UP : EmuEngine.EMU_PAD1_BUTTON_PRESS_UP);
				drawTexPart(((mCurrentKeyState & state) == 0 ? mTextureId1 : mTextureId2), mRectSrcPart[DRAW_PART_UP], mDrawDstPart[DRAW_PART_UP]);

				state = (mPad2Enabled ? EmuEngine.EMU_PAD2_BUTTON_PRESS_DOWN : EmuEngine.EMU_PAD1_BUTTON_PRESS_DOWN);
				drawTexPart(((mCurrentKeyState & state) == 0 ? mTextureId1 : mTextureId2), mRectSrcPart[DRAW_PART_DOWN], mDrawDstPart[DRAW_PART_DOWN]);
			} else {
				if (mTextureId1 == 0) {
					return;
				}

				GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, mTextureId1);
				int[] crops =
				{
					mRectSrc.left, mRectSrc.bottom, mRectSrc.width(), -mRectSrc.height()
				};
				GLES11.glTexParameteriv(GLES11.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_CROP_RECT_OES, crops, 0);
				GLES11Ext.glDrawTexiOES(mRectDst.left, mParentFrame.getHeight() - mRectDst.top - mRectDst.height(), 0, mRectDst.width(), mRectDst.height());
			}
		}
	}

	/******************************************************************************
	 * FuncButton class
	 ******************************************************************************/
	class FuncButton extends Button
	{
		/**
		 * One of the HANDLER_ID_* values; it also selects which layout flag decides whether the
		 * button is shown.
		 */
		protected int mHandlerId = 0;

		public FuncButton(Context context, int resId1, int handlerId)
		{
			super(context, resId1, 0, 0, 0);
			// The Button constructor calls setDestRect while mHandlerId is still 0, which matches
			// no case, so mRectDst stays null until updateLayout.
			mHandlerId = handlerId;
		}

		/**
		 * Returns true only when it has sent a message and never sets key bits; id is this
		 * pointer's index and downId is the event's action index.
		 */
		public boolean onTouchEvent(int action, int id, int downId, int x, int y)
		{
			if (mRectDst != null && mRectDst.contains(x, y)) {
				// Only the pointer that went down fires the handler message; moves, ups and
				// pointers already held over the button do nothing.
				if (action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_POINTER_DOWN && id == downId)) {
					mHandler.sendEmptyMessage(mHandlerId);
					vibrate(mVibMillis);
					return true;
				}
			}
			return false;
		}

		/**
		 * Uses only the button's own layout flag, not mEnable or isVpadEnabled. A disabled
		 * function button gets the shared empty rectangle and can be neither hit nor drawn.
		 */
		@Override
		public void setDestRect(Rect rect)
		{
			Rect destRct;

			switch (mHandlerId) {
			case HANDLER_ID_QUICKSAVE:
				destRct = mLayout.isQuickSaveEnabled() ? rect : mRectEmpty;
				updateRect(destRct);
				break;

			case HANDLER_ID_QUICKLOAD:
				destRct = mLayout.isQuickLoadEnabled() ? rect : mRectEmpty;
				updateRect(destRct);
				break;

			case HANDLER_ID_FASTFORWARD:
				destRct = mLayout.isFastForwardEnabled() ? rect : mRectEmpty;
				updateRect(destRct);
				break;
			}
		}
	}

	/******************************************************************************
	 * ToggleButton class
	 ******************************************************************************/
	class ToggleButton extends Button
	{
		/**
		 * mCurrentPushed is set by isPushed during one event's scan and cleared by getKeyState.
		 * mLastPushed keeps the previous event's value for edge detection. mKeyState is the
		 * latched key in toggle mode.
		 */
		boolean mLastPushed = false;
		boolean mCurrentPushed = false;
		int mKeyState = 0;

		public ToggleButton(Context context, int resId1, int resId2, int keyCode1, int keyCode2)
		{
			super(context, resId1, resId2, keyCode1, keyCode2);
		}

		@Override
		public void init(Context context)
		{
			super.init(context);
			mLastPushed = false;
			mCurrentPushed = false;
			mKeyState = 0;
		}

		/**
		 * Only sets the flag and never clears it, so any pointer over the button during a scan
		 * marks it pushed.
		 */
		public boolean isPushed(int x, int y)
		{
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
		 * Call this once per processed event, after all isPushed calls, because it clears
		 * mCurrentPushed. In toggle mode the key flips on each new press: the first touch latches
		 * it, moves keep it, lifting the finger resets mLastPushed, and the next touch releases
		 * it. Without toggle mode the key is reported only while a pointer is over the button.
		 */
		public int getKeyState()
		{
			int ret = 0;

			if (mToggleLR) {
				if (mCurrentPushed && !mLastPushed) {
					if (mKeyState == 0) {
						mKeyState = mPad2Enabled ? mKeyCode2 : mKeyCode1;
					} else {
						mKeyState = 0;
					}
				}
				mLastPushed = mCurrentPushed;
				ret = mKeyState;
			} else {
				if (mCurrentPushed) {
					ret = (mPad2Enabled ? mKeyCode2 : mKeyCode1);
				}
			}
			mCurrentPushed = false;

			return ret;
		}

		/**
		 * A new rectangle drops any latched or pending state so that a key cannot carry over from
		 * the old layout.
		 */
		@Override
		public void setDestRect(Rect rect)
		{
			super.setDestRect(rect);
			mLastPushed = false;
			mCurrentPushed = false;
			mKeyState = 0;
		}
	}

	/******************************************************************************
	 * Button class
	 ******************************************************************************/
	class Button
	{
		protected Bitmap mBitmap = null;
		protected Bitmap mBitmap2 = null;
		/**
		 * Key code reported for pad 1 and for pad 2; a code can combine several bits, as with AB
		 * and YB.
		 */
		protected int mKeyCode1 = 0;
		protected int mKeyCode2 = 0;
		/**
		 * Size of the scaled bitmap, set by init and null before it; the Dpad splits it into arm
		 * rectangles.
		 */
		protected Rect mRectSrc = null;
		/**
		 * Touch and draw rectangle in parent-frame coordinates, or the shared empty rect while
		 * hidden.
		 */
		protected Rect mRectDst = null;
		protected int mResId1 = 0;
		protected int mResId2 = 0;
		/**
		 * GL texture names; 0 means not loaded, and drawing skips it.
		 */
		protected int mTextureId1 = 0;
		protected int mTextureId2 = 0;

		/**
		 * setDestRect here is a virtual call, so a subclass override runs before that subclass's
		 * own fields are initialised.
		 */
		public Button(Context context, int resId1, int resId2, int keyCode1, int keyCode2)
		{
			mResId1 = resId1;
			mResId2 = resId2;
			mKeyCode1 = keyCode1;
			mKeyCode2 = keyCode2;
			setDestRect(mRectEmpty);
		}

		/**
		 * Smallest power of two that is at least size, with 2 as the minimum: 100 gives 128, 128
		 * stays 128, and 1 gives 2. OpenGL ES 1.1 textures need power-of-two sides.
		 */
		protected int getSizeForTex(int size)
		{
			int ret = 2;

			while (size > ret) {
				ret *= 2;
			}
			return ret;
		}

		/**
		 * Decodes without density scaling, then stretches the image to power-of-two sides. The
		 * pressed image is stretched to the same size so both textures share one source rectangle.
		 * Controls with resource id 0 load nothing.
		 */
		public void init(Context context)
		{
			Bitmap bitmap;
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inScaled = false;

			if (mResId1 != 0) {
				Resources res = context.getResources();
				bitmap = BitmapFactory.decodeResource(res, mResId1, opt);
				int width = getSizeForTex(bitmap.getWidth());
				int height = getSizeForTex(bitmap.getHeight());
				mBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
				bitmap.recycle();
				mRectSrc = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());

				if (mResId2 != 0) {
					bitmap = BitmapFactory.decodeResource(res, mResId2, opt);
					mBitmap2 = Bitmap.createScaledBitmap(bitmap, width, height, true);
					bitmap.recycle();
				}
			}
		}

		public void uninit()
		{
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
			if (mBitmap2 != null) {
				mBitmap2.recycle();
				mBitmap2 = null;
			}
		}

		/**
		 * Every control is emptied while the pad is disabled, either in this object or in the
		 * layout.
		 */
		public void setDestRect(Rect rect)
		{
			updateRect((!mEnable || !mLayout.isVpadEnabled()) ? mRectEmpty : rect);
		}

		/**
		 * Keeps the given rectangle object itself and maps null to the shared empty rect.
		 */
		public void updateRect(Rect rect)
		{
			mRectDst = (rect == null ? mRectEmpty : rect);
		}

		public int getKeyState(int x, int y)
		{
			if (mRectDst != null && mRectDst.contains(x, y)) {
				return (mPad2Enabled ? mKeyCode2 : mKeyCode1);
			}
			return 0;
		}

		/**
		 * Creates and binds a texture, uploads the bitmap, and sets the crop to the whole image
		 * with a negative height so it draws upright. Button.drawTex relies on this stored crop.
		 * Linear filtering smooths scaling to the layout size, clamping stops edge pixels from
		 * wrapping, and GL_REPLACE draws texture colours unchanged.
		 */
		private int loadTexture(Bitmap bitmap)
		{
			int[] texture = new int[1];
			GLES11.glGenTextures(1, texture, 0);
			GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, texture[0]);

			GLUtils.texImage2D(GLES11.GL_TEXTURE_2D,  0, bitmap, 0);

			int[] crops =
			{
				0, bitmap.getHeight(), bitmap.getWidth(), -bitmap.getHeight()
			};
			GLES11.glTexParameteriv(GLES11.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_CROP_RECT_OES, crops, 0);

			GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR );

			GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR );

			GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE );

			GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE );

			GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_REPLACE);

			return texture[0];
		}

		public void initTex()
		{
			if (mBitmap != null) {
				mTextureId1 = loadTexture(mBitmap);
			}
			if (mBitmap2 != null) {
				mTextureId2 = loadTexture(mBitmap2);
			}
		}

		/**
		 * Picks the pressed texture when any bit of this control's code is in mCurrentKeyState;
		 * with animation off the released texture is always used. AB has code A|B but no textures,
		 * so it draws nothing.
		 */
		public void drawTex()
		{
			if (mRectDst == null || mRectDst.isEmpty()) {
				return;
			}

			int texture = mTextureId1;
			if (mAnimation) {
				int state = (mPad2Enabled ? mKeyCode2 : mKeyCode1);
				texture = ((mCurrentKeyState & state) == 0) ? mTextureId1 : mTextureId2;
			}

			if (texture != 0) {
				GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, texture);
				GLES11Ext.glDrawTexiOES(mRectDst.left, mParentFrame.getHeight() - mRectDst.top - mRectDst.height(), 0, mRectDst.width(), mRectDst.height());
			}
		}

		/**
		 * Deletion must happen in the same GL context that created the textures.
		 */
		public void uninitTex()
		{
			if (mTextureId1 != 0)
			{
				int[] textures = { mTextureId1 };
				GLES11.glDeleteTextures(1, textures, 0);
				mTextureId1 = 0;
			}
			if (mTextureId2 != 0)
			{
				int[] textures = { mTextureId2 };
				GLES11.glDeleteTextures(1, textures, 0);
				mTextureId2 = 0;
			}
		}
	}

	/******************************************************************************
	 * MenuButton class
	 ******************************************************************************/
	class MenuButton extends View
	{
		/**
		 * False when the device has a hardware menu key; then no bitmaps are loaded and the view
		 * is never added.
		 */
		private boolean mShowMenuButton = false;
		protected Bitmap mBitmap = null;
		protected Bitmap mBitmap2 = null;
		protected Rect mRectSrc = null;
		protected Rect mRectDst = null;
		/**
		 * mRectDst is in parent-frame coordinates and positions the view. mDrawDst has the same
		 * size but starts at 0,0 because onDraw paints in the view's own coordinates.
		 */
		protected Rect mDrawDst = null;

		private boolean mPush = false;
		private Paint mPaint;

		MenuButton(Context context)
		{
			super(context);
			mShowMenuButton = !EmuEnvironment.isExistMenuKey(context);
			if (mShowMenuButton) {
				mPaint = new Paint();
				mPaint.setAntiAlias(true);
			}
		}

		/**
		 * Removes and re-adds the view so the new layout params apply, with margins from the
		 * frame's top-left placing it at rect. A null rect still adds the view, with a 0x0 size.
		 */
		public void setDestRect(Rect rect)
		{
			FrameLayout.LayoutParams params;

			if (mShowMenuButton) {
				mParentFrame.removeView(this);
				if (rect == null) {
					mRectDst = mRectEmpty;
					mDrawDst = mRectEmpty;
					params = new FrameLayout.LayoutParams(0, 0);
					params.gravity = Gravity.LEFT | Gravity.TOP;
					params.leftMargin = 0;
					params.topMargin = 0;
				} else {
					mRectDst = rect;
					mDrawDst = new Rect(0, 0, rect.width(), rect.height());
					params = new FrameLayout.LayoutParams(rect.width(), rect.height());
					params.gravity = Gravity.LEFT | Gravity.TOP;
					params.leftMargin = rect.left;
					params.topMargin = rect.top;
				}
				mParentFrame.addView(this, params);
			}
		}

		/**
		 * Loads both images at their stored size; onDraw scales them into mDrawDst.
		 */
		public void init(Context context)
		{
			BitmapFactory.Options opt = new BitmapFactory.Options();
			Resources res;

			if (mShowMenuButton) {
				opt.inScaled = false;
				res = context.getResources();
				mBitmap = BitmapFactory.decodeResource(res, R.drawable.menu, opt);
				mBitmap2 = BitmapFactory.decodeResource(res, R.drawable.menu2, opt);
				mRectSrc = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			}
		}

		public void uninit()
		{
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
			if (mBitmap2 != null) {
				mBitmap2.recycle();
				mBitmap2 = null;
			}
		}

		/**
		 * The raw action is compared without masking, so pointer-down, move and cancel events fall
		 * to the default and return false. A press vibrates and shows the pressed image; the
		 * release posts the message and restores the normal image.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			boolean ret = true;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				vibrate(mVibMillis);
				mPush = true;
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				mHandler.sendEmptyMessage(104);
				mPush = false;
				invalidate();
				break;
			default:
				ret = false;
				break;
			}
			return ret;
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			// Both images and a non-empty area are needed, which covers both a hidden button and
			// one whose images are not loaded.
			if (mBitmap == null || mBitmap2 == null || mRectSrc == null || mDrawDst == null || mRectSrc.isEmpty() || mDrawDst.isEmpty()) {
				return;
			}

			if (mAnimation) {
				canvas.drawBitmap(mPush ? mBitmap2 : mBitmap, mRectSrc,
					mDrawDst, mPaint);
			} else {
				canvas.drawBitmap(mBitmap, mRectSrc, mDrawDst, mPaint);
			}
		}
	}
}
