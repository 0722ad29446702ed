/*
 * Robolectric tests reach the launcher entry, the about screen and the preference screen the way a
 * user does, then check what those screens show, store or start. The launcher test resolves the
 * MAIN/LAUNCHER intent to an activity class by name instead of naming one, so it checks which
 * activity the manifest declares. The click helper finds a preference's row in the screen's root
 * adapter, clicks that row in the ListView, runs the main looper, and returns the intent the tap
 * started. Each test shares the application context and its default shared preferences with the
 * activities it builds, so values committed before setup are what those activities read.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.TestSupport;
import com.dormevex.johngba.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher start, the about screen and the preference screen, as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
	/**
	 * Gives each test a fresh directory that is deleted afterwards; the launcher test writes its
	 * single ROM here.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * The Robolectric application; preferences read through it are the same default shared
	 * preferences the activities use.
	 */
	private final Context mApp = RuntimeEnvironment.getApplication();

	/** Clicks the preference's row in the screen's list, as a tap does. */
	private static Intent click(EmuPrefActivity activity, int keyId) {
		// The key string comes from the resource id; if no preference on the screen has that key,
		// this is null and no row matches.
		Preference pref = activity.findPreference(activity.getString(keyId));
		PreferenceScreen screen = activity.getPreferenceScreen();
		ListView list = activity.getListView();
		// A preference's list position depends on the categories and rows above it, so the loop
		// scans the root adapter and compares by identity to find the exact row.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			if (screen.getRootAdapter().getItem(i) == pref) {
				list.performItemClick(null, i, i);
			}
		}
		// idle(0) runs the main looper, sleeps 20 ms and runs it again, so work posted by the
		// click (dialogs, change listeners) finishes before the intent is read.
		TestSupport.idle(0);
		// Consumes the recorded intent; rows that start nothing (easy settings, fullscreen) give
		// null, and their callers ignore it.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void launcherStartsRomList() throws Exception {
		TestSupport.writeRom(mTmp.getRoot(), "alpha.gba");
		// commit writes synchronously, so the ROM folder is stored before setup runs the activity
		// and starts its first search.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString("RomList_RomRootDir", mTmp.getRoot().getAbsolutePath()).commit();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(mApp.getPackageName());
		// Takes the first activity in this package that answers the launcher intent and builds it
		// from its class name.
		ResolveInfo info = mApp.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		Activity activity = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
		// Without this wait the adapter could still be empty while the search's progress dialog
		// shows.
		TestSupport.waitSearch();
		assertEquals(mApp.getString(R.string.title_romlist), activity.getTitle().toString());
		ListView list = (ListView) activity.findViewById(R.id.listView_rom);
		// One row, for the one ROM written into the folder.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void aboutFromPreferencesShowsNameAndVersion() {
		EmuPrefActivity prefs = Robolectric.buildActivity(EmuPrefActivity.class).setup().get();
		// The about row starts an intent; building AboutActivity from it gives the screen whose
		// version text is checked.
		Intent intent = click(prefs, R.string.pref_key_about);
		Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertEquals(mApp.getString(R.string.app_name) + " v1.0",
				((TextView) about.findViewById(R.id.textView_version)).getText().toString());
	}

	@Test
	public void preferencesPresetsNavbarRuleAndLinks() {
		EmuPrefActivity prefs = Robolectric.buildActivity(EmuPrefActivity.class).setup().get();

		// Easy settings: each preset row sets frame skip, animation and vibration.
		String[][] presets = {{"-1", "true", "2"}, {"-2", "true", "2"}, {"-2", "false", "0"}};
		// Row i of presets holds {frame skip, vpad animation, vibrate length} and names[i] the
		// mode named in the toast; e.g. dialog row 2 (extreme powersave) must store frame skip
		// "-2", animation false and vibration 0.
		int[] names = {R.string.easy_settings_mode_name_high_quality, R.string.easy_settings_mode_name_powersave,
				R.string.easy_settings_mode_name_extreme_powersave};
		for (int i = 0; i < presets.length; i++) {
			click(prefs, R.string.pref_key_easy_settings);
			AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
			ListView rows = (ListView) shadowOf(dlg).getView();
			// Clicking a row of the dialog's list picks that preset and must also close the
			// dialog.
			rows.performItemClick(null, i, i);
			TestSupport.idle(0);
			assertFalse(dlg.isShowing());
			// A null default makes the assertion fail when the key was never written.
			assertEquals(presets[i][0], EmuPreferences.getString(mApp, R.string.pref_key_graphics_frame_skip, null));
			// The default passed is the opposite of the expected value, so a missing key fails the
			// check instead of passing on its default; -9 plays the same part for the vibrate
			// length.
			assertEquals(Boolean.parseBoolean(presets[i][1]),
					EmuPreferences.getBoolean(mApp, R.string.pref_key_input_vpad_animation, !Boolean.parseBoolean(presets[i][1])));
			assertEquals(Integer.parseInt(presets[i][2]), EmuPreferences.getInt(mApp, R.string.pref_key_input_vpad_vibrate_length, -9));
			assertEquals(mApp.getString(R.string.msg_easy_settings_changed, mApp.getString(names[i])),
					ShadowToast.getTextOfLatestToast());
		}

		// Fullscreen off turns hide-navbar off and disables it; on enables it again.
		CheckBoxPreference navbar = (CheckBoxPreference) prefs.findPreference(prefs.getString(R.string.pref_key_other_hide_navbar));
		// Fullscreen is on by default, so hide-navbar starts enabled and checked.
		assertTrue(navbar.isEnabled() && navbar.isChecked());
		// Clicking a checkbox row toggles it, turning fullscreen off and firing its change
		// handling.
		click(prefs, R.string.pref_key_other_fullscreen);
		assertFalse(EmuPreferences.getBoolean(mApp, R.string.pref_key_other_fullscreen, true));
		// Fullscreen off both unchecks and disables hide-navbar, and the next line checks the
		// unchecked value was stored too.
		assertFalse(navbar.isEnabled() || navbar.isChecked());
		assertFalse(EmuPreferences.getBoolean(mApp, R.string.pref_key_other_hide_navbar, true));
		click(prefs, R.string.pref_key_other_fullscreen);
		// Only being enabled again is checked; the checked state after turning fullscreen back on
		// is not.
		assertTrue(navbar.isEnabled());

		// Links: layout editor (portrait 1, landscape 0 in both places), gamepads, the store search.
		int[][] layouts = {{R.string.pref_key_input_edit_layout_portrait, 1}, {R.string.pref_key_input_edit_layout_portrait2, 1},
				{R.string.pref_key_input_edit_layout_landscape, 0}, {R.string.pref_key_input_edit_layout_landscape2, 0}};
		// Each layout row must start EditLayoutActivity with an "Orientation" extra, 1 for both
		// portrait keys and 0 for both landscape keys; the -1 default exposes a missing extra.
		for (int[] layout : layouts) {
			Intent intent = click(prefs, layout[0]);
			assertEquals(EditLayoutActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(layout[1], intent.getIntExtra("Orientation", -1));
		}
		// Building the editor from the portrait row's intent checks it starts and has its main
		// frame.
		Activity editor = Robolectric.buildActivity(EditLayoutActivity.class, click(prefs, layouts[0][0])).setup().get();
		assertNotNull(editor.findViewById(R.id.FrameLayout_main));
		Intent gamepad = click(prefs, R.string.pref_key_input_gamepad_settings);
		assertEquals(GamePadDeviceActivity.class.getName(), gamepad.getComponent().getClassName());
		// No assertion: the gamepad screen only has to start from the intent without throwing.
		Robolectric.buildActivity(GamePadDeviceActivity.class, gamepad).setup();
		Intent store = click(prefs, R.string.pref_key_other_apps);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().startsWith("market://search?q="));
	}

	/** Each setting the code reads sits in pref.xml with the type its reader expects, and every list value parses. */
	@Test
	public void everyReadSettingIsInPrefXmlWithItsType() {
		// The screen is built so findPreference walks the tree loaded from pref.xml.
		EmuPrefActivity prefs = Robolectric.buildActivity(EmuPrefActivity.class).setup().get();
		int[] bools = {R.string.pref_key_graphics_smoothing, R.string.pref_key_audio_enable,
				R.string.pref_key_audio_check_buffer_underrun, R.string.pref_key_input_auto_hide_vpad,
				R.string.pref_key_input_vpad_animation, R.string.pref_key_input_vpad_enable_ab,
				R.string.pref_key_input_vpad_enable_yb, R.string.pref_key_other_fullscreen,
				R.string.pref_key_other_hide_navbar, R.string.pref_key_other_auto_load_state,
				R.string.pref_key_other_enable_cheat, R.string.pref_key_other_debug};
		int[] ints = {R.string.pref_key_graphics_frame_skip, R.string.pref_key_audio_volume,
				R.string.pref_key_audio_buffer, R.string.pref_key_input_vpad_dpad_diagonals_size,
				R.string.pref_key_input_vpad_vibrate_length, R.string.pref_key_other_orientation,
				R.string.pref_key_graphics_aspect_ratio};
		int[] floats = {R.string.pref_key_graphics_frame_size};
		// readAgain true writes every preference's default from pref.xml into the default
		// preferences, so the defaults read further down are the XML's.
		PreferenceManager.setDefaultValues(mApp, R.xml.pref, true);
		for (int id : bools) {
			assertTrue(mApp.getString(id), prefs.findPreference(mApp.getString(id)) instanceof CheckBoxPreference);
			// Only a failure raised by the typed reader matters here; its returned value is not
			// checked.
			EmuPreferences.getBoolean(mApp, id, false);
		}
		// Both groups are ListPreferences whose values are strings; comparing the group with ints
		// by identity picks integer or float parsing.
		for (int[] group : new int[][] {ints, floats}) {
			for (int id : group) {
				Preference pref = prefs.findPreference(mApp.getString(id));
				assertTrue(mApp.getString(id), pref instanceof ListPreference);
				CharSequence[] values = ((ListPreference) pref).getEntryValues();
				// Every shown entry needs a matching value, so both arrays must have the same
				// length.
				assertEquals(values.length, ((ListPreference) pref).getEntries().length);
				for (CharSequence v : values) {
					if (group == ints) {
						// parseInt throws on a value that is not an integer and fails the test;
						// "-1" passes, "1.5" would not.
						Integer.parseInt(v.toString());
					} else {
						Float.parseFloat(v.toString());
					}
				}
				String def = EmuPreferences.getString(mApp, id, null);
				// The XML default must be one of the list's values; the message shows it as
				// key=default.
				assertTrue(mApp.getString(id) + "=" + def, java.util.Arrays.asList(values).contains(def));
				if (group == ints) {
					EmuPreferences.getInt(mApp, id, 0);
				} else {
					EmuPreferences.getFloat(mApp, id, 0f);
				}
			}
		}
	}
}
