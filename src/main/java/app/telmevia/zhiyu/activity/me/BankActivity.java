/*
 * Builds a withdrawal-details form whose submit handler checks each field in turn, stops at the
 * first bad one with a toast, and gathers the accepted values into a parameter map. The same
 * values are rendered into an HTML summary for a confirmation dialog, and only the dialog's
 * confirm listener sends the map. The server callback either restores the submit button on failure
 * or forwards the parsed record onward.
 */
package app.telmevia.zhiyu.activity.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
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

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 填写提现信息
 */
public class BankActivity extends BaseActivity {

	/**
	 * Collects withdrawal details, confirms them in a dialog, posts them, then hands the returned
	 * AccountBank and the "income" extra to WithDrawActivity and closes this screen.
	 */
	private EditText bankCardNoEditText;
	private EditText bankNameEditText;
	private EditText bankPhoneEditText;
	private EditText bankEmailEditText;
	private Button bankSubmitButton;

	private Button btnLeft;// 左侧按钮
	private TextView tvMiddle;// 中间标题
	private Button btnRight;// 右侧按钮

	/**
	 * Checked at the top of the submit handler, where a true value makes a tap do nothing.
	 */
	private boolean mIsLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which is why it sits between super.onCreate and the
		// layout call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bank);
		init();
	}

	private void init() {
		btnLeft = (Button) findViewById(R.id.btnLeft);
		tvMiddle = (TextView) findViewById(R.id.tvMiddle);
		btnRight = (Button) findViewById(R.id.btnRight);

		// The title is shown as the left button's text, so the middle title and right button are
		// hidden.
		tvMiddle.setVisibility(View.GONE);
		btnRight.setVisibility(View.GONE);

		btnLeft.setText("填写提现信息");
		btnLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		bankCardNoEditText = (EditText) findViewById(R.id.bankCardNo);
		bankNameEditText = (EditText) findViewById(R.id.bankName);
		bankPhoneEditText = (EditText) findViewById(R.id.bankPhone);
		bankEmailEditText = (EditText) findViewById(R.id.bankEmail);
		bankSubmitButton = (Button) findViewById(R.id.bankSubmit);
		bankSubmitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsLoading) {
					return;
				}
				// Final because the dialog listener captures it; by the time that listener can
				// run, all four checks have passed and all four keys are set.
				final Map<String, String> params = new HashMap<>();

				// The account field only has to be non-empty, so any text is accepted.
				final String cardNo = bankCardNoEditText.getText().toString();
				if (TextUtils.isEmpty(cardNo)) {
					ToastUtils.showShort(BankActivity.this, "请输入正确的支付宝账号");
					return;
				} else {
					params.put("card_no", cardNo);
				}
				final String name = bankNameEditText.getText().toString();
				if (TextUtils.isEmpty(name)) {
					ToastUtils.showShort(BankActivity.this, "请输入正确的名称");
					return;
				} else {
					params.put("name", name);
				}
				final String phone = bankPhoneEditText.getText().toString();
				// Accepts exactly 11 digits starting with 1 then 3 to 9; for example
				// "13812345678" passes and "12812345678" fails. matches() needs the whole string
				// to fit, so no trailing anchor is needed.
				if (TextUtils.isEmpty(phone)
						|| !phone.matches("^1[3-9]\\d{9}")) {
					ToastUtils.showShort(BankActivity.this, "请输入正确的手机号码");
					return;
				} else {
					params.put("phone", phone);
				}
				final String email = bankEmailEditText.getText().toString();
				if (TextUtils.isEmpty(email)
						|| !Patterns.EMAIL_ADDRESS.matcher(email).matches()
						) {
					ToastUtils.showShort(BankActivity.this, "请输入正确的邮箱");
					return;
				} else {
					params.put("email", email);
				}

				// The summary puts one grey label and one red value on each line, with lines
				// separated by <br/>.
				StringBuilder sb = new StringBuilder();
				sb.append("<html><head></head><body>");
				sb.append("<font color=\"#7d7d7d\">支付宝账户：</font>").append("<font color=\"#e25e54\">").append(cardNo).append("</font>").append("<br/>");
				sb.append("<font color=\"#7d7d7d\">支付宝绑定姓名：</font>").append("<font color=\"#e25e54\">").append(name).append("</font>").append("<br/>");
				sb.append("<font color=\"#7d7d7d\">手机号码：</font>").append("<font color=\"#e25e54\">").append(phone).append("</font>").append("<br/>");
				sb.append("<font color=\"#7d7d7d\">邮箱：</font>").append("<font color=\"#e25e54\">").append(email);
				sb.append("</body></html>");

				// Nothing is posted when the form is validated; the request starts only from the
				// confirm listener below.
				DialogUtils.confirm(
						BankActivity.this,
						"请确认您的提现信息",
						sb.toString(),
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Disabled only after the user confirms, so cancelling the dialog
								// leaves the button usable; error() re-enables it.
								bankSubmitButton.setEnabled(false);
								bankSubmitButton.setText("提交中...");
								String url = UrlUtils.getUrl(BankActivity.this, R.string.url_update_bank, true);
								TaskUtils.httpPost(BankActivity.this, url, params, new TaskUtils.Callback() {
									@Override
									public void error(int errorCode) {
										bankSubmitButton.setEnabled(true);
										bankSubmitButton.setText("提交");
									}

									@Override
									public void finish(TaskUtils.HttpResponse response) {
										// A null body or any code other than 200 counts as
										// failure. Calling error() then puts the button back
										// through the same path a network error takes.
										JSONObject json = (JSONObject) response.object;
										if (json == null || response.code != 200) {
											ToastUtils.showShort(BankActivity.this, "提交失败");
											error(response.code);
											return;
										}
										// The parsed record goes into the intent as the "bank"
										// extra, which WithDrawActivity also gets when
										// IncomeActivity finds a stored record.
										AccountBank bank = TaskUtils.toObject(json, AccountBank.class);
										Intent intent = new Intent(BankActivity.this, WithDrawActivity.class);
										intent.putExtra("bank", bank);
										// Passes on the income this screen received; it is null if
										// the caller gave none.
										intent.putExtra("income", getIntent().getStringExtra("income"));
										startActivity(intent);
										// Finishing here removes the form from the back stack, so
										// going back from WithDrawActivity skips it.
										BankActivity.this.finish();
									}
								});
							}
						},
						null);
			}
		});
	}
}
