/*
 * Maps one entry of unread status through fastjson. MessageFragment reads count, last and
 * sended_at from it to draw the secretary line.
 */
package app.telmevia.zhiyu.activity.message.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Unread message status per type (100 secretary, 400 new replies).
 */
public class Message {

    /**
     * Boxed Integer, so an absent type stays null; compare with equals, since boxed values outside
     * the small cache differ by reference.
     */
    @JSONField(name = "type")
    private Integer type;

    /**
     * Count as text; MessageFragment treats "0" and empty text alike as nothing unread.
     */
    @JSONField(name = "count")
    private String count;

    @JSONField(name = "last")
    private String last;

    /**
     * Seconds as a decimal string; MessageFragment parses it and multiplies by 1000.
     */
    @JSONField(name = "sended_at")
    private String sendedAt;

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getLast() {
        return last;
    }

    public void setLast(String last) {
        this.last = last;
    }

    public String getSendedAt() {
        return sendedAt;
    }

    public void setSendedAt(String sendedAt) {
        this.sendedAt = sendedAt;
    }

}
