/*
 * Entry activity that adds the licence check to the GBA activity. A FullVersionHelper is created
 * along with the controls and started in onCreate. Its result messages come back through
 * onHandleMessage, which passes each one to the parent first, then shows the purchase toast or the
 * error dialog, or finishes the activity.
 */
package com.dormevex.johngba;

import android.os.Bundle;
import android.os.Message;

public class MainActivity extends GbaActivity {
    private FullVersionHelper mVersionHelper;

    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
        case -1:
            mVersionHelper.showLicenseErrorDlg();
            break;
        case FullVersionHelper.HANDLER_ID_OK:
            if (mVersionHelper != null) {
                mVersionHelper.cleanup();
                mVersionHelper.showPurchaseMessage();
            }
            break;
        case FullVersionHelper.HANDLER_ID_NG:
            if (mVersionHelper != null) {
                mVersionHelper.cleanup();
                mVersionHelper.showLicenseErrorDlg();
            }
            break;
        case FullVersionHelper.HANDLER_ID_CLOSE:
            finish();
            break;
        case FullVersionHelper.HANDLER_ID_UNKNOWN:
            if (mVersionHelper != null) {
                mVersionHelper.cleanup();
            }
            break;
        }
    }

    @Override
    protected void createControls() {
        super.createControls();
        mVersionHelper = new FullVersionHelper(this,
                mHandler,
                EmuDef.SALT,
                EmuDef.BASE64_PUBLIC_KEY,
                EmuDef.MARKET_URI);
    }

    @Override
    protected void destroyControls() {
        super.destroyControls();
        mVersionHelper = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mVersionHelper is assigned only in createControls, so this call needs createControls to
        // have run first.
        mVersionHelper.onCreate();
    }

    @Override
    public void onDestroy() {
        // The helper is shut down first, waiting on its thread, before the parent's onDestroy
        // runs.
        mVersionHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mVersionHelper.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mVersionHelper.onResume();
    }
}
