/*
 * Feeds a list view from an in-memory list of Evaluation entries that callers grow through addAll.
 * Each entry fills one inflated row with a score line and a text line.
 */
package app.telmevia.zhiyu.activity.expert;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.expert.bean.Evaluation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Rows of an expert's evaluations, shown as the detail screen's evaluation rows: score, then the
 * comment or, without one, the rating's description.
 */
public class ExpertEvaluationAdapter extends BaseAdapter {

    private final Activity mActivity;
    /**
     * Starts empty; getList hands out this same list, so changes made through it are what getCount
     * and getView read.
     */
    private List<Evaluation> mList = new ArrayList<Evaluation>(0);

    public ExpertEvaluationAdapter(Activity activity) {
        mActivity = activity;
    }

    public List<Evaluation> getList() {
        return mList;
    }

    /**
     * Appends only and does not notify the view; callers call notifyDataSetChanged afterwards to
     * redraw.
     */
    public void addAll(Collection<Evaluation> list) {
        mList.addAll(list);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id changes when entries are inserted before it.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Reuses the recycled row when the list view passes one, and inflates a new row only
        // otherwise.
        if (view == null) {
            view = mActivity.getLayoutInflater().inflate(R.layout.adapter_expert_evaluation, null);
        }
        // Every x in the score template is replaced with the value, so "4" gives "评分：4分"; a null
        // or empty content falls back to desp.
        Evaluation rating = mList.get(i);
        ((TextView) view.findViewById(R.id.value)).setText("评分：x分".replaceAll("x", rating.getValue()));
        ((TextView) view.findViewById(R.id.content)).setText(TextUtils.isEmpty(rating.getContent()) ? rating.getDesp() : rating.getContent());
        return view;
    }
}
