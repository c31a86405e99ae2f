/*
 * Carries two lookup maps and a business store ID between callers, with identity defined by the
 * store ID alone. The setters keep the caller's map itself, so later changes to that map show
 * through the getters.
 */
package server.com.adventnet.sym.server.mdm.apps.vpp;

import java.util.HashMap;
import java.util.Objects;

public class BusinessStoreUserDetailsBean {
    private HashMap<String, Long> clientUserIDToVppUserMap;
    private HashMap<Long, String> deviceToClientUserIDMap;
    private Long businessStoreID;

    public void setClientUserIDToVppUserMap(HashMap<String, Long> clientUserIDToVppUserMap) {
        this.clientUserIDToVppUserMap = clientUserIDToVppUserMap;
    }

    public void setDeviceToClientUserIDMap(HashMap<Long, String> deviceToClientUserIDMap) {
        this.deviceToClientUserIDMap = deviceToClientUserIDMap;
    }

    public HashMap<String, Long> getClientUserIDToVppUserMap () {
        return clientUserIDToVppUserMap;
    }

    public HashMap<Long, String> getDeviceToClientUserIDMap () {
        return deviceToClientUserIDMap;
    }

    public Long getBusinessStoreID() {
        return businessStoreID;
    }

    public void setBusinessStoreID(Long businessStoreID) {
        this.businessStoreID = businessStoreID;
    }

    /**
     * Only businessStoreID is compared, so beans with different maps but the same ID are equal,
     * and two beans whose IDs are both null are also equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BusinessStoreUserDetailsBean that = (BusinessStoreUserDetailsBean) o;
        return Objects.equals(businessStoreID, that.businessStoreID);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the ID alone, and a null ID hashes to 0.
        return Objects.hashCode(businessStoreID);
    }

}
