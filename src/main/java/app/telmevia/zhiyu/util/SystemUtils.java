/*
 * Device and package helpers: a device identifier that falls back through several sources, an
 * installer launch for an APK file, and the app's own version code.
 */
package app.telmevia.zhiyu.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.util.UUID;

public class SystemUtils {

    /**
     * Preference key under which the generated fallback id is saved, so later calls return the
     * same value.
     */
    private static final String KEY_DEVICE_ID = "KEY_DEVICE_ID";

    /**
     * The phone's IMEI; where the device gives none (no telephony, no permission), its Android id,
     * and without that an id made once for this install.
     */
    public static String getIMEI(Context context) {
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId throws SecurityException without the phone permission, and a null
            // manager throws NullPointerException; both are caught below.
            id = tm.getDeviceId();
        } catch (RuntimeException e) {
            // no telephony or no permission
        }
        // A null or empty result falls through to the next source.
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (TextUtils.isEmpty(id)) {
            id = PreferenceUtil.getInstance().getString(KEY_DEVICE_ID);
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                // Saved so the id stays the same across calls and launches until the app's data is
                // cleared.
                PreferenceUtil.getInstance().putString(KEY_DEVICE_ID, id);
            }
        }
        return id;
    }

    public static void installApk(File file, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed to start an activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 when the package lookup fails.
            return 0;
        }
    }
}
