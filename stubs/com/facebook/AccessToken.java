// Stand-in for the Facebook SDK's com.facebook.AccessToken. The current token is kept for the process
// (the SDK keeps it on disk): a login sets it, LoginManager.logOut clears it.
package com.facebook;

public final class AccessToken {
    private static volatile AccessToken current;

    private final String token, userId;
    private final long expires;

    /** expires: epoch millis. */
    public AccessToken(String token, String userId, long expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() { return current; }
    public static void setCurrentAccessToken(AccessToken token) { current = token; }

    public String getToken() { return token; }
    public String getUserId() { return userId; }
    public boolean isExpired() { return System.currentTimeMillis() >= expires; }
}
