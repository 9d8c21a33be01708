/*
 * Supplies a wheel picker with five recharge options. Each row shows a price through the base
 * adapter's text resource and the matching amount in a second text view. The two arrays are
 * indexed together, and getItemsCount is taken from price, so both must keep the same length.
 */
package app.telmevia.zhiyu.activity.me;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.telmevia.zhiyu.R;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class RechargeAdapter extends AbstractWheelTextAdapter {

    private String[] price;
    private String[] costPrice;
    private int changedIndex;

    public RechargeAdapter(Context context){
        super(context, R.layout.adapter_recharge, NO_RESOURCE);
        price = new String[]{ "￥9.9","￥19.8","￥29.6","￥49.3","￥98.5"};
        costPrice = new String[]{ "10元","20元","30元","50元","100元"};
        setItemTextResource(R.id.price);
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        // The base class inflates or reuses the row and fills R.id.price from getItemText; only
        // the second label and the background are set here.
        View view = super.getItem(index, cachedView, parent);
        TextView costPriceView = (TextView) view.findViewById(R.id.costPrice);
        TextView priceView = (TextView) view.findViewById(R.id.price);
        costPriceView.setText(costPrice[index]);
        view.setBackgroundColor(context.getResources().getColor(R.color.white));

        return view;
    }

    @Override
    public int getItemsCount() {
        return price.length;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return price[index];
    }

    public void setChangedIndex(int changedIndex) {
        this.changedIndex = changedIndex;

    }
}
