/*
 * Lets the user write and post a question. The user types text and taps send; the text is checked,
 * a dialog asks for a tag, and confirming posts the content, tag and IMEI to the server. The same
 * text cannot be sent again within ten minutes of its last successful post, which saveLastQuestion
 * records in UserUtils. The tag dialog is built once and reused. Its buttons are disabled during a
 * post, and resetSending restores them after any failure.
 */
package app.telmevia.zhiyu.activity.question;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseActivity;
import app.telmevia.zhiyu.activity.question.bean.QuestionTag;
import app.telmevia.zhiyu.util.DialogUtils;
import app.telmevia.zhiyu.util.StringUtils;
import app.telmevia.zhiyu.util.SystemUtils;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.ToastUtils;
import app.telmevia.zhiyu.util.UrlUtils;
import app.telmevia.zhiyu.util.UserUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class QuestionEditActivity extends BaseActivity {

    /**
     * Static and public, so it is reachable from other classes. It points at the latest created
     * instance, whose count labels are set only once issueQuestion has shown the dialog.
     */
    public static Handler mHandler;
    private String[] TAGS;
    private List<QuestionTag> mList;
    private QuestionTagAdapter mListAdapter;
    private Dialog mDialog;
    private ColorStateList mButtonColors;
    private TextView checkedCount0;
    private TextView checkedCount1;
    private TextView checkedCount2;
    private EditText etContent;
    private String content;
    private String tag;
    /**
     * Bounds on the trimmed question length, checked in issueQuestion. The text watcher also cuts
     * the raw text to maxInputSize.
     */
    private final int minInputSize = 10;
    private int maxInputSize = 2000;
    private String warningMsg = "最多输入" + maxInputSize + "字,超出部分将不显示";
    private TextView tvMaxInputSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_question_edit);
        TAGS = getResources().getStringArray(R.array.question_edit_tags);
        init();
        initHandler();
    }

    private void init() {
        Button btnLeft = (Button) findViewById(R.id.btnLeft);
        TextView tvMiddle = (TextView) findViewById(R.id.tvMiddle);
        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnLeft.setText(R.string.wenwen_dajia);
        tvMiddle.setVisibility(View.GONE);
        btnRight.setText("发送");

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // allowSendQuestion reads content, so content must be set first.
                content = QuestionEditActivity.this.etContent.getText().toString();
                if(content != null){
                    content = content.trim();
                }
                if(!allowSendQuestion()){
                    Toast.makeText(QuestionEditActivity.this, R.string.question_can_not_send_question_in_10_min,Toast.LENGTH_SHORT).show();
                }else {
                    issueQuestion();
                }
            }
        });
        mList = new ArrayList<>();
        mListAdapter = new QuestionTagAdapter(this);
        // Adds one unchecked tag per entry in the string array, in array order, to feed the
        // dialog's grid.
        for (String tagName : TAGS) {
            QuestionTag questionTag = new QuestionTag();
            questionTag.setTag(tagName);
            questionTag.setChecked(false);
            mList.add(questionTag);
        }
        mListAdapter.addAll(mList);

        tvMaxInputSize = (TextView)findViewById(R.id.tvMaxInputSize);
        etContent = (EditText) findViewById(R.id.etContent);

        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Remaining is the maximum minus the current length. For example, pasting up to
                // 2005 characters gives -5: the text is cut to 2000 and 0 is shown. setText fires
                // this watcher again, which then sees exactly 2000.
                int size = maxInputSize -  etContent.getText().toString().length();
                if(size < 0){
                    Toast toast = Toast.makeText(QuestionEditActivity.this,warningMsg, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 200);
                    toast.show();
                    etContent.setText( etContent.getText().toString().substring(0, maxInputSize));
                    size = 0;
                }
                tvMaxInputSize.setText("剩余 "+ size + " 个字");
            }
        });
        showKeyboard();
    }

    private void showKeyboard() {
        // Asks for the keyboard after 500 ms on the timer's own thread, not right away in init.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) etContent.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(etContent, 0);
            }
        }, 500);
    }

    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A what of 0, 1 or 2 picks which single count label is shown; any other value
                // changes nothing.
                switch (msg.what) {
                    case 0:
                        checkedCount0.setVisibility(View.VISIBLE);
                        checkedCount1.setVisibility(View.GONE);
                        checkedCount2.setVisibility(View.GONE);
                        break;
                    case 1:
                        checkedCount0.setVisibility(View.GONE);
                        checkedCount1.setVisibility(View.VISIBLE);
                        checkedCount2.setVisibility(View.GONE);
                        break;
                    case 2:
                        checkedCount0.setVisibility(View.GONE);
                        checkedCount1.setVisibility(View.GONE);
                        checkedCount2.setVisibility(View.VISIBLE);
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Checks run in order on the trimmed text: empty, under 10, over 2000, then emoji. The first
     * check that fails shows a toast at the top and stops. For example, "  hello  " trims to 5
     * characters and gets the minimum-length toast.
     */
    private void issueQuestion() {
        content = etContent.getText().toString();
        if(content != null){
            content = content.trim();
        }
        if (TextUtils.isEmpty(content)) {
            ToastUtils.showShort(this, "请输入问题", Gravity.TOP, 0, 200);
        } else if (content.length() < minInputSize) {
            ToastUtils.showShort(this, "最少输入"+minInputSize+"字", Gravity.TOP, 0, 200);
        } else if (content.length() > maxInputSize) {
            ToastUtils.showShort(this, warningMsg, Gravity.TOP, 0, 200);
        } else if (StringUtils.containsEmoji(content)) {
            ToastUtils.showShort(this, "发布内容中不能输入表情", Gravity.TOP, 0, 200);
        } else {
            // The dialog and its listeners are built on the first valid send only. Later sends
            // reuse the dialog with the same adapter, so tag choices stay between openings.
            if (mDialog == null) {
                mDialog = DialogUtils.getQuestionTagDialog(this);

                GridView gridView = (GridView) mDialog.findViewById(R.id.dialogQuestionTags);

                gridView.setAdapter(mListAdapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Only redraws the grid so changed check states show; the click does
                        // nothing else here.
                        QuestionEditActivity.this.mListAdapter.notifyDataSetChanged();
                    }
                });

                final View ellipsis = mDialog.findViewById(R.id.ellipsis);
                final Button btnQuxiao = (Button) mDialog.findViewById(R.id.btn_quxiao);
                final Button btn_queren = (Button) mDialog.findViewById(R.id.btn_queren);
                btn_queren.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty tag means none was picked. The ten-minute rule is checked again
                        // at confirm time.
                        tag = QuestionEditActivity.this.mListAdapter.getCheckedTag();
                        if (TextUtils.isEmpty(tag)) {
                            Toast.makeText(QuestionEditActivity.this, "请选择标签", Toast.LENGTH_SHORT).show();
                        } else if(!allowSendQuestion()){
                            Toast.makeText(QuestionEditActivity.this, R.string.question_can_not_send_question_in_10_min,Toast.LENGTH_SHORT).show();
                        } else {
                            // Both buttons are disabled while sending so the question cannot be
                            // posted twice; resetSending undoes this when the post fails.
                            mButtonColors = btn_queren.getTextColors();
                            btn_queren.setClickable(false);
                            btn_queren.setTextColor(getResources().getColor(R.color.question_list_answer_text_color));
                            btn_queren.setText("发送中...");
                            btn_queren.setVisibility(View.GONE);
                            ellipsis.setVisibility(View.VISIBLE);
                            btnQuxiao.setClickable(false);
                            btnQuxiao.setTextColor(getResources().getColor(R.color.question_list_answer_text_color));
                            sendQuestion(btn_queren);
                        }
                    }
                });
            }
            // Looked up on every show, so the static handler's labels belong to this dialog.
            checkedCount0 = (TextView) mDialog.findViewById(R.id.checkedCount0);
            checkedCount1 = (TextView) mDialog.findViewById(R.id.checkedCount1);
            checkedCount2 = (TextView) mDialog.findViewById(R.id.checkedCount2);
            mDialog.show();
        }
    }

    private void sendQuestion(final Button btn_queren) {
        // The reply decides the outcome. No JSON object, or any error_code, counts as a failure
        // and calls resetSending. No error_code means success, which dismisses the dialog, closes
        // the screen and records the text and time for the ten-minute rule.
        String url = UrlUtils.getUrl(this, R.string.url_questions_create);
        Map<String, String> params = new HashMap<>();
        params.put("content", content);
        params.put("tag", tag);
        params.put("imei", SystemUtils.getIMEI(this));
        TaskUtils.httpPost(this, url, params, new TaskUtils.Callback() {
            @Override
            public void error(int errorCode) {
                resetSending(btn_queren);
            }

            @Override
            public void finish(TaskUtils.HttpResponse response) {

                JSONObject jsonObject = (JSONObject) response.object;
                if (jsonObject != null) {
                    // error_code 20001 means the server forbids this user from posting. The dialog
                    // stays open, ready to send again.
                    if("20001".equals(jsonObject.getString("error_code"))){
                            ToastUtils.showShort(QuestionEditActivity.this, R.string.question_reply_forbidden, Gravity.TOP,0,200);
                            resetSending(btn_queren);
                    }else if(jsonObject.containsKey("error_code")){
                        ToastUtils.showShort(QuestionEditActivity.this, "发送提问失败，请再试一次");
                        resetSending(btn_queren);
                    }else{
                        ToastUtils.showShort(QuestionEditActivity.this, "提问成功，刷新后可查看");
                        mDialog.dismiss();
                        QuestionEditActivity.this.finish();
                        saveLastQuestion();
                    }

                }else{
                    ToastUtils.showShort(QuestionEditActivity.this, "发送提问失败，请再试一次");
                    resetSending(btn_queren);
                }
            }
        });
    }

    /**
     * Takes the tag dialog out of the sending state after a refused or failed post, so the
     * question can be sent again.
     */
    private void resetSending(Button btn_queren) {
        // Restores the colors saved in mButtonColors when sending began, so this must run after
        // that save. Both buttons get the confirm button's saved colors.
        Button btnQuxiao = (Button) mDialog.findViewById(R.id.btn_quxiao);
        btn_queren.setText("确定");
        btn_queren.setTextColor(mButtonColors);
        btn_queren.setVisibility(View.VISIBLE);
        btn_queren.setClickable(true);
        mDialog.findViewById(R.id.ellipsis).setVisibility(View.GONE);
        btnQuxiao.setTextColor(mButtonColors);
        btnQuxiao.setClickable(true);
    }

    private void saveLastQuestion(){
        // The time is stored as a decimal string of epoch milliseconds, which after10min parses
        // back.
        UserUtils.setLastQuestion(content);
        UserUtils.setLastQuestionTime(System.currentTimeMillis()+"");
    }

    /**
     * Sending is allowed when the text differs from the last posted question, or when ten minutes
     * have passed since that post.
     */
    private boolean allowSendQuestion(){
        return !content.equals(UserUtils.getLastQuestion()) || after10min();
    }
    /**
     * No stored time allows sending. Otherwise sending is blocked while fewer than 600000 ms have
     * passed: a post 9 minutes ago blocks, and one 10 minutes ago allows.
     */
    private boolean after10min(){
        boolean allow = true;
        if(!TextUtils.isEmpty(UserUtils.getLastQuestionTime())){
            long start = Long.parseLong(UserUtils.getLastQuestionTime());
            long end = System.currentTimeMillis();
            if ((end - start) < 1000 * 60 * 10) {
                allow = false;
            }
        }
        return allow;

    }

}
