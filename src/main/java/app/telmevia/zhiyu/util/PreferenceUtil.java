/*
 * Lazily created singleton over the app's private "zhiyu" SharedPreferences file, reading and
 * writing strings. Each call fetches the preferences from the application context, so
 * HQApplication.onCreate must have run first.
 */
package app.telmevia.zhiyu.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.telmevia.zhiyu.application.HQApplication;

public class PreferenceUtil {

    private static PreferenceUtil mInstance;

    public static synchronized PreferenceUtil getInstance() {
        if (mInstance == null) {
            mInstance = new PreferenceUtil();
        }
        return mInstance;
    }

    private SharedPreferences preferences() {
        return HQApplication.getContext().getSharedPreferences("zhiyu", Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        // commit writes synchronously and blocks the caller until the file is saved.
        preferences().edit().putString(key, value).commit();
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public void remove(String key) {
        preferences().edit().remove(key).commit();
    }
}
