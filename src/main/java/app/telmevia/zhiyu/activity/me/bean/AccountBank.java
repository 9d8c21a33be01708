/*
 * Holds the account holder name and card number read through fastjson. Both are plain strings, so
 * a card number keeps any leading zeros.
 */
package app.telmevia.zhiyu.activity.me.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * Saved withdrawal account; travels in intents.
 */
public class AccountBank implements Serializable {

    @JSONField(name = "name")
    private String name;

    @JSONField(name = "card_no")
    private String cardNo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

}
