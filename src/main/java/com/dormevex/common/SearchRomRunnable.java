package com.dormevex.common;

import android.os.Handler;

import com.dormevex.engine.EmuEngine;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

// search roms runnable
class SearchRomRunnable implements Runnable {
	// level check
	private static final int PATH_LEVEL_LIMIT = 16;

	public boolean mCancel;
	public String mSearchPath; // display

	// private
	private String mRomRootDir; // rom root directory
	private Handler mHandler; // ui thread handler
	private ArrayList<String> mRomPathList; // ROM path store

	// constructor
	public SearchRomRunnable(String romRootDir, Handler handler,
			ArrayList<String> romPathList) {
		mCancel = false;
		mSearchPath = ""; // display path
		mRomRootDir = null;
		mHandler = null;
		mRomPathList = null;

		mRomRootDir = romRootDir;
		mHandler = handler;
		mRomPathList = romPathList;
	}

	// thread run
	@Override
	public void run() {
		try {
			// The root is made canonical so that a linked root itself is not rejected by
			// isSymbolicLink.
			File rootDir = new File(mRomRootDir).getCanonicalFile();
			if (rootDir.exists() && rootDir.isDirectory()) {
				searchRomFiles(rootDir, 1); // entry level is 1
			}
		} catch (Exception e) {
			// dir not found exception
		}
		// Sent even after an exception, so the UI always gets the finish message.
		mHandler.sendEmptyMessage(RomListActivity.HANDLER_ID_SEARCH_ROM_FINISHED); // finished
	}

	/*
	 * Symbolic link check
	 */
	boolean isSymbolicLink(File dir) {
		try {
			String absPath = dir.getAbsolutePath();
			String canPath = dir.getCanonicalPath();
			return !absPath.equals(canPath);
		} catch (Exception e) {
			// ignore exception
		}
		// If the check fails, the directory is treated as a link and skipped.
		return true;
	}

	/*
	 * System directory check
	 */
	boolean isSystemDir(File dir) {
		String[] systemDirs = { //
		"/system", //
				"/data", //
				"/root", //
				"/proc", //
				"/dev", //
				"/sys", //
				"/cache", //
				"/config", //
				"/sbin", //
				"/acct",//
				"/d", //
				"/etc", //
				"/proc", //
				"/mnt",//
				"/preload",//
				"/vendor"//

		};
		try {
			String absPath = dir.getAbsolutePath();
			for (String path : systemDirs) {
				if (absPath.equals(path))
					return true;
			}
		} catch (Exception e) {
			// ignore exception
			return true;
		}
		return false;
	}

	/*
	 * Exclusive directory check
	 */
	boolean isExclusiveDir(File dir) {
		// Only this exact path is matched. Its subdirectories are skipped only because the search
		// cannot descend past it.
		String[] systemDirs = { //
		"/storage/emulated", //
		};
		try {
			String absPath = dir.getAbsolutePath();
			for (String path : systemDirs) {
				if (absPath.equals(path))
					return true;
			}
		} catch (Exception e) {
			// ignore exception
			return true;
		}
		return false;
	}
	
	/*
	 * Hidden directory check
	 */
	boolean isHidden(File dir) {	
		return dir.getName().startsWith(".");
	}

	/*
	 * Recursive rom search. note: check filter
	 */
	void searchRomFiles(File currentDir, int level) {

		// The root counts as level 1, so the search goes at most 16 levels deep. Any excluded
		// directory ends this branch before it is listed.
		if (level > PATH_LEVEL_LIMIT || isSystemDir(currentDir)
				|| isExclusiveDir(currentDir) || isSymbolicLink(currentDir) || isHidden(currentDir)) {
			return;
		}

		try {
			// Set before the message, so the handler reads the current name.
			mSearchPath = currentDir.getName();
			mHandler.sendEmptyMessage(RomListActivity.HANDLER_ID_UPDATE_SEARCH_PATH); // notify UI get current searchpath

			// list
			final File[] list = currentDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					boolean rcode = false;
					// Once cancelled, the filter rejects every entry, so listing returns nothing
					// more.
					if (mCancel) {
						// NOP
					} else if (pathname.isDirectory()) {
						rcode = true;
					} else {
						String fullPath = pathname.getPath();
						// This skips ROMs already in the list, so repeated searches do not add
						// duplicates.
						if (EmuEngine.isROM(fullPath)
								&& mRomPathList.indexOf(fullPath) == -1) {
							// not listed yet
							rcode = true;
						}
					}
					return rcode;
				}
			});

			if (list != null) {
				for (int i = 0; i < list.length && !mCancel; i++) {
					// A directory goes on as listed, so isSymbolicLink can see a link; a ROM is
					// stored canonical.
					File currentFile = list[i];
					if (currentFile.isDirectory()) {
						searchRomFiles(currentFile, level + 1); // search
					} else {
						mRomPathList.add(currentFile.getCanonicalPath());
						mHandler.sendEmptyMessage(RomListActivity.HANDLER_ID_UPDATE_COUNT); // add rom
					}
				}
			}
		} catch (Exception e) {
			// ignore exception
		}
	}
}
