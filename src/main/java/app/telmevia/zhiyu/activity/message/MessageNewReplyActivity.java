/*
 * Lists the questions that have new replies. onCreate builds the title bar and list in init, which
 * then fetches messages of type "400". The callback parses each message's text as JSON, takes its
 * "question" object, keeps one row per question id while counting repeats, and hands both the rows
 * and the counts to the adapter. Tapping a row opens AnswerActivity for that question, drops the
 * row, and closes the screen once none remain.
 */
package app.telmevia.zhiyu.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.activity.message.bean.MessageDetail;
import app.telmevia.zhiyu.activity.message.bean.MessageNewReply;
import app.telmevia.zhiyu.activity.question.AnswerActivity;
import app.telmevia.zhiyu.activity.question.QuestionPagerFragment;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.UrlUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新回复Activity
 */
public class MessageNewReplyActivity extends BaseActivity {

    private Button btnLeft;
    private TextView tvMiddle;
    private Button btnRight;
    private MessageNewReplyAdapter mListAdapter;
    private ListView mListView;
    private View listEmpty;
    private View refreshProgressBar;
    private List<MessageNewReply> msgList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android refuses window features once content has been
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the question-search layout; init looks up btnLeft, listView, list_empty and
        // refreshProgressBar in it.
        setContentView(R.layout.activity_question_search);
        init();
    }

    private void init() {
        btnLeft = (Button) findViewById(R.id.btnLeft);
        tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        btnRight = (Button) findViewById(R.id.btnRight);
        // The left button serves as both the title and the back action, so the middle and right
        // views are hidden.
        btnLeft.setText("新回复");
        tvMiddle.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);
        btnLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MessageNewReplyActivity.this.finish();
            }
        });

        mListAdapter = new MessageNewReplyAdapter(this);
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setAdapter(mListAdapter);
        mListView.setEmptyView(findViewById(R.id.list_empty));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Adapter中设置的getItem 发挥作用
                MessageNewReply reply = (MessageNewReply) parent.getAdapter().getItem(position);
                Intent intent = new Intent(MessageNewReplyActivity.this, AnswerActivity.class);
                intent.putExtra("intentQuestionId", reply.getId());
                MessageNewReplyActivity.this.startActivity(intent);
                // The row is removed after starting the answer screen, so it counts as read; later
                // positions shift down by one. When the last row goes, the activity finishes.
                mListAdapter.removeRead(position);
                mListAdapter.notifyDataSetChanged();
                if (mListAdapter.getCount() < 1) {
                    MessageNewReplyActivity.this.finish();
                }
            }
        });

        listEmpty = findViewById(R.id.list_empty);
        refreshProgressBar = findViewById(R.id.refreshProgressBar);
        // Hides the empty view and shows the spinner while the request runs; the callback turns
        // the empty view on only when no messages came back.
        listEmpty.setVisibility(View.GONE);
        refreshProgressBar.setVisibility(View.VISIBLE);
        getMessageDetails();

        // The extra defaults to false, and the handler is a static field that may not exist yet.
        // When both hold, message 2 is sent to it.
        if (this.getIntent().getBooleanExtra("hiddenReplyQuestionTip", false)
                && QuestionPagerFragment.mHandler != null) {
            Message handlerMsg = new Message();
            handlerMsg.what = 2;
            QuestionPagerFragment.mHandler.sendMessage(handlerMsg);
        }

    }


    private void getMessageDetails() {
        String url = UrlUtils.getUrl(this, R.string.url_messages_list);
        final Map<String, String> params = new HashMap<>();
        // The type parameter "400" is the only filter sent; SecyActivity calls the same URL with
        // "100".
        params.put("type", "400");
        TaskUtils.httpGet(this, url, params, new TaskUtils.Callback() {
            @Override
            public void finish(TaskUtils.HttpResponse response) {
                List<MessageDetail> list = TaskUtils.toList("messages", (JSONObject) response.object, MessageDetail.class);
                // Question id to number of messages about it. Example: messages for questions A,
                // A, B give rows [A, B] and counts {A:2, B:1}, so row A shows 2 new answers.
                Map<String, Integer> map = new HashMap<String, Integer>();
                msgList = new ArrayList<MessageNewReply>();
                for (MessageDetail msg : list) {
                    // Each message's text is itself a JSON string; its "question" object becomes
                    // the row.
                    JSONObject jsonObject = JSON.parseObject(msg.getText());
                    MessageNewReply msgReply = TaskUtils.toObject("question", jsonObject, MessageNewReply.class);
                    Integer value = map.get(msgReply.getId());
                    if (value != null) {
                        map.put(msgReply.getId(), value + 1);
                    } else {
                        map.put(msgReply.getId(), 1);
                        msgList.add(msgReply);
                    }
                }
                // The adapter keeps this map reference and appends the rows to whatever it already
                // holds.
                mListAdapter.addAll(msgList, map);
                mListAdapter.notifyDataSetChanged();
                if (list == null || list.isEmpty()) {
                    listEmpty.setVisibility(View.VISIBLE);
                }
                refreshProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void error(int code) {
                // On failure only the spinner is hidden; the list and empty view are left as they
                // were.
                refreshProgressBar.setVisibility(View.GONE);
            }
        });
    }


}
