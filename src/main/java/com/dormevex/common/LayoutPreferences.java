package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;

/**
 * Keeps the virtual pad layout of the layout editor in the default shared preferences, one set
 * for landscape and one for portrait. Each rect is stored under DefaultLayout.ITEM_NAME of its
 * index.
 */
public class LayoutPreferences {

    public static class LayoutSettings {
        public int width;
        public int height;
        public int baseVPadSize;
        public float screenScale;
        public int screenAspectRatio;
        public boolean vpadEnabled;
        public boolean quickSaveEnabled;
        public boolean quickLoadEnabled;
        public boolean fastForwardEnabled;
        public Rect rects[];
    }

    private static String getKey(boolean landscape, String name) {
        return "layout_" + (landscape ? "landscape_" : "portrait_") + name;
    }

    public static void save(Context context, boolean landscape, LayoutSettings settings) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(getKey(landscape, "width"), settings.width);
        editor.putInt(getKey(landscape, "height"), settings.height);
        editor.putInt(getKey(landscape, "base_vpad_size"), settings.baseVPadSize);
        editor.putFloat(getKey(landscape, "screen_scale"), settings.screenScale);
        editor.putInt(getKey(landscape, "screen_aspect_ratio"), settings.screenAspectRatio);
        editor.putBoolean(getKey(landscape, "vpad_enabled"), settings.vpadEnabled);
        editor.putBoolean(getKey(landscape, "quick_save_enabled"), settings.quickSaveEnabled);
        editor.putBoolean(getKey(landscape, "quick_load_enabled"), settings.quickLoadEnabled);
        editor.putBoolean(getKey(landscape, "fast_forward_enabled"), settings.fastForwardEnabled);
        // Rects are stored as "left top right bottom"; a slot the layout never filled is dropped.
        for (int i = 0; i < DefaultLayout.MAX_RECT; i++) {
            String key = getKey(landscape, DefaultLayout.ITEM_NAME[i]);
            if (settings.rects[i] != null) {
                editor.putString(key, settings.rects[i].flattenToString());
            } else {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    /**
     * Fields with nothing saved keep the values they came with, except the enabled flags, which
     * are then true. Saved rects are written into settings.rects in place.
     */
    public static void load(Context context, boolean landscape, LayoutSettings settings) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        settings.width = pref.getInt(getKey(landscape, "width"), settings.width);
        settings.height = pref.getInt(getKey(landscape, "height"), settings.height);
        settings.baseVPadSize = pref.getInt(getKey(landscape, "base_vpad_size"), settings.baseVPadSize);
        settings.screenScale = pref.getFloat(getKey(landscape, "screen_scale"), settings.screenScale);
        settings.screenAspectRatio = pref.getInt(getKey(landscape, "screen_aspect_ratio"), settings.screenAspectRatio);
        settings.vpadEnabled = pref.getBoolean(getKey(landscape, "vpad_enabled"), true);
        settings.quickSaveEnabled = pref.getBoolean(getKey(landscape, "quick_save_enabled"), true);
        settings.quickLoadEnabled = pref.getBoolean(getKey(landscape, "quick_load_enabled"), true);
        settings.fastForwardEnabled = pref.getBoolean(getKey(landscape, "fast_forward_enabled"), true);
        for (int i = 0; i < DefaultLayout.MAX_RECT; i++) {
            Rect rect = Rect.unflattenFromString(pref.getString(getKey(landscape, DefaultLayout.ITEM_NAME[i]), null));
            if (rect != null) {
                if (settings.rects[i] != null) {
                    settings.rects[i].set(rect);
                } else {
                    settings.rects[i] = rect;
                }
            }
        }
    }
}
