/*
 * Maps an expert's call settings nested under service_chat. It is Serializable so that it travels
 * inside a serialized Expert.
 */
package app.telmevia.zhiyu.activity.expert.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * Call service settings of an expert; status 1 online, 2 busy, other offline.
 */
public class ServiceChat implements Serializable {

    @JSONField(name = "least_time")
    private String leastTime;

    @JSONField(name = "timing")
    private String timing;

    /**
     * Call fee as text, separate from ExpertDetail's own fee field.
     */
    @JSONField(name = "fee")
    private String fee;

    /**
     * Primitive int, so a missing status reads as 0 and so counts as offline.
     */
    @JSONField(name = "status")
    private int status;

    public String getLeastTime() {
        return leastTime;
    }

    public void setLeastTime(String leastTime) {
        this.leastTime = leastTime;
    }

    public String getTiming() {
        return timing;
    }

    public void setTiming(String timing) {
        this.timing = timing;
    }

    public String getFee() {
        return fee;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
