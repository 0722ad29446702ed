/*
 * Lets the user browse folders and returns the chosen one to the calling activity. It starts at
 * the path passed in INTENT_START_PATH, or at external storage when none is given. Each call to
 * searchDir refills mFileArray with the current folder's subfolders, sorted, and refreshes the
 * path label, the back button and the list. RomDirAdapter reads mFileArray directly, so every
 * change to mCurrentPath must be followed by searchDir. The chosen path goes back under
 * INTENT_RESULT_PATH with RESULT_OK.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.johngba.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RomDirActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	// private
	private Button		mButtonSelectHere;
	private Button	mButtonDefault;
	private ImageButton	mButtonBack;
	private TextView	mTextPath;
	private ListView	mListView;
	/**
	 * Owned here but read live by RomDirAdapter, so it must not be replaced, only cleared and
	 * refilled before notifyDataSetChanged.
	 */
	ArrayList<String>	mFileArray	= null;
	private RomDirAdapter			mAdapter;
	private FileNameComparator		mComparator;
	private File					mCurrentPath;

	// public
	public static final String INTENT_START_PATH	= "StartPath";
	public static final String INTENT_RESULT_PATH	= "ResultPath";

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) { // thread-UI
		super.onCreate(savedInstanceState);
		setContentView(R.layout.romdir);

		mFileArray = new ArrayList<String>();
		mAdapter = new RomDirAdapter(this);
		mComparator = new FileNameComparator();

		String startPath = getIntent().getStringExtra(INTENT_START_PATH);
		// A missing or empty extra both fall back to external storage.
		if (startPath == null || startPath.length() == 0) {
			mCurrentPath = Environment.getExternalStorageDirectory();
		} else {
			mCurrentPath = new File(startPath);
		}

		mButtonBack = (ImageButton) findViewById(R.id.buttonBack);
		mButtonSelectHere = (Button) findViewById(R.id.buttonSelectHere);
		mButtonDefault = (Button) findViewById(R.id.buttonDefault);
		mTextPath = (TextView) findViewById(R.id.textView_path);
		mListView = (ListView) findViewById(R.id.listView_dir);

		mButtonBack.setOnClickListener(this);
		mButtonSelectHere.setOnClickListener(this);
		mButtonDefault.setOnClickListener(this);

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		searchDir();
	}

	/*
	 * (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonBack:
			selectParentDir();
			break;
		case R.id.buttonSelectHere:
			// Returns the label text, which searchDir always sets to mCurrentPath.getPath().
			selectFinish(mTextPath.getText().toString());
			break;
		case R.id.buttonDefault:
			selectFinish(EmuEnvironment.getDefaultRomDir());
			break;
		}
	}

	/*
	 * (非 Javadoc)
	 * @see
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
	 * .AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ListView lv = (ListView) parent;
		String item = (String) lv.getItemAtPosition(position);
		// Joins the tapped name onto the current path, e.g. "/sdcard" and "roms" give
		// "/sdcard/roms".
		mCurrentPath = new File(mCurrentPath.getPath() + File.separator + item);
		searchDir();
	}

	private void searchDir() {
		mFileArray.clear();
		try {
			// listFiles gives null for an unreadable folder or a non-folder. The throw then skips
			// the loop, leaving an empty list while the label and back button still update below.
			final File[] list = mCurrentPath.listFiles();
			if (list == null)
				throw new Exception();

			for (int i = 0; i < list.length; i++) {
				String fn = list[i].getName();

				// Only subfolders are listed; files are skipped, so the user can pick a folder but
				// not a file.
				if (list[i].isDirectory()) {
					mFileArray.add(fn);
				}
			}
			Collections.sort(mFileArray, mComparator);

		} catch (Exception e) {
		}

		mTextPath.setText(mCurrentPath.getPath());
		// At the filesystem root getParent is null, so back is disabled there.
		mButtonBack.setEnabled(mCurrentPath.getParent() != null);

		mAdapter.notifyDataSetChanged();
		// Scrolls to the top so a new folder does not keep the old scroll position.
		mListView.setSelection(0);
	}

	private void selectParentDir() {
		File parentPath = mCurrentPath.getParentFile();
		// Null only at the root, where the tap is ignored.
		if (parentPath != null) {
			mCurrentPath = parentPath;
			searchDir();
		}
	}

	private void selectFinish(String selectPath) {
		Intent intent = new Intent();
		intent.putExtra(INTENT_RESULT_PATH, selectPath);
		// The result must be set before finish so the caller receives it.
		setResult(RESULT_OK, intent);
		finish();
	}

	/*
	 * ファイル名の比較
	 */
	private class FileNameComparator implements Comparator<String> {
		@Override
		public int compare(final String lhs, final String rhs) {
			// Ignores case, so "Games" sorts before "roms" though 'r' < 'G' is false only in plain
			// comparison.
			return lhs.compareToIgnoreCase(rhs);
		}
	}

	private class RomDirAdapter extends BaseAdapter {

		private LayoutInflater	mInflater;

		private RomDirAdapter(Context context) {
			super();
			this.mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mFileArray.size();
		}

		@Override
		public Object getItem(int position) {
			return mFileArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Reuses a recycled row when offered and inflates only when there is none.
			if (null == view) {
				view = mInflater.inflate(R.layout.romdir_item, null);
			}
			TextView textView = (TextView) view
					.findViewById(R.id.textView_dir_name);
			textView.setText(mFileArray.get(position));
			return view;
		}

	}

}
