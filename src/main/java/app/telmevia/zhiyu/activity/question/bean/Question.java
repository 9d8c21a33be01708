/*
 * Maps one question with its counts, tag, owner and nested reply. fastjson fills each field from
 * its @JSONField key, so the Java field name need not match the key. Absent string or object
 * fields stay null, and absent int fields read as 0.
 */
package app.telmevia.zhiyu.activity.question.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Question entry; the expert reply is read from answer_content.
 */
public class Question {

    /**
     * Id as a string, unlike the int ids of the Expert beans.
     */
    @JSONField(name = "id")
    private String id;

    @JSONField(name = "content")
    private String content;

    @JSONField(name = "tag")
    private String tag;

    /**
     * Counts arrive as strings; parse them before doing arithmetic, and note that empty text makes
     * Integer.parseInt throw.
     */
    @JSONField(name = "answer_count")
    private String answerCount;

    @JSONField(name = "collect_count")
    private String collectCount;

    /**
     * Primitive int, so a missing collect reads as 0.
     */
    @JSONField(name = "collect")
    private int collect;

    @JSONField(name = "type")
    private int type;

    /**
     * Owner id as a string, unlike the int user_id in the expert package's Expert.
     */
    @JSONField(name = "user_id")
    private String userId;

    @JSONField(name = "answer_content")
    private ExpertReply expertReply;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getAnswerCount() {
        return answerCount;
    }

    public void setAnswerCount(String answerCount) {
        this.answerCount = answerCount;
    }

    public String getCollectCount() {
        return collectCount;
    }

    public void setCollectCount(String collectCount) {
        this.collectCount = collectCount;
    }

    public int getCollect() {
        return collect;
    }

    public void setCollect(int collect) {
        this.collect = collect;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public ExpertReply getExpertReply() {
        return expertReply;
    }

    public void setExpertReply(ExpertReply expertReply) {
        this.expertReply = expertReply;
    }

}
