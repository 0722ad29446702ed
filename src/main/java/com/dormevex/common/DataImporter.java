/*
 * Copies or moves each known ROM's save files, states, state thumbnails and cheat files between
 * the ROM's own folder and the app's save folders, with the direction set by mCopyToJohnDir.
 * showImportDlg collects the overwrite and delete options; its OK button builds the ROM list from
 * shared preferences and starts a worker thread. The worker posts progress and finish messages to
 * mHandler on the calling thread. The finish message joins the worker, closes the progress dialog,
 * clears keep-screen-on and sends HANDLER_ID_FINISHED to the parent's handler. mCancel and
 * mCurrentCount are plain fields shared by the worker and the main thread.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngba.EmuDef;
import com.dormevex.johngba.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class DataImporter {
	/**
	 * Sent to the parent handler once an import ends, whether it finished or was cancelled; also
	 * used inside for the worker's finish message.
	 */
	public static final int HANDLER_ID_FINISHED = 0;
	public static final int HANDLER_ID_UPDATEPROGRESS = 1;

	private Context		mContext = null;
	private Handler		mParentHandler = null;
	/**
	 * Created in startImport with the default constructor, so it runs on the looper of the thread
	 * that started the import.
	 */
	private Handler		mHandler = null;
	private Thread		mThread = null;
	private ProgressDialog mProgressDlg = null;
	private ArrayList<String>	mRomList = null;
	private Window		mParentWindow = null;
	/**
	 * Set when the progress dialog is cancelled; the worker checks it only between ROMs, so the
	 * ROM being copied still completes.
	 */
	private boolean		mCancel = false;
	/**
	 * Index of the ROM the worker is about to process; the handler reads it to update the progress
	 * bar.
	 */
	private int			mCurrentCount = 0;
	private boolean		mDeleteSrcFile = false;
	private boolean		mOverWriteDstFile = false;
	/**
	 * True copies from each ROM's folder into the app's folders, false copies the other way.
	 */
	private boolean 	mCopyToJohnDir = true;

	/**
	 * コンストラクタ
	 * @param activity	親Activity
	 * @param handler	結果把握用Handler
	 */
	public DataImporter(Activity activity, Handler handler){
		mContext = activity;
		mParentHandler = handler;
		mParentWindow = activity.getWindow();
	}
	
	/**
	 * インポートを開始する
	 */
	public void showImportDlg(boolean copyToJohnDir){
		mCopyToJohnDir = copyToJohnDir;
		// The dialog's boxes start unchecked, so each copy starts with both options off.
		mOverWriteDstFile = false;
		mDeleteSrcFile = false;

		LayoutInflater inflater = LayoutInflater.from(mContext);
    	LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.save_data_copy_dlg, null);

    	// 同名のファイルがある場合に上書きするか
    	CheckBox checkBox;
    	checkBox = (CheckBox)layout.findViewById(R.id.checkBox_overwrite_dst);
    	checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mOverWriteDstFile = isChecked;
			}
    	});

    	// コピー元に同名のファイルがある場合に削除するか
    	checkBox = (CheckBox)layout.findViewById(R.id.checkBox_delete_src);
    	checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mDeleteSrcFile = isChecked;
			}
    	});
    	
    	// Importのダイアログを表示させる
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	builder.setTitle(R.string.title_copy_data);
    	// The message shown depends on the direction; the same import path handles both.
    	int msgId = copyToJohnDir ? R.string.msg_copy_data_to_john_dir : R.string.msg_copy_data_from_john_dir;
    	builder.setMessage(msgId);
    	builder.setView(layout);
    	builder.setPositiveButton(R.string.button_ok,  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// makeRomList must run first, because startImport sizes the progress bar from
				// mRomList.
				makeRomList();
				startImport();
			}
    	});
    	builder.setNegativeButton(R.string.button_cancel, null);
    	builder.show();
	}
	
	/** 
	 * ROMファイルの一覧を作成する。
	 */
	private void makeRomList(){
		mRomList = new ArrayList<String>();

		// ファイル一覧の作成
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Reads RomList_Path0, RomList_Path1 and so on until the first empty or missing key; "/"
		// entries are skipped but don't end the scan. Example: "/sd/a.gba", "/", "" gives one
		// path.
		for(int i = 0;; i++){
			String path = pref.getString("RomList_Path" + i, "");
			if(path.length() != 0){
				if(path.equals("/")){
					continue;
				}
				mRomList.add(path);
			}else{
				break;
			}
		}
	}
	
	/**
	 * インポートを実際に開始する。
	 */
	private void startImport(){
		// キャンセルフラグを解除する
		mCancel = false;
		mCurrentCount = 0;

		// 進捗表示
		mProgressDlg = new ProgressDialog(mContext);
		mProgressDlg.setCancelable(false);
		mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDlg.setProgress(0);
		mProgressDlg.setMax(mRomList.size());
		mProgressDlg.setTitle(R.string.title_copy_data);
		mProgressDlg.setMessage(mContext.getString(R.string.msg_copy_data_progress));

		// キャンセルボタンのイベント登録
		mProgressDlg.setCancelable(true);
		mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				mCancel = true;
			}
		});
		mProgressDlg.setProgress(mCurrentCount);

		mHandler = new Handler(){
			public void handleMessage(Message msg){
				switch(msg.what){
				case HANDLER_ID_FINISHED:
					finishImport();
					break;
				case HANDLER_ID_UPDATEPROGRESS:
					// Shows the index of the ROM being started, so the bar reads 0 during the
					// first ROM and size-1 during the last.
					mProgressDlg.setProgress(mCurrentCount);
					break;
				}
			}
		};
		
		// スレッド起動する
		mThread = new Thread(new Runnable(){
			public void run(){
				importData();
				// Sent once importData returns, whether it ran to the end or stopped on cancel, so
				// the cleanup in finishImport follows either way.
				mHandler.sendEmptyMessage(HANDLER_ID_FINISHED);
			}
		});
		mProgressDlg.show();
		// 画面を点けたままにする
		mParentWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mThread.start();
	}

	/**
	 * インポートの実際の処理
	 */
	private void importData(){
		// Called once, before any file is copied.
		SaveFileName.makeDirs();
		
		for(int i = 0; i < mRomList.size(); i++){
			if(mCancel){
				return;
			}
			// 進捗更新を送信
			mCurrentCount = i;
			mHandler.sendEmptyMessage(HANDLER_ID_UPDATEPROGRESS);
			// インポート処理
			String romFile = mRomList.get(i);
			importData(romFile);
		}
	}
	
	/**
	 * インポート処理の後処理
	 */
	private void finishImport(){
		// スレッドを終了する
		if(mThread != null){
			try{
				// The finish message is the worker's last action, so this join waits at most for
				// the thread to exit.
				mThread.join();
			}catch(InterruptedException e){
			}
			mThread = null;
		}
		// ダイアログを閉じる
		if(mProgressDlg != null){
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
		// 画面の点灯維持を解除する
		mParentWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 親スレッドに完了を通知する
		mParentHandler.sendEmptyMessage(HANDLER_ID_FINISHED);
	}
	
	/**
	 * Appends paired paths to both lists at the same index, so entry i of one list is the
	 * counterpart of entry i of the other. Example: "/sd/roms/", "game" and ".sav" give
	 * "/sd/roms/game.sav". johnDir is joined without adding a separator. With a short name, a
	 * second pair is added.
	 */
	private void addData(String romDir, String johnDir, String romName, String romShortName, ArrayList<File> fileListRomDir, ArrayList<File> fileListJohnDir, String ext){
		File file;
		file = new File(romDir + romName + ext);
		fileListRomDir.add(file);

		file = new File(johnDir + romName + ext);
		fileListJohnDir.add(file);

		if(romShortName != null){
			file = new File(romDir + romShortName + ext);
			fileListRomDir.add(file);
	
			file = new File(johnDir + romShortName + ext);
			fileListJohnDir.add(file);
		}
	}

	public static boolean copyFile(File src, File dst){
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		
		boolean ret = false;
		
		try{
			inputChannel = new FileInputStream(src).getChannel();
			outputChannel = new FileOutputStream(dst).getChannel();
	
			// A single transferTo call; the copy counts as successful only if it moved the whole
			// source size, so an empty file succeeds and a short transfer fails.
			long size = inputChannel.transferTo(0, inputChannel.size(), outputChannel);
			if(inputChannel.size() == size){
				ret = true;
			}
		}catch(Exception e){
		}finally{
			if(inputChannel != null){
				try{
					inputChannel.close();
				}catch(IOException e){
					// 何もしない
				}
			}
			if(outputChannel != null){
				try{
					outputChannel.close();
				}catch(IOException e){
					// 何もしない
				}
			}
		}
		
		// 何か問題があった場合にはファイルを削除する
		if(ret == false){
			// On any exception or short transfer the partial destination is removed, so a failed
			// copy leaves no file at the destination.
			dst.delete();
		}
		return ret;
	}
	/** 
	 * ROMファイルのフルパスに対するセーブデータをインポートする。
	 * @param romPath	ROMファイルのフルパス
	 */
	private void importData(String romPath){
		ArrayList<File> fileListRomDir = new ArrayList<File>();
		ArrayList<File> fileListJohnDir = new ArrayList<File>();
		
		// 開いたファイルに対してのコピーをスキップする
		if(EmuEngine.isOpened()){
			// The ROM currently open in the engine is skipped, so its files aren't moved while in
			// use.
			if(romPath.equals(EmuEngine.getCurrentROMFullPath())){
				return;
			}
		}
		
		// 親ディレクトリと拡張子なしROMファイル名を求める
		String romDir;
		String romName;
		int index;
		// Example: "/sd/roms/game.gb.zip" gives romDir "/sd/roms/" and romName "game.gb.zip"; a
		// path without "/" gives an empty romDir.
		index = romPath.lastIndexOf("/");
		if(index == -1){
			romDir = "";
			romName = romPath.substring(0, romPath.length());
		}else{
			romDir = romPath.substring(0, index+1);
			romName = romPath.substring(index+1, romPath.length());
		}
		
		String romShortName;
		int index1= romName.indexOf(".");
		int index2= romName.lastIndexOf(".");
		// One dot or none: "game.gba" becomes "game" with no short name. Several dots:
		// "game.gb.zip" gives short name "game" and name "game.gb".
		if(index1 == index2){
			romShortName = null;
			if(index1 != -1){
				romName = romName.substring(0, index1);
			}
		}else{
			romShortName = romName.substring(0,index1);
			romName      = romName.substring(0,index2);
		}

		//バッテリーバックアップ
		addData(romDir, SaveFileName.getDir(SaveFileName.DIR_SAVE), romName, romShortName, fileListRomDir, fileListJohnDir, ".sav");
		addData(romDir, SaveFileName.getDir(SaveFileName.DIR_SAVE), romName, romShortName, fileListRomDir, fileListJohnDir, ".rtc");
		//ステート
		addData(romDir, SaveFileName.getDir(SaveFileName.DIR_AUTO_STATE), romName, romShortName, fileListRomDir, fileListJohnDir, ".jga");
		addData(romDir, SaveFileName.getDir(SaveFileName.DIR_AUTO_STATE), romName, romShortName, fileListRomDir, fileListJohnDir, ".jsa");
		addData(romDir, SaveFileName.getDir(SaveFileName.DIR_AUTO_STATE), romName, romShortName, fileListRomDir, fileListJohnDir, ".png");
		//ステートの連番
		for(int i = 0; i < EmuDef.STATE_MAX; i++){
		    // Numbered state slots 0 to STATE_MAX-1, each with a ".jg" and a ".js" file.
		    addData(romDir, SaveFileName.getDir(SaveFileName.DIR_STATE), romName, romShortName, fileListRomDir, fileListJohnDir, ".jg" + i);
		    addData(romDir, SaveFileName.getDir(SaveFileName.DIR_STATE), romName, romShortName, fileListRomDir, fileListJohnDir, ".js" + i);
		}
		//チート
		addData(romDir, SaveFileName.getDir(SaveFileName.DIR_CHEAT), romName, romShortName, fileListRomDir, fileListJohnDir, ".cht");
		
		// 実際のコピー処理
		for(int i = 0; i < fileListRomDir.size(); i++){
			File fileSrc, fileDst;
			// The same index pairs are used in both directions; only the roles of source and
			// destination swap.
			if(mCopyToJohnDir){
				fileSrc = fileListRomDir.get(i);
				fileDst  = fileListJohnDir.get(i);
			}else{
				fileSrc = fileListJohnDir.get(i);
				fileDst  = fileListRomDir.get(i);
			}
			// コピー元が存在しない場合はスキップ
			if(!fileSrc.exists()){
				// A missing source is skipped, so ROMs without a given file cost only an exists
				// check.
				continue;
			}
			// コピー先が存在する場合に上書きしない設定の場合
			if((mOverWriteDstFile == false) && fileDst.exists()){
				// 移動元ファイルのみ削除する
				if(mDeleteSrcFile){
					// With delete on, the existing destination is kept and the source is still
					// removed, so the destination's version wins.
					fileSrc.delete();
				}
				continue;
			}
			// 移動処理(成功した場合は何もしない）
			if(mDeleteSrcFile){
				// A move is tried as a rename first; when the rename fails, the code falls through
				// to copy and then delete.
				if(fileSrc.renameTo(fileDst)){
					continue;
				}
			}
			// コピー実行して、成功した場合に移動元ファイルを削除する
			if(copyFile(fileSrc, fileDst)){
				// 最終更新日時を移動元と同じにする
				fileDst.setLastModified(fileSrc.lastModified());
				// The source is deleted only after a full copy; a failed copy keeps the source,
				// and copyFile has already removed the partial destination.
				if(mDeleteSrcFile){
					fileSrc.delete();
				}
			}
		}
	}
}
