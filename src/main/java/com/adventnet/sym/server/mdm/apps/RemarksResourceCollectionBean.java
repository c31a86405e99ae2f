/*
 * Holds one remarks record: a collection ID, a set of resource IDs, an error code, remark text and
 * two integer statuses, with plain getters and setters. Equality and hashing use only the remarks,
 * error code and collection ID.
 */
package com.adventnet.sym.server.mdm.apps;

import java.util.Objects;
import java.util.Set;

public class RemarksResourceCollectionBean {
    private Long collectionID;
    private Set<Long> resourceList;
    private Integer errorCode;
    private String remarks;
    /**
     * Primitive statuses default to 0 until set.
     */
    private int collectionStatus;
    private int appCatalogStatus;

    public void setResourceList(Set<Long> resourceList) {
        // The set reference is stored as given, so the caller's later changes show through this
        // bean.
        this.resourceList = resourceList;
    }

    public Set<Long> getResourceList() {
        return resourceList;
    }

    public Long getCollectionID() {
        return collectionID;
    }

    public void setCollectionID(Long collectionID) {
        this.collectionID = collectionID;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public int getCollectionStatus() {
        return collectionStatus;
    }

    public void setCollectionStatus(int collectionStatus) {
        this.collectionStatus = collectionStatus;
    }

    public void setAppCatalogStatus(int appCatalogStatus) {
        this.appCatalogStatus = appCatalogStatus;
    }

    public int getAppCatalogStatus() {
        return appCatalogStatus;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        RemarksResourceCollectionBean that = (RemarksResourceCollectionBean) obj;
        // Beans with collection 5, error code 12 and the same remarks are equal even when their
        // resource sets or statuses differ; null fields match null.
        return Objects.equals(remarks, that.remarks) && Objects.equals(errorCode, that.errorCode) && Objects.equals(collectionID, that.collectionID);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields equals compares.
        return Objects.hash(remarks, errorCode, collectionID);
    }
}
