/*
 * Holds a quote's text and its origin, both read by fastjson from keys of the same names and null
 * when absent.
 */
package app.telmevia.zhiyu.activity.question.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Quote shown in the question list.
 */
public class Rhesis {

    @JSONField(name = "content")
    private String content;

    @JSONField(name = "origin")
    private String origin;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

}
