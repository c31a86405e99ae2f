package com.me.dc.inventory.api.v1.service;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvProhibitedSWReqUtil;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.inventory.factory.InvSoftwareInterface;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.integration.factory.IntegrationAPIFactoryProvider;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.core.Response;
import org.json.simple.JSONObject;

/**
 * Builds the software inventory responses: alert message boxes, recent installs, uninstall
 * requests and silent switch settings.
 */
public class InvSoftwareService implements InvSoftwareInterface {

    Logger logger = Logger.getLogger("InvSoftwareService");
    private static String sourceClass = InvSoftwareService.class.getName();

    /**
     * Returns one entry per software alert, each holding count, paramName and showAlert ("Yes" or
     * "No").
     */
    @Override
    public Hashtable getSoftwareMessageBoxInfo(Long userId, Long customerId) {
        String sourceMethod = "getSoftwareMessageBoxInfo";
        Hashtable softwareMessageBoxInfo = new Hashtable();
        try {
            boolean isCustomDomainParam = DMUserHandler.isUserManagingAllComputers(userId);
            List<String> alertsList = new ArrayList<>();
            alertsList.add("PROHIBITED_SOFTWARE_ALERT");
            alertsList.add("UNDER_LICENSE_ALERT");
            alertsList.add("EXPIRED_LICENSE_ALERT");
            alertsList.add("LICENSE_ABT_TO_EXPIRE");
            Hashtable alertMap = InvDBUtil.getAlertStatus(userId, alertsList);
            String tableName = "InvCompleteSummary";
            // A user not managing all computers reads the per-technician summary, further narrowed
            // by TECH_ID, so counts cover only that user's computers.
            if (!isCustomDomainParam) {
                tableName = "InvTechCompleteSummary";
            }
            Criteria customerCriteria = new Criteria(Column.getColumn(tableName, "CUSTOMER_ID"), customerId, 0);
            if (!isCustomDomainParam) {
                customerCriteria = customerCriteria.and(new Criteria(Column.getColumn("InvTechCompleteSummary", "TECH_ID"), userId, 0));
            }
            DataObject dataObject = DataAccess.get(tableName, customerCriteria);
            Row row = dataObject.getRow(tableName);

            Hashtable prohibitedSWProps = new Hashtable();
            // When a summary row exists the count is its column value as a String; with no row it
            // is the Integer 0, so callers see either type.
            prohibitedSWProps.put("count", row != null ? row.get("PROHIBITED_SW").toString() : 0);
            prohibitedSWProps.put("paramName", "PROHIBITED_SOFTWARE_ALERT");
            prohibitedSWProps.put("showAlert", "true".equalsIgnoreCase((String) alertMap.get("PROHIBITED_SOFTWARE_ALERT")) ? "Yes" : "No");
            softwareMessageBoxInfo.put("prohibitedSoftwareMessage", prohibitedSWProps);

            prohibitedSWProps = new Hashtable();
            prohibitedSWProps.put("count", row != null ? row.get("UNDER_LICENSED").toString() : 0);
            prohibitedSWProps.put("paramName", "UNDER_LICENSE_ALERT");
            prohibitedSWProps.put("showAlert", "true".equalsIgnoreCase((String) alertMap.get("UNDER_LICENSE_ALERT")) ? "Yes" : "No");
            softwareMessageBoxInfo.put("underLicensedMessage", prohibitedSWProps);

            prohibitedSWProps = new Hashtable();
            prohibitedSWProps.put("count", row != null ? row.get("LIC_EXPIRED").toString() : 0);
            prohibitedSWProps.put("paramName", "EXPIRED_LICENSE_ALERT");
            prohibitedSWProps.put("showAlert", "true".equalsIgnoreCase((String) alertMap.get("EXPIRED_LICENSE_ALERT")) ? "Yes" : "No");
            softwareMessageBoxInfo.put("expiredLicenseMessage", prohibitedSWProps);

            // This entry is always count 0 with showAlert "No", even though LICENSE_ABT_TO_EXPIRE
            // is fetched into alertMap above.
            prohibitedSWProps = new Hashtable();
            prohibitedSWProps.put("count", 0);
            prohibitedSWProps.put("paramName", "LICENSE_ABT_TO_EXPIRE");
            prohibitedSWProps.put("showAlert", "No");
            softwareMessageBoxInfo.put("licenseAbtToExpireMessage", prohibitedSWProps);


        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while getting message box info ", ex);
        }

        return softwareMessageBoxInfo;
    }

    @Override
    public Hashtable getProhibitSoftwareMessageBoxInfo(DCUser userDetails, Long customerId) throws DCAPIException {
        Hashtable softwareMessageBoxInfo = new Hashtable();
        Hashtable prohibitedSWProps = new Hashtable();
        prohibitedSWProps.put("paramName", "ENABLE_SW_LICENSE_ALERT");
        prohibitedSWProps.put("showAlert", InvDBUtil.getAlertStatus(userDetails.getLoginID(), "ENABLE_SW_LICENSE_ALERT").equalsIgnoreCase("true") ? "Yes" : "No");
        softwareMessageBoxInfo.put("ENABLE_SW_LICENSE_ALERT", prohibitedSWProps);


        prohibitedSWProps = new Hashtable();
        prohibitedSWProps.put("paramName", "SHOW_SDP_CONFIGURE_MSG_ALERT");
        prohibitedSWProps.put("showAlert", "No");
        // Shown when SDP integration is on and prohibit-integration mode is off, and always shown
        // to an admin user.
        if ((SolutionUtil.getInstance().getSDPIntegrationMode() && !SolutionUtil.getInstance().isProhibitIntegrationMode()) || userDetails.isAdminUser()) {
            prohibitedSWProps.put("showAlert", "Yes");
        }
        softwareMessageBoxInfo.put("SHOW_SDP_CONFIGURE_MSG_ALERT", prohibitedSWProps);

        prohibitedSWProps = new Hashtable();
        prohibitedSWProps.put("paramName", "SHOW_PENDING_MSG_ALERT");
        prohibitedSWProps.put("showAlert", "true".equalsIgnoreCase(IntegrationAPIFactoryProvider.getSDPSoftwareReqDBUtil().showPendingRequestMsg(1)) ? "Yes" : "No");
        softwareMessageBoxInfo.put("SHOW_PENDING_MSG_ALERT", prohibitedSWProps);

        prohibitedSWProps = new Hashtable();
        prohibitedSWProps.put("paramName", "SHOW_AUTO_UNINSTALL_ALERT");
        prohibitedSWProps.put("showAlert", InvProhibitedSWReqUtil.showAutoUninstallAlert(customerId) ? "Yes" : "No");
        softwareMessageBoxInfo.put("SHOW_AUTO_UNINSTALL_ALERT", prohibitedSWProps);

        return softwareMessageBoxInfo;
    }

    @Override
    public List<Hashtable> fetchRecentlyInstalledSoftware(Long customerId, Long loginId, int limit) throws DCAPIException {

        List<Hashtable> recentInstalledSoftwares = InvDBUtil.getRecentlyInstalledSoftware(customerId, loginId, limit);

        return recentInstalledSoftwares;

    }

    @Override
    public Hashtable uninstallSoftware(Long softwareID, Map softwareUninstallPropsMap, Long userID) throws DCAPIException {
        String sourceMethod = "getHardwareDetails";
        Hashtable softwareUninstall = new Hashtable();
        JSONObject oneSecLogJson = new JSONObject();
        oneSecLogJson.put("Software_ID", softwareID);
        oneSecLogJson.put("User_ID", userID);
        // Only the Windows resources from resourceIDs are kept, and both the scope check and the
        // uninstall use this filtered list.
        List<Long> resourceIdList = InvDBUtil.filterWindowsList((ArrayList) softwareUninstallPropsMap.get("resourceIDs"));
        String event = null;
        boolean isAuthorized = InvUtil.checkIfResourceManaged(resourceIdList, userID.longValue());
        oneSecLogJson.put("Computer_ID", resourceIdList);
        // When the scope check fails the call throws before anything is uninstalled or written to
        // the security or event logs.
        if (isAuthorized) {
            try {
                // The event text is built before the uninstall call, so the event log still
                // carries the software name when the uninstall fails.
                event = InvDBUtil.getSoftwareName(softwareID).concat("-- Uninstalled Initiated");
                InvDBUtil.uninstallSoftware(softwareID.toString(), resourceIdList, "null");
                softwareUninstall.put("uninstallationStatus", "success");
            } catch (Exception ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while initiating uninstall for the software " + softwareID, ex);
                softwareUninstall.put("uninstallationStatus", "failure");
            }
            // The security log and the event log are written for both the success and the failure
            // outcome.
            oneSecLogJson.put("status", softwareUninstall);
            SecurityOneLineLogger.log("Inventory", "Software_Uninstall", oneSecLogJson, Level.INFO);
            InvUtil.addEventLog(1001, CustomerInfoUtil.getInstance().getCustomerId(), event, null);
        } else {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Computers are not under Scope of the User", new String[0]);
        }

        return softwareUninstall;
    }


    @Override
    public Hashtable saveSilentSwitches(Long softwareId, Map silentSwitchesDetails, Long customerId) throws DCAPIException {
        String sourceMethod = "getHardwareDetails";
        Hashtable silentSwitches = new Hashtable();
        JSONObject oneSecLogJson = new JSONObject();
        oneSecLogJson.put("Customer_ID", customerId);
        oneSecLogJson.put("Software_ID", softwareId);
        try {
            // Without "silentSwitches" the stored value is "--", and without "updatedMode" the
            // mode is 0.
            String switchesVal = "--";
            if (silentSwitchesDetails.containsKey("silentSwitches")) {
                switchesVal = silentSwitchesDetails.get("silentSwitches").toString();
            }
            int mode = 0;
            if (silentSwitchesDetails.containsKey("updatedMode")) {
                // A non-numeric updatedMode throws here and is reported as a "failure" status, not
                // as an exception.
                mode = Integer.parseInt(silentSwitchesDetails.get("updatedMode").toString());
            }
            oneSecLogJson.put("Mode", mode);
            // The customer's XML is rebuilt only after the switches were stored, so a failed store
            // skips it.
            InvDBUtil.populateInvSWSwitches(switchesVal, softwareId, mode);
            InvProhibitedSWReqUtil.populateXML(customerId);
            silentSwitches.put("silentSwitchesUpdateStatus", "success");
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while saving silent switches for the software " + softwareId, ex);
            silentSwitches.put("silentSwitchesUpdateStatus", "failure");
        }
        //Logging in one sec logger
        oneSecLogJson.put("silentSwitchesUpdateStatus", silentSwitches.get("silentSwitchesUpdateStatus"));
        SecurityOneLineLogger.log("Inventory", "Silent_Switch_Update", oneSecLogJson, Level.INFO);

        return silentSwitches;
    }

    @Override
    public Hashtable getSilentSwitches(Long softwareId, Long softwareInstalledId) throws DCAPIException {
        String sourceMethod = "getSilentSwitches";
        Hashtable silentSwitches = new Hashtable();
        try {
            SelectQuery query = new SelectQueryImpl(new Table("InvSW"));
            Criteria criteriaSw = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), softwareId, 0);
            // An installed id of null or 0 means no installed-component lookup. With a nonzero id
            // the COMPONENT_ID criteria drops every software without that component, so the query
            // comes back empty and NOT_FOUND is thrown.
            if (softwareInstalledId != null && softwareInstalledId.longValue() != 0) {
                criteriaSw = criteriaSw.and(new Criteria(Column.getColumn("InvSWInstalled", "COMPONENT_ID"), softwareInstalledId, 0));
                query.addJoin(new Join("InvSW", "InvSWInstalled", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
            }
            query.setCriteria(criteriaSw);
            query.addJoin(new Join("InvSW", "InvSWSwitches", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 1));
            query.addSelectColumn(new Column(null, "*"));
            // Defaults are set before the query so they are returned unchanged when the switches
            // or installed row is missing.
            silentSwitches.put("silentSwitch", "--");
            silentSwitches.put("uninstallString", "--");
            silentSwitches.put("updatedMode", 0);
            silentSwitches.put("softwareID", softwareId);
            DataObject dataObject = DataAccess.get(query);
            if (dataObject.isEmpty()) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Software ID not found in DB" + softwareId);
                throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE, "dc.rest.api_customField_not_found", new String[0]);
            }
            // With no switches row, silentSwitch stays "--" and updatedMode stays 0.
            Row row = dataObject.getRow("InvSWSwitches");
            if (row != null) {
                silentSwitches.put("silentSwitch", row.get("SILENT_SWITCH"));
                silentSwitches.put("updatedMode", row.get("MODE"));
            }
            row = dataObject.getRow("InvSWInstalled");
            if (row != null) {
                silentSwitches.put("uninstallString", row.get("UNINSTALL_STRING"));
            }
        } catch (DCAPIException ex) {
            // Rethrown as is so the NOT_FOUND raised above is not turned into an internal error by
            // the general catch below.
            throw ex;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting silent switches from db ", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return silentSwitches;
    }
}
