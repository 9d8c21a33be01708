/*
 * Shows the secretary entry of the message tab and opens the call records. The secretary line is
 * drawn on creation from the type-100 Message stored by MessageUtils. Later updates arrive through
 * the static mHandler, which exists only between onCreateView and onDestroyView, so other code can
 * push them while the view is alive. Opening the secretary resets its stored state, redraws from
 * it, and sends what=3 to MainActivity's handler when that handler exists.
 */
package app.telmevia.zhiyu.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseFragment;
import app.telmevia.zhiyu.activity.MainActivity;
import app.telmevia.zhiyu.activity.chat.ChatRecordActivity;
import app.telmevia.zhiyu.activity.message.bean.Message;
import app.telmevia.zhiyu.util.DateUtils;
import app.telmevia.zhiyu.util.MessageUtils;

/**
 * 消息: the secretary's messages and the call records.
 */
public class MessageFragment extends BaseFragment {

    /**
     * Takes what=1 with a type-100 Message from MainActivity while this tab is shown.
     */
    public static Handler mHandler;

    /**
     * Bound in onCreateView; showSecretary needs all three set before it runs.
     */
    private TextView mSecretaryCount;
    private TextView mSecretaryLast;
    private TextView mSecretaryTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        mSecretaryCount = (TextView) view.findViewById(R.id.secretaryCount);
        mSecretaryLast = (TextView) view.findViewById(R.id.secretaryLast);
        mSecretaryTime = (TextView) view.findViewById(R.id.secretaryTime);
        view.findViewById(R.id.secretary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SecyActivity.class));
                // The reset comes before the redraw, so the redraw shows whatever state the reset
                // left stored.
                MessageUtils.resetSecretary();
                showSecretary(MessageUtils.getMessage(MessageUtils.MSG_100_SECRETARY));
                if (MainActivity.mHandler != null) {
                    MainActivity.mHandler.sendEmptyMessage(3);
                }
            }
        });
        view.findViewById(R.id.chatRecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ChatRecordActivity.class));
            }
        });
        showSecretary(MessageUtils.getMessage(MessageUtils.MSG_100_SECRETARY));
        // Created after the first draw, so handler updates only follow the stored state already
        // shown.
        mHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                if (msg.what == 1) {
                    showSecretary((Message) msg.obj);
                }
            }
        };
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that nothing posts to views that are gone; senders null-check it before
        // sending.
        mHandler = null;
        super.onDestroyView();
    }

    /**
     * Shows the unread count, the last text and its time; a count of 0 or none hides the count.
     */
    private void showSecretary(Message message) {
        // A count counts as unread only when it is neither null, empty nor "0": "3" shows the
        // badge, "0" hides it.
        boolean unread = message != null && !TextUtils.isEmpty(message.getCount()) && !"0".equals(message.getCount());
        mSecretaryCount.setVisibility(unread ? View.VISIBLE : View.GONE);
        // On a null message nothing else changes, so the previous text stays on screen.
        if (message != null) {
            mSecretaryCount.setText(message.getCount());
            mSecretaryLast.setText(message.getLast());
            if (!TextUtils.isEmpty(message.getSendedAt())) {
                // sendedAt holds seconds and is scaled to milliseconds, so "60" becomes 60000;
                // non-numeric text makes Long.parseLong throw.
                mSecretaryTime.setText(DateUtils.formatTime(Long.parseLong(message.getSendedAt()) * 1000L));
            }
        }
    }
}
