package app.telmevia.zhiyu.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.application.HQApplication;
import app.telmevia.zhiyu.util.ExpertUtils;
import app.telmevia.zhiyu.util.HttpUtils;
import app.telmevia.zhiyu.util.LoginUtils;
import app.telmevia.zhiyu.util.NetworkUtils;
import app.telmevia.zhiyu.util.UrlUtils;
import app.telmevia.zhiyu.util.UserUtils;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

/**
 * reports the online status of the current expert to the server
 */
public class ExpertReciever extends BroadcastReceiver{

	private static final String TAG = ExpertReciever.class.getSimpleName();
	public static boolean IS_DEBUG = true;
	
	/**
	 * Runs only while the chat connection flag is set, so no status is reported before the voice
	 * login has succeeded.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("sendOnlineMsg", "start ExpertReciever");
		if(HQApplication.isChatConnected){
			sendOnlineMsg();
		}
	}

	private void sendOnlineMsg(){

		// check if the network is available
		if (!NetworkUtils.isAvailable(HQApplication.getContext())) {
			if (IS_DEBUG) {
				Log.d(TAG, "the network is not available");
			}
			return;
		}

		// check if have been logout
		if (TextUtils.isEmpty(LoginUtils.getToken())) {
			if (IS_DEBUG) {
				Log.d(TAG, "login out can't get messages");
			}
			return;
		}

		// check if current user is expert
		if (UserUtils.isExpert() && // is expert
				"1".equals(ExpertUtils.getOnlineStatus()) && // is online now
				!"y".equals(ExpertUtils.isCalling())) { // is not in a call
			Log.v("sendOnlineMsg", "online");
			
			Context context = HQApplication.getContext();
			// get url
			String url = UrlUtils.getUrl(context, R.string.url_experts_update_scs);
			// Any failure, including a malformed reply from JSON.parseObject, is only logged;
			// nothing is retried and the parsed result is discarded.
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("status", ExpertUtils.getOnlineStatus());
				byte[] result = HttpUtils.post(url, params);
				if (result == null){
					return;
				}
				String json = new String(result);

				JSON.parseObject(json);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}
}
