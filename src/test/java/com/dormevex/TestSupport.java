package com.dormevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dormevex.common.RomListActivity;
import com.dormevex.engine.EmuEngine;
import com.dormevex.johngba.MainActivity;
import com.dormevex.johngba.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Shared steps of the tests: ROM files, the ROM list as the launcher starts it, the play screen as the list starts it. */
public final class TestSupport {
	private TestSupport() {
	}

	/** A 192-byte GBA header: title from the name, the fixed value 0x96 at 0xB2. */
	public static File writeRom(File dir, String fileName) throws IOException {
		dir.mkdirs();
		byte[] header = new byte[192];
		byte[] title = fileName.getBytes("US-ASCII");
		System.arraycopy(title, 0, header, 0xA0, Math.min(12, title.length));
		header[0xB2] = (byte) 0x96;
		File file = new File(dir, fileName);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(header);
		}
		return file;
	}

	/** Runs the main looper for a while, letting worker threads post to it. */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles until the search's progress dialog has closed. */
	public static void waitSearch() {
		for (int i = 0; i < 500; i++) {
			Dialog dlg = ShadowDialog.getLatestDialog();
			if (!(dlg instanceof ProgressDialog) || !dlg.isShowing()) {
				break;
			}
			idle(20);
		}
	}

	/** Starts the ROM list on the given folder and waits for its first search. */
	public static ActivityController<RomListActivity> startRomList(File romDir) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("RomList_RomRootDir", romDir.getAbsolutePath()).commit();
		ActivityController<RomListActivity> controller = Robolectric.buildActivity(RomListActivity.class).setup();
		waitSearch();
		return controller;
	}

	/** Clicks the list row whose name is given and starts the play screen from the intent the list sent. */
	public static ActivityController<MainActivity> play(RomListActivity list, String romName) {
		ListView view = (ListView) list.findViewById(R.id.listView_rom);
		AdapterView<?> rows = view.getVisibility() == android.view.View.VISIBLE
				? view : (AdapterView<?>) list.findViewById(R.id.gridView_rom);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (romName.equals(((java.util.Map<?, ?>) rows.getAdapter().getItem(i)).get("Name"))) {
				rows.performItemClick(null, i, i);
				break;
			}
		}
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		controller.windowFocusChanged(true);
		idle(200);
		return controller;
	}

	/** The engine is one native library for the whole run: a test leaves no ROM open behind it. */
	public static void closeEngine() {
		if (EmuEngine.isOpened()) {
			EmuEngine.closeROM();
		}
	}
}
