/*
 * Shows the texts of type "100" messages as a plain string list. onCreate builds the title bar and
 * list in init, then requests the messages. The callback stores the returned "messages" array
 * under MSG_100_LIST via MessageUtils, reads that stored list back, and replaces the adapter
 * contents with each message's text. On error only the spinner is hidden.
 */
package app.telmevia.zhiyu.activity.message;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.activity.message.bean.MessageDetail;
import app.telmevia.zhiyu.util.MessageUtils;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.UrlUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Secy Activity
 */
public class SecyActivity extends BaseActivity {
    private Button btnLeft;
    private TextView tvMiddle;
    private Button btnRight;
    private ArrayAdapter<String> mListAdapter;
    private ListView mListView;
    private View listEmpty;
    private View refreshProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_secy);
        init();
        // Runs after init because the callback uses the adapter and spinner that init assigns.
        getMessageDetails();
    }

    private void init() {
        btnLeft = (Button) findViewById(R.id.btnLeft);
        tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        btnRight = (Button) findViewById(R.id.btnRight);
        btnLeft.setText("小秘书");
        tvMiddle.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);
        btnLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SecyActivity.this.finish();
            }
        });
        mListView = (ListView) findViewById(R.id.secyListView);
        // Each string is bound into the secyContent TextView of the adapter_secy row layout.
        mListAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.adapter_secy, R.id.secyContent);
        mListView.setAdapter(mListAdapter);

        listEmpty = findViewById(R.id.list_empty);
        // The ListView shows listEmpty whenever the adapter has no items.
        mListView.setEmptyView(listEmpty);
        mListView.setEmptyView(findViewById(R.id.list_empty));

        listEmpty = findViewById(R.id.list_empty);
        refreshProgressBar = findViewById(R.id.refreshProgressBar);
        // The empty view is hidden while loading; this screen never shows it directly, so it
        // reappears only through the ListView's own empty handling after the data changes.
        listEmpty.setVisibility(View.GONE);
        refreshProgressBar.setVisibility(View.VISIBLE);

    }


    private void getMessageDetails() {
        String url = UrlUtils.getUrl(this, R.string.url_messages_list);
        final Map<String, String> params = new HashMap<String, String>();
        params.put("type", "100");
        TaskUtils.httpGet(SecyActivity.this, url, params, new TaskUtils.Callback() {
            @Override
            public void finish(TaskUtils.HttpResponse response) {
                JSONObject json = (JSONObject) response.object;
                // Rows come from the stored copy read back under the same key, not straight from
                // the response.
                MessageUtils.saveMessages(json.getJSONArray("messages"), "MSG_100_LIST");
                List<MessageDetail> list = MessageUtils.getMessages("MSG_100_LIST");

                // Clearing first makes each load replace the rows instead of appending to them.
                mListAdapter.clear();
                for (MessageDetail messageDetail : list) {
                    mListAdapter.add(messageDetail.getText());
                }
                mListAdapter.notifyDataSetChanged();
                refreshProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void error(int code) {
                // Failure leaves any rows already shown and only stops the spinner.
                refreshProgressBar.setVisibility(View.GONE);
            }
        });
    }


}
