package app.telmevia.zhiyu.activity.question;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.message.MessageNewReplyActivity;
import app.telmevia.zhiyu.activity.question.bean.Question;
import app.telmevia.zhiyu.activity.question.bean.QuestionStatus;
import app.telmevia.zhiyu.util.MessageUtils;
import app.telmevia.zhiyu.util.NetworkUtils;
import app.telmevia.zhiyu.util.QuestionUtils;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.ToastUtils;
import app.telmevia.zhiyu.util.UrlUtils;
import app.telmevia.zhiyu.widget.pullrefresh.PullToRefreshView;

import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionFragment extends ListFragment {

    private List<Question> list;
    private PullToRefreshView mPullToRefreshView;
    private ListView mListView;
    private View mHeader;
    private View mStickyHeader;
    private TextView mMore;
    private View mListFootLayout;
    private RelativeLayout mLoading;
    private int mPage = 1;
    private boolean isRefresh = true;
    private QuestionAdapter mListAdapter;
    public static Handler mHandler;

    private LinearLayout llTags;

    private TextView replyQuestionTip;
    private TextView newQuestionTip;
    Button btnStartTagHot, btnStartTagBest, btnStartTagEmotion, btnStartTagLaw,
            btnStartTagSex, btnStartTagEdu, btnStartTagMarriage, btnStartTagMaven, btnStartTagOther, btnStartTagSecret;
    Button btnTagHot, btnTagBest, btnTagEmotion, btnTagLaw, btnTagSex, btnTagEdu, btnTagMarriage,
            btnTagMaven, btnTagOther, btnTagSecret;


    private View tipQuestionTag;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question, container, false);

        mHeader = inflater.inflate(R.layout.header_question, null);
        mStickyHeader = view.findViewById(R.id.smallHeader);

        mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.swipeContainer);

        mListFootLayout = LayoutInflater.from(getActivity()).inflate(R.layout
                .listitem_footer_layout, null);
        mMore = (TextView) mListFootLayout.findViewById(R.id
                .listitem_footer_layout_more_textview);
        mLoading = (RelativeLayout) mListFootLayout.findViewById(R.id
                .listitem_footer_layout_loading_layout);

        // start Tag
        btnStartTagHot = (Button) mHeader.findViewById(R.id.btnTagHot);
        btnStartTagBest = (Button) mHeader.findViewById(R.id.btnTagBest);
        btnStartTagEmotion = (Button) mHeader.findViewById(R.id.btnTagEmotion);
        btnStartTagLaw = (Button) mHeader.findViewById(R.id.btnTagLaw);
        btnStartTagSex = (Button) mHeader.findViewById(R.id.btnTagSex);
        btnStartTagEdu = (Button) mHeader.findViewById(R.id.btnTagEdu);
        btnStartTagMarriage = (Button) mHeader.findViewById(R.id.btnTagMarriage);
        btnStartTagMaven = (Button) mHeader.findViewById(R.id.btnTagMaven);
        btnStartTagOther = (Button) mHeader.findViewById(R.id.btnTagOther);
        btnStartTagSecret = (Button) mHeader.findViewById(R.id.btnTagSecret);
        btnTagHot = (Button) view.findViewById(R.id.btnTagHot);
        btnTagBest = (Button) view.findViewById(R.id.btnTagBest);
        btnTagEmotion = (Button) view.findViewById(R.id.btnTagEmotion);
        btnTagLaw = (Button) view.findViewById(R.id.btnTagLaw);
        btnTagSex = (Button) view.findViewById(R.id.btnTagSex);
        btnTagEdu = (Button) view.findViewById(R.id.btnTagEdu);
        btnTagMarriage = (Button) view.findViewById(R.id.btnTagMarriage);
        btnTagMaven = (Button) view.findViewById(R.id.btnTagMaven);
        btnTagOther = (Button) view.findViewById(R.id.btnTagOther);
        btnTagSecret = (Button) view.findViewById(R.id.btnTagSecret);

        replyQuestionTip = (TextView) view.findViewById(R.id.replyQuestionTip);
        newQuestionTip = (TextView) view.findViewById(R.id.newQuestionTip);

        tipQuestionTag = getActivity().findViewById(R.id.tipQuestionTag);
        tipQuestionTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipQuestionTag.setVisibility(View.GONE);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView
                .OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                onRefresh();
            }
        });
        mPullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView
                .OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                mPage++;
                isRefresh = false;
                onRefresh();
            }
        });

        mListView = getListView();
        mListView.setAdapter(null);
        mListView.addHeaderView(mHeader);
        mListAdapter = new QuestionAdapter(getActivity());
        setListAdapter(mListAdapter);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                if (llTags != null && llTags.getVisibility() == View.VISIBLE && scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    llTags.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int
                    visibleItemCount, int totalItemCount) {

                if (mListView.getFirstVisiblePosition() > 0 && mStickyHeader
                        .getVisibility() == View.GONE) {
                    Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim
                            .fade_in);
                    fadeIn.setDuration(200);
                    mStickyHeader.setAnimation(fadeIn);
                    fadeIn.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mStickyHeader.setVisibility(View.VISIBLE);
                } else if (mListView.getFirstVisiblePosition() == 0 && mStickyHeader
                        .getVisibility()
                        == View.VISIBLE) {
                    mStickyHeader.setVisibility(View.GONE);
                }

            }
        });

        mListView.addFooterView(mListFootLayout);
        mMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPage++;
                mMore.setVisibility(View.GONE);
                mLoading.setVisibility(View.VISIBLE);
                isRefresh = false;
                onRefresh();
            }
        });

        /**
         * tag search
         */

        View.OnClickListener tagSearchListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Button btn = (Button) v;

                String tag = btn.getText().toString();

                Intent intent = new Intent(getActivity(), QuestionSearchActivity.class);

                if (tag.equals(getString(R.string.tag_best))) {
                    intent.putExtra("intentQuestionTag", tag);
                    intent.putExtra("intentQuestionType", 2);
                } else {
                    intent.putExtra("intentQuestionTag", tag);
                }

                startActivity(intent);
            }
        };
        for (Button btn : new Button[]{btnStartTagHot, btnStartTagBest, btnStartTagEmotion, btnStartTagLaw,
                btnStartTagSex, btnStartTagEdu, btnStartTagMarriage, btnStartTagMaven, btnStartTagOther, btnStartTagSecret,
                btnTagHot, btnTagBest, btnTagEmotion, btnTagLaw, btnTagSex, btnTagEdu, btnTagMarriage,
                btnTagMaven, btnTagOther, btnTagSecret}) {
            btn.setOnClickListener(tagSearchListener);
        }

        mMore.setVisibility(View.GONE);
        mLoading.setVisibility(View.VISIBLE);


        replyQuestionTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replyQuestionTip.setVisibility(View.GONE);

                Intent intent = new Intent(getActivity(), MessageNewReplyActivity.class);

                getActivity().startActivity(intent);

                NotificationManager notificationManager =
                        (NotificationManager) getActivity().getSystemService(Context
                                .NOTIFICATION_SERVICE);

                notificationManager.cancelAll();
            }
        });

        newQuestionTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newQuestionTip.setVisibility(View.GONE);

                Intent intent = new Intent(getActivity(), QuestionSearchActivity.class);

                intent.putExtra("intentQuestionTag", "等你答");

                getActivity().startActivity(intent);
            }
        });


        onRefresh();

        initHandler();

        showMessages(MessageUtils.getMessage("MSG_400"));

        getWaitUAnswerMsg();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Question question = (Question) l.getAdapter().getItem(position);
        if (question != null) {
            mListAdapter.stopPlaying();
            Intent intent = new Intent(getActivity(), AnswerActivity.class);
            intent.putExtra("intentQuestionId", question.getId());
            startActivity(intent);
        }
    }

    public void refreshAll() {
        isRefresh = true;
        if (mListAdapter != null) {
            mListAdapter.clear();
            onRefresh();
            mListAdapter.notifyDataSetChanged();
        }
    }

    public void onRefresh() {
        mPage = isRefresh ? 1 : mPage;
        if (NetworkUtils.isAvailable(getActivity())) {
            String url = UrlUtils.getUrl(getActivity(), R.string.url_questions_list);
            Map<String, String> params = new HashMap<String, String>();
            params.put("page", mPage + "");
            TaskUtils.httpGet(getActivity(), url, params, new TaskUtils.Callback() {
                @Override
                public void error(int status) {
                    // A failed next page is asked for again by the next pull or tap on more.
                    if (!isRefresh) {
                        mPage--;
                        mMore.setVisibility(View.VISIBLE);
                    }
                    isRefresh = true;
                    mLoading.setVisibility(View.GONE);
                    mPullToRefreshView.onHeaderRefreshComplete();
                    mPullToRefreshView.onFooterRefreshComplete();
                }

                @Override
                public void finish(TaskUtils.HttpResponse res) {
                    list = TaskUtils.toList("questions", (JSONObject) res.object, Question.class);
                    if (mPage == 1) {
                        QuestionUtils.saveQuestions(list);
                        mListAdapter.clearRhesis();
                    }
                    if (isRefresh) {
                        mListAdapter.clear();
                    } else {
                        mMore.setVisibility(View.VISIBLE);
                        mLoading.setVisibility(View.GONE);
                    }
                    mListAdapter.addAll(list);
                    mListAdapter.notifyDataSetChanged();
                    mPullToRefreshView.onHeaderRefreshComplete();
                    mPullToRefreshView.onFooterRefreshComplete();
                    isRefresh = true;
                    mLoading.setVisibility(View.GONE);

                    if (list.isEmpty()) {
                        mMore.setVisibility(View.GONE);
                    } else {
                        mMore.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            if (mPage == 1) {
                list = QuestionUtils.getQuestions();
                if (isRefresh) {
                    mListAdapter.clear();
                } else {
                    mMore.setVisibility(View.VISIBLE);
                    mLoading.setVisibility(View.GONE);
                }
                mListAdapter.addAll(list);
                mListAdapter.notifyDataSetChanged();
                mPullToRefreshView.onHeaderRefreshComplete();
                mPullToRefreshView.onFooterRefreshComplete();
                isRefresh = true;
                mLoading.setVisibility(View.GONE);

                if (list.isEmpty()) {
                    mMore.setVisibility(View.GONE);
                } else {
                    mMore.setVisibility(View.VISIBLE);
                }

            } else {
                mPage--;
                isRefresh = true;
                mLoading.setVisibility(View.GONE);
                mMore.setVisibility(View.VISIBLE);
                mPullToRefreshView.onFooterRefreshComplete();
                ToastUtils.showLong(getActivity(), R.string.network_warning);
            }
        }

    }

    private void initHandler() {

        mHandler = new Handler() {

            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // 未读数量
                    case 1:
                        app.telmevia.zhiyu.activity.message.bean.Message message =
                                (app.telmevia.zhiyu.activity.message.bean.Message) msg.obj;
                        showMessages(message);
                        break;

                    case 2:
                        replyQuestionTip.setVisibility(View.GONE);
                        break;
                }
            }
        };

    }

    private void showMessages(app.telmevia.zhiyu.activity.message.bean.Message message) {
        if (message != null) {
            int count = Integer.parseInt(message.getCount());
            if (count > 0) {
                replyQuestionTip.setVisibility(View.VISIBLE);
            } else {
                replyQuestionTip.setVisibility(View.GONE);
            }

            String tip = getString(R.string.tip_question_reply);
            tip = tip.replaceAll("%s", message.getCount());

            Spannable spannable = new SpannableStringBuilder(tip);
            ForegroundColorSpan redSpan = new ForegroundColorSpan(0xFFFFFC00);
            spannable.setSpan(redSpan, 1, message.getCount().length() + 1, Spannable
                    .SPAN_INCLUSIVE_INCLUSIVE);

            replyQuestionTip.setText(spannable);
        }
    }


    public void getWaitUAnswerMsg() {
        String url = UrlUtils.getUrl(getActivity(), R.string.url_questions_status);
        Map<String, String> params = new HashMap<String, String>();
        params.put("answer_count", "0");
        TaskUtils.httpGet(getActivity(), url, params, new TaskUtils.Callback() {
            @Override
            public void error(int status) {

            }

            @Override
            public void finish(TaskUtils.HttpResponse res) {
                QuestionStatus questionStatus = TaskUtils.toObject("status", (JSONObject) res.object,
                        QuestionStatus.class);
                if (questionStatus != null) {
                    int count = Integer.parseInt(questionStatus.getAnswerCount());

                    if (count > 0) {
                        newQuestionTip.setVisibility(View.VISIBLE);
                    } else {
                        newQuestionTip.setVisibility(View.GONE);
                    }

                    String tip = getString(R.string.tip_question_wait_u_answer);
                    tip = tip.replaceAll("%s", questionStatus.getAnswerCount());

                    Spannable spannable = new SpannableStringBuilder(tip);
                    ForegroundColorSpan redSpan = new ForegroundColorSpan(0xFFFFFC00);
                    spannable.setSpan(redSpan, 1, questionStatus.getAnswerCount().length() + 1, Spannable
                            .SPAN_INCLUSIVE_INCLUSIVE);

                    newQuestionTip.setText(spannable);
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("QuestionScreen");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("QuestionScreen");
    }

}
