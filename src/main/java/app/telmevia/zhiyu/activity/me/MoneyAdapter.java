/*
 * Adapts a list of Money amounts into CheckBox rows that behave as a single choice. A click marks
 * the items whose text matches as checked and all others as unchecked, stores that text under one
 * map key, refreshes the list and unchecks an optional external CheckBox. getMoney returns the
 * stored text with "元" removed, or null when nothing has been stored.
 */
package app.telmevia.zhiyu.activity.me;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.me.bean.Money;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoneyAdapter extends BaseAdapter{
    private final Context context;
    private List<Money> mList = new ArrayList<>();
    /**
     * Holds at most one entry, under "key": the text of the last clicked row or the value passed
     * to setMoney.
     */
    private Map<String, String> checkedMap = new HashMap<>(1);

    public MoneyAdapter(Context context) {
        this.context = context;
    }

    public void clear() {
        mList.clear();
    }

    public void add(Money money) {
        mList.add(money);
    }

    public void addAll(Collection<Money> list){
        mList.addAll(list);
    }

    public String getMoney() {
        // Worked example: a stored "50元" returns "50". A missing or empty entry returns null.
        return TextUtils.isEmpty(checkedMap.get("key"))?null:checkedMap.get("key").replaceAll("元", "");
    }

    /**
     * Stores the value directly; the items' checked flags are left unchanged, so the list display
     * does not follow this call.
     */
    public void setMoney(String moneyStr){
        checkedMap.put("key",moneyStr);
    }

    public void setCbNowMoney(CheckBox cbNowMoney) {
        this.cbNowMoney = cbNowMoney;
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
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Rows are recycled, and the ViewHolder kept in the tag avoids a findViewById call on
        // every bind.
        if (view == null){
            view = LayoutInflater.from(context).inflate(R.layout.adapter_dialog_money,null);
            viewHolder = new ViewHolder();
            viewHolder.dialogMoney = (CheckBox) view.findViewById(R.id.dialogMoney);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        final Money money = mList.get(i);
        viewHolder.dialogMoney.setText(money.getMoney());
        // Both branches set the state explicitly, because a recycled CheckBox still carries the
        // previous row's checked state.
        if (money.isChecked()){
            viewHolder.dialogMoney.setChecked(true);
        }else{
            viewHolder.dialogMoney.setChecked(false);
        }
        viewHolder.dialogMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is keyed by the box's displayed text, not by position, so the
                // match depends on the text equalling Money.getMoney() exactly.
                String moneyStr = ((CheckBox)v).getText().toString();
                // Every item whose text equals the clicked text is checked, so duplicate amounts
                // all become checked together, and the last match writes the map entry.
                for (Money m: mList) {
                    if (!moneyStr.equals(m.getMoney())){
                        m.setChecked(false);
                    }else {
                        m.setChecked(true);
                        checkedMap.put("key",moneyStr);
                    }
                }
                notifyDataSetChanged();
                // Unchecking the external box keeps it and a list choice from both appearing
                // selected after a list click.
                if (cbNowMoney!=null){
                    cbNowMoney.setChecked(false);
                }
            }
        });
        return view;
    }

    /**
     * Only the items' flags are cleared; checkedMap keeps its entry, so getMoney still returns the
     * last selection afterwards.
     */
    public void uncheckedAll(){
        for (Money money:mList) {
            money.setChecked(false);
        }
        notifyDataSetChanged();
    }

    class ViewHolder{
        CheckBox dialogMoney;
    }
    /**
     * Optional; while it is null, list clicks affect only this adapter.
     */
    private CheckBox cbNowMoney;

}
