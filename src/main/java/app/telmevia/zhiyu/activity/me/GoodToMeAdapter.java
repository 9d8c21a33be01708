/*
 * Fills list rows from an in-memory list of GoodToMe entries, each row showing the name, an action
 * line, the answer text and the question. One adapter serves both directions: setGooded picks the
 * action wording, and that wording applies to every row drawn afterwards.
 */
package app.telmevia.zhiyu.activity.me;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.me.bean.GoodToMe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Rows of praised answers: who praised mine, or whose answers I praised.
 */
public class GoodToMeAdapter extends BaseAdapter {

    private final Activity mActivity;
    private List<GoodToMe> mList = new ArrayList<GoodToMe>(0);
    /**
     * Defaults to false, which gives the wording for my answers that others praised.
     */
    private boolean mGooded;

    public GoodToMeAdapter(Activity activity) {
        mActivity = activity;
    }

    /**
     * True for the answers I praised, false for my answers others praised.
     */
    public void setGooded(boolean gooded) {
        mGooded = gooded;
    }

    public List<GoodToMe> getList() {
        return mList;
    }

    /**
     * Appends only and does not notify the view; callers call notifyDataSetChanged afterwards to
     * redraw.
     */
    public void addAll(Collection<GoodToMe> list) {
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
        // The position doubles as the id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Reuses the recycled row when given one, so every field below is set again for each
        // entry.
        if (view == null) {
            view = mActivity.getLayoutInflater().inflate(R.layout.adapter_good_to_me, null);
        }
        // The same mGooded flag picks the action text for every row.
        GoodToMe good = mList.get(i);
        ((TextView) view.findViewById(R.id.name)).setText(good.getName());
        ((TextView) view.findViewById(R.id.action)).setText(mGooded ? "我赞了TA的回答" : "赞了你的回答");
        ((TextView) view.findViewById(R.id.content)).setText(good.getContent());
        ((TextView) view.findViewById(R.id.question)).setText(good.getQuestion());
        return view;
    }
}
