/*
 * Supplies call-record rows to a ListView from a list that starts empty and only grows through add
 * or addAll, or empties through clear. None of these notify the list, so callers must call
 * notifyDataSetChanged afterwards. Each row comes from adapter_chat_record and caches its child
 * views in a ViewHolder tag for reuse. The avatar loads through the shared ImageLoader with a
 * round displayer, and the default avatar appears while loading, on failure or for an empty URL.
 * The chat length is shown in minutes, and the creation time is formatted from seconds.
 */
package app.telmevia.zhiyu.activity.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.chat.bean.ChatRecord;
import app.telmevia.zhiyu.util.DateUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ChatRecordAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Starts empty, so getCount is 0 and the host shows its empty state until records are added.
     */
    private List<ChatRecord> mRecordList = new ArrayList<ChatRecord>(0);

    private DisplayImageOptions options;

    public ChatRecordAdapter(Context context) {
        mContext = context;

        // Built once per adapter and shared by every row's image request.
        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .showImageForEmptyUri(R.drawable.sdk_ic_avatar)
                .showImageOnLoading(R.drawable.sdk_ic_avatar)
                .showImageOnFail(R.drawable.sdk_ic_avatar)
                .displayer(new RoundedBitmapDisplayer(160))
                .build();
    }

    public void add(ChatRecord expert) {
        mRecordList.add(expert);
    }

    public void addAll(Collection<ChatRecord> collection) {
        mRecordList.addAll(collection);
    }

    public void clear() {
        mRecordList.clear();
    }

    @Override
    public int getCount() {
        return mRecordList.size();
    }

    @Override
    public Object getItem(int i) {
        return mRecordList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ChatRecord expert = mRecordList.get(i);
        ViewHolder viewHolder;
        View view;

        if (convertView == null) {
            // Inflated without a parent, so the row's root layout parameters are not applied from
            // a parent.
            view = LayoutInflater.from(mContext).inflate(R.layout.adapter_chat_record, null);
            viewHolder = new ViewHolder();
            viewHolder.avatar = (ImageView) view.findViewById(R.id.avatar);
            viewHolder.name = (TextView) view.findViewById(R.id.name);
            viewHolder.job = (TextView) view.findViewById(R.id.job);
            viewHolder.timing = (TextView) view.findViewById(R.id.timing);
            viewHolder.time = (TextView) view.findViewById(R.id.time);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            // A recycled row already carries its holder, so no child lookups are repeated.
            viewHolder = (ViewHolder) view.getTag();
        }

        // With no avatar URL, the loader shows the default avatar (showImageForEmptyUri).
        ImageLoader.getInstance().displayImage(expert.getAvatar(), viewHolder.avatar, options);
        viewHolder.name.setText(expert.getName());
        viewHolder.job.setText(expert.getJob());

        // Without a chat time, timing and time are left empty.
        if(expert.getServiceChatTime() != null) {
            viewHolder.timing.setText("通话时长：" + expert.getServiceChatTime().getTiming() + "分钟");

            // createdAt is treated as seconds. The 1000L makes the product a long, since 3,000,000
            // × 1000 would already exceed the int range.
            viewHolder.time.setText(DateUtils.formatTime(expert.getServiceChatTime().getCreatedAt() * 1000L));
        } else {
            // Text is cleared explicitly because a recycled row may still show a previous record's
            // values.
            viewHolder.timing.setText("");
            viewHolder.time.setText("");
        }

        return view;
    }

    /**
     * Filled once per inflated row and stored as the view's tag.
     */
    class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView job;
        TextView timing;
        TextView time;

        ViewHolder() {

        }
    }
}
