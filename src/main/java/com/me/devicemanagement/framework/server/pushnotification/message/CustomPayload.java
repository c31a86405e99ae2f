/*
 * Made through Builder, which takes the notification type in its constructor and lets the module
 * id, nType, summary and link be set by chained calls; build() copies them into final fields.
 * toJSONObject gives the JSON the app reads, under the keys notificationType, moduleId, n_type,
 * summary and link.
 */
package com.me.devicemanagement.framework.server.pushnotification.message;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The data a push notification carries beside its text: how serious it is, the module it is about, the
 * notification type the mobile app files it under, a summary of values and a link to open.
 */
public class CustomPayload {

    public enum NotificationType {
        INFORMATION, WARNING, CRITICAL, ERROR
    }

    private final NotificationType notificationType;
    private final int moduleId;
    private final String nType;
    private final Map<String, Object> summary;
    private final String link;

    private CustomPayload(Builder builder) {
        this.notificationType = builder.notificationType;
        this.moduleId = builder.moduleId;
        this.nType = builder.nType;
        // The map is kept as passed, not copied, so later changes to the map handed to withSummary
        // show up here and in toJSONObject.
        this.summary = builder.summary;
        this.link = builder.link;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public int getModuleId() {
        return moduleId;
    }

    public String getNType() {
        return nType;
    }

    public Map<String, Object> getSummary() {
        return summary;
    }

    public String getLink() {
        return link;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        // The type is sent by its enum name, for example WARNING, and must not be null because
        // name() is called on it.
        json.put("notificationType", notificationType.name());
        // Always sent, as 0 when withModuleId was never called.
        json.put("moduleId", moduleId);
        // putOpt leaves n_type out when it is null, and link likewise below.
        json.putOpt("n_type", nType);
        // Sent as a nested object; the map is never null, because the builder starts with an empty
        // one and withSummary replaces null.
        json.put("summary", new JSONObject(summary));
        json.putOpt("link", link);
        return json;
    }

    public static class Builder {
        private final NotificationType notificationType;
        private int moduleId;
        private String nType;
        private Map<String, Object> summary = new HashMap<>();
        private String link;

        public Builder(NotificationType notificationType) {
            this.notificationType = notificationType;
        }

        public Builder withModuleId(int moduleId) {
            this.moduleId = moduleId;
            return this;
        }

        public Builder withNType(String nType) {
            this.nType = nType;
            return this;
        }

        public Builder withSummary(Map<String, Object> summary) {
            // Null becomes a fresh empty map so that toJSONObject can always wrap the summary.
            this.summary = summary == null ? new HashMap<>() : summary;
            return this;
        }

        public Builder withLink(String link) {
            this.link = link;
            return this;
        }

        public CustomPayload build() {
            return new CustomPayload(this);
        }
    }
}
