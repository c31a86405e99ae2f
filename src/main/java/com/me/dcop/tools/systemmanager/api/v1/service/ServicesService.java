/*
 * Updates the stored state of one service on a resource after a service action.
 * updateServicesStatus first checks that the session found under type code 2 exists and was
 * started by the requesting user, ignoring case. It then rewrites SERVICE_STATUS or START_UP_TYPE
 * on the CurrentServicesList row that matches the resource ID and service name.
 */
package com.me.dcop.tools.systemmanager.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.toolsgateway.systemmanager.SMSession;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class ServicesService {

    private static final String SOURCE_CLASS = ServicesService.class.getName();
    private static final Logger LOGGER = Logger.getLogger("SystemManagerLogger");
    
    /**
     * Maps the action code to a column value ignoring case: "-s" and "-r" store Running, "-t"
     * stores Stopped, and "2", "3" and "4" set the start-up type to Auto, Manual and Disabled. Any
     * other code leaves the row as read, still writes it back and still answers isUpdateSuccess
     * true.
     */
    public Map updateServicesStatus(Map serParamsMap) throws DCAPIException {
        Map resMap = new HashMap();
        try {
            Boolean isUpdateSuccess = Boolean.TRUE;
            String resourceID = (String)serParamsMap.get("resourceID");
            String action = (String)serParamsMap.get("serviceActionType");
            String serviceName = (String)serParamsMap.get("serviceName");
            String sessionID = (String)serParamsMap.get("sessionID");
            String requestedUser = (String)serParamsMap.get("userName");
            SMSession smSession = null;
            smSession = (SMSession) GatewaySessionManager.getInstance().getSessionObject(2, sessionID);
            if (smSession == null) {
                LOGGER.log(Level.WARNING, "ServicesService: Unauthorized to Access the Session, Invalid Session");
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
            }
            String sessionInitiator = smSession.getInitiatorName();
            if(!sessionInitiator.equalsIgnoreCase(requestedUser)) {
                LOGGER.log(Level.WARNING, "ServicesService: {0} Unauthorized to Access the Session of {1}", new Object[]{requestedUser, sessionInitiator});
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
            }
            Criteria criteria = new Criteria(Column.getColumn("CurrentServicesList", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            if(criteria != null)
            criteria = criteria.and(new Criteria(Column.getColumn("CurrentServicesList", "SERVICE_NAME"), serviceName, QueryConstants.EQUAL));
            if(criteria != null){
            	DataObject d = SyMUtil.getPersistence().get("CurrentServicesList", criteria);
            	Row r = d.getRow("CurrentServicesList");
                // A null action throws here, and the catch below turns that into
                // INTERNAL_SERVER_ERROR.
                if(action.equalsIgnoreCase("-s")) {
                	r.set("SERVICE_STATUS", "Running");
                } else if(action.equalsIgnoreCase("-t")) {
                	r.set("SERVICE_STATUS", "Stopped");
                } else if(action.equalsIgnoreCase("-r")) {
                	r.set("SERVICE_STATUS", "Running");
                } else if(action.equalsIgnoreCase("2")) {
                	r.set("START_UP_TYPE", "Auto");
                } else if(action.equalsIgnoreCase("3")) {
                	r.set("START_UP_TYPE", "Manual");
                } else if(action.equalsIgnoreCase("4")) {
                	r.set("START_UP_TYPE", "Disabled");
                }
                d.updateRow(r);
                SyMUtil.getPersistence().update(d);
            }
            // isUpdateSuccess never changes from TRUE, so a failed update reaches the caller as a
            // DCAPIException rather than as false.
            resMap.put("isUpdateSuccess", isUpdateSuccess);
            return resMap;
        } catch (DCAPIException e) {
            throw e;
        } catch (Exception e) {
            SyMLogger.error(LOGGER, SOURCE_CLASS, "ServicesService::updateServicesStatus", "updateServicesStatus : Exception occurred - updateServicesStatus() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }
}
