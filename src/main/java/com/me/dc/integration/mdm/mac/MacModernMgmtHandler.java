/*
 * Handles the Mac side of modern management by passing the Mac platform constant and the caller's
 * operation type to the shared base class. It logs around the inherited lookup of compatible
 * computers, hands managed-device details to the inherited processing routine, and builds the
 * properties for an enrollment command to a legacy Mac agent.
 */
package com.me.dc.integration.mdm.mac;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.me.dc.integration.mdm.ModernMgmtHandler;
import com.me.dc.integration.mdm.UEMConstants;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MacModernMgmtHandler extends ModernMgmtHandler {
    /**
     * Uses the same logger name as the enrollment servlet, so Mac handler and servlet entries land
     * in one log.
     */
    private Logger logger = Logger.getLogger("MDMModernMgmtLogger");

    public MacModernMgmtHandler(Integer operationType) {
        super(UEMConstants.MODERN_MGMT_MAC, operationType);
    }

    @Override
    public JSONObject getModernMgmtCompatibleResources(Criteria resourceCriteria) throws DataAccessException, JSONException {
        logger.log(Level.INFO, "MacModernMgmtHandler : criteria applied in COMPUTER table:" + resourceCriteria);
        JSONObject macCompatibleDeviceJSON = super.getModernMgmtCompatibleResources(resourceCriteria);
        logger.log(Level.INFO, "MacModernMgmtHandler : Modern Management  capable mac devices details: " + macCompatibleDeviceJSON);
        return macCompatibleDeviceJSON;
    }

    @Override
    public JSONObject modernMgmtCapableResourceManaged(JSONObject legacyMacManagedComputerDetails) {
        // Delegates unchanged to processDevicesForModernMgmt, which this class does not override.
        return processDevicesForModernMgmt(legacyMacManagedComputerDetails);
    }

    @Override
    public Properties getAssignUserPropertiesForLegacyAgent(JSONObject resourceUserAssignedDetails) {
        Properties commandProps = new Properties();
        // Any failure while reading the input, such as a missing key or a non-numeric CUSTOMER_ID,
        // is caught and logged rather than thrown. The properties put so far are still returned: a
        // missing CUSTOMER_ID or ServerUrl leaves the result empty.
        try {
            Long customerID = resourceUserAssignedDetails.getLong("CUSTOMER_ID");
            String serverURL = resourceUserAssignedDetails.get("ServerUrl").toString();
            String serialNumber = resourceUserAssignedDetails.optString("SERIAL_NUMBER", null);
            commandProps.put("Customer_id", customerID);
            commandProps.put("SerialNumber", serialNumber);
            commandProps.put("ServerUrl", serverURL);
            commandProps.put("Authorization-header-password", resourceUserAssignedDetails.get("Authorization-header-password").toString());
            // The command identifier is a fixed value and is not read from the input JSON.
            commandProps.put("CommandUUID", "MDMEnrollment");
            commandProps.put("Authorization-header-username", resourceUserAssignedDetails.get("Authorization-header-username").toString());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in Mac getAssignUserPropertiesForLegacyAgent()", ex);
        }
        return commandProps;
    }
}
