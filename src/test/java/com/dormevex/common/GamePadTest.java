/*
 * Tests drive the gamepad settings screen through its menus, dialogs and synthetic key events,
 * then check that the play screen's EmuKeyPad applies a stored per-pad key map. The key helper
 * builds KeyEvents whose shadow reports an InputDevice with a chosen id, name and descriptor;
 * contextMenu opens a list row's context menu and picks an entry by position, and row reads a key
 * map row's "Key" text. Maps live in default shared preferences under EmuKeyPad.PREF_DEVICE plus
 * the pad's descriptor, written by the screen in the first test and directly in the second. After
 * each test any ROM the play screen opened is closed, since the engine stays loaded for the whole
 * run.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dormevex.TestSupport;
import com.dormevex.engine.EmuEngine;
import com.dormevex.johngba.MainActivity;
import com.dormevex.johngba.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

/** Gamepad settings (GamePadDeviceActivity) and the play screen's EmuKeyPad reading its maps. */
@RunWith(RobolectricTestRunner.class)
public class GamePadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		TestSupport.closeEngine();
	}

	/** A key from a pad with the given descriptor, as the system hands it on. */
	private static KeyEvent key(int action, int code, int deviceId, String descriptor) {
		// Down time and event time are both now; repeat, meta state and scan code are 0, and
		// deviceId is the argument.
		long t = SystemClock.uptimeMillis();
		KeyEvent event = new KeyEvent(t, t, action, code, 0, 0, deviceId, 0);
		// The device's name "Pad " + descriptor is what the add dialog proposes, and its
		// descriptor picks the stored map.
		InputDevice device = InputDeviceBuilder.newBuilder().setId(deviceId)
				.setName("Pad " + descriptor).setDescriptor(descriptor).build();
		((ShadowInputEvent) Shadow.extract(event)).setDevice(device);
		return event;
	}

	/** Long-presses row position of list and picks the context menu's entry at index. */
	private static void contextMenu(ListView list, int position, int index) {
		// Selecting and idling lays the row out; a ListView only has child views for visible rows,
		// so the child index is position minus the first visible position.
		list.setSelection(position);
		TestSupport.idle(0);
		// Robolectric shows the context menu as an AlertDialog, whose list row index is the
		// entry's order in the menu.
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
		TestSupport.idle(0);
	}

	private static String row(ListView list, int position) {
		// The "Key" column holds the text shown for the mapped key code.
		return (String) ((Map<?, ?>) list.getAdapter().getItem(position)).get("Key");
	}

	@Test
	public void addRemapClearAndDeleteThroughTheScreen() {
		EmuPrefActivity prefs = Robolectric.buildActivity(EmuPrefActivity.class).setup().get();
		GamePadDeviceActivity screen = Robolectric.buildActivity(GamePadDeviceActivity.class,
				prefs.findPreference(prefs.getString(R.string.pref_key_input_gamepad_settings)).getIntent()).setup().get();
		ListView devices = (ListView) screen.findViewById(R.id.listView_gamepad_device);
		View nothing = screen.findViewById(R.id.textView_gamepad_device_nothing);
		// With no pads stored the list is empty and the "nothing" text shows.
		assertEquals(View.VISIBLE, nothing.getVisibility());

		// Add: a key of the pad names it, then the name dialog refuses an empty or ':' name.
		shadowOf(screen).clickMenuItem(R.id.menu_gamepad_device_add);
		// The add dialog waits for a key; a key from device 7 ("seven") closes it and opens the
		// name dialog filled with that device's name.
		ShadowDialog.getLatestDialog().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, 7, "seven"));
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText edit = (EditText) shadowOf(name).getView();
		assertEquals("Pad seven", edit.getText().toString());
		// An empty name and one with ':' are both refused with the same toast and the dialog stays
		// open; ':' is the separator between name and codes in the stored "My Pad:..." value.
		for (String bad : new String[] {"", "Pad:7"}) {
			edit.setText(bad);
			name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(name.isShowing());
			assertEquals(screen.getString(R.string.msg_gamepad_error_invalidchar), ShadowToast.getTextOfLatestToast());
		}
		edit.setText("My Pad");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(0);
		assertFalse(name.isShowing());
		// The accepted name adds one row, and the "nothing" text goes away.
		assertEquals(1, devices.getAdapter().getCount());
		assertEquals("My Pad", ((Map<?, ?>) devices.getAdapter().getItem(0)).get("Name"));
		assertEquals(View.GONE, nothing.getVisibility());

		// Key map: A takes Y of the same pad, a key of another pad is refused; B is cleared.
		contextMenu(devices, 0, 0);
		ListView keyMap = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_keymap);
		assertEquals(17, keyMap.getAdapter().getCount());
		// Row 4 is A, the same index the stored map replaces in the play test; entry 0 opens the
		// key detection dialog.
		contextMenu(keyMap, 4, 0);
		Dialog detect = ShadowDialog.getLatestDialog();
		// A key from pad "eight" is refused while editing pad "seven": the dialog stays and the
		// toast says the pad differs.
		detect.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y, 8, "eight"));
		assertTrue(detect.isShowing());
		assertEquals(screen.getString(R.string.msg_gamepad_different), ShadowToast.getTextOfLatestToast());
		detect.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y, 7, "seven"));
		assertFalse(detect.isShowing());
		// The row shows the key code's name without "KEYCODE_", so BUTTON_Y reads "BUTTON_Y".
		assertEquals(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BUTTON_Y).replace("KEYCODE_", ""), row(keyMap, 4));
		// Entry 1 on row 5 clears that key, and the row then shows the "none" title.
		contextMenu(keyMap, 5, 1);
		assertEquals(screen.getString(R.string.title_gamepad_keycode_none), row(keyMap, 5));

		// Delete asks, then the device is gone.
		contextMenu(devices, 0, 1);
		// Delete asks first; the positive button confirms and the pad's row and stored map go.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(0);
		assertEquals(0, devices.getAdapter().getCount());
		assertEquals(View.VISIBLE, nothing.getVisibility());
	}

	@Test
	public void playScreenObeysTheStoredMap() throws Exception {
		// The map the screen stores for pad "seven" with A moved to BUTTON_Y.
		StringBuilder map = new StringBuilder("My Pad:");
		// Builds "My Pad:" followed by DEF_KEYMAP's codes joined by commas, with index 4 (A)
		// replaced by KEYCODE_BUTTON_Y, as the screen would store it.
		for (int i = 0; i < EmuKeyPad.DEF_KEYMAP.length; i++) {
			map.append(i == 0 ? "" : ",").append(i == 4 ? KeyEvent.KEYCODE_BUTTON_Y : EmuKeyPad.DEF_KEYMAP[i]);
		}
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(EmuKeyPad.PREF_DEVICE + "seven", map.toString()).commit();
		TestSupport.writeRom(tmp.getRoot(), "pad.gba");
		MainActivity play = TestSupport.play(TestSupport.startRomList(tmp.getRoot()).get(), "pad").get();
		// mKeyPad is private to EmuActivity, so reflection reads the play screen's instance.
		Field field = EmuActivity.class.getDeclaredField("mKeyPad");
		field.setAccessible(true);
		EmuKeyPad keyPad = (EmuKeyPad) field.get(play);

		// dispatchKeyEvent returns true because the keypad consumed the key; BUTTON_Y from "seven"
		// maps to A.
		assertTrue(play.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y, 7, "seven")));
		// Masking with A's bit checks that bit alone, whatever other bits are set.
		assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_A, keyPad.getKeyState() & EmuEngine.EMU_PAD1_BUTTON_PRESS_A);
		// The pad in use hides the virtual pad, as the auto-hide setting (on by default) asks.
		TestSupport.idle(0);
		Field view = EmuActivity.class.getDeclaredField("mView");
		view.setAccessible(true);
		assertFalse(((EmuView) view.get(play)).isVirtualPadEnabled());
		play.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_Y, 7, "seven"));
		// Releasing the key clears the state to 0, so no other button was left pressed.
		assertEquals(0, keyPad.getKeyState());
		// BUTTON_A left the pad's map; a pad without a map still plays by the default one.
		play.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 7, "seven"));
		// BUTTON_A no longer appears in pad "seven"'s map, so it sets nothing.
		assertEquals(0, keyPad.getKeyState());
		// Pad "eight" has no stored map and falls back to the default one, where BUTTON_A gives A.
		play.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 8, "eight"));
		assertEquals(EmuEngine.EMU_PAD1_BUTTON_PRESS_A, keyPad.getKeyState() & EmuEngine.EMU_PAD1_BUTTON_PRESS_A);

		// An unmapped key reaches the activity: back asks to exit.
		play.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 7, "seven"));
		TestSupport.idle(0);
		assertEquals(play.getString(R.string.msg_exit),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
