/*
 * Builds the personal profile screen: onCreateView caches the views, hides the expert-only parts
 * and wires click listeners that open other screens. Each onResume fires a batch of independent
 * HTTP GETs through TaskUtils, and each callback writes its result into the views it owns. Every
 * error callback is empty, so a failed request leaves the earlier text in place. getExpertInfo
 * chooses between the approved-expert layout and an apply button, and for level "2" experts it
 * chains to getExpertAccountInfo. The fields mExpertId and mIncome carry values from those network
 * callbacks to click listeners that run later.
 */
package app.telmevia.zhiyu.activity.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseFragment;
import app.telmevia.zhiyu.activity.expert.AttentionExpertActivity;
import app.telmevia.zhiyu.activity.expert.ExpertApplyActivity;
import app.telmevia.zhiyu.activity.expert.ExpertDetailActivity;
import app.telmevia.zhiyu.activity.expert.ExpertEditActivity;
import app.telmevia.zhiyu.activity.expert.ExpertSettingActivity;
import app.telmevia.zhiyu.activity.expert.bean.ExpertDetail;
import app.telmevia.zhiyu.activity.me.bean.AccountInfo;
import app.telmevia.zhiyu.activity.me.bean.User;
import app.telmevia.zhiyu.activity.question.QuestionSearchActivity;
import app.telmevia.zhiyu.util.CurrencyUtils;
import app.telmevia.zhiyu.util.ExpertUtils;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.UrlUtils;

import com.alibaba.fastjson.JSONObject;

/**
 * Network callbacks and click listeners share state only through fields, so a listener reads
 * whatever the most recent response stored.
 */
public class MeFragment extends BaseFragment {
    private TextView mUsername;
    private ImageView mAvatar;
    private TextView mQuestionCount;
    private TextView mCollectCount;
    private TextView mReplyCount;
    private TextView mGoodCount;
    private TextView mGoodFromMeCount;
    private TextView mAttentionCount;
    private LinearLayout expertLine;
    private Button btnExpertDetail;
    /**
     * Stays 0 until getExpertInfo sees an approved expert, so goExpertDetail and the onCreateView
     * setting listener send 0 before that happens.
     */
    private int mExpertId;
    private LinearLayout mExpertData;
    private LinearLayout mIncomeLinearLayout;
    private LinearLayout mExpertSettingLinearLayout;
    /**
     * Set only by getExpertAccountInfo, which runs only for level "2" experts; otherwise the
     * income screen receives formatCurrency(0).
     */
    private float mIncome;
    private TextView mExpertIncome;
    private TextView mNoPass;
    private Button btnLeft;
    private TextView tvMiddle;
    private Button btnRight;
    private TextView tvMoney;
    /**
     * Passed to startActivityForResult in applyExpert and matched again in onActivityResult.
     */
    public static final int REQUEST_APPLY_EXPERT = 1;
    private TextView tvUsernameNoExpert;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_me, container, false);

        mUsername = (TextView) view.findViewById(R.id.tvUsername);
        tvUsernameNoExpert = (TextView) view.findViewById(R.id.tvUsernameNoExpert);
        mAvatar = (ImageView) view.findViewById(R.id.avatar);
        mQuestionCount = (TextView) view.findViewById(R.id.questionCount);
        mCollectCount = (TextView) view.findViewById(R.id.collectCount);
        mReplyCount = (TextView) view.findViewById(R.id.replyCount);
        mGoodCount = (TextView) view.findViewById(R.id.goodCount);
        mGoodFromMeCount = (TextView) view.findViewById(R.id.goodFromMeCount);
        mAttentionCount = (TextView) view.findViewById(R.id.attentionCount);
        btnExpertDetail = (Button) view.findViewById(R.id.btnExpertDetail);
        mNoPass = (TextView) view.findViewById(R.id.noPass);
        mExpertIncome = (TextView) view.findViewById(R.id.expertIncome);
        mExpertData = (LinearLayout) view.findViewById(R.id.expertData);
        mIncomeLinearLayout = (LinearLayout) view.findViewById(R.id.income);
        mExpertSettingLinearLayout = (LinearLayout) view.findViewById(R.id.expertSetting);
        tvMoney = (TextView)view.findViewById(R.id.money);

        // Initial state assumes a non-expert; getExpertInfo() reveals the expert views only after the
        // server confirms approval.
        expertLine = (LinearLayout) view.findViewById(R.id.expertLine);
        expertLine.setVisibility(View.GONE);
        mUsername.setVisibility(View.GONE);
        tvUsernameNoExpert.setVisibility(View.VISIBLE);
        btnExpertDetail.setVisibility(View.GONE);
        mNoPass.setVisibility(View.GONE);
        mExpertData.setVisibility(View.GONE);

        btnLeft = (Button) view.findViewById(R.id.btnLeft);
        tvMiddle = (TextView) view.findViewById(R.id.tvMiddle);
        btnRight = (Button) view.findViewById(R.id.btnRight);
        // One listener serves three rows and maps the clicked id to a search type and a title tag;
        // for example, clicking llAnswer sends type 4 with the replied tag, and llIssue sends type
        // 2.
        View.OnClickListener questionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These defaults (type 3 with the collected tag) cover llCollect without any
                // assignment, and also any id not listed in the switch.
                int type = 3;
                //问题展示标题
                String tag = "我收藏的";
                switch (v.getId()) {
                    case R.id.llIssue:
                        type = 2;
                        tag = "我发布的";
                        break;
                    case R.id.llCollect:
                        break;
                    case R.id.llAnswer:
                        type = 4;
                        tag = "我回复的";
                        break;
                }
                Intent intent = new Intent(getActivity(), QuestionSearchActivity.class);
                intent.putExtra("intentQuestionTag", tag);
                intent.putExtra("questionSearchType", type);
                getActivity().startActivity(intent);

            }
        };
        view.findViewById(R.id.llIssue).setOnClickListener(questionListener);
        view.findViewById(R.id.llCollect).setOnClickListener(questionListener);
        view.findViewById(R.id.llAnswer).setOnClickListener(questionListener);
        view.findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.llGood).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GoodToMeActivity.class);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.llGoodFromMe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GoodToMeActivity.class);
                // This extra is the only difference from the llGood launch, which opens the same
                // GoodToMeActivity without it.
                intent.putExtra("gooded", "gooded");
                startActivity(intent);
            }
        });
        view.findViewById(R.id.attention).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AttentionExpertActivity.class);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.wealth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WealthActivity.class);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                startActivity(intent);
            }
        });
        btnLeft.setVisibility(View.GONE);
        // Sets up the shared title bar: the back button is hidden and the title is fixed text.
        tvMiddle.setText("我");
        btnRight.setText("顾问申请");
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpertEditActivity.class);
                getActivity().startActivity(intent);
            }
        });
        btnRight.setVisibility(View.GONE);

        // 我的收益
        mIncomeLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), IncomeActivity.class);
                // The amount is formatted when the click happens, so it reflects the latest
                // mIncome written by getExpertAccountInfo.
                intent.putExtra("income", CurrencyUtils.formatCurrency(mIncome));
                startActivity(intent);
            }
        });
        // 顾问设置
        mExpertSettingLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpertSettingActivity.class);
                // This first listener sends only the id; for approved experts, getExpertInfo
                // replaces it with one that also sends the level.
                intent.putExtra("expertId", mExpertId);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen, so all counts, names and balances are fetched
        // again. Each call checks isAdded itself and returns at once; the responses may land in
        // any order because each one updates its own views.
        getExpertInfo();
        getCountsQuestion();
        getCountsCollects();
        getCountsReply();
        getCountsGood();
        getCountsGoodeds();
        attentionExpertCount();
        getUserInfo();
        getAccountInfo();
    }

    private void getCountsQuestion() {
        // getActivity() returns null once the fragment is detached, and both UrlUtils and
        // TaskUtils need it as a context, so the request is skipped.
        if (!isAdded()) {
            return;
        }
        String url = UrlUtils.getUrl(getActivity(), R.string.url_questions_counts_question);
        TaskUtils.httpGet(getActivity(), url, new TaskUtils.Callback() {
            @Override
            public void finish(TaskUtils.HttpResponse httpResponse) {
                // The payload's toString goes straight into the label; a numeric payload of 12,
                // for example, shows "12".
                if (httpResponse != null && httpResponse.object != null) {
                    mQuestionCount.setText(httpResponse.object.toString());
                }
            }

            // Failures are ignored, and the label keeps its previous text or the layout default.
            @Override
            public void error(int errCode) {
            }
        });
    }

    private void getCountsCollects() {
        if (!isAdded()) {
            return;
        }
        String url = UrlUtils.getUrl(getActivity(), R.string.url_questions_counts_collects);
        TaskUtils.httpGet(getActivity(), url, new TaskUtils.Callback() {
            @Override
            public void finish(TaskUtils.HttpResponse httpResponse) {
                if (httpResponse != null && httpResponse.object != null) {
                    mCollectCount.setText(httpResponse.object.toString());
                }
            }

            @Override
            public void error(int errCode) {
            }
        });
    }

    private void getCountsReply() {
        if (!isAdded()) {
            return;
        }
        String url = UrlUtils.getUrl(getActivity(), R.string.url_questions_counts_reply);
        TaskUtils.httpGet(getActivity(), url, new TaskUtils.Callback() {
            @Override
            public void finish(TaskUtils.HttpResponse httpResponse) {
                if (httpResponse != null && httpResponse.object != null) {
                    mReplyCount.setText(httpResponse.object.toString());
                }
            }

            @Override
            public void error(int errCode) {
            }
        });
    }

    private void getCountsGood() {
        if (!isAdded()) {
            return;
        }
        String url = UrlUtils.getUrl(getActivity(), R.string.url_counts_good);
        TaskUtils.httpGet(getActivity(), url, new TaskUtils.Callback() {
            @Override
            public void finish(TaskUtils.HttpResponse httpResponse) {
                if (httpResponse != null && httpResponse.object != null) {
                    mGoodCount.setText(httpResponse.object.toString());
                }
            }

            @Override
            public void error(int errCode) {
            }
        });
    }

    private void getCountsGoodeds() {
        if (!isAdded()) {
            return;
        }
        String url = UrlUtils.getUrl(getActivity(), R.string.url_counts_gooded);
        TaskUtils.httpGet(getActivity(), url, new TaskUtils.Callback() {
            @Override
            public void finish(TaskUtils.HttpResponse httpResponse) {
                if (httpResponse != null && httpResponse.object != null) {
                    mGoodFromMeCount.setText(httpResponse.object.toString());
                }
            }

            @Override
            public void error(int errCode) {
            }
        });
    }

    private void getUserInfo() {
        if (!isAdded()) {
            return;
        }
        String url = UrlUtils.getUrl(getActivity(), R.string.url_me_user_info);
        TaskUtils.httpGet(getActivity(), url, new TaskUtils.Callback() {
            @Override
            public void finish(TaskUtils.HttpResponse httpResponse) {
                // The payload is cast to JSONObject and mapped to User. Both name labels get the
                // value because which one is visible depends on the expert state set by
                // getExpertInfo.
                User user = TaskUtils.toObject((JSONObject) httpResponse.object, User.class);
                if (user != null) {
                    mUsername.setText(user.getUsername());
                    tvUsernameNoExpert.setText(user.getUsername());
                }

            }

            @Override
            public void error(int errCode) {
            }
        });
    }


    private void getExpertInfo() {
        // Only an expert whose approve value is "2" gets the expert UI; "1" and "-1" fall through,
        // and so does a non-200 code, leaving the hidden defaults set in onCreateView. A reply
        // with no expert name turns the button into the apply entry. The nested null checks repeat
        // the outer one and never change the outcome.
        if (!isAdded()) {
            return;
        }
        String url = UrlUtils.getUrl(getActivity(), R.string.url_experts_me);
        TaskUtils.httpGet(getActivity(), url, new TaskUtils.Callback() {
            @Override
            public void finish(TaskUtils.HttpResponse httpResponse) {
                JSONObject jsonObject = (JSONObject) httpResponse.object;
                if (jsonObject != null && httpResponse.code == 200) {
                    // The expert is read from the "expert" field of the payload; a reply without a
                    // name takes the else branch below.
                    final ExpertDetail expert = TaskUtils.toObject("expert", jsonObject, ExpertDetail.class);
                    if (expert != null && expert.getName() != null) {
                        if (expert == null || !"1".equals(expert.getApprove())) {  // 认证中不显示顾问模块
                            if (expert == null || !"-1".equals(expert.getApprove())) {
                                if (expert != null && "2".equals(expert.getApprove())) {
                                    // Approved expert: show the expert line and button, swap the
                                    // plain name label for the expert one, and keep the id for
                                    // goExpertDetail.
                                    expertLine.setVisibility(View.VISIBLE);
                                    btnExpertDetail.setVisibility(View.VISIBLE);
                                    mUsername.setVisibility(View.VISIBLE);
                                    tvUsernameNoExpert.setVisibility(View.GONE);
                                    mExpertId = expert.getId();
                                    // For any other level, the income request is skipped, so
                                    // mIncome and the income label keep their earlier values.
                                    if ("2".equals(expert.getLevel())) {
                                        getExpertAccountInfo();
                                    }
                                    btnExpertDetail.setText("我的顾问主页");
                                    // The listener is replaced on each resume, and the button text
                                    // is reset in case an earlier apply flow changed it.
                                    btnExpertDetail.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            goExpertDetail();
                                        }
                                    });
                                    mExpertData.setVisibility(View.VISIBLE);
                                    // The anonymous class captures the final expert from this
                                    // response, so the id and level sent are those of the latest
                                    // reply, not of mExpertId.
                                    mExpertSettingLinearLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(getActivity(), ExpertSettingActivity.class);
                                            intent.putExtra("expertId", expert.getId());
                                            intent.putExtra("level", expert.getLevel());
                                            startActivity(intent);
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        // Not an expert: the button becomes the entry to apply.
                        btnExpertDetail.setVisibility(View.VISIBLE);
                        // The button was made visible just above; applyExpert only changes its
                        // text and click target.
                        applyExpert();
                    }
                }
            }

            @Override
            public void error(int errCode) {
            }
        });
    }

    /**
     * Feeds both the expert income label and mIncome, which the income listener from onCreateView
     * later passes on.
     */
    public void getExpertAccountInfo() {
        if (!isAdded()) {
            return;
        }
        String url = UrlUtils.getUrl(getActivity(), R.string.url_vaccounts_expert);
        TaskUtils.httpGet(getActivity(), url, new TaskUtils.Callback() {
            @Override
            public void finish(TaskUtils.HttpResponse httpResponse) {
                AccountInfo accountInfo = TaskUtils.toObject((JSONObject) httpResponse.object, AccountInfo.class);
                // getMoney returns a reference that is compared to null and then assigned to a
                // float, so this check prevents a NullPointerException during unboxing.
                if (accountInfo != null && accountInfo.getMoney() != null) {
                    mIncome = accountInfo.getMoney();
                    mExpertIncome.setText(CurrencyUtils.formatCurrency(mIncome));
                }
            }

            @Override
            public void error(int errCode) {
            }
        });
    }

    /**
     * Started for a result so that onActivityResult can switch the button into its pending-review
     * state when the apply screen returns.
     */
    private void applyExpert() {
        btnExpertDetail.setText("申请成为顾问");
        btnExpertDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExpertApplyActivity.class);
                startActivityForResult(intent, REQUEST_APPLY_EXPERT);
            }
        });
    }

    /**
     * The id is handed on twice: as an intent extra and as a string in ExpertUtils ("" + 42 gives
     * "42").
     */
    public void goExpertDetail() {
        Intent intent = new Intent(getActivity(), ExpertDetailActivity.class);
        intent.putExtra("expertId", mExpertId);
        ExpertUtils.setExpertId("" + mExpertId);
        getActivity().startActivity(intent);
    }

    private void attentionExpertCount() {
        if (!isAdded()) {
            return;
        }
        String url = UrlUtils.getUrl(getActivity(), R.string.url_counts_expert);
        TaskUtils.httpGet(getActivity(), url, new TaskUtils.Callback() {
            @Override
            public void finish(TaskUtils.HttpResponse httpResponse) {
                if (httpResponse != null && httpResponse.object != null) {
                    mAttentionCount.setText(httpResponse.object.toString());
                }
            }

            @Override
            public void error(int errCode) {
            }
        });
    }

    /**
     * Shows the balance with a "元" suffix; if the mapping gives null or no money value, the label
     * falls back to "0.00元".
     */
    private void getAccountInfo() {
        if (!isAdded()) {
            return;
        }
        String url = UrlUtils.getUrl(getActivity(), R.string.url_vaccounts_show);
        TaskUtils.httpGet(getActivity(), url, new TaskUtils.Callback() {
            @Override
            public void finish(TaskUtils.HttpResponse httpResponse) {
                AccountInfo accountInfo = TaskUtils.toObject((JSONObject) httpResponse.object, AccountInfo.class);
                // The formatted amount gets the suffix appended; formatCurrency decides the
                // digits, so the output is its result followed by "元".
                if (accountInfo != null && accountInfo.getMoney() != null ) {
                    tvMoney.setText(CurrencyUtils.formatCurrency(accountInfo.getMoney()) + "元");
                } else {
                    tvMoney.setText("0.00元");
                }

            }

            @Override
            public void error(int errCode) {
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is compared with 200, not Activity.RESULT_OK (-1), so only a screen that
        // returns 200 triggers the pending state. onResume runs afterwards and calls getExpertInfo
        // again; a reply with approve "1" leaves the button alone, but a reply without a name
        // resets it through applyExpert.
        if (requestCode == REQUEST_APPLY_EXPERT && resultCode == 200) {
            btnExpertDetail.setText("资料正在审核中...");
            btnExpertDetail.setClickable(false);
            btnExpertDetail.setBackgroundResource(R.drawable.bg_gray);
            mNoPass.setVisibility(View.GONE);
        }
    }
}
