package app.telmevia.zhiyu.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.telmevia.zhiyu.application.HQApplication;

public class PreferenceUtil {

    private static PreferenceUtil mInstance;

    private final SharedPreferences mPreferences;

    private PreferenceUtil(Context context) {
        mPreferences = context.getSharedPreferences("zhiyu", Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceUtil getInstance() {
        if (mInstance == null) {
            mInstance = new PreferenceUtil(HQApplication.getContext());
        }
        return mInstance;
    }

    public void putString(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public void remove(String key) {
        mPreferences.edit().remove(key).commit();
    }
}
