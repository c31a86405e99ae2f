/*
 * Applies a consent decision to inventory settings, and only the ShareSWDetails group changes
 * anything. Subclasses inherit this behaviour and a fixed emergency-fix answer.
 */
package com.adventnet.sym.webclient.admin;

import com.adventnet.sym.server.inventory.InvDBUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DCServerSettingsAPI {

    protected Logger logger = Logger.getLogger(DCServerSettingsAPI.class.getName());
    private static final String SHARE_SW_WITH_COMMUNITY_CONSENT_GROUP = "ShareSWDetails";
    
    /**
     * Group names compare case-insensitively, and other groups are ignored. The status is stored
     * as the text true or false in both the block-executable parameter and COMMERCIAL_SW_ALERT.
     */
    public void changeServerSettings(String consentGroup, boolean consentStatus) {
        if (consentGroup.equalsIgnoreCase(SHARE_SW_WITH_COMMUNITY_CONSENT_GROUP)) {
            String newPSWBlock_CSW_Alert = String.valueOf(consentStatus);
            InvDBUtil.updatePSWBlockExeParameter(newPSWBlock_CSW_Alert);
            logger.log(Level.INFO, "Share of software list (which marked as Block) with ConsentGroup " + consentGroup + " and status changed:" + consentStatus);
            Hashtable ht = new Hashtable();
            ht.put("COMMERCIAL_SW_ALERT", newPSWBlock_CSW_Alert);
            InvDBUtil.updateCommSWParameter(ht);
            logger.log(Level.INFO, "Share of software list with ConsentGroup  " + consentGroup + " and status changed:" + consentStatus);
        }
    }
    
    /**
     * Returns true here; subclasses may override it.
     */
    public boolean isEmergencyFixAutoApproved()
    {
        return true;
    }
    
}
