package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngba.R;

/** Layout Class */
public class EmuLayout extends DefaultLayout {
    /** 
     * Preferences ID
     */
    
    // The aspect ratio of default screen size.
    public static final int PREF_ASPECT_RATIO = R.string.pref_key_graphics_aspect_ratio;

    /** Screen size (float value) */
    public static final int PREF_FRAME_SCALE = R.string.pref_key_graphics_frame_size;

    /** Pref ID of Enable AB */
    public static final int PREF_VPAD_ENABLE_AB = R.string.pref_key_input_vpad_enable_ab;

    /** Pref ID of Enable YB */
    public static final int PREF_VPAD_ENABLE_YB = R.string.pref_key_input_vpad_enable_yb;
    
    /** Pref ID of Pad size for Landscape */
    public static final int PREF_VPAD_SIZE_LANDSCAPE = R.string.pref_key_input_vpad_size_landscape;

    /** Pref ID of Pad size for Portrait */
    public static final int PREF_VPAD_SIZE_PORTRAIT = R.string.pref_key_input_vpad_size_portrait;
    
    protected static final int DEF_ASPECT_RATIO = 0;
    protected static final float DEF_FRAME_SCALE = -1.0f;
    protected static final boolean DEF_VPAD_ENABLE_AB = true;
    protected static final boolean DEF_VPAD_ENABLE_YB = true;
    protected static final int DEF_VPAD_SIZE_LANDSCAPE = 0;
    protected static final int DEF_VPAD_SIZE_PORTRAIT = 0;

    private float mDensity = 1.0f;
    private int mLayoutUnit = LAYOUT_UNIT;
    private int mLayoutFlags = 0;
    private boolean mKeepDefaultAspectRatio = false;
    private boolean mLREnabled = false;
    private boolean mXYEnabled = false;
    
    /**
     * The values of Preferances
     */
    private int mPadSizePortrait = DEF_VPAD_SIZE_PORTRAIT;
    private int mPadSizeLandscape = DEF_VPAD_SIZE_LANDSCAPE;
    private boolean mABEnabled = DEF_VPAD_ENABLE_AB;
    private float mFrameScale = DEF_FRAME_SCALE;
    private int mAspectRatio = DEF_ASPECT_RATIO;
    private boolean mYBEnabled = DEF_VPAD_ENABLE_YB;
    
    /** The pixel value which should go into the top of the Virtual Pad */
    private int mVirtualPadTop = 0;
    private boolean mVPadEnabled = true;
    private boolean mQuickSaveEnabled = true;
    private boolean mQuickLoadEnabled = true;
    private boolean mFastForwardEnabled = true;

    private int mWidth = 0;
    private int mHeight = 0;
    private int mFrameWidth = 0;
    private int mFrameHeight = 0;
    
    /**
     * List of rect
     */
    private Rect mCurrentRects[] = new Rect[MAX_RECT];

    /**
     * Preferences are read before the flags are applied. mLREnabled comes from LAYOUT_ENABLE_LR,
     * mKeepDefaultAspectRatio from LAYOUT_KEEP_DEFRES and mXYEnabled from LAYOUT_ENABLE_XY. The raw
     * flags are kept for the layout helpers.
     */
    public EmuLayout(Context context, int flags) {
        loadPreferences(context);
        mLayoutFlags = flags;
        mLREnabled = flagOn(flags, LAYOUT_ENABLE_LR);
        mKeepDefaultAspectRatio = flagOn(flags, LAYOUT_KEEP_DEFRES);
        mXYEnabled = flagOn(flags, LAYOUT_ENABLE_XY);
    }

    public float getDensity() { return mDensity; }
    public int getWidth() { return mWidth; }
    public int getHeight() { return mHeight; }

    public boolean isLREnabled() { return mLREnabled; }
    public boolean isXYEnabled() { return mXYEnabled; }

    public boolean isABEnabled() { return mABEnabled; } 
    public int getVirtualPadTop() { return mVirtualPadTop; }
    public int getLayoutUnit() { return mLayoutUnit; }
    /**
     * The pad size follows the current orientation. A square view, or one not sized yet (0 x 0),
     * uses the portrait size.
     */
    public int getVPadSize() { return isLandscape() ? mPadSizeLandscape : mPadSizePortrait; }

    /**
     * Width equal to height counts as portrait. So does the 0 x 0 state left by init().
     */
    public boolean isLandscape() { return mWidth > mHeight; }
    
    public boolean isVpadEnabled() { return mVPadEnabled; }
    public boolean isQuickSaveEnabled() { return mQuickSaveEnabled; }
    public boolean isQuickLoadEnabled() { return mQuickLoadEnabled; }
    public boolean isFastForwardEnabled() { return mFastForwardEnabled; }
    
    public void setVPadEnabled(boolean enabled) { mVPadEnabled = enabled; }
    
    public void setQuickSaveEnabled(boolean enabled) { mQuickSaveEnabled = enabled; }
    
    public void setQuickLoadEnabled(boolean enabled) { mQuickLoadEnabled = enabled; }
    
    public void setFastForwardEnabled(boolean enabled) { mFastForwardEnabled = enabled; }

    /**
     * YB needs both the user preference and the X/Y flag given to the constructor.
     */
    public boolean isYBEnabled() { return mYBEnabled && mXYEnabled; }

    public Rect getItemRect(int item) {
        // Indices of MAX_RECT or more give null. A slot also stays null until getDefault() has
        // filled mCurrentRects.
        if(item >= mCurrentRects.length) { return null; }
        return mCurrentRects[item];
    }
    
    /**
     * The menu and the game frame are always enabled. The other pad items follow mVPadEnabled, and
     * A+B and Y+B also need their own settings. Any index not listed is disabled.
     */
    public boolean isItemEnabled(int item) {
        boolean isEnabled = true;
        switch(item) {
        case INDEX_BUTTON_DPAD:
        case INDEX_BUTTON_A:
        case INDEX_BUTTON_B:
        case INDEX_BUTTON_START:
        case INDEX_BUTTON_SELECT:
        case INDEX_BUTTON_L:
        case INDEX_BUTTON_R:
        case INDEX_BUTTON_X:
        case INDEX_BUTTON_Y:
            isEnabled = mVPadEnabled;
            break;
        case INDEX_BUTTON_AB:
            isEnabled = mVPadEnabled && mABEnabled;
            break;
        case INDEX_BUTTON_MENU:
        case INDEX_GAME_FRAME:
            break;
        case INDEX_QUICK_SAVE:
            isEnabled = mQuickSaveEnabled;
            break;
        case INDEX_QUICK_LOAD:
            isEnabled = mQuickLoadEnabled;
            break;
        case INDEX_FAST_FORWARD:
            isEnabled = mFastForwardEnabled;
            break;
        case INDEX_BUTTON_YB:
            isEnabled = mVPadEnabled && mXYEnabled && mYBEnabled;
            break;
        default:
            isEnabled = false;
            break;
        }
        
        return isEnabled;
    }

    /** 
     * Initialize
     */
    public void init(float density) {
        mDensity = density;
        // One layout unit is 8 dp truncated to pixels. Density 1.5 gives 12, and 0.75 gives 6.
        mLayoutUnit = (int)(mDensity * LAYOUT_UNIT);
        // Zeroing the size makes isLayoutChanged() report a change for any parent that already has
        // a non-zero size.
        mWidth = 0;
        mHeight = 0;

        if(mKeepDefaultAspectRatio) {
        }
        
        // The cached bitmap size lets isLayoutChanged() detect a frame size change from the
        // engine.
        mFrameWidth = EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_CUR);
        mFrameHeight = EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_CUR);
    }
    
    public void uninit() { }
    
    /**
     * Set the initial value of Preference.
     */
    public static void setDefaultPreferences(Context context) {
        // Each key is written only if it is absent, so values the user already chose are kept.
        EmuPreferences.setDefBoolean(context, PREF_VPAD_ENABLE_AB, DEF_VPAD_ENABLE_AB);
        EmuPreferences.setDefInt(context, PREF_VPAD_SIZE_LANDSCAPE, DEF_VPAD_SIZE_LANDSCAPE);
        EmuPreferences.setDefInt(context, PREF_VPAD_SIZE_PORTRAIT, DEF_VPAD_SIZE_PORTRAIT);
        EmuPreferences.setDefFloat(context, PREF_FRAME_SCALE, DEF_FRAME_SCALE);
        EmuPreferences.setDefInt(context, PREF_ASPECT_RATIO, DEF_ASPECT_RATIO);
        EmuPreferences.setDefBoolean(context, PREF_VPAD_ENABLE_YB, DEF_VPAD_ENABLE_YB);
    }

    /**
     * This runs from the constructor and again on every updateLayout(), so settings edited
     * elsewhere apply at the next layout pass.
     */
    public void loadPreferences(Context context) {
        mABEnabled = EmuPreferences.getBoolean(context, PREF_VPAD_ENABLE_AB, DEF_VPAD_ENABLE_AB);
        mPadSizeLandscape = EmuPreferences.getInt(context,
                            PREF_VPAD_SIZE_LANDSCAPE, DEF_VPAD_SIZE_LANDSCAPE);
        mPadSizePortrait = EmuPreferences.getInt(context,
                            PREF_VPAD_SIZE_PORTRAIT, DEF_VPAD_SIZE_PORTRAIT);
        mFrameScale = EmuPreferences.getFloat(context, PREF_FRAME_SCALE, DEF_FRAME_SCALE);
        mAspectRatio = EmuPreferences.getInt(context, PREF_ASPECT_RATIO, DEF_ASPECT_RATIO);
        mYBEnabled = EmuPreferences.getBoolean(context, PREF_VPAD_ENABLE_YB, DEF_VPAD_ENABLE_YB);
    }

    /**
     * Reports a change when the engine bitmap size differs from the cached one, or when the parent
     * size differs from the last updateLayout(). It updates nothing itself, so the caller must
     * follow with updateLayout().
     */
    public boolean isLayoutChanged(View parent) {
        boolean changed = false;
        int type;

        if (mKeepDefaultAspectRatio) {
            type = EmuEngine.EMU_BITMAP_TYPE_DEF;
        } else {
            type = EmuEngine.EMU_BITMAP_TYPE_CUR;
        }

        // A changed frame size always counts as a layout change.
        if (mFrameWidth == EmuEngine.getBitmapWidth(type) &&
            mFrameHeight == EmuEngine.getBitmapHeight(type)) {
            int width = parent.getWidth();
            int height = parent.getHeight();
            if (width != mWidth || height != mHeight) {
                changed = true;
            }
        } else {
            changed = true;
        }

        return changed;
    }
    
    /**
     * Get default placement of the virtual pad
     */
    private void getDefault(Context context, Rect rects[]) {
        // mWidth and mHeight must already hold the new size, because they pick the orientation and
        // its pad size.
        int padSize = isLandscape() ? mPadSizeLandscape : mPadSizePortrait;
        getDefaultLayout(rects, mWidth, mHeight, mDensity, mFrameScale, mAspectRatio,
                         padSize, mLayoutFlags);
    }
    
    public void updateLayout(Context context, int width, int height) {
        mWidth = width;
        mHeight = height;
        
        if(mKeepDefaultAspectRatio) {
        }
        
        mFrameWidth = EmuEngine.getBitmapWidth(EmuEngine.EMU_BITMAP_TYPE_CUR);
        mFrameHeight = EmuEngine.getBitmapHeight(EmuEngine.EMU_BITMAP_TYPE_CUR);

        // Order matters. The size is set first because it picks the orientation. Preferences are
        // reloaded before the defaults are built, and the saved layout then overrides those
        // defaults.
        loadPreferences(context);
        getDefault(context, mCurrentRects);
        loadLayout(context);
    }
    
    /** 
     * Restore virtual pad placement to default of the pad. 
     */
    public void restoreDefault(Context context, int padSize) {
        // Only the current orientation's pad size changes. Nothing is stored until saveLayout().
        if(isLandscape()) {
            mPadSizeLandscape = padSize;
        } else {
            mPadSizePortrait = padSize;
        }
        
        mVPadEnabled = true;
        mQuickSaveEnabled = true;
        mQuickLoadEnabled = true;
        mFastForwardEnabled = true;
        
        getDefault(context, mCurrentRects);
    }
    
    /**
     * Update position of AB button.
     */
    public void updateAB() {
        // The A+B rect is derived from A and B, so it must be recomputed whenever either of them
        // moves or resizes.
        getCustomABYB(mCurrentRects[INDEX_BUTTON_A], mCurrentRects[INDEX_BUTTON_B], mCurrentRects[INDEX_BUTTON_AB]);
        trim(mCurrentRects[INDEX_BUTTON_AB], mLayoutUnit, INDEX_BUTTON_AB);
    }
    
    /**
     * Update position of YB button.
     */
    public void updateYB() {
        // The Y+B rect is derived from Y and B.
        getCustomABYB(mCurrentRects[INDEX_BUTTON_Y], mCurrentRects[INDEX_BUTTON_B], mCurrentRects[INDEX_BUTTON_YB]);
        trim(mCurrentRects[INDEX_BUTTON_YB], mLayoutUnit, INDEX_BUTTON_YB);
    }
    
    public void setSize(int item, int type) {
        Rect r = getItemDefaultSize(item, type, mDensity, mLayoutFlags);
        // The top-left corner is kept and only the width and height take the default size for the
        // type.
        mCurrentRects[item].right = mCurrentRects[item].left + r.width();
        mCurrentRects[item].bottom = mCurrentRects[item].top + r.height();
        trim(mCurrentRects[item], mLayoutUnit, item);
        if (item == INDEX_BUTTON_A || item == INDEX_BUTTON_B) {
            updateAB();
        }
        if ((item == INDEX_BUTTON_Y || item == INDEX_BUTTON_B) && isYBEnabled()) {
            updateYB();
        }
    }
    
    /**
     * Save pad layout.
     */
    public void saveLayout(Context context) {
        LayoutPreferences.LayoutSettings settings = new LayoutPreferences.LayoutSettings();
        settings.width = mWidth;
        settings.height = mHeight;
        settings.baseVPadSize = getVPadSize();
        settings.screenScale = mFrameScale;
        settings.screenAspectRatio = mAspectRatio;
        settings.vpadEnabled = mVPadEnabled;
        settings.quickSaveEnabled = mQuickSaveEnabled;
        settings.quickLoadEnabled = mQuickLoadEnabled;
        settings.fastForwardEnabled = mFastForwardEnabled;
        // This assigns the same array, not a copy.
        settings.rects = mCurrentRects;

        LayoutPreferences.save(context, isLandscape(), settings);
        
        // The pad size is stored as a string, the form EmuPreferences.getInt() parses.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if(isLandscape()) {
            pref.edit().putString(context.getString(PREF_VPAD_SIZE_LANDSCAPE), 
                        "" + mPadSizeLandscape).commit();
        } else {
            pref.edit().putString(context.getString(PREF_VPAD_SIZE_PORTRAIT), 
                    "" + mPadSizePortrait).commit();
        }
    }

    public void loadLayout(Context context) {
        LayoutPreferences.LayoutSettings settings = new LayoutPreferences.LayoutSettings();
        // settings.rects refers to mCurrentRects, so whatever load() places there becomes the
        // current layout.
        settings.rects = mCurrentRects;

        LayoutPreferences.load(context, isLandscape(), settings);
        mVPadEnabled = settings.vpadEnabled;
        mQuickSaveEnabled = settings.quickSaveEnabled;
        mQuickLoadEnabled = settings.quickLoadEnabled;
        mFastForwardEnabled = settings.fastForwardEnabled;

        // The game frame keeps its saved centre but takes the frame size for the current scale and
        // ratio. With centre x 400 and width 480 it spans 160 to 640. An odd width of 241 spans
        // only 240.
        Rect rectGF = getGameFrameSize(mWidth, mHeight, mFrameScale, mAspectRatio, mLayoutFlags);
        int centerX = (mCurrentRects[INDEX_GAME_FRAME].left + mCurrentRects[INDEX_GAME_FRAME].right) / 2;
        mCurrentRects[INDEX_GAME_FRAME].left = centerX - rectGF.width() / 2;
        mCurrentRects[INDEX_GAME_FRAME].right = centerX + rectGF.width() / 2;
        int centerY = (mCurrentRects[INDEX_GAME_FRAME].top + mCurrentRects[INDEX_GAME_FRAME].bottom) / 2;
        mCurrentRects[INDEX_GAME_FRAME].top = centerY - rectGF.height() / 2;
        mCurrentRects[INDEX_GAME_FRAME].bottom = centerY + rectGF.height() / 2;

        // The AB and YB rects are rebuilt from the loaded A, B and Y before the size revision and
        // trimming below.
        getCustomABYB(mCurrentRects[INDEX_BUTTON_A], mCurrentRects[INDEX_BUTTON_B], mCurrentRects[INDEX_BUTTON_AB]);
        getCustomABYB(mCurrentRects[INDEX_BUTTON_Y], mCurrentRects[INDEX_BUTTON_B], mCurrentRects[INDEX_BUTTON_YB]);
        reviseWidth(mWidth, settings.width, mLayoutUnit, mCurrentRects);
        reviseHeight(mHeight, settings.height, mLayoutUnit, mCurrentRects);

        // Slots the layout never filled stay null and are skipped.
        for (int i = 0; i < mCurrentRects.length; i++) {
            if (mCurrentRects[i] != null) {
                trim(mCurrentRects[i], mLayoutUnit, i);
                reviseRect(mWidth, mHeight, mCurrentRects[i]);
            }
        }
    }
}
