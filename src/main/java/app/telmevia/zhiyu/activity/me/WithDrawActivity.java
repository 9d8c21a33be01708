/*
 * Runs the withdrawal form: it shows the available income and the bank account passed in by the
 * caller, lets the user type an amount, and submits it after a confirmation dialog. A text watcher
 * keeps mMoney in step with the amount field and enables the submit button only for a parsed
 * amount no larger than mIncome. Confirming posts the amount to the withdraw URL. A 200 reply
 * closes the screen, while any other code or an error restores the button. The caller must put an
 * "income" string and a serializable "bank" AccountBank into the intent.
 */
package app.telmevia.zhiyu.activity.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.activity.me.bean.AccountBank;
import app.telmevia.zhiyu.util.DialogUtils;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.ToastUtils;
import app.telmevia.zhiyu.util.UrlUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能：提现
 */
public class WithDrawActivity extends BaseActivity {

    private Button btnLeft;
    private TextView tvMiddle;
    private Button btnRight;
    private EditText nameEditText;
    private EditText cardNoEditText;
    private EditText moneyEditText;
    private TextView incomeTextView;
    private Button wdSubmitButton;
    /**
     * Holds the last amount the watcher parsed. When the text stops parsing, it keeps its previous
     * value and only the button state changes.
     */
    private float mMoney;
    /**
     * Upper bound for a withdrawal, read once from the intent.
     */
    private float mIncome;
    private AccountBank mAccountBank;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏
        setContentView(R.layout.activity_withdraw);
        init();
    }

    private void init() {
        btnLeft = (Button) findViewById(R.id.btnLeft);
        tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        btnRight = (Button) findViewById(R.id.btnRight);

        tvMiddle.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);
        btnLeft.setText("提现");
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        Intent intent = getIntent();
        // A missing or empty "income" extra counts as 0; the extra comes formatted for display, so
        // its grouping commas are dropped before parsing.
        mIncome = Float.parseFloat(TextUtils.isEmpty(intent.getStringExtra("income"))? "0.00" : intent.getStringExtra("income").replace(",", ""));
        incomeTextView = (TextView) findViewById(R.id.wdIncome);
        // Concatenation prints Float.toString output, so "1,234.50" is shown as 1234.5, and values
        // of 10^7 and above switch to E notation.
        incomeTextView.setText(mIncome + "");

        // The "bank" extra is required, because its name and card number are read at once to
        // prefill the form.
        mAccountBank = (AccountBank) intent.getSerializableExtra("bank");
        nameEditText = (EditText) findViewById(R.id.wdName);
        nameEditText.setText(mAccountBank.getName());
        cardNoEditText = (EditText) findViewById(R.id.wdCardNo);
        cardNoEditText.setText(mAccountBank.getCardNo());
        wdSubmitButton = (Button) findViewById(R.id.wdSubmit);
        wdSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The message uses mMoney as the watcher last parsed it, printed as a float, so
                // typing 50 shows 50.0.
                String content = "<html><head></head><body>您将提现<font color=\"#e25e54\">" + mMoney + "</font>元到您的支付宝账号" +
                        "<<font color=\"#e25e54\">" + mAccountBank.getCardNo() + "</font>" +
                        "</body></html>";
                // Only a confirm listener is given, so the request below starts only when the user
                // accepts.
                DialogUtils.confirm(WithDrawActivity.this, "提现确认", content, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        wdSubmitButton.setText("处理中...");
                        // The button stays disabled while the request runs; only a successful reply
                        // closes the screen, and a failure makes the button ready again.
                        wdSubmitButton.setEnabled(false);
                        String url = UrlUtils.getUrl(WithDrawActivity.this, R.string.url_withdraw, true);
                        Map<String, String> params = new HashMap<>();
                        // The amount is sent as Float text, for example "50.0" for an input of 50,
                        // not as the raw field text.
                        params.put("money", mMoney + "");
                        TaskUtils.httpPost(WithDrawActivity.this, url, params, new TaskUtils.Callback() {
                            @Override
                            public void error(int rscode) {
                                wdSubmitButton.setText("提现");
                                wdSubmitButton.setEnabled(true);
                            }

                            @Override
                            public void finish(TaskUtils.HttpResponse httpResponse) {
                                // A reply without code 200 shows a failure toast and then goes
                                // through error(), so the button reset lives in one place.
                                if (httpResponse.code != 200) {
                                    ToastUtils.showShort(WithDrawActivity.this, "提现失败");
                                    error(httpResponse.code);
                                    return;
                                }
                                ToastUtils.showShort(WithDrawActivity.this, "已提交");
                                WithDrawActivity.this.finish();
                            }
                        });
                    }
                }, null);
            }
        });

        moneyEditText = (EditText) findViewById(R.id.wdMoney);
        moneyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Float.valueOf throws on empty or non-numeric text such as "" or "1,000", and
                    // the catch turns that into a disabled button.
                    mMoney = Float.valueOf(moneyEditText.getText().toString());
                    // No lower bound is checked, so 0 enables submit. With an income of 1234.5,
                    // typing 1234.5 enables it and typing 1234.6 disables it.
                    if (mMoney <= mIncome) {
                        wdSubmitButton.setEnabled(true);
                    } else {
                        wdSubmitButton.setEnabled(false);
                    }
                } catch (Exception e) {
                    wdSubmitButton.setEnabled(false);
                }

            }
        });

    }

}
