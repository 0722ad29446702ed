package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dormevex.TestSupport;
import com.dormevex.johngba.EmuDef;
import com.dormevex.johngba.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Save data management from the ROM list's menu: the folder switch with its copy, copy both ways, help. */
@RunWith(RobolectricTestRunner.class)
public class SaveDataTest {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private final Context mApp = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		TestSupport.closeEngine();
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
	}

	/** Ticks the copy dialog's options as given, presses OK and waits for the progress to close. */
	private static void copy(AlertDialog dlg, boolean overwrite, boolean deleteSrc) {
		CheckBox over = (CheckBox) dlg.findViewById(R.id.checkBox_overwrite_dst);
		CheckBox delete = (CheckBox) dlg.findViewById(R.id.checkBox_delete_src);
		assertFalse(over.isChecked() || delete.isChecked());
		if (overwrite) {
			over.performClick();
		}
		if (deleteSrc) {
			delete.performClick();
		}
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle(0);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, progress.getMax());
		TestSupport.waitSearch();
		assertFalse(progress.isShowing());
	}

	@Test
	public void saveFolderSwitchOffersCopyAndDataMovesBothWays() throws Exception {
		File dir = mTmp.getRoot();
		File rom = TestSupport.writeRom(dir, "game.gba");
		write(new File(dir, "game.sav"), "sram");
		write(new File(dir, "game.jg1"), "state");
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("SaveFileName_RedirectDir", false).commit();
		RomListActivity list = TestSupport.startRomList(dir).get();
		shadowOf(list).clickMenuItem(R.id.menu_romlist_manage_save_data);
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		SaveDataManageActivity manage = Robolectric.buildActivity(SaveDataManageActivity.class, intent).setup().get();
		ListView rows = (ListView) manage.findViewById(R.id.listView_save_data);

		// Beside the ROM -> the app's folders, moving (delete source): .sav and states land in EmuDef's folders.
		rows.performItemClick(null, 0, 0);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(0, choice.getListView().getCheckedItemPosition());
		shadowOf(choice).clickOnItem(1);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.msg_copy_data_to_john_dir), shadowOf(dlg).getMessage().toString());
		copy(dlg, false, true);
		// The app's folders are fixed when SaveFileName is first loaded, in the run's first test.
		File save = new File(SaveFileName.getDir(SaveFileName.DIR_SAVE), "game.sav");
		File state = new File(SaveFileName.getDir(SaveFileName.DIR_STATE), "game.jg1");
		assertTrue(save.getPath().endsWith(EmuDef.SAVE_PATH + "game.sav"));
		assertTrue(state.getPath().endsWith(EmuDef.STATE_PATH + "game.jg1"));
		assertTrue(SaveFileName.isRedirectDir());
		assertEquals(save.getPath(), SaveFileName.getROMSaveBasePath(rom.getPath(), SaveFileName.DIR_SAVE) + ".sav");
		assertEquals("sram", read(save));
		assertEquals("state", read(state));
		assertFalse(new File(dir, "game.sav").exists() || new File(dir, "game.jg1").exists());

		// Back beside the ROM: the copy is offered with the notice; a plain copy keeps the source and
		// leaves an existing destination alone.
		write(new File(dir, "game.jg1"), "old");
		rows.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertFalse(SaveFileName.isRedirectDir());
		assertEquals(mApp.getString(R.string.msg_kitkat_notice),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		dlg = (AlertDialog) shown.get(shown.size() - 2);
		assertEquals(mApp.getString(R.string.msg_copy_data_from_john_dir), shadowOf(dlg).getMessage().toString());
		copy(dlg, false, false);
		assertEquals("sram", read(new File(dir, "game.sav")));
		assertTrue(save.exists() && state.exists());
		assertEquals("old", read(new File(dir, "game.jg1")));

		// A move with overwrite off keeps the existing destination and removes only the source.
		rows.performItemClick(null, 2, 2);
		copy(ShadowAlertDialog.getLatestAlertDialog(), false, true);
		assertEquals("old", read(new File(dir, "game.jg1")));
		assertFalse(state.exists());

		// The list's "copy from the app's folders" with overwrite replaces it, a move too.
		write(state, "state");
		rows.performItemClick(null, 2, 2);
		copy(ShadowAlertDialog.getLatestAlertDialog(), true, true);
		assertEquals("state", read(new File(dir, "game.jg1")));
		assertFalse(state.exists());

		// Help row: the notice.
		assertEquals(mApp.getString(R.string.title_save_data_help_for_kitkat), ((java.util.Map<?, ?>) rows.getAdapter().getItem(3)).get("Title"));
		rows.performItemClick(null, 3, 3);
		assertEquals(mApp.getString(R.string.msg_kitkat_notice),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
