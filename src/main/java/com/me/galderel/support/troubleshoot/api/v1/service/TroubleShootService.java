/*
 * Exposes troubleshooting and maintenance actions, such as log level, configuration backup and
 * restore, agent removal, reports and demo data, as service calls that hand their work to one
 * shared TroubleShootUtil. Most methods first call checkDeveloperMode, which reads the
 * developer_mode parameter from the database and throws before any work starts when it is off.
 * Methods that take a Map pull named values out of it, converting them to String, long or boolean,
 * and pass them on.
 */
package com.me.galderel.support.troubleshoot.api.v1.service;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.galderel.support.troubleshoot.core.TroubleShootUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public class TroubleShootService {

    /**
     * One helper per service object, used by every method, so any state the helper keeps lasts
     * across calls on the same service.
     */
    private TroubleShootUtil troubleShootUtil = new TroubleShootUtil();

    public void setLogLevel(Map logLevelJSON) throws DCAPIException {
        checkDeveloperMode();
        // The cast needs the value under "level" to be a String or null; any other type throws
        // ClassCastException before the helper runs.
        String level = (String) logLevelJSON.get("level");
        troubleShootUtil.logLevel(level);
    }

    public void copyLogFromBin() throws DCAPIException {
        checkDeveloperMode();
        troubleShootUtil.copyLogsUnderBin();
    }

    public void backupConfiguration(SecurityContext context) throws DCAPIException {
        checkDeveloperMode();
        troubleShootUtil.backupAll(context);
    }

    public void restoreConfiguration(SecurityContext context) throws DCAPIException {
        checkDeveloperMode();
        troubleShootUtil.restoreAll(context);
    }

    public void deployConfiguration() throws DCAPIException {
        checkDeveloperMode();
        troubleShootUtil.deployAll();
    }

    public void deleteGroupPolicies() throws DCAPIException {
        checkDeveloperMode();
        troubleShootUtil.deleteGPOs();
    }

    public void uninstallAgents() throws DCAPIException {
        checkDeveloperMode();
        troubleShootUtil.unInstallAgents();
    }

    public void clearAdUpdateTasks() throws DCAPIException {
        checkDeveloperMode();
        troubleShootUtil.clearADUpdateTasks();
    }

    public void setTestMode(Map testModeJSON) throws DCAPIException {
        checkDeveloperMode();
        String mode = (String) testModeJSON.get("mode");
        troubleShootUtil.setTestMode(mode);
    }

    public void generatePatchReports() throws DCAPIException {
        checkDeveloperMode();
        troubleShootUtil.generatePatchReports();
    }

    public void syncDBWithLocalData() throws DCAPIException {
        checkDeveloperMode();
        troubleShootUtil.updateDBWithLocalData();
    }

    public void generateInventoryReport() throws DCAPIException {
        checkDeveloperMode();
        troubleShootUtil.generateInventoryReports();
    }

    public void accessRemoteDB(Map dbModeJSON) throws DCAPIException {
        checkDeveloperMode();
        String mode = (String) dbModeJSON.get("mode");
        troubleShootUtil.setDBMode(mode);
    }

    public void createDemoUser() throws DCAPIException  {
        checkDeveloperMode();
        troubleShootUtil.createDemoUser();
    }

    public void generateTemplate(Map templateDetailsJSON) throws DCAPIException {
        checkDeveloperMode();
        String tagNames = (String) templateDetailsJSON.get("tagNames");
        // Going through toString accepts either a number or a numeric string, so 42 and "42" both
        // give 42L; a missing key throws NullPointerException and a non-numeric value throws
        // NumberFormatException.
        long collectionId = Long.parseLong(templateDetailsJSON.get("collectionId").toString());
        troubleShootUtil.generateTemplate(collectionId, tagNames);
    }

    public List getTemplateTags() throws DCAPIException {
        checkDeveloperMode();
        return troubleShootUtil.getTemplateTagList();
    }

    public Map getBackupFileName() throws DCAPIException {
        checkDeveloperMode();
        // Wraps the helper's result under the single key "fileName", so callers get an object
        // rather than a bare value.
        Map backupFileNameJSON = new HashMap();
        backupFileNameJSON.put("fileName", troubleShootUtil.getBackUpFile());
        return backupFileNameJSON;
    }

    public void initiatePatchScan(Map powerReportJSON) throws DCAPIException {
        // Parsed like collectionId: a value of 7 or "7" gives 7L.
        long resourceId = Long.parseLong(powerReportJSON.get("resourceId").toString());
        troubleShootUtil.initiatePatchScan(resourceId);
    }

    public void enableDsForBranches(Map branchDetails) throws DCAPIException {
        checkDeveloperMode();
        String remoteList = (String) branchDetails.get("remoteList");
        // parseBoolean is true only for "true" in any case, so "TRUE" enables and "yes" or "1"
        // disables; a missing key throws NullPointerException.
        boolean isEnable = Boolean.parseBoolean(branchDetails.get("enable").toString());
        this.troubleShootUtil.enableDs(remoteList, isEnable);
    }


    public Map getEnableDSBranchDetails() throws DCAPIException {
        checkDeveloperMode();
        return troubleShootUtil.enableDsRoute();
    }


    /**
     * Passes when the stored value exists and is anything other than "false" in any case, so
     * "true" or "1" passes while "FALSE" or an unset parameter throws UNAUTHORIZED with the
     * not-authorized error code and message key.
     */
    private void checkDeveloperMode() throws DCAPIException {
        String isDeveloper = SyMUtil.getSyMParameterFromDB("developer_mode");
        if(isDeveloper != null && !isDeveloper.equalsIgnoreCase("false")) {
            return;
        }
        throw new DCAPIException(
                Response.Status.UNAUTHORIZED,
                DCAPIErrorCodes.REQUESTED_RESOURCE_NOT_AUTHORIZED,
                "dc.common.not_authorized"
        );
    }
}
