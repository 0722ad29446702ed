/*
 * Static queries about the device: screen class, API level, whether a hardware menu key and a
 * touchscreen are present, and the default ROM folder.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.view.ViewConfiguration;

public class EmuEnvironment {
	public static boolean isTablet(Context context) {
		int lay = context.getResources().getConfiguration().screenLayout;
		// Only the size bits of screenLayout are compared, so small, normal and undefined sizes
		// give false.
		switch (lay & Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			// For large and xlarge screens: ICS and later need a smallest side of at least 720dp,
			// which KitKat and later read from the configuration; older versions give true.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					return context.getResources().getConfiguration().smallestScreenWidthDp >= 720;
				} else {
					// On a 1280x800 display at density 1.0 the short side is 800dp, which gives
					// true; at density 2.0 it is 400dp, which gives false.
					int fw = context.getResources().getDisplayMetrics().widthPixels;
					int fh = context.getResources().getDisplayMetrics().heightPixels;
					fw = fw > fh ? fh : fw;
					float dp = fw / context.getResources().getDisplayMetrics().density;
					return dp >= 720f;
				}
			}
			return true;
		default:
			return false;
		}
	}

	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isIceCreamSandwichOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isJellyBeanOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isKitkatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static String getDefaultRomDir() {
		// The filesystem root.
		return "/";
	}

	@SuppressLint("NewApi")
	public static boolean isExistMenuKey(Context context) {
		boolean ret = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return true;
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (!isExistTouchScreen(context)) {
					ret = false;
				} else {
					ret = ViewConfiguration.get(context).hasPermanentMenuKey();
				}
			} else {
				ret = false;
			}
		}
		return ret;
	}

	public static boolean isExistTouchScreen(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
	}
}
