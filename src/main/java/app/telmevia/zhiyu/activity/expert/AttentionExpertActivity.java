/*
 * Shows a paged list of experts fetched from the url_experts_collects endpoint and appends each
 * page to a FindExpertAdapter. initListView sets up the footer and empty views, then requests page
 * 1. After that, the scroll listener calls loadNextPage near the end of the list, which advances
 * mPage and calls onRefresh. The callbacks in onRefresh either append the page or roll mPage back.
 * They also clear mIsIn, the flag loadNextPage sets so that only one paging request runs at a
 * time.
 */
package app.telmevia.zhiyu.activity.expert;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.activity.expert.bean.Expert;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.UrlUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttentionExpertActivity extends BaseActivity {

    private Button btnLeft;
    private TextView tvMiddle;
    private Button btnRight;
    private ListView mListView;
    private FindExpertAdapter mListAdapter;
    private View mListFootLayout;
    private TextView mMore;
    private RelativeLayout mLoading;
    private View listEmpty;
    /**
     * Page size used only to compute the scroll threshold; the request itself sends just the page
     * number.
     */
    private int pageCount = 20;
    /**
     * One-based page number sent as "page". It is raised before a request and lowered again when
     * that request fails or returns no experts.
     */
    private int mPage = 1;
    /**
     * True from loadNextPage until either callback of the request it started runs.
     */
    private boolean mIsIn;
    private View refreshProgressBar;
    /**
     * Holds only the most recent non-empty page; the adapter keeps the accumulated items.
     */
    private List<Expert> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_attention_expert);
        init();
        initListView();
    }

    private void init() {
        btnLeft = (Button) findViewById(R.id.btnLeft);
        tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        btnRight = (Button) findViewById(R.id.btnRight);
        btnLeft.setText("我关注的");
        tvMiddle.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AttentionExpertActivity.this.finish();
            }
        });
    }

    private void initListView() {
        // The footer carries the "more" text and the loading spinner. It is added to the ListView
        // before setAdapter.
        mListFootLayout = getLayoutInflater().inflate(R.layout.listitem_footer_layout, null);
        mMore = (TextView) mListFootLayout.findViewById(R.id.listitem_footer_layout_more_textview);
        mLoading = (RelativeLayout) mListFootLayout.findViewById(R.id.listitem_footer_layout_loading_layout);
        mListAdapter = new FindExpertAdapter(this);
        mListView = (ListView) findViewById(R.id.listView);
        mListView.addFooterView(mListFootLayout);
        mListView.setAdapter(mListAdapter);
        mListView.setEmptyView(findViewById(R.id.list_empty));
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Written on every scroll and read once scrolling stops.
            private int lastItemIndex;
            private int doLoad;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Recomputed at each stop so it moves with the loaded pages. On page 1 it is 20 *
                // 1 - 5 = 15, and on page 2 it is 35, which asks for the next page five rows
                // before the end of full pages.
                doLoad = pageCount * mPage - 5;
                if (scrollState == SCROLL_STATE_IDLE && lastItemIndex >= doLoad) {
                    loadNextPage();
                } else if (scrollState == SCROLL_STATE_IDLE && lastItemIndex - mListAdapter.getList().size() == 0) {
                    loadNextPage();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last visible position minus one more. With firstVisibleItem 10 and 6 rows
                // visible, that is 10 + 6 - 2 = 14. The footer counts as a position here.
                lastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
            }
        });
        mMore.setVisibility(View.GONE);

        listEmpty = findViewById(R.id.list_empty);
        refreshProgressBar = findViewById(R.id.refreshProgressBar);
        listEmpty.setVisibility(View.GONE);
        refreshProgressBar.setVisibility(View.VISIBLE);
        // The first page goes straight to onRefresh instead of loadNextPage, so mPage stays 1 and
        // refreshProgressBar, not the footer spinner, shows progress.
        mIsIn = false;
        onRefresh();
    }

    private void onRefresh() {
        // One method serves both the first load and every later page; only the current mPage
        // differs between calls.
        final String url = UrlUtils.getUrl(AttentionExpertActivity.this, R.string.url_experts_collects);
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", "" + mPage);
        TaskUtils.httpGet(AttentionExpertActivity.this, url, params, new TaskUtils.Callback() {
            @Override
            public void error(int status) {
                // A failed request undoes the increment from loadNextPage, as an empty page does,
                // so the next load requests the failed page again.
                mPage--;
                mLoading.setVisibility(View.GONE);
                refreshProgressBar.setVisibility(View.GONE);
                mIsIn = false;
            }

            @Override
            public void finish(TaskUtils.HttpResponse httpResponse) {
                // Parses the "experts" array of the response body into Expert beans.
                List<Expert> newList = TaskUtils.toList("experts", (JSONObject) httpResponse.object, Expert.class);
                if (newList.size() < 1) {
                    mPage--;
                } else {
                    // New items are appended, not swapped in, so earlier pages remain visible.
                    list = newList;
                    mListAdapter.addAll(list);
                    mListAdapter.notifyDataSetChanged();
                }
                mLoading.setVisibility(View.GONE);
                mMore.setVisibility(View.GONE);
                // An empty page shows the empty view. The check below hides it again when earlier
                // pages already filled the adapter, so it stays up only when nothing has loaded.
                if (newList == null || newList.isEmpty()) {
                    listEmpty.setVisibility(View.VISIBLE);
                }
                refreshProgressBar.setVisibility(View.GONE);
                if (mListAdapter.getList().size() > 0) {
                    findViewById(R.id.list_empty).setVisibility(View.GONE);
                }
                // Releasing the guard here lets the next idle scroll start another load.
                mIsIn = false;
            }
        });
    }

    private void loadNextPage() {
        // Scroll stops that arrive while a request is in flight are dropped, so the same page is
        // not requested twice.
        if (!mIsIn) {
            mIsIn = true;
            // Raised before onRefresh, which reads mPage when building the request parameters.
            mPage++;
            mMore.setVisibility(View.GONE);
            mLoading.setVisibility(View.VISIBLE);
            onRefresh();
        }
    }

}
