/*
 * Shows one paged list of questions, configured by intent extras: intentQuestionTag (title and
 * query value), intentQuestionType (default 1) and questionSearchType (default 1). search picks
 * getQuestions for search type 1 and getIssueOrCollect for any other, and mIsLoading lets only one
 * request run at a time. Scrolling near the end calls loadNextPage, which moves mPage forward and
 * searches again. Each response is appended to QuestionSearchAdapter, and each failure moves mPage
 * back and clears the flag.
 */
package app.telmevia.zhiyu.activity.question;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.activity.question.bean.Question;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.UrlUtils;

import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionSearchActivity extends BaseActivity {

    private ListView mListView;
    private QuestionSearchAdapter mListAdapter;
    private View mListFootLayout;
    private RelativeLayout mLoading;
    private View listEmpty;
    private View refreshProgressBar;

    /**
     * pageCount is the row count sent by getQuestions and sets the scroll threshold; mPage is the
     * 1-based page of the next request.
     */
    private int pageCount=20, mPage=1;
    private String tag;
    /**
     * 1 sends the tag as a tag filter, 3 sends it as keyword, and any other value is sent as the
     * type parameter.
     */
    private Integer type;
    /**
     * 1 uses the question list endpoint, 3 the collects list, 4 the reply list, and any other
     * value the user's own list.
     */
    private int searchType;
    private Button btnLeft;
    private TextView tvMiddle;
    private Button btnRight;
    private TextView mMore;
    /**
     * True while a request is in progress; search and loadNextPage do nothing while it is set.
     */
    private boolean mIsLoading;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_question_search);

        init();
    }

    private void init() {
        tag = getIntent().getStringExtra("intentQuestionTag");
        type = getIntent().getIntExtra("intentQuestionType", 1);
        searchType = getIntent().getIntExtra("questionSearchType", 1);
        btnLeft = (Button) findViewById(R.id.btnLeft);
        tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        btnRight = (Button) findViewById(R.id.btnRight);
        // A temporary title; getQuestions replaces it with a search prefix, except for the 等你答
        // tag.
        btnLeft.setText(tag);
        tvMiddle.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mListFootLayout = getLayoutInflater().inflate(R.layout.listitem_footer_layout, null);
        mMore = (TextView) mListFootLayout.findViewById(R.id.listitem_footer_layout_more_textview);
        mLoading = (RelativeLayout) mListFootLayout.findViewById(R.id.listitem_footer_layout_loading_layout);

        mListAdapter = new QuestionSearchAdapter(this);
        mListView = (ListView) findViewById(R.id.listView);
        // The footer is added before setAdapter, which older Android versions require for
        // addFooterView.
        mListView.addFooterView(mListFootLayout);
        mListView.setAdapter(mListAdapter);
        // The 等你答 tag gets its own empty view; every other tag uses the shared one.
        if ("等你答".equals(tag)) {
            mListView.setEmptyView(findViewById(R.id.list_empty_late));
        } else {
            mListView.setEmptyView(findViewById(R.id.list_empty));
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer row has no question and opens nothing.
                Question question = (Question) parent.getAdapter().getItem(position);
                if (question != null) {
                    Intent intent = new Intent(QuestionSearchActivity.this, AnswerActivity.class);
                    intent.putExtra("intentQuestionId", question.getId());
                    startActivity(intent);
                }
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int doLoad, lastItemIndex;

            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // With 20 rows per page, page 1 gives 15 and page 2 gives 35, so a new page is
                // asked for about five rows before the loaded end.
                doLoad = pageCount * mPage - 5;
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && (lastItemIndex) >= doLoad) {
                    loadNextPage();
                }else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && (lastItemIndex - mListAdapter.getList().size()) == 0) {
                        loadNextPage();
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Two less than the last visible index, which counts the footer row: first 10 and
                // 7 visible gives 15.
                lastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;

            }
        });

        if ("等你答".equals(tag)) {
            listEmpty = findViewById(R.id.list_empty_late);
        }else{
            listEmpty = findViewById(R.id.list_empty);
        }

        refreshProgressBar = findViewById(R.id.refreshProgressBar);

        // The empty view starts hidden and the progress bar visible until the first response
        // arrives.
        listEmpty.setVisibility(View.GONE);
        refreshProgressBar.setVisibility(View.VISIBLE);

        // Cleared before the first search, which would otherwise be skipped.
        mIsLoading = false;
        mMore.setVisibility(View.GONE);
        search();
    }

    private void loadNextPage() {
        if (!mIsLoading) {
            // mPage is incremented before the request and stepped back if it fails.
            mPage++;
            mMore.setVisibility(View.GONE);
            mLoading.setVisibility(View.VISIBLE);
            search();
        }
    }


    /**
     * The flag is set before the request is sent and cleared in both callbacks, so a scroll during
     * a load adds no second request.
     */
    private void search() {
        if (!mIsLoading) {
            mIsLoading = true;
            if (searchType == 1) {
                getQuestions();
            } else {
                getIssueOrCollect();
            }
        }

    }


    private void getQuestions() {
        btnLeft.setText("搜索："+tag);

        String api = UrlUtils.getUrl(this, R.string.url_questions_list);
        Map<String, String> params = new HashMap<>();
        params.put("page", mPage+"");
        params.put("count", pageCount+"");
        // Example: the 等你答 tag from the pager with default type 1 sends page, count 20 and
        // answer_count 0, and the tag parameter is removed.
        if (type == 1) {
            params.put("tag", tag);

            if ("等你答".equals(tag)) {
                params.put("answer_count", "0");
                params.remove("tag");
                btnLeft.setText(tag);
            }else if ("热门".equals(tag)) {
                params.put("answer_count", "+20");
                params.remove("tag");
            }
        } else if (type == 3) {
            params.put("keyword", tag);

        }else{
            params.put("type", type+"");

        }




        // Results are appended, and mIsLoading is cleared on both paths so scrolling can load again.
        TaskUtils.httpGet(this, api, params, new TaskUtils.Callback() {
            @Override
            public void error(int code) {
                // The page goes back only above 1, so a failed first load retries page 1.
                if (mPage > 1) {
                    mPage--;
                }
                mLoading.setVisibility(View.GONE);
                refreshProgressBar.setVisibility(View.GONE);
                mIsLoading = false;
            }

            @Override
            public void finish(TaskUtils.HttpResponse response) {
                List<Question> list = TaskUtils.toList("questions", (JSONObject) response.object, Question.class);
                // Rows are appended without the duplicate check used on the pager screen.
                mListAdapter.addAll(list);
                mListAdapter.notifyDataSetChanged();
                mLoading.setVisibility(View.GONE);
                refreshProgressBar.setVisibility(View.GONE);
                mIsLoading = false;
            }
        });
    }

    private void getIssueOrCollect() {
        // Chooses the endpoint by searchType; this request sends only the page number, with no
        // count.
        String api = UrlUtils.getUrl(this, R.string.url_questions_me_list);
        if (searchType == 3) {
            api = UrlUtils.getUrl(this, R.string.url_questions_collects_list);
        }else if (searchType == 4){
            api = UrlUtils.getUrl(this,R.string.url_questions_me_reply_list);
        }
        Map<String, String> params = new HashMap<>();
        params.put("page", mPage+"");


        TaskUtils.httpGet(this, api, params, new TaskUtils.Callback() {
            @Override
            public void error(int code) {
                if (mPage > 1) {
                    mPage--;
                }
                mLoading.setVisibility(View.GONE);
                refreshProgressBar.setVisibility(View.GONE);
                mIsLoading = false;
            }

            @Override
            public void finish(TaskUtils.HttpResponse response) {
                List<Question> list = TaskUtils.toList("questions", (JSONObject) response.object, Question.class);
                mLoading.setVisibility(View.GONE);
                mMore.setVisibility(View.GONE);
                mListAdapter.addAll(list);
                mListAdapter.notifyDataSetChanged();
                // The empty view is shown only when no page has brought any rows.
                if (mListAdapter.getCount() == 0) {
                    listEmpty.setVisibility(View.VISIBLE);
                }
                refreshProgressBar.setVisibility(View.GONE);
                mIsLoading = false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onPageStart("QuestionSearchScreen");

        // Activity session tracking runs alongside the named page tracking and is paired with
        // onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("QuestionSearchScreen");

        MobclickAgent.onPause(this);
    }

}
