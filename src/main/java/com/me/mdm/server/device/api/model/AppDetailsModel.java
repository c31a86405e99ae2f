/*
 * A plain Jackson bean: each private field is bound to the snake_case key on its annotation, and
 * each getter/setter pair only reads or writes that one field, with no checks or conversions, so
 * whoever fills it in owns every value it holds.
 */
package com.me.mdm.server.device.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.mdm.server.apps.api.model.ReleaseLabelDetailModel;

import java.util.List;

/**
 * One app of the app repository as an app list answers it (AppDetailsListModel): the package (MdPackage,
 * MdPackageToAppGroup, MdAppGroupDetails) and the releases of it under their labels. Unset fields are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppDetailsModel {

    /**
     * Both ids are boxed Longs, so an id that is never set stays null and its key is dropped from
     * the output rather than written as 0.
     */
    @JsonProperty("app_id")
    private Long appId;

    @JsonProperty("app_group_id")
    private Long appGroupId;

    @JsonProperty("app_name")
    private String appName;

    @JsonProperty("bundle_identifier")
    private String bundleIdentifier;

    /**
     * A null Integer leaves the key out, while any number, 0 included, is written as it stands.
     */
    @JsonProperty("platform_type")
    private Integer platformType;

    /** MdPackageToAppGroup.PACKAGE_TYPE: 0 free store app, 1 store app of the account, 2 enterprise app. */
    @JsonProperty("app_type")
    private Integer appType;

    /**
     * As a Boolean rather than a boolean, an unset value is omitted instead of appearing as false,
     * so a reader cannot tell "not purchased" from "not known".
     */
    @JsonProperty("is_purchased_from_portal")
    private Boolean purchasedFromPortal;

    @JsonProperty("icon")
    private String icon;

    /**
     * Only a null list is left out; an empty list is still written as [], because NON_NULL drops
     * only null values.
     */
    @JsonProperty("release_labels")
    private List<ReleaseLabelDetailModel> releaseLabels;

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public Long getAppGroupId() {
        return appGroupId;
    }

    public void setAppGroupId(Long appGroupId) {
        this.appGroupId = appGroupId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getBundleIdentifier() {
        return bundleIdentifier;
    }

    public void setBundleIdentifier(String bundleIdentifier) {
        this.bundleIdentifier = bundleIdentifier;
    }

    public Integer getPlatformType() {
        return platformType;
    }

    public void setPlatformType(Integer platformType) {
        this.platformType = platformType;
    }

    public Integer getAppType() {
        return appType;
    }

    public void setAppType(Integer appType) {
        this.appType = appType;
    }

    /**
     * The getter's implicit name matches the field's, so Jackson ties it to the annotated field
     * and writes one is_purchased_from_portal key, not a second purchasedFromPortal key.
     */
    public Boolean getPurchasedFromPortal() {
        return purchasedFromPortal;
    }

    public void setPurchasedFromPortal(Boolean purchasedFromPortal) {
        this.purchasedFromPortal = purchasedFromPortal;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public List<ReleaseLabelDetailModel> getReleaseLabels() {
        return releaseLabels;
    }

    /**
     * The caller's list is kept by reference, so later changes to it show up in this model and in
     * what is serialized.
     */
    public void setReleaseLabels(List<ReleaseLabelDetailModel> releaseLabels) {
        this.releaseLabels = releaseLabels;
    }
}
