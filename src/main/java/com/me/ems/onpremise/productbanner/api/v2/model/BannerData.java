/*
 * Holds one product banner's display values in final fields copied from a Builder. Jackson
 * serialises them through the getters and, because of the class-level JsonInclude, leaves out null
 * and empty values. Callers fill a Builder, either through the seven-argument constructor that
 * supplies image and colour defaults or through the chainable setters, and then call build.
 * getDummyInstance produces a banner with showBanner false and nothing else set.
 */
package com.me.ems.onpremise.productbanner.api.v2.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.me.devicemanagement.framework.server.notification.ActionData;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(value = JsonInclude.Include.NON_EMPTY, content = JsonInclude.Include.NON_NULL)
public class BannerData {

    private final String bannerID;
    private final String title;
    private final String message;
    private final String reviewUserPanelMsg;
    private final String url;
    private final String backgroundImage;
    private final String platformImage;
    private final String backgroundColor;
    private final List<ActionData> actionData;
    private final boolean showBanner;

    /**
     * The actionData list is the builder's own list, assigned rather than copied.
     */
    public BannerData(Builder builder) {
        this.bannerID = builder.bannerID;
        this.message = builder.message;
        this.reviewUserPanelMsg = builder.reviewUserPanelMsg;
        this.url = builder.url;
        this.backgroundImage = builder.backgroundImage;
        this.platformImage = builder.platformImage;
        this.backgroundColor = builder.backgroundColor;
        this.title = builder.title;
        this.showBanner = builder.showBanner;
        this.actionData = builder.actionData;
    }

    public String getBannerID() {
        return bannerID;
    }

    public String getMessage() {
        return message;
    }

    public String getReviewUserPanelMsg() {
        return reviewUserPanelMsg;
    }

    public String getUrl() {
        return url;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public String getPlatformImage() {
        return platformImage;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getTitle() {
        return title;
    }

    public boolean isShowBanner() {
        return showBanner;
    }

    public List<ActionData> getActionData() {
        return actionData;
    }

    /**
     * Every text field stays null and actionData is the builder's empty starting list, so under
     * NON_EMPTY inclusion those fields are left out of the JSON.
     */
    public static BannerData getDummyInstance() {
        return new BannerData.Builder()
                .showBanner(false)
                .build();
    }

    public static class Builder {
        private String bannerID;
        private String title;
        private String message;
        private String reviewUserPanelMsg;
        private String url;
        private String backgroundImage;
        private String platformImage;
        private String backgroundColor;
        /**
         * Starts as an empty list, so build never passes a null list even when no action was
         * added.
         */
        private List<ActionData> actionData = new ArrayList<>();
        private boolean showBanner;

        /**
         * Applies none of the other constructor's defaults, and the builder has no setters for
         * images, colour or reviewUserPanelMsg, so those stay null on this path.
         */
        public Builder() {
        }

        /**
         * Takes reviewUserPanelMsg before message, the reverse of the field order. A null image or
         * colour argument falls back to a fixed review artwork URL or a fixed hex colour, while
         * the other arguments are stored even when null. title and showBanner are not set here and
         * stay null and false until their setters run.
         */
        public Builder(String bannerID, String reviewUserPanelMsg, String message, String url, String backgroundImage,
                String platformImage, String backgroundColor) {
            this.bannerID = bannerID;
            this.reviewUserPanelMsg = reviewUserPanelMsg;
            this.message = message;
            this.url = url;
            this.backgroundImage = backgroundImage != null ? backgroundImage
                    : "https://patchdb.vendor.example/uems/productbanners/review_common_bg.svg";
            this.platformImage = platformImage != null ? platformImage
                    : "https://patchdb.vendor.example/uems/productbanners/review_common_card.svg";
            this.backgroundColor = backgroundColor != null ? backgroundColor : "#084b7b";
        }

        public String getBannerID() {
            return bannerID;
        }

        public String getUrl() {
            return url;
        }

        public boolean isShowBanner() {
            return showBanner;
        }

        public List<ActionData> getActionData() {
            return actionData;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder showBanner(boolean showBanner) {
            this.showBanner = showBanner;
            return this;
        }

        /**
         * On the first add the empty starting list is swapped for a new one with room for four. A
         * list that build or getActionData handed out before that add therefore does not receive
         * the entry, while later adds append to the new list. A null action is accepted.
         */
        public Builder addActionData(ActionData actionData) {
            if (this.actionData.isEmpty()) {
                this.actionData = new ArrayList<>(4);
            }
            this.actionData.add(actionData);
            return this;
        }

        public BannerData build() {
            return new BannerData(this);
        }

        @Override
        public String toString() {
            return String.format(
                    "Builder{bannerID=%s, message=%s, reviewUserPanelMsg=%s, url=%s, backgroundImage=%s, platformImage=%s, title=%s, showBanner=%s, actionData=%s}",
                    bannerID, message, reviewUserPanelMsg, url, backgroundImage, platformImage, title, showBanner, actionData);
        }
    }
}
