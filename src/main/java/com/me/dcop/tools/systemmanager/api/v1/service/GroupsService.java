/*
 * Adds an event-log entry for a group or member action on a managed computer. eventTracker reads
 * the request map and joins selected fields with "@@@" into a remarks string. It looks up the
 * resource's domain name and passes these, with event code 1312, the requesting user and the
 * customer ID, to DCEventLogUtil.
 */
package com.me.dcop.tools.systemmanager.api.v1.service;

import com.adventnet.sym.server.tools.liveconnect.LiveConnectUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class GroupsService {

    private static String sourceClass = GroupsService.class.getName();
    private static Logger logger = Logger.getLogger("SystemManagerLogger");

    /**
     * Only SyMException is turned into a DCAPIException; a missing map key (NullPointerException)
     * or a non-numeric resourceID or customerId (NumberFormatException) propagates unwrapped.
     */
    public void eventTracker(Map paramsMap) throws DCAPIException {
        String sourceMethod = "GroupsService::eventTracker - ";
        try {
            logger.log(Level.INFO, "{0} Entering", sourceMethod);
            String remarks = "";
            HashMap resMap = new HashMap();
            String message = (String) paramsMap.get("message");
            Long resourceID = new Long((String) paramsMap.get("resourceID"));
            String type = (String) paramsMap.get("type");
            // For type "group", with group "Admins" and computer "PC1", remarks is "Admins@@@PC1".
            // Any other type gives domainName@@@Member@@@computerName@@@Member, with Member
            // appearing twice. A null type throws.
            if (type.equals("group")) {
                remarks = paramsMap.get("group").toString() + "@@@" + paramsMap.get("computerName").toString();
            } else {
                remarks = paramsMap.get("domainName").toString() + "@@@" + paramsMap.get("Member").toString() + "@@@" + paramsMap.get("computerName").toString() + "@@@" + paramsMap.get("Member").toString();
            }
            // The domain stored in resMap comes from this lookup, not from the request's
            // domainName, which only feeds the remarks.
            String domainName = LiveConnectUtil.getInstance().getDomainNameFromResourceID(resourceID);
            resMap.put("resourceID", resourceID);
            resMap.put("computerName", paramsMap.get("computerName"));
            resMap.put("domainName", domainName);
            resMap.put("reasonMessage", "--");
            DCEventLogUtil.getInstance().addEvent(1312, paramsMap.get("userName").toString(), resMap, message, remarks, true, Long.valueOf(paramsMap.get("customerId").toString()));
        } catch (SyMException e) {
            SyMLogger.error(logger, sourceClass, "eventTracker", "eventTracker : Exception occurred - eventTracker() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }
}
