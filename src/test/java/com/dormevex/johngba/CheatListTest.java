/*
 * Opens the cheat list from the intent the play screen sends, with play paused, and drives it
 * through its add dialog, row clicks, row context menu, help and back key. After the list is
 * confirmed and destroyed, the test reads the .cht XML at the intent's base path, then hands a
 * result back to the play screen and resumes it so the engine applies the cheats. The SRAM file
 * written on the next pause shows which cheats took effect. Every helper idles the looper through
 * TestSupport after its action, so dialogs, toasts and list updates are settled before the next
 * assertion.
 */
package com.dormevex.johngba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dormevex.TestSupport;
import com.dormevex.common.RomListActivity;
import com.dormevex.common.SaveFileName;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The cheat list as the play screen starts it, and its cheats in the engine when play resumes. */
@RunWith(RobolectricTestRunner.class)
public class CheatListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		// As an @After method this runs even when a test fails, so the engine is not left open for
		// the next test.
		TestSupport.closeEngine();
	}

	/** Fills the add (or edit) dialog and presses OK; returns the dialog. */
	private static AlertDialog enter(AlertDialog dlg, int type, String name, String code) {
		// A negative type leaves the spinner as it is, which lets a refused dialog be filled again
		// with the type it already has; the idle lets any queued selection handling run before the
		// fields are filled.
		if (type >= 0) {
			((Spinner) dlg.findViewById(R.id.spinnerType)).setSelection(type);
			TestSupport.idle(20);
		}
		((EditText) dlg.findViewById(R.id.editTextCheatName)).setText(name);
		((EditText) dlg.findViewById(R.id.editTextCheatCode)).setText(code);
		// OK is pressed on the dialog itself, so the activity decides whether it closes; a refused
		// code leaves it open and the returned dialog can be filled again.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(20);
		return dlg;
	}

	private static AlertDialog add(Activity list) {
		// The add dialog is taken to be the latest alert dialog the menu item opened.
		shadowOf(list).clickMenuItem(R.id.menu_cheatlist_add);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Long-presses a row and picks an item of its context menu. */
	private static void rowMenu(ListView rows, int row, int item) {
		// getChildAt counts attached children, which match adapter positions only while the list
		// is not scrolled; under Robolectric the context menu shows as an alert dialog, where item
		// 0 is edit and item 1 delete in this test.
		rows.getChildAt(row).showContextMenu();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		TestSupport.idle(20);
	}

	private static void backKey(Activity activity) {
		// Both down and up are sent, as a real key press would send them.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TestSupport.idle(20);
	}

	@Test
	public void cheatsAreEditedKeptAndWrittenIntoSram() throws Exception {
		File dir = tmp.newFolder("roms");
		TestSupport.writeRom(dir, "CtlCheats.gba");
		ActivityController<RomListActivity> romList = TestSupport.startRomList(dir);
		ActivityController<MainActivity> play = TestSupport.play(romList.get(), "CtlCheats");
		MainActivity game = play.get();
		shadowOf(game).clickMenuItem(R.id.menu_main_cheat);
		Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
		// The play screen is paused before the list is built, as Android would pause it when
		// another activity comes on top.
		play.pause();
		ActivityController<GbaCheatListActivity> controller = Robolectric.buildActivity(GbaCheatListActivity.class, request).setup();
		GbaCheatListActivity list = controller.get();
		ListView rows = (ListView) list.findViewById(R.id.listView_cheat);

		// A RAW code too short is refused and the dialog stays open for correction
		AlertDialog dlg = enter(add(list), GbaCheatListActivity.GBA_CHEAT_CODE_RAW, "Money", "0200001");
		assertEquals(list.getString(R.string.msg_error_invalid_cheat_code), ShadowToast.getTextOfLatestToast());
		assertTrue(dlg.isShowing());
		enter(dlg, -1, "Money", "02000010:AB");
		assertFalse(dlg.isShowing());
		// An UNKNOWN type is resolved from the code: sixteen hex digits come back upper-cased as a
		// GS code, which the edit dialog confirms below.
		enter(add(list), GbaCheatListActivity.GBA_CHEAT_CODE_UNKNOWN, "Auto", "0123456789abcdef");
		// The space separator is accepted and the row later shows the code with a colon.
		enter(add(list), GbaCheatListActivity.GBA_CHEAT_CODE_RAW, "Lives", "02000020 CD");
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals("Auto\n0123456789ABCDEF", rows.getAdapter().getItem(1).toString());	// detected as GS

		// A click on a row disables its cheat
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		assertFalse(rows.isItemChecked(2));

		// Edit opens with the row's name, code and type; delete removes the row, the marks follow their rows
		rowMenu(rows, 1, 0);
		dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("0123456789ABCDEF", ((EditText) dlg.findViewById(R.id.editTextCheatCode)).getText().toString());
		assertEquals(GbaCheatListActivity.GBA_CHEAT_CODE_GS, ((Spinner) dlg.findViewById(R.id.spinnerType)).getSelectedItemPosition());
		enter(dlg, GbaCheatListActivity.GBA_CHEAT_CODE_GS3, "Edited", "01234567 89ABCDEF");
		assertEquals("Edited\n01234567 89ABCDEF", rows.getAdapter().getItem(1).toString());
		// Deleting row 1 moves Lives up to row 1 with its unchecked mark, while Money keeps its
		// check at row 0.
		rowMenu(rows, 1, 1);
		assertEquals("Lives\n02000020:CD", rows.getAdapter().getItem(1).toString());
		assertTrue(rows.isItemChecked(0));
		assertFalse(rows.isItemChecked(1));

		shadowOf(list).clickMenuItem(R.id.menu_cheatlist_help);
		TextView help = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textView_help);
		assertEquals(list.getString(R.string.msg_cheat_help), help.getText().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Back asks first while a cheat is on
		backKey(list);
		dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.msg_cheat_confirm), shadowOf(dlg).getMessage().toString());
		assertFalse(list.isFinishing());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(20);
		assertTrue(list.isFinishing());
		// The lifecycle is run to its end before the file is read, so whatever the activity writes
		// on the way out is on disk.
		controller.pause().stop().destroy();
		String xml = new String(Files.readAllBytes(new File(request.getStringExtra("basepath") + ".cht").toPath()), "UTF-8");
		assertTrue(xml, xml.contains("<item code=\"02000010:AB\" name=\"Money\" />"));
		// The disabled cheat carries disabled="true"; the enabled one has no such attribute.
		assertTrue(xml, xml.contains("<item disabled=\"true\" code=\"02000020:CD\" name=\"Lives\" />"));

		// Back on the play screen the enabled RAW cheat writes its byte into SRAM, the disabled one does not
		shadowOf(game).receiveResult(request, Activity.RESULT_CANCELED, null);
		play.resume();
		TestSupport.idle(200);
		play.pause();
		byte[] sram = Files.readAllBytes(new File(SaveFileName.getCurrentROMSaveBasePath(SaveFileName.DIR_SAVE) + ".sav").toPath());
		// Code 02000010:AB lands at offset 0x10 and 02000020 would land at 0x20, so the offset is
		// the address minus 0x02000000 in both cases; the disabled Lives byte stays 0.
		assertEquals((byte) 0xAB, sram[0x10]);
		assertEquals(0, sram[0x20]);
	}
}
