/*
 * Adapts the native GbaEngine to a generic emulator interface by renaming its frame codes, buttons
 * and bitmap formats as EMU_ constants and adding wrappers whose extra arguments are ignored.
 * Opening a ROM first initializes the native engine with the APK's first signing certificate and
 * the size of its CERT.RSA entry; closing the ROM then uninitializes the engine. The path helpers
 * build ROM paths from the native getters and return null when nothing is open.
 */
package com.dormevex.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class EmuEngine extends GbaEngine {
	
	public static final int EMU_FRAME_LICENSE_ERROR 	= GBA_FRAME_LICENSE_ERROR;
    public static final int EMU_FRAME_UPDATE_ERROR      = GBA_FRAME_UPDATE_ERROR;
    public static final int EMU_FRAME_UPDATE_GRAPHIC 	= GBA_FRAME_UPDATE_GRAPHIC;
    public static final int EMU_FRAME_UPDATE_SOUND 		= GBA_FRAME_UPDATE_SOUND;
	
	public static final int EMU_PAD1_BUTTON_PRESS_A = GBA_BUTTON_PRESS_A;
	public static final int EMU_PAD1_BUTTON_PRESS_B = GBA_BUTTON_PRESS_B;
	/**
	 * Zero sets no bit, so OR-ing this into the key mask changes nothing; the same holds for Y and
	 * every PAD2 button.
	 */
	public static final int EMU_PAD1_BUTTON_PRESS_X = 0;
	public static final int EMU_PAD1_BUTTON_PRESS_Y = 0;
	public static final int EMU_PAD1_BUTTON_PRESS_L = GBA_BUTTON_PRESS_L;
	public static final int EMU_PAD1_BUTTON_PRESS_R = GBA_BUTTON_PRESS_R;
	public static final int EMU_PAD1_BUTTON_PRESS_UP = GBA_BUTTON_PRESS_UP;
	public static final int EMU_PAD1_BUTTON_PRESS_DOWN = GBA_BUTTON_PRESS_DOWN;
	public static final int EMU_PAD1_BUTTON_PRESS_LEFT = GBA_BUTTON_PRESS_LEFT;
	public static final int EMU_PAD1_BUTTON_PRESS_RIGHT = GBA_BUTTON_PRESS_RIGHT;
	public static final int EMU_PAD1_BUTTON_PRESS_SELECT = GBA_BUTTON_PRESS_SELECT;
	public static final int EMU_PAD1_BUTTON_PRESS_START = GBA_BUTTON_PRESS_START;
	
	public static final int EMU_PAD2_BUTTON_PRESS_A = 0;
	public static final int EMU_PAD2_BUTTON_PRESS_B = 0;
	public static final int EMU_PAD2_BUTTON_PRESS_X = 0;
	public static final int EMU_PAD2_BUTTON_PRESS_Y = 0;
	public static final int EMU_PAD2_BUTTON_PRESS_L = 0;
	public static final int EMU_PAD2_BUTTON_PRESS_R = 0;
	public static final int EMU_PAD2_BUTTON_PRESS_UP = 0;
	public static final int EMU_PAD2_BUTTON_PRESS_DOWN = 0;
	public static final int EMU_PAD2_BUTTON_PRESS_LEFT = 0;
	public static final int EMU_PAD2_BUTTON_PRESS_RIGHT = 0;
	public static final int EMU_PAD2_BUTTON_PRESS_SELECT = 0;
	public static final int EMU_PAD2_BUTTON_PRESS_START = 0;
	
	public static final int EMU_BITMAP_FORMAT_RGB565 = GBA_BITMAP_FORMAT_RGB565;
	public static final int EMU_BITMAP_FORMAT_RGBA8888 = GBA_BITMAP_FORMAT_RGBA8888;
	
	/**
	 * All four types are 0 and the size getters below ignore the type, so every caller gets the
	 * one native bitmap size.
	 */
	public static final int EMU_BITMAP_TYPE_DEF = 0;
	public static final int EMU_BITMAP_TYPE_CUR = 0;
	public static final int EMU_BITMAP_TYPE_MIN = 0;
	public static final int EMU_BITMAP_TYPE_MAX = 0;
	
    /**
     * Returns the bytes of the first signing certificate, or null when there is none or any
     * exception occurs.
     */
    private static byte[] getSignature(Context context) {         
        byte[] signature = null;
        try {
            int flag = PackageManager.GET_SIGNATURES;
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), flag);

            if (packageInfo.signatures.length != 0) {
                signature = packageInfo.signatures[0].toByteArray();
            }
        } 
        catch (Exception e) { }
        return signature; 
    }
    
    /**
     * Counts the uncompressed bytes of the META-INF/CERT.RSA entry in the installed APK by reading
     * it in 2048-byte chunks; returns 0 when the entry is absent or reading fails.
     */
    private static long getCertSize(Context context) {
        long	size = 0;
        byte[] 	buf = new byte[2048];
        
        try {
            int flag = 0;
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), flag);
            
            ZipInputStream zip = new ZipInputStream(new BufferedInputStream(
            new FileInputStream(packageInfo.applicationInfo.sourceDir)));
            
	        ZipEntry entry;
	        while ((entry = zip.getNextEntry()) != null) {
	        	if (!entry.isDirectory() && entry.getName().equals("META-INF/CERT.RSA")) {
			        int n;
			        while ((n = zip.read(buf)) != -1) {
			        	size += n;
			        }

			        // The stream is closed on this early return as well as after a full scan.
			        zip.close();
			        return size;
	        	}
	        }
	        zip.close();
        }
        catch (Exception e) { }
	        
        return size;
    }

	public static boolean openROM(Context context, String fullpathname, String saveSramName) {
		// A failed engine init only shows a long toast; the ROM is still opened and that result is
		// returned.
		if (!initEngine(getSignature(context), getCertSize(context)))
			Toast.makeText(context, "invalid apk (cracked apk?)\nThis app will stop after a minute.", Toast.LENGTH_LONG).show();
		return openROM(fullpathname, saveSramName);
	}
	
	public static void closeROM() {
		// The ROM is closed before the engine is uninitialized, the reverse of the order in
		// openROM.
		GbaEngine.closeROM();
		uninitEngine();
	}
	
	public static void setSoundSettings(boolean enabled, int sample_rate, int sample_size, boolean stereo) {
		// Sample size and stereo are accepted for the common interface but not passed on.
		setSoundSettings(enabled, sample_rate);
	}
	
	public static int getSoundLastWrittenSize() {
		return getSoundBufferLength();
	}
	
	public static String getCurrentROMSaveBasePath() {
		// Joins path and name with no separator added between them, and leaves the extension off,
		// unlike getCurrentROMFullPath.
		return (!isOpened() ? null : (getROMPath() + getROMName()));
	}
	
	public static String getCurrentROMFullPath() {
		return (!isOpened() ? null : (getROMPath() + getROMNameExt()));
	}
	
	public static int getBitmapWidth(int type) {
		return getBitmapWidth();
	}
	
	public static int getBitmapHeight(int type) {
		return getBitmapHeight();
	}
	
}
