/*
 * Stores the question list in preferences as one JSON array under a single key and reads it back
 * into Question objects with fastjson.
 */
package app.telmevia.zhiyu.util;

import android.text.TextUtils;

import app.telmevia.zhiyu.activity.question.bean.Question;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class QuestionUtils {

    public static final String KEY_QUESTION_LIST = "KEY_QUESTION_LIST";

    /**
     * Each call overwrites the whole stored list, and an empty list stores an empty array. The
     * expert reply is written under answer_content.
     */
    public static void saveQuestions(List<Question> questions) {
        JSONArray arr = new JSONArray();

        for (Question question : questions) {
            JSONObject item = new JSONObject();

            item.put("id", question.getId());
            item.put("content", question.getContent());
            item.put("tag", question.getTag());
            item.put("answer_count", question.getAnswerCount());
            item.put("collect_count", question.getCollectCount());
            item.put("collect", question.getCollect());
            item.put("type", question.getType());
            item.put("user_id", question.getUserId());
            item.put("answer_content", question.getExpertReply());

            arr.add(item);
        }

        PreferenceUtil.getInstance().putString(KEY_QUESTION_LIST, arr.toJSONString());
    }

    public static List<Question> getQuestions() {
        String json = PreferenceUtil.getInstance().getString(KEY_QUESTION_LIST);

        // Nothing stored gives a new mutable list; otherwise fastjson binds each array item to
        // Question.
        return TextUtils.isEmpty(json) ? new ArrayList<Question>() : JSON.parseArray(json, Question.class);
    }

}
