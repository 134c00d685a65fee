// Stand-in for the Facebook SDK's FacebookSdk (a sign-in service, not rebuilt here): only the
// version that this stand-in plays.
package com.facebook;

public final class FacebookSdk {
    private static final String SDK_VERSION = "16.0.0";

    public static String getSdkVersion() {
        return SDK_VERSION;
    }
}
