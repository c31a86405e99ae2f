/*
 * Declares the calls the product makes to the integrated help desk about its users, customers,
 * remote offices and asset states. It holds no state and no code of its own, so how each request
 * reaches the help desk, and what it returns, is left to the implementing class.
 */
package com.me.devicemanagement.framework.server.api;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Requests the product makes of the integrated help desk: its users, customers, remote offices and asset states.
 */
public interface DCSDPRequestAPI {

    void changeSDPUser(Long loginID, String status, boolean needRoleChange, Properties integServiceUserProperties);

    ArrayList getAssetState(String assetStatusName, String startIndex, String limit);

    boolean getAssetStateFromSDP(int startIndex, int rowCount);

    void updateAssetStates(ArrayList<Hashtable> assetStateToTable);

    Hashtable isAssetStateActive(String assetState);

    JSONObject addHiddenRoles(JSONObject userObject);

    void unmappingCustomersForIntegrationUsers(List<Long> customerIDs);

    void helpDeskAdminCustomerMapping(Long[] customerIds);

    Long getIntegratedRemoteOfficeID(long remoteOfficeID, long productID);

    String appendIntegrationManagedCustomers(Long loginID, String dcCustomerIDs);

    void resetCustomersForSDPRoleUser(Long loginID);
}
