/*
 * Starts a fresh play screen from the ROM list in each test and works its in-game controls the way
 * a user would: menu dialogs, taps on the virtual pad's layout items, gamepad keys and the back
 * key. Private fields of the activity (view, layout, frame-skip helper, key pad) are reached by
 * reflection, and pressed keys are read from them as bit masks. Touches are sent to the activity
 * window at the centre of an item's layout rectangle, so each pad assertion depends on the layout
 * that EmuLayout gives the item. The exit test also follows the result back to the ROM list, where
 * the grid shows the auto-save picture.
 */
package com.dormevex.johngba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.dormevex.TestSupport;
import com.dormevex.common.EmuKeyPad;
import com.dormevex.common.EmuLayout;
import com.dormevex.common.EmuPreferences;
import com.dormevex.common.EmuView;
import com.dormevex.common.FrameSkipHelper;
import com.dormevex.common.RomListActivity;
import com.dormevex.common.SaveFileName;
import com.dormevex.engine.EmuEngine;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.io.File;

/** In-game controls of the play screen, started from the ROM list as a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class GameControlsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * These three are null until play() is called, so every test calls it before any other helper.
	 */
	private ActivityController<RomListActivity> mList;
	private ActivityController<MainActivity> mPlay;
	private MainActivity mActivity;

	@After
	public void tearDown() {
		TestSupport.closeEngine();
	}

	/** Plays its own ROM: states and pictures are kept by ROM name across the run. */
	private void play(String name) throws Exception {
		// newFolder fails when the folder already exists, so play() can run only once per test.
		File dir = tmp.newFolder("roms");
		TestSupport.writeRom(dir, name + ".gba");
		mList = TestSupport.startRomList(dir);
		mPlay = TestSupport.play(mList.get(), name);
		mActivity = mPlay.get();
	}

	private Object field(String name) throws Exception {
		Class<?> c = mActivity.getClass();
		// Walks up from the runtime class until a class declares the name; if none does,
		// getSuperclass() reaches null and the next lookup throws NullPointerException.
		while (true) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				// Lets private fields be read.
				f.setAccessible(true);
				return f.get(mActivity);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
	}

	private EmuView view() throws Exception {
		return (EmuView) field("mView");
	}

	private Rect rect(int item) throws Exception {
		return ((EmuLayout) field("mLayout")).getItemRect(item);
	}

	/** A finger on the play screen's window, at x, y. */
	private void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// Down and event time are the same instant and metaState is 0; the event is recycled once
		// dispatched.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		mActivity.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Presses the layout item's centre, returns the pad's keys while held, then lifts. */
	private int press(int item) throws Exception {
		Rect r = rect(item);
		touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		// The keys are read while the finger is still down; after the lift the pad reports them
		// released.
		int keys = view().getKeyState();
		touch(MotionEvent.ACTION_UP, r.centerX(), r.centerY());
		TestSupport.idle(20);
		return keys;
	}

	private AlertDialog menuDialog(int id) {
		shadowOf(mActivity).clickMenuItem(id);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void speedIsChosenAndFastForwardTogglesToIt() throws Exception {
		play("CtlSpeed");
		FrameSkipHelper frameSkip = (FrameSkipHelper) field("mFrameSkipHelper");
		// In this menu item 4 is 4x and item 2 normal speed; the chosen fast-forward speed is also
		// stored in the preferences.
		shadowOf(menuDialog(R.id.menu_main_fastforward)).clickOnItem(4);	// 4x
		assertEquals(4.0f, frameSkip.getSpeed(), 0);
		assertEquals(4.0f, EmuPreferences.getFloat(mActivity, R.string.pref_key_other_ff_speed2, 0), 0);
		// The pad's fast forward button (handler code 103) goes to normal speed and back to 4x
		press(EmuLayout.INDEX_FAST_FORWARD);
		assertEquals(1.0f, frameSkip.getSpeed(), 0);
		press(EmuLayout.INDEX_FAST_FORWARD);
		assertEquals(4.0f, frameSkip.getSpeed(), 0);
		// Choosing normal speed keeps the remembered fast-forward speed
		shadowOf(menuDialog(R.id.menu_main_fastforward)).clickOnItem(2);
		assertEquals(1.0f, frameSkip.getSpeed(), 0);
		assertEquals(4.0f, EmuPreferences.getFloat(mActivity, R.string.pref_key_other_ff_speed2, 0), 0);
	}

	@Test
	public void controllerDialogSetsTurboToggleLRAndHidesPad() throws Exception {
		play("CtlController");
		AlertDialog dlg = menuDialog(R.id.menu_main_controller);
		// With focus gone no frame reads the keys, so the test's own getKeyState calls are the
		// only reads and the turbo alternation follows them one by one.
		mPlay.windowFocusChanged(false);	// the dialog has the focus: no frames read the keys
		EmuView view = view();
		Rect ab = rect(EmuLayout.INDEX_BUTTON_AB);
		// With A and B held, two reads in a row differ only in A (their XOR is A) and both hold B
		// (their AND is B).
		shadowOf(dlg).clickOnItem(1);	// turbo A: held A+B gives B with A on every other frame
		touch(MotionEvent.ACTION_DOWN, ab.centerX(), ab.centerY());
		int first = view.getKeyState();
		int second = view.getKeyState();
		assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_A, first ^ second);
		assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_B, first & second);
		shadowOf(dlg).clickOnItem(2);	// turbo B as well
		// With turbo on both buttons, A and B both flip between two reads in a row.
		assertEquals(3, view.getKeyState() ^ view.getKeyState());
		touch(MotionEvent.ACTION_UP, ab.centerX(), ab.centerY());
		// Toggle L/R: L stays held after the finger lifts, until pressed again
		assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_L, press(EmuLayout.INDEX_BUTTON_L));
		assertEquals(0, view.getKeyState());
		// Item 3 turns toggle L/R on: the first press latches L, the second releases it.
		shadowOf(dlg).clickOnItem(3);
		press(EmuLayout.INDEX_BUTTON_L);
		assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_L, view.getKeyState());
		press(EmuLayout.INDEX_BUTTON_L);
		assertEquals(0, view.getKeyState());
		// a gamepad's A key as well (a gamepad in use also hides the pad)
		EmuKeyPad keyPad = (EmuKeyPad) field("mKeyPad");
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		// Turbo A applies to the gamepad too: two reads differ by A while the key is down, and
		// both are clear after it comes up.
		assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_A, keyPad.getKeyState() ^ keyPad.getKeyState());
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
		assertEquals(0, keyPad.getKeyState() | keyPad.getKeyState());
		// Hide pad
		shadowOf(dlg).clickOnItem(0);
		assertFalse(view.isVirtualPadEnabled());
		assertEquals(0, press(EmuLayout.INDEX_BUTTON_A));
	}

	@Test
	public void virtualPadButtonsVibrationAndMenuButton() throws Exception {
		// Set before play() so the pad is built with its menu button.
		ShadowViewConfiguration.setHasPermanentMenuKey(false);	// the pad shows its menu button
		Context app = RuntimeEnvironment.getApplication();
		// Length 0 is stored before play() so the first press does not vibrate.
		EmuPreferences.setInt(app, R.string.pref_key_input_vpad_vibrate_length, 0);
		play("CtlPad");
		Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_A, press(EmuLayout.INDEX_BUTTON_A));
		assertFalse(shadowOf(vibrator).isVibrating());
		assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_B, press(EmuLayout.INDEX_BUTTON_B));
		assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_START, press(EmuLayout.INDEX_BUTTON_START));
		assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_SELECT, press(EmuLayout.INDEX_BUTTON_SELECT));
		assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_L, press(EmuLayout.INDEX_BUTTON_L));
		assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_R, press(EmuLayout.INDEX_BUTTON_R));
		assertEquals(0, view().getKeyState());
		Rect pad = rect(EmuLayout.INDEX_BUTTON_DPAD);
		// A tap in the top sixth of the pad gives up; sliding to the lower-right sixth without
		// lifting gives down and right together.
		touch(MotionEvent.ACTION_DOWN, pad.centerX(), pad.top + pad.height() / 6);
		assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_UP, view().getKeyState());
		touch(MotionEvent.ACTION_MOVE, pad.right - pad.width() / 6, pad.bottom - pad.height() / 6);
		assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_DOWN | EmuEngine.EMU_PAD1_BUTTON_PRESS_RIGHT, view().getKeyState());
		touch(MotionEvent.ACTION_UP, pad.centerX(), pad.centerY());

		// A vibration length set in the preferences applies when play resumes
		EmuPreferences.setInt(app, R.string.pref_key_input_vpad_vibrate_length, 3);
		// The preference is reread on resume: length 3 gives a 60 ms vibration on the next press.
		mPlay.pause().resume();
		TestSupport.idle(100);
		press(EmuLayout.INDEX_BUTTON_A);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(60, shadowOf(vibrator).getMilliseconds());

		// Quick load with nothing saved fails; quick save writes slot 0, which then loads
		String slot = mActivity.getString(R.string.title_state_slot1);
		press(EmuLayout.INDEX_QUICK_LOAD);
		assertEquals(mActivity.getString(R.string.msg_format_state_load_error, slot), ShadowToast.getTextOfLatestToast());
		press(EmuLayout.INDEX_QUICK_SAVE);
		assertTrue(new File(SaveFileName.getCurrentSaveStatePath(0)).exists());
		assertEquals(mActivity.getString(R.string.msg_format_state_save, slot), ShadowToast.getTextOfLatestToast());
		// A successful load shows no toast, so the count stays the same.
		int toasts = ShadowToast.shownToastCount();
		press(EmuLayout.INDEX_QUICK_LOAD);
		assertEquals(toasts, ShadowToast.shownToastCount());

		// The on-screen menu button opens the main menu as a popup
		Rect menu = rect(EmuLayout.INDEX_BUTTON_MENU);
		// Down and up on the menu button, then an idle so the popup is posted and shown.
		touch(MotionEvent.ACTION_DOWN, menu.centerX(), menu.centerY());
		touch(MotionEvent.ACTION_UP, menu.centerX(), menu.centerY());
		TestSupport.idle(50);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(shadowOf(popup).isShowing());
		assertNotNull(popup.getMenu().findItem(R.id.menu_main_save_state));
		assertNotNull(popup.getMenu().findItem(R.id.menu_main_cheat));
	}

	@Test
	public void exitSavesAutoStateAndListShowsItsPicture() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false);	// a missing picture decodes to null, as on a phone
		// The grid view is turned on before play() so the ROM list is built with it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("RomList_ShowGrid", true).commit();
		play("CtlExit");
		GridView grid = (GridView) mList.get().findViewById(R.id.gridView_rom);
		ImageView image = (ImageView) grid.getChildAt(0).findViewById(R.id.imageView_romitem_image);
		// Before any exit the row shows the default picture, 240 pixels high.
		assertEquals(240, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());	// default
		String romPath = new File(tmp.getRoot(), "roms/CtlExit.gba").getAbsolutePath();
		// Both paths are taken while this ROM is current, before the play screen finishes.
		String autoState = SaveFileName.getCurrentAutoSaveStatePath();
		String picture = SaveFileName.getCurrentAutoSaveBitmapPath();

		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mActivity.getString(R.string.msg_exit), shadowOf(dlg).getMessage().toString());
		assertFalse(mActivity.isFinishing());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(20);
		assertTrue(mActivity.isFinishing());
		// Running the lifecycle to destroy lets the exit finish, after which the auto-save state
		// and its picture exist.
		mPlay.pause().stop().destroy();
		assertTrue(new File(autoState).exists());
		assertTrue(new File(picture).exists());

		Intent result = shadowOf(mActivity).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
		assertEquals(romPath, result.getStringExtra("Path"));
		// The play screen's own result, with the ROM path in "Path", is handed to the list, which
		// then refreshes that row.
		shadowOf(mList.get()).receiveResult(mActivity.getIntent(), Activity.RESULT_OK, result);
		TestSupport.idle(100);
		image = (ImageView) grid.getChildAt(0).findViewById(R.id.imageView_romitem_image);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// The row now shows the saved picture, 160 pixels high; decoding it as RGB_565 matters
		// because sameAs also compares the bitmap config.
		assertEquals(160, shown.getHeight());
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		assertTrue(BitmapFactory.decodeFile(picture, opts).sameAs(shown));
	}
}
