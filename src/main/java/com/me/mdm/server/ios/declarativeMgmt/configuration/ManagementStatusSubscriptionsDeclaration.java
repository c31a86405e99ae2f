/*
 * Models the com.apple.configuration.management.status-subscriptions declaration on top of
 * DeclarationBase. It holds a JSON array of {"Name": item} objects. A shared static list fixes
 * which status item names may ever be subscribed. setStatusSubscriptionItems intersects that list
 * with the names a device supports. The caller then reads the array through
 * getStatusSubscriptionItems and places it in the payload, and toJSONObject returns the inherited
 * base object.
 */
package com.me.mdm.server.ios.declarativeMgmt.configuration;

import com.me.mdm.server.ios.declarativeMgmt.DeclarationBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagementStatusSubscriptionsDeclaration extends DeclarationBase {
    private Logger logger = Logger.getLogger("MDMDeclarativeMgmtLogger");
    
    /**
     * Initialized in both constructors, so it is never null. Each setStatusSubscriptionItems call
     * appends to it, so calling twice duplicates entries.
     */
    private JSONArray statusSubscriptionJSONItems = null;
    
    //No-args constructor
    public ManagementStatusSubscriptionsDeclaration() {
        super();
        statusSubscriptionJSONItems = new JSONArray();
    }
    
    public ManagementStatusSubscriptionsDeclaration(String identifier, String serverToken) {
        super(identifier,serverToken,"com.apple.configuration.management.status-subscriptions");
        statusSubscriptionJSONItems = new JSONArray();
    }
    
    /**
     * Static and mutable, so it is shared by every instance; a change to it affects all later
     * calls to setStatusSubscriptionItems.
     */
    public static List<String> markedStatusItemList = new ArrayList<>(Arrays.asList( 
                                        "account.list.caldav",
                                        "account.list.carddav",
                                        "account.list.exchange",
                                        "account.list.google",
                                        "account.list.ldap",
                                        "account.list.mail.incoming",
                                        "account.list.mail.outgoing",
                                        "account.list.subscribed-calendar",
                                        "device.identifier.serial-number",
                                        "device.identifier.udid",
                                        "device.model.family",
                                        "device.model.identifier",
                                        "device.model.marketing-name",
                                        "device.operating-system.build-version",
                                        "device.operating-system.family",
                                        "device.operating-system.marketing-name",
                                        "device.operating-system.supplemental.build-version",
                                        "device.operating-system.supplemental.extra-version",
                                        "device.operating-system.version",
                                        "mdm.app",
                                        "passcode.is-compliant",
                                        "passcode.is-present",
                                        "management.client-capabilities",
                                        "diskmanagement.filevault.enabled",
                                        "device.power.battery-health",
                                        "device.model.number"
            ));
                                             
    public void setStatusSubscriptionItems(Long resourceId, List<String> statusItem) {
        // Copied first so that retainAll narrows the copy and leaves the shared list intact.
        List<String> supportedStatusItemList = new ArrayList<>(markedStatusItemList);
        // The result keeps the order of the shared list. Example: if the device reports
        // ["passcode.is-present", "foo", "mdm.app"], the result is ["mdm.app",
        // "passcode.is-present"], and "foo" is dropped. A null statusItem makes retainAll throw.
        supportedStatusItemList.retainAll(statusItem);
        logger.log(Level.INFO, "Supported status-items for resource {0} are: {1}", new Object[] {resourceId, supportedStatusItemList});
        for(String item : supportedStatusItemList){
            JSONObject obj = new JSONObject().put("Name", item);
            statusSubscriptionJSONItems.put(obj);
        }
    }
    
    public JSONArray getStatusSubscriptionItems() {
        return statusSubscriptionJSONItems;
    }

    /**
     * Returns the inherited baseJSONObject field itself rather than a copy, so later changes to it
     * show up in the returned object.
     */
    public JSONObject toJSONObject() {
        return baseJSONObject;
    }
}
