package com.me.mdm.uem;

import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * MDM's answers to the computer actions of the endpoint management side
 * (com.me.dc.integration.mdm.mdmactions.ComputerAction names the methods). Only the
 * prerequisites check is answered here.
 */
public class ComputerActionListenerImpl {

    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    /** "apns_configured": whether the APNs certificate that managing Macs needs is uploaded. */
    public JSONObject getPreRequistsis(JSONObject requestJSON) {
        JSONObject returnObj = new JSONObject();
        Boolean isSuccessful = false;
        try {
            returnObj.put("apns_configured", MDMEnrollmentUtil.isAPNsConfigured());
            isSuccessful = true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while checking the modern management prerequisites", e);
        }
        returnObj.put("isSuccessfull", isSuccessful);
        return returnObj;
    }
}
