/*
 * Maps one expert returned for a random call. fastjson fills the id, the calling account, the
 * avatar and the name from keys of the same names.
 */
package app.telmevia.zhiyu.activity.expert.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Callable expert from /users/rdm/expert.
 */
public class RandomExpert {

    /**
     * Id is a string here, unlike the int id of Expert.
     */
    @JSONField(name = "id")
    private String id;

    /**
     * The JSON key is camel-case voipAccount, unlike the snake-case keys used elsewhere.
     */
    @JSONField(name = "voipAccount")
    private String voipAccount;

    @JSONField(name = "avatar")
    private String avatar;

    @JSONField(name = "name")
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVoipAccount() {
        return voipAccount;
    }

    public void setVoipAccount(String voipAccount) {
        this.voipAccount = voipAccount;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
