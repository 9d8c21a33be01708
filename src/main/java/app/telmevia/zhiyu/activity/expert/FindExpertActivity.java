/*
 * Shows a paged list of experts loaded by HTTP GET, with optional type and status filters chosen
 * from dropdown popups. Page 1 is requested at start. Stopping the scroll with the footer row in
 * view asks for the next page. A filter change empties the list and starts again from page 1. The
 * fields mPage, mIsIn and mRequest coordinate the requests: mRequest lets only the newest reply
 * touch the screen, mIsIn stops a scroll from starting a second page while one is loading, and
 * mPage is stepped back after an empty or failed page so that page is asked for again.
 */
package app.telmevia.zhiyu.activity.expert;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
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

/**
 * Expert列表
 */
public class FindExpertActivity extends BaseActivity {

    private Button btnLeft;
    private TextView tvMiddle;
    private Button btnRight;

    private RelativeLayout mLoading;
    private TextView mMore;
    private View mListFootLayout;
    private ListView mListView;
    private FindExpertAdapter mListAdapter;
    /**
     * This is the 1-based page number sent as "page". loadNextPage advances it, a filter change or
     * refresh resets it to 1, and an empty or failed reply decrements it.
     */
    private int mPage = 1;
    /** Set while a page request is out, so a scroll asks for no second page meanwhile. */
    private boolean mIsIn;
    /** Number of the latest page request; the reply to an older one is dropped. */
    private int mRequest;
    /**
     * Holds the most recent non-empty page and stays null until a page brings rows. It decides
     * whether the "more" footer is shown.
     */
    private List<Expert> list;

    private Button btnTypes;
    private Button btnStatus;
    private View refreshProgressBar;
    private View listEmpty;
    /**
     * A null value or "全部分类" means no type filter. For status, null means no filter, and the popup
     * sets only "1".
     */
    private String type;
    private String status;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_find_expert);
        init();
        initListView();
    }

    private void init() {
        btnLeft = (Button) findViewById(R.id.btnLeft);
        tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        btnRight = (Button) findViewById(R.id.btnRight);
        btnLeft.setText(R.string.zhaoren_shuoshuo);
        tvMiddle.setVisibility(View.GONE);
        btnRight.setText("刷新");
        // The refresh button stays hidden, but its handler still reloads from page 1. The handler
        // disables the button until the reply or error handler re-enables it.
        btnRight.setVisibility(View.GONE);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnRight.setClickable(false);
                mListAdapter.clear();
                mListAdapter.notifyDataSetChanged();
                mPage = 1;
                onRefresh();
            }
        });

        btnTypes = (Button) findViewById(R.id.btnTypes);
        btnStatus = (Button) findViewById(R.id.btnStatus);

        btnTypes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTypesPopupWindow(btnTypes);
            }
        });
        btnStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStatusPopupWindow(btnStatus);
            }
        });
    }


    private void initListView() {
        // The footer row holds both the "more" text and the loading indicator, and loadNextPage
        // and the reply handlers toggle them.
        mListFootLayout = getLayoutInflater().inflate(R.layout.listitem_footer_layout, null);

        mMore = ((TextView) mListFootLayout.findViewById(R.id.listitem_footer_layout_more_textview));
        mLoading = (RelativeLayout) mListFootLayout.findViewById(R.id.listitem_footer_layout_loading_layout);
        mListAdapter = new FindExpertAdapter(this);
        mListView = (ListView) findViewById(R.id.listView);
        mListView.addFooterView(mListFootLayout);
        mListView.setAdapter(mListAdapter);
        mListView.setEmptyView(findViewById(R.id.list_empty));
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Holds the adapter position of the last visible row. The footer sits at position
            // getCount(), after the data rows 0 to getCount()-1.
            private int lastItemIndex;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.v("ddddddddddddddddddd", "scrollState = " + scrollState + " SCROLL_STATE_IDLE = " + SCROLL_STATE_IDLE + " lastItemIndex = " + lastItemIndex + " mListAdapter.getCount() = " + mListAdapter.getCount() + " mPage = " + mPage);
                if (scrollState == SCROLL_STATE_IDLE) {
                    // The footer is in view when the last visible position equals the data count.
                    // For example, with 20 experts the footer is at 20, and with first visible 12
                    // and 9 visible rows, 12+9-1 = 20 triggers a load.
                    if (lastItemIndex == mListAdapter.getCount()) {
                        loadNextPage();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastItemIndex = firstVisibleItem + visibleItemCount - 1;
            }
        });

        mMore.setVisibility(View.GONE);
        listEmpty = findViewById(R.id.list_empty);
        refreshProgressBar = findViewById(R.id.refreshProgressBar);
        // The empty view stays hidden and the progress bar shown until the first reply decides
        // which to keep.
        listEmpty.setVisibility(View.GONE);
        refreshProgressBar.setVisibility(View.VISIBLE);
        onRefresh();
    }


    /**
     * Sends a request for page mPage using the current filters, and updates both filter button
     * labels to match. Callers set mPage beforehand.
     */
    private void onRefresh() {
        String url = UrlUtils.getUrl(this, R.string.url_experts);
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", "" + mPage);

        if (!"全部分类".equals(type) && !TextUtils.isEmpty(type)) {
            params.put("type", "" + type);
            btnTypes.setText(type);
        } else {
            btnTypes.setText("全部分类");
        }

        if (TextUtils.isEmpty(status)) {
            btnStatus.setText("全部状态");
        } else {
            // Any non-empty status is labelled "可拨打" and passed through as the "status" parameter.
            btnStatus.setText("可拨打");
            params.put("status", "" + status);
        }

        mIsIn = true;
        // Each call takes a fresh number. If the filter changes while a page is loading, the older
        // reply no longer matches and is ignored.
        final int request = ++mRequest;
        TaskUtils.httpGet(this, url, params, new TaskUtils.Callback() {

            @Override
            public void finish(TaskUtils.HttpResponse response) {
                // An ignored reply leaves mIsIn set, and the newer request's reply clears it.
                if (request != mRequest) {
                    return;
                }
                List<Expert> newList = TaskUtils.toList("experts", (JSONObject) response.object, Expert.class);
                if (newList.size() < 1) {
                    // An empty page steps mPage back, so the next scroll asks for the same page
                    // again. For example, an empty page 3 sets mPage to 2, and the next scroll
                    // requests 3 again.
                    mPage--;
                } else {
                    list = newList;
                    mListAdapter.addAll(list);
                    mListAdapter.notifyDataSetChanged();
                }
                mLoading.setVisibility(View.GONE);
                // newList is tested first so that list, which is still null when no page has
                // brought rows, is not read. "More" shows only after a page of 20 or more rows, so
                // 20 shows it and 19 hides it.
                if (newList.isEmpty() || list.size() <= 19) {
                    mMore.setVisibility(View.GONE);
                } else {
                    mMore.setVisibility(View.VISIBLE);
                }
                btnRight.setClickable(true);
                // The empty view is shown only when no page has brought any rows.
                if (mListAdapter.getCount() == 0) {
                    listEmpty.setVisibility(View.VISIBLE);
                }
                refreshProgressBar.setVisibility(View.GONE);
                // The flag is cleared last, after the footer and buttons are updated, and only
                // then can a scroll request the next page.
                mIsIn = false;
            }

            @Override
            public void error(int messageResId) {
                // A failed page is asked for again by the next scroll, as an empty one is.
                mPage--;
                // The error path leaves the list and the empty view as they were.
                mLoading.setVisibility(View.GONE);
                btnRight.setClickable(true);
                refreshProgressBar.setVisibility(View.GONE);
                mIsIn = false;
            }
        });
    }

    /**
     * Unless a page request is out, hides "more" and shows the loading row, then fetches the next
     * page.
     */
    private void loadNextPage() {
        if (!mIsIn) {
            // The page is advanced before the request, and the reply handlers undo the step if the
            // page is empty or fails.
            mPage += 1;
            mMore.setVisibility(View.GONE);
            mLoading.setVisibility(View.VISIBLE);
            onRefresh();
        }
    }


    /**
     * Drops a popup as wide as the button below it. Each of its three buttons sets the type filter
     * and reloads, with null meaning all types.
     */
    private void showTypesPopupWindow(View btn) {
        View popupView = LayoutInflater.from(this).inflate(
                R.layout.pop_find_expert_types, null);
        final PopupWindow popup = new PopupWindow(popupView, btn.getWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.update();
        popup.showAsDropDown(btn);
        popup.setOutsideTouchable(true);
        Button btnAllTypes = (Button) popupView.findViewById(R.id.btn1);
        Button btnEmotion = (Button) popupView.findViewById(R.id.btn2);
        Button btnLaw = (Button) popupView.findViewById(R.id.btn3);
        btnAllTypes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshType(null, popup);

            }
        });
        btnEmotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshType("情感", popup);

            }
        });
        btnLaw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshType("法律", popup);

            }
        });
    }

    /**
     * This dropdown works the same way for status: null shows all experts and "1" shows only
     * callable ones.
     */
    private void showStatusPopupWindow(View btn) {
        View popupView = LayoutInflater.from(this).inflate(
                R.layout.pop_find_expert_status, null);
        final PopupWindow popup = new PopupWindow(popupView, btn.getWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.update();
        popup.showAsDropDown(btn);
        popup.setOutsideTouchable(true);
        Button btnAllStatus = (Button) popupView.findViewById(R.id.btn1);
        Button btnCallable = (Button) popupView.findViewById(R.id.btn2);
        btnAllStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshStatus(null, popup);

            }
        });
        btnCallable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshStatus("1", popup);

            }
        });
    }

    /**
     * Empties the list, resets to page 1 and requests it before closing the popup. The status
     * filter is kept, so the two filters combine.
     */
    private void refreshType(String type, final PopupWindow popup) {
        this.type = type;
        mListAdapter.clear();
        mListAdapter.notifyDataSetChanged();
        mPage = 1;
        onRefresh();
        popup.dismiss();

    }
    /**
     * Same as refreshType, but for the status filter, and the type filter is kept.
     */
    private void refreshStatus(String status, final PopupWindow popup) {
        this.status = status;
        mListAdapter.clear();
        mListAdapter.notifyDataSetChanged();
        mPage = 1;
        onRefresh();
        popup.dismiss();

    }
}
