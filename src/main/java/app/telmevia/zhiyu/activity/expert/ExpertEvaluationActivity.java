/*
 * Shows a paged list of client evaluations for the expert passed in the serializable "expert"
 * extra. onRefresh() requests page mPage with the expert id through TaskUtils.httpGet. Its
 * callback appends non-empty pages to the adapter, fills in the average score and review count,
 * and toggles the empty view, progress bar and footer. The scroll listener calls loadNextPage()
 * when scrolling stops near the end. That call raises mPage and requests again, and mIsIn stops a
 * second request while one is in flight. A failed or empty page lowers mPage again, so the same
 * page number is requested next time.
 */
package app.telmevia.zhiyu.activity.expert;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.activity.expert.bean.Evaluation;
import app.telmevia.zhiyu.activity.expert.bean.ExpertDetail;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.UrlUtils;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 客户评论
 *
 */
public class ExpertEvaluationActivity extends BaseActivity {

    private View listEmpty;
    private View refreshProgressBar;
    private Button btnLeft;
    private TextView tvMiddle;
    private Button btnRight;
    private ListView mListView;
    private View mListFootLayout;
    private View mListHeaderLayout;
    private TextView mMore;
    private RelativeLayout mLoading;
    /**
     * True from the moment a request is sent until its error() or finish() runs; loadNextPage()
     * does nothing meanwhile, so mPage is not advanced again before the current page answers.
     */
    private boolean mIsIn;
    private ExpertDetail mExpert;
    /**
     * Holds only the most recently received non-empty page; the adapter accumulates all pages.
     */
    private List<Evaluation> mList;
    private ExpertEvaluationAdapter mListAdapter;
    /**
     * 1-based number of the page last asked for, sent as the "page" parameter.
     */
    private int mPage = 1;
    /**
     * Expected page size, used only to place the load threshold; it is not sent with the request.
     */
    private int pageCount = 20;
    private TextView mScore;
    private TextView mCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_expert_evaluation);
        init();
        initListView();
        // These views are looked up after initListView() has already called onRefresh(); the
        // request callback writes the score and count into them.
        mScore = (TextView) findViewById(R.id.score);
        mCount = (TextView) findViewById(R.id.count);
    }

    private void init() {
        btnLeft = (Button) findViewById(R.id.btnLeft);
        tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        btnRight = (Button) findViewById(R.id.btnRight);
        btnLeft.setText("");
        tvMiddle.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mExpert = (ExpertDetail) getIntent()
                .getSerializableExtra("expert");

        if (null != mExpert && null != mExpert.getName()) {
            // The left button doubles as the title: a literal (non-regex) replace puts the
            // expert's name in place of x; without a name the button stays blank.
            btnLeft.setText("x的服务评价".replace("x", mExpert.getName()));
        }

    }

    private void initListView() {
        mListHeaderLayout = getLayoutInflater().inflate(R.layout.header_expert_evaluation, null);

        mListFootLayout = getLayoutInflater().inflate(R.layout.listitem_footer_layout, null);
        mMore = (TextView) mListFootLayout.findViewById(R.id.listitem_footer_layout_more_textview);
        mLoading = (RelativeLayout) mListFootLayout
                .findViewById(R.id.listitem_footer_layout_loading_layout);

        mListAdapter = new ExpertEvaluationAdapter(this);
        mListView = (ListView) findViewById(R.id.listView);
        // The header takes list position 0 and the footer follows the last item; both count in the
        // positions onScroll() reports.
        mListView.addHeaderView(mListHeaderLayout);
        mListView.addFooterView(mListFootLayout);
        mListView.setAdapter(mListAdapter);
        mListView.setEmptyView(findViewById(R.id.list_empty));
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int lastItemIndex;
            private int doLoad;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The threshold sits five items before the end of the pages asked for so far: page
                // 1 gives 20*1-5 = 15, page 2 gives 35; when scrolling stops with lastItemIndex at
                // or past it, the next page is requested.
                doLoad = pageCount
                        * mPage - 5;
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && lastItemIndex >= doLoad) {
                    loadNextPage();
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && lastItemIndex
                                - mListAdapter.getList().size() == 0) {
                    // Second trigger: lastItemIndex equal to the number of loaded items, e.g.
                    // header, 3 items and footer visible from position 0 give 0+5-2 = 3 for 3
                    // items, so a list shorter than the threshold still loads more.
                    loadNextPage();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // One less than the last visible position, discounting the header at position 0:
                // first 0 with 10 visible gives 8.
                lastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
            }
        });

        listEmpty = findViewById(R.id.list_empty);
        refreshProgressBar = findViewById(R.id.refreshProgressBar);
        // The empty view is hidden and the progress bar shown until the first response decides
        // which one stays.
        listEmpty.setVisibility(View.GONE);
        refreshProgressBar.setVisibility(View.VISIBLE);
        mIsIn = false;
        mMore.setVisibility(View.GONE);
        onRefresh();
    }

    /**
     * Without an expert nothing is sent and no flag changes.
     */
    private void onRefresh() {
        if (null != mExpert) {
            mIsIn = true;

            String url = UrlUtils.getUrl(this, R.string.url_experts_evlts);

            Map<String, String> params = new HashMap<String, String>();
            params.put("page", "" + mPage);
            params.put("expert_id", "" + mExpert.getId());

            TaskUtils.httpGet(this, url, params, new TaskUtils.Callback() {
                @Override
                public void error(int error) {
                    // A failed page is asked for again by the next scroll, as an empty one is.
                    mPage -= 1;
                    mLoading.setVisibility(View.GONE);
                    refreshProgressBar.setVisibility(View.GONE);
                    mIsIn = false;
                }

                @Override
                public void finish(TaskUtils.HttpResponse response) {

                    List<Evaluation> newList = TaskUtils.toList(
                            "evlts", (JSONObject) response.object, Evaluation.class);

                    String avg = TaskUtils.toObject("avg", (JSONObject) response.object, String.class);
                    String count = TaskUtils.toObject("count", (JSONObject) response.object, String.class);

                    if (!TextUtils.isEmpty(avg)) {
                        // The average is rounded half-up to two places, so "4.125" shows as 4.13;
                        // the count is shown as received.
                        mScore.setText("综合评分：x分".replaceAll("x", new BigDecimal(avg).setScale(2, BigDecimal.ROUND_HALF_UP).toString()));
                    }
                    if (!TextUtils.isEmpty(count)) {
                        mCount.setText("累计x条评论".replaceAll("x", count));
                    }

                    if (newList.size() < 1) {
                        mPage -= 1;
                    } else {
                        // Pages are appended, so the adapter holds every page loaded so far.
                        mList = newList;
                        mListAdapter.addAll(mList);
                        mListAdapter.notifyDataSetChanged();
                    }

                    mLoading.setVisibility(View.GONE);
                    mMore.setVisibility(View.GONE);

                    // The empty view appears for an empty page and is hidden again below when
                    // earlier pages are already in the adapter, so it stays only when the list has
                    // no items at all.
                    if (newList == null || newList.isEmpty()) {
                        listEmpty.setVisibility(View.VISIBLE);
                    }

                    refreshProgressBar.setVisibility(View.GONE);

                    if (mListAdapter.getList().size() > 0) {
                        listEmpty.setVisibility(View.GONE);
                    }

                    // Cleared last, so the next scroll may request a further page.
                    mIsIn = false;
                }
            });
        }
    }

    /**
     * Advances the page and shows the footer's loading row before requesting; ignored while a
     * request is in flight.
     */
    private void loadNextPage() {
        if (mIsIn == false) {
            mPage += 1;
            mMore.setVisibility(View.GONE);
            mLoading.setVisibility(View.VISIBLE);
            onRefresh();
        }
    }

}
