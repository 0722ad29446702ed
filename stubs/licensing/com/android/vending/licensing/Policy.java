/*
 * Stand-in for the store's licensing library, which talks to the store's licence server and is not
 * served by any registry. Only what FullVersionHelper uses is here.
 */
package com.android.vending.licensing;

public interface Policy {
	enum LicenseResponse {
		LICENSED,
		NOT_LICENSED,
		NOT_MARKET_MANAGED
	}
}
