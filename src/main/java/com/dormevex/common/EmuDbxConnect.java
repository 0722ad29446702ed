/*
 * Hands this emulator's save data to a separately installed sync app, found by its package name.
 * Each transfer request first checks through PackageManager that the app is installed and builds
 * the list of save-file paths for the ROM. It then starts the app's transfer screen with
 * startActivityForResult, or its transfer service with startService. The GBA index, ROM path, path
 * list, upload flag and save-directory redirect setting go along as extras. showPreferences()
 * opens the app's settings screen, or its store page when the app is absent, and launch errors are
 * caught rather than thrown.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.dormevex.johngba.EmuDef;

import java.util.ArrayList;

public class EmuDbxConnect {
	private static final String DBXSYNC_PACKAGE_NAME = "com.dormevex.dbxsync";
	/**
	 * Emulator indexes for the extras; this class sends only EMU_GBA.
	 */
	public static final int EMU_NES = 0;
	public static final int EMU_GBC = 1;
	public static final int EMU_GBA = 2;
	public static final int EMU_SNES = 3;
	public static final int EMU_UNKNOWN = -1;
	/**
	 * Request codes that callers can pass to the methods that start an activity for a result.
	 */
	public static final int REQ_CODE_DBXSYNC_PREF = 1000;
	public static final int REQ_CODE_DBXSYNC_DL = 1001;
	public static final int REQ_CODE_DBXSYNC_UL = 1002;

	/**
	 * Extra keys under which the launch methods put their values.
	 */
	public static final String INTENT_EMUINDEX = "EmuIndex";
	public static final String INTENT_ROMPATH = "RomPath";
	public static final String INTENT_PATHLIST = "PathList";
	public static final String INTENT_UPLOAD = "Upload";
	public static final String INTENT_REDIRECTDIR = "RedirectDir";

	public static boolean isDbxSyncInstalled(Context context) {
		boolean exists = false;
		try {
			// getApplicationInfo throws when the package is not installed, which leaves exists
			// false.
			context.getPackageManager().getApplicationInfo(DBXSYNC_PACKAGE_NAME, PackageManager.GET_META_DATA);
			exists = true;
		} catch (Exception e) {
		}
		return exists;
	}

	/**
	 * Returns false when the store page was opened instead of the settings screen.
	 */
	public static boolean showPreferences(Activity activity, int requestCode) {
		boolean ret = false;
		if (isDbxSyncInstalled(activity)) {
			showPreferencesInternal(activity, requestCode);
			ret = true;
		} else {
			showMarketInternal(activity);
		}
		return ret;
	}

	private static boolean showPreferencesInternal(Activity activity, int requestCode) {
		boolean ret = false;
		try {
			Intent i = new Intent();
			i.setClassName(DBXSYNC_PACKAGE_NAME, "com.dormevex.dbxsync.DbxSyncPrefActivity");
			i.putExtra(INTENT_REDIRECTDIR, SaveFileName.isRedirectDir());
			activity.startActivityForResult(i, requestCode);
			ret = true;
		} catch (Exception e) {
		}
		return ret;
	}

	private static void showMarketInternal(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + DBXSYNC_PACKAGE_NAME));
		// NEW_TASK lets the store page start from a plain Context, which is the type this method
		// accepts.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static boolean requestDownload(Activity activity, String romPath, int requestCode) {
		return requestDlUl(activity, romPath, requestCode, false);
	}

	public static boolean requestUpload(Activity activity, String romPath, int requestCode) {
		return requestDlUl(activity, romPath, requestCode, true);
	}

	/**
	 * ul picks upload when true and download when false; the result comes back later to the
	 * caller's onActivityResult under the given request code.
	 */
	private static boolean requestDlUl(Activity activity, String romPath, int requestCode, boolean ul) {
		boolean ret = false;
		if (isDbxSyncInstalled(activity)) {
			ArrayList<String> pathList = createSaveFileList(romPath);
			if (pathList != null) {
				try {
					Intent i = new Intent();
					i.setClassName(DBXSYNC_PACKAGE_NAME, "com.dormevex.dbxsync.DbxDlUlActivity");
					i.putExtra(INTENT_EMUINDEX, EMU_GBA);
					i.putExtra(INTENT_ROMPATH, romPath);
					i.putStringArrayListExtra(INTENT_PATHLIST, pathList);
					i.putExtra(INTENT_UPLOAD, ul);
					i.putExtra(INTENT_REDIRECTDIR, SaveFileName.isRedirectDir());
					activity.startActivityForResult(i, requestCode);
					ret = true;
				} catch (Exception e) {
				}
			}
		}
		return ret;
	}

	public static boolean requestDownloadAsync(Activity activity, String romPath) {
		return requestDlUlAsync(activity, romPath, false);
	}

	public static boolean requestUploadAsync(Activity activity, String romPath) {
		return requestDlUlAsync(activity, romPath, true);
	}

	/**
	 * Sends the same extras as requestDlUl() but starts a service, so the caller learns only
	 * whether the start call succeeded.
	 */
	private static boolean requestDlUlAsync(Activity activity, String romPath, boolean ul) {
		boolean ret = false;
		if (isDbxSyncInstalled(activity)) {
			ArrayList<String> pathList = createSaveFileList(romPath);
			if (pathList != null) {
				try {
					Intent i = new Intent();
					i.setClassName(DBXSYNC_PACKAGE_NAME, "com.dormevex.dbxsync.DbxDlUlService");
					i.putExtra(INTENT_EMUINDEX, EMU_GBA);
					i.putExtra(INTENT_ROMPATH, romPath);
					i.putStringArrayListExtra(INTENT_PATHLIST, pathList);
					i.putExtra(INTENT_UPLOAD, ul);
					i.putExtra(INTENT_REDIRECTDIR, SaveFileName.isRedirectDir());
					activity.startService(i);
					ret = true;
				} catch (Exception e) {
				}
			}
		}
		return ret;
	}

	/**
	 * A null romPath gives null; otherwise paths are built from the naming rules whether or not
	 * the files exist: auto state and its bitmap, the cheat file, the .sav and .rtc files, then a
	 * state and a bitmap for each of the STATE_MAX slots.
	 */
	private static ArrayList<String> createSaveFileList(String romPath) {
		ArrayList<String> pathList = null;
		if (romPath != null) {
			pathList = new ArrayList<String>();

			// Auto Save
			String basePath = SaveFileName.getROMSaveBasePath(romPath, SaveFileName.DIR_AUTO_STATE);
			String savePath = SaveFileName.getAutoSaveStatePath(basePath);
			pathList.add(savePath);

			// Auto Save Bitmap
			savePath = SaveFileName.getAutoSaveBitmapPath(romPath);
			pathList.add(savePath);

			// Cheat
			basePath = SaveFileName.getROMSaveBasePath(romPath, SaveFileName.DIR_CHEAT);
			savePath = basePath + EmuCheat.CHEAT_EXT;
			pathList.add(savePath);

			// SRAM
			basePath = SaveFileName.getROMSaveBasePath(romPath, SaveFileName.DIR_SAVE);
			savePath = basePath + ".sav";
			pathList.add(savePath);

			// RTC
			savePath = basePath + ".rtc";
			pathList.add(savePath);

			basePath = SaveFileName.getROMSaveBasePath(romPath, SaveFileName.DIR_STATE);
			for (int i = 0; i < EmuDef.STATE_MAX; i++) {
				// Save State (Slot0-9)
				savePath = SaveFileName.getSaveStatePath(basePath, i);
				pathList.add(savePath);

				// Save State Bitmap (Slot0-9)
				savePath = SaveFileName.getSaveStateBitmapPath(basePath, i);
				pathList.add(savePath);
			}

			// No files to sync
			if (pathList.size() == 0) {
				pathList = null;
			}
		}
		return pathList;
	}
}
