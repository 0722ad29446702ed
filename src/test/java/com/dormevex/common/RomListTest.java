/*
 * Tests run the ROM list activity on a temporary "roms" folder that setUp seeds with two valid ROM
 * headers and one headerless 192-byte file the search must skip. Helpers read the visible
 * AdapterView, list or grid, for its "Name" column, open a row's context menu and pick an item by
 * id, and create a ROM's data files at the paths SaveFileName gives, so each action is checked by
 * which files remain. Searches run on a worker whose progress dialog waitSearch watches before
 * results are read. After each test any ROM opened for play is closed, since the engine stays
 * loaded for the whole run.
 */
package com.dormevex.common;

import static com.dormevex.TestSupport.idle;
import static com.dormevex.TestSupport.startRomList;
import static com.dormevex.TestSupport.waitSearch;
import static com.dormevex.TestSupport.writeRom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dormevex.TestSupport;
import com.dormevex.engine.EmuEngine;
import com.dormevex.johngba.MainActivity;
import com.dormevex.johngba.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The ROM list (launcher): search, help, folder choice, grid view, ROM actions and the sync app's entries. */
@RunWith(RobolectricTestRunner.class)
public class RomListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The seeded folder, new for each test.
	 */
	private File mDir;

	@Before
	public void setUp() throws Exception {
		mDir = tmp.newFolder("roms");
		// Names differ in case so the order checks also cover case.
		writeRom(mDir, "beta.gba");
		writeRom(mDir, "Alpha.gba");
		writeFile(new File(mDir, "junk.gba")); // no GBA header: not a ROM
	}

	@After
	public void tearDown() {
		TestSupport.closeEngine();
	}

	@Test
	public void searchListsRomsSortedWithSectionIndexAndCancelKeepsList() throws Exception {
		RomListActivity list = startRomList(mDir).get();
		// Rows show the file name without its extension, sorted.
		assertEquals("[Alpha, beta]", names(list).toString());
		SectionIndexer index = (SectionIndexer) rows(list).getAdapter();
		// Sections are the rows' upper-cased first letters, and section 1 ("B") starts at row 1.
		assertEquals("[A, B]", java.util.Arrays.toString(index.getSections()));
		assertEquals(1, index.getPositionForSection(1));

		writeRom(mDir, "Gamma.gba");
		// The search menu scans the folder again, showing a progress dialog.
		shadowOf(list).clickMenuItem(R.id.menu_romlist_search);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitSearch();
		String msg = shadowOf(progress).getMessage().toString();
		// The finished dialog shows the count label followed by 3 and the location label followed
		// by the folder name "roms".
		assertTrue(msg, msg.contains(list.getString(R.string.msg_romlist_search_count) + "3"));
		assertTrue(msg, msg.contains(list.getString(R.string.msg_romlist_search_location) + "roms"));
		// The sort ignores case: plain string order would give [Alpha, Gamma, beta].
		assertEquals("[Alpha, beta, Gamma]", names(list).toString());

		writeRom(mDir, "Delta.gba");
		// Holding the main queue's lock holds the worker at its first message: cancel is pressed mid-search.
		synchronized (android.os.Looper.getMainLooper().getQueue()) {
			shadowOf(list).clickMenuItem(R.id.menu_romlist_search);
			((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
			idle(0);
		}
		idle(300); // the dialog is gone at once; the worker's finish comes after
		// Delta is missing: the cancelled search leaves the previous list in place.
		assertEquals("[Alpha, beta, Gamma]", names(list).toString());
	}

	@Test
	public void nothingFoundOffersHelpAndGamesDatabaseOpensStorePage() throws Exception {
		// An empty folder gives no rows, so the not-found dialog shows.
		RomListActivity list = startRomList(tmp.newFolder("empty")).get();
		AlertDialog notFound = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(list.getString(R.string.msg_rom_not_found), shadowOf(notFound).getMessage().toString());
		// Its negative button opens the help dialog, a different dialog from the first.
		notFound.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(notFound, help);
		assertEquals(list.getString(R.string.msg_rom_help),
				((TextView) help.findViewById(R.id.textView_help)).getText().toString());
		// The help dialog's neutral button opens the games database app's store page.
		help.getButton(Dialog.BUTTON_NEUTRAL).performClick();
		idle(0);
		Intent store = shadowOf(list).getNextStartedActivity();
		assertEquals("market://details?id=com.emugamesdb.app", store.getDataString());
	}

	@Test
	public void romDirBrowsesAndItsChoiceStartsNewSearch() throws Exception {
		File sub = new File(mDir, "sub");
		writeRom(sub, "Gamma.gba");
		ActivityController<RomListActivity> lc = startRomList(mDir);
		RomListActivity list = lc.get();
		shadowOf(list).clickMenuItem(R.id.menu_romlist_romdir);
		// The same request intent builds both folder pickers and is handed back with the result.
		Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
		RomDirActivity dirs = Robolectric.buildActivity(RomDirActivity.class, request).setup().get();
		ListView folders = (ListView) dirs.findViewById(R.id.listView_dir);
		TextView path = (TextView) dirs.findViewById(R.id.textView_path);
		assertEquals(1, folders.getAdapter().getCount()); // folders only
		// Clicking row 0 enters "sub", shown in the path; the back button goes up to the seeded
		// folder.
		folders.performItemClick(null, 0, 0);
		assertEquals(sub.getPath(), path.getText().toString());
		dirs.findViewById(R.id.buttonBack).performClick();
		assertEquals(mDir.getPath(), path.getText().toString());
		folders.performItemClick(null, 0, 0);
		// Select-here finishes with RESULT_OK and the current folder, "sub".
		dirs.findViewById(R.id.buttonSelectHere).performClick();
		assertTrue(dirs.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dirs).getResultCode());
		Intent result = shadowOf(dirs).getResultIntent();
		assertEquals(sub.getPath(), result.getStringExtra(RomDirActivity.INTENT_RESULT_PATH));

		// Returning the result starts a new search in "sub", which holds only Gamma.
		shadowOf(list).receiveResult(request, Activity.RESULT_OK, result);
		waitSearch();
		assertEquals("[Gamma]", names(list).toString());

		RomDirActivity dirs2 = Robolectric.buildActivity(RomDirActivity.class, request).setup().get();
		// The default button returns EmuEnvironment's default ROM folder.
		dirs2.findViewById(R.id.buttonDefault).performClick();
		assertEquals(EmuEnvironment.getDefaultRomDir(),
				shadowOf(dirs2).getResultIntent().getStringExtra(RomDirActivity.INTENT_RESULT_PATH));
	}

	@Test
	public void gridToggleIsRememberedAndRowsShowAutoStatePicture() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device, a missing file decodes to null
		// Alpha's auto-state picture, written only after the list has started.
		File jsa = new File(SaveFileName.getAutoSaveBitmapPath(new File(mDir, "Alpha.gba").getPath()));
		ActivityController<RomListActivity> lc = startRomList(mDir);
		jsa.getParentFile().mkdirs();
		// A 24 by 16 PNG written with the JVM's ImageIO.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(24, 16,
				java.awt.image.BufferedImage.TYPE_INT_RGB), "png", jsa);
		shadowOf(lc.get()).clickMenuItem(R.id.menu_romlist_show_grid);
		assertEquals(android.view.View.VISIBLE, lc.get().findViewById(R.id.gridView_rom).getVisibility());
		// Destroying the first activity means the second start only sees the grid choice through
		// what was stored.
		lc.pause().stop().destroy();

		RomListActivity list = startRomList(mDir).get();
		AdapterView<?> grid = (AdapterView<?>) list.findViewById(R.id.gridView_rom);
		assertEquals(android.view.View.VISIBLE, grid.getVisibility());
		// getView with no view to reuse builds fresh rows: position 0 is Alpha, 1 is beta.
		ImageView alpha = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.imageView_romitem_image);
		ImageView beta = (ImageView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.imageView_romitem_image);
		// Row pictures load off the main thread, so the idle lets them arrive.
		idle(200);
		Bitmap a = ((BitmapDrawable) alpha.getDrawable()).getBitmap();
		Bitmap b = ((BitmapDrawable) beta.getDrawable()).getBitmap();
		assertEquals(24, a.getWidth());
		assertEquals(16, a.getHeight());
		// beta has no picture, so it gets the square default whose width is
		// EmuEngine.getBitmapWidth(0).
		assertEquals(EmuEngine.getBitmapWidth(0), b.getWidth()); // the square default picture
		assertEquals(b.getWidth(), b.getHeight());
	}

	@Test
	public void renameRefusesBadNamesAndMovesDataFiles() throws Exception {
		RomListActivity list = startRomList(mDir).get();
		File rom = new File(mDir, "Alpha.gba");
		// Data files exist before the rename so their move can be checked.
		List<File> old = touch(dataFiles(rom.getPath()));
		AlertDialog dlg = act(list, "Alpha", R.id.menu_romlist_rename);
		EditText edit = (EditText) shadowOf(dlg).getView();
		assertEquals("Alpha", edit.getText().toString());
		// An empty name and names with ':' or '.' are refused and the dialog stays open; only the
		// last toast is checked.
		for (String bad : new String[] {"", "a:b", "a.b"}) {
			edit.setText(bad);
			dlg.getButton(Dialog.BUTTON_POSITIVE).performClick();
			assertTrue(bad, dlg.isShowing());
		}
		assertEquals(list.getString(R.string.msg_romlist_error_invalidchar), ShadowToast.getTextOfLatestToast());
		edit.setText("Zeta");
		dlg.getButton(Dialog.BUTTON_POSITIVE).performClick();
		assertFalse(dlg.isShowing());
		// The renamed row stays at position 0 instead of being sorted after beta.
		assertEquals("[Zeta, beta]", names(list).toString()); // renamed in place
		assertFalse(rom.exists());
		assertTrue(new File(mDir, "Zeta.gba").exists());
		// Every old data file is gone and each new path derived from Zeta.gba exists, so the files
		// moved with the ROM.
		for (File f : old) {
			assertFalse(f.getPath(), f.exists());
		}
		for (File f : dataFiles(new File(mDir, "Zeta.gba").getPath())) {
			assertTrue(f.getPath(), f.exists());
		}
	}

	@Test
	public void hideAndDeleteActions() throws Exception {
		RomListActivity list = startRomList(mDir).get();
		File rom = new File(mDir, "Alpha.gba");
		List<File> data = touch(dataFiles(rom.getPath())); // auto state, its picture, state, save, cheat
		// Hide drops beta from the list but leaves its file on disk.
		act(list, "beta", R.id.menu_romlist_hide);
		assertEquals("[Alpha]", names(list).toString());
		assertTrue(new File(mDir, "beta.gba").exists());

		int[] items = {R.id.menu_romlist_del_auto_state, R.id.menu_romlist_del_state,
				R.id.menu_romlist_del_save, R.id.menu_romlist_del_all_data};
		// After action i, data files at index gone[i] and above still exist and lower ones are
		// deleted; deletions add up, e.g. del_auto_state removes indices 0 and 1, del_state adds
		// 2, del_save adds 3, and del_all_data also removes the cheat at 4.
		int[] gone = {2, 3, 4, 5};
		for (int i = 0; i < items.length; i++) {
			act(list, "Alpha", items[i]).getButton(Dialog.BUTTON_POSITIVE).performClick();
			idle(0);
			for (int j = 0; j < data.size(); j++) {
				assertEquals(i + ":" + data.get(j), j >= gone[i], data.get(j).exists());
			}
		}
		// Deleting all removes the ROM file itself, leaving an empty list.
		act(list, "Alpha", R.id.menu_romlist_del_all).getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertFalse(rom.exists());
		assertEquals("[]", names(list).toString());
	}

	@Test
	public void syncAppAbsentOpensStorePageAndPresentDownloadsBeforePlay() throws Exception {
		writeRom(mDir, "Advance.Wars.gba"); // a dot in the name: the first row
		RomListActivity list = startRomList(mDir).get();
		// With the sync app absent, its menu entry opens the store page.
		shadowOf(list).clickMenuItem(R.id.menu_romlist_dbxsync);
		assertEquals("market://details?id=com.dormevex.dbxsync", shadowOf(list).getNextStartedActivity().getDataString());

		PackageInfo sync = new PackageInfo();
		sync.packageName = "com.dormevex.dbxsync";
		sync.applicationInfo = new android.content.pm.ApplicationInfo();
		sync.applicationInfo.packageName = sync.packageName;
		// Registering the package and its activity lets the package manager find the sync app.
		shadowOf(list.getPackageManager()).installPackage(sync);
		shadowOf(list.getPackageManager()).addActivityIfNotPresent(
				new ComponentName(sync.packageName, "com.dormevex.dbxsync.DbxDlUlActivity"));
		// With the sync app present, clicking a row starts a download instead of play.
		rows(list).performItemClick(null, 0, 0);
		Intent dl = shadowOf(list).getNextStartedActivity();
		// The extras carry the canonical ROM path, so the expected value is built the same way.
		String rom = new File(mDir, "Advance.Wars.gba").getCanonicalPath();
		assertEquals("com.dormevex.dbxsync.DbxDlUlActivity", dl.getComponent().getClassName());
		assertEquals(rom, dl.getStringExtra("RomPath"));
		// "Upload" false means a download.
		assertFalse(dl.getBooleanExtra("Upload", true));
		List<String> paths = dl.getStringArrayListExtra("PathList");
		for (File f : dataFiles(rom)) { // the auto-state picture as the play screen names it
			assertTrue(f.getPath() + " in " + paths, paths.contains(f.getPath()));
		}
		// peek leaves the queue untouched; nothing else was started.
		assertEquals(null, shadowOf(list).peekNextStartedActivity()); // no play before the download's result

		// The download's result with "RomPath" leads to the play screen, with the path in "Path".
		shadowOf(list).receiveResult(dl, Activity.RESULT_OK, new Intent().putExtra("RomPath", rom));
		Intent play = shadowOf(list).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(rom, play.getStringExtra("Path"));
	}

	/** Opens the row's context menu as a long press does and picks the item; gives the dialog it opens. */
	private static AlertDialog act(RomListActivity list, String name, int itemId) {
		// Reads listView_rom only, so this helper is used while the list, not the grid, shows.
		ListView lv = (ListView) list.findViewById(R.id.listView_rom);
		idle(0);
		// The child index is row position minus the first visible position; the assertion checks a
		// menu opened.
		assertTrue(lv.showContextMenuForChild(lv.getChildAt(names(list).indexOf(name) - lv.getFirstVisiblePosition())));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// The menu's adapter items are MenuItems, matched by id instead of position.
			if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
				items.performItemClick(null, i, i);
			}
		}
		idle(0);
		Dialog dlg = ShadowDialog.getLatestDialog();
		// Gives the dialog the action opened, or null when it opened none, as for hide.
		return dlg != menu && dlg.isShowing() ? (AlertDialog) dlg : null;
	}

	/** The ROM's data files where the app keeps them: auto state, its picture, state 0, save, cheat. */
	private static List<File> dataFiles(String romPath) throws Exception {
		List<File> files = new ArrayList<>();
		// Order matters: 0 auto state, 1 its picture, 2 state slot 0, 3 ".sav", 4 ".cht";
		// hideAndDeleteActions indexes by it.
		files.add(new File(SaveFileName.getAutoSaveStatePath(SaveFileName.getROMSaveBasePath(romPath, SaveFileName.DIR_AUTO_STATE))));
		files.add(new File(SaveFileName.getAutoSaveBitmapPath(romPath)));
		files.add(new File(SaveFileName.getSaveStatePath(SaveFileName.getROMSaveBasePath(romPath, SaveFileName.DIR_STATE), 0)));
		files.add(new File(SaveFileName.getROMSaveBasePath(romPath, SaveFileName.DIR_SAVE) + ".sav"));
		files.add(new File(SaveFileName.getROMSaveBasePath(romPath, SaveFileName.DIR_CHEAT) + ".cht"));
		return files;
	}

	private static List<File> touch(List<File> files) throws Exception {
		for (File f : files) {
			// Each kind of data file has its own folder, created before writing.
			f.getParentFile().mkdirs();
			writeFile(f);
		}
		return files;
	}

	private static void writeFile(File f) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			// 192 zero bytes, the same size as a header written by writeRom.
			out.write(new byte[192]);
		}
	}

	private static AdapterView<?> rows(RomListActivity list) {
		AdapterView<?> v = (AdapterView<?>) list.findViewById(R.id.listView_rom);
		// Whichever of list and grid is visible.
		return v.getVisibility() == android.view.View.VISIBLE ? v : (AdapterView<?>) list.findViewById(R.id.gridView_rom);
	}

	private static List<String> names(RomListActivity list) {
		List<String> names = new ArrayList<>();
		AdapterView<?> v = rows(list);
		// With no adapter set the result is an empty list.
		for (int i = 0; v.getAdapter() != null && i < v.getAdapter().getCount(); i++) {
			names.add((String) ((Map<?, ?>) v.getAdapter().getItem(i)).get("Name"));
		}
		return names;
	}
}
