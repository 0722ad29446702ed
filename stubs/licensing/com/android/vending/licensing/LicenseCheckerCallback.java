/*
 * Stand-in for the store's licensing library (see Policy): the callback that receives the answer.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
	void onLicenseResult(Policy.LicenseResponse response);
}
