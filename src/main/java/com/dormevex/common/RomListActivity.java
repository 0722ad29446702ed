/*
 * Lists the ROM files found under a chosen root directory as a list or a grid, and starts the
 * emulator activity for a tapped entry. A search runs on a worker thread that fills mRomPathList,
 * and it reports progress to mHandler on the main thread. When the search ends, the paths are
 * written to numbered preference keys and read back into mListRomInfo, which RomListAdapter draws
 * directly. Hiding, renaming and deleting an entry change both mListRomInfo and those keys, and a
 * "/" placeholder keeps the key numbering without gaps. mBusy blocks a second launch until the
 * emulator or the download step reports back through onActivityResult.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngba.EmuDef;
import com.dormevex.johngba.MainActivity;
import com.dormevex.johngba.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RomListActivity extends Activity
													implements AdapterView.OnItemClickListener {
	/**
	 * Stored in a numbered path key when its ROM is hidden or deleted. Loaders skip it, but unlike
	 * an empty value it does not end the key scan, so later entries stay reachable.
	 */
	public static final String PATH_EMPTY = "/"; 
	
	/**
	 * Prefix of the numbered keys, for example "RomList_Path0" and "RomList_Path1". Every reader
	 * stops at the first index whose value is missing or empty.
	 */
	public static final String PREF_PATH = "RomList_Path";
	/**
	 * True once a finished search saved at least one path. While it is false, onResume starts a
	 * new search.
	 */
	private static final String PREF_SEARCH = "RomList_Search";
	private static final String PREF_ROMROOTDIR = "RomList_RomRootDir";
	private static final String PREF_SHOWGRID = "RomList_ShowGrid";
	/**
	 * Last clicked list position, used to restore the scroll position. savePreferences resets it
	 * to 0 after each search, because positions from the old list no longer match.
	 */
	private static final String PREF_LASTPOSITION = "RomList_LastPosition";
	/**
	 * Request codes that onActivityResult switches on to tell which started activity is returning.
	 */
	private static final int REQ_CODE_ROMDIR = 0;
	private static final int REQ_CODE_SAVE_DATA_MANAGE = 1;
	private static final int REQ_CODE_EMUACTIVITY = 2;
	private static final int REQ_CODE_DBX_LINK = 1000;
	private static final int REQ_CODE_DBX_DL = 1001;

	public static final String MAP_ELEM_NAME = "Name";
	public static final String MAP_ELEM_DIR = "Dir";
	public static final String MAP_ELEM_PATH = "Path";
	/**
	 * Set when a launch begins and cleared when the emulator or the download step returns. It is
	 * kept across activity recreation through the saved instance state, so a pending launch still
	 * blocks taps.
	 */
	private boolean mBusy = false;
	/**
	 * Both bitmaps are created only on Honeycomb MR1 or later and stay null if that creation
	 * throws. mDefBitmap is shown when a ROM has no thumbnail, and mBlankBitmap is shown while a
	 * thumbnail loads.
	 */
	private Bitmap mDefBitmap = null;
	private Bitmap mBlankBitmap = null;
	/**
	 * One map per ROM with Name, Dir and Path keys, sorted by name. The adapter, the context menu
	 * and the section index all index this list by position.
	 */
	private List<Map<String, String>> mListRomInfo = null;
	private RomListAdapter mAdapter = null;
	private String mRomRootDir;
	/**
	 * mThread is non-null exactly while a search is pending, and startSearchRomFiles uses it as
	 * its guard. mRomPathList is the same object the worker fills, and the UI reads it for the
	 * progress count.
	 */
	private Thread mThread = null;
	private SearchRomRunnable mRunnable = null;
	private ArrayList<String> mRomPathList = null;
	
	private ProgressDialog mProgressDlg = null;

	private int mLastPosition = 0;
	private BitmapCache mBitmapCache = null;
	
	boolean mShowGrid = true;
	private ListView mListView = null;
	private GridView mGridView = null;
	/**
	 * -1 until switchListView first sets it. setGridColumnNum compares against it so that it
	 * relays out only when the column count really changes.
	 */
	private int mGridColumns = -1;
	private DisplayMetrics mDisplayMetrics = new DisplayMetrics();
	/**
	 * Target width of one grid cell in density-independent units. setGridColumnNum divides the
	 * grid width by this value.
	 */
	private final int MAX_ITEM_WIDTHSP = 88;
	
	protected static final int HANDLER_ID_SEARCH_ROM_FINISHED = 1;
	protected static final int HANDLER_ID_UPDATE_SEARCH_PATH = 2;
	protected static final int HANDLER_ID_UPDATE_COUNT = 3;
	/**
	 * Created during construction of the activity on the main thread, so its messages run there.
	 * That lets the worker thread trigger UI work safely through it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case HANDLER_ID_SEARCH_ROM_FINISHED:
				onSearchRomFilesFinish();
				break;
			case HANDLER_ID_UPDATE_SEARCH_PATH:
			case HANDLER_ID_UPDATE_COUNT:
				updateProgressMessage();
				break;
			}
		}
	};

	/**
	 * Rebuilds the dialog text from the current path count and the worker's current search
	 * location. The call in startSearchRomFiles comes before mRunnable is assigned, so the text
	 * first appears with the first handler message.
	 */
	private void updateProgressMessage() {
		if(mRunnable != null && mProgressDlg != null){
			mProgressDlg.setMessage(
					getString(R.string.msg_romlist_searching) +
					"\n\n" +
					getString(R.string.msg_romlist_search_count) +
					mRomPathList.size() + "\n" +
					getString(R.string.msg_romlist_search_location) +
					mRunnable.mSearchPath);
		}
	}
	
	/**
	 * Loads the native engine and sets up MainActivity's shared state before any other engine call
	 * in this activity. onDestroy undoes this with uninitClass.
	 */
	private void initApplication() {
		EmuEngine.loadLib(this);
		MainActivity.initClass(this);
		MainActivity.setDefaultPreferences(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.romlist);
		setTitle(R.string.title_romlist);
		
		initApplication();
		
		if(savedInstanceState != null) {
			mBusy = savedInstanceState.getBoolean("Busy");
		}
		
		// With a touch screen on Honeycomb or later, the search, directory and help buttons are
		// hidden. bHide2 hides the menu button whenever there is a touch screen. Without a touch
		// screen, all four buttons stay visible.
		boolean bHide1 = EmuEnvironment.isHoneycombOrLater();
		boolean bHide2 = true;
		if(!EmuEnvironment.isExistTouchScreen(this)) {
			bHide1 = false;
			bHide2 = false;
		}
		Button buttonSearch = (Button)findViewById(R.id.buttonSearch);
		buttonSearch.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearchRomFiles();
			}
		});
		if(bHide1) {
			buttonSearch.setVisibility(View.GONE);
		}

		ImageButton buttonRomDir = (ImageButton)findViewById(R.id.buttonRomDir);
		buttonRomDir.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRomDirActivity();
			}
		});
		if(bHide1) {
			buttonRomDir.setVisibility(View.GONE);
		}

		ImageButton buttonHelp = (ImageButton)findViewById(R.id.buttonHelp);
		buttonHelp.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHelpDialog();
			}
		});
		if(bHide1) {
			buttonHelp.setVisibility(View.GONE);
		}

		Button buttonMenu = (Button)findViewById(R.id.buttonMenu);
		buttonMenu.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTVOptionsMenu();
			}
		});
		if(bHide2) {
			buttonMenu.setVisibility(View.GONE);
		}
		
		initRomList();
	}

	/**
	 * Without a grid view, only the list is ever bound. Otherwise both adapters are cleared first
	 * so that only one view owns mAdapter. The grid starts with one column, and setGridColumnNum
	 * corrects that on the next layout pass.
	 */
	private void switchListView() {
		if(mGridView == null) {
			mListView.setVisibility(View.VISIBLE);
			mListView.setAdapter(mAdapter);
			mListView.setSelection(mLastPosition);
		} else {
			mListView.setAdapter(null);
			mGridView.setAdapter(null);
			if(mShowGrid == true) {
				mListView.setVisibility(View.GONE);
				mGridView.setVisibility(View.VISIBLE);
				mGridView.setAdapter(mAdapter);
				mGridColumns = 1;
				mGridView.setNumColumns(mGridColumns);
				mGridView.setSelection(mLastPosition);
			} else {
				mGridView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mListView.setAdapter(mAdapter);
				mListView.setSelection(mLastPosition);
			}
		}
	}
	
	/**
	 * Runs on every global layout. Example: a width of 1080 px at density 3 gives 1080 / 264 = 4,
	 * minus one, so 3 columns. Any result of zero or below becomes 1. The first visible item is
	 * then aligned to the start of its row, so item 10 with 3 columns selects 9.
	 */
	private void setGridColumnNum() {
		if(mGridView != null) {
			int width = mGridView.getWidth();
			int columns = (int)(width / (mDisplayMetrics.density * MAX_ITEM_WIDTHSP));
			columns--;
			if(columns <= 0)
				columns = 1;
			if(mGridColumns != columns) {
				int currentPosition = mGridView.getFirstVisiblePosition();
				mGridView.setNumColumns(columns);
				mAdapter.notifyDataSetChanged();
				mGridColumns = columns;
				mGridView.setSelection(currentPosition - (currentPosition % columns));
			}
		}
	}

	/**
	 * Grid view, thumbnail cache and default bitmaps exist only on API 12 or later. Below that,
	 * mGridView and mBitmapCache stay null, which turns off the grid and the thumbnails
	 * everywhere. A previous successful search is restored from preferences here; otherwise
	 * onResume starts a new search.
	 */
	private void initRomList() {
		mListRomInfo = new ArrayList<Map<String, String>>();
		mAdapter = new RomListAdapter(this);
		
		mListView = (ListView)findViewById(R.id.listView_rom);
		mListView.setOnItemClickListener(this);
		mListView.setOnCreateContextMenuListener(this);

		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			createDefaultBitmap();
			
			mBitmapCache = new BitmapCache();
			
			mGridView = (GridView)findViewById(R.id.gridView_rom);
			mGridView.setOnItemClickListener(this);
			mGridView.setOnCreateContextMenuListener(this);
		    
		    ViewTreeObserver observer = mGridView.getViewTreeObserver();
		    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    	@Override
		    	public void onGlobalLayout() {
		    		setGridColumnNum();
		    	}
		    });
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(mGridView != null) {
			// The saved grid choice is used only when a grid view exists, so older devices always
			// show the list.
			mShowGrid = prefs.getBoolean(PREF_SHOWGRID, false);
		} else {
			mShowGrid = false;
		}
		mRomRootDir = prefs.getString(PREF_ROMROOTDIR, EmuEnvironment.getDefaultRomDir());
		if(prefs.getBoolean(PREF_SEARCH, false) == true) {
			SaveFileName.setDefRedirectDir(this, false);
			updateRomList();
		}
	}

	/**
	 * Detaches the adapters and empties the thumbnail cache before reloading, so no view draws
	 * stale rows or images. An empty result shows the not-found dialog instead of binding
	 * anything. The section index is rebuilt before the data change is announced, so fast-scroll
	 * sections match the new rows.
	 */
	@SuppressLint("NewApi")
	private void updateRomList() {
		mListView.setAdapter(null);
		if(mGridView != null)
			mGridView.setAdapter(null);
		if(mBitmapCache != null)
			mBitmapCache.evictAll();
		SaveFileName.init(this);
		loadRomPathPreferences();
		if(mListRomInfo.size() == 0) {
			showEmptyMessage();
		} else {
			switchListView();
			mAdapter.buildSectionIndex();
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Starts a search on each resume while no successful search is recorded. The mThread guard in
	 * startSearchRomFiles keeps this from starting a second worker.
	 */
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(prefs.getBoolean(PREF_SEARCH, false) == false) {
			SaveFileName.setDefRedirectDir(this, SaveFileName.isRedirectDir());
			startSearchRomFiles();
		}
	}

	/**
	 * Asks the worker to stop when the activity leaves the screen. onSearchRomFilesFinish checks
	 * mCancel and skips saving partial results.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if(mRunnable != null) {
			mRunnable.mCancel = true;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("Busy", mBusy);
	}
	
	/**
	 * The cancel flag is set before join, so join waits only until the worker notices the flag
	 * rather than for a whole search. join blocks the main thread until the worker returns.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onDestroy() {
		if(mRunnable != null)
			mRunnable.mCancel = true;
		if(mThread != null) {
			try {
				mThread.join();
			} catch (InterruptedException e) {
			}
			mThread = null;
		}
		if(mProgressDlg != null) {
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
		if(mBitmapCache != null)
			mBitmapCache.evictAll();
		if(mDefBitmap != null)
			mDefBitmap.recycle();
		MainActivity.uninitClass();
		super.onDestroy();
	}

	/**
	 * The mThread null check allows at most one search at a time. The dialog ignores the back key.
	 * Its cancel button calls cancel, which fires the cancel listener and sets mCancel. The screen
	 * stays on until onSearchRomFilesFinish clears the flag.
	 */
	void startSearchRomFiles() {
		if(mThread == null) {
			mRomPathList = new ArrayList<String>();
			
			mProgressDlg = new ProgressDialog(this);
			mProgressDlg.setCancelable(false);
			mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(mRunnable != null && mThread != null)
						mRunnable.mCancel = true;
				}
			});
			updateProgressMessage();
			mProgressDlg.show();
			
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// The worker receives the same list object that updateProgressMessage and
			// savePreferences read from this activity.
			mRunnable = new SearchRomRunnable(mRomRootDir, mHandler, mRomPathList);
			mThread = new Thread(mRunnable);
			mThread.start();
		}
	}

	/**
	 * Strips the last extension only when the dot is past index 1. "game.gba" gives "game",
	 * "x.y.gba" gives "x.y", and "a.gba" or ".gba" stay unchanged.
	 */
	private String getDisplayName(String path) {
		File file = new File(path);
		String name = file.getName();
		int length = name.lastIndexOf(".");
		if(length > 1)
			name = name.substring(0, length);
		return name;
	}

	private String getFileName(String path) {
		File file = new File(path);
		return file.getName();
	}

	/**
	 * Keeps the trailing separator, so "/sdcard/roms/game.gba" gives "/sdcard/roms/".
	 * showRenameDialog builds the new path as this directory plus name plus extension.
	 */
	private String getParentDir(String path) {
		File file = new File(path);
		return path.substring(0, path.length() - file.getName().length());
	}

	/**
	 * Reads numbered keys until the first empty one and skips "/" placeholders. It then sorts by
	 * name, so list positions differ from key numbers. For that reason hide, delete and rename
	 * look keys up by path.
	 */
	private void loadRomPathPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mListRomInfo.clear();
		for(int i = 0; ; i++) {
			String path = prefs.getString(PREF_PATH + i, "");
			if(path.length() == 0) {
				break;
			}
			if(path.equals(PATH_EMPTY))
				continue;
			File file = new File(path);
			Map<String, String> map = new HashMap<String, String>();
			map.put(MAP_ELEM_NAME, getDisplayName(path));
			map.put(MAP_ELEM_DIR, getParentDir(path));
			map.put(MAP_ELEM_PATH, path);
			mListRomInfo.add(map);
		}
        Collections.sort(mListRomInfo, new RomInfoComparator());

		mLastPosition = prefs.getInt(PREF_LASTPOSITION, 0);
	}

	/**
	 * Removes the old numbered keys up to the first gap and then writes the new paths from index
	 * 0. Example: an old run saved five paths and the new one finds three; without the removal,
	 * keys 3 and 4 would still be read as ROMs. PREF_SEARCH becomes true only when something was
	 * found.
	 */
	private void savePreferences() {
		if(mRomPathList != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = prefs.edit();
			for(int i = 0; ; i++) {
				String path = prefs.getString(PREF_PATH + i, "");
				if(path.length() == 0)
					break;
				edit.remove(PREF_PATH + i);
			}
			edit.commit();
			for(int i = 0; i < mRomPathList.size(); i++) {
				edit.putString(PREF_PATH + i, mRomPathList.get(i));
			}
			edit.putBoolean(PREF_SEARCH, (mRomPathList.size() > 0)).commit();
			edit.putInt(PREF_LASTPOSITION, 0);
			edit.commit();
		}
	}

	/**
	 * Called through mHandler on the main thread. Results are saved and shown only if the search
	 * was not canceled. Clearing mThread and mRunnable lets the next startSearchRomFiles pass its
	 * guard.
	 */
	private void onSearchRomFilesFinish() {
		if(mRunnable != null && mRunnable.mCancel == false) {
			savePreferences();
			updateRomList();
		}
		if(mProgressDlg != null) {
			mProgressDlg.dismiss();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mRomPathList = null;
		mProgressDlg = null;
		mRunnable = null;
		mThread = null;
	}

	/**
	 * Removes the grid toggle when there is no grid view, and removes the sync item before Ice
	 * Cream Sandwich.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.romlist, menu);
        if(mGridView == null) {
			menu.removeItem(R.id.menu_romlist_show_grid);
        }
        if(EmuEnvironment.isIceCreamSandwichOrLater() == false) {
			menu.removeItem(R.id.menu_romlist_dbxsync);
        }
        return true;
    }

	/**
	 * Also used by showTVOptionsMenu, so the popup's grid item shows the same check state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_romlist_show_grid);
		if(item != null) {
			item.setCheckable(true);
			item.setChecked(mShowGrid);
		}
		return true;
	}
	
	/**
	 * Shared by the options menu and the TV popup menu. It returns true for every item id,
	 * including unknown ones.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_romlist_search:
			startSearchRomFiles();
			break;
		case R.id.menu_romlist_romdir:
			RomListActivity.this.showRomDirActivity();
			break;
		case R.id.menu_romlist_help:
			RomListActivity.this.showHelpDialog();
			break;
		case R.id.menu_romlist_preferences:
			RomListActivity.this.showPreferencesActivity();
			break;
		case R.id.menu_romlist_manage_save_data:
			RomListActivity.this.showSaveDataManageActivity();
			break;
		case R.id.menu_romlist_dbxsync:
			EmuDbxConnect.showPreferences(this, REQ_CODE_DBX_LINK);
			break;
		case R.id.menu_romlist_games_database:
			RomListActivity.this.showGamesDatabase();
			break;
		case R.id.menu_romlist_show_grid:
			onShowGrid();
			break;
		}
		return true;
	}
	
	/**
	 * Flips and saves the grid choice, then rebinds the adapter to the visible view. The list is
	 * redrawn so that rows use the layout chosen by getView.
	 */
	private void onShowGrid() {
		mShowGrid = !mShowGrid;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putBoolean(PREF_SHOWGRID, mShowGrid).commit();
		switchListView();
		if(mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}
	
	private void showPreferencesActivity() {
		Intent i = new Intent(this, EmuPrefActivity.class);
		startActivityForResult(i, REQ_CODE_ROMDIR);
	}
	
	/**
	 * The neutral button opens the games database, the same action as the menu item.
	 */
	private void showHelpDialog() {
		LinearLayout layout = (LinearLayout)LayoutInflater.from( this).inflate(R.layout.help_dialog, null);
		TextView textView = (TextView)layout.findViewById(R.id.textView_help);
		textView.setText(R.string.msg_rom_help);

		AlertDialog.Builder dialog = new AlertDialog.Builder(RomListActivity.this);
		
		dialog.setView(layout);
		dialog.setTitle(R.string.menu_help);
		dialog.setPositiveButton(R.string.button_ok, null);
		dialog.setNeutralButton(R.string.menu_games_database, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog1, int which) {
				showGamesDatabase();
			}
		});
		dialog.show();
	}
	
	/**
	 * Taps are ignored while the activity is finishing, while the engine has a ROM open, or while
	 * a launch is pending. The position is saved first, so the list reopens at this row. On KitKat
	 * and later, an unwritable save folder asks for confirmation before launching. mBusy is set
	 * just before the download step, which then starts the emulator itself or reports back later.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(isFinishing())
			return;
		if(EmuEngine.isOpened() || mBusy)
			return;
		String path = (String)((Map<?, ?>)parent.getItemAtPosition(position)).get("Path");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putInt(PREF_LASTPOSITION, position).commit();
		File file = new File(path);
		if (file.exists() == false) {
			Toast.makeText(RomListActivity.this, R.string.msg_error_open_file, Toast.LENGTH_SHORT).show();
		} else {
			SaveFileName.init(this);
			SaveFileName.importSaveFile(path);
			if(EmuEnvironment.isKitkatOrLater()) {
				if (isAvailableSaveDir(file) == false) {
					showSaveDirErrorMsg(path);
					return;
				}
			}
			mBusy = true;
			requestDownloadFromDbx(path);
		}
	}
	
	private void startEmuActivity(String romPath) {
		Intent i = new Intent(RomListActivity.this, MainActivity.class);

		i.putExtra("Path", romPath);
		
		startActivityForResult(i, REQ_CODE_EMUACTIVITY);
	}
	
	/**
	 * If requestDownload returns false, the emulator starts at once. Otherwise the result arrives
	 * later in onActivityResult under REQ_CODE_DBX_DL.
	 */
	private void requestDownloadFromDbx(String romPath) {
		if(!EmuDbxConnect.requestDownload(this, romPath, REQ_CODE_DBX_DL)) {
			startEmuActivity(romPath);
		}
	}
	
	/**
	 * Returns true only when it started the emulator, which requires RESULT_OK and a RomPath
	 * extra. On false, the caller clears mBusy so taps work again.
	 */
	private boolean onDbxSyncDl(int resultCode, Intent data) {
		boolean busy = false;
		if(data != null) {
			String romPath = data.getStringExtra("RomPath");
			if(romPath != null) {
				if(resultCode == RESULT_OK) {
					startEmuActivity(romPath);
					busy = true;
				}
			}
		}
		return busy;
	}

	/**
	 * Checks the redirect save folder when one is set, and otherwise the folder that holds the
	 * ROM.
	 */
	private boolean isAvailableSaveDir(File file) {
		String redirectDir = SaveFileName.getCurrentSaveDir();
		if(redirectDir != null) {
			return isWritableDir(redirectDir);
		} else {
			return isWritableDir(file.getParent());
		}
	}

	/**
	 * Probes by creating and deleting test.tmp. A missing slash is added first, so "/a" becomes
	 * "/a/test.tmp". If the file already exists, createNewFile returns false without throwing, and
	 * the folder still counts as writable.
	 */
	private boolean isWritableDir(String path) {
		if(!path.endsWith("/"))
			path += "/";
		File file = new File(path + "test.tmp");
		try {
			file.createNewFile();
		} catch(IOException e) {
			file.delete();
			return false;
		}
		file.delete();
		return true;
	}

	/**
	 * OK launches the same way as a normal tap. Cancel leaves mBusy false, so the list stays
	 * usable.
	 */
	private void showSaveDirErrorMsg(final String romPath) {
		AlertDialog.Builder ad = new AlertDialog.Builder(RomListActivity.this);
		ad.setTitle(getString(R.string.title_notice));
		ad.setMessage(R.string.msg_error_savedir);
		ad.setNegativeButton(R.string.button_cancel,  null);
		ad.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mBusy = true;
				requestDownloadFromDbx(romPath);
			}
		});
		ad.show();
	}

	/**
	 * Skipped while finishing, so no dialog is attached to a closing window.
	 */
	private void showEmptyMessage() {
		if(!isFinishing()) {
			AlertDialog.Builder ad = new AlertDialog.Builder(RomListActivity.this);
			ad.setTitle(getString(R.string.app_name));
			ad.setMessage(R.string.msg_rom_not_found);
			ad.setPositiveButton(R.string.button_ok,  null);
			ad.setNegativeButton(R.string.menu_help, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showHelpDialog();
				}
			});
			ad.show();
		}
	}
	
	/**
	 * The picker opens at the current root, and its choice returns as "ResultPath" under
	 * REQ_CODE_ROMDIR.
	 */
	private void showRomDirActivity() {
		Intent intent = new Intent(this, RomDirActivity.class);
		intent.putExtra("StartPath", mRomRootDir);
		startActivityForResult(intent, REQ_CODE_ROMDIR);
	}

	/**
	 * Not opened while the engine has a ROM open.
	 */
	private void showSaveDataManageActivity() {
		if(!EmuEngine.isOpened()) {
			Intent intent = new Intent(this, SaveDataManageActivity.class);
			startActivityForResult(intent, REQ_CODE_SAVE_DATA_MANAGE);
		}
	}

	/**
	 * A new root is saved and triggers a fresh search. Returning from save data management reloads
	 * the list whatever the result, so changed thumbnails show. Returning from the emulator clears
	 * mBusy and reloads only that ROM's thumbnail.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQ_CODE_ROMDIR:
			if(resultCode == RESULT_OK) {
				mRomRootDir = data.getStringExtra("ResultPath");
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				prefs.edit().putString(PREF_ROMROOTDIR, mRomRootDir).commit();
				startSearchRomFiles();
			}
			break;
		case REQ_CODE_SAVE_DATA_MANAGE:
			updateRomList();
			break;
		case REQ_CODE_EMUACTIVITY:
			mBusy = false;
			if(data != null) {
				String path = data.getStringExtra("Path");
				if(path != null) {
					updateAutoSaveStateBitmap(path);
					mAdapter.notifyDataSetChanged();
				}
			}
			break;
		case REQ_CODE_DBX_DL:
			if(!onDbxSyncDl(resultCode, data))
				mBusy = false;
			break;
		}
	}

	/**
	 * When the engine has this row's ROM open, every item that changes that ROM's files is
	 * disabled. The row comes from mListRomInfo at the menu's adapter position.
	 */
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.romlist_ctx, menu);
	    if(EmuEngine.isOpened()) {
	    	if(!isFinishing()) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
				String path = mListRomInfo.get(info.position).get(MAP_ELEM_PATH);
				String curPath = EmuEngine.getCurrentROMFullPath();
				if(curPath.equals(path)) {
					menu.findItem(R.id.menu_romlist_hide).setEnabled(false);
					menu.findItem(R.id.menu_romlist_rename).setEnabled(false);
					menu.findItem(R.id.menu_romlist_del_auto_state).setEnabled(false);
					menu.findItem(R.id.menu_romlist_del_state).setEnabled(false);
					menu.findItem(R.id.menu_romlist_del_save).setEnabled(false);
					menu.findItem(R.id.menu_romlist_del_all_data).setEnabled(false);
					menu.findItem(R.id.menu_romlist_del_all).setEnabled(false);
				}
			}
		}
	}

	/**
	 * The row map is final so the confirmation dialogs can act on it after this method returns.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		final Map<String, String> map = mListRomInfo.get(info.position);

		switch(item.getItemId()) {
		case R.id.menu_romlist_hide:
			hideRomFile(map);
			break;
		case R.id.menu_romlist_rename:
			showRenameDialog(map);
			break;
		case R.id.menu_romlist_del_auto_state:
		case R.id.menu_romlist_del_state:
		case R.id.menu_romlist_del_save:
		case R.id.menu_romlist_del_all_data:
			showClearFileDialog(item.getItemId(), map);
			break;
		case R.id.menu_romlist_del_all:
			showDeleteRomFileDialog(map);
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Only the preference entry becomes "/", and the file stays on disk. When the last row is
	 * gone, PREF_SEARCH is reset so the next resume searches again.
	 */
	private void hideRomFile(Map<String, String> map) {
		String path = map.get(MAP_ELEM_PATH);
		replacePreferencesPath(path, PATH_EMPTY);
		mListRomInfo.remove(map);
		mAdapter.buildSectionIndex();
		mAdapter.notifyDataSetChanged();
		if(mListRomInfo.isEmpty() == true) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.edit().putBoolean(PREF_SEARCH, false).commit();
		}
	}
			
	/**
	 * Drops the cached thumbnail and reloads it at once, so the next getView shows the image the
	 * emulator just wrote.
	 */
	@SuppressLint("NewApi")
	private void updateAutoSaveStateBitmap(String path) {
		if(mBitmapCache != null) {
			String pngPath = SaveFileName.getAutoSaveBitmapPath(path);
			mBitmapCache.remove(pngPath);
			mBitmapCache.getBitmap(pngPath);
		}
	}

	/**
	 * A null base means there is no auto state folder for this ROM, and nothing is done. The cache
	 * entry is dropped and the list redrawn only when a thumbnail file actually existed.
	 */
	@SuppressLint("NewApi")
	private void clearAutoSaveState(String path) {
		String base = SaveFileName.getROMSaveBasePath(path, SaveFileName.DIR_AUTO_STATE);
		if(base != null) {
			File file = new File(SaveFileName.getAutoSaveStatePath(base));
			if(file.exists()) {
				file.delete();
			}
			String pngPath = SaveFileName.getAutoSaveBitmapPath(path);
			File pngFile = new File(pngPath);
			if(pngFile.exists()) {
				pngFile.delete();
				if(mBitmapCache != null)
					mBitmapCache.remove(pngPath);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Deletes each slot from 0 to STATE_MAX - 1, both the state file and its bitmap, skipping
	 * files that are absent.
	 */
	private void clearSaveState(String path) {
		String base = SaveFileName.getROMSaveBasePath(path, SaveFileName.DIR_STATE);
		if(base != null) {
			for(int i = 0; i < EmuDef.STATE_MAX; i++) {
				File file = new File(SaveFileName.getSaveStatePath(base, i));
				if(file.exists()) {
					file.delete();
				}
				file = new File(SaveFileName.getSaveStateBitmapPath(base, i));
				if(file.exists()) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Removes the battery save (.sav) and the .rtc file that share the save folder's base path.
	 */
	private void clearSaveFile(String path) {
		String base = SaveFileName.getROMSaveBasePath(path, SaveFileName.DIR_SAVE);
		if(base != null) {
			File file = new File(base + ".sav");
			if(file.exists())
				file.delete();
			file = new File(base + ".rtc");
			if(file.exists())
				file.delete();
		}
	}

	private void clearCheatFile(String path) {
		String base = SaveFileName.getROMSaveBasePath(path, SaveFileName.DIR_CHEAT);
		if(base != null) {
			File file = new File(base + ".cht");
			if(file.exists())
				file.delete();
		}
	}
	
	private void clearAllData(String path) {
		clearAutoSaveState(path);
		clearSaveFile(path);
		clearSaveState(path);
		clearCheatFile(path);
	}

	/**
	 * Clears every kind of save data and then the ROM itself. After that it replaces the
	 * preference entry with "/" and updates the list, the same way hideRomFile does.
	 */
	private void DeleteRomFile(Map<String, String> map) {
		String path = map.get(MAP_ELEM_PATH);
		clearAutoSaveState(path);
		clearSaveState(path);
		clearSaveFile(path);
		clearCheatFile(path);
		File file = new File(path);
		if(file.exists())
			file.delete();
		replacePreferencesPath(path, PATH_EMPTY);
		mListRomInfo.remove(map);
		mAdapter.buildSectionIndex();
		mAdapter.notifyDataSetChanged();
		if(mListRomInfo.isEmpty() == true) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.edit().putBoolean(PREF_SEARCH, false).commit();
		}
	}
	
	/**
	 * Replaces only the first matching key and stops. "/" placeholders are skipped, so they never
	 * match src.
	 */
	private void replacePreferencesPath(String src, String dst) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		for(int i = 0; ; i++) {
			String path = prefs.getString(PREF_PATH + i, "");
			if(path.length() == 0)
				break;
			if(path.equals(PATH_EMPTY))
				continue;
			if(path.equals(src)) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString(PREF_PATH + i, dst);
				edit.commit();
				break;
			}
		}
	}

	private void showDeleteRomFileDialog(final Map<String, String> map){
		AlertDialog.Builder ad = new AlertDialog.Builder(RomListActivity.this);
		ad.setTitle(getString(R.string.menu_romlist_del_all));
		ad.setMessage(getString(R.string.msg_romlist_del_all) + map.get(MAP_ELEM_NAME));
		ad.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				DeleteRomFile(map);
			}
		});
		ad.setNegativeButton(R.string.button_cancel, null);
		ad.show();
	}
	
	/**
	 * The title is chosen by item id, and an unknown id returns without showing anything. The same
	 * id later selects which clear method runs.
	 */
	private void showClearFileDialog(final int id, final Map<String, String> map){
		AlertDialog.Builder ad = new AlertDialog.Builder(RomListActivity.this);
		switch(id) {
		case R.id.menu_romlist_del_auto_state:
			ad.setTitle(getString(R.string.menu_romlist_del_auto_state));
			break;
		case R.id.menu_romlist_del_state:
			ad.setTitle(getString(R.string.menu_romlist_del_state));
			break;
		case R.id.menu_romlist_del_save:
			ad.setTitle(getString(R.string.menu_romlist_del_save));
			break;
		case R.id.menu_romlist_del_all_data:
			ad.setTitle(getString(R.string.menu_romlist_del_all_data));
			break;
		default:
			return;
		}
		ad.setMessage(getString(R.string.msg_romlist_del) + map.get(MAP_ELEM_NAME));
		ad.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch(id) {
				case R.id.menu_romlist_del_auto_state:
					clearAutoSaveState(map.get(MAP_ELEM_PATH));
					break;
				case R.id.menu_romlist_del_state:
					clearSaveState(map.get(MAP_ELEM_PATH));
					break;
				case R.id.menu_romlist_del_save:
					clearSaveFile(map.get(MAP_ELEM_PATH));
					break;
				case R.id.menu_romlist_del_all_data:
					clearAllData(map.get(MAP_ELEM_PATH));
					break;
				}
			}
		});
		ad.setNegativeButton(R.string.button_cancel, null);
		ad.show();
	}
	
	/**
	 * The extension keeps its dot, and the edit box shows the name without it. The OK listener is
	 * set after show so that invalid input leaves the dialog open, instead of the builder's
	 * handler dismissing it. Example: "/roms/game.gba" with "new" entered gives "/roms/new.gba".
	 * The dot is a rejected character, so the extension cannot change.
	 */
	private void showRenameDialog(Map<String, String> map) {
		String path = map.get(MAP_ELEM_PATH);
		String fileName = getFileName(path);
		int lastDot = fileName.lastIndexOf(".");
		final Map<String, String> fMap = map;
		final String dir = fMap.get(MAP_ELEM_DIR);
		final String ext = (lastDot == -1) ? "" : fileName.substring(lastDot);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.menu_romlist_rename));
		final EditText edit = new EditText(this);
		edit.setText(fileName.substring(0, lastDot));
		edit.setSingleLine();
		dialog.setView(edit);
		dialog.setNegativeButton(R.string.button_cancel, null);
		dialog.setPositiveButton(R.string.button_ok, null);
		final AlertDialog dlg = dialog.show();
		Button button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String str = edit.getText().toString();
				if(str.length() == 0) {
					return;
				}
				char[] chars = {'.', '*', '/', '\\', '"', ':', '?', '<', '>', '|'};
				for(int i = 0; i < chars.length; i++) {
					if(str.contains("" + chars[i]) == true) {
						Toast.makeText(RomListActivity.this, R.string.msg_romlist_error_invalidchar, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				String newPath = dir + str + ext;
				boolean ret = renameRomFile(fMap, newPath);
				if(ret)
					dlg.dismiss();
				else
					Toast.makeText(RomListActivity.this, R.string.msg_romlist_error_rename, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Works in two passes over parallel lists. The first pass refuses the whole rename if any
	 * destination exists. The second moves only sources that exist. Pairs whose old and new files
	 * are equal are skipped in both passes. The ROM is added last, so it moves only after its save
	 * files. On success, the shared row map, the preference key and the section index are updated,
	 * and the adapter is told.
	 */
	private boolean renameRomFile(Map<String, String> map, String newPath) {
		boolean ret = false;
		String oldPath = map.get(MAP_ELEM_PATH);
		ArrayList<File> fileListOld = new ArrayList<File>();
		ArrayList<File> fileListNew = new ArrayList<File>();

		// Builds parallel old and new lists from the four save folders: the auto state, the state
		// slots, .sav and .rtc, and .cht. A null base for either path in any folder leaves the
		// method returning false before any file is touched.
		String oldBase = SaveFileName.getROMSaveBasePath(oldPath, SaveFileName.DIR_AUTO_STATE);
		if(oldBase != null) {
			String newBase = SaveFileName.getROMSaveBasePath(newPath, SaveFileName.DIR_AUTO_STATE);
			if(newBase != null) {
				File fileOld = new File(SaveFileName.getAutoSaveStatePath(oldBase));
				File fileNew = new File(SaveFileName.getAutoSaveStatePath(newBase));
				fileListOld.add(fileOld);
				fileListNew.add(fileNew);
				
				// Thumbnail paths come from the ROM path itself rather than from the base path.
				File bmpFileOld = new File(SaveFileName.getAutoSaveBitmapPath(oldPath));
				File bmpFileNew = new File(SaveFileName.getAutoSaveBitmapPath(newPath));
				fileListOld.add(bmpFileOld);
				fileListNew.add(bmpFileNew);

				oldBase = SaveFileName.getROMSaveBasePath(oldPath, SaveFileName.DIR_STATE);
				if(oldBase != null) {
					newBase = SaveFileName.getROMSaveBasePath(newPath, SaveFileName.DIR_STATE);
					if(newBase != null) {
						for(int i = 0; i < EmuDef.STATE_MAX; i++) {
							File fileSaveOld = new File(SaveFileName.getSaveStatePath(oldBase, i));
							File fileSaveNew = new File(SaveFileName.getSaveStatePath(newBase, i));
							fileListOld.add(fileSaveOld);
							fileListNew.add(fileSaveNew);
							
							File fileBmpOld = new File(SaveFileName.getSaveStateBitmapPath(oldBase, i));
							File fileBmpNew = new File(SaveFileName.getSaveStateBitmapPath(newBase, i));
							fileListOld.add(fileBmpOld);
							fileListNew.add(fileBmpNew);
						}

						oldBase = SaveFileName.getROMSaveBasePath(oldPath, SaveFileName.DIR_SAVE);
						if(oldBase != null) {
							newBase = SaveFileName.getROMSaveBasePath(newPath, SaveFileName.DIR_SAVE);
							if(newBase != null) {
								File fileSavOld = new File(oldBase + ".sav");
								File fileSavNew = new File(newBase + ".sav");
								fileListOld.add(fileSavOld);
								fileListNew.add(fileSavNew);
								
								File fileRtcOld = new File(oldBase + ".rtc");
								File fileRtcNew = new File(newBase + ".rtc");
								fileListOld.add(fileRtcOld);
								fileListNew.add(fileRtcNew);
								
								oldBase = SaveFileName.getROMSaveBasePath(oldPath, SaveFileName.DIR_CHEAT);
								if(oldBase != null) {
									newBase = SaveFileName.getROMSaveBasePath(newPath, SaveFileName.DIR_CHEAT);
									if(newBase != null) {
										File fileChtOld = new File(oldBase + ".cht");
										File fileChtNew = new File(newBase + ".cht");
										fileListOld.add(fileChtOld);
										fileListNew.add(fileChtNew);
										
										File fileRomOld = new File(oldPath);
										File fileRomNew = new File(newPath);
										fileListOld.add(fileRomOld);
										fileListNew.add(fileRomNew);

										// abort if any destination file already exists
										for(int i = 0; i < fileListOld.size(); i++) {
											File itemOld = fileListOld.get(i);
											File itemNew = fileListNew.get(i);
											if(itemNew.equals(itemOld) == false) {
												if(itemNew.exists() == true) {
													return ret;
												}
											}
										}

										// Sources that do not exist, such as unused state slots,
										// are skipped rather than treated as failures.
										for(int i = 0; i < fileListOld.size(); i++) {
											File itemOld = fileListOld.get(i);
											File itemNew = fileListNew.get(i);
											if(itemNew.equals(itemOld) == false) {
												if(itemOld.exists() == true) {
													if(!itemOld.renameTo(itemNew)) {
														return ret;
													}
												}
											}
										}
										
										// The row map is the one stored in mListRomInfo, so
										// changing it updates the visible row in place.
										map.put(MAP_ELEM_NAME, getDisplayName(newPath));
										map.put(MAP_ELEM_DIR, getParentDir(newPath));
										map.put(MAP_ELEM_PATH, newPath);
										replacePreferencesPath(oldPath, newPath);
										mAdapter.buildSectionIndex();
										mAdapter.notifyDataSetChanged();
										ret = true;
									}
								}
							}
						}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * When the package is not installed, getLaunchIntentForPackage returns null, so setFlags
	 * throws. The catch then opens the store page instead.
	 */
	private void showGamesDatabase() {
		try {
			String pkgName = "com.emugamesdb.app";
			Intent i = getPackageManager().getLaunchIntentForPackage(pkgName);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} catch(Exception e) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.emugamesdb.app"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	/**
	 * Orders rows by display name, ignoring case. buildSectionIndex relies on this order, because
	 * equal first letters must be next to each other.
	 */
	class RomInfoComparator implements Comparator<Map<String, String>> {
		@Override
		public int compare(Map<String, String> object1,
				Map<String, String> object2) {
			String str1 = object1.get(MAP_ELEM_NAME);
			String str2 = object2.get(MAP_ELEM_NAME);
			return str1.compareToIgnoreCase(str2); 
		}
	}
	
	/**
	 * Example: W = 128 gives temp = 32, so the icon is drawn from 32 to 96, centered in the middle
	 * half of a dark blue square. Any exception is swallowed and leaves the bitmaps null or partly
	 * made.
	 */
	private void createDefaultBitmap() {
		// only W=H supported.
		try {
			int W = EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_DEF);
			mDefBitmap = Bitmap.createBitmap(W, W, Bitmap.Config.RGB_565);
			mBlankBitmap = Bitmap.createBitmap(W, W, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(mDefBitmap);
			canvas.drawARGB(0xff, 0, 0, 0x22);
			Paint paint = new Paint();
			Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			Rect src = new Rect(0, 0, icon.getWidth(), icon.getHeight());
			int temp = W / 4;
			Rect dst = new Rect(temp, temp, temp * 3, temp * 3);
			paint.setAntiAlias(true);
			canvas.drawBitmap(icon, src, dst, paint);
			icon.recycle();
		} catch(Exception e){
		}
	}

	/**
	 * Anchored to the menu button and built from its own menu resource. It reuses
	 * onPrepareOptionsMenu and onOptionsItemSelected, so check state and actions match the options
	 * menu.
	 */
	@SuppressLint("NewApi")
	private void showTVOptionsMenu() {
		View anchorView = findViewById(R.id.buttonMenu);
		PopupMenu menu = new PopupMenu(this, anchorView);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.romlist_tv, menu.getMenu());
		onPrepareOptionsMenu(menu.getMenu());
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
			}
		});
		menu.show();
	}

	/**
	 * Loads a thumbnail through the cache off the main thread. Row views are recycled, so
	 * onPostExecute applies the result only if the view's tag still names this path. A null result
	 * shows the default bitmap.
	 */
	public class BitmapLoadTask extends AsyncTask<Void, Void , Bitmap> {
		private String mPath;
		private ImageView mImageView;
		private BitmapCache mBitmapCache;
		private Bitmap mDefBitmap;
		
		public BitmapLoadTask(String path, ImageView imageView, BitmapCache bitmapCache, Bitmap defBitmap) {
			mPath = path;
			mImageView = imageView;
			mBitmapCache = bitmapCache;
			mDefBitmap = defBitmap;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return mBitmapCache.getBitmap(mPath);
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			String t = (String)mImageView.getTag();
			if(t.equals(mPath)) {
				mImageView.setImageBitmap((bitmap == null) ? mDefBitmap : bitmap);
			}
		}
	}

	/**
	 * Reads mListRomInfo directly, so any change to that list must be followed by
	 * notifyDataSetChanged. After any reorder, buildSectionIndex must run first.
	 */
	public class RomListAdapter extends BaseAdapter implements SectionIndexer {
		private HashMap<String, Integer> mSectionIndexMap = new HashMap<String, Integer>();
		private String[] mSectionIndexString = null;
		private LayoutInflater mInflater;

		public RomListAdapter(Context c) {
			mInflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mListRomInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return mListRomInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The layout follows mShowGrid only when a new view is inflated, and the directory text is
		 * set only if that layout has a directory view. On a cache hit the thumbnail shows at
		 * once. On a miss, the blank bitmap shows while a BitmapLoadTask loads the image. The tag
		 * is set here, before that task can post its result.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret = convertView;
			if(ret == null) {
				ret = mInflater.inflate(mShowGrid ? R.layout.romlist_item2 : R.layout.romlist_item,  null);
			}
			
			Map<String, String> map = mListRomInfo.get(position);
			TextView textView = (TextView)ret.findViewById(R.id.textView_romitem_name);
			textView.setText(map.get(MAP_ELEM_NAME));
			TextView textViewDir = (TextView)ret.findViewById(R.id.textView_romitem_dir);
			if(textViewDir != null)
				textViewDir.setText(map.get(MAP_ELEM_DIR));
			ImageView imageView = (ImageView)ret.findViewById(R.id.imageView_romitem_image);
			if(mBitmapCache != null) {
				String path = SaveFileName.getAutoSaveBitmapPath(map.get(MAP_ELEM_PATH));
				Bitmap bitmap = mBitmapCache.getCachedBitmap(path);
				if(bitmap != null)
					imageView.setImageBitmap(bitmap);
				else {
					BitmapLoadTask task = new BitmapLoadTask(path, imageView, mBitmapCache, mDefBitmap);
					task.execute();
					imageView.setImageBitmap(mBlankBitmap);
				}
				imageView.setTag(path);
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.GONE);
			}

			return ret;
		}

		@Override
		public Object[] getSections() {
			return this.mSectionIndexString;
		}

		/**
		 * A section past the end maps to position 0.
		 */
		@Override
		public int getPositionForSection(int section) {
			if(section >= this.mSectionIndexString.length) {
				return 0;
			}
			return this.mSectionIndexMap.get(this.mSectionIndexString[section]);
		}

		/**
		 * Scans the sections linearly for the row's uppercased first letter. With names "alpha",
		 * "Beta" and "bravo", position 2 gives "B", which is section 1. Out of range positions and
		 * letters not found give 0.
		 */
		@Override
		public int getSectionForPosition(int position) {
			if(position >= mListRomInfo.size()) {
				return 0;
			}
			String sec = mListRomInfo.get(position).get(MAP_ELEM_NAME).substring(0,1).toUpperCase();
			for(int j = 0; j < mSectionIndexString.length; j++) {
				String str = mSectionIndexString[j]; 
				if(str.equals(sec)) {
					return j;
				}
			}
			return 0;
		}
		
		/**
		 * Records the first position of each uppercased first letter. Sorted "apple", "Avenger",
		 * "boat" give A at 0, B at 2 and the sections [A, B]. Names for which substring throws,
		 * such as empty ones, are left out.
		 */
		public void buildSectionIndex() {
			mSectionIndexMap.clear();
			ArrayList<String> sectionList = new ArrayList<String>();
			for(int i = 0; i < mListRomInfo.size(); i++) {
				String section = null;
				try {
					section = mListRomInfo.get(i).get(MAP_ELEM_NAME).substring(0,1).toUpperCase();
				} catch(Exception e) {
					continue;
				}
				if(!mSectionIndexMap.containsKey(section)) {
					mSectionIndexMap.put(section, i);
					sectionList.add(section);
				}
			}
			mSectionIndexString = new String[sectionList.size()];
			sectionList.toArray(mSectionIndexString);
		}
	}
}
