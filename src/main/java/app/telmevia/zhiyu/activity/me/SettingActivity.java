/*
 * Builds the settings screen: a header whose left button shows the title and closes the screen, an
 * entry to voice call settings, a change-password dialog and a logout action. The password path
 * runs from changePassword, which wires the dialog and checks that the two entries match, to
 * updatePassword, which posts the new value and closes the dialog on a non-null JSON reply. Logout
 * first has MainActivity's static handler process message -1 synchronously. It then clears the
 * stored token, the user and the saved search keywords, and replaces this screen with the welcome
 * list.
 */
package app.telmevia.zhiyu.activity.me;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.activity.MainActivity;
import app.telmevia.zhiyu.activity.voice.VoiceCallSettingActivity;
import app.telmevia.zhiyu.activity.welcome.WelcomeListActivity;
import app.telmevia.zhiyu.application.HQApplication;
import app.telmevia.zhiyu.util.DialogUtils;
import app.telmevia.zhiyu.util.LoginUtils;
import app.telmevia.zhiyu.util.PreferenceUtil;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.ToastUtils;
import app.telmevia.zhiyu.util.UrlUtils;
import app.telmevia.zhiyu.util.UserUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能：设置
 */
public class SettingActivity extends BaseActivity {

    private Button btnLeft;
    private TextView tvMiddle;
    private Button btnRight;

    private Button btnVoiceCallSettion;
    private Button btnChangePassword;
    private Button btnLoginOut;
    private int clickCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏
        setContentView(R.layout.activity_setting);
        init();
    }

    private void init() {
        btnLeft = (Button) findViewById(R.id.btnLeft);
        tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        btnRight = (Button) findViewById(R.id.btnRight);

        btnLeft.setText("设置");
        tvMiddle.setVisibility(View.GONE);
        // The middle label stays hidden on the production host and shows the test-environment
        // marker for any other value of HQApplication.urlServer.
        if (HQApplication.urlServer != HQApplication.Host.PRODUCT) {
            tvMiddle.setText("测试环境");
            tvMiddle.setVisibility(View.VISIBLE);
        }
        btnRight.setVisibility(View.GONE);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnVoiceCallSettion = (Button) findViewById(R.id.btnVoiceCallSettion);
        btnChangePassword = (Button) findViewById(R.id.btnChangePassword);
        btnLoginOut = (Button) findViewById(R.id.btnLoginOut);

        btnVoiceCallSettion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingActivity.this, VoiceCallSettingActivity.class);
                startActivity(intent);
            }
        });

        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword();
            }
        });

        btnLoginOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the static handler has not been set, the notification is skipped and logout
                // goes straight to clearing local state.
                if (MainActivity.mHandler != null) {
                    Message msg = new Message();
                    msg.what = -1;
                    // Handled at once, so the expert's offline post still carries the token.
                    MainActivity.mHandler.dispatchMessage(msg);
                }
                // These resets run only after dispatchMessage has returned, so the handler sees
                // the old token and user still in place.
                LoginUtils.setToken("");
                UserUtils.clearUser();
                // The search history is reset by storing an empty string under its key, not by
                // removing the key.
                PreferenceUtil.getInstance().putString("KEY_SEARCH_KEYWORDS_RECORDS", "");
                finish();
                // finish() only marks this screen to close, so the welcome list can still be
                // started from it; the "isLast" extra is passed as true.
                Intent intent = new Intent(SettingActivity.this, WelcomeListActivity.class);
                intent.putExtra("isLast", true);
                startActivity(intent);
            }
        });

    }

    private void changePassword() {
        // The dialog layout must contain both password fields and btnConfirm, because the lookups
        // below are used without null checks.
        final Dialog dialog = DialogUtils.getModifyPwdDialog(SettingActivity.this);
        final EditText newPasswordEditText = (EditText) dialog.findViewById(R.id.dialogitem_settings_layout_new_password_edittext);
        final EditText newPasswordAgainEditText = (EditText) dialog.findViewById(R.id.dialogitem_settings_layout_new_password_again_edittext);
        Button btnConfirm = (Button) dialog.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newPassword = newPasswordEditText.getText().toString();
                String newPasswordAgain = newPasswordAgainEditText.getText().toString();
                // Only equality is checked, with no length or emptiness rule, so two empty fields
                // match and an empty password is sent. On a mismatch the dialog stays open for
                // correction.
                if (newPassword.equals(newPasswordAgain)) {
                    updatePassword(newPassword, dialog);
                } else {
                    ToastUtils.showShort(SettingActivity.this, "两次输入的密码不一致");
                }
            }
        });
        dialog.show();
    }

    private void updatePassword(final String password, final Dialog dialog) {
        String url = UrlUtils.getUrl(this, R.string.url_me_update_password);
        Map<String, String> params = new HashMap<>();
        params.put("password", password);
        TaskUtils.httpPost(this, url, params, new TaskUtils.Callback() {
            // Failures are ignored here, so the dialog stays open and the user sees no message.
            @Override
            public void error(int rscode) {

            }

            @Override
            public void finish(TaskUtils.HttpResponse httpResponse) {
                // Success is judged only by the reply parsing to a non-null JSON object, and its
                // fields are not read. A null object leaves the dialog open without feedback.
                JSONObject jsObj = (JSONObject) httpResponse.object;
                if (jsObj != null) {
                    ToastUtils.showShort(SettingActivity.this, "密码修改成功");
                    dialog.dismiss();
                }
            }
        });
    }
}
