/*
 * Lets the user drag, resize, toggle and reset the on-screen controller buttons over a grid, then
 * saves the result through EmuLayout. onCreate reads the fullscreen preferences, fixes the
 * orientation from the intent, builds an EmuLayout in edit mode, and stacks a full-size LayoutView
 * with a small transparent view in the top-right corner that opens the menu. LayoutView keeps one
 * LayoutItem per control, and each item reads and moves its rectangle in the shared EmuLayout by
 * index. Holding a resizable item still opens a context menu that sets its size. The options menu
 * toggles the extra buttons, resets, cancels or saves.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.dormevex.johngba.EmuDef;
import com.dormevex.johngba.R;

/*
 * Key Layout Activity
 */
public class EditLayoutActivity extends Activity {

    /*
     * Constants
     */
    public static final int PREF_MAIN_FULLSCREEN  = R.string.pref_key_other_fullscreen;
    /**
     * Preference key resource ids, read in loadPreferences through EmuPreferences.
     */
    public static final int PREF_HIDE_NAVBAR = R.string.pref_key_other_hide_navbar;

    /**
     * Intent extra holding a Configuration orientation value; when it is absent, the portrait
     * default in mOrientation is kept.
     */
    public static final String INTENT_ORIENTATION       = "Orientation";

    /**
     * Opacity shared by every item's paints: (int)(0.6f * 255) gives 153 of 255.
     */
    public static final float VPAD_ALPHA = 0.6f;

    /*
     * Private Fields
     */
    // Data
    private boolean mFullscreen  = true;
    /**
     * Both flags default to true and keep that value when the preference is unset, because
     * loadPreferences passes them in as defaults.
     */
    private boolean mHideNavBar = true;
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Single layout model shared by the activity, the view and every LayoutItem; all position,
     * size and enable state lives here.
     */
    private EmuLayout mLayout = null;

    // View
    private FrameLayout mFrame = null;
    /**
     * Receives the drag gestures; mDummyView sits over its top-right corner to catch menu taps.
     */
    private LayoutView mView = null;
    private View mDummyView = null;
    /**
     * Frame size in pixels, left at 0 until the first draw; LayoutView.updateLayout fills them
     * once and then stops recomputing.
     */
    private int mWidth = 0;
    private int mHeight = 0;

    /*
     * Create
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Get Preferences
        loadPreferences();

        // window
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must run before setContentView, or Android throws when the feature
        // is requested.
        setContentView(R.layout.edit_layout);
        mFrame = (FrameLayout)findViewById(R.id.FrameLayout_main);
        mOrientation = getIntent().getIntExtra(INTENT_ORIENTATION, mOrientation);
        // Locks the activity to the requested orientation, so the edited layout matches the screen
        // shape it is meant for.
        setRequestedOrientation(mOrientation);

        // layout
        mLayout = new EmuLayout(this, EmuLayout.LAYOUT_EDITMODE | EmuDef.LAYOUT_FLAGS);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The display density is passed in here and later read back through getDensity for the
        // text sizes.
        mLayout.init(metrics.density);

        // View
        mView = new LayoutView(this);
        // Match-parent and top-left gravity make the view's touch coordinates equal to frame
        // coordinates, which the item rects use.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        param.gravity = Gravity.LEFT | Gravity.TOP;
        mFrame.addView(mView, param);
        // Registration lets onLongClickCheck call openContextMenu on this view.
        registerForContextMenu(mView);

        // Dummy View (menu button area, 48dp)
        int size = (int)(EmuLayout.MENU_BUTTON_WIDTH * metrics.density);
        // A square of MENU_BUTTON_WIDTH scaled by density: a width of 48 at density 2.0 gives 96
        // px.
        mDummyView = new View(this);
        param = new FrameLayout.LayoutParams(size, size);
        param.gravity = Gravity.RIGHT | Gravity.TOP;
        // Added after mView, so FrameLayout puts it on top and taps in that corner reach it
        // instead of the layout view.
        mFrame.addView(mDummyView, param);

        mDummyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu();
            }
        });

        // Fullscreen
        setFullScreen();

        // NavBar
        if (EmuEnvironment.isHoneycombOrLater()) {
            // When the system bars come back (visibility VISIBLE) and hiding is wanted, the
            // fullscreen flags are applied again; the listener API needs Honeycomb.
            mFrame.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if (mHideNavBar && (visibility == View.VISIBLE)) {
                        setFullScreen();
                    }
                }
            });
        }
    }

    /**
     * Applies the fullscreen window flag and, on KitKat or later, sticky immersive mode. Every
     * call is safe to repeat, so it runs at create time, on regained focus and when the bars
     * reappear.
     */
    @SuppressLint("NewApi")
    private void setFullScreen() {

        if (mFullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // 4.4 Full Screen
        if ( mHideNavBar && EmuEnvironment.isKitkatOrLater() ) {
            // Hides the navigation bar and lays content out behind it; the sticky immersive flag
            // lets a swipe show the bars only briefly.
            mFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Focus returns after a dialog, popup or context menu closes, which may have brought
            // the system bars back.
            setFullScreen();
        }
    }

    /*
     *  Private Method Option Preference
     */
    private void loadPreferences() {

        // The current field values act as defaults, so a missing preference keeps true.
        mFullscreen = EmuPreferences.getBoolean(this, PREF_MAIN_FULLSCREEN, mFullscreen);
        mHideNavBar = EmuPreferences.getBoolean(this, PREF_HIDE_NAVBAR, mHideNavBar);
    }

    /*
     * Key Press
     */
    @Override
    public void onBackPressed() {

        // Back opens the menu instead of finishing, so leaving goes through Cancel or Save.
        showPopupMenu();
    }

    /*
     * Menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        int resId;
        boolean flg;
        MenuItem item;
        // Clearing and inflating again each time rebuilds the same items whether this runs for the
        // options menu or for a fresh PopupMenu from showPopupMenu.
        menu.clear();
        getMenuInflater().inflate(R.menu.editlayout, menu);

        // vpad enabled
        flg = mLayout.isVpadEnabled();
        item = menu.findItem(R.id.menu_editlayout_vpad_enabled);
        item.setCheckable(true);
        item.setChecked(flg);
        // The icon mirrors the checked state with the platform checkbox drawables; the same
        // pattern repeats for the three items below.
        resId = (flg) ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background;
        item.setIcon(resId);

        // quick save enabled
        flg = mLayout.isQuickSaveEnabled();
        item = menu.findItem(R.id.menu_editlayout_qsave_enabled);
        item.setCheckable(true);
        item.setChecked(flg);
        resId = (flg) ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background;
        item.setIcon(resId);

        // quick load enabled
        flg = mLayout.isQuickLoadEnabled();
        item = menu.findItem(R.id.menu_editlayout_qload_enabled);
        item.setCheckable(true);
        item.setChecked(flg);
        resId = (flg) ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background;
        item.setIcon(resId);

        // fastforward
        flg = mLayout.isFastForwardEnabled();
        item = menu.findItem(R.id.menu_editlayout_ff_enabled);
        item.setCheckable(true);
        item.setChecked(flg);
        resId = (flg) ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background;
        item.setIcon(resId);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each toggle flips one EmuLayout flag and redraws; Cancel finishes without saving, so
        // edits held only in mLayout are dropped.
        switch (item.getItemId())
        {
            case R.id.menu_editlayout_reset:
                onReset();
                break;

            case R.id.menu_editlayout_vpad_enabled:
                onVPadEnabled();
                break;

            case R.id.menu_editlayout_qsave_enabled:
                onQuickSaveEnabled();
                break;

            case R.id.menu_editlayout_qload_enabled:
                onQuickLoadEnabled();
                break;

            case R.id.menu_editlayout_ff_enabled:
                onFastForwardEnabled();
                break;

            case R.id.menu_editlayout_cancel:
                finish();
                break;

            case R.id.menu_editlayout_save:
                onSave();
                break;
        }

        // Returns true for every id, including unlisted ones, so the event is always reported as
        // handled.
        return true;
    }

    /*
     * Menu
     */
    @SuppressLint("NewApi")
    private void showPopupMenu() {

        // Devices with a hardware menu key go through MenuKeyEventSender; the others get a
        // PopupMenu anchored to the corner view.
        if (EmuEnvironment.isExistMenuKey(this)) {
            new MenuKeyEventSender().execute();

        } else {

            PopupMenu menu = new PopupMenu(this, mDummyView);
            // Filling the popup through onPrepareOptionsMenu gives it the same items and check
            // states as the options menu.
            onPrepareOptionsMenu(menu.getMenu());
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Clicks are routed to the options handler, so both menu paths share one
                    // dispatch.
                    return onOptionsItemSelected(item);
                }
            });
            menu.show();
        }
    }

    /*
     * Dialog
     */
    private void showResetDialog() {

        // smallest, small, normal, large, largest
        final int[] itemSize = {
            EmuLayout.VPAD_SIZE_SMALLEST,
            EmuLayout.VPAD_SIZE_SMALL,
            EmuLayout.VPAD_SIZE_NORMAL,
            EmuLayout.VPAD_SIZE_LARGE,
            EmuLayout.VPAD_SIZE_LARGEST,
        };

        // Parallel to itemSize: index i names size i, and the chosen index is used directly in
        // itemSize[which].
        String[] itemName = {
            getString(R.string.menu_editlayout_button_smallest),
            getString(R.string.menu_editlayout_button_small),
            getString(R.string.menu_editlayout_button_normal),
            getString(R.string.menu_editlayout_button_large),
            getString(R.string.menu_editlayout_button_largest),
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_editlayout_reset);

        // Preselects the entry matching the current size and falls back to index 2 (normal) if
        // none matches; for example, a current LARGE size selects 3.
        int pos = 2;
        for (int i = 0; i < itemSize.length; i++) {
            if (mLayout.getVPadSize() == itemSize[i]) {
                pos = i;
                break;
            }
        }

        // This second setTitle replaces the reset title, so the dialog shows the button-size
        // title.
        builder.setTitle(R.string.menu_editlayout_button_title);
        builder.setSingleChoiceItems(itemName, pos, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking a size restores the default layout at that size, redraws, and closes the
                // dialog at once without an OK step.
                mLayout.restoreDefault(EditLayoutActivity.this, itemSize[which]);
                mView.invalidate();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.button_cancel), null);
        builder.show();
    }

    /*
     * Menu Event
     */
    private void onVPadEnabled() {

        // Flips the current state; the redraw picks up the change on the next onDraw.
        boolean flg = !mLayout.isVpadEnabled();
        mLayout.setVPadEnabled(flg);
        mView.invalidate();
    }

    private void onQuickSaveEnabled() {

        boolean flg = !mLayout.isQuickSaveEnabled();
        mLayout.setQuickSaveEnabled(flg);
        mView.invalidate();
    }

    private void onQuickLoadEnabled() {

        boolean flg = !mLayout.isQuickLoadEnabled();
        mLayout.setQuickLoadEnabled(flg);
        mView.invalidate();
    }

    private void onFastForwardEnabled() {

        boolean flg = !mLayout.isFastForwardEnabled();
        mLayout.setFastForwardEnabled(flg);
        mView.invalidate();
    }

    private void onReset() {

        // First step of reset: a confirmation whose OK opens the size chooser in showResetDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_editlayout_reset);
        builder.setMessage(R.string.msg_editlayout_reset);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showResetDialog();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.show();
    }

    private void onSave() {

        // Writes the edited layout through EmuLayout, then closes; nothing else persists the
        // edits.
        mView.saveLayout();
        finish();
    }

    /*
     * ContextMenu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        // The button menu is inflated only while a long-pressed item is pending; otherwise the
        // menu is left as the superclass built it.
        if (mView.mLongClickItem != null) {

            menu.clear();
            getMenuInflater().inflate(R.menu.editlayout_button, menu);
            menu.setHeaderTitle(R.string.menu_editlayout_button_title);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Without a pending item, for example after it was already cleared, the selection is
        // ignored but still reported as handled.
        if (mView.mLongClickItem != null) {

            // Normal, and any unlisted item, leaves the size at normal.
            int size = EmuLayout.VPAD_SIZE_NORMAL;

            switch (item.getItemId())
            {
                case R.id.menu_editlayout_button_smallest:
                    size = EmuLayout.VPAD_SIZE_SMALLEST;
                    break;

                case R.id.menu_editlayout_button_small:
                    size = EmuLayout.VPAD_SIZE_SMALL;
                    break;

                case R.id.menu_editlayout_button_large:
                    size = EmuLayout.VPAD_SIZE_LARGE;
                    break;

                case R.id.menu_editlayout_button_largest:
                    size = EmuLayout.VPAD_SIZE_LARGEST;
                    break;
            }

            // Resizes only the long-pressed item, then clears it so a later menu selection cannot
            // resize it again.
            mView.mLongClickItem.setSize(size);
            mView.mLongClickItem = null;
            mView.invalidate();
        }

        return true;
    }

    /*
     * LayoutItem
     */
    private class LayoutItem {

        /*
         * Private Constants
         */
        private static final int    COLOR_TEXT   = Color.BLUE;
        /**
         * Border colors: COLOR_LINE while idle and COLOR_LINE2 while the item is pushed.
         */
        private static final int    COLOR_LINE   = Color.BLUE;
        private static final int    COLOR_LINE2  = Color.RED;
        /**
         * Scaled by density in the text constructor: 14 at density 3.0 gives 42 px.
         */
        private static final int    TEXT_SIZE    = 14; // dp
        /**
         * Set and cleared by LayoutView on press and release; selects the pressed bitmap and the
         * red border.
         */
        private boolean mPushed = false;

        /*
         * Private Fields
         */
        // Data
        private Bitmap              mBitmap1     = null;
        /**
         * Optional pressed image; when it is null, mBitmap1 is drawn in both states.
         */
        private Bitmap              mBitmap2     = null;
        /**
         * Source rect covering all of mBitmap1, so the whole image is stretched into the item's
         * layout rect; set only when mBitmap1 loads.
         */
        private Rect                mRectSrc     = null;
        /**
         * EmuLayout index used for every rect, enable and size lookup on the layout.
         */
        private int                 mItemIndex   = 0;

        // Draw
        private Paint               mPaintBitmap = new Paint();
        private Paint               mPaintText   = new Paint();
        private Paint               mPaintLine   = new Paint();
        private Paint               mPaintBack   = new Paint();
        /**
         * Only movable items react to presses in LayoutView.onDown and get a border; only
         * resizable ones start the long-press timer.
         */
        private boolean             mMovable     =  true;
        private boolean             mResizable   =  true;
        private String              mText        = "";
        /**
         * Vertical offset added to the rect's centerY so the text baseline centers the glyphs.
         */
        private int                 mTextCenter  =  0;

        /**
         * Text-only item drawn as a filled rectangle with a centered label; used for the A+B, Y+B
         * and game screen areas.
         */
        private LayoutItem(int index, int color, String text, boolean alpha, boolean movable, boolean resizable) {

            mItemIndex  = index;
            mMovable    = movable;
            mResizable  = resizable;
            mText       = text;

            mPaintBack.setColor(color);
            mPaintText.setColor(COLOR_TEXT);
            mPaintLine.setColor(COLOR_LINE);

            mPaintText.setTextSize(mLayout.getDensity() * TEXT_SIZE);
            mPaintText.setAntiAlias(true);
            mPaintText.setTextAlign(Paint.Align.CENTER);

            // alpha
            if (alpha) {
                // The background, border and text all get the same 153 alpha.
                mPaintBack.setAlpha((int)(VPAD_ALPHA * 255));
                mPaintLine.setAlpha((int)(VPAD_ALPHA * 255));
                mPaintText.setAlpha((int)(VPAD_ALPHA * 255));
            }

            // centering
            Paint.FontMetrics metrics = mPaintText.getFontMetrics();
            // Ascent is negative and descent positive: ascent -30 and descent 8 give -(-22)/2 =
            // 11, so the baseline drops 11 px below center.
            mTextCenter = (int)(-(metrics.ascent + metrics.descent) / 2.0f);
        }

        /**
         * Bitmap item: id1 is the normal image and id2 the pressed one; an id of 0 loads no image.
         */
        private LayoutItem(Context context, int index, int id1, int id2, boolean alpha, boolean movable, boolean resizable) {

            mItemIndex  = index;
            mMovable    = movable;
            mResizable  = resizable;

            // Bitmap
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Turning off scaling decodes at the resource's own pixel size; drawing into rcDst
            // scales it anyway.
            options.inScaled = false;

            Resources res = context.getResources();
            if (id1 != 0) {
                mBitmap1 = BitmapFactory.decodeResource(res, id1, options);
                mRectSrc = new Rect(0, 0, mBitmap1.getWidth(), mBitmap1.getHeight());
            }

            if (id2 != 0) {
                // With id2 as 0, as for the save, load and fast-forward buttons, the item has no
                // pressed image.
                mBitmap2 = BitmapFactory.decodeResource(res, id2, options);
            }

            // Draw Bitmap
            mPaintBitmap.setAntiAlias(true);

            // Line
            mPaintLine.setColor(COLOR_LINE);

            // alpha
            if (alpha) {
                // Only the border takes the alpha here; the bitmap paint stays opaque.
                mPaintLine.setAlpha((int)(255 * VPAD_ALPHA));
            }
        }

        /*
         * contains
         */
        private boolean contains(int x, int y) {

            Rect rect = getRect();
            // An item without a rect can never be hit.
            return (rect == null) ? false : rect.contains(x, y);
        }

        /*
         * Draw
         */
        private void draw(Canvas canvas) {

            // Items with no rect, an empty rect or a disabled flag in the layout draw nothing.
            Rect rcDst = mLayout.getItemRect(mItemIndex);
            if ((rcDst == null) || rcDst.isEmpty()) {
                return;
            }

            if (!mLayout.isItemEnabled(mItemIndex)) {
                return;
            }

            // Bitmap
            if (mBitmap1 != null) {

                if (mBitmap2 != null) {
                    // The pressed image is shown while the item is being held.
                    canvas.drawBitmap(mPushed ? mBitmap2 : mBitmap1, mRectSrc, rcDst, mPaintBitmap);

                } else {
                    canvas.drawBitmap(mBitmap1, mRectSrc, rcDst, mPaintBitmap);
                }

            // Text
            } else {
                // Text items fill their background first, then draw the label centered
                // horizontally by the paint's CENTER alignment.
                canvas.drawRect(rcDst, mPaintBack);
                canvas.drawText(mText, rcDst.centerX(), rcDst.centerY() + mTextCenter, mPaintText);
            }

            // Border
            if (mMovable) {
                // Only movable items get an outline, drawn as four lines around rcDst, red while
                // pushed.
                mPaintLine.setColor(mPushed ? COLOR_LINE2 : COLOR_LINE);
                canvas.drawLine(rcDst.left, rcDst.top, rcDst.left, rcDst.bottom, mPaintLine);
                canvas.drawLine(rcDst.left, rcDst.bottom, rcDst.right, rcDst.bottom, mPaintLine);
                canvas.drawLine(rcDst.right, rcDst.bottom, rcDst.right, rcDst.top, mPaintLine);
                canvas.drawLine(rcDst.right, rcDst.top,rcDst.left, rcDst.top, mPaintLine);
            }
        }

        /*
         * getRect
         */
        private Rect getRect() {

            // Each call goes back to the layout, so the rect reflects the latest moves and resets.
            return mLayout.getItemRect(mItemIndex);
        }

        /*
         * setSize
         */
        private void setSize(int size) {

            // Size changes are applied by EmuLayout for this item's index.
            mLayout.setSize(mItemIndex, size);
        }
    }

    /*
     * LayoutView
     */
    private class LayoutView extends View {

        /*
         * Private Fields
         */
        // Data
        private LayoutItem[]   mItems       = new LayoutItem[EmuLayout.MAX_RECT];
        /**
         * Touch position of the previous event, used to move the held item by the difference.
         */
        private int            mLastX       =    0;
        private int            mLastY       =    0;
        /**
         * Item currently held; while it is set, further down events are ignored.
         */
        private LayoutItem     mPushedItem  = null;

        // Line
        private Paint          mPaintLines  = new Paint();

        // Check
        private boolean        mLongClickCheck = true;
        /**
         * Copy of the held item's rect at press time; used to measure drift and to restore the
         * position when a long press fires.
         */
        private Rect           mStartRect   = null;
        /**
         * Created on the UI thread, so the delayed long-press check runs there and can touch views
         * and menus.
         */
        private Handler        mHandler     = new Handler();
        /**
         * Set by onLongClickCheck and read and cleared by the activity's context menu handlers.
         */
        private LayoutItem     mLongClickItem = null;

        private LayoutView(Context context) {

            super(context);

            // for Line
            mPaintLines.setColor(Color.DKGRAY);
            // The grid lines are dark gray at alpha 96 of 255, faint behind the items.
            mPaintLines.setAlpha(96);

            // Items
            int index = 0;
            // Order matters: onDown hit-tests from index 0 and onDraw paints from the last index,
            // so earlier items win touches and draw on top. Unused slots of the MAX_RECT array
            // stay null.
            mItems[index++] = new LayoutItem(context,EmuLayout.INDEX_BUTTON_DPAD,   R.drawable.dpad,     R.drawable.dpad2,     true, true,  true);
            mItems[index++] = new LayoutItem(context,EmuLayout.INDEX_BUTTON_A,      R.drawable.a_button, R.drawable.a_button2, true, true,  true);
            mItems[index++] = new LayoutItem(context,EmuLayout.INDEX_BUTTON_B,      R.drawable.b_button, R.drawable.b_button2, true, true,  true);
            mItems[index++] = new LayoutItem(context,EmuLayout.INDEX_BUTTON_START,  R.drawable.start,    R.drawable.start2,    true, true,  true);
            mItems[index++] = new LayoutItem(context,EmuLayout.INDEX_BUTTON_SELECT, R.drawable.select,   R.drawable.select2,   true, true,  true);

            // LR
            if (mLayout.isLREnabled()) {
                mItems[index++] = new LayoutItem(context,EmuLayout.INDEX_BUTTON_L, R.drawable.l_button, R.drawable.l_button2, true, true,  true);
                mItems[index++] = new LayoutItem(context,EmuLayout.INDEX_BUTTON_R, R.drawable.r_button, R.drawable.r_button2, true, true,  true);
            }

            // A+B
            if (mLayout.isABEnabled()) {
                // Combined-button areas are neither movable nor resizable; their rects follow the
                // buttons through updateAB and updateYB.
                mItems[index++] = new LayoutItem(EmuLayout.INDEX_BUTTON_AB,      Color.GRAY, getString(R.string.msg_editlayout_ab), true, false, false);
            }

            // X + Y
            if (mLayout.isXYEnabled()) {
                mItems[index++] = new LayoutItem(context,EmuLayout.INDEX_BUTTON_X, R.drawable.x_button, R.drawable.x_button2, true, true,  true);
                mItems[index++] = new LayoutItem(context,EmuLayout.INDEX_BUTTON_Y, R.drawable.y_button, R.drawable.y_button2, true, true,  true);
            }

            // Y + B
            if (mLayout.isYBEnabled()) {
                mItems[index++] = new LayoutItem(EmuLayout.INDEX_BUTTON_YB,      Color.GRAY, getString(R.string.msg_editlayout_yb), true, false, false);
            }

            // Extra
            mItems[index++] = new LayoutItem(context,EmuLayout.INDEX_QUICK_SAVE,   R.drawable.save_button, 0, true, true,  true);
            mItems[index++] = new LayoutItem(context,EmuLayout.INDEX_QUICK_LOAD,   R.drawable.load_button, 0, true, true,  true);
            mItems[index++] = new LayoutItem(context,EmuLayout.INDEX_FAST_FORWARD, R.drawable.ff_button,   0, true, true,  true);

            // menu
            if (!EmuEnvironment.isExistMenuKey(context)) {

                // The on-screen menu button is added only when the device has no hardware menu
                // key, and it cannot be moved or resized.
                mItems[index++] = new LayoutItem(context,EmuLayout.INDEX_BUTTON_MENU, R.drawable.menu, R.drawable.menu2, true, false, false);
            }

            // screen
            mItems[index++] = new LayoutItem(EmuLayout.INDEX_GAME_FRAME,        Color.CYAN, getString(R.string.msg_editlayout_screen), true, true,  false);
        }

        private void saveLayout() {

            mLayout.saveLayout(EditLayoutActivity.this);
        }

        private void updateLayout() {

            // The layout is fitted to the frame size on the first draw that sees both sizes
            // nonzero; a zero size retries on the next draw.
            if ((mWidth == 0) || (mHeight == 0)) {
                mWidth = mFrame.getWidth();
                mHeight = mFrame.getHeight();
                mLayout.updateLayout(EditLayoutActivity.this, mWidth, mHeight);
            }
        }

        /*
         * Draw Layout
         */
        private void drawLines(Canvas canvas) {

            // Grid lines every layout unit: width 1080 and unit 60 give 18 vertical lines at x = 0
            // to 1020.
            int unit = mLayout.getLayoutUnit();
            int width = mLayout.getWidth();
            int height = mLayout.getHeight();
            int xcount = width / unit;
            int ycount = height / unit;

            for (int x = 0; x < xcount; x++) {
                canvas.drawLine((unit * x), 0, (unit * x), height, mPaintLines);
            }

            for (int y = 0; y < ycount; y++) {
                canvas.drawLine(0, (unit * y), width, (unit * y), mPaintLines);
            }
        }

        /*
         * onDraw
         */
        @Override
        protected void onDraw(Canvas canvas) {

            // update
            updateLayout();

            // Draw
            drawLines(canvas);

            // Draw Item
            for (int i = mItems.length - 1; i >= 0; i--) {
                if (mItems[i] != null) {
                    mItems[i].draw(canvas);
                }
            }
        }

        /*
         * onTouchEvent
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // The mask drops pointer-index bits; pointer and cancel actions fall through and are
            // ignored.
            int action = event.getAction() & MotionEvent.ACTION_MASK;

            switch(action) {
                case MotionEvent.ACTION_DOWN:
                    onDown((int)event.getX(), (int)event.getY());
                    break;

                case MotionEvent.ACTION_UP:
                    onUp((int)event.getX(), (int)event.getY());
                    break;

                case MotionEvent.ACTION_MOVE:
                    onMove((int)event.getX(), (int)event.getY());
                    break;
            }

            // Returns true for every event so the view keeps receiving the rest of the gesture.
            return true;
        }

        private void onDown(int x, int y) {

            // A second finger or a down during an active hold does nothing until the held item is
            // released.
            if (mPushedItem != null) {
                return;
            }

            for (int i = 0; i < mItems.length; i++) {

                // The first movable item containing the point is taken, so overlapping items
                // resolve by array order.
                if ((mItems[i] != null) && mItems[i].mMovable) {

                    if (mItems[i].contains(x, y)) {

                        mLastX = x;
                        mLastY = y;
                        mPushedItem = mItems[i];
                        mPushedItem.mPushed = true;

                        // Non-resizable items clear the flag, so any timer still pending finds it
                        // false and does nothing.
                        mLongClickCheck = false;

                        if (mPushedItem.mResizable) {
                            mLongClickCheck = true;
                            // A new Rect is taken so later moves of the layout's rect do not
                            // change this start point.
                            mStartRect = new Rect(mPushedItem.getRect());
                            // A timer left by an earlier short press must not fire for this one.
                            mHandler.removeCallbacksAndMessages(null);
                            mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    onLongClickCheck();
                                }

                            }, ViewConfiguration.getLongPressTimeout());
                        }

                        // Redraws so the item shows its pressed image and red border at once.
                        invalidate();
                        break;
                    }
                }
            }
        }

        private void onMove(int x, int y) {

            if (mPushedItem == null) {
                return;
            }

            Rect rc = mPushedItem.getRect();
            if (rc == null) {
                return;
            }

            // Movement since the last event: last (100,200) and now (112,195) give (12,-5), moving
            // the rect 12 px right and 5 px up.
            int diffx = x - mLastX;
            int diffy = y - mLastY;

            rc.left += diffx;
            rc.right += diffx;
            rc.top += diffy;
            rc.bottom += diffy;
            EmuLayout.reviseRect(mLayout.getWidth(), mLayout.getHeight(), rc);

            mLastX = x;
            mLastY = y;

            // ab
            if (mLayout.isABEnabled()) {
                // Moving A or B recomputes the A+B rect.
                if ((mPushedItem.mItemIndex == EmuLayout.INDEX_BUTTON_A) || (mPushedItem.mItemIndex == EmuLayout.INDEX_BUTTON_B)) {
                    mLayout.updateAB();
                }
            }

            // yb
            if (mLayout.isYBEnabled()) {
                // Y and B drive the Y+B rect.
                if ((mPushedItem.mItemIndex == EmuLayout.INDEX_BUTTON_Y) || (mPushedItem.mItemIndex == EmuLayout.INDEX_BUTTON_B)) {
                    mLayout.updateYB();
                }
            }

            // Check for Long Click
            if (mLongClickCheck) {

                // Drift beyond half a grid unit on either axis cancels the long press: with a unit
                // of 60, moving more than 30 px turns the press into a drag.
                int unit = mLayout.getLayoutUnit() / 2;
                if ((Math.abs(rc.left - mStartRect.left) > unit) || (Math.abs(rc.top - mStartRect.top) > unit)) {
                    mLongClickCheck = false;
                }
            }

            invalidate();
        }

        private void onUp(int x, int y) {

            if (mPushedItem == null) {
                return;
            }

            Rect rc = mPushedItem.getRect();
            if (rc == null) {
                return;
            }

            // update
            int diffx = x - mLastX;
            int diffy = y - mLastY;

            // The final delta is applied, then EmuLayout.trim snaps the rect using the layout unit
            // and this item's index before it is bounded.
            rc.left += diffx;
            rc.right += diffx;
            rc.top += diffy;
            rc.bottom += diffy;

            // trim
            EmuLayout.trim(rc, mLayout.getLayoutUnit(), mPushedItem.mItemIndex);
            EmuLayout.reviseRect(mLayout.getWidth(), mLayout.getHeight(), rc);

            // ab
            if (mLayout.isABEnabled()) {
                if ((mPushedItem.mItemIndex == EmuLayout.INDEX_BUTTON_A) || (mPushedItem.mItemIndex == EmuLayout.INDEX_BUTTON_B)) {
                    mLayout.updateAB();
                }
            }

            // yb
            if (mLayout.isYBEnabled()) {
                if ((mPushedItem.mItemIndex == EmuLayout.INDEX_BUTTON_Y) || (mPushedItem.mItemIndex == EmuLayout.INDEX_BUTTON_B)) {
                    mLayout.updateYB();
                }
            }

            // Releasing clears the hold; a long-press timer still pending then finds no held item
            // and returns.
            mPushedItem.mPushed = false;
            mPushedItem = null;
            invalidate();
        }

        private void onLongClickCheck() {

            if (!mLongClickCheck) {
                return;
            }

            // After release or a cancelled press there is nothing to resize.
            if (mPushedItem == null) {
                return;
            }

            Rect rc = mPushedItem.getRect();
            if (rc == null) {
                return;
            }

            // Records the target for the context menu handlers and stops further checks for this
            // press.
            mLongClickItem = mPushedItem;
            mLongClickCheck = false;

            // Puts the item back where it was pressed, undoing any drift smaller than the cancel
            // threshold.
            rc.left   = mStartRect.left;
            rc.top    = mStartRect.top;
            rc.right  = mStartRect.right;
            rc.bottom = mStartRect.bottom;

            // Releases the hold before the menu opens, so the following up event finds no item and
            // leaves the restored rect alone.
            mPushedItem.mPushed = false;
            mPushedItem = null;
            invalidate();

            // Shows the size menu through the registration made in onCreate; onCreateContextMenu
            // fills it because mLongClickItem is now set.
            openContextMenu(this);
        }
    }
}
