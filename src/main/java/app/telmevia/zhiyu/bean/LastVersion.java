/*
 * Plain data holder that fastjson fills from a response object by the version, logs and url keys,
 * with getters and setters; a field whose key is absent stays null.
 */
package app.telmevia.zhiyu.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Latest app version from /app/versions/latest; version holds the versionCode as digits.
 */
public class LastVersion {

    /**
     * Kept as a String, so it must be parsed before comparing it with an int version code.
     */
    @JSONField(name = "version")
    private String version;

    @JSONField(name = "logs")
    private String logs;

    @JSONField(name = "url")
    private String url;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLogs() {
        return logs;
    }

    public void setLogs(String logs) {
        this.logs = logs;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
