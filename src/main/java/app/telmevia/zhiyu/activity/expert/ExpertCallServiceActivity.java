/*
 * Shows an expert's voice-call terms and lets the user either start a call or top up their balance
 * first. Each onResume calls getExpertDetail, which loads the expert; afterExpertDetail then sets
 * the title, and initService fills in the minimum time, rating, fee and online status. When a fee
 * is set, getAccountInfo loads the balance, shows how many minutes it buys and calls getRecharge.
 * getRecharge decides whether submit opens the call screen or the recharge dialog. The fields must
 * be filled in order: mExpert, then balance, then mRecharge, because getRecharge reads balance and
 * showRechargeDialog reads mRecharge.
 */
package app.telmevia.zhiyu.activity.expert;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.activity.expert.bean.ExpertDetail;
import app.telmevia.zhiyu.activity.expert.bean.ServiceChat;
import app.telmevia.zhiyu.activity.me.MoneyAdapter;
import app.telmevia.zhiyu.activity.me.bean.AccountInfo;
import app.telmevia.zhiyu.activity.me.bean.Money;
import app.telmevia.zhiyu.activity.voice.VoiceCallNewActivity;
import app.telmevia.zhiyu.util.ALiPayUtils;
import app.telmevia.zhiyu.util.CurrencyUtils;
import app.telmevia.zhiyu.util.DialogUtils;
import app.telmevia.zhiyu.util.ExpertUtils;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.ToastUtils;
import app.telmevia.zhiyu.util.UrlUtils;
import app.telmevia.zhiyu.util.UserUtils;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpertCallServiceActivity extends BaseActivity {
    private Button btnLeft;
    private Button btnRight;
    private TextView tvMiddle;
    private ExpertDetail mExpert;
    private String mEvlts = "0"; // 评分
    private TextView mLeastTime; // 最低时长
    private TextView mTvEvlts; // 评分
    private TextView mTiming; // 通话时长：xx分钟/
    private TextView mFee; // 费用写了通话时常收的钱
    private TextView mBalance; // 余额
    private TextView mCallTime; // 余额能能通话的时长
    private TextView mExplain; // 通话说明
    private Button mSubmit; // 通话-提交按钮
    private TextView mTvRecharge; // 充值
    /**
     * Holds "1" when the balance covers the minimum-time cost, otherwise the shortfall in whole
     * yuan with a "元" suffix, as returned by getRecharge(); showRechargeDialog branches on it.
     */
    private String mRecharge; // 充值的金额
    /** Opens the call screen for this expert. */
    private final View.OnClickListener startCall = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ExpertCallServiceActivity.this, VoiceCallNewActivity.class);
            intent.putExtra("expertId", mExpert.getId());
            startActivity(intent);
        }
    };
    /**
     * Set only in getAccountInfo's success callback, to the loaded balance or zero; getRecharge
     * compares it against the minimum-time cost.
     */
    private BigDecimal balance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this order is
        // required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_expert_call_service);
        init();
    }

    private void init() {
        btnLeft = findViewById(R.id.btnLeft);
        tvMiddle = findViewById(R.id.tvMiddle);
        btnRight = findViewById(R.id.btnRight);

        btnLeft.setText("");
        tvMiddle.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mLeastTime = findViewById(R.id.leastTime);
        mTvEvlts = findViewById(R.id.evlts);
        mTiming = findViewById(R.id.timing);
        mFee = findViewById(R.id.fee);
        mBalance = findViewById(R.id.balance);
        mCallTime = findViewById(R.id.callTime);

        // Replaces the "0" default with the caller's "evlts" extra, which initService puts in the
        // rating text.
        mEvlts = getIntent().getStringExtra("evlts");

        mExplain = findViewById(R.id.explain);
        mTvRecharge = findViewById(R.id.recharge);
        mSubmit = findViewById(R.id.submit);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the expert, balance and submit action
        // each time the screen comes back to the front.
        getExpertDetail();
    }

    /**
     * Requires mExpert and its service chat to be non-null; afterExpertDetail checks both before
     * calling.
     */
    private void initService() {
        ServiceChat serviceChat = mExpert.getServiceChat();
        String leastTime;
        if (TextUtils.isEmpty(serviceChat.getLeastTime())) {
            leastTime = "0";
        } else {
            leastTime = serviceChat.getLeastTime();
        }
        // replaceAll swaps every "x" for the value, so a least time of "30" shows as "30分钟".
        mLeastTime.setText("x分钟".replaceAll("x", leastTime));
        mTvEvlts.setText("评分x分".replaceAll("x", mEvlts));
        mTiming.setText("通话时长x分钟/".replaceAll("x", serviceChat.getTiming()));

        if (TextUtils.isEmpty(serviceChat.getFee())) {
            mFee.setText("0.00元/分钟");
            // A free call needs no balance, so submit goes straight to the call screen.
            mSubmit.setOnClickListener(startCall);
        } else {
            mFee.setText("x元/分钟".replaceAll("x", CurrencyUtils.formatCurrency(Float.parseFloat(serviceChat.getFee()))));

            // The balance lookup runs only when a fee is present, so with no fee the recharge
            // button never gets a click listener.
            getAccountInfo(serviceChat);
        }

        // 状态 1在线、 2 通话中、其他不在线
        switch (serviceChat.getStatus()) {
            case 1:
                mExplain.setText("顾问在线，可通话");
                mSubmit.setText("立即通话");
                mSubmit.setBackgroundResource(R.drawable.selector_btn_green4);
                mSubmit.setEnabled(true);
                break;
            case 2:
                mExplain.setText("顾问正在通话，请稍后");
                mSubmit.setText("通话中...");
                mSubmit.setBackgroundResource(R.drawable.bg_gray1);
                mSubmit.setEnabled(false);
                break;
            default:
                mExplain.setText("顾问不在线，可提醒上线");
                mSubmit.setText("提醒上线");
                mSubmit.setBackgroundResource(R.drawable.bg_gray1);
                mSubmit.setEnabled(false);
                break;
        }
        // 专家不能自己给自己通话
        if (("" + mExpert.getUserId()).equals(UserUtils.getUserId())) {
            mSubmit.setBackgroundResource(R.drawable.bg_gray1);
            mSubmit.setEnabled(false);
        }
    }

    // 获取账户余额信息
    private void getAccountInfo(final ServiceChat serviceChat) {
        String url = UrlUtils.getUrl(this, R.string.url_vaccounts_show);

        TaskUtils.httpGet(this, url, new TaskUtils.Callback() {
            @Override
            public void finish(TaskUtils.HttpResponse response) {
                JSONObject json = (JSONObject) response.object;

                AccountInfo accountInfo = TaskUtils.toObject(json, AccountInfo.class);
                // Excluding a fee of exactly "0.00" keeps that zero value out of the divide below;
                // that case, like a missing account or money, falls to the zero-balance branch.
                if (accountInfo != null && accountInfo.getMoney() != null && !"0.00".equals(serviceChat.getFee())) {
                    mBalance.setText("余额x元，可通话".replaceAll("x", CurrencyUtils.formatCurrency(accountInfo.getMoney().floatValue())));
                    // Building the BigDecimal from the string form keeps the decimal value exact
                    // for the comparison in getRecharge.
                    balance = new BigDecimal(accountInfo.getMoney().toString());
                    BigDecimal fee = new BigDecimal(accountInfo.getMoney().toString());
                    BigDecimal txFee = new java.math.BigDecimal(serviceChat.getFee());
                    // Despite its name, fee holds the balance here: a balance of 10.00 at 3.00 per
                    // minute gives 3.33, cut to 3 minutes.
                    BigDecimal callTime = fee.divide(txFee, 0, RoundingMode.DOWN);//保留整数，去尾
                    mCallTime.setText("x分钟".replaceAll("x", callTime.toString()));
                } else {
                    mBalance.setText("余额0.00元，可通话");
                    balance = new BigDecimal("0");
                }
                // Runs after either branch, so the balance and fee are stored even when the
                // balance shows as zero.
                UserUtils.setUserAccountBalance(balance.toString());
                ExpertUtils.setExpertServiceChatFee(serviceChat.getFee());
                // getRecharge reads the balance set just above and also assigns submit's click
                // action.
                mRecharge = getRecharge();
                mTvRecharge.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRechargeDialog();
                    }
                });
            }

            @Override
            public void error(int code) {
            }
        });
    }

    // 弹出充值框
    private void showRechargeDialog() {
        // Builds the amount grid from R.array.me_money; when the balance falls short, it narrows
        // the grid and preselects the exact shortfall.
        final Dialog dialog = DialogUtils.getRechargeDialog(this);

        List<Money> list = new ArrayList<>();
        final MoneyAdapter moneyAdapter = new MoneyAdapter(this);
        for (String str : getResources().getStringArray(R.array.me_money)) {
            Money money = new Money();
            money.setMoney(str);
            // An amount is preselected only when the balance already suffices.
            if ("1".equals(mRecharge) && "100元".equals(str)) { // 余额充足时默认选中100元
                money.setChecked(true);
                moneyAdapter.setMoney(str);
            }
            list.add(money);
        }
        moneyAdapter.addAll(list);

        final CheckBox cbNowMoney = dialog.findViewById(R.id.nowMoney);
        moneyAdapter.setCbNowMoney(cbNowMoney);

        GridView gridView = dialog.findViewById(R.id.gridMoney);
        gridView.setAdapter(moneyAdapter);

        Button btnConfirm = dialog.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no amount chosen, a toast is shown and the dialog stays open.
                if (TextUtils.isEmpty(moneyAdapter.getMoney())) {
                    ToastUtils.showShort(ExpertCallServiceActivity.this, "请选择要充值的金额", Gravity.TOP, 0, 200);
                } else {
                    // The adapter's selected amount string is parsed as a float and passed to
                    // ALiPayUtils.pay, and the dialog closes right after the call.
                    ALiPayUtils.pay(ExpertCallServiceActivity.this, new ALiPayUtils.Goods.Builder().setName("语音").setDescription("语音充值").setMoney(0.1f).build(), Float.parseFloat(moneyAdapter.getMoney()));
                    dialog.dismiss();
                }
            }
        });

        // 余额不足最低通话费用时
        if (!"1".equals(mRecharge)) {
            dialog.findViewById(R.id.nowLl).setVisibility(View.VISIBLE);
            TextView text1 = dialog.findViewById(R.id.text1);
            text1.setText("该金额可满足与顾问x的最低通话时长".replace("x", mExpert.getName()));

            // 当前需要充值的金额
            cbNowMoney.setText(mRecharge);
            // The shortfall box starts checked and is also set as the adapter's amount, so confirm
            // works without touching the grid.
            cbNowMoney.setChecked(true);
            moneyAdapter.setMoney(mRecharge);

            cbNowMoney.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only checking the box acts: it clears the grid selection so that a single
                    // amount is chosen.
                    if (isChecked) {
                        moneyAdapter.uncheckedAll();
                        moneyAdapter.setMoney(cbNowMoney.getText().toString());
                    }
                }
            });

            // 只保留大于需要充值金额的选项
            List<Money> listNew = new ArrayList<>();
            for (Money money : list) {
                // Both sides have "元" stripped before comparing; a shortfall of "25元" with options
                // 10, 50 and 100 keeps 50 and 100, and an option equal to 25 would be dropped.
                if (new BigDecimal(mRecharge.replaceAll("元", "")).compareTo(new BigDecimal(money.getMoney().replaceAll("元", ""))) < 0) {
                    listNew.add(money);
                }
            }
            // Swaps the full list for the filtered one, which also drops a preselected 100元 if it
            // is not above the shortfall.
            moneyAdapter.clear();
            moneyAdapter.addAll(listNew);
        } else {
            dialog.findViewById(R.id.nowLl).setVisibility(View.GONE);
        }

        dialog.show();
    }

    // 需要充值的费用
    private String getRecharge() {
        // Called only when a fee is present and after balance is set, so both the fee parse and
        // the comparison have values.
        BigDecimal fee = new java.math.BigDecimal(mExpert.getServiceChat().getFee());
        // A minimum time of "0" or none is treated as 1 minute, so the cost threshold is never
        // zero when a fee is set.
        BigDecimal bigDecimal = new java.math.BigDecimal(TextUtils.isEmpty(mExpert.getServiceChat().getLeastTime()) || mExpert.getServiceChat().getLeastTime().equals("0") ? "1" : mExpert.getServiceChat().getLeastTime());
        // Despite its name, subtract is the minimum-call cost, fee times minutes.
        BigDecimal subtract = fee.multiply(bigDecimal);
        String str;
        if (balance.compareTo(subtract) == -1) {
            BigDecimal reReCharge = subtract.subtract(balance);
            // Dividing by 1 at scale 0 with RoundingMode.UP rounds up to whole yuan: a cost of
            // 30.00 (3.00 × 10) against a balance of 12.50 leaves 17.50, which becomes "18元".
            BigDecimal sub = reReCharge.divide(new BigDecimal("1"), 0, RoundingMode.UP);
            mSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRechargeDialog();
                }
            });
            str = sub.toString() + "元";
        } else {
            // When the balance covers the minimum cost, submit starts the call directly, and "1"
            // tells the dialog not to show a shortfall.
            mSubmit.setOnClickListener(startCall);
            str = "1";
        }
        return str;
    }

    // 获取专家详情
    private void getExpertDetail() {
        String url = UrlUtils.getUrl(this, R.string.url_experts_show);

        Map<String, String> params = new HashMap<>();
        // The expert id comes from ExpertUtils, not from this activity's intent.
        params.put("expert_id", ExpertUtils.getExpertId());

        TaskUtils.httpGet(this, url, params, new TaskUtils.Callback() {
            @Override
            public void finish(TaskUtils.HttpResponse response) {
                JSONObject json = (JSONObject) response.object;
                // Reads the "expert" object from the response; if it is null, the screen is left
                // as it was.
                mExpert = TaskUtils.toObject("expert", json, ExpertDetail.class);
                if (mExpert != null) {
                    afterExpertDetail();
                }
            }

            @Override
            public void error(int code) {

            }
        });
    }

    private void afterExpertDetail() {
        // 专家名字
        if (mExpert.getName() != null)
            btnLeft.setText("x的通话服务".replace("x", mExpert.getName()));

        if (mExpert.getServiceChat() != null)
            initService();
    }
}
