/*
 * Shows the wallet screen: the account balance loaded from the server, a recharge dialog and a
 * link to purchase history. getAccountInfo runs once from init and writes the formatted balance
 * into the mMoney label, falling back to zero when the reply has no amount. The recharge dialog is
 * rebuilt on each tap from the me_money string array, and a MoneyAdapter tracks the chosen amount.
 * Confirming hands that amount to ALiPayUtils.pay and closes the dialog.
 */
package app.telmevia.zhiyu.activity.me;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.activity.me.bean.AccountInfo;
import app.telmevia.zhiyu.activity.me.bean.Money;
import app.telmevia.zhiyu.util.ALiPayUtils;
import app.telmevia.zhiyu.util.CurrencyUtils;
import app.telmevia.zhiyu.util.DialogUtils;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.ToastUtils;
import app.telmevia.zhiyu.util.UrlUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：我的钱包
 */
public class WealthActivity extends BaseActivity {

    private Button btnLeft;
    private TextView tvMiddle;
    private Button btnRight;
    private LinearLayout mRecharge;
    private LinearLayout mPurchaseHistory;
    /**
     * Despite its name, this is the balance label, not a numeric amount.
     */
    private TextView mMoney;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏
        setContentView(R.layout.activity_wealth);
        init();
    }

    private void init() {
        btnLeft = (Button) findViewById(R.id.btnLeft);
        tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        btnRight = (Button) findViewById(R.id.btnRight);

        btnLeft.setText("我的钱包");
        tvMiddle.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mRecharge = (LinearLayout) findViewById(R.id.recharge);
        mRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog, adapter and list are built on every tap, so no earlier choice
                // carries over, and the "100元" entry starts selected each time.
                final Dialog dialog = DialogUtils.getRechargeDialog(WealthActivity.this);
                List<Money> moneies = new ArrayList<Money>();
                MoneyAdapter adapter = new MoneyAdapter(WealthActivity.this);
                String[] showMoney = getResources().getStringArray(R.array.me_money);
                for (String e: showMoney) {
                    Money money = new Money();
                    money.setMoney(e);
                    // The match is against the exact resource text, so the default selection is
                    // lost if that array entry is reworded.
                    if ("100元".equals(e)) {
                        money.setChecked(true);
                        adapter.setMoney(e);
                    }
                    moneies.add(money);
                }
                adapter.addAll(moneies);
                GridView gridView = (GridView) dialog.findViewById(R.id.gridMoney);
                gridView.setAdapter(adapter);

                final MoneyAdapter moneyAdapter = adapter;
                Button vbutton = (Button) dialog.findViewById(R.id.btnConfirm);
                vbutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With nothing selected, a toast appears at the top with a vertical offset
                        // of 200 and the dialog stays open for another choice.
                        if (TextUtils.isEmpty(moneyAdapter.getMoney())) {
                            ToastUtils.showShort(WealthActivity.this, "请选择要充值的金额", Gravity.TOP, 0, 200);
                        } else {
                            // The goods object carries a fixed money value of 0.1, while the
                            // selected amount is passed as the separate last argument.
                            // Float.parseFloat throws NumberFormatException unless getMoney()
                            // returns plain numeric text; for example, "100" becomes 100.0f.
                            ALiPayUtils.pay(WealthActivity.this, new ALiPayUtils.Goods.Builder().setName("语音")
                                    .setDescription("语音充值").setMoney(0.1f).build(), Float.parseFloat(moneyAdapter.getMoney()));
                            dialog.dismiss();
                        }
                    }
                });
                dialog.findViewById(R.id.nowLl).setVisibility(View.GONE);
                dialog.show();
            }
        });

        mPurchaseHistory = (LinearLayout) findViewById(R.id.purchaseHistory);
        mPurchaseHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen finishes after opening the history, so backing out of the history
                // does not return here.
                Intent intent = new Intent(WealthActivity.this, PurchaseHistoryActivity.class);
                startActivity(intent);
                finish();
            }
        });

        mMoney = (TextView) findViewById(R.id.money);
        // The request starts only after mMoney has been looked up, because the callback writes
        // into it.
        getAccountInfo();
    }

    private void getAccountInfo() {
        String url = UrlUtils.getUrl(this, R.string.url_vaccounts_show);
        TaskUtils.httpGet(this, url, new TaskUtils.Callback() {
            // On an error, the balance label keeps whatever text the layout gave it.
            @Override
            public void error(int rscode) {

            }

            @Override
            public void finish(TaskUtils.HttpResponse httpResponse) {
                JSONObject jsObj = (JSONObject) httpResponse.object;
                // toObject maps the JSON onto AccountInfo. A null account and a null amount both
                // fall through to the "0.00元" text.
                AccountInfo accountInfo = TaskUtils.toObject(jsObj, AccountInfo.class);
                if (accountInfo != null && accountInfo.getMoney() != null) {
                    // The amount is narrowed to float before formatting, and the 元 suffix is added
                    // after CurrencyUtils returns.
                    mMoney.setText(CurrencyUtils.formatCurrency(accountInfo.getMoney().floatValue()) + "元");
                } else {
                    mMoney.setText("0.00" + "元");
                }
            }
        });
    }

}
