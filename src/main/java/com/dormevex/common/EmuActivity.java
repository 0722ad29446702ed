/*
 * Runs one emulation session. It opens the ROM named by the intent's "Path" extra, builds the
 * view, audio, key pad, cheat, frame-skip and thread helpers, and ties them to the activity
 * lifecycle. onResume calls startEmulation, which sets up the helpers and posts
 * HANDLER_INIT_UPDATE_SIZE so the layout is sized before mThread starts. onPause calls
 * stopEmulation, which stops the thread, flushes save RAM and writes the auto state. EmuThread
 * calls emulateFrame through its Callback; that method first applies any pause request and then
 * runs doFrame against EmuEngine. UI-thread code pauses the loop through requestSyncThreadState,
 * and follow-up work returns to the UI thread through mHandler.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngba.EmuDef;
import com.dormevex.johngba.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * Implements EmuThread.Callback, so the thread's start, exit and per-frame calls arrive here.
 * Several protected hooks are empty here and are left for subclasses to fill in, such as
 * showControllerDlg, onPreferencesActivityResult and onCheatListActivityResult.
 */
public class EmuActivity extends Activity implements EmuThread.Callback {
	protected FrameLayout mFrame = null;
	protected EmuView mView = null;
	protected EmuAudio mAudio = null;
	protected EmuKeyPad mKeyPad = null;
	protected EmuCheat mCheat = null;
	protected EmuThread mThread = null;
	protected FrameSkipHelper mFrameSkipHelper = null;
	protected EmuLayout mLayout = null;
	/**
	 * Starts true, so the loop idles until resumeEmulation clears it. After the thread is alive,
	 * only syncThreadState writes it, under mSyncThreadLock.
	 */
	protected boolean mPaused = true;
	/**
	 * Reset to 0 in initEmulation and passed to setTurbo.
	 */
	protected int mTurboKeyState = 0;
	protected boolean mPad2Enabled = false;
	protected DisplayMetrics mDisplayMetrics = new DisplayMetrics();

	/**
	 * Set after every completed doFrame and cleared once saveAutoState writes. A pause with no
	 * frame run since the last save therefore writes nothing.
	 */
	protected boolean mSaveAutoState = false;
	/**
	 * Becomes true only through message 200, and only while mAutoHideVPad holds.
	 */
	protected boolean mHideVPad = false;
	
	// プリファレンス
	protected boolean mAutoHideVPad = true;
	protected boolean mHideNavBar = true;
	protected boolean mToggleLR = false;
	protected boolean mFullscreen = true;
	/**
	 * The value is passed straight to setRequestedOrientation. The -1, 0 and 1 constants below
	 * match the platform's unspecified, landscape and portrait codes.
	 */
	protected int mOrientation = ORIENTATION_AUTO;
	protected boolean mAutoLoadState = true;
	protected boolean mEnableCheat = true;
	/**
	 * The speed that onKeyFastForward switches to. The speed dialog overwrites it whenever a speed
	 * other than 1.0 is chosen.
	 */
	protected float mFFSpeed = 2.0f;	// 高速化速度倍率
	
	/**
	 * The two negative codes are posted by doFrame when doFrameDirect reports a failure.
	 */
	public static final int HANDLER_LICENSE_ERROR = -1;
	public static final int HANDLER_EMULATE_ERROR = -2;
	/**
	 * Posted by doFrame when the frame layout has changed. It triggers a relayout that is not
	 * forced.
	 */
	public static final int HANDLER_NEED_UPDATE_SIZE = 2;
	/**
	 * Posted by startEmulation. Its handler forces a relayout and then starts mThread, so the
	 * first frame already has a sized layout.
	 */
	public static final int HANDLER_INIT_UPDATE_SIZE = 3;
	
	/**
	 * Passed to mFrameSkipHelper.sleep on each loop turn while paused.
	 */
	protected static final int THREAD_PAUSE_INTERVAL = 10;
	
	// プリファレンスデフォルト値
	public static final boolean DEF_ENABLE_CHEAT = true;
	public static final boolean DEF_MAIN_FULLSCREEN = true;
	public static final boolean DEF_HIDE_NAVBAR = true;
	public static final int DEF_ORIENTATION = EmuActivity.ORIENTATION_AUTO;
	public static final boolean DEF_AUTO_LOAD_STATE = true;
	public static final float DEF_FF_SPEED = 2.0f;
	public static final boolean DEF_AUTO_HIDE_VPAD = true;
	
	// プリファレンス設定用の文字列リソースID
	public static final int PREF_ENABLE_CHEAT = R.string.pref_key_other_enable_cheat;
	/**
	 * These resource IDs act as preference keys. loadPreferences and setDefaultPreferences pair
	 * each one with the DEF_ value above.
	 */
	public static final int PREF_MAIN_FULLSCREEN = R.string.pref_key_other_fullscreen;
	public static final int PREF_HIDE_NAVBAR = R.string.pref_key_other_hide_navbar;
	public static final int PREF_ORIENTATION = R.string.pref_key_other_orientation;
	public static final int PREF_AUTO_LOAD_STATE = R.string.pref_key_other_auto_load_state;
	public static final int PREF_FF_SPEED = R.string.pref_key_other_ff_speed2;
	public static final int PREF_AUTO_HIDE_VPAD = R.string.pref_key_input_auto_hide_vpad;

	public static final int ORIENTATION_LANDSCAPE = 0;
	public static final int ORIENTATION_PORTRAIT = 1;
	public static final int ORIENTATION_AUTO = -1;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to route each result.
	 */
	protected static final int REQ_CODE_PREFERENCES = 1;
	protected static final int REQ_CODE_STATE_LOAD = 2;
	protected static final int REQ_CODE_STATE_SAVE = 3;
	protected static final int REQ_CODE_CHEATLIST = 4;
	
	/**
	 * openROM reads this extra and puts the same path back into the activity result.
	 */
	protected static final String KEY_PATH = "Path";
	/**
	 * Appended to the external storage directory by saveScreenshot.
	 */
	protected static final String SCREENSHOTDIR = "/screenshot";

	/**
	 * The target pause state, written by the UI thread. mPaused follows it once the emulation
	 * thread calls syncThreadState. It starts true to match mPaused.
	 */
	protected boolean mRequestPause = true;
	/**
	 * Guards mRequestPause and mPaused. It is also the monitor for the wait and notify handshake
	 * between the two threads.
	 */
	protected Object mSyncThreadLock = new Object();

	/**
	 * Set true only when the user confirms the exit dialog.
	 */
	protected boolean mExitByUser = false;

	/**
	 * Built while the activity is being constructed on the UI thread. Messages posted from the
	 * emulation thread, EmuView or EmuKeyPad are therefore handled on the UI thread.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onHandleMessage(msg);
		}
	};
	
	/**
	 * Runs on the UI thread. The layout cases check mThread first because destroyControls sets it
	 * to null, and a message can still arrive after that.
	 */
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
		case HANDLER_EMULATE_ERROR:
			Toast.makeText(EmuActivity.this,
					R.string.msg_error_emulation,
					Toast.LENGTH_SHORT).show();
			finish();
			break;
		case HANDLER_NEED_UPDATE_SIZE:
			if (mThread != null) {
				updateLayout(false);
			}
			break;
		case HANDLER_INIT_UPDATE_SIZE:
			if (mThread != null) {
				updateLayout(true);
				mThread.start();
			}
			break;
		// Each virtual-pad action is wrapped in a pause and resume. The pause blocks until a live
		// thread has stopped running frames, so the engine is not stepping while the UI thread
		// reads or writes its state.
		case EmuVirtualPad.HANDLER_ID_SCREENSHOT:	// スクリーンショット
			pauseEmulation();
			saveScreenshot();
			resumeEmulation();
			break;
		case EmuVirtualPad.HANDLER_ID_QUICKSAVE:	// クイックセーブ
			pauseEmulation();
			onKeyQuickSave();
			resumeEmulation();
			break;
		case EmuVirtualPad.HANDLER_ID_QUICKLOAD:	// クイックロード
			pauseEmulation();
			onKeyQuickLoad();
			resumeEmulation();
			break;
		case EmuVirtualPad.HANDLER_ID_FASTFORWARD:	// 高速化切り替え
			pauseEmulation();
			onKeyFastForward();
			resumeEmulation();
			break;
		case 104:	// メニュー表示
			// Ignored while paused, for example while another window holds focus.
			if (!mPaused) {
				showPopupMenu();
			}
			break;
		case 200:	// 仮想パッドの自動非表示
			if (mAutoHideVPad) {
				mHideVPad = true;
				// setVPadEnabled also forces a relayout, so the freed pad area is taken by the
				// screen.
				setVPadEnabled(!mHideVPad);
			}
			break;
		}
	}

	public static void initClass(Context context) {
	}

	public static void uninitClass() {
	}
	
	@SuppressLint("NewApi")
	protected void createControls() {
		mFrame = (FrameLayout) findViewById(R.id.FrameLayout_main);
		mLayout = new EmuLayout(this, EmuDef.LAYOUT_FLAGS);
		mView = new EmuView(this, mFrame, mHandler, mLayout, EmuDef.FIXED_PITCH);
		mAudio = new EmuAudio(this, EmuDef.STEREO);
		mKeyPad = new EmuKeyPad(this, mHandler);
		mCheat = new EmuCheat();
		mThread = new EmuThread(this);
		mFrameSkipHelper = new FrameSkipHelper(this, mFrame);
		if (EmuEnvironment.isHoneycombOrLater()) {
			mFrame.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if ((visibility == 0) && (mThread != null) &&!mPaused) {
						hideNavBar(true);
					}
				}
			});
		}
	}
	
	/**
	 * Only drops references; mFrame and mLayout stay. With mThread null, pauseEmulation,
	 * resumeEmulation and the layout messages do nothing.
	 */
	protected void destroyControls() {
		mView = null;
		mAudio = null;
		mKeyPad = null;
		mCheat = null;
		mThread = null;
		mFrameSkipHelper = null;
	}
	
	/**
	 * Opens a ROM only when the engine has none open, so an already open ROM is kept. On success
	 * it sets RESULT_OK carrying the path. On failure it shows a toast and returns false. onCreate
	 * ignores the return value; initEmulation later finishes the activity if nothing is open.
	 */
	protected boolean openROM() {
		boolean ret = true;
		
		if (!EmuEngine.isOpened()) {
			String path = getIntent().getStringExtra(KEY_PATH);

			// ROMを開く
			if (!EmuService.openROM(getApplicationContext(),
					path,
					SaveFileName.getCurrentSaveDir())) {
				Toast.makeText(this, R.string.msg_error_open_file, Toast.LENGTH_SHORT).show();
				ret = false;
			}
			else {
				// 開いたROMのパスをIntentに記録
				Intent intent = new Intent();
				intent.putExtra(KEY_PATH, path);
				setResult(RESULT_OK, intent);
			}
		}
		
		return ret;
	}

	/**
	 * Reads the ROM path before closing, then passes that path to
	 * EmuDbxConnect.requestUploadAsync.
	 */
	protected void closeROM() {
		if (EmuEngine.isOpened()) {
			String path = EmuEngine.getCurrentROMFullPath();
			EmuService.closeROM(this);
			// バックアップ
			EmuDbxConnect.requestUploadAsync(this, path);
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      // フルスクリーン指定のため準備
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      
      // requestWindowFeature must come before setContentView; the platform rejects it once content
      // has been set.
      setContentView(R.layout.main);

  	// メインスレッドの優先度を上げておく
  	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

  	// ROMを開く
      openROM();

      // コントローラーを生成
      createControls();
      
      // デフォルト処理を実行
      initEmulation();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// stopEmulation runs first, while the engine is still open, so save RAM and the auto state
		// are written. closeROM comes last because both of those steps need an open ROM.
		super.onDestroy();
		stopEmulation();
		uninitLayout();
		mKeyPad.onDestroy();
		destroyControls();
		closeROM();	// 終了時にROMを閉じる
	}

	@Override
	public void onPause() {
		super.onPause();
		// This stops the thread entirely rather than just pausing it. onResume restarts it through
		// startEmulation, which reloads preferences, so changes made in EmuPrefActivity take
		// effect there.
		stopEmulation();
		mView.onPause();
		mKeyPad.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mView.onResume();
		mKeyPad.onResume();
		startEmulation();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared and re-inflated on every call. showPopupMenu also uses this method to fill a
		// PopupMenu, so both menus show the same items.
		menu.clear();
		getMenuInflater().inflate(R.menu.main, menu);
		
		// チートメニューを表示するか
		MenuItem cheatItem = menu.findItem(R.id.menu_main_cheat);
		cheatItem.setVisible(mEnableCheat);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown item IDs return false, which leaves them to default handling.
		boolean ret = true;
		
		switch (item.getItemId()) {
		case R.id.menu_main_load_state:
			showStateListActivity(REQ_CODE_STATE_LOAD);
			break;
		case R.id.menu_main_save_state:
			showStateListActivity(REQ_CODE_STATE_SAVE);
			break;
		case R.id.menu_main_preferences:
			showPreferencesActivity();
			break;
		case R.id.menu_main_exit:
			showExitDlg();
			break;
		case R.id.menu_main_reset:
			showResetDlg();
			break;
		case R.id.menu_main_controller:
			showControllerDlg();
			break;
		case R.id.menu_main_screenshot:
			saveScreenshot();
			break;
		case R.id.menu_main_fastforward:
			showSpeedSelectDlg();
			break;
		case R.id.menu_main_cheat:
			showCheatListActivity();
			break;
		default:
			ret = false;
			break;
		}
		
		return ret;
	}

	// ボタンが押された
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key pad gets the first chance at every key. Only keys it does not consume reach the
		// back-key case or the platform. The back key opens the exit dialog on touch devices and
		// the popup menu otherwise.
		boolean ret = false;

		if (mKeyPad.onKeyDown(keyCode, event)) {
			ret = true;
		}
		else {
			switch (keyCode) {
			// バックキーが押された
			case KeyEvent.KEYCODE_BACK:
				// タッチパネルが無ければメニューを表示
				if (EmuEnvironment.isExistTouchScreen(this)) {
					showExitDlg();
				}
				else {
					showPopupMenu();
				}
				break;
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
			}
		}

		return ret;
	}

	// ボタンが離された
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		
		if (mKeyPad.onKeyUp(keyCode, event)) {
			ret = true;
		}
		else {
			ret = super.onKeyUp(keyCode, event);
		}

		return ret;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Losing focus, for example to a dialog or a menu, pauses the loop. Regaining focus resets
		// the view and key pad input state before resuming. resumeEmulation does nothing if the
		// loop is not paused.
		if (hasFocus) {
			mView.reset();
			mKeyPad.reset();
			resumeEmulation();
		}
		else {
			pauseEmulation();
		}
	}

	protected void showPreferencesActivity() {
		Intent intent = new Intent(this, EmuPrefActivity.class);
		startActivityForResult(intent, REQ_CODE_PREFERENCES);
	}
	
	/**
	 * Does nothing without an open ROM. The request code picks the "save" flag, and the result
	 * comes back through onStateListActivityResult.
	 */
	protected void showStateListActivity(int reqCode) {
		if (EmuEngine.isOpened()) {
			boolean isSave = false;
			switch (reqCode) {
			case REQ_CODE_STATE_LOAD:
				isSave = false;
				break;
			case REQ_CODE_STATE_SAVE:
				isSave = true;
				break;
			}
			Intent intent = new Intent(this, StateListActivity.class);
			intent.putExtra("save", isSave);
			intent.putExtra("basepath",
					SaveFileName.getCurrentROMSaveBasePath(SaveFileName.DIR_STATE));
			startActivityForResult(intent, reqCode);
		}
	}
	
	protected void showCheatListActivity() {
		if (EmuEngine.isOpened() && mEnableCheat) {
			Intent intent = new Intent(this, CheatListActivity.class);
			intent.putExtra("basepath",
					SaveFileName.getCurrentROMSaveBasePath(SaveFileName.DIR_CHEAT));
			startActivityForResult(intent, REQ_CODE_CHEATLIST);
		}
	}
	
	protected void showExitDlg() {
		// With no ROM open there is nothing to lose, so the activity finishes without asking.
		if (!EmuEngine.isOpened()) {
			finish();
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.msg_exit);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mExitByUser = true;
					finish();
				}
			});
			builder.setNegativeButton(R.string.button_cancel, null);
			builder.show();
		}
	}

	protected void showResetDlg() {
		if (EmuEngine.isOpened()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_reset);
			builder.setMessage(R.string.msg_reset);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					resetEmulation();
				}
			});
			builder.setNegativeButton(R.string.button_cancel, null);
			builder.show();
		}
	}

	protected void showControllerDlg() {
		
	}

	protected void showSpeedSelectDlg() {
		// The table order must match R.array.title_array_speed, because the dialog index is used
		// directly in the table. The preselected entry comes from an exact float match. A current
		// speed of 4.0 selects index 4, while a speed missing from the table leaves index 0
		// (0.25). Choosing 8.0 stores 8.0 in mFFSpeed and in the preferences. Choosing 1.0 changes
		// only the running speed.
		if (EmuEngine.isOpened()) {
			final float speedTable[] = {0.25f, 0.5f, 1.0f, 2.0f, 4.0f, 8.0f, 16.0f};
			// 現在の速度がどれかを取得
			int sel = 0;
			float speed = mFrameSkipHelper.getSpeed();
			for (int i = 0; i < speedTable.length; i++) {
				if (speed == speedTable[i]) {
					sel = i;
					break;
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_speed);
			builder.setNegativeButton(R.string.button_cancel, null);
			builder.setSingleChoiceItems(R.array.title_array_speed, sel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setSpeed(speedTable[which]);
					// 高速化が選択されたら、速度を保存
					if (speedTable[which] != 1.0f) {
						mFFSpeed = speedTable[which];
						EmuPreferences.setFloat(EmuActivity.this, PREF_FF_SPEED, mFFSpeed);
					}
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}
	
	/**
	 * When quality is true, writes JPEG at quality 80; onSaveState and saveAutoState use this for
	 * thumbnails. Otherwise writes PNG. Returns false when the view gives no bitmap or an
	 * exception occurs. The bitmap is recycled after any write attempt.
	 */
	protected boolean saveScreenShotFile(String file, boolean quality) {
		boolean ret = false;
		Bitmap bitmap = mView.createScreenBitmap();
		if (bitmap == null) {
			ret = false;
		}
		else {
			// 画面のビットマップをファイルに保存
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				if (quality) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
				}
				else {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				}
				fos.flush();
				ret = true;
			} catch (Exception e) {}
			if (fos != null) {
				try {fos.close();} catch (Exception e) {}
			}
			bitmap.recycle();
		}
		return ret;
	}

	protected void saveScreenshot() {
		// Creates only the last directory level. Files are named "<ROM>-n.png", starting from n=1
		// and taking the first unused name. If "-1" and "-2" exist, "-3" is written. The first
		// write attempt ends the loop. A failed write or a failed mkdir falls through to the error
		// toast.
		if (EmuEngine.isOpened()) {
			boolean ret = false;
			
			// スクリーンショット用ディレクトリを作成
			String dirStr = Environment.getExternalStorageDirectory() + SCREENSHOTDIR;
			File dir = new File(dirStr);
			if (dir.exists() || dir.mkdir()) {
				int n = 1;
				while (true) {
							String saveStr = EmuEngine.getROMName() + "-" + n + ".png";
							File saveFile = new File(dirStr + "/" + saveStr);
							if (!saveFile.exists()) {
								ret = saveScreenShotFile(dirStr + "/" + saveStr, false);
								
								if (ret) {
									// スクリーンショット成功
									Toast.makeText(this,
											String.format(getString(R.string.msg_format_save_screenshot), saveStr),
											Toast.LENGTH_SHORT).show();
								}
								break;
							}
							n++;
				}
			}
			if (!ret) {
				// スクリーンショットが出来なかった旨のメッセージを出す
				Toast.makeText(this,
						getString(R.string.msg_error_screenshot),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	// 他のアクティビティが終了した
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code goes to its own handler. Unknown codes are ignored.
		switch (requestCode) {
		case REQ_CODE_PREFERENCES:
			// プリファレンスが終了した
			onPreferencesActivityResult(resultCode, data);
			break;
		case REQ_CODE_STATE_LOAD:
		case REQ_CODE_STATE_SAVE:
			// ステートリストが終了した
			onStateListActivityResult(requestCode, resultCode, data);
			break;
		case REQ_CODE_CHEATLIST:
			// チートリストが終了した
			onCheatListActivityResult(resultCode, data);
			break;
		}
	}

	/**
	 * Empty here. Preferences are re-read on the next startEmulation anyway.
	 */
	protected void onPreferencesActivityResult(int resultCode, Intent data) {

	}

	protected void onStateListActivityResult(int requestCode, int resultCode, Intent data) {
		// A state_id of -1 is the default when the extra is missing, and nothing happens in that
		// case. state_name is used only in the toast text.
		if (resultCode == RESULT_OK && EmuEngine.isOpened()) {
			String desc = data.getStringExtra("state_name");
			int id = data.getIntExtra("state_id", -1);
			
			if (id != -1) {
				switch (requestCode) {
				case REQ_CODE_STATE_LOAD:
					// ロード
					onLoadState(desc, id);
					break;
				case REQ_CODE_STATE_SAVE:
					// セーブ
					onSaveState(desc, id);
					break;
				}
			}
		}
	}

	// セーブを実行
	protected void onSaveState(String desc, int id) {
		// The JPEG thumbnail is written only after the state itself has saved. A failed thumbnail
		// write is not reported.
		String saveStateName = SaveFileName.getCurrentSaveStatePath(id);
		String saveBmpName = SaveFileName.getCurrentSaveStateBitmapPath(id);
		if (!saveState(saveStateName)) {
			String msg = String.format(getString(R.string.msg_format_state_save_error), desc);
			Toast toast = Toast.makeText(EmuActivity.this, msg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
		}
		else {
			saveScreenShotFile(saveBmpName, true);

			String msg = String.format(getString(R.string.msg_format_state_save), desc);
			Toast toast = Toast.makeText(EmuActivity.this, msg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
		}
	}

	// ロードを実行
	protected boolean onLoadState(String desc, int id) {
		// Returns whether the state loaded. A failure is reported with a toast at the top of the
		// screen.
		boolean ret = false;
		String saveStateName = SaveFileName.getCurrentSaveStatePath(id);
		if (!loadState(saveStateName)) {
			String msg = String.format(getString(R.string.msg_format_state_load_error), desc);
			Toast toast = Toast.makeText(EmuActivity.this, msg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
		}
		else {
			ret = true;
		}
		return ret;
	}
	
	protected void onCheatListActivityResult(int resultCode, Intent data) {
	}

	protected void initLayout() {
		// Refreshes the display metrics on every call. The view is uninitialized before mLayout is
		// rebuilt with the density, then initialized again against the new layout.
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		mView.uninit();
		mLayout.init(mDisplayMetrics.density);
		mView.init(this);
	}

	protected void uninitLayout() {
		mView.uninit();
		mLayout.uninit();
	}
	
	protected void updateLayout(boolean force) {
		try {
			// force skips the change check. The layout is updated first, because the view
			// rectangle and the frame-skip overlay are derived from it.
			if (force || mLayout.isLayoutChanged(mFrame)) {
				mLayout.updateLayout(this, mFrame.getWidth(), mFrame.getHeight());
				mView.updateRect();
				mFrameSkipHelper.updateLayout();
			}
		} catch (Exception e) {}
	}
	
	protected void initEmulation() {
		// Runs once from onCreate. Preferences are loaded first because loadAutoState reads
		// mAutoLoadState. Turbo, toggle-LR and pad-2 are all reset to off and pushed to mView.
		if (!EmuEngine.isOpened()) {
			finish();
		}
		else {
			// プリファレンス取得
			loadPreferences();

			// ターボキー初期化
			mTurboKeyState = 0;
			setTurbo(mTurboKeyState);
			
			// トグルL,R初期化
			mToggleLR = false;
			mView.setEnableToggleLR(mToggleLR);
			
			// モード初期化
			mPad2Enabled = false;
			mView.setPad2Enabled(mPad2Enabled);
			
			// オートロード
			loadAutoState();
		}
	}
	
	protected boolean startEmulation() {
		// エミュレーションを開始
		boolean ret = false;
		// The isStarted check makes repeated onResume calls harmless. The thread is not started
		// here but in the HANDLER_INIT_UPDATE_SIZE handler, after the layout has its size.
		// resetCheat follows loadPreferences so it sees the current mEnableCheat.
		if (EmuEngine.isOpened() && !mThread.isStarted()) {
			// プリファレンス取得
			loadPreferences();

			// 画面向き設定
			this.setRequestedOrientation(mOrientation);
			
			// レイアウトを初期化
			initLayout();

			// オーディオを開始
			mAudio.init(this);

			// コントローラーを開始
			mKeyPad.init(this);
	
			// フレームスキップを開始
			mFrameSkipHelper.init(this, mAudio);

			// チートを初期化
			resetCheat();
			
			// フルスクリーンに設定
			setFullscreen(true);
			hideNavBar(true);
			
			// スリープしないよう設定
			mView.setKeepScreenOn(true);
	
			// レイアウト更新後にメインスレッドを開始
			mHandler.sendEmptyMessage(HANDLER_INIT_UPDATE_SIZE);

			ret = true;
		}
		
		return ret;
	}
	
	// エミュレーションを終了
	protected void stopEmulation() {
		// The thread is stopped before save RAM is flushed and the auto state is saved, so no
		// frame runs while they are written.
		if (EmuEngine.isOpened() && mThread.isStarted()) {
			mThread.stop();
			flushSaveRAM();
			saveAutoState();
			
			uninitLayout();
			mCheat.uninit(true);
			
			mAudio.uninit();
			mKeyPad.uninit();
			mFrameSkipHelper.uninit();
			
			setFullscreen(false);
			hideNavBar(false);
			mView.setKeepScreenOn(false);
		}
	}
	
	// エミュレーションを一時停止
	protected void pauseEmulation() {
		// The sync request comes first. Audio, save RAM and the auto state are handled only after
		// the thread has stopped stepping.
		if (mThread != null && !mPaused) {
			requestSyncThreadState(true);
			
			mAudio.pause();
			// エミュレータに現在のSAVERAM状態をファイルに反映させる
			flushSaveRAM();
			saveAutoState();
			
			hideNavBar(false);
			mView.setKeepScreenOn(false);
		}
	}

	// エミュレーションを再開
	protected void resumeEmulation() {
		// The frame-skip helper is reset before the thread is released, so its timing starts fresh
		// from the resume.
		if (mThread != null && mPaused) {
			mView.setKeepScreenOn(true);
			hideNavBar(true);
			
			mAudio.resume();
			mFrameSkipHelper.reset();
			
			requestSyncThreadState(false);
		}
	}
	
	// スレッドの変更要求
	protected void requestSyncThreadState(boolean pause) {
		// Callers must request the opposite of mPaused: syncThreadState notifies only on a change,
		// so a live thread would otherwise never answer. This must not run on the emulation
		// thread, which would wait on itself. When the thread is not alive, both flags are set
		// directly because nothing would answer.
		synchronized(mSyncThreadLock) {
			if (!mThread.isAlive()) {
				mRequestPause = pause;
				mPaused = pause;
			}
			else {
				try {
					mRequestPause = pause;
					mSyncThreadLock.wait();
				} catch (Exception e) {}
			}
		}
	}

	// スレッドの変更要求に従う
	protected boolean syncThreadState() {
		// Called at the start of each frame. It copies the request into mPaused and wakes the
		// waiting UI thread, returning true only when the state changed.
		boolean ret = false;
		synchronized(mSyncThreadLock) {
			if (mPaused != mRequestPause) {
				mPaused = mRequestPause;
				mSyncThreadLock.notify();
				ret = true;
			}
		}
		return ret;
	}

	// 現在のスレッドの状態が要求状態になっているかチェック
	protected boolean isSyncedThreadState() {
		boolean ret;
		synchronized(mSyncThreadLock) {
			// True once the thread has applied the last request.
			ret = (mPaused == mRequestPause);
		}
		return ret;
	}

	// リセット
	protected void resetEmulation() {
		mView.reset();
		mAudio.reset();
		mKeyPad.reset();
		mFrameSkipHelper.reset();
		EmuEngine.reset();
	}
	
	// ステートロード
	protected boolean loadState(String fileName) {
		// Cheats are reloaded only after a successful load.
		boolean ret = true;
		
		if (!EmuEngine.loadState(fileName)) {
			ret = false;
		}
		else {
			resetCheat();
		}

		return ret;
	}
	
	// ステートセーブ
	protected boolean saveState(String fileName) {
		return EmuEngine.saveState(fileName);
	}
	
	// オートステートセーブ
	protected void saveAutoState() {
		// Writes only if a frame has run since the last save. Pausing twice without resuming saves
		// once. The thumbnail is written as JPEG next to the state.
		if (EmuEngine.isOpened() && mSaveAutoState) {
			saveState(SaveFileName.getCurrentAutoSaveStatePath());
			saveScreenShotFile(SaveFileName.getCurrentAutoSaveBitmapPath(), true);
			mSaveAutoState = false;
		}
	}
	
	// オートステートロード
	protected void loadAutoState() {
		// The result of loadState is not checked here.
		if (mAutoLoadState) {
			loadState(SaveFileName.getCurrentAutoSaveStatePath());
		}
	}
	
	@Override
	public void onEmuThreadStart() {

	}

	@Override
	public void onEmuThreadExit() {
		mView.uninitGL();
		// A loop that ended by itself (licence or emulation error) still answers a waiting
		// requestSyncThreadState.
		synchronized(mSyncThreadLock) {
			mSyncThreadLock.notifyAll();
		}
	}

	// フレーム処理
	@Override
	public boolean emulateFrame() {
		// Syncing first lets a pause request take effect before the next frame runs. While paused,
		// the loop sleeps and returns true. Otherwise the view and pad key bits are OR-ed
		// together, so 0x1 from the view and 0x10 from the pad give 0x11. doFrame's result is
		// returned to EmuThread.
		syncThreadState();

		boolean ret;
		if (mPaused) {
			mFrameSkipHelper.sleep(THREAD_PAUSE_INTERVAL);
			ret = true;
		}
		else {
			mView.checkInit();	//必要なら描画系を初期化
			
			mFrameSkipHelper.notifyStartFrame();
				// エミュレータを実行
				ret = doFrame(mView.getKeyState() | mKeyPad.getKeyState());
			mFrameSkipHelper.notifyEndFrame();
		}
		return ret;
	}
	
	// ROMを1フレーム進める
	protected boolean doFrame(int keyState) {
		boolean ret = false;
		
		// Layout work must run on the UI thread, so this thread only posts a message.
		if (mLayout.isLayoutChanged(mFrame)) {
			mHandler.sendEmptyMessage(HANDLER_NEED_UPDATE_SIZE);
		}

		// 描画用・音声用バッファとサイズ取得
		ByteBuffer texBuf = null;
		byte audioBuf[] = null;
		int audioBufLen = 0;
		// A buffer stays null (and the audio length 0) when the frame-skip helper skips it; the
		// engine receives null for that output.
		if (mFrameSkipHelper.shouldDrawFrame()) {
			texBuf = mView.getTexBuf();
		}
		if (mAudio.isAvailable() && mFrameSkipHelper.shouldWriteAudio()) {
			audioBuf = mAudio.getBuffer();
			audioBufLen = mAudio.getBufferLen();
		}
		
		// 1フレーム進める
		int result = EmuEngine.doFrameDirect(keyState, texBuf, audioBuf, audioBufLen);
		// -100 and -1 post their message and return false. Other negative results continue to the
		// flag tests below.
		if (result < 0) {
			switch (result) {
			case -100:	// ライセンスエラー
				mHandler.sendEmptyMessage(HANDLER_LICENSE_ERROR);
				return ret;
			case -1:	// エミュレーションエラー
				mHandler.sendEmptyMessage(HANDLER_EMULATE_ERROR);
				return ret;
			default:
				break;
			}
		}

		// bit 1: 音声あり
		if (mFrameSkipHelper.shouldWriteAudio()
				&& (result & EmuEngine.EMU_FRAME_UPDATE_SOUND) == EmuEngine.EMU_FRAME_UPDATE_SOUND) {
			mAudio.write();
		}

		// bit 0: 描画あり
		if ((result & EmuEngine.EMU_FRAME_UPDATE_GRAPHIC) == EmuEngine.EMU_FRAME_UPDATE_GRAPHIC) {
			mView.requestDrawFrame();
		}

		// Marks that the engine state has moved since the last auto save.
		mSaveAutoState = true;
		
		ret = true;
		
		return ret;
	}
	
	// フルスクリーン設定
	protected void setFullscreen(boolean enable) {
		// Enabling respects the mFullscreen preference. Disabling always clears the flag.
		if (enable) {
			if (mFullscreen)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	@SuppressLint("NewApi")
	protected void hideNavBar(boolean enable) {
		// On KitKat and later, with both mHideNavBar and mFullscreen set, the navigation bar is
		// made translucent and hidden with sticky immersive mode. Otherwise it uses low profile
		// when fullscreen and is visible when not. Disabling on KitKat and later changes flags
		// only when mHideNavBar is off. Before KitKat only low profile is used, and below
		// Honeycomb nothing changes.
		if (EmuEnvironment.isHoneycombOrLater()) {
			if (EmuEnvironment.isKitkatOrLater()) {
				if (enable) {
					int visibility;
					if (!mHideNavBar || !mFullscreen) {
						// ナビゲーションバーの半透明指定を解除
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
						visibility = mFullscreen ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE;
					}
					else {
						// ナビゲーションバーを半透明指定して非表示
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
						visibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
					}
					mFrame.setSystemUiVisibility(visibility);
				}
				else {
					if (!mHideNavBar) {
						// ナビゲーションバーの半透明指定を解除
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
						mFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
					}
				}
			}
			else {
				if (enable) {
					if (mFullscreen) {
						mFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
				}
				else {
					mFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
			}
		}
	}

	// ターボボタン設定
	public void setTurbo(int mode) {
		// Both the key pad and the view get the mode, since emulateFrame ORs their key states.
		mKeyPad.setTurbo(mode);
		mView.setTurbo(mode);
	}
	
	public void setSpeed(float speed) {
		mFrameSkipHelper.setSpeed(speed);
	}
	
	// 仮想パッド表示設定
	public void setVPadEnabled(boolean enabled) {
		// The forced relayout resizes the screen area to match the pad change.
		mView.setVPadEnabled(enabled);
		updateLayout(true);
	}
	
	// セーブRAMをフラッシュ
	public void flushSaveRAM() {
		if (EmuEngine.isOpened()) {
			EmuEngine.flushSaveRAM();
		}
	}
	
	// チートリセット
	protected void resetCheat() {
		// チートを読み込み
		mCheat.uninit(true);
		// mEnableCheat is passed along, so the cheat set follows the current preference.
		mCheat.init(SaveFileName.getCurrentROMSaveBasePath(SaveFileName.DIR_CHEAT), mEnableCheat);
	}
	
	// プリファレンス取得
	protected void loadPreferences() {
		// Each read falls back to the matching DEF_ value. Called from initEmulation and from
		// every startEmulation.
		mFullscreen = EmuPreferences.getBoolean(this, PREF_MAIN_FULLSCREEN, DEF_MAIN_FULLSCREEN);
		mOrientation = EmuPreferences.getInt(this, PREF_ORIENTATION, DEF_ORIENTATION);
		mAutoLoadState = EmuPreferences.getBoolean(this, PREF_AUTO_LOAD_STATE, DEF_AUTO_LOAD_STATE);
		mEnableCheat = EmuPreferences.getBoolean(this, PREF_ENABLE_CHEAT, DEF_ENABLE_CHEAT);
		mFFSpeed = EmuPreferences.getFloat(this, PREF_FF_SPEED, DEF_FF_SPEED);
		mAutoHideVPad = EmuPreferences.getBoolean(this, PREF_AUTO_HIDE_VPAD, DEF_AUTO_HIDE_VPAD);
		mHideNavBar = EmuPreferences.getBoolean(this, PREF_HIDE_NAVBAR, DEF_HIDE_NAVBAR);
	}

	public static void setDefaultPreferences(Context context) {
		// Registers this class's defaults, then delegates to each helper class for its own.
		EmuPreferences.setDefBoolean(context, PREF_MAIN_FULLSCREEN, DEF_MAIN_FULLSCREEN);
		EmuPreferences.setDefInt(context, PREF_ORIENTATION, DEF_ORIENTATION);
		EmuPreferences.setDefBoolean(context, PREF_AUTO_LOAD_STATE, DEF_AUTO_LOAD_STATE);
		EmuPreferences.setDefBoolean(context, PREF_ENABLE_CHEAT, DEF_ENABLE_CHEAT);
		EmuPreferences.setDefFloat(context, PREF_FF_SPEED, DEF_FF_SPEED);
		EmuPreferences.setDefBoolean(context, PREF_AUTO_HIDE_VPAD, DEF_AUTO_HIDE_VPAD);
		EmuPreferences.setDefBoolean(context, PREF_HIDE_NAVBAR, DEF_HIDE_NAVBAR);
		
		EmuLayout.setDefaultPreferences(context);
		EmuView.setDefaultPreferences(context);
		EmuVirtualPad.setDefaultPreferences(context);
		EmuAudio.setDefaultPreferences(context);
		FrameSkipHelper.setDefaultPreferences(context);
	}

	protected void onKeyQuickSave() {
		// Quick save and quick load both use slot id 0 with the first-slot title.
		onSaveState(getString(R.string.title_state_slot1), 0);
	}
	
	protected void onKeyQuickLoad() {
		onLoadState(getString(R.string.title_state_slot1), 0);
	}
	
	protected void onKeyFastForward() {
		float toSpeed;
		// Toggles the speed. At exactly 1.0 it switches to mFFSpeed; any other speed, such as 0.5
		// or 4.0, returns to 1.0.
		if (mFrameSkipHelper.getSpeed() == 1.0f) {
			toSpeed = mFFSpeed;
		}
		else {
			toSpeed = 1.0f;
		}
		setSpeed(toSpeed);
	}
	
	@SuppressLint("NewApi")
	protected void showPopupMenu() {
		// Without a menu button a MenuKeyEventSender is run. Otherwise a PopupMenu anchored on the
		// button is filled through onPrepareOptionsMenu, so cheat visibility matches, and its
		// clicks go to onOptionsItemSelected.
		View menuButton = mView.getMenuButton();
		
		// メニューボタンが無い場合はメニューキーイベントを送信する
		if (menuButton == null) {
			new MenuKeyEventSender().execute();
		}
		else {
			// メニューボタンがある場合はポップアップメニューを表示
			PopupMenu popupMenu = new PopupMenu(EmuActivity.this, menuButton);
			onPrepareOptionsMenu(popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
				}
			});
			popupMenu.show();
		}
	}
}
