/*
 * Binds Java to the native library gbaengine and declares its entry points as static native
 * methods. The library is loaded once per process, either by name in the static initializer or
 * later from the app's own lib directory through loadLib, and native calls need one of these loads
 * to have succeeded. The constants give the frame result codes, the button bit masks passed as
 * keys to doFrame and doFrameDirect, and the bitmap pixel formats.
 */
package com.dormevex.engine;

import android.content.Context;
import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class GbaEngine {

	private static final String LIBNAME = "gbaengine";
	/**
	 * Records whether the library is loaded, so loadLib does nothing once a load has succeeded.
	 */
	private static boolean loadLib = false;
	
	static {
		// Loads from the default library path; an UnsatisfiedLinkError is caught so the class
		// still initializes with the flag false, and loadLib can then try the explicit path.
		try {
			//libgbaengine.so located to lib path - load it.
			System.loadLibrary(LIBNAME);
			loadLib = true;
		}
		catch (UnsatisfiedLinkError e) {
			//libgbaengine not exist or not exact so path - need load from "lib" path.
			loadLib = false;
		}
	}
	
	public static void loadLib(Context context) {
		if (!loadLib) {
			final String libname = "lib" + LIBNAME + ".so";
			// For a package p the full path is /data/data/p/lib/libgbaengine.so; if System.load
			// throws, the flag stays false.
			final String path = "/data/data/" + context.getPackageName() + "/lib/" + libname;
			
			System.load(path);
			loadLib = true;
		}	
	}
	
	/**
	 * Negative values are errors; the positive ones tell what a frame produced.
	 */
	public static final int GBA_FRAME_LICENSE_ERROR  = -100;
	public static final int GBA_FRAME_UPDATE_ERROR   = -1;
    public static final int GBA_FRAME_UPDATE_GRAPHIC = 1;
    public static final int GBA_FRAME_UPDATE_SOUND = 2;
	
	/**
	 * Each button owns one bit, so presses combine by OR: A with START gives 1 | 8 = 9.
	 */
	public static final int GBA_BUTTON_PRESS_A = 1<<0;
	public static final int GBA_BUTTON_PRESS_B = 1<<1;
	public static final int GBA_BUTTON_PRESS_L = 1<<9;
	public static final int GBA_BUTTON_PRESS_R = 1<<8;
	public static final int GBA_BUTTON_PRESS_UP = 1<<6;
	public static final int GBA_BUTTON_PRESS_DOWN = 1<<7;
	public static final int GBA_BUTTON_PRESS_LEFT = 1<<5;
	public static final int GBA_BUTTON_PRESS_RIGHT = 1<<4;
	public static final int GBA_BUTTON_PRESS_SELECT = 1<<2;
	public static final int GBA_BUTTON_PRESS_START = 1<<3;
	
	public static final int GBA_BITMAP_FORMAT_RGB565 = 0;
	public static final int GBA_BITMAP_FORMAT_RGBA8888 = 1;

	
    public static native boolean initEngine(byte[] signature, long certSize);
    public static native void uninitEngine();
	public static native boolean openROM(String fullPathName, String saveBasePathName);
	public static native boolean isROM(String fullPathName);
	public static native void closeROM();
	public static native void flushSaveRAM();
	public static native void reset();
	public static native int doFrame(int keys, Bitmap bitmap, byte[] sound, int sound_buffer_size);
	public static native boolean convertTexBufToBitmap(ByteBuffer buffer, Bitmap bitmap);
	public static native int doFrameDirect(int keys, ByteBuffer buffer, byte[] sound, int sound_buffer_size);
	public static native boolean isOpened();
	public static native String getROMName();
	public static native String getROMNameExt();
	public static native String getROMPath();
	public static native String getROMSaveBasePath(String full_romname);
	public static native int getBitmapWidth();
	public static native int getBitmapHeight();
	public static native float getFrameRate();
	public static native boolean saveState(String saveFileName);
	public static native boolean loadState(String saveFileName);
	public static native boolean getStateBitmap(String stateFileName, Bitmap bmp);
	
	public static native boolean addCheatCode(String cheat);
	public static native void clearCheatCode();
	public static native boolean isValidCheatCode(String cheat);
	
	public static native void setSoundSettings(boolean enabled, int sample_rate);
	public static native int getSoundBufferLength();
	
	public static native boolean audioPitchOpen(int channel, int sampleRate, int sampleBits);
	public static native void audioPitchSetPitch(float factor);
	public static native void audioPitchProcess(byte[] buffer, int lengthPlayed);
	public static native void audioPitchClose();
}
