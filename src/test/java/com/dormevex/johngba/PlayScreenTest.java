/*
 * Drives the play screen under Robolectric. Each test writes one ROM into a temporary folder,
 * opens it from the ROM list, then acts on the screen through keys, touches, menu items and
 * dialogs. Progress is read from the screen bitmap: frameOf finds a black column, and pausedFrame
 * first drops window focus so the frame holds still while it is read. Every controller started
 * goes into mStarted, and tearDown pauses, stops and destroys them newest first before closing the
 * engine. The state tests require a restored frame to be at or after the saved frame and before
 * the frame shown just before loading.
 */
package com.dormevex.johngba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.TestSupport;
import com.dormevex.common.EmuActivity;
import com.dormevex.common.EmuLayout;
import com.dormevex.common.EmuView;
import com.dormevex.common.RomListActivity;
import com.dormevex.common.SaveFileName;
import com.dormevex.common.StateListActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The play screen as the ROM list starts it: opening a ROM or a non-ROM, the licence dialog, the
 * engine's integrity notice and the in-game menu (states, quick save/load, reset, screenshot). The
 * licence dialog stays up behind the in-game menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayScreenTest {
	/**
	 * Gives each test fresh folders for ROMs and non-ROM files, removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Controllers in the order they were started, so that teardown also reaches screens a failed
	 * assertion left open.
	 */
	private final List<ActivityController<? extends Activity>> mStarted = new ArrayList<>();

	@After
	public void tearDown() {
		// Walks backwards so the play screen is destroyed before the ROM list that opened it.
		for (int i = mStarted.size() - 1; i >= 0; i--) {
			mStarted.get(i).pause().stop().destroy();
		}
		mStarted.clear();
		TestSupport.closeEngine();
	}

	/**
	 * Opens the ROM by its name without the extension; both controllers are recorded for teardown.
	 */
	private ActivityController<MainActivity> play() throws Exception {
		File dir = tmp.newFolder();
		TestSupport.writeRom(dir, "alpha.gba");
		ActivityController<RomListActivity> list = TestSupport.startRomList(dir);
		mStarted.add(list);
		ActivityController<MainActivity> play = TestSupport.play(list.get(), "alpha");
		mStarted.add(play);
		return play;
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(EmuActivity play, String name) throws Exception {
		java.lang.reflect.Field f = EmuActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(play);
	}

	private static Bitmap picture(EmuActivity play) throws Exception {
		return PlayScreenTest.<EmuView>field(play, "mView").createScreenBitmap();
	}

	/** The engine stand-in marks the frame count in its picture: a black column at x = frame % 240. */
	private static int frameOf(Bitmap bmp) {
		// Also checking row 100 means a lone black pixel is not taken for the column. For example,
		// frame 250 gives x = 10; -1 means no column was found.
		for (int x = 0; x < bmp.getWidth(); x++) {
			if (bmp.getPixel(x, 0) == Color.BLACK && bmp.getPixel(x, 100) == Color.BLACK) {
				return x;
			}
		}
		return -1;
	}

	/** The frame shown once the emulation thread has paused, as losing window focus pauses it. */
	private static int pausedFrame(ActivityController<MainActivity> c) throws Exception {
		// Focus stays lost afterwards, so tests that keep playing call windowFocusChanged(true)
		// again.
		c.windowFocusChanged(false);
		return frameOf(picture(c.get()));
	}

	@Test
	public void nonRomFileShowsErrorAndClosesPlayScreen() throws Exception {
		File notRom = tmp.newFile("notes.txt");
		// Starts the play screen directly with a Path extra, bypassing the ROM list.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("Path", notRom.getAbsolutePath())).setup();
		mStarted.add(c);
		assertEquals(c.get().getString(R.string.msg_error_open_file), ShadowToast.getTextOfLatestToast());
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void pictureDiffersWhileHardwareKeyHeld() throws Exception {
		MainActivity play = play().get();
		Bitmap free = picture(play);
		play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		// A frame must be drawn after the key event before the picture can show it.
		TestSupport.idle(100);
		Bitmap held = picture(play);
		play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
		TestSupport.idle(100);
		// The stand-in draws a box per held key along the bottom; A is the first.
		assertNotEquals(free.getPixel(10, 140), held.getPixel(10, 140));
		// Once A is released, the same pixel returns to its unpressed colour.
		assertEquals(free.getPixel(10, 140), picture(play).getPixel(10, 140));
	}

	@Test
	public void openingRomShowsIntegrityNotice() throws Exception {
		play();
		assertTrue(ShadowToast.showedToast("invalid apk (cracked apk?)\nThis app will stop after a minute."));
	}

	@Test
	public void licenceErrorDialogLaterOrPurchaseClosesPlayScreen() throws Exception {
		// Each pass opens its own play screen, and the tearDown call at the end of the pass clears
		// it for the next one.
		for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			MainActivity play = play().get();
			AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(play.getString(R.string.msg_license_error), shadowOf(dlg).getMessage().toString());
			assertEquals(play.getString(R.string.button_purchase), dlg.getButton(DialogInterface.BUTTON_POSITIVE).getText());
			assertEquals(play.getString(R.string.button_later), dlg.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
			dlg.getButton(button).performClick();
			TestSupport.idle(50);
			assertTrue(play.isFinishing());
			Intent next = shadowOf(play).getNextStartedActivity();
			boolean store = Intent.ACTION_VIEW.equals(next.getAction())
					&& Uri.parse("market://details?id=com.dormevex.johngba").equals(next.getData());
			// Only the purchase button opens the store page for this package; later just closes
			// the screen.
			assertEquals(button == DialogInterface.BUTTON_POSITIVE, store);
			tearDown();
		}
	}

	/**
	 * Opens the state list from the menu item with the intent the play screen sends (the play screen
	 * pauses under it), clicks the given slots, and hands the result back before the play screen
	 * resumes, as Android does.
	 */
	private StateListActivity pickState(ActivityController<MainActivity> c, int menuId, int... slots) {
		shadowOf(c.get()).clickMenuItem(menuId);
		// Keeps the exact intent sent with startActivityForResult so the result can be matched to
		// it.
		Intent intent = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		c.pause();
		ActivityController<StateListActivity> sc = Robolectric.buildActivity(StateListActivity.class, intent).setup();
		mStarted.add(sc);
		ListView list = (ListView) sc.get().findViewById(R.id.listView_state);
		// The list always offers ten slots, 0 to 9.
		assertEquals(10, list.getAdapter().getCount());
		for (int slot : slots) {
			// Clicks are applied in order. A click on an empty slot while loading leaves the list
			// open, so later slots in the same call still get clicked.
			list.performItemClick(null, slot, slot);
		}
		// Delivered while the play screen is still paused; the caller resumes it.
		shadowOf(c.get()).receiveResult(intent, shadowOf(sc.get()).getResultCode(), shadowOf(sc.get()).getResultIntent());
		return sc.get();
	}

	private static View slotRow(StateListActivity states, int slot) {
		ListView list = (ListView) states.findViewById(R.id.listView_state);
		// Builds a new row from the adapter, so it shows the adapter's current data rather than
		// the row on screen.
		return list.getAdapter().getView(slot, null, list);
	}

	private static String slotTime(StateListActivity states, int slot) {
		return ((TextView) slotRow(states, slot).findViewById(R.id.textView_state_time)).getText().toString();
	}

	@Test
	public void saveLoadAndDeleteStateThroughStateList() throws Exception {
		ActivityController<MainActivity> c = play();
		String empty = c.get().getString(R.string.title_state_empty);
		StateListActivity states = pickState(c, R.id.menu_main_save_state, 3);
		// Read while the play screen is still paused from opening the list, so it is the frame
		// just saved.
		int saved = frameOf(picture(c.get()));
		// The open list was filled before the save, so slot 3 still reads empty; the files prove
		// the save.
		assertEquals(empty, slotTime(states, 3));
		assertTrue(new File(SaveFileName.getCurrentSaveStatePath(3)).exists());
		assertTrue(new File(SaveFileName.getCurrentSaveStateBitmapPath(3)).exists());
		c.resume();
		// Lets frames run well past the saved one so a load can be told apart.
		TestSupport.idle(400);

		states = pickState(c, R.id.menu_main_load_state, 0);
		int before = frameOf(picture(c.get()));
		// Slot 0 was never saved, so clicking it leaves the list open.
		assertFalse("an empty slot is not loaded", states.isFinishing());
		assertNotEquals(empty, slotTime(states, 3));
		ImageView image = (ImageView) slotRow(states, 3).findViewById(R.id.imageView_state_image);
		// The saved picture, not a blank black one, fills the slot's image.
		assertNotEquals(Color.BLACK, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
		states = pickState(c, R.id.menu_main_load_state, 3);
		assertTrue(states.isFinishing());
		c.resume();
		TestSupport.idle(40);
		int after = pausedFrame(c);
		// For example, saved 5, before 30 and after 7 pass: the load went back, and at most a few
		// frames ran since.
		assertTrue(saved + " <= " + after + " < " + before, saved <= after && after < before);

		states = pickState(c, R.id.menu_main_load_state);
		ListView list = (ListView) states.findViewById(R.id.listView_state);
		// A long press on row 3 opens a context menu whose first entry is delete.
		list.showContextMenuForChild(list.getChildAt(3));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(R.id.menu_statelist_delete, ((android.view.MenuItem) menu.getListView().getAdapter().getItem(0)).getItemId());
		shadowOf(menu).clickOnItem(0);
		assertEquals(empty, slotTime(states, 3));
		assertFalse(new File(SaveFileName.getCurrentSaveStatePath(3)).exists());
		assertFalse(new File(SaveFileName.getCurrentSaveStateBitmapPath(3)).exists());
		// With its files gone, slot 3 behaves like an empty slot.
		list.performItemClick(null, 3, 3);
		assertFalse("a deleted slot is not loaded", states.isFinishing());
	}

	/** A finger down and up on a virtual pad item, as the screen receives it. */
	private static void touch(EmuActivity play, int item) throws Exception {
		// Touches the centre of the item's rectangle, with up 50 ms after down.
		Rect r = PlayScreenTest.<EmuLayout>field(play, "mLayout").getItemRect(item);
		long t = SystemClock.uptimeMillis();
		play.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		play.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
	}

	@Test
	public void quickSaveAndQuickLoadFromVirtualPad() throws Exception {
		ActivityController<MainActivity> c = play();
		int saved = pausedFrame(c);
		c.windowFocusChanged(true);
		// Pad item 10 writes quick-save slot 0 and item 11 loads it, as the file checks and frame
		// comparison show.
		touch(c.get(), 10);
		TestSupport.idle(400);
		assertTrue(new File(SaveFileName.getCurrentSaveStatePath(0)).exists());
		assertTrue(new File(SaveFileName.getCurrentSaveStateBitmapPath(0)).exists());
		int before = pausedFrame(c);
		c.windowFocusChanged(true);
		touch(c.get(), 11);
		TestSupport.idle(40);
		int after = pausedFrame(c);
		assertTrue(saved + " <= " + after + " < " + before, saved <= after && after < before);
	}

	@Test
	public void resetRestartsFrameCount() throws Exception {
		ActivityController<MainActivity> c = play();
		TestSupport.idle(200);
		int before = pausedFrame(c);
		shadowOf(c.get()).clickMenuItem(R.id.menu_main_reset);
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(c.get().getString(R.string.msg_reset), shadowOf(dlg).getMessage().toString());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Focus comes back after the dialog, so emulation runs from the reset.
		c.windowFocusChanged(true);
		TestSupport.idle(40);
		int after = pausedFrame(c);
		// Requiring after >= 0 makes sure a column was found, not just that -1 is smaller.
		assertTrue(after + " < " + before, after >= 0 && after < before);
	}

	@Test
	public void screenshotsAreNumberedPngs() throws Exception {
		MainActivity play = play().get();
		shadowOf(play).clickMenuItem(R.id.menu_main_screenshot);
		shadowOf(play).clickMenuItem(R.id.menu_main_screenshot);
		// Screenshots go to a screenshot folder on external storage, named after the ROM with a
		// count from 1.
		File dir = new File(Environment.getExternalStorageDirectory(), "screenshot");
		for (String name : new String[] {"alpha-1.png", "alpha-2.png"}) {
			Bitmap shot = android.graphics.BitmapFactory.decodeFile(new File(dir, name).getPath());
			// Each file decodes to the full 240-pixel screen width.
			assertEquals(name, 240, shot.getWidth());
		}
		// The toast names only the latest file.
		assertEquals(play.getString(R.string.msg_format_save_screenshot, "alpha-2.png"), ShadowToast.getTextOfLatestToast());
	}
}
