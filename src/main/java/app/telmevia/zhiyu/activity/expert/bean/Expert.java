/*
 * Maps one expert list entry from JSON through fastjson, each field bound to its key by
 * @JSONField. Being Serializable, an instance and its nested ServiceChat can be written into an
 * intent or bundle. ServiceChat must therefore stay Serializable, and so must the type of any
 * field added here, or writing the object fails.
 */
package app.telmevia.zhiyu.activity.expert.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * Expert list entry; serializable so that an ExpertDetail travels in intents whole.
 */
public class Expert implements Serializable {

    /**
     * Entry id, kept apart from user_id below; both are primitive ints and read as 0 when the key
     * is absent.
     */
    @JSONField(name = "id")
    private int id;

    @JSONField(name = "user_id")
    private int userId;

    @JSONField(name = "name")
    private String name;

    @JSONField(name = "avatar")
    private String avatar;

    @JSONField(name = "gender")
    private String gender;

    @JSONField(name = "tag")
    private String tag;

    /**
     * Short one-line description, kept separate from ExpertDetail's desp_more.
     */
    @JSONField(name = "desp_single")
    private String despSingle;

    /**
     * Nested call settings; null when the JSON lacks service_chat, so callers check before reading
     * status or fee.
     */
    @JSONField(name = "service_chat")
    private ServiceChat serviceChat;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getDespSingle() {
        return despSingle;
    }

    public void setDespSingle(String despSingle) {
        this.despSingle = despSingle;
    }

    public ServiceChat getServiceChat() {
        return serviceChat;
    }

    public void setServiceChat(ServiceChat serviceChat) {
        this.serviceChat = serviceChat;
    }

}
