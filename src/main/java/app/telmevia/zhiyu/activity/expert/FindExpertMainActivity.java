/*
 * Builds an expert-discovery screen with a back button, a grid of up to eight expert avatars
 * fetched from the server, a link to the full expert list, and either a random-call button or a
 * sleeping notice chosen by the clock. init wires every view and listener once from onCreate,
 * starts the expert request, and ends by picking which of the two bottom views to show for the
 * current time. The grid's adapter is filled only from the request callback, which also scrolls
 * the page back to the top.
 */
package app.telmevia.zhiyu.activity.expert;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.activity.expert.bean.Expert;
import app.telmevia.zhiyu.activity.voice.VoiceCallNewActivity;
import app.telmevia.zhiyu.util.DialogUtils;
import app.telmevia.zhiyu.util.NetworkUtils;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.ToastUtils;
import app.telmevia.zhiyu.util.UrlUtils;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发现达人效果界面
 */
public class FindExpertMainActivity extends BaseActivity {

    private Button btnLeft;
    private Button btnRight;
    private TextView tvMiddle;

    /**
     * Notice panel shown in place of btnFindExpert outside the service hours; tapping it opens an
     * explanatory dialog.
     */
    private LinearLayout expertSleeping;
    private TextView moreExpert;

    private MainExpertAdapter mListAdapter;
    private GridView gridExperts;

    private Button btnFindExpert;

    private ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_find_expert_main);
        init();
    }

    private void init() {
        btnLeft = (Button) findViewById(R.id.btnLeft);
        tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        btnRight = (Button) findViewById(R.id.btnRight);
        // The left header button doubles as back: it carries a label but only finishes this
        // activity, while the middle title and right button are hidden.
        btnLeft.setText(R.string.zhaoren_shuoshuo);
        tvMiddle.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        moreExpert = (TextView) findViewById(R.id.moreExpert);
        moreExpert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FindExpertMainActivity.this, FindExpertActivity.class);
                startActivity(intent);
            }
        });

        gridExperts = (GridView) findViewById(R.id.gridExperts);
        mListAdapter = new MainExpertAdapter(this);
        gridExperts.setAdapter(mListAdapter);
        // Started before scrollView is looked up further down; the callback reads scrollView, so
        // this order relies on the response being delivered after init returns.
        getExperts();

        expertSleeping = (LinearLayout) findViewById(R.id.expertSleeping);
        expertSleeping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog's layout must contain a btnConfirm view, whose only action is to
                // dismiss the dialog.
                final Dialog dialog = DialogUtils.getExpertSleepingDialog(FindExpertMainActivity.this);
                Button btnConfirm = (Button) dialog.findViewById(R.id.btnConfirm);
                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        btnFindExpert = (Button) findViewById(R.id.btnFindExpert);
        scrollView = (ScrollView)findViewById(  R.id.scrollView);
        // Runs last because it toggles btnFindExpert and expertSleeping, which must both be
        // assigned by then.
        showRandomButton();
    }

    /**
     * Checks connectivity first, so with no network the user gets a toast and stays on this screen
     * instead of opening the voice call.
     */
    public void randomFindExpert(View view) {
        if (!NetworkUtils.isAvailable(this)) {
            ToastUtils.showLong(this, R.string.network_warning);
        } else {
            Intent intent = new Intent(this, VoiceCallNewActivity.class);
            startActivity(intent);
        }
    }

    private void getExperts() {
        String url = UrlUtils.getUrl(this, R.string.url_experts);
        Map<String, String> params = new HashMap<>();
        // Asks only for the first page of eight experts; the grid shows this fixed sample and the
        // moreExpert link leads to the full list.
        params.put("page", "1");
        params.put("count", "8");
        TaskUtils.httpGet(this, url, params, new TaskUtils.Callback() {
            @Override
            public void error(int status) {

            }

            @Override
            public void finish(TaskUtils.HttpResponse response) {
                List<Expert> list = TaskUtils.toList("experts", (JSONObject) response.object, Expert.class);
                // Appends rather than replaces, and the adapter does not notify on its own, hence
                // the explicit notifyDataSetChanged.
                mListAdapter.addAll(list);
                mListAdapter.notifyDataSetChanged();
                // Filling the grid can shift the scroll position, so the page is returned to the
                // top.
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    // 07:00 到次日 01:00 显示随机找人按钮，其余时间显示休息提示
    private void showRandomButton() {
        SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");

        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        // Parsing drops the leading zeros of HHmmss, giving a number that grows through the day:
        // 07:00:00 is 70000 and shown, 00:45:30 is 4530, below 10000, so shown, and 06:59:59 is
        // 65959, in neither range, so the sleeping notice appears.
        int time = Integer.parseInt(formatter.format(curDate));
        if ((70000<=time && time<= 235959) ||  time < 10000) {
                btnFindExpert.setVisibility(View.VISIBLE);
            expertSleeping.setVisibility(View.GONE);
        }else {
            btnFindExpert.setVisibility(View.GONE);
            expertSleeping.setVisibility(View.VISIBLE);
        }
    }


}
