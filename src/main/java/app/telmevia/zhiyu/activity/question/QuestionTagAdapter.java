/*
 * Lists QuestionTag items as checkboxes and lets at most two be selected. A box change runs
 * through its listener into check or uncheck, which record the tag text in checkedMap, a non-null
 * value meaning selected and null meaning deselected. Reaching two selections sets clickAble to
 * false, and getView then disables every unchecked box until one is deselected. Each count
 * recomputation also sends the count as Message.what to QuestionEditActivity.mHandler when that
 * handler is set. getCheckedTag joins the selected tag texts with spaces.
 */
package app.telmevia.zhiyu.activity.question;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.question.bean.QuestionTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  自定义adapter：使用checkbox显示，需要控制其显示和点击事件
 */

public class QuestionTagAdapter extends BaseAdapter {

    private final Context context;

    /**
     * Display order of tags; check walks it in this order.
     */
    private List<QuestionTag> mTagList = new ArrayList<>();

    // 用于存储选中的tag，避免重复存储，使用无序的map
    private Map<String, String> checkedMap = new HashMap<>(2);

    /**
     * False only while two tags are selected.
     */
    private boolean clickAble = true;

    public QuestionTagAdapter(Context context) {
        this.context = context;
    }

    public void clear() {
        mTagList.clear();
    }

    public void add(QuestionTag tag) {
        mTagList.add(tag);
    }

    public void addAll(Collection<QuestionTag> tags) {
        mTagList.addAll(tags);
    }


    @Override
    public int getCount() {
        return mTagList.size();
    }

    @Override
    public Object getItem(int i) {
        return mTagList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        ViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.adapter_dialog_tags, null);
            viewHolder = new ViewHolder();
            viewHolder.dialogQuestionTag = (CheckBox) view.findViewById(R.id.dialogQuestionTag);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Final so the listener below acts on this row's tag even after the row view is reused.
        final QuestionTag tag = mTagList.get(position);

        // 设置显示的tag值
        viewHolder.dialogQuestionTag.setText(tag.getTag().trim());

        // The box shows this tag's state; the old listener is dropped first so that setting it
        // does not change the tag the recycled row showed before.
        viewHolder.dialogQuestionTag.setOnCheckedChangeListener(null);
        viewHolder.dialogQuestionTag.setChecked(tag.isChecked());

        // Writes the new state into the tag first, so a redraw after notifyDataSetChanged shows
        // it.
        viewHolder.dialogQuestionTag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                tag.setChecked(isChecked);
                if (isChecked) {
                    check(tag);
                } else {
                    uncheck(tag);
                }
            }
        });

        // Unchecked tags follow clickAble; checked ones are always clickable, so they can be
        // unchecked.
        if (!tag.isChecked()) {
            if (!clickAble) {
                viewHolder.dialogQuestionTag.setClickable(false);
                viewHolder.dialogQuestionTag.setBackgroundResource(R.drawable.bg_tag_unclick);
                // Setting a background can replace the view's padding, so padding is set again
                // after each background change.
                viewHolder.dialogQuestionTag.setPadding(12, 10, 12, 10);
            } else {
                viewHolder.dialogQuestionTag.setClickable(true);
                viewHolder.dialogQuestionTag.setBackgroundResource(R.drawable.selector_tag_checkbox);
                viewHolder.dialogQuestionTag.setPadding(12, 10, 12, 10);
            }
        } else {
            viewHolder.dialogQuestionTag.setClickable(true);
            viewHolder.dialogQuestionTag.setBackgroundResource(R.drawable.selector_tag_checkbox);
            viewHolder.dialogQuestionTag.setPadding(12, 10, 12, 10);
        }

        return view;
    }

    class ViewHolder {
        CheckBox dialogQuestionTag;
    }

    /**
     * A tag is recorded only while fewer than two are selected; a third check leaves checkedMap
     * unchanged.
     */
    public void check(QuestionTag tag) {

        // 选中数量未达到2时才记录新选中的tag
        if (getCheckedCount() != 2) {
            // Keyed by tag text, so tags with the same text share one entry.
            this.checkedMap.put(tag.getTag(), "");

            // 如果当前选中的数量是2，无法再选中了，除了已选状态的tag，剩下的都处于不能点击状态
            if (getCheckedCount() == 2) {
                // Walks from the list start, clearing the checked flag of each tag until the first
                // one found in checkedMap, and stops there.
                for (QuestionTag questionTag : mTagList) {
                    if (this.checkedMap.get(questionTag.getTag()) != null) {
                        // 遇到已选中的tag就停止遍历
                        break;
                    } else {
                        // 置为未选中状态
                        questionTag.setChecked(false);
                    }
                }
                clickAble = false;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Stores null rather than removing the key; getCheckedCount and getCheckedTag both treat null
     * as not selected.
     */
    public void uncheck(QuestionTag tag) {

        // 将取消选中的tag的值置空
        this.checkedMap.put(tag.getTag(), null);

        clickAble = true;

        notifyDataSetChanged();

        // Only effect here is sending the new count to the handler.
        getCheckedCount();
    }

    /**
     * Counts non-null values, e.g. {a:"", b:null, c:""} gives 2, and reports the count as a side
     * effect, so check sends it twice.
     */
    private int getCheckedCount() {

        int count = 0;

        for (Map.Entry<String, String> entry : this.checkedMap.entrySet()) {
            if (entry.getValue() != null) {
                count++;
            }
        }

        changeRemindStr(count);

        return count;
    }

    /**
     * Selected "a" and "b" give "a b " or "b a ", with a trailing space; HashMap sets no order.
     */
    public String getCheckedTag() {

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : this.checkedMap.entrySet()) {
            if (entry.getValue() != null) {
                sb.append(entry.getKey()).append(" ");
            }
        }
        return sb.toString();
    }

    private void changeRemindStr(int count) {
        if (QuestionEditActivity.mHandler != null) {
            // A new Message per call; only what carries data.
            Message message = new Message();
            message.what = count;
            QuestionEditActivity.mHandler.sendMessage(message);
        }
    }
}
