/*
 * Registers a new account from an account field and a password field, then logs in with the same
 * values and opens MainActivity. onBtnFinishPressed validates the input and posts a form holding
 * client credentials, the entered values and fixed profile defaults. On the reply "Sign up
 * success" it calls login, which reads the fields again and, on a JSON reply, saves it through
 * LoginUtils before switching screens. Back, from the system key or the title button, goes to
 * WelcomeListActivity rather than the previous screen.
 */
package app.telmevia.zhiyu.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.activity.MainActivity;
import app.telmevia.zhiyu.activity.welcome.WelcomeListActivity;
import app.telmevia.zhiyu.util.LoginUtils;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.ToastUtils;
import app.telmevia.zhiyu.util.UrlUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class RegisterActivity extends BaseActivity {

    private EditText etAccount;
    private EditText etPassword;
    private Button btnLeft;
    private TextView tvMiddle;
    private Button btnRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);
        init();
    }

    private void init() {
        etAccount = (EditText) findViewById(R.id.etAccount);
        etPassword = (EditText) findViewById(R.id.etPassword);

        btnLeft = (Button) findViewById(R.id.btnLeft);
        tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        btnRight = (Button) findViewById(R.id.btnRight);
        btnLeft.setText("注册");
        tvMiddle.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through the onBackPressed override so the title button and the system
                // back key behave the same way.
                onBackPressed();
            }
        });
        // The agreement text opens the about menu, where the terms and privacy screens can be
        // reached.
        TextView tv_xieyi = (TextView) findViewById(R.id.tv_xieyi);
        tv_xieyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this,AboutActivity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, WelcomeListActivity.class);
        // Starts the welcome list with "isLast" set to true and finishes this screen, so pressing
        // back there does not return here.
        intent.putExtra("isLast", true);
        startActivity(intent);
        finish();
    }

    /**
     * Has the public (View) signature that a layout onClick attribute needs; nothing in init
     * attaches it.
     */
    public void onBtnFinishPressed(View v) {
        // Only the account is trimmed. Spaces in the password are kept and count toward its
        // length.
        String account = etAccount.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
            // The checks run in order and stop at the first failure: account longer than 30
            // characters, then password length outside 6 to 16, then each account character. A
            // 5-character password fails the second check before the account characters are
            // examined.
            if(account.length()>30){
                ToastUtils.showShort(RegisterActivity.this, "账号不能大于30字符");
                return;
            }
            if(password.length()<6||password.length()>16){
                ToastUtils.showShort(RegisterActivity.this, "请正确填写6~16位的数字或英文字母密码");
                return;
            }
            // The pattern matches exactly one character, so each char is tested alone. For
            // example, "ab-c" is rejected at '-' and the toast names that character. The
            // password's characters are never checked, only its length.
            String regEx="[a-zA-Z0-9_@.]";
            Pattern p=Pattern.compile(regEx);
            char[] arr = account.toCharArray();
            for (char c:arr) {
                boolean isAllowedChar = p.matcher(""+c).matches();
                if (!isAllowedChar) {
                    ToastUtils.showShort(RegisterActivity.this, "包含非法字符："+c);
                    return;
                }
            }
            // Apart from the entered email and password, every profile field in the form is given
            // a fixed value.
            Map<String, String> params = new HashMap<>();
            params.put("client_id", getString(R.string.client_id));
            params.put("client_secret", getString(R.string.client_secret));
            params.put("app_package",getString(R.string.package_name));
            params.put("email", account);
            params.put("password", password);
            params.put("name", "sysNamesys");
            params.put("gender", "f");
            params.put("province", "未填");
            params.put("city", "未填");
            params.put("birthday", "335548800");
            params.put("purpose", "结婚,红颜知己,随便聊聊");
            TaskUtils.httpPost(this, UrlUtils.getUrl(getApplicationContext(), R.string.url_register, false),
                    params, new TaskUtils.Callback() {

                        @Override
                        public void error(int errorCode) {

                        }

                        @Override
                        public void finish(TaskUtils.HttpResponse response) {
                            JSONObject jsonObject = (JSONObject) response.object;
                            if (jsonObject == null) {
                                ToastUtils.showShort(RegisterActivity.this, "注册失败");
                                Log.w(getClass().getSimpleName(), response.toString());
                            } else {
                                // Success is recognised only by this exact "ok" text; any other
                                // reply goes to the error branch.
                                String ok = jsonObject.getString("ok");
                                if ("Sign up success".equals(ok)) {
                                    login();
                                } else {
                                    String errorMessage = jsonObject.getString("error");
                                    // Only this error text produces a toast. Other error values,
                                    // and calls to the empty error handler, show nothing.
                                    if ("Email already exists".equals(errorMessage)) {
                                        ToastUtils.showShort(RegisterActivity.this, "用户已存在，请换个帐号");
                                    }
                                }
                            }
                        }
                    });
        } else {
            ToastUtils.showShort(this, R.string.login_account_or_password_is_empty);
        }
    }

    /**
     * 登录
     */
    private void login() {
        // Re-reads the views instead of taking the validated values, so it uses whatever the
        // fields hold when the registration reply arrives.
        String account = etAccount.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
            LoginUtils.login(this, account, password, new TaskUtils.Callback() {

                @Override
                public void error(int errorCode) {

                }

                @Override
                public void finish(TaskUtils.HttpResponse response) {
                    JSONObject jsonObject = (JSONObject) response.object;
                    if (jsonObject == null) {
                        ToastUtils.showShort(RegisterActivity.this, R.string.login_account_or_password_is_error);
                    } else {
                        // The reply is saved before MainActivity starts. This screen is then
                        // finished so that back does not return to registration.
                        LoginUtils.saveLogin(jsonObject);
                        Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                        startActivity(intent);
                        RegisterActivity.this.finish();
                    }
                }
            });
        } else {
            ToastUtils.showShort(this, R.string.login_account_or_password_is_empty);
        }
    }
}
