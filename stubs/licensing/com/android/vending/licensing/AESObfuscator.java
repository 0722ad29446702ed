/*
 * Stand-in for the store's licensing library (see Policy). The answer is never cached here, so
 * nothing is obfuscated.
 */
package com.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
