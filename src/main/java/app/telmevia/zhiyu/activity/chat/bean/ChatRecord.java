/*
 * Holds one entry of a call record list as fastjson maps it. The expert's avatar, name and job
 * come from the top level of the JSON, and the call's timing and start come from the nested
 * service_chat_time object. Each field is bound to its JSON key by @JSONField, so renaming a Java
 * field does not change the key it reads.
 */
package app.telmevia.zhiyu.activity.chat.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Finished call with an expert.
 */
public class ChatRecord {

    @JSONField(name = "avatar")
    private String avatar;

    @JSONField(name = "name")
    private String name;

    @JSONField(name = "job")
    private String job;

    /**
     * Nested object; stays null when the JSON has no service_chat_time key, so check it before
     * reading timing or createdAt.
     */
    @JSONField(name = "service_chat_time")
    private ServiceChatTime serviceChatTime;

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

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public ServiceChatTime getServiceChatTime() {
        return serviceChatTime;
    }

    public void setServiceChatTime(ServiceChatTime serviceChatTime) {
        this.serviceChatTime = serviceChatTime;
    }

    /**
     * Call record; createdAt is in seconds.
     */
    public static class ServiceChatTime {

        @JSONField(name = "timing")
        private String timing;

        /**
         * An int count of seconds; for milliseconds multiply in long arithmetic, as 60 * 1000L
         * gives 60000.
         */
        @JSONField(name = "created_at")
        private int createdAt;

        public String getTiming() {
            return timing;
        }

        public void setTiming(String timing) {
            this.timing = timing;
        }

        public int getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(int createdAt) {
            this.createdAt = createdAt;
        }
    }

}
