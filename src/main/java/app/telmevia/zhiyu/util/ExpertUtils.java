/*
 * Starts voice calls to experts and keeps expert-related values in PreferenceUtil under string
 * keys. callExpert checks the network and HQApplication.isChatConnected, then shows a waiting
 * dialog. It then uses the voip account cached for that expert, or fetches one over HTTP, caches
 * it and opens VoiceCallNewActivity. The other methods are preference accessors. The online-status
 * keys end with getMyExpertId(), so they depend on setMyExpertId having run; before that they are
 * stored under the "-1" suffix.
 */
package app.telmevia.zhiyu.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.voice.VoiceCallNewActivity;
import app.telmevia.zhiyu.application.HQApplication;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ExpertUtils {
	/**
	 * These are key prefixes. The voip key gets the expert id appended, and the two online-status
	 * keys get the user's own expert id; the rest are used as they stand.
	 */
	private static String KEY_EXPERT_VOIP_ACCOUNT = "KEY_EXPERT_VOIP_ACCOUNT";
	private static String KEY_EXPERT_ID = "KEY_EXPERT_ID";
	private static String KEY_MY_EXPERT_ID = "KEY_MY_EXPERT_ID";
	private static String KEY_EXPERT_SERVICE_CHAT_FEE = "KEY_EXPERT_SERVICE_CHAT_FEE";
	private static String KEY_EXPERT_IS_ONLINE_STATUS_FREE = "KEY_EXPERT_IS_ONLINE_STATUS_FREE";
	private static String KEY_EXPERT_IS_ONLINE_STATUS = "KEY_EXPERT_IS_ONLINE_STATUS";
	private static String KEY_EXPERT_IS_CALLING = "KEY_EXPERT_IS_CALLING";
	
	/**
	 * The context must be an Activity, because it is cast for the toasts and for
	 * TaskUtils.httpGet.
	 */
	public static void callExpert(final Context context, final int expertId, final String avatar, final String expertName) {
		if (NetworkUtils.isAvailable(context)) {
			// Without the chat connection, only a toast is shown and no dialog is opened.
			if (!HQApplication.isChatConnected) {
				ToastUtils.showLong((Activity) context, "未登上语音通话服务器，请退出应用，重新登录");
			} else {
				final Dialog dialog = DialogUtils.getVoiceCallWaitingDialog(context);
				dialog.show();
				
				// A cached account that is missing or empty triggers the server request. For
				// expert 42, the key read is "KEY_EXPERT_VOIP_ACCOUNT42".
				if (TextUtils.isEmpty(ExpertUtils.getVoipAccount("" + expertId))) {
					Log.v("get voipAccount from server", "standby");
					Map<String, String> params = new HashMap<>();
					params.put("expert_id", "" + expertId);
					TaskUtils.httpGet((Activity) context, UrlUtils.getUrl(context,
							R.string.url_me_chat_no), params, new TaskUtils.Callback() {
						@Override
						public void error(int code) {
							// On error the waiting dialog is closed and a toast is shown; nothing
							// is cached.
							dialog.dismiss();
							ToastUtils.showLong((Activity) context,
									"忙稍后在播");
						}
						
						@Override
						public void finish(TaskUtils.HttpResponse response) {
							dialog.dismiss();
							// response.object is cast to a fastjson JSONObject, and getString
							// returns null when voipAccount is absent, which leads to the
							// not-online toast.
							String voipAccount = ((JSONObject) response.object)
									.getString("voipAccount");
							Log.v("get voipAccount from server", "voipAccount = " + voipAccount);
							
							if (!TextUtils.isEmpty(voipAccount)) {
								Intent intent = new Intent(context, VoiceCallNewActivity.class);
								intent.putExtra("com.ccp.phone.caller", voipAccount);
								intent.putExtra("expertId", expertId);
								intent.putExtra("expertAvatar", avatar);
								intent.putExtra("expertName", expertName);
								context.startActivity(intent);
								// The account is cached only when it is non-empty, and only after
								// the call screen is started, so the next call to the same expert
								// skips the request.
								setVoipAccount("" + expertId, voipAccount);
							} else {
								ToastUtils.showLong((Activity) context, "对方不在线，请稍后再联系");
							}
						}
					});
				} else {
					Log.v("get voipAccount from local", "voipAccount = " + ExpertUtils.getVoipAccount("" + expertId));
					// On the cached path the waiting dialog is closed at once, since there is no
					// request to wait for.
					dialog.dismiss();
					Intent intent = new Intent(context, VoiceCallNewActivity.class);
					intent.putExtra("com.ccp.phone.caller", ExpertUtils.getVoipAccount("" + expertId));
					intent.putExtra("expertId", expertId);
					intent.putExtra("expertAvatar", avatar);
					intent.putExtra("expertName", expertName);
					context.startActivity(intent);
				}
			}

		} else {
			// With no network, the wifi dialog is shown instead and no call is attempted.
			final Dialog dialog = DialogUtils.getWifiDialog(context);
			dialog.show();
		}
	}
	
	private static void setVoipAccount(String expertId, String voipAccount) {
		PreferenceUtil.getInstance().putString(KEY_EXPERT_VOIP_ACCOUNT + expertId, voipAccount);
	}
	
	/**
	 * 获取 专家的 voip电话
	 * @param expertId
	 * @return
	 */
	public static String getVoipAccount(String expertId) {
		return PreferenceUtil.getInstance().getString(KEY_EXPERT_VOIP_ACCOUNT + expertId);
	}
	
	/**
	 * 设置 自己的 专家ID
	 * @param expertId
	 */
	public static void setMyExpertId(String expertId) {
		PreferenceUtil.getInstance().putString(KEY_MY_EXPERT_ID, expertId);
	}
	
	/**
	 * 返回 自己的 专家ID
	 * @return
	 */
	public static String getMyExpertId() {
		// Returns "-1" when nothing, or an empty string, is stored, so callers always get a
		// non-empty id.
		return TextUtils.isEmpty(PreferenceUtil.getInstance().getString(KEY_MY_EXPERT_ID))?"-1":PreferenceUtil.getInstance().getString(KEY_MY_EXPERT_ID);
	}
	
	/**
	 * 设置 当前回答的 专家ID
	 * @param expertId
	 */
	public static void setExpertId(String expertId) {
		PreferenceUtil.getInstance().putString(KEY_EXPERT_ID, expertId);
	}
	
	/**
	 * 返回 当前回答的 专家ID
	 * @return
	 */
	public static String getExpertId() {
		return TextUtils.isEmpty(PreferenceUtil.getInstance().getString(KEY_EXPERT_ID))?"-1":PreferenceUtil.getInstance().getString(KEY_EXPERT_ID);
	}
	
	/**
	 * 设置 服务单元
	 * @param fee
	 */
	public static void setExpertServiceChatFee(String fee) {
		PreferenceUtil.getInstance().putString(KEY_EXPERT_SERVICE_CHAT_FEE, fee);
	}
	
	/**
	 * 返回 服务单元
	 * @return
	 */
	public static String getExpertServiceChatFee() {
		return PreferenceUtil.getInstance().getString(KEY_EXPERT_SERVICE_CHAT_FEE);
	}
	
	/**
	 * 设置 代理 还是 自由人
	 * @param status
	 */
	public static void setOnlineStatusFree(String status) {
		// The key follows the current own expert id; with id "7" it is
		// "KEY_EXPERT_IS_ONLINE_STATUS_FREE7".
		PreferenceUtil.getInstance().putString(KEY_EXPERT_IS_ONLINE_STATUS_FREE + ExpertUtils.getMyExpertId(), status);
	}
	
	/**
	 * 返回 代理 还是 自由人
	 * @return
	 */
	public static String getOnlineStatusFree() {
		String status = PreferenceUtil.getInstance().getString(KEY_EXPERT_IS_ONLINE_STATUS_FREE + ExpertUtils.getMyExpertId());
		// An empty or null stored value is normalised to "", so callers can compare without a null
		// check.
		if (TextUtils.isEmpty(status)) {
			status = "";
		}
		return status;
	}
	
	/**
	 * 设置 在线 还是 锁定
	 * @param status
	 */
	public static void setOnlineStatus(String status) {
		// Stored per own expert id in the same way as the free status.
		PreferenceUtil.getInstance().putString(KEY_EXPERT_IS_ONLINE_STATUS + ExpertUtils.getMyExpertId(), status);
	}
	
	/**
	 * 返回 在线 还是 锁定
	 * @return
	 */
	public static String getOnlineStatus() {
		String status = PreferenceUtil.getInstance().getString(KEY_EXPERT_IS_ONLINE_STATUS + ExpertUtils.getMyExpertId());
		if (TextUtils.isEmpty(status)) {
			status = "";
		}
		return status;
	}
	
	public static void setIsCalling(String status) {
		// A single flag not tied to any expert id, so it is shared across all experts.
		PreferenceUtil.getInstance().putString(KEY_EXPERT_IS_CALLING, status);
	}
	
	public static String isCalling() {
		// Like the status getters, a missing value is returned as "".
		String status = PreferenceUtil.getInstance().getString(KEY_EXPERT_IS_CALLING);
		if (TextUtils.isEmpty(status)) {
			status = "";
		}
		return status;
	}
}
