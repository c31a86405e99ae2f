/*
 * Holds the web console access notice settings (an enabled flag, a title and a description) as an
 * immutable value that Jackson reads and writes through the nested builder. fromSyMParameters
 * loads it from the server parameter store and writes false for the enabled key when that key is
 * absent. compareAndUpdateInDatabase writes back only the fields that differ from another instance
 * and reports each changed text field to a callback. The builder turns null text into empty
 * strings, so built instances never hold a null title or description.
 */
package com.me.ems.onpremise.server.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.core.utils.JacksonUtils;

import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Empty strings and nulls are left out of the JSON, so a disabled notice built by
 * fromSyMParameters serializes without its title and description.
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY, content = JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = WebConsoleAccessNotice.Builder.class)
public class WebConsoleAccessNotice {

    /**
     * The parameter keys below are built from this prefix, for example
     * webConsoleAccessNotice.enabled.
     */
    @JsonIgnore
    public final static String SERVER_ACCESS_NOTICE = "webConsoleAccessNotice";
    @JsonIgnore
    private final static String IS_ENABLED = SERVER_ACCESS_NOTICE + ".enabled";
    @JsonIgnore
    private final static String TITLE = SERVER_ACCESS_NOTICE + ".title";
    @JsonIgnore
    private final static String DESCRIPTION = SERVER_ACCESS_NOTICE + ".description";

    @JsonProperty("webConsoleAccessNoticeEnabled")
    private final boolean enabled;
    @JsonProperty("webConsoleAccessNoticeTitle")
    private final String title;
    @JsonProperty("webConsoleAccessNoticeDescription")
    private final String description;

    private WebConsoleAccessNotice(final boolean enabled, final String title, final String description) {
        this.enabled = enabled;
        this.title = title;
        this.description = description;
    }

    public static WebConsoleAccessNotice fromSyMParameters() {
        String enabled = SyMUtil.getSyMParameter(IS_ENABLED);

        // A missing enabled key is written as false so later reads find it; the local variable
        // stays null, which parseBoolean below treats as false.
        if (Objects.isNull(enabled)) {
            SyMUtil.updateSyMParameter(IS_ENABLED, Boolean.FALSE.toString());
        }

        // Title and description are read only when the flag parses as true; otherwise they stay
        // null here and the builder stores empty strings.
        final boolean isEnabled = Boolean.parseBoolean(enabled);
        final String title = isEnabled ? SyMUtil.getSyMParameter(TITLE) : null;
        final String description = isEnabled ? SyMUtil.getSyMParameter(DESCRIPTION) : null;
        return (new Builder()).withEnabled(isEnabled).withTitle(title).withDescription(description).build();
    }

    public Map<String, Object> toMap() {
        return JacksonUtils.toMap(this);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Treats this instance as the new values and dataFromServer as the stored ones, and writes
     * only the fields that differ. Only title and description changes reach actionDuringUpdate,
     * under the names title and description; an enabled change is written without a callback.
     * dataFromServer is dereferenced, so it must not be null.
     */
    public void compareAndUpdateInDatabase(final WebConsoleAccessNotice dataFromServer, final Consumer<String> actionDuringUpdate) {
        boolean hasIsEnabledChanged = enabled != dataFromServer.enabled;
        boolean hasTitleChanged = !Objects.equals(title, dataFromServer.title);
        boolean hasDescriptionChanged = !Objects.equals(description, dataFromServer.description);

        if (hasIsEnabledChanged) {
            SyMUtil.updateSyMParameter(IS_ENABLED, String.valueOf(enabled));
        }

        if (hasTitleChanged) {
            SyMUtil.updateSyMParameter(TITLE, title);
            actionDuringUpdate.accept("title");
        }

        if (hasDescriptionChanged) {
            SyMUtil.updateSyMParameter(DESCRIPTION, description);
            actionDuringUpdate.accept("description");
        }
    }

    @JsonPOJOBuilder
    public static class Builder {
        /**
         * With nothing set, by a caller or by Jackson, the builder yields a disabled notice with
         * an empty title and description.
         */
        private boolean webConsoleAccessNoticeEnabled;
        private String webConsoleAccessNoticeTitle = "";
        private String webConsoleAccessNoticeDescription = "";

        @JsonProperty("webConsoleAccessNoticeEnabled")
        public Builder withEnabled(final boolean webConsoleAccessNoticeEnabled) {
            this.webConsoleAccessNoticeEnabled = webConsoleAccessNoticeEnabled;
            return this;
        }

        @JsonProperty("webConsoleAccessNoticeTitle")
        public Builder withTitle(final String webConsoleAccessNoticeTitle) {
            this.webConsoleAccessNoticeTitle = Objects.isNull(webConsoleAccessNoticeTitle) ? "" : webConsoleAccessNoticeTitle;
            return this;
        }

        @JsonProperty("webConsoleAccessNoticeDescription")
        public Builder withDescription(final String webConsoleAccessNoticeDescription) {
            this.webConsoleAccessNoticeDescription = Objects.isNull(webConsoleAccessNoticeDescription) ?
                    "" :
                    webConsoleAccessNoticeDescription;
            return this;
        }

        public WebConsoleAccessNotice build() {
            return new WebConsoleAccessNotice(
                    webConsoleAccessNoticeEnabled,
                    webConsoleAccessNoticeTitle,
                    webConsoleAccessNoticeDescription
            );
        }

    }

}
