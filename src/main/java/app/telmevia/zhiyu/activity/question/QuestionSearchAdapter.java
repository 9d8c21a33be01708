/*
 * Holds the rows for the question search list in an in-memory list that callers fill with add,
 * addAll and clear, and draws each row through a ViewHolder stored in the row's tag. The change
 * methods don't notify the list view, so callers must call notifyDataSetChanged afterwards, as
 * QuestionSearchActivity does.
 */
package app.telmevia.zhiyu.activity.question;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.question.bean.Question;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QuestionSearchAdapter extends BaseAdapter {

    private final Context context;
    private List<Question> mQuestionList = new ArrayList<>();

    public QuestionSearchAdapter(Context ctx) {
        context = ctx;
    }

    public void clear() {
        mQuestionList.clear();
    }

    public void add(Question question) {
        mQuestionList.add(question);
    }

    public void addAll(Collection<Question> list) {
        mQuestionList.addAll(list);
    }

    /**
     * Returns the adapter's own list, so changes made through it change the adapter's rows
     * directly.
     */
    public List<Question> getList() {
        return mQuestionList;
    }

    @Override
    public int getCount() {
        return mQuestionList.size();
    }

    @Override
    public Object getItem(int position) {
        return mQuestionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; the click handler reads the Question item instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // A new row is inflated only when there is no recycled view; its child views are
            // looked up once and kept in the holder.
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_question_search, null);
            viewHolder = new ViewHolder();
            viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.questionContent);
            viewHolder.questionAnswerCount = (TextView) convertView.findViewById(R.id.questionAnswerCount);
            convertView.setTag(viewHolder);

        } else {
            // A recycled row reuses its holder, so findViewById is not repeated while scrolling.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Question question = mQuestionList.get(position);
        viewHolder.contentTextView.setText(question.getContent().trim());
        // Every %s in the answer-count template is replaced by the question's answer count.
        viewHolder.questionAnswerCount.setText(context.getString(R.string.question_answer_count).replaceAll("%s", question.getAnswerCount()));
        return convertView;
    }

    class ViewHolder {
        TextView contentTextView;
        TextView questionAnswerCount;
    }
}
