/*
 * Carries one praised answer for GoodToMeAdapter: who, the answer text and the question it
 * answered. Each is filled by fastjson from the key of the same name.
 */
package app.telmevia.zhiyu.activity.me.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Praised answer entry from /questions/goods and /questions/goodeds.
 */
public class GoodToMe {

    @JSONField(name = "name")
    private String name;

    @JSONField(name = "content")
    private String content;

    /**
     * Question text, shown under the answer in each row.
     */
    @JSONField(name = "question")
    private String question;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }
}
