package app.telmevia.zhiyu.activity.message.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Message list entry; text may itself be a JSON string.
 */
public class MessageDetail {

    /**
     * May hold JSON text, which needs a second parse.
     */
    @JSONField(name = "text")
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

}
