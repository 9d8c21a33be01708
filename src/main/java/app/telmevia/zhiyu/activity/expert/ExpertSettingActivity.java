/*
 * Lets an expert view and change service settings. The header keeps only a back button titled with
 * the screen name, and two description links open the same tip dialog. The intent extra "level"
 * chooses between two layouts: with "2" the two online-status buttons are shown, and with anything
 * else the two custom-service buttons are shown. Each status button opens an offline/online choice
 * dialog. The choice becomes the button label and is sent as code 3 (offline) or 1 (online)
 * through UserUtils and ExpertUtils. getDetail sets the starting labels from the values
 * ExpertUtils returns.
 */
package app.telmevia.zhiyu.activity.expert;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.util.DialogUtils;
import app.telmevia.zhiyu.util.ExpertUtils;
import app.telmevia.zhiyu.util.UserUtils;

public class ExpertSettingActivity extends BaseActivity {
    private Button btnLeft;
    private TextView tvMiddle;
    private Button btnRight;
    private Button mBtnCustomService1;
    private Button mBtnCustomService2;
    private Button mBtnOnlineFree;
    private Button mBtnOnline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, because Android rejects window
        // features requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_expert_setting);
        init();
    }

    private void init() {
        btnLeft = (Button) findViewById(R.id.btnLeft);
        tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        btnRight = (Button) findViewById(R.id.btnRight);
        tvMiddle.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);
        btnLeft.setText("服务设置");
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // This link and the one below open an identical dialog, so a wording change must be made
        // in both places.
        findViewById(R.id.expertSettingFreeDesp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.tip(ExpertSettingActivity.this, "服务说明", "（自动匹配服务）", new String[]{
                        "该服务允许用户在‘找顾问’中通过‘自动匹配顾问’与您进行30分钟的免费网络通话。",
                        "你也可以非常方便的设置为离线，所以不用担心用户会影响您的正常休息。",
                        "知遇平台已为顾问们考虑如何展示收费项目，所以在为用户提供免费通话期间，请勿主动推销收费服务，一旦被举报，您将会被强制关闭服务。"
                });
            }
        });
        findViewById(R.id.expertSettingDesp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.tip(ExpertSettingActivity.this, "服务说明", "（自动匹配服务）", new String[]{
                        "该服务允许用户在‘找顾问’中通过‘自动匹配顾问’与您进行30分钟的免费网络通话。",
                        "你也可以非常方便的设置为离线，所以不用担心用户会影响您的正常休息。",
                        "知遇平台已为顾问们考虑如何展示收费项目，所以在为用户提供免费通话期间，请勿主动推销收费服务，一旦被举报，您将会被强制关闭服务。"
                });
            }
        });


        mBtnCustomService1 = (Button) findViewById(R.id.customService1);
        mBtnCustomService2 = (Button) findViewById(R.id.customService2);
        mBtnOnlineFree = (Button) findViewById(R.id.onlineFree);
        mBtnOnline = (Button) findViewById(R.id.online);
        mBtnOnlineFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.choice(ExpertSettingActivity.this, "请选择在线状态", new String[]{"离线", "我在线上"}, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The code is derived from the tapped row's text rather than its index i.
                        // Choosing "离线" gives 3, and choosing "我在线上" fails the equality test and
                        // gives 1.
                        String status = ((TextView) view).getText().toString();
                        mBtnOnlineFree.setText(status);
                        int online = "离线".equals(status) ? 3 : 1;
                        // The same integer goes to UserUtils as an int and to ExpertUtils as a
                        // string, for example 3 becomes "3".
                        UserUtils.updateServiceChatFreeStatus(ExpertSettingActivity.this, online);
                        ExpertUtils.setOnlineStatusFree(online + "");
                    }
                }, mBtnOnlineFree.getText().toString());
            }
        });

        mBtnOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.choice(ExpertSettingActivity.this, "请选择在线状态", new String[]{"离线", "我在线上"}, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // This mirrors the free-status handler above but uses the non-free update
                        // and setter calls.
                        String status = ((TextView) view).getText().toString();
                        mBtnOnline.setText(status);
                        int online = "离线".equals(status) ? 3 : 1;
                        UserUtils.updateServiceChatStatus(ExpertSettingActivity.this, online);
                        ExpertUtils.setOnlineStatus(online + "");
                    }
                }, mBtnOnline.getText().toString());
            }
        });

        // A missing extra is null, which fails the equality test and falls into the custom-service
        // branch, as does any value other than "2".
        String level = getIntent().getStringExtra("level");
        if ("2".equals(level)) {
            mBtnCustomService1.setVisibility(View.GONE);
            mBtnCustomService2.setVisibility(View.GONE);

            mBtnOnlineFree.setVisibility(View.VISIBLE);
            mBtnOnline.setVisibility(View.VISIBLE);
            // Labels are loaded only on this branch, because the status buttons stay hidden
            // otherwise.
            getDetail();
        } else {
            mBtnCustomService1.setVisibility(View.VISIBLE);
            mBtnCustomService2.setVisibility(View.VISIBLE);

            mBtnOnlineFree.setVisibility(View.GONE);
            mBtnOnline.setVisibility(View.GONE);
        }
    }

    /**
     * Only the string "1" shows as online. Any other value, including the "3" written for offline
     * and null, shows "离线".
     */
    private void getDetail() {
        if ("1".equals(ExpertUtils.getOnlineStatus())) {
            mBtnOnline.setText("我在线上");
        } else {
            mBtnOnline.setText("离线");
        }

        if ("1".equals(ExpertUtils.getOnlineStatusFree())) {
            mBtnOnlineFree.setText("我在线上");
        } else {
            mBtnOnlineFree.setText("离线");
        }

    }


}
