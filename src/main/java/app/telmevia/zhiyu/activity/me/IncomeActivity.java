/*
 * Shows the income passed in the "income" extra and offers two routes from it. Tapping withdraw
 * fetches the user's stored account record, then opens the entry form or the withdrawal screen
 * depending on whether a record came back. Tapping purchase history opens that list and closes
 * this screen. The income extra is passed on to every screen opened here.
 */
package app.telmevia.zhiyu.activity.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.activity.me.bean.AccountBank;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.UrlUtils;

import com.alibaba.fastjson.JSONObject;

/**
 * 收入
 */
public class IncomeActivity extends BaseActivity {

	private Button btnLeft;// 左侧按钮
	private TextView tvMiddle;// 中间标题
	private Button btnRight;// 右侧按钮

	private TextView mIncomeTextView;
	private LinearLayout mWithdraw;
	private LinearLayout mPurchaseHistory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_income);
		init();
	}

	private void init() {
		btnLeft = (Button) findViewById(R.id.btnLeft);
		tvMiddle = (TextView) findViewById(R.id.tvMiddle);
		btnRight = (Button) findViewById(R.id.btnRight);

		btnLeft.setText("服务收入");
		tvMiddle.setVisibility(View.GONE);
		btnRight.setVisibility(View.GONE);

		btnLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mIncomeTextView = (TextView) findViewById(R.id.income);
		mWithdraw = (LinearLayout) findViewById(R.id.recharge);
		mWithdraw.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = UrlUtils.getUrl(IncomeActivity.this, R.string.url_bank, true);
				TaskUtils.httpGet(IncomeActivity.this, url, new TaskUtils.Callback() {
					// A failed record fetch does nothing and shows nothing, so the user has to tap
					// again.
					@Override
					public void error(int errorCode) {

					}

					@Override
					public void finish(TaskUtils.HttpResponse response) {
						JSONObject json = (JSONObject) response.object;
						AccountBank bank = TaskUtils.toObject(json, AccountBank.class);
						Intent intent;

						// No stored record means withdrawal details must be entered first, so
						// BankActivity opens; otherwise the record goes to WithDrawActivity. Both
						// get the income, which BankActivity hands on to WithDrawActivity.
						if (bank == null) {
							intent = new Intent(IncomeActivity.this, BankActivity.class);
						} else {
							intent = new Intent(IncomeActivity.this, WithDrawActivity.class);
							intent.putExtra("bank", bank);
						}
						intent.putExtra("income", getIntent().getStringExtra("income"));

						startActivity(intent);
					}
				});
			}
		});

		mPurchaseHistory = (LinearLayout) findViewById(R.id.purchaseHistory);
		mPurchaseHistory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IncomeActivity.this, PurchaseHistoryActivity.class);
				// After opening history this screen closes, whereas the withdraw route leaves it
				// on the back stack.
				intent.putExtra("searchType", 2);
				intent.putExtra("income", getIntent().getStringExtra("income"));
				startActivity(intent);
				IncomeActivity.this.finish();
			}
		});

		// The income is shown with the 元 suffix, so "12.5" becomes "12.5元". When the extra is
		// missing or empty, the text view keeps its layout text.
		String income = getIntent().getStringExtra("income");

		if (!TextUtils.isEmpty(income))
			mIncomeTextView.setText(income + "元");
	}

}
