/*
 * Holds one answer or reply in a question thread. fastjson fills its fields by the JSONField
 * names, so the key "id" fills answerId and "avatar_key" fills avatar. The answered-prefixed
 * fields carry a second group of content, type, user, time and floor, kept apart from this
 * answer's own values. Equality and hashing rest on the floor string alone, so sets and map
 * lookups treat two objects with the same floor as one entry.
 */
package app.telmevia.zhiyu.activity.question.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class Answer {

    /**
     * The answered-prefixed fields come from their own JSON keys and never mix with content,
     * userId, time or floor.
     */
    @JSONField(name = "answered_user_id")
    private String answeredUserId;

    @JSONField(name = "answered_type")
    private String answeredType;

    @JSONField(name = "answered_content")
    private String answeredContent;

    /**
     * Read as an int, so the JSON value must fit a Java int, and the same holds for time below.
     */
    @JSONField(name = "answered_time")
    private int answeredTime;

    @JSONField(name = "content")
    private String content;

    @JSONField(name = "user_id")
    private String userId;

    @JSONField(name = "question_id")
    private String questionId;

    /**
     * Filled from the JSON key "id", so code that needs the identifier must use getAnswerId; there
     * is no field named id.
     */
    @JSONField(name = "id")
    private String answerId;

    /**
     * Kept as a string while goodCount holds a number from a separate key, and nothing here keeps
     * the two consistent.
     */
    @JSONField(name = "good")
    private String good;

    @JSONField(name = "good_count")
    private int goodCount;

    @JSONField(name = "type")
    private int type;

    @JSONField(name = "attachment")
    private String attachment;

    @JSONField(name = "time")
    private int time;

    @JSONField(name = "avatar_key")
    private String avatar;

    /**
     * Parsed from the "expert_new" key into a nested Expert, and left null when that key is
     * absent.
     */
    @JSONField(name = "expert_new")
    private Expert expert;

    @JSONField(name = "floor")
    private String floor;

    @JSONField(name = "answered_floor")
    private String answeredFloor = "";

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Expert getExpert() {
        return expert;
    }

    public void setExpert(Expert expert) {
        this.expert = expert;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getAnswerId() {
        return answerId;
    }

    public void setAnswerId(String answerId) {
        this.answerId = answerId;
    }

    public int getGoodCount() {
        return goodCount;
    }

    public void setGoodCount(int goodCount) {
        this.goodCount = goodCount;
    }

    public String getGood() {
        return good;
    }

    public void setGood(String good) {
        this.good = good;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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

    public String getAnsweredContent() {
        return answeredContent;
    }

    public void setAnsweredContent(String answeredContent) {
        this.answeredContent = answeredContent;
    }

    public String getAnsweredType() {
        return answeredType;
    }

    public void setAnsweredType(String answeredType) {
        this.answeredType = answeredType;
    }

    public String getAnsweredUserId() {
        return answeredUserId;
    }

    public void setAnsweredUserId(String answeredUserId) {
        this.answeredUserId = answeredUserId;
    }

    public int getAnsweredTime() {
        return answeredTime;
    }

    public void setAnsweredTime(int answeredTime) {
        this.answeredTime = answeredTime;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getAnsweredFloor() {
        return answeredFloor;
    }

    public void setAnsweredFloor(String answeredFloor) {
        this.answeredFloor = answeredFloor;
    }

    /**
     * Two answers are equal when their floor strings match, even if content, ids or authors
     * differ; two objects both with floor "3" count as one in a HashSet. A null floor on this
     * object throws NullPointerException, while a null floor only on the other object gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Answer answer = (Answer) o;
        if (floor.equals(answer.floor)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses only floor so it agrees with equals, and an answer whose floor is null throws
     * NullPointerException when hashed.
     */
    @Override
    public int hashCode() {
        return floor.hashCode();
    }

}
