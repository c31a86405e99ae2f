/*
 * Holds a business store ID, a set of serial numbers and a list of adam IDs, set and read through
 * plain accessors. Equality compares only the store ID and the serial-number set. Two beans that
 * differ only in their adam-ID lists are therefore equal.
 */
package com.adventnet.sym.server.mdm.apps.vpp;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public class VPPDeviceAssetsBean {

    private Long businessStoreID;
    private HashSet<String> serialNumberList;
    private List<String> adamIdList;

    public HashSet<String> getSerialNumberList() {
        return serialNumberList;
    }

    public void setSerialNumberList(HashSet<String> serialNumberList) {
        this.serialNumberList = serialNumberList;
    }

    public List<String> getAdamIdList() {
        return adamIdList;
    }

    public void setAdamIdList(List<String> adamIdList) {
        this.adamIdList = adamIdList;
    }

    public void setBusinessStoreID(Long businessStoreID) {
        this.businessStoreID = businessStoreID;
    }

    public Long getBusinessStoreID() {
        return businessStoreID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VPPDeviceAssetsBean that = (VPPDeviceAssetsBean) o;
        // Both null store IDs, or both null sets, count as equal here, because Objects.equals
        // treats two nulls as equal.
        return Objects.equals(businessStoreID, that.businessStoreID) &&
                Objects.equals(getSerialNumberList(), that.getSerialNumberList());
    }
}
