package app.telmevia.zhiyu.util;

import android.app.Activity;

import app.telmevia.zhiyu.R;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class LoginUtils {

    /**
     * Changing this key makes previously stored tokens unreadable.
     */
    private static String KEY_TOKEN = "access_token";

    public static void setToken(String token) {
        PreferenceUtil.getInstance().putString(KEY_TOKEN, token);
    }

    public static String getToken() {
        return PreferenceUtil.getInstance().getString(KEY_TOKEN);
    }

    /**
     * Asks the server for a token for the account and password; the reply goes to cb.
     */
    public static void login(Activity activity, String account, String password, TaskUtils.Callback cb) {
        Map<String, String> params = new HashMap<>();
        params.put("client_id", activity.getString(R.string.client_id));
        params.put("client_secret", activity.getString(R.string.client_secret));
        params.put("grant_type", "password");
        // The account is sent under the "email" key.
        params.put("email", account);
        params.put("password", password);
        TaskUtils.httpPost(activity, UrlUtils.getUrl(activity.getApplicationContext(), R.string.url_login, false),
                params, cb);
    }

    /**
     * Keeps the session of a login reply. The token is saved before the user id, and local data is
     * cleared for this user before the id is stored.
     */
    public static void saveLogin(JSONObject reply) {
        // The token is stored before anything else, so it is already saved if a later step fails.
        setToken(reply.getString("access_token"));
        String userId = reply.getString("user_id");
        //清理数据库
        UserUtils.loginClean(userId);

        UserUtils.setUserId(userId);
    }
}
