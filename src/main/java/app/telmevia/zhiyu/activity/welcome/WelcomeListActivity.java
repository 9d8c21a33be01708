/*
 * Runs a three-page pager whose pages are inflated from PAGES on demand. Only the last position
 * gets the login handlers, so the login layout must stay last. The login button reads the two
 * fields that initLogin stored, checks that neither is empty, and hands them to LoginUtils.login.
 * A reply carrying an access token is saved and replaces this screen with MainActivity, while the
 * register button replaces it with RegisterActivity.
 */
package app.telmevia.zhiyu.activity.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.activity.MainActivity;
import app.telmevia.zhiyu.activity.login.RegisterActivity;
import app.telmevia.zhiyu.util.LoginUtils;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.ToastUtils;

import com.alibaba.fastjson.JSONObject;

/**
 * Welcome pages; the last one holds the login form and the way to sign up. An "isLast" extra of
 * true opens on that page.
 */
public class WelcomeListActivity extends BaseActivity {

    /**
     * The array order is the page order; initLogin is tied to the last index, here 2.
     */
    private static final int[] PAGES = {R.layout.welcome_page_1, R.layout.welcome_page_2, R.layout.welcome_login};

    /**
     * Set only once the login page is instantiated; login() is reachable only from that page's
     * button, so both are set by then.
     */
    private EditText etAccount;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or requestWindowFeature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome_list);
        ViewPager pager = (ViewPager) findViewById(R.id.welcomePager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PAGES.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself, so identity is the whole test.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = getLayoutInflater().inflate(PAGES[position], container, false);
                // A page created again after being destroyed runs initLogin again, which rebinds
                // the fields to the new views.
                if (position == PAGES.length - 1) {
                    initLogin(page);
                }
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes what instantiateItem added, so no stale pages stay in the container.
                container.removeView((View) object);
            }
        });
        if (getIntent().getBooleanExtra("isLast", false)) {
            // Passing false skips the scroll animation, so the login page shows at once.
            pager.setCurrentItem(PAGES.length - 1, false);
        }
    }

    private void initLogin(View page) {
        etAccount = (EditText) page.findViewById(R.id.etAccount);
        etPassword = (EditText) page.findViewById(R.id.etPassword);
        page.findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        page.findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WelcomeListActivity.this, RegisterActivity.class));
                // This finish() is the activity's, because the click listener has no finish of its
                // own.
                finish();
            }
        });
    }

    /**
     * Logs in as RegisterActivity does after signing up; a reply without a token is a wrong
     * account or password.
     */
    private void login() {
        // Only the account is trimmed; the password keeps its spaces, so " a " and "a" are
        // different passwords.
        String account = etAccount.getText().toString().trim();
        String password = etPassword.getText().toString();
        // Empty fields stop here with a toast, and no request is sent.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            ToastUtils.showShort(this, R.string.login_account_or_password_is_empty);
            return;
        }
        LoginUtils.login(this, account, password, new TaskUtils.Callback() {

            @Override
            public void error(int errorCode) {

            }

            @Override
            public void finish(TaskUtils.HttpResponse response) {
                // The reply body is cast to a JSONObject; a null body counts as a failed login.
                JSONObject jsonObject = (JSONObject) response.object;
                if (jsonObject == null || TextUtils.isEmpty(jsonObject.getString("access_token"))) {
                    ToastUtils.showShort(WelcomeListActivity.this, R.string.login_account_or_password_is_error);
                } else {
                    // The login is stored first, and only then is this screen replaced by
                    // MainActivity.
                    LoginUtils.saveLogin(jsonObject);
                    startActivity(new Intent(WelcomeListActivity.this, MainActivity.class));
                    // Qualified because the callback's own finish(response) method hides every
                    // outer finish, so a bare finish() would not compile.
                    WelcomeListActivity.this.finish();
                }
            }
        });
    }
}
