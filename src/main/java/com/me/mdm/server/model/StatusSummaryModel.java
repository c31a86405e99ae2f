/*
 * Tallies per-status counts for one collection and resource pair and, after each update,
 * recomputes a total and two derived results: a collection-to-resource status with remarks and a
 * group-to-collection status with remarks. setVaribleValues routes a status code to one counter,
 * sums the eight counters into total and calls updateStatus, which picks the derived codes from
 * how the total splits across the counters. Equality and hashing use resourceID and collectionID
 * together, so getObjectInList can return an existing entry for the same pair from a list.
 */
package com.me.mdm.server.model;

import java.util.List;
import java.util.Objects;

/**
 * Model class holding the status counts of each collection id and resource id.
 */

public class StatusSummaryModel {

    /**
     * Boxed counters set to 0 by the constructor; setting any of them to null makes the total sum
     * in setVaribleValues throw NullPointerException.
     */
    Integer yetToApplyCount;
    Integer successCount;
    Integer inProgressCount;
    Integer inProgressFailedCount;
    Integer retryCount;
    Integer failedCount;
    Integer notApplicableCount;
    Integer notificationCount;
    Integer total;
    /**
     * The derived status fields hold -1 and the remarks hold "--" until setVaribleValues or
     * updateStatus first runs.
     */
    int collnToResStatus;
    String collnToResRemarks;
    int groupToCollnStatus;
    String groupToCollnRemarks;
    Long collectionID;
    Long resourceID;

    public StatusSummaryModel() {
        yetToApplyCount = 0;
        successCount = 0;
        inProgressCount = 0;
        inProgressFailedCount = 0;
        retryCount = 0;
        failedCount = 0;
        notApplicableCount = 0;
        notificationCount = 0;
        total = 0;
        collnToResStatus = -1;
        groupToCollnStatus = -1;
        collnToResRemarks = "--";
        groupToCollnRemarks = "--";
    }

    public Long getResourceID() {
        return resourceID;
    }

    public void setResourceID(Long resourceID) {
        this.resourceID = resourceID;
    }

    public Long getCollectionID() {
        return collectionID;
    }

    public void setCollectionID(Long collectionID) {
        this.collectionID = collectionID;
    }

    public String getCollnToResRemarks() {
        return collnToResRemarks;
    }

    public void setCollnToResRemarks(String collnToResRemarks) {
        this.collnToResRemarks = collnToResRemarks;
    }

    public String getGroupToCollnRemarks() {
        return groupToCollnRemarks;
    }

    public void setGroupToCollnRemarks(String groupToCollnRemarks) {
        this.groupToCollnRemarks = groupToCollnRemarks;
    }

    public int getCollnToResStatus() {
        return collnToResStatus;
    }

    public void setCollnToResStatus(int collnToResStatus) {
        this.collnToResStatus = collnToResStatus;
    }

    public int getGroupToCollnStatus() {
        return groupToCollnStatus;
    }

    public void setGroupToCollnStatus(int groupToCollnStatus) {
        this.groupToCollnStatus = groupToCollnStatus;
    }

    public Integer getYetToApplyCount() {
        return yetToApplyCount;
    }

    public void setYetToApplyCount(Integer yetToApplyCount) {
        this.yetToApplyCount = yetToApplyCount;
    }

    public Integer getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(Integer successCount) {
        this.successCount = successCount;
    }

    public Integer getInProgressCount() {
        return inProgressCount;
    }

    public void setInProgressCount(Integer inProgressCount) {
        this.inProgressCount = inProgressCount;
    }

    public Integer getInProgressFailedCount() {
        return inProgressFailedCount;
    }

    public void setInProgressFailedCount(Integer inProgressFailedCount) {
        this.inProgressFailedCount = inProgressFailedCount;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }

    public Integer getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(Integer failedCount) {
        this.failedCount = failedCount;
    }

    public Integer getNotApplicableCount() {
        return notApplicableCount;
    }

    public void setNotApplicableCount(Integer notApplicableCount) {
        this.notApplicableCount = notApplicableCount;
    }

    public Integer getNotificationCount() {
        return notificationCount;
    }

    public void setNotificationCount(Integer notificationCount) {
        this.notificationCount = notificationCount;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    /***
     * sets the count of the given status, recomputes the total and updates the status
     *
     * @param statusType  - status value
     * @param statusCount - count of that status
     */
    public void setVaribleValues(Integer statusType, Integer statusCount) {

        // statusType is unboxed, so null throws; an unmatched code changes no counter but the
        // total and status are still recomputed.
        switch (statusType) {

            case 12:
                this.setYetToApplyCount(statusCount);
                break;
            // Codes 6, 961 and 962 all add into the success counter, so 6 with 4 then 961 with 2
            // gives 6; every other code overwrites its counter, keeping only the latest count.
            case 6:
            case 961:
            case 962:
                this.setSuccessCount(successCount + statusCount);
                break;

            case 3:
                this.setInProgressCount(statusCount);
                break;

            case 10:
                this.setInProgressFailedCount(statusCount);
                break;

            case 16:
                this.setRetryCount(statusCount);
                break;

            case 7:
                this.setFailedCount(statusCount);
                break;

            case 8:
                this.setNotApplicableCount(statusCount);
                break;

            case 18:
                this.setNotificationCount(statusCount);
                break;

            default:
        }
        // The total is the sum of all eight counters, for example yetToApply 2, success 3 and
        // failed 1 give 6; statuses other than these eight are not counted.
        this.setTotal(yetToApplyCount+successCount+failedCount+notApplicableCount+notificationCount + retryCount
                + inProgressCount+inProgressFailedCount);

        updateStatus();

    }

    /**
     * Public so callers can recompute after using the setters directly, but it reads the stored
     * total, so setTotal must be kept in step with those setters first.
     */
    public void updateStatus() {
        updateStatusAndRemarksCollnToRes();
    }

    private void updateStatusAndRemarksCollnToRes() {
        // Integer.equals compares values, and the sums are boxed before comparing; with every
        // counter at 0 the total equals successCount, so an empty summary lands in this success
        // branch with statuses 6 and 4.
        if (total.equals(successCount) || total.equals(notApplicableCount) || total.equals(successCount + notApplicableCount)) {
            this.setCollnToResStatus(6);
            this.setCollnToResRemarks("dc.mdm.profile.remarks.executed_Sucessfully");
            this.setGroupToCollnStatus(4);
            this.setGroupToCollnRemarks("dc.mdm.profile.remarks.executed_Sucessfully");
        } else if (total.equals(successCount + failedCount + notApplicableCount)) {
            this.setCollnToResStatus(11);
            this.setCollnToResRemarks("--");
            this.setGroupToCollnStatus(11);
            this.setGroupToCollnRemarks("--");
        } else if (total.equals(yetToApplyCount)) {
            this.setCollnToResStatus(12);
            this.setCollnToResRemarks("--");
            this.setGroupToCollnStatus(2);
            this.setGroupToCollnRemarks("--");
        } else {
            this.setCollnToResStatus(3);
            this.setCollnToResRemarks("--");
            this.setGroupToCollnStatus(3);
            this.setGroupToCollnRemarks("--");
        }

    }
 
    /**
     * Hashes the same two ids that equals compares, so models for one pair match in hash-based
     * collections.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.resourceID, this.collectionID);
    }
 
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        StatusSummaryModel other = (StatusSummaryModel) obj;
        return (Objects.equals(this.resourceID, other.resourceID) && Objects.equals(this.collectionID, other.collectionID)) ;
    }
    
    /**
     * indexOf uses equals, so this returns the first list entry with the same resourceID and
     * collectionID, or this object when none matches; the list is not changed.
     */
    public StatusSummaryModel getObjectInList(List<StatusSummaryModel> statusSummaryModelsList) {
    	int indexOfRL = statusSummaryModelsList.indexOf(this);
		if (indexOfRL != -1){
			return statusSummaryModelsList.get(indexOfRL);
		}
		return this;
    }


}
