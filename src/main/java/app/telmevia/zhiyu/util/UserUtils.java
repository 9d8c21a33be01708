/*
 * Keeps the logged-in user's settings and cached values in preferences as strings, and posts the
 * expert's chat status to the server. Some keys are global and others have the stored user id
 * appended. Per-user reads and writes therefore depend on setUserId having stored the right id,
 * and changing that id switches to another set of values without erasing the old ones. loginClean
 * wipes MessageUtils data on a user switch.
 */
package app.telmevia.zhiyu.util;

import android.app.Activity;
import android.text.TextUtils;

import app.telmevia.zhiyu.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * User helper.
 *
 */
public class UserUtils {

    /**
     * KEY_USER_ID, NAME, IS_EXPERT, VOICE_SETTING_COUNT, CHAT_METHOD and ACCOUNT_BALANCE are used
     * as is; the other keys get the user id appended.
     */
    private static String KEY_USER_ID = "KEY_USER_ID";

    private static String KEY_USER_NAME = "KEY_USER_NAME";

    private static String KEY_USER_IS_EXPERT = "KEY_USER_IS_EXPERT";

    private static String KEY_USER_VOICE_SETTING_COUNT = "KEY_USER_VOICE_SETTING_COUNT";

    private static String KEY_USER_IMEI = "KEY_USER_IMEI";

    private static String KEY_USER_VOICE_PLAY_METHOD = "KEY_USER_VOICE_PLAY_METHOD";

    private static String KEY_USER_VOICE_PLAY_REMIND = "KEY_USER_VOICE_PLAY_REMIND";

    private static String KEY_USER_CHAT_METHOD = "KEY_USER_CHAT_METHOD";

    /**
     * Values meant for setChatMethod, which stores whatever string it is given.
     */
    public static String USER_CHAT_METHOD_WRITE = "write";

    public static String USER_CHAT_METHOD_VOICE = "voice";

    public final static String VOICE_PATH = ImageSDCard.SD_CARD + "/zhiyu/voice";

    private static String KEY_USER_SORT = "KEY_USER_SORT";

    /**
     * Values stored by setSort and returned by getSort and changeSort.
     */
    public static String KEY_USER_SORT_ASC = "KEY_USER_SORT_ASC";

    public static String KEY_USER_SORT_DESC = "KEY_USER_SORT_DESC";

    private static String KEY_USER_LAST_QUESTION = "KEY_USER_LAST_QUESTION";

    private static String KEY_USER_LAST_QUESTION_TIME = "KEY_USER_LAST_QUESTION_TIME";

    private static String KEY_USER_ACCOUNT_BALANCE = "KEY_USER_ACCOUNT_BALANCE";

    /**
     * Creates VOICE_PATH and any missing parent directories when an instance is built.
     */
    private UserUtils() {
        File voicePath = new File(VOICE_PATH);
        if (!voicePath.exists()) {
            voicePath.mkdirs();
        }
    }

    public static void setLastQuestion(String question) {
        PreferenceUtil.getInstance().putString(KEY_USER_LAST_QUESTION + getUserId(), question);
    }

    public static String getLastQuestion() {
        return PreferenceUtil.getInstance().getString(KEY_USER_LAST_QUESTION + getUserId());
    }

    public static void setLastQuestionTime(String time) {
        PreferenceUtil.getInstance().putString(KEY_USER_LAST_QUESTION_TIME + getUserId(), time);
    }

    public static String getLastQuestionTime() {
        return PreferenceUtil.getInstance().getString(KEY_USER_LAST_QUESTION_TIME + getUserId());
    }

    public static void setUserId(String userId) {
        PreferenceUtil.getInstance().putString(KEY_USER_ID, userId);
    }

    public static String getUserId() {
        return PreferenceUtil.getInstance().getString(KEY_USER_ID);
    }

    public static void setUserName(String userName) {
        PreferenceUtil.getInstance().putString(KEY_USER_NAME, userName);
    }

    public static String getUserName() {
        return PreferenceUtil.getInstance().getString(KEY_USER_NAME);
    }

    /**
     * Messages are cleared when no id is stored yet, or when the stored id differs from userId, a
     * null userId included. Calling this after setUserId has stored the new id would find them
     * equal and skip the clear.
     */
    public static void loginClean(String userId) {
        if (TextUtils.isEmpty(getUserId())) {
            MessageUtils.clear();
        } else {
            if (!getUserId().equals(userId)) {
                MessageUtils.clear();
            }
        }
    }

    public static void serviceChatBusy(Activity activity) {
        updateServiceChatStatus(activity, 2);
    }

    public static void serviceChatIdle(Activity activity) {
        updateServiceChatStatus(activity, 1);
    }

    public static void serviceChatOffline(Activity activity) {
        updateServiceChatStatus(activity, 3);
    }

    /**
     * Posts status as a form field to the expert status URL, with the token appended. The wrappers
     * above send 2, 1 and 3. Neither callback acts on the result, so callers get no success or
     * failure signal.
     */
    public static void updateServiceChatStatus(Activity activity, int status) {
        Map<String, String> params = new HashMap<>();
        params.put("status", "" + status);
        TaskUtils.httpPost(activity, UrlUtils.getUrl(activity, R.string.url_experts_update_scs), params, new TaskUtils.Callback() {
                    @Override
                    public void finish(TaskUtils.HttpResponse response) {

                    }

                    @Override
                    public void error(int error) {

                    }
                }
        );
    }

    /**
     * Same request shape, sent to url_experts_update_scsf; status is passed through unchecked.
     */
    public static void updateServiceChatFreeStatus(Activity activity, int status) {
        Map<String, String> params = new HashMap<>();
        params.put("status", "" + status);
        TaskUtils.httpPost(activity, UrlUtils.getUrl(activity, R.string.url_experts_update_scsf), params, new TaskUtils.Callback() {
                    @Override
                    public void finish(TaskUtils.HttpResponse response) {

                    }

                    @Override
                    public void error(int error) {

                    }
                }
        );
    }

    public static void setIsExpert(String yesNo) {
        PreferenceUtil.getInstance().putString(KEY_USER_IS_EXPERT, yesNo);
    }

    public static boolean isExpert() {
        // Only the exact string y counts as expert; an empty value, n or any other text gives
        // false.
        return "y".equals(PreferenceUtil.getInstance().getString(KEY_USER_IS_EXPERT));
    }

    public static void setVoiceSettingCount(int num) {
        PreferenceUtil.getInstance().putString(KEY_USER_VOICE_SETTING_COUNT, "" + num);
    }

    /**
     * Returns the stored number plus one, or 0 when nothing is stored: a stored 2 gives 3, and
     * after clearUser the result is 0. A non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    public static int getVoiceSettingCount() {
        int count = 0;
        String num = PreferenceUtil.getInstance().getString(KEY_USER_VOICE_SETTING_COUNT);

        if (!TextUtils.isEmpty(num)) {
            count = Integer.parseInt(num) + 1;
        }
        return count;
    }

    public static void setImei(String yesNo) {
        PreferenceUtil.getInstance().putString(KEY_USER_IMEI + getUserId(), yesNo);
    }

    public static boolean isSendImei() {
        return "y".equals(PreferenceUtil.getInstance().getString(KEY_USER_IMEI + getUserId()));
    }

    public static void setChatMethod(String method) {
        PreferenceUtil.getInstance().putString(KEY_USER_CHAT_METHOD, method);
    }

    public static String getChatMethod() {
        return PreferenceUtil.getInstance().getString(KEY_USER_CHAT_METHOD);
    }

    public static void setVoicePlayMethod(String method) {
        PreferenceUtil.getInstance().putString(KEY_USER_VOICE_PLAY_METHOD + getUserId(), method);
    }

    /**
     * Nothing stored counts as true; otherwise only the exact string true gives true.
     */
    public static boolean getVoicePlayMethod() {
        String method = PreferenceUtil.getInstance().getString(KEY_USER_VOICE_PLAY_METHOD + getUserId());

        if (TextUtils.isEmpty(method)) {
            method = "true";
        }

        return "true".equals(method);
    }

    public static void setVoicePlayRemind() {
        PreferenceUtil.getInstance().putString(KEY_USER_VOICE_PLAY_REMIND + getUserId(), "true");
    }

    /**
     * False until setVoicePlayRemind has run under the current user id.
     */
    public static boolean getVoicePlayRemind() {
        String remind = PreferenceUtil.getInstance().getString(KEY_USER_VOICE_PLAY_REMIND + getUserId());

        return "true".equals(remind);
    }

    public static void setSort(String sort) {
        PreferenceUtil.getInstance().putString(KEY_USER_SORT + getUserId(), sort);
    }

    public static String getSort() {
        // An empty value means ascending.
        return TextUtils.isEmpty(PreferenceUtil.getInstance().getString(KEY_USER_SORT + getUserId())) ?
                KEY_USER_SORT_ASC : PreferenceUtil.getInstance().getString(KEY_USER_SORT + getUserId());
    }

    /**
     * Any value other than ascending flips to ascending. For example, nothing stored reads as
     * ascending, so the first call stores and returns descending.
     */
    public static String changeSort() {
        String res;

        if (KEY_USER_SORT_ASC.equals(UserUtils.getSort())) {
            UserUtils.setSort(KEY_USER_SORT_DESC);
            res = KEY_USER_SORT_DESC;
        } else {
            UserUtils.setSort(KEY_USER_SORT_ASC);
            res = KEY_USER_SORT_ASC;
        }

        return res;
    }

    public static void setUserAccountBalance(String balance) {
        PreferenceUtil.getInstance().putString(KEY_USER_ACCOUNT_BALANCE, balance);
    }

    public static String getUserAccountBalance() {
        return PreferenceUtil.getInstance().getString(KEY_USER_ACCOUNT_BALANCE);
    }

    /**
     * Each expert form section gets its own key for the current user id.
     */
    public static String getExpertBasicKey() {
        return "expert_basic_" + UserUtils.getUserId();
    }

    public static String getExpertIdCardKey() {
        return "expert_id_card_" + UserUtils.getUserId();
    }

    public static String getExpertAptitudeKey() {
        return "expert_aptitude_" + UserUtils.getUserId();
    }

    public static String getExpertContactKey() {
        return "expert_contact_" + UserUtils.getUserId();
    }

    /**
     * Emptying the voice setting count makes getVoiceSettingCount return 0. The user id, name and
     * per-user keys stay as they are.
     */
    public static void clearUser() {
        PreferenceUtil.getInstance().putString(KEY_USER_VOICE_SETTING_COUNT, "");
        UserUtils.setChatMethod("");
    }

}
