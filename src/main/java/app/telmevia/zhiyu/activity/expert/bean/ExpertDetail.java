/*
 * Extends the list entry with the fields of a full expert profile, so one object serves both the
 * list and the detail screen and can be passed wherever an Expert is expected. It inherits
 * Serializable from Expert, so every field type added here must be serializable too. Most values
 * arrive as strings even where they hold numbers, such as fee and followed_count, which leaves
 * parsing to the code that reads them. Any field absent from the JSON stays null.
 */
package app.telmevia.zhiyu.activity.expert.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Expert profile: the list entry and the rest of the profile; travels in intents.
 */
public class ExpertDetail extends Expert {

    /**
     * Kept as raw text from the JSON; compare it as a string.
     */
    @JSONField(name = "type")
    private String type;

    @JSONField(name = "job")
    private String job;

    @JSONField(name = "work")
    private String work;

    @JSONField(name = "good_at")
    private String goodAt;

    /**
     * Read from its own key, separate from good_at above.
     */
    @JSONField(name = "good_at1")
    private String goodAt1;

    @JSONField(name = "target")
    private String target;

    @JSONField(name = "website")
    private String website;

    @JSONField(name = "address")
    private String address;

    /**
     * Read from its own key, separate from address above.
     */
    @JSONField(name = "address1")
    private String address1;

    /**
     * Profile fee as text, separate from the fee held in the inherited ServiceChat.
     */
    @JSONField(name = "fee")
    private String fee;

    @JSONField(name = "desp_more")
    private String despMore;

    /**
     * Boxed Long, so an absent badge stays null instead of 0; unboxing it without a null check
     * throws NullPointerException.
     */
    @JSONField(name = "badge")
    private Long badge;

    /**
     * Kept as the raw string from the JSON; compare it as text, not as a boolean.
     */
    @JSONField(name = "is_collect")
    private String isCollect;

    /**
     * Count as text; parse it before doing arithmetic, and note that parsing empty text throws
     * NumberFormatException.
     */
    @JSONField(name = "followed_count")
    private String followedCount;

    @JSONField(name = "approve")
    private String approve;

    @JSONField(name = "level")
    private String level;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getWork() {
        return work;
    }

    public void setWork(String work) {
        this.work = work;
    }

    public String getGoodAt() {
        return goodAt;
    }

    public void setGoodAt(String goodAt) {
        this.goodAt = goodAt;
    }

    public String getGoodAt1() {
        return goodAt1;
    }

    public void setGoodAt1(String goodAt1) {
        this.goodAt1 = goodAt1;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getFee() {
        return fee;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public String getDespMore() {
        return despMore;
    }

    public void setDespMore(String despMore) {
        this.despMore = despMore;
    }

    public Long getBadge() {
        return badge;
    }

    public void setBadge(Long badge) {
        this.badge = badge;
    }

    public String getIsCollect() {
        return isCollect;
    }

    public void setIsCollect(String isCollect) {
        this.isCollect = isCollect;
    }

    public String getFollowedCount() {
        return followedCount;
    }

    public void setFollowedCount(String followedCount) {
        this.followedCount = followedCount;
    }

    public String getApprove() {
        return approve;
    }

    public void setApprove(String approve) {
        this.approve = approve;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

}
