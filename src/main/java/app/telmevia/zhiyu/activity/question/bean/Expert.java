/*
 * Maps the expert behind an answer, with only id and avatar. It is a separate class from the
 * expert package's Expert of the same simple name.
 */
package app.telmevia.zhiyu.activity.question.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Expert who wrote an answer.
 */
public class Expert {

    @JSONField(name = "id")
    private int id;

    @JSONField(name = "avatar")
    private String avatar;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

}
