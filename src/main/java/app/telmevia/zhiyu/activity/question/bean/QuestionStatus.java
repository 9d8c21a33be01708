/*
 * Carries a question's answer count as a string, which fastjson fills from the JSON key
 * answer_count.
 */
package app.telmevia.zhiyu.activity.question.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class QuestionStatus {

    @JSONField(name = "answer_count")
    private String answerCount;

    public String getAnswerCount() {
        return answerCount;
    }

    public void setAnswerCount(String answerCount) {
        this.answerCount = answerCount;
    }

}
