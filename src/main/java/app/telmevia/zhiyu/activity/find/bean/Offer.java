/*
 * Maps one offer wall entry through fastjson: an icon, a title, a description and a url. Each is
 * read from the JSON key of the same name and is left null when absent.
 */
package app.telmevia.zhiyu.activity.find.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Offer wall app.
 */
public class Offer {

    @JSONField(name = "icon")
    private String icon;

    @JSONField(name = "title")
    private String title;

    @JSONField(name = "description")
    private String description;

    /**
     * Stored exactly as received; nothing here checks its form.
     */
    @JSONField(name = "url")
    private String url;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
