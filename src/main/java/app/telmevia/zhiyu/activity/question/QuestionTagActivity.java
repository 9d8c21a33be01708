/*
 * Shows the user's past search keywords and opens QuestionSearchActivity for a typed keyword. All
 * keywords live in one comma-separated preference string under KEY_SEARCH_KEYWORDS_RECORDS, newest
 * first. getSearchKeywordList is the single reader: it splits that string and trims storage to
 * nine entries. The search button goes through search, then saveSearchKeyword, which prepends the
 * keyword, refills SearchRecordAdapter and resizes the ListView. The clear label empties the
 * string. initRecords must run before any save or clear, since both use mListAdapter.
 */
package app.telmevia.zhiyu.activity.question;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.util.PreferenceUtil;
import app.telmevia.zhiyu.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class QuestionTagActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Stored value has a trailing comma, e.g. "b,a," after saving "a" then "b".
     */
    public static final String KEY_SEARCH_KEYWORDS_RECORDS = "KEY_SEARCH_KEYWORDS_RECORDS";

    private ImageButton btnLeft;
    private EditText tvMiddle;
    private Button btnRight;
    private TextView clear;

    private ListView mListView;

    private SearchRecordAdapter mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects window features requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_question_tag);

        init();
        // Runs after setContentView because it looks up listView in the inflated layout.
        initRecords();
    }

    private void init() {

        tvMiddle = (EditText) findViewById(R.id.tvMiddle);

        btnLeft = (ImageButton) findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search(tvMiddle.getText().toString(), 3);
            }
        });

        clear = (TextView) findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cleanSearchKeywords();
            }
        });
    }

    private void initRecords() {
        mListView = (ListView) findViewById(R.id.listView);
        mListAdapter = new SearchRecordAdapter(this);

        mListAdapter.addAll(getSearchKeywordList());

        mListView.setAdapter(mListAdapter);

        // 根据所有条目的高度设置ListView的高度
        int totalHeight = 0;
        // Each row is inflated fresh (null convertView) and measured without limits, so the
        // ListView can be sized to show every row without its own scrolling.
        for (int i = 0; i < mListAdapter.getCount(); i++) {
            View listItem = mListAdapter.getView(i, null, mListView);
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        // Adds one divider between each pair of rows, e.g. 3 rows of 40px with a 1px divider give
        // 120 + 2 = 122.
        params.height = totalHeight + (mListView.getDividerHeight() * (mListAdapter.getCount() - 1));
        mListView.setLayoutParams(params);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    }

    /**
     * keywordType is passed through unless the keyword equals the tag_best string, which always
     * uses type 2; the search button passes 3.
     */
    private void search(String keyword, int keywordType) {
        // An empty keyword only shows a toast; nothing is started or saved.
        if (TextUtils.isEmpty(keyword)) {
            ToastUtils.showLong(QuestionTagActivity.this, "请输入关键词");
        } else {

            Intent intent = new Intent(QuestionTagActivity.this, QuestionSearchActivity.class);
            if (keyword.equals(getString(R.string.tag_best))) {
                intent.putExtra("intentQuestionTag", keyword);
                intent.putExtra("intentQuestionType", 2);
            } else {
                intent.putExtra("intentQuestionTag", keyword);
                intent.putExtra("intentQuestionType", keywordType);
            }
            startActivity(intent);

            // Saved after the search screen is started, so the list here is already refreshed when
            // the user returns.
            saveSearchKeyword(keyword);
        }
    }

    private void saveSearchKeyword(String keyword) {

        String searchRecords = getSearchKeywordStr();

        // An exact duplicate returns early, so an old keyword keeps its place rather than moving
        // to the front.
        if (!getSearchKeywordList().isEmpty()) {
            for (String savedKeyword : getSearchKeywordList()) {
                if (savedKeyword.equals(keyword)) {
                    return;
                }
            }
        }

        if (TextUtils.isEmpty(searchRecords)) {
            // First record, e.g. "a" is stored as "a,".
            PreferenceUtil.getInstance().putString(KEY_SEARCH_KEYWORDS_RECORDS, keyword + ",");
        } else {
            // Prepends to the current string, so "a," becomes "b,a," when saving "b".
            PreferenceUtil.getInstance().putString(KEY_SEARCH_KEYWORDS_RECORDS, keyword + "," + getSearchKeywordStr());
        }

        // Refilled from storage; after a tenth save the returned list still holds all ten, while
        // storage is cut back to nine by the same read.
        mListAdapter.clear();
        mListAdapter.addAll(getSearchKeywordList());


        // Same height sum as initRecords, repeated because the row count has changed.
        int totalHeight = 0;
        for (int i = 0; i < mListAdapter.getCount(); i++) {
            View listItem = mListAdapter.getView(i, null, mListView);
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        params.height = totalHeight + (mListView.getDividerHeight() * (mListAdapter.getCount() - 1));
        mListView.setLayoutParams(params);

        mListAdapter.notifyDataSetChanged();
    }

    private String getSearchKeywordStr() {
        return PreferenceUtil.getInstance().getString(KEY_SEARCH_KEYWORDS_RECORDS);
    }

    /**
     * Splits the stored string, skipping empty pieces, so "c,,b,a," yields [c, b, a]. Each call
     * also rewrites storage when it holds more than nine entries.
     */
    private List<String> getSearchKeywordList() {

        List<String> keywords = new ArrayList<>();
        StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(getSearchKeywordStr())) {

            // The trailing comma would leave an empty last piece; split drops trailing empty
            // strings and the isEmpty check catches inner ones.
            String[] searchRecords = getSearchKeywordStr().split(",");

            int recordCount = 0;
            for (String records : searchRecords) {
                if (!TextUtils.isEmpty(records)) {
                    keywords.add(records);
                    recordCount++;
                    // The builder collects only entries 1 to 9, which is the value written back to
                    // storage when recordCount exceeds 9.
                    if (recordCount < 10) {
                        sb.append(records).append(",");
                    }
                }
            }
            // 记录超过9条时只保存前9条
            if (recordCount > 9) {
                // Since new keywords are prepended, the kept first nine are the nine most recent.
                PreferenceUtil.getInstance().putString(KEY_SEARCH_KEYWORDS_RECORDS, sb.toString());
            }
        }

        return keywords;

    }

    private void cleanSearchKeywords() {

        // Writing an empty string makes the following read return an empty list.
        PreferenceUtil.getInstance().putString(KEY_SEARCH_KEYWORDS_RECORDS, "");

        mListAdapter.clear();
        mListAdapter.addAll(getSearchKeywordList());
        mListAdapter.notifyDataSetChanged();
    }
}
