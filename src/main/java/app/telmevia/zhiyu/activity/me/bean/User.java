/*
 * Holds the current user's username, the only key this class reads from the user info reply.
 */
package app.telmevia.zhiyu.activity.me.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Current user from /me/user/info.
 */
public class User {

    @JSONField(name = "username")
    private String username;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

}
