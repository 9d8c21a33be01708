/*
 * Builds full request URLs from a string resource path. The server is chosen by
 * HQApplication.urlServer, and the login token and client id can be added as query parameters.
 */
package app.telmevia.zhiyu.util;

import android.content.Context;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.application.HQApplication;

public class UrlUtils {

    public static String getUrl(Context context, int resId) {
        return getUrl(context, resId, true);
    }

    public static String getUrl(Context context, int resId, boolean add_token) {
        String server = "";
        String url = context.getString(resId);

        // Any other urlServer value leaves server empty, so the result is just the resource path.
        switch (HQApplication.urlServer) {
            case PRODUCT:
                server = context.getString(R.string.url_server);
                break;
            case HL:
                server = context.getString(R.string.url_server_sandbox);
                break;
            case TEST:
                server = context.getString(R.string.url_server_sandbox_test);
                break;
        }

        url = server + url;

        if (add_token) {
            String token = LoginUtils.getToken();
            String client_id = context.getString(R.string.client_id);

            // Example: path /a with token t and client id c gives server +
            // /a?oauth_token=t&client_id=c.
            url += "?oauth_token=" + token + "&client_id=" + client_id;
        }

        return url;
    }

}
