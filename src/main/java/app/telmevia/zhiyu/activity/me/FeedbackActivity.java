/*
 * Sends user feedback. The right title-bar button calls sendFeedback, which rejects empty text
 * with a toast and otherwise posts the text as the "text" parameter. The screen closes itself only
 * after a 200 response with a JSON body.
 */
package app.telmevia.zhiyu.activity.me;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.ToastUtils;
import app.telmevia.zhiyu.util.UrlUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户反馈
 */
public class FeedbackActivity extends BaseActivity {

	private Button btnLeft;// 左侧按钮
	private TextView tvMiddle;// 中间标题
	private Button btnRight;// 右侧按钮

	private EditText etContent;// 反馈内容

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feedback);

		init();
	}

	private void init() {
		btnLeft = (Button) findViewById(R.id.btnLeft);
		tvMiddle = (TextView) findViewById(R.id.tvMiddle);
		btnRight = (Button) findViewById(R.id.btnRight);

		btnLeft.setText("意见反馈");
		tvMiddle.setVisibility(View.GONE);
		// The right title-bar button serves as the submit button for this screen.
		btnRight.setText("提交");

		btnLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedback();
			}
		});

		etContent = (EditText) findViewById(R.id.etContent);
	}

	/**
	 * 发送反馈
	 */
	public void sendFeedback() {
		// Only an empty field is rejected, so text made only of spaces, such as "  ", is still
		// sent.
		if (TextUtils.isEmpty(etContent.getText().toString())) {
			ToastUtils.showShort(this, R.string.me_please_input_feedback_count);
			return;
		}
		String url = UrlUtils.getUrl(this, R.string.url_me_send_feedback);
		Map<String, String> params = new HashMap<String, String>();
		// The field is read again here instead of reusing the checked value, so both reads see the
		// same text only because nothing runs in between.
		params.put("text", etContent.getText().toString());
		// Success is shown and the screen closes only when the server takes the feedback; on a
		// failure the text stays to be sent again.
		TaskUtils.httpPost(FeedbackActivity.this, url, params, new TaskUtils.Callback() {
			@Override
			public void finish(TaskUtils.HttpResponse response) {
				JSONObject json = (JSONObject) response.object;
				if (json == null || response.code != 200) {
					ToastUtils.showShort(FeedbackActivity.this, "反馈失败");
					return;
				}
				ToastUtils.showShort(FeedbackActivity.this, "反馈成功");
				FeedbackActivity.this.finish();
			}

			// A network error changes nothing on screen and shows no toast, so the user can tap
			// submit again.
			@Override
			public void error(int errorCode) {
			}
		});
	}

}
