package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dormevex.johngba.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The gamepad settings: the saved input devices, each with the key map EmuKeyPad plays by. The key
 * map of one device is edited in a dialog over this list.
 */
public class GamePadDeviceActivity extends Activity {
	private static final String MAP_ELEM_ID = "Id";
	private static final String MAP_ELEM_NAME = "Name";
	private static final String MAP_ELEM_KEY = "Key";
	// In the order of EmuKeyPad's key map rows
	private static final int KEYMAP_TITLES[] = {
		R.string.title_gamepad_button_up, R.string.title_gamepad_button_down,
		R.string.title_gamepad_button_left, R.string.title_gamepad_button_right,
		R.string.title_gamepad_button_a, R.string.title_gamepad_button_b,
		R.string.title_gamepad_button_l, R.string.title_gamepad_button_r,
		R.string.title_gamepad_button_select, R.string.title_gamepad_button_start,
		R.string.title_gamepad_button_turboa, R.string.title_gamepad_button_turbob,
		R.string.title_gamepad_function_menu, R.string.title_gamepad_function_quicksave,
		R.string.title_gamepad_function_quickload, R.string.title_gamepad_function_screenshot,
		R.string.title_gamepad_function_fastforward};

	private List<Map<String, String>> mDevices = new ArrayList<Map<String, String>>();
	private SimpleAdapter mDeviceAdapter;

	// The device whose key map is shown
	private Map<String, String> mKeyMapDevice;
	private int mKeyMap[];
	private List<Map<String, String>> mKeyMapRows = new ArrayList<Map<String, String>>();
	private SimpleAdapter mKeyMapAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamepad_device);

		ListView listView = (ListView) findViewById(R.id.listView_gamepad_device);
		listView.setEmptyView(findViewById(R.id.textView_gamepad_device_nothing));
		mDeviceAdapter = new SimpleAdapter(this, mDevices, android.R.layout.simple_list_item_1,
				new String[]{MAP_ELEM_NAME}, new int[]{android.R.id.text1});
		listView.setAdapter(mDeviceAdapter);
		registerForContextMenu(listView);

		updateDeviceList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gamepad_device, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_gamepad_device_add) {
			showKeyDetectDialog(-1);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.listView_keymap) {
			getMenuInflater().inflate(R.menu.gamepad_keymap_ctx, menu);
			// The key map list is in a dialog, whose window does not pass the choice on to the
			// activity.
			for (int i = 0; i < menu.size(); i++) {
				menu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						return onContextItemSelected(item);
					}
				});
			}
		}
		else {
			getMenuInflater().inflate(R.menu.gamepad_device_ctx, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.menu_gamepad_device_edit:
			showKeyMapDialog(mDevices.get(info.position));
			return true;
		case R.id.menu_gamepad_device_delete:
			showDeleteDialog(mDevices.get(info.position));
			return true;
		case R.id.menu_gamepad_keymap_edit:
			showKeyDetectDialog(info.position);
			return true;
		case R.id.menu_gamepad_keymap_clear:
			setKey(info.position, KeyEvent.KEYCODE_UNKNOWN);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	// Reads the saved devices, sorted by name
	private void updateDeviceList() {
		mDevices.clear();
		Map<String, ?> prefs = PreferenceManager.getDefaultSharedPreferences(this).getAll();
		for (Map.Entry<String, ?> entry : prefs.entrySet()) {
			if (entry.getKey().startsWith(EmuKeyPad.PREF_DEVICE)) {
				String value = (String) entry.getValue();
				Map<String, String> map = new HashMap<String, String>();
				map.put(MAP_ELEM_ID, entry.getKey().substring(EmuKeyPad.PREF_DEVICE.length()));
				map.put(MAP_ELEM_NAME, value.substring(0, value.indexOf(':')));
				mDevices.add(map);
			}
		}
		Collections.sort(mDevices, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> lhs, Map<String, String> rhs) {
				return lhs.get(MAP_ELEM_NAME).compareToIgnoreCase(rhs.get(MAP_ELEM_NAME));
			}
		});
		mDeviceAdapter.notifyDataSetChanged();
	}

	// Stored as "name:keycode,keycode,...", so the name holds no ':' (see showNameDialog)
	private void saveDevice(String id, String name, int keyMap[]) {
		StringBuilder value = new StringBuilder(name).append(':');
		for (int i = 0; i < keyMap.length; i++) {
			value.append(i == 0 ? "" : ",").append(keyMap[i]);
		}
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString(EmuKeyPad.PREF_DEVICE + id, value.toString()).commit();
	}

	/**
	 * Waits for one key. row is the key map row that takes it, or -1 to add the device the key
	 * comes from.
	 */
	private void showKeyDetectDialog(final int row) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_gamepad_keydetect);
		builder.setView(getLayoutInflater().inflate(R.layout.gamepad_keydetect, null));
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// The back key still cancels, and a key without a code can't be mapped.
				if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_UNKNOWN) {
					return false;
				}
				if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
					if (row < 0) {
						dialog.dismiss();
						showNameDialog(event);
					}
					else if (!EmuKeyPad.getDeviceId(event).equals(mKeyMapDevice.get(MAP_ELEM_ID))) {
						// A key of another device is refused, and the dialog waits on.
						Toast.makeText(GamePadDeviceActivity.this, R.string.msg_gamepad_different, Toast.LENGTH_SHORT).show();
					}
					else {
						dialog.dismiss();
						setKey(row, keyCode);
					}
				}
				return true;
			}
		});
		builder.show();
	}

	private void showNameDialog(KeyEvent event) {
		final String id = EmuKeyPad.getDeviceId(event);
		InputDevice device = event.getDevice();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_gamepad_name);
		final EditText edit = new EditText(this);
		edit.setText(device != null ? device.getName() : "");
		edit.setSingleLine();
		builder.setView(edit);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, null);
		final AlertDialog dlg = builder.show();
		Button button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String str = edit.getText().toString();
				// The same characters as a ROM's new name are refused; ':' also ends the stored
				// name. The dialog stays open.
				boolean valid = (str.length() != 0);
				char[] chars = {'.', '*', '/', '\\', '"', ':', '?', '<', '>', '|'};
				for (int i = 0; i < chars.length; i++) {
					if (str.contains("" + chars[i])) {
						valid = false;
					}
				}
				if (!valid) {
					Toast.makeText(GamePadDeviceActivity.this, R.string.msg_gamepad_error_invalidchar, Toast.LENGTH_SHORT).show();
					return;
				}
				saveDevice(id, str, EmuKeyPad.DEF_KEYMAP);
				updateDeviceList();
				dlg.dismiss();
			}
		});
	}

	private void showDeleteDialog(final Map<String, String> map) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(map.get(MAP_ELEM_NAME));
		builder.setMessage(R.string.msg_gamepad_device_delete);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PreferenceManager.getDefaultSharedPreferences(GamePadDeviceActivity.this).edit()
						.remove(EmuKeyPad.PREF_DEVICE + map.get(MAP_ELEM_ID)).commit();
				updateDeviceList();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();
	}

	private void showKeyMapDialog(Map<String, String> map) {
		mKeyMapDevice = map;
		mKeyMap = EmuKeyPad.getKeyMap(PreferenceManager.getDefaultSharedPreferences(this)
				.getString(EmuKeyPad.PREF_DEVICE + map.get(MAP_ELEM_ID), ""));

		View view = getLayoutInflater().inflate(R.layout.gamepad_keymap, null);
		ListView listView = (ListView) view.findViewById(R.id.listView_keymap);
		mKeyMapAdapter = new SimpleAdapter(this, mKeyMapRows, android.R.layout.simple_list_item_2,
				new String[]{MAP_ELEM_NAME, MAP_ELEM_KEY},
				new int[]{android.R.id.text1, android.R.id.text2});
		listView.setAdapter(mKeyMapAdapter);
		registerForContextMenu(listView);
		updateKeyMapList();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_gamepad_keymap);
		builder.setView(view);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.show();
	}

	private void updateKeyMapList() {
		mKeyMapRows.clear();
		for (int row = 0; row < KEYMAP_TITLES.length; row++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put(MAP_ELEM_NAME, getString(KEYMAP_TITLES[row]));
			map.put(MAP_ELEM_KEY, (mKeyMap[row] == KeyEvent.KEYCODE_UNKNOWN)
					? getString(R.string.title_gamepad_keycode_none)
					: KeyEvent.keyCodeToString(mKeyMap[row]).replace("KEYCODE_", ""));
			mKeyMapRows.add(map);
		}
		mKeyMapAdapter.notifyDataSetChanged();
	}

	// Stores keyCode for one row of the shown key map
	private void setKey(int row, int keyCode) {
		mKeyMap[row] = keyCode;
		saveDevice(mKeyMapDevice.get(MAP_ELEM_ID), mKeyMapDevice.get(MAP_ELEM_NAME), mKeyMap);
		updateKeyMapList();
	}
}
