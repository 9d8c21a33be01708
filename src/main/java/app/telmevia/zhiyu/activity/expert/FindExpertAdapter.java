/*
 * Feeds FindExpertActivity's list with expert rows. add, addAll and clear change the list without
 * notifying, so callers must call notifyDataSetChanged afterwards. getView reuses row views
 * through a ViewHolder and loads the avatar with Universal Image Loader. It binds the name, tag,
 * description and gender icon. A tap on the row opens the expert's detail screen, and a tap on the
 * green button calls the expert through ExpertUtils.
 */
package app.telmevia.zhiyu.activity.expert;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.expert.bean.Expert;
import app.telmevia.zhiyu.util.ExpertUtils;
import app.telmevia.zhiyu.util.UserUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FindExpertAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Starts empty, and getList returns this same list object rather than a copy.
     */
    private List<Expert> mExpertList = new ArrayList<Expert>(0);
    private DisplayImageOptions options;

    public FindExpertAdapter(final Context context) {
        mContext = context;

        // One avatar drawable is used for an empty URI, while loading and on failure.
        // RoundedBitmapDisplayer rounds the corners with a radius of 160 px.
        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .showImageForEmptyUri(R.drawable.sdk_ic_avatar)
                .showImageOnLoading(R.drawable.sdk_ic_avatar)
                .showImageOnFail(R.drawable.sdk_ic_avatar)
                .displayer(new RoundedBitmapDisplayer(160)).build();
    }

    public List<Expert> getList() {
        return mExpertList;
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
    public Object getItem(int i) {
        return mExpertList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Expert expert = mExpertList.get(i);
        ViewHolder viewHolder;
        // A row is inflated and its views are looked up only when no recycled view is passed in.
        // The holder travels in the view's tag.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.adapter_find_expert, null);
            viewHolder = new ViewHolder();
            viewHolder.row = (RelativeLayout) view.findViewById(R.id.rl);
            viewHolder.avatar = (ImageView) view.findViewById(R.id.avatar);
            viewHolder.gender = (ImageView) view.findViewById(R.id.gender);
            viewHolder.name = (TextView) view.findViewById(R.id.name);
            viewHolder.job = (TextView) view.findViewById(R.id.job);
            viewHolder.goodAt = (TextView) view.findViewById(R.id.goodAt);
            viewHolder.btnWhite = (Button) view.findViewById(R.id.btnWhite);
            viewHolder.btnGreen = (Button) view.findViewById(R.id.btnGreen);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }


        ImageLoader.getInstance().displayImage(expert.getAvatar(), viewHolder.avatar, options);
        viewHolder.name.setText(expert.getName());
        viewHolder.job.setText(expert.getTag());
        viewHolder.goodAt.setText(expert.getDespSingle());
        // The listeners are set on every bind, because a recycled row would otherwise keep
        // handlers for the expert it showed before. Each handler captures the final expert for
        // position i.
        viewHolder.btnGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExpertUtils.callExpert(mContext, expert.getId(), expert.getAvatar(), expert.getName());
            }
        });

        viewHolder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goDetail(expert.getId());
            }
        });
        if (expert.getServiceChat() != null) {
            switch (expert.getServiceChat().getStatus()) {
                default:
                    break;
            }
        }
        if (UserUtils.getUserId().equals("" + expert.getUserId())) {
            ;
        }
        // Only "m" gets the male icon. Any other value, including null, gets the female icon.
        if ("m".equals(expert.getGender())) {
            viewHolder.gender.setImageResource(R.drawable.ic_male);
        } else {
            viewHolder.gender.setImageResource(R.drawable.ic_female);
        }
        return view;
    }

    /**
     * The id goes both into the intent extra "expertId" as an int and to ExpertUtils as a string.
     * The context here is the hosting activity passed to the constructor.
     */
    private void goDetail(int expertId) {
        Intent intent = new Intent(mContext, ExpertDetailActivity.class);
        intent.putExtra("expertId", expertId);
        ExpertUtils.setExpertId("" + expertId);
        mContext.startActivity(intent);
    }

    /**
     * Holds a row's child views so getView looks them up once per inflated row instead of on every
     * bind.
     */
    class ViewHolder {
        RelativeLayout row;
        ImageView avatar;
        ImageView gender;
        TextView name;
        TextView job;
        TextView goodAt;
        Button btnWhite;
        Button btnGreen;
    }
}
