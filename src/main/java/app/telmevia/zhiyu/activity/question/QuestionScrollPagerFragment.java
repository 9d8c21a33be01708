/*
 * Shows a tabbed feed of questions, with one swipeable list for each entry of the tags string
 * array, and fetches each list page by page from the questions-list URL. onCreateView builds every
 * list view up front and hands them to a ViewPager. onActivityCreated then loads the first tab.
 * Every tab switch, pull-down or near-bottom scroll goes through refresh, which reads the shared
 * mTag, mPage and mPageCount fields to build the request. Page 1 replaces a list's contents and
 * later pages append to it. Two tip bars above the pager show counts of replies and of questions
 * waiting for an answer, filled from a stored message, a status request and messages posted to the
 * static mHandler.
 */
package app.telmevia.zhiyu.activity.question;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.MainActivity;
import app.telmevia.zhiyu.activity.message.MessageNewReplyActivity;
import app.telmevia.zhiyu.activity.message.bean.Message;
import app.telmevia.zhiyu.activity.question.bean.Question;
import app.telmevia.zhiyu.activity.question.bean.QuestionStatus;
import app.telmevia.zhiyu.util.MessageUtils;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.UrlUtils;
import app.telmevia.zhiyu.util.UserUtils;
import app.telmevia.zhiyu.widget.ExtendScrollView;
import app.telmevia.zhiyu.widget.TagIndicator;
import app.telmevia.zhiyu.widget.pullrefresh.PullToRefreshView;

import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionScrollPagerFragment extends Fragment {

    private TagIndicator mTagIndicator;
    private ViewPager mViewPager;

    /**
     * Tab labels from the tags array; index i matches list layout i in mViewList and pager page i.
     */
    private String[] mTags;

    /**
     * Static so other classes can post to it; initHandler creates it on each view creation, with
     * what 1 carrying a Message to show and what 2 clearing the reply tip.
     */
    public static Handler mHandler;
    private TextView mReplyQuestionTip;
    private TextView mNewQuestionTip;

    /**
     * One inflated list layout per tag, built once in onCreateView and reused by the pager rather
     * than inflated again for each page.
     */
    private List<View> mViewList = new ArrayList<>();

    /**
     * Tag sent with the next request; the pager or the indicator sets it before refresh reads it.
     */
    private String mTag;
    /**
     * One page counter shared by all tabs: tab changes and pull-down reset it to 1, loadNextPage
     * raises it, and a failed request lowers it again.
     */
    private int mPage;
    private RelativeLayout mBigHeader;
    private ExtendScrollView mScrollView;
    /**
     * Index of the list most recently passed to refresh; pull-down and next-page loads reuse it.
     */
    private int mLastPosition = 0;
    /**
     * Starts false, so the first refresh does not itself show the loading view; pull-down sets it
     * false so only the header shows progress, and every response sets it true again.
     */
    private boolean showLoading;
    /**
     * Items requested per page; it also sets the point at which the scroll listener asks for the
     * next page.
     */
    private int mPageCount = 40;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mTags = getResources().getStringArray(R.array.tags);

        View view = inflater.inflate(R.layout.fragment_question, container, false);

        mBigHeader = (RelativeLayout) view.findViewById(R.id.bigHeader);

        mScrollView = (ExtendScrollView) view.findViewById(R.id.questionScrollView);
        // The scroll view's tag holds a Boolean that the scroll listener below keeps in step with
        // the scroll offset; it starts true.
        mScrollView.setTag(true);

        // Each tag gets its own list, adapter and listeners, all built before the pager exists so
        // refresh can look them up by index.
        for (int i = 0; i < mTags.length; i++) {
            View listLayout = inflater.inflate(R.layout.layout_question_list, null);

            final ListView listView = (ListView) listLayout.findViewById(R.id.questionList);
            listView.setAdapter(new QuestionAdapter(getActivity()));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Because of the null check, a position without a question opens nothing; a
                    // real question opens AnswerActivity with its id.
                    Question question = (Question) parent.getAdapter().getItem(position);

                    if (question != null) {
                        Intent intent = new Intent(getActivity(), AnswerActivity.class);
                        intent.putExtra("intentQuestionId", question.getId());
                        startActivity(intent);
                    }
                }
            });

            final PullToRefreshView pullToRefreshView = (PullToRefreshView) listLayout.findViewById(R.id.swipeContainer);
            pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
                @Override
                public void onHeaderRefresh(PullToRefreshView view) {
                    // This reload restarts from page 1 on the current tab, and the list's own
                    // loading view is suppressed.
                    showLoading = false;
                    mPage = 1;
                    refresh(mLastPosition);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                private int lastItemIndex;
                private int doLoad;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    // With 40 per page, doLoad is 35 on page 1 and 75 on page 2, so the next page
                    // is asked for five items before the loaded count is reached.
                    doLoad = mPageCount * mPage - 5;
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastItemIndex >= doLoad) {
                        // 当不滚动时
                        // 判断滚动到底部
                        loadNextPage();
                        return;
                    }

                    if (UserUtils.KEY_USER_SORT_ASC.equals(UserUtils.getSort())
                            && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                            && lastItemIndex - ((QuestionAdapter) listView.getAdapter()).getList().size() == 0) {
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // For firstVisibleItem 30 and 8 visible items this gives 36, which meets the
                    // page-1 threshold of 35 once scrolling stops.
                    lastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
                }

            });

            mViewList.add(listLayout);
        }

        mTagIndicator = (TagIndicator) view.findViewById(R.id.indicator);
        mTagIndicator.init(mTags);
        //获取屏幕除状态栏和标题栏高度之外的高度（即内容高度）
        Rect frame= new Rect();
        // The window's visible display frame gives the bottom edge of the area not covered by
        // system bars.
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
        ViewGroup.LayoutParams layoutParams = mViewPager.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The pager height is that bottom edge less a fixed 350 pixels; a frame.bottom of 1920
        // gives 1570.
        layoutParams.height = frame.bottom - 350;
        mViewPager.setLayoutParams(layoutParams);
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mTags.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(final ViewGroup container, final int position) {
                // Pages are the prebuilt layouts, so destroyItem only detaches them and their
                // lists keep their items; each reattach shows the loading view again.
                View view = mViewList.get(position);
                view.findViewById(R.id.questionLoading).setVisibility(View.VISIBLE);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(mViewList.get(position));
            }
        });

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mTag = mTags[position];
                mTagIndicator.setCurrentItem(position);
                // A tab switch starts the new tab from page 1, which makes refresh clear its list
                // before loading.
                mPage = 1;
                refresh(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mTagIndicator.setOnChangeTagListener(new TagIndicator.OnChangeTagListener() {
            @Override
            public void changeTag(int position, String tag) {
                mTag = tag;
                mTagIndicator.setCurrentItem(position);
                // ViewPager calls onPageSelected only when the page actually changes, and that
                // listener does the refresh, so picking the tab already shown triggers no reload.
                mViewPager.setCurrentItem(position);
                Log.v("==== QuestionScrollPagerFragment click", "changeTag");
                mPage = 1;
                mScrollView.setTag(false);
            }
        });

        mScrollView.setOnScrollListener(new ExtendScrollView.OnScrollListener() {
            @Override
            public void onScroll(int scrollY) {
                System.out.println("====" + scrollY);
                // Offsets of 450 or more set the tag false and smaller ones set it true, so the
                // tag records whether the view is within 450 pixels of its top.
                if (scrollY >= 450) {
                    mScrollView.setTag(false);
                } else {
                    mScrollView.setTag(true);
                }
            }
        });

        mReplyQuestionTip = (TextView) view.findViewById(R.id.replyQuestionTip);
        mNewQuestionTip = (TextView) view.findViewById(R.id.newQuestionTip);

        mReplyQuestionTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reply tip is hidden and MainActivity is told to clear its notice before the
                // reply screen opens; all of this app's shown notifications are then cancelled.
                clearNotice();

                Intent intent = new Intent(getActivity(), MessageNewReplyActivity.class);
                getActivity().startActivity(intent);
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            }
        });

        mNewQuestionTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tip hides on click and opens the question search screen with the
                // intentQuestionTag extra.
                mNewQuestionTip.setVisibility(View.GONE);
                Intent intent = new Intent(getActivity(), QuestionSearchActivity.class);
                intent.putExtra("intentQuestionTag","新问题");
                getActivity().startActivity(intent);
            }
        });

        // initHandler runs before anything is shown so mHandler is ready. showMessages then shows
        // the stored reply count for the MSG_400 key, and getWaitUAnswerMsg asks the server for
        // the waiting-question count.
        initHandler();
        showMessages(MessageUtils.getMessage("MSG_400"));

        getWaitUAnswerMsg();

        mBigHeader.setVisibility(View.VISIBLE);
        mScrollView.setTag(true);
        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreateView has already built mViewList, which refresh indexes, so tab 0 can be loaded
        // here.
        mTagIndicator.setCurrentItem(0);
        mTag = mTags[0];
        mPage = 1;
        refresh(0);
    }

    public void refresh(int position) {
        // Recorded first, so that pull-down and next-page loads target the list this call serves.
        mLastPosition = position;
        final View view = mViewList.get(position);
        final ListView listView = (ListView) view.findViewById(R.id.questionList);

        final View loading = view.findViewById(R.id.questionLoading);

        // The adapter is cast and used before the null checks below, so each question list must
        // already have a QuestionAdapter set before refresh runs. Only page 1 clears it; later
        // pages append.
        QuestionAdapter adapter = (QuestionAdapter) listView.getAdapter();
        if (adapter.getCount() > 0 && mPage == 1) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        if (showLoading) {
            loading.setVisibility(View.VISIBLE);
        }

        String url = UrlUtils.getUrl(getActivity(), R.string.url_questions_list);
        Map<String, String> params = new HashMap<>();
        params.put("tag", mTag);
        params.put("page", "" + mPage);
        params.put("count", "" + mPageCount);

        // For the 热门 tag the request drops the tag parameter and sends answer_count +20 instead.
        if ("热门".equals(mTag)) {
            params.put("answer_count", "+20");
            params.remove("tag");
        }

        // For 最新 the tag is sent empty and setShowRhesis(true) is called on the adapter; every
        // other tag calls setShowRhesis(false).
        if ("最新".equals(mTag)) {
            params.put("tag", "");
            if (adapter != null) {
                adapter.setShowRhesis(true);
            }
        } else {
            if (adapter != null) {
                adapter.setShowRhesis(false);
            }
        }

        // The callbacks use the view and list captured for this position, so a reply lands in the
        // list it was requested for even after a tab switch; only mPage is shared.
        TaskUtils.httpGet(getActivity(), url, params, new TaskUtils.Callback() {

            @Override
            public void error(int statusCode) {
                loading.setVisibility(View.GONE);
                showLoading = true;
                // A failed next page is asked for again by the next scroll.
                if (mPage > 1) {
                    mPage--;
                }
                ((PullToRefreshView) view.findViewById(R.id.swipeContainer)).onHeaderRefreshComplete();
            }

            @Override
            public void finish(TaskUtils.HttpResponse response) {
                // The response's questions array is parsed into Question objects and appended; on
                // page 1 the list was emptied above, so this fills it anew.
                List<Question> questionList = TaskUtils.toList("questions", (JSONObject) response.object,
                        Question.class);
                QuestionAdapter questionAdapter = (QuestionAdapter) listView.getAdapter();
                if (questionAdapter != null) {
                    questionAdapter.addAll(questionList);
                    questionAdapter.notifyDataSetChanged();
                }

                loading.setVisibility(View.GONE);
                showLoading = true;
                PullToRefreshView pullToRefreshView = (PullToRefreshView)view.findViewById(R.id.swipeContainer);
                pullToRefreshView.onHeaderRefreshComplete();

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

    private void showMessages(Message message) {
        // Hidden first, so a null message leaves the tip hidden.
        mReplyQuestionTip.setVisibility(View.GONE);
        if (message != null) {
            // Every %s in the tip string is replaced by the count. The colour span runs from index
            // 1 to count length plus 1, so for count "12" it covers indices 1 and 2.
            String tipStr = getString(R.string.tip_question_reply).replaceAll("%s", message.getCount());
            SpannableStringBuilder style = new SpannableStringBuilder(tipStr);
            ForegroundColorSpan redSpan = new ForegroundColorSpan(0xFFFFFC00);
            style.setSpan(redSpan, 1, message.getCount().length() + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            mReplyQuestionTip.setText(style);
            Log.v("QuestionScrollPagerFragment mReplyQuestionTip", mReplyQuestionTip.getText().toString());
            // Integer.parseInt throws NumberFormatException on a non-numeric count; a count of 0
            // keeps the tip hidden.
            if (Integer.parseInt(message.getCount()) > 0) {
                mReplyQuestionTip.setVisibility(View.VISIBLE);
            } else {
                mReplyQuestionTip.setVisibility(View.GONE);
            }
        }
    }

    private void getWaitUAnswerMsg() {
        // Hidden until the status reply arrives; a failed request leaves it hidden, since error
        // does nothing.
        mNewQuestionTip.setVisibility(View.GONE);

        String url = UrlUtils.getUrl(getActivity(), R.string.url_questions_status);

        Map<String, String> params = new HashMap<>();
        // Asks for the status of questions with answer_count 0, whose count the tip reports.
        params.put("answer_count", String.valueOf(0));

        TaskUtils.httpGet(getActivity(), url, params, new TaskUtils.Callback() {
            @Override
            public void error(int statusCode) {
                
            }

            @Override
            public void finish(TaskUtils.HttpResponse response) {
                QuestionStatus status = TaskUtils.toObject("status",
                        (JSONObject) response.object, QuestionStatus.class);
                if (status != null) {
                    // The reply can arrive after the fragment has left its activity, when
                    // getActivity would return null; isAdded skips the update then.
                    if (isAdded()) {
                        if (Integer.parseInt(status.getAnswerCount()) > 0) {
                            String tipStr = getActivity().getString(R.string.tip_question_wait_u_answer).replaceAll("%s", status.getAnswerCount());
                            SpannableStringBuilder style = new SpannableStringBuilder(tipStr);
                            ForegroundColorSpan redSpan = new ForegroundColorSpan(0xFFFFFC00);
                            // Same span rule as showMessages: the colour starts at index 1 and
                            // spans as many characters as the count has digits.
                            style.setSpan(redSpan, 1, status.getAnswerCount().length() + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            mNewQuestionTip.setText(style);
                            mNewQuestionTip.setVisibility(View.VISIBLE);
                        } else {
                            mNewQuestionTip.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    private void initHandler() {
        // Handler() binds to the looper of the thread that creates it, here the UI thread running
        // onCreateView, so handleMessage can touch views.
        mHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case 1:
                        Message message = (Message) msg.obj;
                        showMessages(message);
                        break;
                    case 2:
                        clearNotice();
                        break;
                }
            }
        };
    }

    private void clearNotice() {
        // Hides the reply tip and, when MainActivity's static handler exists, sends it a message
        // with what 2.
        mReplyQuestionTip.setVisibility(View.GONE);
        if (MainActivity.mHandler != null) {
            android.os.Message msg = new android.os.Message();
            msg.what = 2;
            MainActivity.mHandler.sendMessage(msg);
        }
    }

    /**
     * The page counter advances before the refresh, so the request carries the new page number,
     * and refresh appends that page to the list.
     */
    private void loadNextPage() {
        mPage ++;
        // mLastPosition is the tab most recently refreshed, so the next page is loaded into the
        // list that triggered the scroll.
        refresh(mLastPosition);
    }
}
