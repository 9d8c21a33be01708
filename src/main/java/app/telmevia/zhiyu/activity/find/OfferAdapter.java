/*
 * List adapter that shows each offer app as an icon, a title and a description, with a download
 * image that opens the offer's URL in a browser. The owning activity replaces the list through
 * clear and addAll and then notifies, because none of the mutators notify on their own. getView
 * recycles row views through a holder kept in the view's tag and rebinds all four views on each
 * call.
 */
package app.telmevia.zhiyu.activity.find;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.find.bean.Offer;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OfferAdapter extends BaseAdapter {
    private List<Offer> mOfferList = new ArrayList<>(0);
    private final Context mContext;
    private DisplayImageOptions options;

    public OfferAdapter(Context context) {
        mContext = context;
        // Icons are stretched to the view's size and rounded with a radius of 20; no placeholder
        // drawables are given.
        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();
    }

    public void add(Offer offer) {
        mOfferList.add(offer);
    }

    public void addAll(Collection<Offer> offerList) {
        mOfferList.addAll(offerList);
    }

    public void clear() {
        mOfferList.clear();
    }

    @Override
    public int getCount() {
        return mOfferList.size();
    }

    @Override
    public Object getItem(int position) {
        return mOfferList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so positions identify offers.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Offer offer = mOfferList.get(position);
        ViewHolder holder;
        if (convertView == null) {
            // Views are found once per inflated row and cached in the holder, so recycled rows
            // skip the findViewById lookups.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_offer, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.offerIcon);
            holder.title = (TextView) convertView.findViewById(R.id.offerTitle);
            holder.desp = (TextView) convertView.findViewById(R.id.offerDesp);
            holder.imgDownload = (ImageView) convertView.findViewById(R.id.imgDownload);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ImageLoader.getInstance().displayImage(offer.getIcon(), holder.icon, options);
        holder.title.setText(offer.getTitle());
        holder.desp.setText(offer.getDescription());
        // Reassigned on every bind so the captured offer is the one at this position, not the one
        // a recycled view last held.
        holder.imgDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(offer.getUrl()));
                // Explicit component, so the system chooser is skipped and the stock browser
                // handles the link; a device without it opens the link as any other view intent.
                intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                // A null result means no installed activity matches that explicit name, and
                // setting the component to null makes the intent implicit again. If no app can
                // view the URL either, startActivity throws ActivityNotFoundException.
                if (mContext.getPackageManager().resolveActivity(intent, 0) == null) {
                    intent.setComponent(null);
                }
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * Holds the four views looked up once per inflated row.
     */
    class ViewHolder {
        ImageView icon;
        TextView title;
        TextView desp;
        ImageView imgDownload;
    }
}
