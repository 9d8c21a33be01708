/*
 * Renders transaction records for PurchaseHistoryActivity. The activity fills the list through
 * clear, addAll and getList and then calls notifyDataSetChanged itself, because none of these
 * methods notify. Each row's colour, sign and title come from the record's type code, checked
 * against the constants on the activity. The row also shows the balance after the transaction and
 * its time.
 */
package app.telmevia.zhiyu.activity.me;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.me.bean.PurchaseHistory;
import app.telmevia.zhiyu.util.CurrencyUtils;
import app.telmevia.zhiyu.util.DateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseHistoryAdapter extends BaseAdapter {
    private final Context context;

    class ViewHolder {
        TextView title;
        TextView time;
        TextView money;
        TextView balance;
    }

    /**
     * Live backing list. getList hands out this same object, and the activity reads it for
     * emptiness and duplicate checks.
     */
    private List<PurchaseHistory> mList;
    private Map<String, String> checkedMap;
    private boolean clickAble;

    public PurchaseHistoryAdapter(Context context) {
        mList = new ArrayList<>();
        checkedMap = new HashMap<String, String>(2);
        clickAble = true;
        this.context = context;
    }

    public void clear() {
        mList.clear();
    }

    public void add(PurchaseHistory item) {
        mList.add(item);
    }

    public void addAll(Collection<PurchaseHistory> list) {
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
        return 0;
    }

    public List<PurchaseHistory> getList() {
        return mList;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Rows are inflated once and then reused; the holder kept in the view's tag saves the
        // findViewById lookups on each later bind.
        ViewHolder viewHolder = null;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.adapter_purchase_history, null);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) view.findViewById(R.id.title);
            viewHolder.time = (TextView) view.findViewById(R.id.time);
            viewHolder.money = (TextView) view.findViewById(R.id.money);
            viewHolder.balance = (TextView) view.findViewById(R.id.balance);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        PurchaseHistory item = mList.get(i);

        /** 判断类型，是否为充值记录 */
        if (PurchaseHistoryActivity.PURCHASE_HISTORY_TYPE_RECHARGE.equals(item.getType())) {
            viewHolder.money.setTextColor(context.getResources().getColor(R.color.green));
            viewHolder.money.setText("+" + CurrencyUtils.formatCurrency(item.getMoney()));
            viewHolder.title.setText("充值");
        }
        else if (PurchaseHistoryActivity.EXPERT_HISTORY_TYPE_EXTRACTION.equals(item.getType())) {
            viewHolder.money.setTextColor(context.getResources().getColor(R.color.orange));
            viewHolder.money.setText("-" + CurrencyUtils.formatCurrency(item.getMoney()));
            viewHolder.title.setText("提现");
        }
        else if (PurchaseHistoryActivity.EXPERT_HISTORY_TYPE_SERVICE.equals(item.getType())) {
            viewHolder.money.setTextColor(context.getResources().getColor(R.color.green));
            viewHolder.money.setText("+" + CurrencyUtils.formatCurrency(item.getMoney()));
            viewHolder.title.setText("服务-通话"+item.getTiming()+"分钟");
        }
        else {
            /** 消费类型 */
            viewHolder.money.setTextColor(context.getResources().getColor(R.color.orange));
            viewHolder.money.setText("-" + CurrencyUtils.formatCurrency(item.getMoney()));
            viewHolder.title.setText("消费-通话"+item.getTiming()+"分钟/"+item.getExpertName());
        }
        viewHolder.balance.setText("余额:" + CurrencyUtils.formatCurrency(item.getBalance()));
        // Record time is multiplied by 1000 as a long, turning seconds into milliseconds before
        // formatting; for example 1000000000 becomes 1000000000000.
        viewHolder.time.setText(DateUtils.formatTime(item.getTime()*1000l, "yyyy-MM-dd HH:mm"));
        return view;
    }
}
