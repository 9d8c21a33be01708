/*
 * Adapter showing saved search keywords as text rows. Tapping a row opens QuestionSearchActivity
 * for that keyword with the same extras QuestionTagActivity.search uses: type 2 for the tag_best
 * string, otherwise 3. The list is filled by the caller through clear and addAll; the adapter
 * never reads storage itself.
 */
package app.telmevia.zhiyu.activity.question;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.telmevia.zhiyu.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SearchRecordAdapter extends BaseAdapter {

    private final Context context;

    /**
     * Newest keyword first, as supplied by QuestionTagActivity.
     */
    private List<String> mStringList = new ArrayList<>();

    public SearchRecordAdapter(Context context) {
        this.context = context;
    }

    public void clear() {
        mStringList.clear();
    }

    public void add(String tag) {
        mStringList.add(tag);
    }

    public void addAll(Collection<String> tags) {
        mStringList.addAll(tags);
    }


    @Override
    public int getCount() {
        return mStringList.size();
    }

    @Override
    public Object getItem(int i) {
        return mStringList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        SearchRecordAdapter.ViewHolder viewHolder;
        if (view == null) {
            // Inflated with a null parent, so the root's layout params in the row layout are not
            // applied.
            view = LayoutInflater.from(context).inflate(R.layout.adapter_search_record, null);
            viewHolder = new SearchRecordAdapter.ViewHolder();
            viewHolder.record = (TextView) view.findViewById(R.id.record);

            view.setTag(viewHolder);
        } else {
            viewHolder = (SearchRecordAdapter.ViewHolder) view.getTag();
        }

        // Final so the click listener opens the keyword this row shows now, even after reuse.
        final String tag = mStringList.get(position);
        viewHolder.record.setText(tag);

        // A new listener is set on each bind, replacing the one from the row's previous keyword.
        viewHolder.record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(context, QuestionSearchActivity.class);
                if(tag.equals(context.getString(R.string.tag_best))){
                    intent.putExtra("intentQuestionTag", tag);
                    intent.putExtra("intentQuestionType", 2);
                }else{
                    intent.putExtra("intentQuestionTag", tag);
                    intent.putExtra("intentQuestionType", 3);
                }

                // Started from the adapter's context; the shown caller passes QuestionTagActivity
                // itself.
                context.startActivity(intent);

            }
        });

        return view;
    }

    class ViewHolder {
        TextView record;
    }

}
