package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.dormevex.engine.EmuEngine;

import java.io.File;

/**
 * Builds the paths for save, state, cheat and auto-state files. When redirect is on, these go into
 * fixed folders under external storage instead of beside the ROM.
 */
public class SaveFileName {
	// sub dir for save redirect
	public static final int DIR_SAVE = 0;
	public static final int DIR_STATE = 1;
	public static final int DIR_CHEAT = 2;
	public static final int DIR_AUTO_STATE = 3;
	// redirect Dir info
	private static boolean redirectDir = false;

	// dir info
	private static String saveDir = null;
	private static String stateDir = null;
	private static String cheatDir = null;
	private static String autoStateDir = null;

	private static final String PREF_REDIRECTDIR = "SaveFileName_RedirectDir";

	// static
	static {
		saveDir = Environment.getExternalStorageDirectory() + "/Dormevex/GBA/save/";
		stateDir = Environment.getExternalStorageDirectory() + "/Dormevex/GBA/state/";
		cheatDir = Environment.getExternalStorageDirectory() + "/Dormevex/GBA/cheat/";
		autoStateDir = Environment.getExternalStorageDirectory() + "/Dormevex/GBA/autostate/";
		// default: redirect on Kitkat or later
		redirectDir = EmuEnvironment.isKitkatOrLater();
	}

	/*
	 * Get save dirs
	 */
	public static String getDir(int subDir) {
		String dir = null;
		switch (subDir) {
		case DIR_SAVE:
			dir = saveDir;
			break;
		case DIR_STATE:
			dir = stateDir;
			break;
		case DIR_CHEAT:
			dir = cheatDir;
			break;
		case DIR_AUTO_STATE:
			dir = autoStateDir;
			break;
		default:
			break;
		}
		return dir;
	}

	/*
	 * make save dirs if not exist
	 */
	public static void makeDirs() {
		if (saveDir != null) {
			File saveDirFile = new File(saveDir);
			if (!saveDirFile.exists()) {
				saveDirFile.mkdirs();
			}
		}
		if (stateDir != null) {
			File stateDirFile = new File(stateDir);
			if (!stateDirFile.exists()) {
				stateDirFile.mkdirs();
			}
		}
		if (cheatDir != null) {
			File cheatDirFile = new File(cheatDir);
			if (!cheatDirFile.exists()) {
				cheatDirFile.mkdirs();
			}
		}
		if (autoStateDir != null) {
			File autoStateDirFile = new File(autoStateDir);
			if (!autoStateDirFile.exists()) {
				autoStateDirFile.mkdirs();
			}
		}
	}

	/*
	 * return redirect dir or not
	 */
	public static boolean isRedirectDir() {
		return redirectDir;
	}

	/*
	 * init on app start
	 */
	public static void init(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// A stored choice wins. Without one, the default is on for Kitkat or later, and the
		// folders are created.
		redirectDir = pref.getBoolean(PREF_REDIRECTDIR,
				EmuEnvironment.isKitkatOrLater());
		if (redirectDir) {
			makeDirs();
		}
	}

	/*
	 * set redirect dir or not
	 */
	public static void setRedirectDir(Context context, boolean redirect) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// commit writes synchronously, so the preference is saved before the in-memory flag
		// changes.
		pref.edit().putBoolean(PREF_REDIRECTDIR, redirect).commit();
		redirectDir = redirect;
	}

	/*
	 * set redirect dir info if not set
	 */
	public static void setDefRedirectDir(Context context, boolean redirect) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Acts only when no choice was ever stored. An existing user choice is kept, and the
		// notice shows only this once.
		if (!pref.contains(PREF_REDIRECTDIR)) {
			pref.edit().putBoolean(PREF_REDIRECTDIR, redirect).commit();
			redirectDir = redirect;
			// on show kitkat notice dialog
			SaveDataManageActivity.showKitkatUpdateNoticeDlg(context);
		}
	}

	/*
	 * GetAutoSaveState
	 */
	public static String getAutoSaveStatePath(String fullPath) {
		return fullPath + ".jga";
	}

	/*
	 * Get ctrl save state file
	 */
	public static String getSaveStatePath(String fullPath, int ctrlPage) {
		// For example, base "game" with page 2 gives "game.jg2". The bitmap for that page is
		// "game.js2".
		return fullPath + ".jg" + ctrlPage;
	}

	/*
	 * Get ctrl save state Bitmap file
	 */
	public static String getSaveStateBitmapPath(String fullPath, int ctrlPage) {
		return fullPath + ".js" + ctrlPage;
	}

	/*
	 * Get org auto save bitmap file
	 */
	public static String getAutoSaveBitmapPathOld(String romFullPath) {
		String str;
		// Drops the extension after the last '.'. For example, "/sdcard/game.gba" gives "game.jsa"
		// in autoStateDir when redirected, or "/sdcard/game.jsa" otherwise.
		final int index = romFullPath.lastIndexOf(".");
		if (index != -1) {
			str = romFullPath.substring(0, index);
		} else {
			str = romFullPath.substring(0, romFullPath.length());
		}
		return redirectDir(str, DIR_AUTO_STATE) + ".png";
	}

	/*
	 * Get auto save bitmap file
	 */
	public static String getAutoSaveBitmapPath(String romFullPath) {
		String str;
		final int index = romFullPath.lastIndexOf(".");
		if (index != -1) {
			str = romFullPath.substring(0, index);
		} else {
			str = romFullPath.substring(0, romFullPath.length());
		}
		return redirectDir(str, DIR_AUTO_STATE) + ".jsa";
	}

	/*
	 * Get current Rom auto save bitmap file
	 */
	public static String getCurrentAutoSaveBitmapPath() {
		return getAutoSaveBitmapPath(EmuEngine.getCurrentROMFullPath());
	}

	/*
	 * Get current auto save state file
	 */
	public static String getCurrentAutoSaveStatePath() {
		return getAutoSaveStatePath(getCurrentROMSaveBasePath(DIR_AUTO_STATE));
	}

	/*
	 * Get current Rom disk save state file
	 */
	public static String getCurrentSaveStatePath(int ctrlPage) {
		return getSaveStatePath(getCurrentROMSaveBasePath(DIR_STATE), ctrlPage);
	}

	/*
	 * Get current Rom disk save state Bitmap file
	 */
	public static String getCurrentSaveStateBitmapPath(int ctrlPage) {
		return getSaveStateBitmapPath(getCurrentROMSaveBasePath(DIR_STATE),
				ctrlPage);
	}

	/*
	 * Get current save dir
	 */
	public static String getCurrentSaveDir() {
		// Null means saves are not redirected.
		return !redirectDir ? null : saveDir;
	}

	/**
	 * Get specific Rom save basepath
	 */
	public static String getROMSaveBasePath(String originalName, int subDir) {
		String basePath = EmuEngine.getROMSaveBasePath(originalName);
		return redirectDir(basePath, subDir);
	}

	/*
	 * Get current Rom save basepath
	 */
	public static String getCurrentROMSaveBasePath(int subDir) {
		String basePath = EmuEngine.getCurrentROMSaveBasePath();
		return redirectDir(basePath, subDir);
	}

	/*
	 * redirect path
	 */
	private static String redirectDir(String fullPath, int subDir) {
		if (redirectDir) {
			final String dir = getDir(subDir);
			if (dir == null) {
				fullPath = null;
			} else {
				final int index = fullPath.lastIndexOf('/');
				if (index == -1) {
					fullPath = dir + fullPath;
				} else {
					fullPath = dir
							+ fullPath.substring(index + 1, fullPath.length());
				}
			}
		}
		return fullPath;
	}

	/*
	 * import old save file
	 */
	public static void importSaveFile(String romPath) {
		String srcDir = "";
		if (redirectDir && srcDir.length() != 0) {
			String srcPath = srcDir + EmuEngine.getROMSaveBasePath(romPath);
			String dstPath = getROMSaveBasePath(romPath, DIR_SAVE) + ".sav";
			File fileSrc = new File(srcPath);
			File fileTo = new File(dstPath);
			// copy only if source exists and destination does not
			if (fileSrc.exists() && !fileTo.exists()) {
				DataImporter.copyFile(fileSrc, fileTo);
			}
		}
	}
}
