/*
 * Stand-in for the store's licensing library (see Policy). It keeps no licence: every answer comes
 * from the stand-in licence server in LicenseChecker.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
