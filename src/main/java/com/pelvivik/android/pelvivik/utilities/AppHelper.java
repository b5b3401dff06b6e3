/*
 * Static helpers: the app's manifest versionCode, read through the current Application so no
 * Context is needed; saving a contact's android id to the private app_preference file; and a
 * fixed-length SHA-256 hex digest of text.
 */
package com.pelvivik.android.pelvivik.utilities;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppHelper {

    /** The versionCode of the app's manifest. */
    public static Integer getVersionCode() {
        Application app = ActivityThread.currentApplication();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps the android id of the contact in use, as app_preference's android_id. */
    public static void refreshAndroidId(Context context, String androidId) {
        // apply writes in the background, but reads through the same preferences object see the
        // new value at once.
        context.getSharedPreferences("app_preference", Context.MODE_PRIVATE).edit()
                .putString("android_id", androidId).apply();
    }

    /** The SHA-256 hex digest of text. */
    public static String generateKey(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            // Sign 1 keeps the digest positive and %064x pads with leading zeros, so a digest
            // whose first byte is 0x00 still gives 64 hex digits, not 62.
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
