/*
 * Shows a swipeable set of question lists, one ListView page per entry in the tags string array,
 * with a TagIndicator kept in step with the ViewPager. Picking a tab on the indicator moves the
 * pager, and the pager's onPageSelected sets mTag, resets mPage to 1 and calls refresh, which
 * fetches that page from the questions-list endpoint and appends the rows to that tab's adapter.
 * Scrolling near the end of a list, or pulling its header, calls refresh again for mLastPosition.
 * mTag, mPage, mLastPosition and showLoading are shared by all tabs and read by refresh, so they
 * must be set before it is called. Two tip banners show a new-reply count, which can also arrive
 * through the static mHandler, and a count of questions waiting for an answer, fetched when the
 * view is created.
 */
package app.telmevia.zhiyu.activity.question;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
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
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseFragment;
import app.telmevia.zhiyu.activity.MainActivity;
import app.telmevia.zhiyu.activity.message.MessageNewReplyActivity;
import app.telmevia.zhiyu.activity.message.bean.Message;
import app.telmevia.zhiyu.activity.question.bean.Question;
import app.telmevia.zhiyu.activity.question.bean.QuestionStatus;
import app.telmevia.zhiyu.util.MessageUtils;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.UrlUtils;
import app.telmevia.zhiyu.util.UserUtils;
import app.telmevia.zhiyu.widget.TagIndicator;
import app.telmevia.zhiyu.widget.pullrefresh.PullToRefreshView;

import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionPagerFragment extends BaseFragment {

    /**
     * Static, so it holds whichever handler the most recent initHandler created: what 1 shows the
     * reply tip from the Message bean in obj, and what 2 hides it.
     */
    public static Handler mHandler;
    private TextView mReplyQuestionTip;
    private TextView mNewQuestionTip;
    /**
     * When true, refresh shows the full-page spinner. It starts false, but instantiateItem already
     * makes the spinner visible when a page is attached. It is cleared for pages after the first
     * and by a pull refresh, and set again when any request finishes or fails.
     */
    private boolean showLoading;
    /**
     * 1-based page number sent with the next request; reset to 1 on every tab change.
     */
    private int mPage;
    private TagIndicator mTagIndicator;
    private String[] mTags;
    private List<View> mViewList = new ArrayList<>();
    private ViewPager mViewPager;
    /**
     * Tag sent with each list request, taken from mTags at the selected position.
     */
    private String mTag;
    /**
     * Tab index last passed to refresh; next-page loads and pull refreshes both target this tab.
     */
    private int mLastPosition = 0;
    /**
     * Rows asked for per request, also used to work out the scroll threshold for the next page.
     */
    private int mPageCount = 40;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question1, container, false);

        // The tags array sets the number of pager pages, the indicator labels and the tag values
        // sent to the server, so all three stay index-aligned.
        mTags = getResources().getStringArray(R.array.tags);
        mTagIndicator = (TagIndicator) view.findViewById(R.id.indicator);
        mTagIndicator.init(mTags);
        mTagIndicator.setOnChangeTagListener(new TagIndicator.OnChangeTagListener() {
            @Override
            public void changeTag(int position, String tag) {
                mTag = tag;
                mTagIndicator.setCurrentItem(position);
                // ViewPager reports onPageSelected only when the page actually changes, so the
                // refresh happens there; tapping the tab that is already current resets mPage
                // without reloading.
                mViewPager.setCurrentItem(position);
                mPage = 1;
            }
        });

        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items that come back null are skipped, so no screen opens for them.
                Question question = (Question) parent.getAdapter().getItem(position);
                if (question != null) {
                    Intent intent = new Intent(getActivity(), AnswerActivity.class);
                    intent.putExtra("intentQuestionId", question.getId());
                    startActivity(intent);
                }
            }
        };

        PullToRefreshView.OnHeaderRefreshListener onHeaderRefreshListener = new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                // Clearing showLoading hides the full-page spinner, so the pull header is the only
                // indicator during a pull refresh, which starts again from page 1.
                showLoading=false;
                mPage = 1;
                refresh(mLastPosition);
            }
        };

        // All list pages are built up front and kept in mViewList. The pager adds and removes
        // these same instances; a new view of the fragment builds new ones.
        mViewList.clear();
        for (int i = 0; i < mTags.length; i++) {
            // Inflated with no parent; the pager supplies the layout params when instantiateItem
            // adds the page.
            View listLayout = inflater.inflate(R.layout.layout_question_list, null);

            final ListView listView = (ListView) listLayout.findViewById(R.id.questionList);
            listView.setOnItemClickListener(onItemClickListener);
            // Each tab gets its own QuestionAdapter, so rows from one tag never mix with another
            // tab's rows.
            listView.setAdapter(new QuestionAdapter(getActivity()));

            PullToRefreshView pullToRefreshView = (PullToRefreshView) listLayout.findViewById(R.id.swipeContainer);
            pullToRefreshView.setOnHeaderRefreshListener(onHeaderRefreshListener);

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                private int doLoad, lastItemIndex;

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // The threshold moves forward by one page of rows each time mPage grows: with
                    // 40 rows per page, page 1 gives 35 and page 2 gives 75.
                    doLoad = mPageCount * mPage - 5;
                    // A next page is requested only once scrolling stops with lastItemIndex at or
                    // past the threshold.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastItemIndex >= doLoad) {
                        loadNextPage();
                    }else if (UserUtils.KEY_USER_SORT_ASC.equals(UserUtils.getSort())) {
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && (lastItemIndex - ((QuestionAdapter) listView.getAdapter()).getList().size()) == 0) {

                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Two less than the first visible index plus the visible count: first 30 and 8
                    // visible gives 30 + 8 - 1 - 1 = 36.
                    lastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
                }
            });

            mViewList.add(listLayout);
        }

        mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mTags.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key object, so identity is
                // enough here.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Pages are taken from mViewList rather than built here, so a list keeps its rows
                // when the pager drops it and later adds it back.
                View view = mViewList.get(position);
                View questionLoading = view.findViewById(R.id.questionLoading);
                // The spinner is shown on every attach; only the callbacks in refresh hide it
                // again.
                questionLoading.setVisibility(View.VISIBLE);
                container.addView(view);

                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the same instance that was added, leaving it in mViewList for reuse.
                container.removeView(mViewList.get(position));
            }
        });
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A swipe goes through the same steps as an indicator tap: set the tag, sync the
                // indicator, restart at page 1 and reload. Because mPage is 1, refresh clears the
                // old rows first.
                mTag = mTags[position];
                mTagIndicator.setCurrentItem(position);
                mPage = 1;
                refresh(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mReplyQuestionTip = (TextView) view.findViewById(R.id.replyQuestionTip);
        mNewQuestionTip = (TextView) view.findViewById(R.id.newQuestionTip);
        mReplyQuestionTip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hides the tip and tells MainActivity through what 2 before the reply screen
                // opens.
                clearNotice();
                Intent intent = new Intent(getActivity(), MessageNewReplyActivity.class);
                getActivity().startActivity(intent);
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels every notification this app has posted, not only the reply ones.
                notificationManager.cancelAll();
            }
        });
        mNewQuestionTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search screen receives this tag with its default type and search type 1, so
                // it asks the list endpoint with answer_count 0 and no tag.
                mNewQuestionTip.setVisibility(View.GONE);
                Intent intent = new Intent(getActivity(), QuestionSearchActivity.class);
                intent.putExtra("intentQuestionTag", "等你答");
                getActivity().startActivity(intent);
            }
        });
        // The handler is rebuilt for each new view, so later messages reach this view's tip.
        initHandler();
        // Shows whatever MessageUtils holds under that key; a null result leaves the reply tip
        // hidden.
        showMessages(MessageUtils.getMessage("MSG_400"));
        getWaitUAnswerMsg();

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first load is for tab 0. mTag and mPage are set before refresh because refresh reads
        // both.
        mTagIndicator.setCurrentItem(0);
        mTag = mTags[0];
        mPage = 1;
        refresh(0);

    }

    /**
     * Loads page mPage of mTag into the list of the tab at position. For page 1 it replaces the
     * rows and may show the full-page spinner; for later pages it appends and shows the footer
     * loader instead.
     */
    public void refresh(final int position) {
        final View view = mViewList.get(position);
        final ListView listView = (ListView) view.findViewById(R.id.questionList);
        final View questionLoading = view.findViewById(R.id.questionLoading);
        final View footerLoading = view.findViewById(R.id.listitem_footer_layout_loading_layout);

        QuestionAdapter questionAdapter = (QuestionAdapter) listView.getAdapter();

            // Rows are dropped on page 1 or when a non-empty tab is loaded after another tab. For
            // example, going from tab 0 to tab 2 at page 1 clears it, while loadNextPage at page 2
            // on the same tab keeps the earlier rows.
            if ((questionAdapter.getCount() > 0 && mLastPosition != position) || mPage == 1) {
                questionAdapter.clear();
                questionAdapter.notifyDataSetChanged();
            }


        // Set before the request is sent, so a scroll or pull during the request already targets
        // this tab.
        mLastPosition = position;
        if (mPage > 1) {
            showLoading = false;
        }
        if (mPage > 1) {
            footerLoading.setVisibility(View.VISIBLE);
        }
        if (showLoading) {
            questionLoading.setVisibility(View.VISIBLE);
        }

        String api = UrlUtils.getUrl(getActivity(), R.string.url_questions_list);
        Map<String, String> params = new HashMap<>();
        params.put("tag", mTag);
        params.put("page", "" + mPage);
        params.put("count", "" + mPageCount);

        // The 热门 tag is sent as answer_count +20 with the tag parameter removed.
        if ("热门".equals(mTag)) {
            params.put("answer_count", "+20");
            params.remove("tag");
        }

        // The 最新 tag is sent as an empty tag and turns setShowRhesis on; every other tag turns it
        // off on that tab's adapter.
        if ("最新".equals(mTag)) {
            params.put("tag", "");
            QuestionAdapter adapter = (QuestionAdapter) listView.getAdapter();
            if (adapter != null) {
                adapter.setShowRhesis(true);
            }
        } else {
            QuestionAdapter adapter = (QuestionAdapter) listView.getAdapter();
            if (adapter != null) {
                adapter.setShowRhesis(false);
            }
        }

        // The callbacks capture this tab's view and list, so a late response fills the tab it was
        // asked for even if another tab is now showing.
        TaskUtils.httpGet(getActivity(), api, params, new TaskUtils.Callback() {
            @Override
            public void error(int code) {
                // A failure hides both loaders, makes showLoading true again and ends any
                // pull-header animation, so the screen never stays in a loading state.
                questionLoading.setVisibility(View.GONE);
                footerLoading.setVisibility(View.GONE);
                showLoading = true;
                // A failed next page is asked for again by the next scroll.
                if (mPage > 1) {
                    mPage--;
                }
                ((PullToRefreshView) view.findViewById(R.id.swipeContainer)).onHeaderRefreshComplete();
            }

            @Override
            public void finish(TaskUtils.HttpResponse response) {
                // Parses the questions array of the response into Question beans.
                List<Question> questions = TaskUtils.toList("questions", (JSONObject) response.object, Question.class);

                    QuestionAdapter adapter = (QuestionAdapter) listView.getAdapter();

                if (adapter != null) {
                    // A batch is added only when it is non-empty and its first question is not
                    // already in the list by contains, so a page that comes back twice is dropped
                    // as a whole.
                    if (questions.size() > 0 && !adapter.getList().contains(questions.get(0))) {
                        adapter.addAll(questions);
                    }
                    // Called even when nothing was added, so an earlier clear is shown on screen.
                    adapter.notifyDataSetChanged();
                }

                questionLoading.setVisibility(View.GONE);
                footerLoading.setVisibility(View.GONE);
                showLoading = true;
                PullToRefreshView pullToRefreshView = (PullToRefreshView) view.findViewById(R.id.swipeContainer);

                // Ends the pull-header animation whether or not a pull started this request.
                pullToRefreshView.onHeaderRefreshComplete();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with onPageEnd in onPause, so the analytics page time covers only the time the
        // fragment is in front.
        MobclickAgent.onPageStart("QuestionScreen");
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("QuestionScreen");
    }

    private void showMessages(Message message) {
        // Hidden first, so a null message or a detached fragment leaves the tip hidden.
        mReplyQuestionTip.setVisibility(View.GONE);
        if (message != null && isAdded()) {
            // Every %s in the tip template is replaced by the count. isAdded is checked first
            // because getString needs an attached fragment.
            String src = getString(R.string.tip_question_reply).replaceAll("%s", message.getCount());
            SpannableStringBuilder style = new SpannableStringBuilder(src);

            ForegroundColorSpan redSpan = new ForegroundColorSpan(0xFFFFFC00);
            // The span runs from index 1 to 1 + the count's length; a count of "12" colours
            // indexes 1 and 2, which lines up with the digits when %s follows the template's first
            // character.
            style.setSpan(redSpan, 1, message.getCount().length() + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            mReplyQuestionTip.setText(style);
            Log.v("QuestionPagerFragment mReplyQuestionTip", mReplyQuestionTip.getText().toString());

            // The tip is shown only for a count above zero.
            if (Integer.parseInt(message.getCount()) > 0) {
                mReplyQuestionTip.setVisibility(View.VISIBLE);
            } else {
                mReplyQuestionTip.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the status endpoint with answer_count 0 and shows the waiting-question tip only for a
     * positive count. An error leaves the tip hidden.
     */
    private void getWaitUAnswerMsg() {
        mNewQuestionTip.setVisibility(View.GONE);
        String api = UrlUtils.getUrl(getActivity(), R.string.url_questions_status);
        Map<String, String> params = new HashMap<>();
        params.put("answer_count", "0");
        TaskUtils.httpGet(getActivity(), api, params, new TaskUtils.Callback() {
            @Override
            public void error(int code) {
            }

            @Override
            public void finish(TaskUtils.HttpResponse response) {
                QuestionStatus questionStatus = TaskUtils.toObject("status", (JSONObject) response.object, QuestionStatus.class);
                if (questionStatus != null) {
                    // isAdded guards getString because the response can arrive after the fragment
                    // is detached.
                    if (Integer.parseInt(questionStatus.getAnswerCount()) > 0 && isAdded()) {
                        String src = getString(R.string.tip_question_wait_u_answer).replaceAll("%s", questionStatus.getAnswerCount());
                        SpannableStringBuilder style = new SpannableStringBuilder(src);
                        ForegroundColorSpan redSpan = new ForegroundColorSpan(0xFFFFFC00);
                        style.setSpan(redSpan, 1, questionStatus.getAnswerCount().length() + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        mNewQuestionTip.setText(style);
                        mNewQuestionTip.setVisibility(View.VISIBLE);

                    } else {
                        mNewQuestionTip.setVisibility(View.GONE);
                    }
                }
            }
        });

    }


    private void initHandler() {
        // Created on the thread running onCreateView, so messages are handled on the UI thread,
        // where the tip views can be changed.
        mHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message message) {
                switch (message.what) {
                    case 1: {
                        // obj is expected to hold the Message bean; showMessages treats null as
                        // nothing to show.
                        Message msg = (Message) message.obj;
                        showMessages(msg);
                        break;
                    }
                    case 2: {
                        clearNotice();
                        break;
                    }
                }
            }
        };
    }

    private void clearNotice() {
        mReplyQuestionTip.setVisibility(View.GONE);
        // The MainActivity handler may not exist yet; in that case only the tip is hidden.
        if (MainActivity.mHandler != null) {
            android.os.Message msg = new android.os.Message();
            msg.what = 2;
            MainActivity.mHandler.sendMessage(msg);
        }
    }

    /**
     * Always targets the last refreshed tab. The page number is stepped back if the request fails.
     */
    private void loadNextPage() {
        mPage++;
        // With mPage now above 1, refresh keeps the existing rows and shows the footer loader
        // instead of the full-page spinner.
        refresh(mLastPosition);
    }

}
