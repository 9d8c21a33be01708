package app.telmevia.zhiyu.util;

public class LoginUtils {

    private static String KEY_TOKEN = "access_token";

    public static void setToken(String token) {
        PreferenceUtil.getInstance().putString(KEY_TOKEN, token);
    }

    public static String getToken() {
        return PreferenceUtil.getInstance().getString(KEY_TOKEN);
    }
}
