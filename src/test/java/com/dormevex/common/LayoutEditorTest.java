/*
 * Tests open the virtual pad layout editor from preference rows, change it with synthetic touches
 * and popup menu picks, and check what each orientation saves and what the play screen then loads.
 * With the permanent menu key turned off in setUp, back opens the editor's PopupMenu, which menu
 * and pick work through; choose clicks a row of the latest AlertDialog. Item rectangles come from
 * the private mLayout field by reflection, and open draws the pad once so the layout is sized
 * before any rectangle is read. A layout saved in one editor is what later editors and the play
 * screen read within the same test.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.dormevex.TestSupport;
import com.dormevex.johngba.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.lang.reflect.Field;
import java.time.Duration;

/** The layout editor (EditLayoutActivity) as Preferences opens it, and the play screen using what it saved. */
@RunWith(RobolectricTestRunner.class)
public class LayoutEditorTest {
	/**
	 * Item indices into EmuLayout, used with getItemRect and isItemEnabled.
	 */
	private static final int A = EmuLayout.INDEX_BUTTON_A, B = EmuLayout.INDEX_BUTTON_B, QUICK_SAVE = EmuLayout.INDEX_QUICK_SAVE;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A phone without a menu key: the editor's menu is its popup. */
	@Before
	public void setUp() {
		// Without a permanent menu key the editor's menu is a popup, which the helpers below rely
		// on.
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
	}

	@After
	public void tearDown() {
		// Set back to true after each test, and any ROM the play screen opened is closed.
		ShadowViewConfiguration.setHasPermanentMenuKey(true);
		TestSupport.closeEngine();
	}

	/**
	 * Clicks the preference and starts the editor from the intent it sends. Robolectric draws
	 * nothing, so the pad is drawn once as the screen would: the first draw sizes the layout.
	 */
	private static EditLayoutActivity open(EmuPrefActivity prefs, int key) {
		Preference pref = prefs.findPreference(prefs.getString(key));
		// Calls the preference's click listener directly instead of tapping a row; the listener
		// starts the editor, whose intent is read next.
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		EditLayoutActivity editor = Robolectric.buildActivity(EditLayoutActivity.class,
				shadowOf(prefs).getNextStartedActivity()).setup().get();
		View view = pad(editor);
		// The view must already have a non-zero size from setup's layout, as createBitmap rejects
		// a zero width or height.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		return editor;
	}

	private static View pad(EditLayoutActivity editor) {
		// The pad view is the frame's first child.
		return ((FrameLayout) editor.findViewById(R.id.FrameLayout_main)).getChildAt(0);
	}

	private static EmuLayout layout(Object activity, Class<?> type) throws Exception {
		// getDeclaredField looks only at the given class, so the caller names where mLayout is
		// declared: EditLayoutActivity or EmuActivity.
		Field field = type.getDeclaredField("mLayout");
		field.setAccessible(true);
		return (EmuLayout) field.get(activity);
	}

	private static Rect rect(EditLayoutActivity editor, int item) throws Exception {
		// The copy keeps the value fixed for later comparisons even if the layout updates its own
		// rectangle.
		return new Rect(layout(editor, EditLayoutActivity.class).getItemRect(item));
	}

	private static void touch(View view, int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// Meta state 0; the event is recycled once dispatched.
		MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void drag(EditLayoutActivity editor, int item, int dx, int dy) throws Exception {
		Rect rc = rect(editor, item);
		touch(pad(editor), MotionEvent.ACTION_DOWN, rc.centerX(), rc.centerY());
		// Moves halfway before lifting at the full offset; for dx -64 and dy -80 the moves go
		// center, then center -32/-40, then center -64/-80 (integer halves).
		touch(pad(editor), MotionEvent.ACTION_MOVE, rc.centerX() + dx / 2, rc.centerY() + dy / 2);
		touch(pad(editor), MotionEvent.ACTION_UP, rc.centerX() + dx, rc.centerY() + dy);
	}

	/** Back opens the editor's popup menu (no menu key); returns the item with the given id. */
	private static MenuItem menu(EditLayoutActivity editor, int id) {
		// Back opens the popup, which Robolectric records as the latest popup menu.
		editor.onBackPressed();
		return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id);
	}

	private static void pick(EditLayoutActivity editor, int id) {
		MenuItem item = menu(editor, id);
		// Invokes the popup's listener with the item, as a tap on it would.
		shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(item);
	}

	private static void choose(int index) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks list row index of the latest AlertDialog, such as a size in the size menu.
		dialog.getListView().performItemClick(null, index, index);
		TestSupport.idle(0);
	}

	@Test
	public void editSaveReopenCancelPerOrientation() throws Exception {
		EmuPrefActivity prefs = Robolectric.buildActivity(EmuPrefActivity.class).setup().get();
		EditLayoutActivity editor = open(prefs, R.string.pref_key_input_edit_layout_portrait);
		// The default A rectangle is kept to check the saved offset later.
		Rect defaultA = rect(editor, A);

		// Drag A, long-press B for the size menu (largest), switch quick save off, save.
		drag(editor, A, -64, -80);
		Rect b = rect(editor, B);
		// The long-press timeout, in milliseconds.
		int longPress = ViewConfiguration.getLongPressTimeout();
		// A quick tap's timer does not open the menu early for the next press.
		touch(pad(editor), MotionEvent.ACTION_DOWN, b.centerX(), b.centerY());
		touch(pad(editor), MotionEvent.ACTION_UP, b.centerX(), b.centerY());
		// Half a timeout after the quick tap, the second press begins.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress / 2));
		touch(pad(editor), MotionEvent.ACTION_DOWN, b.centerX(), b.centerY());
		// By now longPress + 50 ms have passed since the tap's down, so a timer left by the tap
		// would have fired; no dialog may show yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress / 2 + 50));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The second press is now held longPress + 50 ms in all, so its size menu opens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress / 2));
		// Row 4 is the largest size, making B 96 wide here; after a reset, row 0 gives 48.
		choose(4);
		// The finger lifts after the menu closed, ending the press.
		touch(pad(editor), MotionEvent.ACTION_UP, b.centerX(), b.centerY());
		assertEquals(96, rect(editor, B).width());
		// Quick save starts checked; the pick below toggles it off.
		assertTrue(menu(editor, R.id.menu_editlayout_qsave_enabled).isChecked());
		pick(editor, R.id.menu_editlayout_qsave_enabled);
		Rect savedA = rect(editor, A);
		// A moved by exactly the drag's offset, (-64, -80), with its size unchanged.
		assertEquals(new Rect(defaultA.left - 64, defaultA.top - 80, defaultA.right - 64, defaultA.bottom - 80), savedA);
		pick(editor, R.id.menu_editlayout_save);
		// Save finishes the editor.
		assertTrue(editor.isFinishing());

		// Landscape keeps its own layout: defaults, quick save on; its change is saved apart.
		// Robolectric only records setRequestedOrientation: the system's rotation is given here.
		RuntimeEnvironment.setQualifiers("+land");
		editor = open(prefs, R.string.pref_key_input_edit_layout_landscape);
		// The pad is wider than tall, confirming landscape.
		assertTrue(pad(editor).getWidth() > pad(editor).getHeight());
		assertTrue(menu(editor, R.id.menu_editlayout_qsave_enabled).isChecked());
		// Landscape still has its default B width, 72, untouched by portrait's 96.
		assertEquals(72, rect(editor, B).width());
		// This change is saved under landscape only; portrait below still reopens with its own
		// saved A.
		drag(editor, A, -80, 0);
		pick(editor, R.id.menu_editlayout_save);

		// Portrait reopens as saved; reset to a size and cancel leaves it saved.
		RuntimeEnvironment.setQualifiers("+port");
		// Two passes: the second proves the first pass's reset and cancel left the saved portrait
		// layout intact.
		for (int i = 0; i < 2; i++) {
			editor = open(prefs, R.string.pref_key_input_edit_layout_portrait);
			assertEquals(savedA, rect(editor, A));
			assertEquals(96, rect(editor, B).width());
			assertFalse(menu(editor, R.id.menu_editlayout_qsave_enabled).isChecked());
			// Reset asks for confirmation and then a size; choose(0) takes the smallest, and quick
			// save comes back on.
			pick(editor, R.id.menu_editlayout_reset);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			TestSupport.idle(0);
			choose(0);
			assertTrue(menu(editor, R.id.menu_editlayout_qsave_enabled).isChecked());
			assertEquals(48, rect(editor, B).width());
			// Cancel finishes without saving.
			pick(editor, R.id.menu_editlayout_cancel);
			assertTrue(editor.isFinishing());
		}
	}

	@Test
	public void playScreenUsesTheSavedLayout() throws Exception {
		EmuPrefActivity prefs = Robolectric.buildActivity(EmuPrefActivity.class).setup().get();
		// Saves a portrait layout with A moved and quick save off, for the play screen to load.
		EditLayoutActivity editor = open(prefs, R.string.pref_key_input_edit_layout_portrait);
		drag(editor, A, -64, -80);
		pick(editor, R.id.menu_editlayout_qsave_enabled);
		Rect savedA = rect(editor, A);
		pick(editor, R.id.menu_editlayout_save);

		TestSupport.writeRom(tmp.getRoot(), "layout.gba");
		// The ROM list starts on the folder, its "layout" row starts the play screen, and that
		// screen's mLayout is read from EmuActivity.
		EmuLayout play = layout(TestSupport.play(TestSupport.startRomList(tmp.getRoot()).get(), "layout").get(), EmuActivity.class);
		assertEquals(savedA, play.getItemRect(A));
		// Quick save is disabled on the play screen as saved in the editor.
		assertFalse(play.isItemEnabled(QUICK_SAVE));
	}
}
