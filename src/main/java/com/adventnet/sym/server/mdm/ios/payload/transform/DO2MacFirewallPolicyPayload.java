/*
 * Turns the stored macOS firewall policy rows of a DataObject into one firewall payload of type
 * com.apple.security.firewall. createPayload reads the MacFirewallPolicy row and maps its integer
 * flags to booleans and strings through the helper methods. It then gathers per-application rules
 * from MacFirewallApplicationList, looking up each app's bundle identifier in the same DataObject.
 * Failures are logged rather than thrown, so a payload is always returned, possibly only partly
 * filled.
 */
package com.adventnet.sym.server.mdm.ios.payload.transform;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.ios.payload.IOSPayload;
import com.adventnet.sym.server.mdm.ios.payload.MacFirewallPolicyPayload;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSSet;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DO2MacFirewallPolicyPayload implements DO2Payload {

    private static final Logger logger = Logger.getLogger("MDMConfigLogger");

    @Override
    public IOSPayload[] createPayload(DataObject dataObject) {
        // The array always has exactly one element, and it is filled after the try block even when
        // reading the rows failed.
        IOSPayload[] payloads = new IOSPayload[1];
        MacFirewallPolicyPayload firewallPayload = new MacFirewallPolicyPayload(1, "MDM", "com.apple.security.firewall", "Firewall Payload");

        try {

            Row firewallPolicyRow = dataObject.getRow("MacFirewallPolicy");

            Integer enableFirewall = (Integer) firewallPolicyRow.get("ENABLE_FIREWALL");
            Integer allowSigned = (Integer) firewallPolicyRow.get("ALLOW_SIGNED");
            Integer allowSignedApp = (Integer) firewallPolicyRow.get("ALLOW_SIGNED_APP");
            Integer blockAllIncoming = (Integer) firewallPolicyRow.get("BLOCK_ALL_INCOMING");
            Integer enableStealthMode = (Integer) firewallPolicyRow.get("ENABLE_STEALTH_MODE");
            Integer enableLogging = (Integer) firewallPolicyRow.get("ENABLE_LOGGING");
            Integer loggingOption = (Integer) firewallPolicyRow.get("LOGGING_OPTION");

            firewallPayload.setEnableFirewall(getPayloadValue(enableFirewall));
            // Every other setting is written only when the firewall is enabled (stored 1).
            if (getPayloadValue(enableFirewall)) {

                if (isPropertyNeeded(blockAllIncoming)) { //When this key is set to true, all incoming connections will be blocked (other than AirDrop and connections for prioritized apps.
                    // The stored value is inverted: 0 becomes true and 1 becomes false, so a
                    // stored 0 means block all incoming connections.
                    firewallPayload.setBlockAllIncoming(!getPayloadValue(blockAllIncoming));
                }
                // When all incoming connections are blocked (stored 0), the signed-app, stealth,
                // logging and per-application settings are left out.
                if (!blockAllIncoming.equals(0)) {
                    if (isPropertyNeeded(allowSigned)) {
                        firewallPayload.setAllowSigned(getPayloadValue(allowSigned));
                    }
                    if (isPropertyNeeded(allowSignedApp)) {
                        firewallPayload.setAllowedSignedApp(getPayloadValue(allowSignedApp));
                    }
                    if (isPropertyNeeded(enableStealthMode)) {
                        firewallPayload.setEnableStealthMode(getPayloadValue(enableStealthMode));
                    }
                    // Only the logging columns are guarded for null; a null in any other flag
                    // throws while unboxing and ends in the outer catch.
                    if(enableLogging != null && isPropertyNeeded(enableLogging)){
                        firewallPayload.setEnableLogging(getPayloadValue(enableLogging));
                    }
                    // The level is sent only when logging is on (stored 1), so a stored 0 or 2 for
                    // logging omits it.
                    if(loggingOption != null && enableLogging != null && getPayloadValue(enableLogging)){
                        firewallPayload.setLoggingOption(getLoggingPayloadValue(loggingOption));
                    }

                    NSSet applications = new NSSet();
                    Iterator firewallApplicationRows = dataObject.getRows("MacFirewallApplicationList");
                    while (firewallApplicationRows.hasNext()) {
                        NSDictionary appSettings = new NSDictionary();
                        // A failing application is logged and skipped, and its dictionary is added
                        // only after both keys have been set.
                        try {
                            Row firewallApplication = (Row) firewallApplicationRows.next();
                            Long appGroupId = (Long) firewallApplication.get("APP_GROUP_ID");
                            String bundleId = getBundleId(appGroupId, dataObject);
                            Integer allowed = (Integer) firewallApplication.get("ALLOW_INCOMING_CONNECTION");
                            firewallPayload.setApplicationsAllowed(getPayloadValue(allowed), appSettings);
                            firewallPayload.setApplicationsBundleId(bundleId, appSettings);
                            applications.addObject(appSettings);
                        }
                        catch (Exception ex) {
                            logger.log(Level.SEVERE, "Exception while adding application to the firewall payload. {0}", ex);
                        }
                    }
                    // If no application row succeeded, setApplications is not called at all.
                    if (applications.count() > 0) {
                        firewallPayload.setApplications(applications);
                    }
                }
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while adding creating firewall payload. {0}", ex);
        }
        payloads[0] = firewallPayload;
        return payloads;
    }

    /**
     * A stored 2 means leave the key out of the payload, while any other value, including 0, keeps
     * it. A null argument throws on unboxing.
     */
    public boolean isPropertyNeeded(final Integer value) {

        if (value == 2) {
            return false;
        }
        return true;
    }

    /**
     * Only 1 maps to true; 0, 2 or any other value gives false. A null argument throws on
     * unboxing.
     */
    public boolean getPayloadValue(final Integer value) {
        if (value == 1) {
            return true;
        }
        return false;
    }

    /**
     * For example, 2 gives brief. Values outside 1 to 3 fall back to detail, the same result as 3.
     */
    public String getLoggingPayloadValue(final Integer value) {
        switch (value) {
            case 1:
                return "throttled";
            case 2:
                return "brief";
            case 3:
                return "detail";
        }
        return "detail";
    }

    /**
     * Filters the passed DataObject for the MdAppGroupDetails row whose APP_GROUP_ID matches and
     * returns its IDENTIFIER column as the bundle identifier. Any exception propagates to the
     * per-application catch in createPayload.
     */
    public String getBundleId(final Long appGroupId, final DataObject dataObject) throws DataAccessException {
        Criteria appGroupCriteria = new Criteria(Column.getColumn("MdAppGroupDetails", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL);
        DataObject appGroupDO = dataObject.getDataObject("MdAppGroupDetails", appGroupCriteria);
        Row appGroupRow = appGroupDO.getRow("MdAppGroupDetails", appGroupCriteria);
        String bundleId = (String) appGroupRow.get("IDENTIFIER");
        return bundleId;
    }
}
