/*
 * Compile-time settings for the GBA build: feature switches, the market link, storage folders and
 * file extensions for cheats, states and saves, and the salt and key that MainActivity hands to
 * FullVersionHelper for the licence check.
 */
package com.dormevex.johngba;

public class EmuDef {
    /**
     * Opened by the purchase button of the licence error dialog, through FullVersionHelper.
     */
    public static final String MARKET_URI = "market://details?id=com.dormevex.johngba";

    public static final boolean LITE_VERSION    = false;
    public static final boolean DEF_REDIRECTDIR = false;
    public static final boolean STEREO          = true;
    public static final boolean BUTTON_LR       = true;
    public static final boolean BUTTON_XY       = false;
    public static final boolean FIXED_PITCH     = false;
    public static final boolean PAD2            = false;

    public static final int STATE_MAX = 10;

    public static final int EMU_INDEX           = 2;

    public static final int LAYOUT_FLAGS    = 4;

    public static final String CHEAT_PATH            = "/Dormevex/GBA/cheat/";
    public static final String STATE_PATH            = "/Dormevex/GBA/state/";
    public static final String AUTO_STATE_PATH       = "/Dormevex/GBA/autostate/";
    public static final String SAVE_PATH             = "/Dormevex/GBA/save/";
    public static final String STATE_EXT_PREFIX      = ".jg";
    /**
     * Extensions are built from their prefixes, so auto state files end in ".jga" and auto state
     * bitmaps in ".jsa".
     */
    public static final String AUTO_STATE_EXT        = STATE_EXT_PREFIX + "a";
    public static final String STATE_EXT_TEMP        = ".tmp";
    public static final String STATE_BITMAP_EXT_PREFIX = ".js";
    public static final String AUTO_STATE_BITMAP_EXT = STATE_BITMAP_EXT_PREFIX + "a";
    public static final String IMPORT_SAVEFILE_EXT   = "";

    public static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0
    };

    public static final String BASE64_PUBLIC_KEY
            = "YOUR_BASE64_PUBLIC_KEY";
}
