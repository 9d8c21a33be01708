/*
 * Shows a paged list of likes, either the ones the user received or the ones they gave, chosen by
 * the "gooded" extra. onRefresh fetches page mPage and appends its "answers" to the adapter.
 * loadNextPage advances mPage and calls onRefresh, and mIsIn lets only one such request start at a
 * time. The scroll listener calls loadNextPage when scrolling stops near the end of the loaded
 * rows.
 */
package app.telmevia.zhiyu.activity.me;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.activity.me.bean.GoodToMe;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.UrlUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 赞过我/我赞过的
 */
public class GoodToMeActivity extends BaseActivity {

	private Button btnLeft;// 左侧按钮
	private TextView tvMiddle;// 中间标题
	private Button btnRight;// 右侧按钮
	private ListView mListView;

	private List<GoodToMe> list;
	private GoodToMeAdapter mListAdapter;
	private View mListFootLayout;
	private TextView mMore;
	private RelativeLayout mLoading;

	/**
	 * Page size used only for the scroll threshold below.
	 */
	private int pageCount = 20;
	/**
	 * Starts at 1, so the first onRefresh asks for page 1.
	 */
	private int mPage = 1;
	/**
	 * Set by loadNextPage and cleared by both callbacks, so a second scroll cannot start a request
	 * while one is running.
	 */
	private boolean mIsIn;

	private View listEmpty;
	private View refreshProgressBar;
	private boolean isGooded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_good_to_me);
		// True only when the extra is exactly "gooded"; a missing extra gives false and the
		// received-likes list.
		isGooded = "gooded".equals(getIntent().getStringExtra("gooded"));
		init();
		initListView();
	}

	private void init() {
		btnLeft = (Button) findViewById(R.id.btnLeft);
		tvMiddle = (TextView) findViewById(R.id.tvMiddle);
		btnRight = (Button) findViewById(R.id.btnRight);

		String title = isGooded ? "我赞过的" : "赞过我的";
		btnLeft.setText(title);
		tvMiddle.setVisibility(View.GONE);
		btnRight.setVisibility(View.GONE);

		btnLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initListView() {

		mListFootLayout = getLayoutInflater().inflate(R.layout.listitem_footer_layout, null);
		mMore = (TextView) mListFootLayout.findViewById(R.id.listitem_footer_layout_more_textview);
		mLoading = (RelativeLayout) mListFootLayout.findViewById(R.id.listitem_footer_layout_loading_layout);

		mListAdapter = new GoodToMeAdapter(this);
		mListAdapter.setGooded(isGooded);
		mListView = (ListView) findViewById(R.id.listView);

		mListView.addFooterView(mListFootLayout);
		mListView.setAdapter(mListAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int lastItemIndex;
			private int doLoad;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The threshold is five rows before the end of the pages loaded so far. For
				// example, mPage 1 gives 15 and mPage 2 gives 35, and an idle scroll with
				// lastItemIndex at or past it loads the next page.
				doLoad = pageCount * mPage - 5;
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastItemIndex >= doLoad) {
					loadNextPage();
				} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && (lastItemIndex - mListAdapter.getList().size()) == 0) {// 列表不足一页时滚到底部也加载下一页
					loadNextPage();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// This is the position of the last visible row minus one; for example,
				// firstVisibleItem 10 with 8 visible rows gives 16.
				lastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
			}
		});
		mMore.setVisibility(View.GONE);

		listEmpty = findViewById(R.id.list_empty);
		refreshProgressBar = findViewById(R.id.refreshProgressBar);
		listEmpty.setVisibility(View.GONE);
		refreshProgressBar.setVisibility(View.VISIBLE);
		// Cleared before the first load so that the first qualifying scroll can start a next-page
		// request.
		mIsIn = false;
		onRefresh();
	}

	private void onRefresh() {

		String url = isGooded ? UrlUtils.getUrl(GoodToMeActivity.this, R.string.url_questions_goodeds) :
				UrlUtils.getUrl(GoodToMeActivity.this, R.string.url_questions_goods);
		Map<String, String> params = new HashMap<String, String>();
		params.put("page", mPage + "");
		TaskUtils.httpGet(GoodToMeActivity.this, url, params, new TaskUtils.Callback() {
			@Override
			public void error(int errorCode) {
				// The failed page is asked again by the next scroll.
				mPage = mPage - 1;
				mLoading.setVisibility(View.GONE);
				refreshProgressBar.setVisibility(View.GONE);
				mIsIn = false;
			}

			@Override
			public void finish(TaskUtils.HttpResponse response) {
				List<GoodToMe> answers = TaskUtils.toList("answers", (JSONObject) response.object, GoodToMe.class);
				// An empty page rolls mPage back, so the next scroll asks for the same page number
				// again and the adapter is left as it was.
				if (answers.size() < 1) {
					mPage = mPage - 1;
				} else {
					// Holds only the latest non-empty page, not every row. It is used just for the
					// empty-view check below.
					list = answers;
					mListAdapter.addAll(list);
					mListAdapter.notifyDataSetChanged();
				}
				
				mLoading.setVisibility(View.GONE);
				mMore.setVisibility(View.GONE);
				// Once any page has returned rows, list stays non-empty, so the empty view appears
				// only when no page has ever returned rows.
				if (list == null || list.isEmpty()) {
					listEmpty.setVisibility(View.VISIBLE);
				}
				refreshProgressBar.setVisibility(View.GONE);
				mIsIn = false;
			}
		});
	}

	/**
	 * 加载下一页
	 */
	private void loadNextPage() {
		if (!mIsIn) {
			mIsIn = true;
			// Incremented before the request; the error and empty-page paths undo it.
			mPage = mPage + 1;
			mMore.setVisibility(View.GONE);
			mLoading.setVisibility(View.VISIBLE);
			onRefresh();
		}
	}
}
