package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dormevex.johngba.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the save-data options. Each row position is the index into LIST_ITEMS.
 */
public class SaveDataManageActivity extends Activity implements
		AdapterView.OnItemClickListener {

	// list data
	private static final int[] LIST_ITEMS = { //
	R.string.title_save_data_dir, 			// 0: save data store dir
			R.string.title_save_data_copy_to_john_dir,	// 1: copy to john dir
			R.string.title_save_data_copy_from_john_dir,// 2: copy from john dir
			R.string.title_save_data_help_for_kitkat, // 3:Kitkat help
	};
	private static final String MAP_ELEM_TITLE = "Title";

	// work
	private SimpleAdapter mAdapter = null;
	private List<Map<String, String>> mListInfo = null;
	private DataImporter mDataImporter = null;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
		}
	};

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set layout
		setContentView(R.layout.save_data_manage);

		// The importer is built before the list gets its listener, so a click can always reach it.
		mDataImporter = new DataImporter(this, mHandler);

		// create list data
		mListInfo = new ArrayList<Map<String, String>>();
		for (int i = 0; i < LIST_ITEMS.length; i++) {
			Map<String, String> e = new HashMap<String, String>();
			e.put(MAP_ELEM_TITLE, getString(LIST_ITEMS[i]));
			mListInfo.add(e);
		}

		mAdapter = new SimpleAdapter(this, mListInfo, // data
				android.R.layout.simple_list_item_1, // LAYOUT LIST ITEM
				new String[] { MAP_ELEM_TITLE }, // COLUMN NAME
				new int[] { android.R.id.text1 } // LAYOUT ELEMENT
		);
		ListView lv = (ListView) findViewById(R.id.listView_save_data);
		lv.setOnItemClickListener(this);
		lv.setAdapter(mAdapter);

	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
	 * .AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// These cases must follow the order of LIST_ITEMS. Reordering the array means renumbering
		// them.
		switch (position) {
		case 0:
			// save data directory: select rom dir or jgba dir
			onShowSaveDirDlg();
			break;
		case 1:
			// show copy to jgba dir confirm dialog
			onStartCopySaveData(true);
			break;
		case 2:
			// show copy from jgba dir confirm dialog
			onStartCopySaveData(false);
			break;
		case 3:
			// show help for kitkat
			onShowHelpForKitkat();
			break;
		default:
			break;
		}
	}

	/*
	 * on directory changed
	 */
	private void onSaveDirChanged(boolean redirectDir) {
		// The choice is stored and applied before the copy dialog appears, so it holds whatever
		// the user does in that dialog.
		SaveFileName.setRedirectDir(this, redirectDir);
		// The same flag is passed on. Choosing the john dir (true) offers to copy saves from the
		// ROM dir into it. Choosing the ROM dir (false) offers to copy them back.
		onStartCopySaveData(redirectDir);
		// The notice appears only when saves move back beside the ROMs on Kitkat or later.
		if (!redirectDir && EmuEnvironment.isKitkatOrLater()) {
			// on show kitkat notice dialog
			showCommonDlg(this, getString(R.string.title_notice),
					getString(R.string.msg_kitkat_notice));
		}
	}

	/*
	 * show save file directory select
	 */
	private void onShowSaveDirDlg() {
		String[] items = { // list items
		getString(R.string.title_save_data_rom_dir),
				getString(R.string.title_save_data_john_dir) };

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(R.string.title_save_data_dir);
		alertBuilder.setSingleChoiceItems(items, // select items
				SaveFileName.isRedirectDir() ? 1 : 0, // initselect
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismiss at once so that one tap both picks and confirms.
						dialog.dismiss();
						switch (which) {
						case 0:
							// select rom dir
							onSaveDirChanged(false);
							break;
						case 1:
							// select john dir
							onSaveDirChanged(true);
							break;
						}

					}
				});
		alertBuilder.setNegativeButton(R.string.button_cancel, null);
		alertBuilder.show();
	}

	/*
	 * show data copy dialog then of click start copy
	 */
	private void onStartCopySaveData(boolean fromRomDir) {
		// show copy to jgba dir confirm dialog
		mDataImporter.showImportDlg(fromRomDir);
	}

	/*
	 * show common dialog
	 */
	private static void showCommonDlg(Context context, String title, String msg) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(msg);
		alertBuilder.setPositiveButton(R.string.button_ok, null);
		alertBuilder.show();
	}

	/*
	 * show Kitkat update notice dialog
	 */
	public static void showKitkatUpdateNoticeDlg(Context context) {
		// on show kitkat notice dialog
		if (EmuEnvironment.isKitkatOrLater() //
				&& !SaveFileName.isRedirectDir()) {
			showCommonDlg(context, context.getString(R.string.title_notice),
					context.getString(R.string.msg_kitkat_update_notice));
		}
	}

	/*
	 * show Kitkat help dialog
	 */
	private void onShowHelpForKitkat() {
		// on show kitkat notice dialog
		showCommonDlg(this, getString(R.string.title_notice),
				getString(R.string.msg_kitkat_notice));
	}
}
