/*
 * Keeps message data in preferences as fastjson strings under caller-given or fixed keys. A list
 * key holds a JSON array of MessageDetail items, and a single-message key holds one object with
 * four fields. A separate flag records whether the question tip should show. resetSecretary and
 * clear work on the fixed keys, and clear also turns the tip back on.
 */
package app.telmevia.zhiyu.util;

import android.text.TextUtils;

import app.telmevia.zhiyu.activity.message.bean.Message;
import app.telmevia.zhiyu.activity.message.bean.MessageDetail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MessageUtils {

    public static final String MSG_100_SECRETARY_LIST = "MSG_100_LIST";

    public static final String MSG_100_SECRETARY = "MSG_100";

    public static final String MSG_400_QUESTION = "MSG_400";

    private static final String MSG_SHOW_TIP_QUESTION_TAG = "MSG_SHOW_TIP_QUESTION_TAG";

    /**
     * The stored items are appended after the new ones in the caller's array, so new items come
     * first. The key is then overwritten with the whole array, and the array passed in is changed
     * in place.
     */
    public static void saveMessages(JSONArray msgs, String key) {
        msgs.addAll(MessageUtils.getMessages(key));

        PreferenceUtil.getInstance().putString(key, msgs.toJSONString());
    }

    public static List<MessageDetail> getMessages(String key) {
        String msgsStr = PreferenceUtil.getInstance().getString(key);

        // A missing or empty value gives a new mutable list.
        return TextUtils.isEmpty(msgsStr) ? new ArrayList<MessageDetail>() : JSON.parseArray(msgsStr, MessageDetail.class);
    }

    /**
     * Only type, count, last and sended_at are written, so any other Message field is lost after a
     * save and reload.
     */
    public static void saveMessage(Message message, String key) {
        JSONObject json = new JSONObject();

        json.put("type", message.getType());
        json.put("count", message.getCount());
        json.put("last", message.getLast());
        json.put("sended_at", message.getSendedAt());

        PreferenceUtil.getInstance().putString(key, json.toJSONString());
    }

    public static Message getMessage(String key) {
        String msgsStr = PreferenceUtil.getInstance().getString(key);

        return TextUtils.isEmpty(msgsStr) ? null : JSON.parseObject(msgsStr, Message.class);
    }

    public static void showTipQuestionTag() {
        PreferenceUtil.getInstance().putString(MSG_SHOW_TIP_QUESTION_TAG, "y");
    }

    public static void notShowTipQuestionTag() {
        PreferenceUtil.getInstance().putString(MSG_SHOW_TIP_QUESTION_TAG, "n");
    }

    public static String getTipQuestionTag() {
        return PreferenceUtil.getInstance().getString(MSG_SHOW_TIP_QUESTION_TAG, "y");
    }

    /**
     * Does nothing when no message is stored; otherwise only the count changes to "0" and the
     * other three fields are written back.
     */
    public static void resetSecretary() {
        Message message = MessageUtils.getMessage(MessageUtils.MSG_100_SECRETARY);
        if (message != null) {
            message.setCount("0");

            MessageUtils.saveMessage(message, MessageUtils.MSG_100_SECRETARY);
        }
    }

    public static void clear() {
        JSONArray msgs = new JSONArray();

        PreferenceUtil.getInstance().putString(MSG_100_SECRETARY_LIST, msgs.toJSONString());
        // Empty strings make getMessage return null for these keys, while the list key gets an
        // empty array.
        PreferenceUtil.getInstance().putString(MSG_100_SECRETARY, "");
        PreferenceUtil.getInstance().putString(MSG_400_QUESTION, "");

        MessageUtils.showTipQuestionTag();
    }

}
