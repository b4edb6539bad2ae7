/*
 * The signed-in account as JSON, kept in the shared preference the login writes
 * ("taptap_sharepreference" / "taptap_login_session"); "{}" when nobody is signed in.
 */
package com.tapsdk.tapad;

public final class LoginSession {
    private LoginSession() {
    }

    public static String getJson() {
        if (AppContextHolder.context == null) {
            return "{}";
        }
        return AppContextHolder.context.getSharedPreferences("taptap_sharepreference", 0)
                .getString("taptap_login_session", "{}");
    }
}
