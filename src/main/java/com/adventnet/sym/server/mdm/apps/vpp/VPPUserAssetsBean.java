/*
 * Bundles a business store ID, a set of client user IDs and a list of adam IDs as one value, whose
 * equality and hash use only the store ID and user ID set.
 */
package com.adventnet.sym.server.mdm.apps.vpp;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public class VPPUserAssetsBean {
    private Long businessStoreID;
    /**
     * Being a HashSet, duplicate client user IDs collapse and their order never affects equality.
     */
    private HashSet<String> clientUserIdList;
    private List<String> adamIdList;

    public HashSet<String> getClientUserIdList() {
        return clientUserIdList;
    }

    public void setClientUserIdList(HashSet<String> clientUserIdList) {
        this.clientUserIdList = clientUserIdList;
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
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        VPPUserAssetsBean that = (VPPUserAssetsBean)o;
        // The adam ID list is not compared, so beans with the same store and users but different
        // adam IDs are equal.
        return Objects.equals(businessStoreID, that.businessStoreID) &&

            this.getClientUserIdList().equals(that.getClientUserIdList());
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal beans share a hash.
        return Objects.hash(businessStoreID, clientUserIdList);
    }
}
