/*
 * Maps the wallet reply: the balance and a nested AccountSum object, both bound by @JSONField.
 */
package app.telmevia.zhiyu.activity.me.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Wallet balance with the sums by record type.
 */
public class AccountInfo {

    /**
     * Boxed Float, so a missing money stays null; unboxing it without a check throws.
     */
    @JSONField(name = "money")
    private Float money;

    @JSONField(name = "account_sum")
    private AccountSum accountSum;

    public Float getMoney() {
        return money;
    }

    public void setMoney(Float money) {
        this.money = money;
    }

    public AccountSum getAccountSum() {
        return accountSum;
    }

    public void setAccountSum(AccountSum accountSum) {
        this.accountSum = accountSum;
    }

}
