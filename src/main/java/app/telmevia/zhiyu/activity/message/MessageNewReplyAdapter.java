/*
 * Backs the new-reply list with rows in display order plus a map from question id to new-answer
 * count. addAll appends rows and replaces the map. getView recycles row views and fills in
 * content, total answers and new answers looked up by id. removeRead drops a row by position, and
 * the caller must notify the list afterwards.
 */
package app.telmevia.zhiyu.activity.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.message.bean.MessageNewReply;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 消息新回复
 */
public class MessageNewReplyAdapter extends BaseAdapter {
    private final Context context;
    private List<MessageNewReply> mQuestionList = new ArrayList<MessageNewReply>();
    /**
     * Set only by addAll; getView reads it for every row, so it must be set before any row is
     * drawn.
     */
    private Map<String, Integer> newAnswerCount;


    public MessageNewReplyAdapter(Context context) {
        this.context = context;
    }

    public void clear() {
        mQuestionList.clear();
    }

    public void add(MessageNewReply messageNewReply) {
        mQuestionList.add(messageNewReply);
    }

    public void addAll(Collection<MessageNewReply> collection, Map<String, Integer> newAnswerCount) {
        mQuestionList.addAll(collection);
        this.newAnswerCount = newAnswerCount;
    }

    public int getCount() {
        return mQuestionList.size();
    }

    public Object getItem(int i) {
        return mQuestionList.get(i);
    }

    public long getItemId(int i) {
        // Every row reports id 0, so callers identify rows by position.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row is inflated and its text views cached in a ViewHolder tag; a recycled row
        // reuses that tag and skips the lookups.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.adapter_question_search, null);
            holder = new ViewHolder();
            holder.contentTextView = (TextView) convertView.findViewById(R.id.questionContent);
            holder.questionAnswerCount = (TextView) convertView.findViewById(R.id.questionAnswerCount);
            holder.questionNewAnswerCount = (TextView) convertView.findViewById(R.id.questionNewAnswerCount);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final MessageNewReply message = mQuestionList.get(position);
        holder.contentTextView.setText(message.getContent());

        // The string resource holds a %s placeholder that is replaced as text rather than through
        // String.format.
        holder.questionAnswerCount.setText(context.getString(R.string.question_answer_count).replaceAll("%s", message.getAnswerCount()));

        holder.questionNewAnswerCount.setText(
                context.getString(R.string.question_new_answer_count).replaceAll("%s",String.valueOf(newAnswerCount.get(message.getId()))));
        holder.questionNewAnswerCount.setVisibility(View.VISIBLE);

        return convertView;
    }

    /**
     * 移除已读
     *
     * @param position
     */
    public void  removeRead(int position){
        mQuestionList.remove(position);
    }

    class ViewHolder {
        TextView contentTextView;
        TextView questionAnswerCount;
        TextView questionNewAnswerCount;
    }

}
