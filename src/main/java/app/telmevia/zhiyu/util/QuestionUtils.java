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
     * Replaces the whole stored list; an empty input stores "[]". The expert reply is written
     * under "answer_content".
     */
    public static void saveQuestions(List<Question> questions) {
        JSONArray arr = new JSONArray();

        for (Question question : questions) {
            JSONObject o = new JSONObject();

            o.put("id", question.getId());
            o.put("content", question.getContent());
            o.put("tag", question.getTag());
            o.put("answer_count", question.getAnswerCount());
            o.put("collect_count", question.getCollectCount());
            o.put("collect", question.getCollect());
            o.put("type", question.getType());
            o.put("user_id", question.getUserId());
            o.put("answer_content", question.getExpertReply());

            arr.add(o);
        }

        PreferenceUtil.getInstance().putString(KEY_QUESTION_LIST, arr.toJSONString());
    }

    public static List<Question> getQuestions() {
        String str = PreferenceUtil.getInstance().getString(KEY_QUESTION_LIST);

        // An absent or empty stored string gives a new empty list.
        return TextUtils.isEmpty(str) ? new ArrayList<Question>() : JSON.parseArray(str, Question.class);
    }

}
