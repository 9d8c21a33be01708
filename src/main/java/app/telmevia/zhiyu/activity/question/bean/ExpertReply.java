/*
 * Maps a reply nested inside a Question, with fastjson filling the type, text, attachment and
 * time.
 */
package app.telmevia.zhiyu.activity.question.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Expert reply shown under a question; type 1 text, 2 voice.
 */
public class ExpertReply {

    /**
     * Type is kept as text, so compare it with "1" or "2" as strings.
     */
    @JSONField(name = "type")
    private String type;

    @JSONField(name = "content")
    private String content;

    @JSONField(name = "attachment")
    private String attachment;

    /**
     * Primitive int, so it reads as 0 when the key is absent.
     */
    @JSONField(name = "time")
    private int time;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

}
