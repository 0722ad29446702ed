/*
 * Static helpers read and write the default SharedPreferences, turning each key resource ID into
 * its key string with context.getString. Booleans are stored as booleans, while ints and floats
 * are stored and read as strings, the form ListPreference values take. The setDef methods write
 * only when the key is absent, so they keep values already chosen; the set methods always
 * overwrite. Every write uses commit, which writes to storage before returning.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dormevex.johngba.R;

public class EmuPreferences {
    
    /**
     * getBoolean
     * 
     * @param id Resource ID of the preference key
     * @param def Default value of the Setting
     * @return Value of Setting
     */
    public static boolean getBoolean(Context context, int id, boolean def) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // If the key holds a string rather than a boolean, SharedPreferences throws
        // ClassCastException.
        return pref.getBoolean(context.getString(id), def);
    }
    
    // Numeric values are stored as strings.
    public static float getFloat(Context context, int id, float def) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is turned into a string before parsing, so a missing key parses back to def:
        // -1.0f becomes "-1.0" and then -1.0. A stored string that is not a number throws
        // NumberFormatException.
        return Float.parseFloat(pref.getString(context.getString(id), "" + def));
    }
    
    public static int getInt(Context context, int id, int def) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored "3" gives 3, but "3.0" throws NumberFormatException, so a key written with
        // setFloat cannot be read here.
        return Integer.parseInt(pref.getString(context.getString(id), "" + def));
    }
    
    public static String getString(Context context, int id, String def) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(context.getString(id), def);
    }
    
    public static boolean contains(Context context, int id) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // This counts a key of any stored type.
        return pref.contains(context.getString(id));
    }
    
    public static void setDefBoolean(Context context, int id, boolean def) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Even a key stored with a different type counts as present and is left untouched.
        if (!pref.contains(context.getString(id))) {
            pref.edit().putBoolean(context.getString(id), def).commit();
        }
    }
    
    public static void setDefFloat(Context context, int id, float def) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!pref.contains(context.getString(id))) {
            // "" + def uses Float.toString, so 1.5f is stored as "1.5", the form getFloat parses
            // back.
            pref.edit().putString(context.getString(id), "" + def).commit();
        }
    }
    
    public static void setDefInt(Context context, int id, int def) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!pref.contains(context.getString(id))) {
            pref.edit().putString(context.getString(id), "" + def).commit();
        }
    }
    
    public static void setDefString(Context context, int id, String def) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!pref.contains(context.getString(id))) {
            pref.edit().putString(context.getString(id), def).commit();
        }
    }
    
    public static void setBoolean(Context context, int id, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(context.getString(id), value).commit();
    }
    
    public static void setFloat(Context context, int id, float value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(context.getString(id), "" + value).commit();
    }
    
    public static void setInt(Context context, int id, int value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(context.getString(id), "" + value).commit();
    }
    
    public static void setString(Context context, int id, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(context.getString(id), value).commit();
    }
    
    /**
     * isDebugEnabled
     * Check from SharedPreferences if DEBUG mode or not.
     * 
     * @return true: DEBUG mode, false: not DEBUG mode
     */
    public static boolean isDebugEnabled(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Gives false while the key has never been written.
        return pref.getBoolean(context.getString(R.string.pref_key_other_debug), false);
    }
}
