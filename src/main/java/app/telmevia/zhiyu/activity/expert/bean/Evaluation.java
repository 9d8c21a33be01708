/*
 * Carries one rating of an expert as read by fastjson: the score as text, the user's comment and a
 * description. ExpertEvaluationAdapter shows content when it is non-empty and desp otherwise.
 */
package app.telmevia.zhiyu.activity.expert.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Evaluation of an expert.
 */
public class Evaluation {

    /**
     * Score kept as a string and substituted into the row's score template.
     */
    @JSONField(name = "value")
    private String value;

    @JSONField(name = "content")
    private String content;

    @JSONField(name = "desp")
    private String desp;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDesp() {
        return desp;
    }

    public void setDesp(String desp) {
        this.desp = desp;
    }

}
