/*
 * Feeds an array of city names to a list, one row per name, inflating a row layout and setting its
 * city text.
 */
package app.telmevia.zhiyu.util.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.telmevia.zhiyu.R;

/**
 * 城市选择适配器
 */
public class CityAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Starts empty, so getCount is 0 before setList is called.
     */
    private String[] mList = new String[0];

    public CityAdapter(Context context) {
        super();
        this.context = context;
    }

    /**
     * The array must not be null, since getCount reads its length; it is kept as given, not
     * copied.
     */
    public void setList(String[] list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.length;
    }

    @Override
    public Object getItem(int position) {
        return mList[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if (view == null) {
            // Inflated with no parent, so the row root's layout params are dropped; a recycled
            // view is reused as is.
            view = LayoutInflater.from(context).inflate(R.layout.adapter_choice_city_city, null);
        }
        ((TextView) view.findViewById(R.id.city)).setText(mList[i]);
        return view;
    }
}
