/*
 * Maps one wallet record through fastjson: its type, amount, balance, timing, expert name and
 * time.
 */
package app.telmevia.zhiyu.activity.me.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One wallet record; time is in seconds.
 */
public class PurchaseHistory {

    @JSONField(name = "type")
    private String type;

    /**
     * Primitive floats, so missing amounts read as 0; a float stores values such as 0.1 only
     * approximately.
     */
    @JSONField(name = "money")
    private float money;

    @JSONField(name = "balance")
    private float balance;

    @JSONField(name = "timing")
    private String timing;

    @JSONField(name = "expert_name")
    private String expertName;

    /**
     * An int count of seconds; for milliseconds multiply in long arithmetic, as 60 * 1000L gives
     * 60000.
     */
    @JSONField(name = "time")
    private int time;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public float getMoney() {
        return money;
    }

    public void setMoney(float money) {
        this.money = money;
    }

    public float getBalance() {
        return balance;
    }

    public void setBalance(float balance) {
        this.balance = balance;
    }

    public String getTiming() {
        return timing;
    }

    public void setTiming(String timing) {
        this.timing = timing;
    }

    public String getExpertName() {
        return expertName;
    }

    public void setExpertName(String expertName) {
        this.expertName = expertName;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

}
