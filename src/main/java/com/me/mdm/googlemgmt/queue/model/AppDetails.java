package com.me.mdm.googlemgmt.queue.model;

/**
 * An app an app command is for: its collection, package, app and app group ids, its identifier
 * (package name), whether it was bought from the store portal, and its package type.
 */
public class AppDetails {

    private Long collectionId;

    private Long packageId;

    private Long appId;

    private Long appGroupId;

    private String identifier;

    private Boolean isPurchasedFromPortal;

    private Integer packageType;

    public Long getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }

    public Long getPackageId() {
        return packageId;
    }

    public void setPackageId(Long packageId) {
        this.packageId = packageId;
    }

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

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public Boolean getIsPurchasedFromPortal() {
        return isPurchasedFromPortal;
    }

    public void setIsPurchasedFromPortal(Boolean isPurchasedFromPortal) {
        this.isPurchasedFromPortal = isPurchasedFromPortal;
    }

    public Integer getPackageType() {
        return packageType;
    }

    public void setPackageType(Integer packageType) {
        this.packageType = packageType;
    }
}
