/*
 * Shows a list of province names and, when a row is tapped, fills a separate city list with that
 * province's cities. A tap records the chosen name and redraws the rows so only the matching row
 * gets the plain white background. It then finds the province key in a string-array resource,
 * looks up a city array resource by name through reflection, loads it into the city adapter and
 * attaches that adapter to the city ListView. setList, setCityAdapter and setCityListView must all
 * be called before rows are shown or tapped.
 */
package app.telmevia.zhiyu.util.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.util.DialogUtils;

/**
 * 省份选择适配器
 */
public class ProvinceAdapter extends BaseAdapter {

    /**
     * Context used both for inflating rows and for reading the province-key and city arrays.
     */
    private final Context context;
    private String[] mList = null;
    /**
     * Keys are read once at construction and indexed by row position plus one, so they must have
     * one more leading entry than the displayed list.
     */
    private String[] mProvinceKeys = null;

    private ListView mCityListView;
    private CityAdapter mCityAdapter;

    private String mCheckedProvince;

    public ProvinceAdapter(Context context) {
        super();
        this.context = context;
        mProvinceKeys = context.getResources().getStringArray(R.array.search_province_list);
    }

    public void setList(String[] list) {
        mList = list;
    }

    public void setCityListView(ListView lv) {
        mCityListView = lv;
    }

    public void setCityAdapter(CityAdapter adapter) {
        mCityAdapter = adapter;
    }

    @Override
    public int getCount() {
        // Throws if setList has not been called yet, so set the list before attaching this
        // adapter.
        return mList.length;
    }

    @Override
    public Object getItem(int position) {
        return mList[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.adapter_choice_city_province, null);
            viewHolder = new ViewHolder();
            viewHolder.province = (TextView) view.findViewById(R.id.province);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        final String province = mList[i];
        viewHolder.province.setText(province);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The key index is offset by one: tapping row 0 reads key entry 1, row 4 reads
                // entry 5.
                checkedProvince(province, i + 1);
            }
        });

        // Selection is matched by name, so duplicate province names would all be highlighted
        // together.
        if (province.equals(mCheckedProvince)) {
            view.setBackgroundResource(R.color.white);
        } else {
            view.setBackgroundResource(R.color.white1);
        }

        return view;
    }

    @SuppressWarnings("rawtypes")
    private void checkedProvince(String province, int keyIndex) {
        mCheckedProvince = province;
        notifyDataSetChanged();
        String provinceKey = mProvinceKeys[keyIndex];
        try {
            // 根据省份对应的名称,通过反射查找城市列表的数组资源
            Class arrayClass = R.array.class;
            // The field is static, so the instance passed to getInt is not used; a key "abc"
            // resolves to R.array.search_city_list_abc.
            int cityListId = arrayClass.getField("search_city_list_" + provinceKey).getInt(new R.array());
            mCityAdapter.setList(DialogUtils.getNoLimitArrs(context.getResources().getStringArray(cityListId)));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            // On either failure the city adapter keeps whatever list it held before, and the next
            // line still attaches it.
            e.printStackTrace();
        }
        mCityListView.setAdapter(mCityAdapter);
    }

    class ViewHolder {
        TextView province;
    }
}
