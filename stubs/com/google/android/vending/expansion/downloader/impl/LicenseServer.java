/* Stand-in for Google Play's licence server: it refuses every request. */
package com.google.android.vending.expansion.downloader.impl;

public final class LicenseServer {
    public static final int LICENSED = 0x0100;
    public static final int NOT_LICENSED = 0x0231;

    public static int checkLicense(String packageName, String publicKey, byte[] salt) {
        return NOT_LICENSED;
    }
}
