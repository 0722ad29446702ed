/*
 * Stand-in for the store's licensing library and its licence server (see Policy). No licence
 * server can be reached, so the check always answers NOT_LICENSED; nothing makes it say LICENSED.
 */
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.onLicenseResult(Policy.LicenseResponse.NOT_LICENSED);
	}
}
