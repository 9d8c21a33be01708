/*
 * Shows one expert's profile page, including avatar, name, job, gender and address, badges, call
 * pricing, follower count, average rating, up to three reviews and a count of answered questions.
 * onCreate binds every view through init and initView, and onResume then fills them on each
 * resume. If an "expert" extra is present it is shown in the owner's mode, with an edit button and
 * no follow button. Otherwise getDetail fetches the expert by the "expertId" extra and then chains
 * the review and reply-count requests. The fields mExpert and mEvlts carry the loaded data to the
 * follow, call and review handlers.
 */
package app.telmevia.zhiyu.activity.expert;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.activity.expert.bean.Evaluation;
import app.telmevia.zhiyu.activity.expert.bean.ExpertDetail;
import app.telmevia.zhiyu.activity.expert.bean.ServiceChat;
import app.telmevia.zhiyu.util.ExpertUtils;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.UrlUtils;

import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpertDetailActivity extends BaseActivity {

    private Button btnLeft;
    private TextView tvMiddle;
    private Button btnRight;

    /**
     * Assigned only by getDetail's reply, so it stays null in the intent-extra path and until the
     * server answers; every handler that needs it checks for null first.
     */
    private ExpertDetail mExpert;
    /**
     * Average rating, formatted to two decimals, that is handed to the call-service screen; it
     * stays "0" until getEvaluation receives a non-empty average.
     */
    private String mEvlts = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView installs the content, or Android
        // throws, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //去标题
        setContentView(R.layout.activity_expert_detail);
        // Binds views and click handlers once here, so that the data-filling code in onResume and
        // the callbacks can use the fields.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The extra is read on every resume, so without it the profile is fetched from the server
        // again each time the screen returns to the foreground.
        final ExpertDetail expert = (ExpertDetail) getIntent().getSerializableExtra("expert");
        if (expert == null) {
            getDetail();
        } else {
            showDetail(expert);
            // The owner's mode adds an edit button, renames the back label and hides the follow
            // button, because following applies only to other users' profiles.
            btnRight.setVisibility(View.VISIBLE);
            btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ExpertDetailActivity.this, ExpertEditActivity.class);
                    intent.putExtra("expert", expert);
                    startActivity(intent);
                    // Closing this screen after opening the editor means that backing out of the
                    // editor skips this page instead of showing unedited data.
                    finish();
                }
            });
            btnLeft.setText("我的顾问");
            btnAttention.setVisibility(View.GONE);
            isShowCallBtn(expert);
        }

    }

    private void init() {
        btnLeft = (Button) findViewById(R.id.btnLeft);
        tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        btnRight = (Button) findViewById(R.id.btnRight);
        btnLeft.setText("顾问主页");
        tvMiddle.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Avatars are stretched to fill the view exactly and drawn with 20-pixel rounded corners;
        // showDetail relies on these options being set before any load.
        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .displayer(new RoundedBitmapDisplayer(20)).build();
        initView();
    }

    /**
     * This toggles follow through the server. The button is disabled until a reply arrives and is
     * enabled again when the request fails or the reply has a JSON body. A reply without one
     * leaves the button unclickable.
     */
    public void attention(View view) {
        String url = UrlUtils.getUrl(this, R.string.url_experts_collect);
        Map<String, String> params = new HashMap<>();
        // A missing "expertId" extra is sent as "-1", and the same id is used by getDetail.
        params.put("expert_id", "" + getIntent().getIntExtra("expertId", -1));
        btnAttention.setClickable(false);
        TaskUtils.httpPost(this, url, params, new TaskUtils.Callback() {
            @Override
            public void error(int code) {
                btnAttention.setClickable(true);
            }

            @Override
            public void finish(TaskUtils.HttpResponse response) {
                JSONObject jsonObject = (JSONObject) response.object;
                if (jsonObject != null) {
                    // The server reports the new state: "-1" means the user just unfollowed, so
                    // the button offers following again and the count drops; any other value means
                    // now followed.
                    if ("-1".equals(jsonObject.getString("collect"))) {
                        btnAttention.setText("关注");
                        btnAttention.setBackgroundResource(R.drawable.selector_btn_pink);
                        btnAttention.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_plus), null, null, null);
                        changeFollowedCount(-1);
                    } else {
                        btnAttention.setText("取消关注");
                        btnAttention.setBackgroundResource(R.drawable.selector_btn_gray);
                        btnAttention.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        changeFollowedCount(1);
                    }
                    // Clickability is restored only inside the non-null branch, after the label
                    // and count already match the new state.
                    btnAttention.setClickable(true);
                }
            }
        });
    }

    private void getDetail() {
        String url = UrlUtils.getUrl(this, R.string.url_experts_show);
        Map<String, String> params = new HashMap<>();
        params.put("expert_id", "" + getIntent().getIntExtra("expertId", -1));
        // Records the current expert id with ExpertUtils before the request goes out, whatever the
        // reply turns out to be.
        ExpertUtils.setExpertId("" + getIntent().getIntExtra("expertId", -1));
        TaskUtils.httpGet(this, url, params, new TaskUtils.Callback() {

            @Override
            public void error(int code) {

            }

            @Override
            public void finish(TaskUtils.HttpResponse response) {
                JSONObject jsonObject = (JSONObject) response.object;
                // Parses the "expert" object from the reply into mExpert, which the follow counter
                // and the click handlers read later.
                mExpert = TaskUtils.toObject("expert", jsonObject, ExpertDetail.class);
                showDetail(mExpert);
                isShowCallBtn(mExpert);
                // Reviews and the reply count are requested only after the detail arrives, because
                // both need mExpert's id or user id; both return early if parsing left it null.
                getEvaluation();         //获取评论
                getCountsReply();        //获取回复问题数
            }
        });
    }

    private void showDetail(ExpertDetail expert) {
        if (expert != null) {
            ServiceChat serviceChat = expert.getServiceChat();
            ImageLoader.getInstance().displayImage(expert.getAvatar(), avatar, options);
            name.setText(expert.getName());
            job.setText(expert.getJob());
            if (serviceChat != null) {
                // replaceAll swaps every "x" in the template, and each template has exactly one;
                // for example, a timing of "30" gives "通话时长 30分钟/".
                timing.setText("通话时长 x分钟/".replaceAll("x", serviceChat.getTiming()));
                timing1.setText("通话x分钟".replaceAll("x", serviceChat.getTiming()));
                callService1.setText("网络通话    x元/分钟".replaceAll("x", serviceChat.getFee()));
            }

            // The one-line description is hidden when it is empty and never shown again here; its
            // text is still set below.
            if (TextUtils.isEmpty(expert.getDespSingle())) {
                despSingle.setVisibility(View.GONE);
            }
            // Gender "f" shows 女 and any other non-empty value shows 男; the first address is
            // appended, so "f" with "上海" becomes "女，上海". An empty gender leaves the text that
            // initView cleared.
            if (!TextUtils.isEmpty(expert.getGender())) {
                String genderText;
                if ("f".equals(expert.getGender())) {
                    genderText = "女";
                } else {
                    genderText = "男";
                }
                if (!TextUtils.isEmpty(expert.getAddress1())) {
                    genderText = genderText + "，" + expert.getAddress1();
                }
                gender.setText(genderText);
            }

            if (expert.getBadge() != null) {
                // The badge value is a bit mask that is tested one bit at a time; for example, 5
                // (1|4) reveals the first and the third introduction labels, while 0 reveals none.
                int[] badgeBits = {1, 2, 4, 8, 16};
                for (int badge : badgeBits) {
                    if ((expert.getBadge().longValue() & badge) == badge) {
                        showBadge(badge);
                    }
                }
            }

            despSingle.setText(expert.getDespSingle());
            // Only an isCollect of "1" counts as already followed; null or any other value shows
            // the pink follow button with the plus icon.
            if ("1".equals(expert.getIsCollect())) {
                btnAttention.setText("取消关注");
                btnAttention.setBackgroundResource(R.drawable.selector_btn_gray);
                btnAttention.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else {
                btnAttention.setText("关注");
                btnAttention.setBackgroundResource(R.drawable.selector_btn_pink);
                btnAttention.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_plus), null, null, null);
            }

            // A missing follower count is shown as 0; otherwise the server string is inserted as
            // is.
            if (TextUtils.isEmpty(expert.getFollowedCount())) {
                followedCount.setText("已有0人关注");
            } else {
                followedCount.setText("已有x人关注".replaceAll("x", expert.getFollowedCount()));
            }
        }
    }

    /*
    *修改关注人数
    */
    private void changeFollowedCount(int type) {
        // Updates the cached count in mExpert and on screen together, so repeated toggles stay
        // consistent. Nothing changes when mExpert or its count is absent.
        int count;
        if (mExpert == null || TextUtils.isEmpty(mExpert.getFollowedCount())) {
            return;
        }
        // Type 1 adds one and any other type subtracts one; for example, "12" with type -1 becomes
        // "11".
        count = Integer.parseInt(mExpert.getFollowedCount());
        if (type == 1) {
            count = count + 1;
        } else {
            count = count - 1;
        }
        mExpert.setFollowedCount("" + count);
        followedCount.setText("已有x人关注".replaceAll("x", "" + count));
    }


    /*
    *处理评价
    */
    private void getEvaluation() {
        // Asks only for the first page of reviews; the full list is left to the evaluation screen
        // opened from initView.
        if (mExpert != null) {
            String url = UrlUtils.getUrl(this, R.string.url_experts_evlts);
            Map<String, String> params = new HashMap<>();
            params.put("page", "1");
            params.put("expert_id", "" + mExpert.getId());
            TaskUtils.httpGet(this, url, params, new TaskUtils.Callback() {
                @Override
                public void error(int code) {
                }

                @Override
                public void finish(TaskUtils.HttpResponse response) {
                    List<Evaluation> newList = TaskUtils.toList("evlts", (JSONObject) response.object, Evaluation.class);
                    // The average is read as a string and kept only when it is non-empty, so a
                    // missing "avg" leaves the score labels and mEvlts unchanged.
                    String avg = TaskUtils.toObject("avg", (JSONObject) response.object, String.class);
                    if (!TextUtils.isEmpty(avg)) {
                        // Rounds half-up to two places; for example, "4.666" becomes "4.67" and
                        // "5" becomes "5.00", which is also the value later passed to the call
                        // screen.
                        mEvlts = new BigDecimal(avg).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
                        mScore.setText("评分  x分".replaceAll("x", mEvlts));
                        mScore4.setText("综合评分：x分".replaceAll("x", mEvlts));
                    }
                    // An absent or empty list leaves all three review rows as the layout defines
                    // them.
                    if (newList == null || newList.isEmpty()) {
                        return;
                    } else {
                        // Each of the first three reviews fills its own row and makes it visible;
                        // with two reviews, for example, only rows one and two appear.
                        if (newList.size() > 0) {
                            Evaluation rating = newList.get(0);
                            evaluation1.setVisibility(View.VISIBLE) ;
                            score1.setText("评分：x分".replaceAll("x", rating.getValue()));
                            // A review with empty content falls back to its desp text, so each
                            // shown row has some body text when either field is set.
                            if(TextUtils.isEmpty(rating.getContent())){
                                content1.setText(rating.getDesp());
                            }else{
                                content1.setText(rating.getContent());
                            }
                        }
                        if (newList.size() > 1) {
                            Evaluation rating = newList.get(1);
                            evaluation2.setVisibility(View.VISIBLE) ;
                            score2.setText("评分：x分".replaceAll("x", rating.getValue()));
                            if(TextUtils.isEmpty(rating.getContent())){
                                content2.setText(rating.getDesp());
                            }else{
                                content2.setText(rating.getContent());
                            }
                        }
                        if (newList.size() > 2) {
                            Evaluation rating = newList.get(2);
                            evaluation3.setVisibility(View.VISIBLE) ;
                            score3.setText("评分：x分".replaceAll("x", rating.getValue()));
                            if(TextUtils.isEmpty(rating.getContent())){
                                content3.setText(rating.getDesp());
                            }else{
                                content3.setText(rating.getContent());
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * Both call-service rows are hidden whenever this runs, which happens after either load path
     * fills the page.
     */
    private void isShowCallBtn(ExpertDetail expert) {
        callServiceLine.setVisibility(View.GONE);
        callServiceLineClose.setVisibility(View.GONE);
    }

    /**
     * Looks up the number of questions answered by the expert's user account and writes the raw
     * reply value into the label, for example 7 gives "回复问题7个".
     */
    private void getCountsReply() {
        if (mExpert == null) {
            return;
        }
        String url = UrlUtils.getUrl(this, R.string.url_questions_counts_reply);
        Map<String, String> params = new HashMap<>();
        params.put("user_id", "" + mExpert.getUserId());
        TaskUtils.httpGet(this, url, params, new TaskUtils.Callback() {

            @Override
            public void error(int code) {

            }

            @Override
            public void finish(TaskUtils.HttpResponse response) {
                // A reply with no body leaves the label as it was.
                if (response != null && response.object != null)
                    tvReplyCount.setText("回复问题x个".replaceAll("x", response.object.toString()));
            }
        });
    }

    //初始化控件
    private ImageView avatar;
    private TextView name;
    private TextView timing;
    private TextView timing1;
    private TextView job;
    private TextView gender;
    private TextView despSingle;
    private TextView tvReplyCount;
    private TextView mIntroductionZhiyu;
    private TextView mIntroductionTwoLevel;
    private TextView mIntroductionCAPA;
    private TextView mIntroductionZD;
    private TextView mIntroductionHypnosis;
    private Button btnAttention;

    private LinearLayout introductionLine;

    private RelativeLayout callServiceLine;

    private RelativeLayout callServiceLineClose;

    private RelativeLayout evaluation;
    private LinearLayout evaluation1;
    private TextView score1;
    private TextView content1;
    private LinearLayout evaluation2;
    private TextView score2;
    private TextView content2;
    private LinearLayout evaluation3;
    private TextView score3;
    private TextView content3;

    private TextView followedCount;

    private TextView callService1;

    private TextView mScore;
    private TextView mScore4;

    /**
     * Binds every view, wires the navigation rows and resets badge and text views to an empty
     * state. The data loaders then reveal or fill these views.
     */
    private void initView() {
        avatar = (ImageView) findViewById(R.id.avatar);
        name = (TextView) findViewById(R.id.name);
        job = (TextView) findViewById(R.id.job);
        gender = (TextView) findViewById(R.id.gender);
        timing = (TextView) findViewById(R.id.timing);
        timing1 = (TextView) findViewById(R.id.timing1);
        tvReplyCount = (TextView) findViewById(R.id.replyCount);
        despSingle = (TextView) findViewById(R.id.despSingle);
        mIntroductionZhiyu = (TextView) findViewById(R.id.introductionZhiyu);
        mIntroductionTwoLevel = (TextView) findViewById(R.id.introductionTwoLevel);
        mIntroductionCAPA = (TextView) findViewById(R.id.introductionCAPA);
        mIntroductionZD = (TextView) findViewById(R.id.introductionZD);
        mIntroductionHypnosis = (TextView) findViewById(R.id.introductionHypnosis);
        btnAttention = (Button) findViewById(R.id.btnAttention);

        introductionLine = (LinearLayout) findViewById(R.id.introductionLine);
        introductionLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ExpertDetailActivity.this, ExpertIntroductionActivity.class);
                // mExpert is passed even when it is still null, unlike the call and review rows,
                // which open nothing until it is loaded.
                intent.putExtra("expert", mExpert);
                startActivity(intent);
            }
        });


        callServiceLine = (RelativeLayout) findViewById(R.id.callServiceLine);
        callServiceLineClose = (RelativeLayout) findViewById(R.id.callServiceLineClose);

        callServiceLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mExpert != null) {
                    Intent intent = new Intent(ExpertDetailActivity.this, ExpertCallServiceActivity.class);
                    intent.putExtra("expert", mExpert);
                    // The call screen receives both the expert and the formatted average, which is
                    // "0" if no rating has arrived yet.
                    intent.putExtra("evlts", mEvlts);
                    startActivity(intent);
                }
            }
        });


        evaluation = (RelativeLayout) findViewById(R.id.evaluation);

        evaluation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ExpertDetailActivity.this, ExpertEvaluationActivity.class);
                intent.putExtra("expert", mExpert);
                if (mExpert != null) {
                    startActivity(intent);
                }
            }
        });

        followedCount = (TextView) findViewById(R.id.followedCount);

        callService1 = (TextView) findViewById(R.id.callService1);

        mScore = (TextView) findViewById(R.id.score);
        mScore4 = (TextView) findViewById(R.id.score4);


        //评价
        evaluation1 = (LinearLayout) findViewById(R.id.evaluation1);
        score1 = (TextView) findViewById(R.id.score1);
        content1 = (TextView) findViewById(R.id.content1);
        evaluation2 = (LinearLayout) findViewById(R.id.evaluation2);
        score2 = (TextView) findViewById(R.id.score2);
        content2 = (TextView) findViewById(R.id.content2);
        evaluation3 = (LinearLayout) findViewById(R.id.evaluation3);
        score3 = (TextView) findViewById(R.id.score3);
        content3 = (TextView) findViewById(R.id.content3);

        // All five badge labels start hidden, and showBadge reveals only those whose bit is set in
        // the expert's badge mask.
        mIntroductionZhiyu.setVisibility(View.GONE);
        mIntroductionTwoLevel.setVisibility(View.GONE);
        mIntroductionCAPA.setVisibility(View.GONE);
        mIntroductionZD.setVisibility(View.GONE);
        mIntroductionHypnosis.setVisibility(View.GONE);

        // Cleared so that no placeholder text from the layout shows before data arrives or when
        // the expert has no gender or description.
        gender.setText("");
        despSingle.setText("");
    }

    /**
     * Maps each single-bit badge value to its label; values outside 1, 2, 4, 8 and 16 match no
     * case and change nothing.
     */
    private void showBadge(int badge) {
        switch (badge) {
            case 1:
                mIntroductionZhiyu.setVisibility(View.VISIBLE);
                break;
            case 2:
                mIntroductionTwoLevel.setVisibility(View.VISIBLE);
                break;
            case 4:
                mIntroductionCAPA.setVisibility(View.VISIBLE);
                break;
            case 8:
                mIntroductionZD.setVisibility(View.VISIBLE);
                break;
            case 16:
                mIntroductionHypnosis.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Set once in init and reused for every avatar load in showDetail.
     */
    private DisplayImageOptions options;

}
