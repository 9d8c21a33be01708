/*
 * Holds four account money totals (cost, recharge, withdrawal, income) as nullable Floats.
 * fastjson fills them from a JSON object keyed by the numeric strings in each @JSONField
 * annotation, not by the field names.
 */
package app.telmevia.zhiyu.activity.me.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 用户充值提现
 */
public class AccountSum {

    /**
     * fastjson reads the key "21" here, not "recharge"; a key missing from the JSON leaves the
     * field null, so unboxing needs a null check.
     */
    @JSONField(name = "21")
    private Float recharge;//充值
    @JSONField(name = "31")
    private Float serviceWithdraw;//提现
    @JSONField(name = "41")
    private Float serviceIncome;//收入
    @JSONField(name = "11")
    private Float cost;//花费

    public Float getCost() {
        return cost;
    }

    public void setCost(Float cost) {
        this.cost = cost;
    }

    public Float getRecharge() {
        return recharge;
    }

    public void setRecharge(Float recharge) {
        this.recharge = recharge;
    }

    public Float getServiceWithdraw() {
        return serviceWithdraw;
    }

    public void setServiceWithdraw(Float serviceWithdraw) {
        this.serviceWithdraw = serviceWithdraw;
    }

    public Float getServiceIncome() {
        return serviceIncome;
    }

    public void setServiceIncome(Float serviceIncome) {
        this.serviceIncome = serviceIncome;
    }
}
