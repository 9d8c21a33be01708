/*
 * Pairs a tag's text with a checked flag so that a tag list can track which tags are picked.
 */
package app.telmevia.zhiyu.activity.question.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Selectable question tag.
 */
public class QuestionTag {

    @JSONField(name = "tag")
    private String tag;

    /**
     * False unless the JSON or a caller sets it.
     */
    @JSONField(name = "checked")
    private boolean checked;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

}
