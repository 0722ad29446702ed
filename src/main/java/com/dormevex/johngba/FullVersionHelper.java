/*
 * Runs a Play licence check for the owning activity and reports the outcome as handler messages
 * instead of acting on it. onCreate starts a thread that builds a LicenseChecker with a
 * ServerManagedPolicy and calls checkAccess. The callback maps the response to one of the
 * HANDLER_ID_* codes and sends it to the handler. The receiver then calls cleanup, which joins
 * that thread, followed by showLicenseErrorDlg or showPurchaseMessage. Every button of that
 * dialog, and cancelling it, sends HANDLER_ID_CLOSE back.
 */
package com.dormevex.johngba;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.Policy;
import com.android.vending.licensing.ServerManagedPolicy;

public class FullVersionHelper {
    /**
     * Worker that sets up the check; cleanup joins it and clears the reference.
     */
    private Thread mThread = null;
    private LicenseChecker mChecker = null;

    private Activity mParent = null;
    private Handler mHandler = null;

    private String mUri = null;
    private byte[] mSALT = null;
    private String mBASE64_PUBLIC_KEY = null;

    /**
     * Message what codes sent to mHandler: OK for a licensed response, NG for a refused one, CLOSE
     * when the error dialog is left, UNKNOWN for any other response.
     */
    public static final int HANDLER_ID_OK = 10000;
    public static final int HANDLER_ID_NG = 10001;
    public static final int HANDLER_ID_CLOSE = 10002;
    public static final int HANDLER_ID_UNKNOWN = 10003;

    public FullVersionHelper(Activity activity,
                             Handler handler,
                             byte[] SALT,
                             String BASE64_PUBLIC_KEY,
                             String uri) {
        mParent = activity;
        mHandler = handler;
        mSALT = SALT;
        mBASE64_PUBLIC_KEY = BASE64_PUBLIC_KEY;
        mUri = uri;
    }

    public void onCreate() {
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Construct the LicenseChecker with a policy.
                String deviceId = Settings.Secure.getString(mParent.getContentResolver(),
                                                   Settings.Secure.ANDROID_ID);
                AESObfuscator obfuscator = new AESObfuscator(mSALT, mParent.getPackageName(), deviceId);
                ServerManagedPolicy policy
                        = new ServerManagedPolicy(mParent, obfuscator);
                mChecker = new LicenseChecker(mParent, policy, mBASE64_PUBLIC_KEY);

                mChecker.checkAccess(new LicenseCheckerCallback() {
                    // Each response maps to exactly one message: NOT_LICENSED and
                    // NOT_MARKET_MANAGED to NG, LICENSED to OK, and any other value to UNKNOWN.
                    public void onLicenseResult(Policy.LicenseResponse response) {
                        if (response == Policy.LicenseResponse.NOT_LICENSED
                            || response == Policy.LicenseResponse.NOT_MARKET_MANAGED) {
                            mHandler.sendEmptyMessage(HANDLER_ID_NG);
                        } else if (response == Policy.LicenseResponse.LICENSED) {
                            mHandler.sendEmptyMessage(HANDLER_ID_OK);
                        } else {
                            mHandler.sendEmptyMessage(HANDLER_ID_UNKNOWN);
                        }
                    }
                });
            }
        });
        // The check setup runs off the calling thread, so results arrive only as handler messages.
        mThread.start();
    }

    public void onPause() {}

    public void onResume() {}

    /**
     * MainActivity also calls cleanup directly once a result arrives. In that case mThread is
     * already null here and nothing is joined.
     */
    public void onDestroy() {
        cleanup();
    }

    public void cleanup() {
        if (mThread != null) {
            try {
                // Blocks until run returns. An interrupt ends the wait early, and the reference is
                // dropped either way.
                mThread.join();
            } catch (InterruptedException e) {
            }
        }
        mThread = null;
    }

    public void showLicenseErrorDlg() {
        // No dialog can be shown for an activity that is finishing, so in that case nothing
        // appears and no CLOSE message is sent.
        if (!mParent.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.msg_license_error);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
                }
            });
            builder.setPositiveButton(R.string.button_purchase,
                                      new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent it = new Intent(Intent.ACTION_VIEW,
                                           Uri.parse(mUri));
                    // The market link opens in its own task. CLOSE is sent right after, and
                    // MainActivity answers it with finish.
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mParent.startActivity(it);
                    mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
                }
            });
            builder.setNegativeButton(R.string.button_later,
                                      new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
                }
            });
            builder.show();
        }
    }

    public void showPurchaseMessage() {
        String prefName = mParent.getString(R.string.pref_key_purchase_message);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mParent);
        // The preference flag makes the purchase toast appear only on the first licensed start.
        // commit writes the flag before returning.
        if (!pref.getBoolean(prefName, false)) {
            Toast.makeText(mParent, R.string.msg_purchased, Toast.LENGTH_LONG).show();
            pref.edit().putBoolean(prefName, true).commit();
        }
    }
}
