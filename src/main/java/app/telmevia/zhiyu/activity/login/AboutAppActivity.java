/*
 * Shows one block of server-provided text chosen by the "aboutType" extra: 1 fetches the
 * application description, 2 the terms and 3 the privacy text, each by a GET to a URL built from a
 * string resource. The switch in init sets the left button's title and starts exactly one request;
 * a missing or unknown type starts none. Each callback writes its string into the same TextView.
 * The three cases differ only in URL, JSON key and, for case 1, the two images it reveals.
 */
package app.telmevia.zhiyu.activity.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.UrlUtils;

import com.alibaba.fastjson.JSONObject;

public class AboutAppActivity extends BaseActivity {

    /**
     * Shared display target for all three texts; it is written only from the HTTP callbacks, so it
     * shows the layout's own text until a reply arrives.
     */
    private TextView about_app_layout_about;
    /**
     * Made visible only by the about path, and only after a non-empty "about" string arrives; the
     * terms and privacy paths never touch these images.
     */
    private ImageView about_app_layout_chengxindanwei;
    private ImageView about_app_layout_huiyuandanwei;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about_app);
        init();
    }
    private void init() {
        Button btnLeft = (Button) findViewById(R.id.btnLeft);
        TextView tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        Button btnRight = (Button) findViewById(R.id.btnRight);
        tvMiddle.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutAppActivity.this.finish();
            }
        });
        about_app_layout_about = (TextView) findViewById(R.id.about_app_layout_about);
        about_app_layout_chengxindanwei = (ImageView) findViewById(R.id.about_app_layout_chengxindanwei);
        about_app_layout_huiyuandanwei = (ImageView) findViewById(R.id.about_app_layout_huiyuandanwei);
        // Defaults to 0 when the extra is absent; 0 matches no case, so the title stays as laid
        // out and nothing is fetched.
        int aboutType = getIntent().getIntExtra("aboutType", 0);
        switch (aboutType)
        {
            case 1:
                btnLeft.setText("关于会员");
                getApplicationAbout();
                break;
            case 2:
                btnLeft.setText("服务条款");
                getTerms();
                break;
            case 3:
                btnLeft.setText("隐私保护");
                getPrivacy();
                break;
        }

    }
    private void getApplicationAbout() {
        String url = UrlUtils.getUrl(this, R.string.url_about_application);
        // The error callback is empty, so a failed request leaves the screen exactly as init left
        // it.
        TaskUtils.httpGet(this, url, new TaskUtils.Callback() {
            @Override
            public void error(int errorCode) {
            }

            @Override
            public void finish(TaskUtils.HttpResponse response) {
                // A null object means no parsed JSON body, and the screen is left unchanged.
                if (response.object != null) {
                    JSONObject json = (JSONObject) response.object;
                    String about = json.getString("about");
                    // An absent or empty "about" field changes neither the text nor the images;
                    // for example {"about":""} leaves everything as it was.
                    if (!TextUtils.isEmpty(about)) {
                        about_app_layout_about.setText(about);
                        about_app_layout_chengxindanwei.setVisibility(View.VISIBLE);
                        about_app_layout_huiyuandanwei.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private void getTerms() {
        String url = UrlUtils.getUrl(this, R.string.url_about_terms);
        TaskUtils.httpGet(this, url, new TaskUtils.Callback() {
            @Override
            public void error(int errorCode) {
            }
            @Override
            public void finish(TaskUtils.HttpResponse response) {
                if (response.object != null) {
                    JSONObject json = (JSONObject) response.object;
                    // Same flow as the about request, but it reads the "terms" key and changes no
                    // images.
                    String terms = json.getString("terms");
                    if (!TextUtils.isEmpty(terms)) {
                        about_app_layout_about.setText(terms);
                    }
                }
            }
        });
    }
    private void getPrivacy() {
        String url = UrlUtils.getUrl(this, R.string.url_about_privacy);
        TaskUtils.httpGet(this, url, new TaskUtils.Callback() {
            @Override
            public void error(int errorCode) {
            }
            @Override
            public void finish(TaskUtils.HttpResponse response) {
                if (response.object != null) {
                    JSONObject json = (JSONObject) response.object;
                    // Reads the "privacy" key; as with terms, only the text view changes.
                    String privacy = json.getString("privacy");
                    if (!TextUtils.isEmpty(privacy)) {
                        about_app_layout_about.setText(privacy);
                    }
                }
            }
        });
    }
}
