/*
 * Pairs an amount, kept as text, with a checked flag so that a list of options can mark which one
 * is selected.
 */
package app.telmevia.zhiyu.activity.me.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Recharge amount option in the money dialog.
 */
public class Money {

    @JSONField(name = "money")
    private String money;

    /**
     * Defaults to false for options built without the key.
     */
    @JSONField(name = "checked")
    private boolean checked;

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

}
