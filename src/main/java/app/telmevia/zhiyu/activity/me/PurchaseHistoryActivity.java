/*
 * Shows a paged list of account transactions for an ordinary user (search type 1) or an expert
 * (type 2). Radio buttons filter it to all records, top-ups or withdrawals, or spending or service
 * records, and a header shows the accumulated total for the chosen filter. onRefresh builds the
 * paged GET request, and its callback fills PurchaseHistoryAdapter; the scroll listener,
 * loadNextPage, the filter buttons and pull-to-refresh all lead into it. mPage, isRefresh, mIsIn
 * and mType are shared by these triggers and the callback, which compares its captured type and
 * page with the current ones to drop replies that a later request replaced. getAccountInfo runs
 * once beside the first load to fill in the balance and the totals.
 */
package app.telmevia.zhiyu.activity.me;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.activity.me.bean.AccountInfo;
import app.telmevia.zhiyu.activity.me.bean.PurchaseHistory;
import app.telmevia.zhiyu.util.CurrencyUtils;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.UrlUtils;
import app.telmevia.zhiyu.widget.pullrefresh.PullToRefreshView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseHistoryActivity extends BaseActivity {

    private Button btnLeft;
    private TextView tvMiddle, strRight;

    private View mHeader;
    private ListView mListView;
    private TextView mHeaderCost, mHeaderRecharge;
    private View listEmpty;
    private PullToRefreshView mPullToRefreshView;
    private View refreshProgressBar;


    private PurchaseHistoryAdapter mListAdapter;
    /**
     * One-based page number sent to the server; loadNextPage raises it before the request and an
     * empty or failed reply lowers it again.
     */
    private int mPage = 1;
    /**
     * When true, the next onRefresh empties the adapter and starts again from page 1. loadNextPage
     * clears it to append instead, and every successful reply sets it back to true.
     */
    private boolean isRefresh = true;
    /**
     * Page size sent as the count parameter. The scroll listener also uses it to estimate how many
     * rows the loaded pages hold.
     */
    private int pageCount = 40;
    /**
     * Set while a request is in flight so that a next-page trigger is ignored rather than sending
     * an overlapping request; a refresh still goes out, and the reply it replaces is dropped. Every
     * callback path of the current request clears it.
     */
    private boolean mIsIn;
    // 全部 充值 消费
    private String mType = "-1";
    private RadioButton mAll;
    private RadioButton mRecharge;
    private RadioButton mCost;

    /**
     * 交易类型: 31提现(服务)；41提供服务
     */
    public static final String EXPERT_HISTORY_TYPE_SERVICE = "41";
    public static final String EXPERT_HISTORY_TYPE_EXTRACTION = "31";
    /**
     * 消费类型 用户购买服务11
     */
    public static final String PURCHASE_HISTORY_TYPE_COST = "11";


    /**
     * 充值类型
     */
    public static final String PURCHASE_HISTORY_TYPE_RECHARGE = "21";

    //调用类型，1普通用户,2专家版
    private int mSearchType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_purchase_history);
        init();
    }

    private void init() {
        btnLeft = (Button) findViewById(R.id.btnLeft);
        tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        strRight = (TextView) findViewById(R.id.strRight);
        // 1 is the default when the extra is missing and selects the user endpoints, title and
        // back target; 2 selects the expert labels in initRadioButton.
        mSearchType = getIntent().getIntExtra("searchType", 1);
        String title = mSearchType == 1 ? "收支明细" : "收入明细";

        btnLeft.setText(title);
        tvMiddle.setVisibility(View.GONE);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchaseHistoryActivity.this.onBackPressed();
            }
        });

        //header初始化
        mHeader = getLayoutInflater().inflate(R.layout.header_purchase_history, null);
        mHeaderCost = (TextView) mHeader.findViewById(R.id.headerCost);
        mHeaderRecharge = (TextView) mHeader.findViewById(R.id.headerRecharge);

        mListAdapter = new PurchaseHistoryAdapter(this);
        mListView = (ListView) findViewById(R.id.listView);

        // The header is added before setAdapter, then initRadioButton removes it again, so the
        // first "all" view starts without the totals header; the recharge and cost buttons put it
        // back.
        mListView.addHeaderView(mHeader);
        listEmpty = findViewById(R.id.list_empty);
        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastItemIndex;
            private int doLoad;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Trigger point is five rows before the end of the pages loaded so far: with 40
                // per page it is 35 on page 1 and 75 on page 2.
                doLoad = PurchaseHistoryActivity.this.pageCount
                        * PurchaseHistoryActivity.this.mPage - 5;

                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
                        && lastItemIndex >= doLoad) {
                    loadNextPage();
                } else if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
                        && lastItemIndex - (PurchaseHistoryActivity.this.mListAdapter.getList().size()) == 0) {
                    loadNextPage();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Last visible position minus one more. For example, first 30 with 8 visible gives
                // 36, which passes the page-1 threshold of 35 once scrolling stops.
                lastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
            }
        });

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.swipeContainer);
        mPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                PurchaseHistoryActivity.this.isRefresh = true;
                onRefresh();
            }
        });

        // The footer pull also sets isRefresh, so it reloads from page 1 instead of appending;
        // appending is left to the scroll listener.
        mPullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                PurchaseHistoryActivity.this.isRefresh = true;
                onRefresh();
            }
        });

        refreshProgressBar = findViewById(R.id.refreshProgressBar);

        initRadioButton();
        getAccountInfo();

        // The first load is a refresh, because isRefresh starts true: page 1 with the default
        // "all" filter.
        mIsIn = false;
        showLoading();
        mPullToRefreshView.onFooterRefreshCompleteGone();
        onRefresh();
    }

    @Override
    public void onBackPressed() {
        // Back starts the parent screen explicitly and finishes this one instead of popping the
        // stack. Expert mode passes on the income extra it was started with.
        Intent intent = new Intent(this, mSearchType == 1 ? WealthActivity.class : IncomeActivity.class);
        if (mSearchType != 1) {
            intent.putExtra("income", getIntent().getStringExtra("income"));
        }
        startActivity(intent);
        finish();
    }

    private void showLoading() {
        listEmpty.setVisibility(View.GONE);
        refreshProgressBar.setVisibility(View.VISIBLE);
    }

    //刷新充值消费按钮
    private void initRadioButton()
    {
        mListView.removeHeaderView(mHeader);
        mAll = (RadioButton) findViewById(R.id.all);
        mRecharge = (RadioButton) findViewById(R.id.recharge);
        mCost = (RadioButton) findViewById(R.id.cost);
        if (mSearchType == 2)
        {
            mRecharge.setText("提现记录");
            mCost.setText("服务记录");

        }
        else
        {
            mRecharge.setText("充值记录");
            mCost.setText("消费记录");
        }
        mAll.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // "-1" sends no type parameter, so every kind is
                                        // requested. The header is removed because no single total
                                        // fits this view.
                                        mType = "-1";
                                        isRefresh = true;
                                        mListView.removeHeaderView(mHeader);
                                        showLoading();
                                        onRefresh();
                                    }
                                }
        );
        mRecharge.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             isRefresh = true;
                                             // Experts get withdrawals (31) under this button,
                                             // users get top-ups (21), and only the matching
                                             // accumulated total is made visible.
                                             if (mSearchType == 2)
                                             {
                                                 mType = EXPERT_HISTORY_TYPE_EXTRACTION;
                                             }
                                             else
                                             {
                                                 mType = PURCHASE_HISTORY_TYPE_RECHARGE;
                                             }
                                             // Keeps the header from being added twice when
                                             // switching between the recharge and cost filters.
                                             if (mListView.getHeaderViewsCount() < 1) {
                                                 mListView.addHeaderView(mHeader);
                                             }
                                             mHeaderCost.setVisibility(View.GONE);
                                             mHeaderRecharge.setVisibility(View.VISIBLE);

                                             showLoading();
                                             onRefresh();
                                         }
                                     }
        );
        mCost.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                         isRefresh = true;
                                         if (mSearchType == 2)
                                         {
                                             mType = EXPERT_HISTORY_TYPE_SERVICE;
                                         }
                                         else
                                         {
                                             mType = PURCHASE_HISTORY_TYPE_COST;
                                         }
                                         if (mListView.getHeaderViewsCount() < 1) {
                                             mListView.addHeaderView(mHeader);
                                         }
                                         mHeaderCost.setVisibility(View.VISIBLE);
                                         mHeaderRecharge.setVisibility(View.GONE);

                                         showLoading();
                                         onRefresh();
                                     }
                                 }
        );
    }

    private void onRefresh() {
        if (!mIsIn || isRefresh) {
            mIsIn = true;
            if (isRefresh) {
                // Emptying before the reply arrives keeps rows of the old filter or pages off
                // screen while the new request loads.
                mListAdapter.clear();
                mListAdapter.notifyDataSetChanged();
            }
            mPage = isRefresh ? 1 : mPage;
            // Captured so the callback can tell whether it still answers the latest request: a
            // filter switch changes mType, and a refresh or next-page load changes mPage.
            final String type = mType;
            final int page = mPage;
            String url = UrlUtils.getUrl(this, mSearchType==1?R.string.url_vaccounts_details_1:R.string.url_vaccounts_details_2);
            Map<String, String> params = new HashMap<String, String>();
            params.put("count", "" + pageCount);
            params.put("page", "" + mPage);

            // 判断是否是充值消费
            if (!"-1".equals(mType)) {
                params.put("type", mType);
            }
            TaskUtils.httpGet(this, url, params, new TaskUtils.Callback() {
                @Override
                public void finish(TaskUtils.HttpResponse response) {
                    // A later filter or refresh has replaced this request.
                    if (!type.equals(mType) || page != mPage) {
                        return;
                    }
                    if (response.code != 200) {
                        error(response.code);
                        return;
                    }
                    if (PurchaseHistoryActivity.this.isRefresh) {
                        PurchaseHistoryActivity.this.mListAdapter.clear();
                    }
                    // isRefresh returns to true after every reply, so each append request depends
                    // on loadNextPage clearing it just before.
                    PurchaseHistoryActivity.this.isRefresh = true;

                    // The response body is read as a JSON array of transaction records.
                    List<PurchaseHistory> list = TaskUtils.toList((JSONArray) response.object, PurchaseHistory.class);
                    Log.v("onRefresh answer list.size", list.size() + " mPage = " + mPage);

                    // An empty page undoes the increment made by loadNextPage. After an empty
                    // refresh mPage drops to 0, the scroll threshold becomes 40*0-5 = -5, and the
                    // next idle scroll asks for page 1 again.
                    if (list.size() < 1) {
                        mPage--;
                        mPullToRefreshView.onHeaderRefreshComplete();
                        mPullToRefreshView.onFooterRefreshCompleteGone();
                        if (mListAdapter.getList().isEmpty()) {
                            listEmpty.setVisibility(View.VISIBLE);
                        }
                        refreshProgressBar.setVisibility(View.GONE);
                        mIsIn = false;
                    } else if ((PurchaseHistoryActivity.this.isRefresh || PurchaseHistoryActivity.this.mListAdapter.getList() == null || !PurchaseHistoryActivity.this.mListAdapter.getList().contains(list.get(0)))
                            && PurchaseHistoryActivity.this.mListAdapter.getList() != null && !PurchaseHistoryActivity.this.mListAdapter.getList().contains(list.get(0))) {
                        // Reached only when the reply's first record is not already in the list,
                        // so a page delivered twice is not appended again. Because isRefresh was
                        // set true just above, the first half of the condition always holds.
                        PurchaseHistoryActivity.this.mListAdapter.addAll(list);
                        PurchaseHistoryActivity.this.mListAdapter.notifyDataSetChanged();

                        mPullToRefreshView.onHeaderRefreshComplete();
                        mPullToRefreshView.onFooterRefreshCompleteGone();
                        if (mListAdapter.getList().isEmpty()) {
                            listEmpty.setVisibility(View.VISIBLE);
                        }
                        refreshProgressBar.setVisibility(View.GONE);
                        mIsIn = false;
                    } else {
                        // The reply's first record is already listed, so nothing is added and only
                        // the loading indicators are reset.
                        mPullToRefreshView.onHeaderRefreshComplete();
                        mPullToRefreshView.onFooterRefreshCompleteGone();
                        if (mListAdapter.getList().isEmpty()) {
                            listEmpty.setVisibility(View.VISIBLE);
                        }
                        refreshProgressBar.setVisibility(View.GONE);
                        mIsIn = false;
                    }
                }

                @Override
                public void error(int errorCode) {
                    // The empty view stays hidden on failure, so a failed first load leaves a
                    // blank list instead of the empty message.
                    listEmpty.setVisibility(View.GONE);
                    refreshProgressBar.setVisibility(View.GONE);
                    mPullToRefreshView.onHeaderRefreshComplete();
                    mPullToRefreshView.onFooterRefreshCompleteGone();
                    // The failed page is asked again by the next scroll.
                    mPage--;
                    mIsIn = false;
                }
            });
        }
    }

    private void loadNextPage() {
        // Ignored while any request is in flight, so repeated idle-scroll events cannot skip
        // pages.
        if (mIsIn) {
            return;
        }
        // For example, once page 1 has filled 40 rows, stopping at row 35 asks for page 2 with
        // count 40.
        mPage++;
        isRefresh = false;
        onRefresh();
    }


    private void getAccountInfo() {
        // A separate request for balance and totals that does not depend on paging and is not
        // guarded by mIsIn. On failure the error callback does nothing, and the labels keep their
        // layout text.
        String url = UrlUtils.getUrl(this, mSearchType==1?R.string.url_vaccounts_show:R.string.url_vaccounts_expert);
        TaskUtils.httpGet(this, url, new TaskUtils.Callback() {
            @Override
            public void finish(TaskUtils.HttpResponse response) {
                AccountInfo info = TaskUtils.toObject((JSONObject) response.object, AccountInfo.class);
                if (info != null && response.code == 200) {
                    // replaceAll treats "x" as a regular expression and puts the formatted amount
                    // in place of each x in the template; each template here has one.
                    strRight.setText("当前余额:x元".replaceAll("x", CurrencyUtils.formatCurrency(info.getMoney())));
                    if (info.getAccountSum() != null) {
                        // Expert wording is the default, and search type 1 swaps in spending and
                        // top-up labels.
                        String cost = "累积收入    x元";
                        String recharge = "累积提现    x元";
                        if (mSearchType == 1) {
                            cost = "累积消费    x元";
                            recharge = "累积充值    x元";
                        }
                        // A total shows 0.00 only when both the user field and the expert field
                        // are null. Otherwise the field that matches the search type is formatted.
                        if (info.getAccountSum().getCost() == null&&info.getAccountSum().getServiceIncome() == null) {
                            mHeaderCost.setText(cost.replaceAll("x", "0.00"));
                        } else {
                            if(mSearchType==1)  mHeaderCost.setText(cost.replaceAll("x", CurrencyUtils.formatCurrency(info.getAccountSum().getCost())));
                            else mHeaderCost.setText(cost.replaceAll("x", CurrencyUtils.formatCurrency(info.getAccountSum().getServiceIncome())));
                        }
                        if (info.getAccountSum().getRecharge() == null&&info.getAccountSum().getServiceWithdraw() == null) {
                            mHeaderRecharge.setText(recharge.replaceAll("x", "0.00"));
                        } else {
                            if(mSearchType==1) mHeaderRecharge.setText(recharge.replaceAll("x", CurrencyUtils.formatCurrency(info.getAccountSum().getRecharge())));
                            else mHeaderRecharge.setText(recharge.replaceAll("x", CurrencyUtils.formatCurrency(info.getAccountSum().getServiceWithdraw())));
                        }
                    }

                }
            }

            @Override
            public void error(int errorCode) {
            }
        });
    }


}
