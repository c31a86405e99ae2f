/*
 * Turns the MacServiceManagementItems rows of a configuration data object into one Mac service
 * management payload. createPayload sets fixed identity values, then fills the rules from
 * getMacServiceMgmtRuleList, which maps each row to a dictionary whose type code is translated by
 * getRuleTypeString. Failures are logged and raised as an API error.
 */
package com.adventnet.sym.server.mdm.ios.payload.transform;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.PlistWrapper;
import com.adventnet.sym.server.mdm.ios.payload.IOSPayload;
import com.adventnet.sym.server.mdm.ios.payload.MacServiceMgmtPolicyPayload;
import com.dd.plist.NSDictionary;
import com.me.mdm.api.error.APIHTTPException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DO2MacServiceMgmtPolicyPayload implements DO2Payload {

    private Logger logger = Logger.getLogger("MDMConfigLogger");

	@Override
	public IOSPayload[] createPayload(DataObject dataObject)
	{
        // When the method returns, the array holds exactly one payload; on failure an exception is
        // thrown instead.
        MacServiceMgmtPolicyPayload[] macServiceMgmtPayloadArr = new MacServiceMgmtPolicyPayload[1];

        try
        {
            MacServiceMgmtPolicyPayload macServiceMgmtPayload = new MacServiceMgmtPolicyPayload(1, "MDM", "com.manageengine.service.mgmt.profile", "Service Management");
            macServiceMgmtPayload.setRules(PlistWrapper.convertListToNSArray(this.getMacServiceMgmtRuleList(dataObject)));
            macServiceMgmtPayloadArr[0] = macServiceMgmtPayload;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Failed to create Mac Service Management payload", e);
            // Any exception raised while building the rules, including a failed cast, is replaced
            // by the generic COM0004 error, so the original cause appears only in the log.
            throw new APIHTTPException("COM0004");
        }

		return macServiceMgmtPayloadArr;
	}

    private List<NSDictionary> getMacServiceMgmtRuleList(DataObject configDataObject) throws Exception
    {
        List<NSDictionary> ruleArray = new ArrayList<>();
        // Rules follow the data object's row iteration order, and with no rows the returned list
        // is empty.
        Iterator<Row> macServiceMgmtItemsIterator = configDataObject.getRows("MacServiceManagementItems");
        try
        {
            while (macServiceMgmtItemsIterator.hasNext())
            {
                Row macServiceMgmtItemRow = macServiceMgmtItemsIterator.next();
                NSDictionary ruleDict = new NSDictionary();
                // For example, a RULE_TYPE of 3 is stored as BundleIdentifier.
                ruleDict.put("RuleType", getRuleTypeString((Integer) macServiceMgmtItemRow.get("RULE_TYPE")));
                ruleDict.put("RuleValue", (String) macServiceMgmtItemRow.get("RULE_VALUE"));
                ruleDict.put("Comment", (String) macServiceMgmtItemRow.get("COMMENT"));
                ruleArray.add(ruleDict);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Failed to create Management Rule List while payload generation", e);
            throw e;
        }
        return ruleArray;
    }

    /**
     * Maps rule type codes 1 to 5 to rule key names and returns null for any other code; a null
     * argument throws NullPointerException when the switch unboxes it.
     */
    public static String getRuleTypeString(Integer ruleType)
    {
        switch (ruleType)
        {
            case 1:
                return "TeamIdentifier";
            case 2:
                return "BundleIdentifierPrefix";
            case 3:
                return "BundleIdentifier";
            case 4:
                return "LabelPrefix";
            case 5:
                return "Label";
        }
        return null;
    }
}
