/*
 * Lists call records one page at a time. onCreate asks for page 1 behind a full-screen spinner.
 * When scrolling stops with the footer row in view and no load is running, loadNextPage raises
 * mPage, shows the footer spinner and repeats the request. Each non-empty page is appended to the
 * adapter. An empty page or a request that could not be made rolls mPage back. The "more" label
 * shows only after a page of 20 or more records.
 */
package app.telmevia.zhiyu.activity.chat;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.activity.chat.bean.ChatRecord;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.UrlUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatRecordActivity extends BaseActivity {
    private ListView mListView;
    private ChatRecordAdapter mListAdapter;
    private View mListFootLayout;
    private RelativeLayout mLoading;
    private TextView mMore;
    private View listEmpty;
    private View refreshProgressBar;

    /**
     * Holds only the most recent non-empty page, not the whole list; it stays null until one
     * arrives.
     */
    private List<ChatRecord> list;
    /**
     * One-based page counter sent to the server. It is rolled back when a page comes back empty or
     * cannot be asked for.
     */
    private int mPage = 1;
    private Button btnLeft;
    private TextView tvMiddle;
    private Button btnRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_chat_record);
        init();

        initListView();
    }

    private void init() {
        btnLeft = (Button) findViewById(R.id.btnLeft);
        tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        btnRight = (Button) findViewById(R.id.btnRight);

        btnLeft.setText("通话记录");
        tvMiddle.setVisibility(View.GONE);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnRight.setVisibility(View.GONE);
    }

    private void initListView() {
        mListFootLayout = getLayoutInflater().inflate(R.layout.listitem_footer_layout, null);
        mMore = (TextView) mListFootLayout.findViewById(R.id.listitem_footer_layout_more_textview);
        mLoading = (RelativeLayout) mListFootLayout.findViewById(R.id.listitem_footer_layout_loading_layout);
        mListAdapter = new ChatRecordAdapter(this);
        mListView = (ListView) findViewById(R.id.listView);
        mListView.addFooterView(mListFootLayout);
        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Index of the last visible row, including the footer, updated on every scroll
            // callback.
            private int lastItemIndex;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.v("ddddddddddddddddddd", "scrollState = " + scrollState + " SCROLL_STATE_IDLE = " + AbsListView.OnScrollListener.SCROLL_STATE_IDLE + " lastItemIndex = " + lastItemIndex + " mListAdapter.getCount() = " + mListAdapter.getCount()+ " mPage = " + mPage);
                // lastItemIndex includes the footer view, so it equals getCount() only when the
                // footer row is visible.
                // While a page is loading (either spinner shown) no further page is asked for.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastItemIndex == mListAdapter.getCount()
                        && mLoading.getVisibility() != View.VISIBLE && refreshProgressBar.getVisibility() != View.VISIBLE) {
                    loadNextPage();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With 20 records the footer is row 20; when rows 13 to 20 are visible, 13 + 8 - 1
                // = 20, which equals getCount() and allows a load.
                lastItemIndex = firstVisibleItem + visibleItemCount - 1;
            }
        });

        // The "more" label only informs; loading is triggered by scrolling, not by tapping it.
        mMore.setVisibility(View.GONE);

        listEmpty = findViewById(R.id.list_empty);
        refreshProgressBar = findViewById(R.id.refreshProgressBar);

        listEmpty.setVisibility(View.GONE);
        // This spinner also blocks scroll-triggered loads until the first page returns.
        refreshProgressBar.setVisibility(View.VISIBLE);

        onRefresh();
    }

    private void onRefresh() {

        String url = UrlUtils.getUrl(this, R.string.url_experts_chat_record);
        Map<String, String> params = new HashMap<String, String>();
        // Sends the counter as already advanced by loadNextPage; the first call sends 1.
        params.put("page", mPage + "");
        TaskUtils.httpGet(this, url, params, new TaskUtils.Callback() {
            @Override
            public void finish(TaskUtils.HttpResponse response) {
                // Records are read from the "experts" key of the reply.
                List<ChatRecord> newList = TaskUtils.toList("experts", (JSONObject) response.object, ChatRecord.class);
                if(newList.size() < 1) {
                    // Stepping back lets the next scroll to the bottom ask for the same page
                    // again.
                    mPage --;
                } else {
                    list = newList;
                    // Appends to rows already shown rather than replacing them.
                    mListAdapter.addAll(list);
                    mListAdapter.notifyDataSetChanged();
                }
                mLoading.setVisibility(View.GONE);
                // newList.isEmpty() is tested first, so list, which is null until a non-empty page
                // arrives, is read only after one has.
                if(newList.isEmpty() || list.size() < 20) {
                    mMore.setVisibility(View.GONE);
                } else {
                    mMore.setVisibility(View.VISIBLE);
                }
                // The empty view is shown only when no page has listed anything.
                if (mListAdapter.isEmpty()) {
                    listEmpty.setVisibility(View.VISIBLE);
                }

                refreshProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void error(int errorCode) {
                // No request was made (no network): undo the increment and hide both spinners.
                mPage --;
                mLoading.setVisibility(View.GONE);
                refreshProgressBar.setVisibility(View.GONE);
            }
        });
    }

    private void loadNextPage() {
        // The page is advanced before the request; onRefresh undoes it if nothing comes back.
        mPage += 1;
        mMore.setVisibility(View.GONE);
        // Showing the footer spinner also blocks further scroll-triggered loads until the callback
        // hides it.
        mLoading.setVisibility(View.VISIBLE);
        onRefresh();
    }
}
