/*
 * Grid adapter that turns a list of experts into round avatar images, each opening that expert's
 * detail screen when tapped. The owning activity fills the list through add, addAll or clear, none
 * of which notifies the view, so callers must call notifyDataSetChanged afterwards. getView reuses
 * row views through a holder kept in the view's tag and rebinds both the image and the click
 * target on every call.
 */
package app.telmevia.zhiyu.activity.expert;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.expert.bean.Expert;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MainExpertAdapter extends BaseAdapter {
    /**
     * Starts empty, so the grid shows nothing until data is added.
     */
    private List<Expert> mExpertList = new ArrayList<>(0);
    private final Context mContext;

    private DisplayImageOptions options;

    public MainExpertAdapter(Context context) {
        mContext = context;
        // Built once and shared by all rows: the default avatar stands in while loading, for a
        // missing URL and on failure, and the 160 radius rounds the image.
        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .showImageForEmptyUri(R.drawable.sdk_ic_avatar)
                .showImageOnLoading(R.drawable.sdk_ic_avatar)
                .showImageOnFail(R.drawable.sdk_ic_avatar)
                .displayer(new RoundedBitmapDisplayer(160))
                .build();
    }

    public void add(Expert expert) {
        mExpertList.add(expert);
    }

    public void addAll(Collection<Expert> expertList) {
        mExpertList.addAll(expertList);
    }

    public void clear() {
        mExpertList.clear();
    }

    @Override
    public int getCount() {
        return mExpertList.size();
    }

    @Override
    public Object getItem(int position) {
        return mExpertList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so positions, not ids, identify experts here.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Expert expert = mExpertList.get(position);
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with a null parent, so the item root's layout attributes are not turned
            // into layout params.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_expert_main, null);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ImageLoader.getInstance().displayImage(expert.getAvatar(), holder.avatar, options);
        // Set on every bind, not only on inflation, because a recycled view must point to the
        // expert now at this position rather than the one it last showed.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goDetail(expert.getId());
            }
        });
        return convertView;
    }

    /**
     * Passes the expert's id as the int extra expertId and starts the detail screen from mContext.
     */
    private void goDetail(int expertId) {
        Intent intent = new Intent(mContext, ExpertDetailActivity.class);
        intent.putExtra("expertId", expertId);
        mContext.startActivity(intent);
    }

    class ViewHolder {
        ImageView avatar;
    }
}
