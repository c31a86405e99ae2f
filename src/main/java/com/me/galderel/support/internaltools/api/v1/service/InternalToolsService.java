/*
 * Applies a developer-mode gate in front of the internal-tools operations and forwards each call
 * to one InternalToolsUtil instance. Every public method except regenerateResourceXML calls
 * checkDeveloperMode first, so a disabled flag stops the work before the utility runs.
 */
package com.me.galderel.support.internaltools.api.v1.service;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.galderel.support.internaltools.core.InternalToolsUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.util.Map;

import javax.ws.rs.core.Response;

public class InternalToolsService {

    InternalToolsUtil internalToolsUtil = new InternalToolsUtil();

    public void createDemoUser() throws DCAPIException {
        checkDeveloperMode();
        internalToolsUtil.createDemoUser();
    }

    public void generatePatchReports() throws DCAPIException {
        checkDeveloperMode();
        internalToolsUtil.generatePatchReports();
    }

    public void generateInventoryReports() throws DCAPIException {
        checkDeveloperMode();
        internalToolsUtil.generateInventoryReports();
    }

    public void populateWindowsDevices() throws DCAPIException {
        checkDeveloperMode();
        internalToolsUtil.populateWin10DevicesFromDCToModernMgmt();
    }

    public void updateSomLastSyncTime() throws DCAPIException {
        checkDeveloperMode();
        internalToolsUtil.updateSoMLastSyncTime();
    }

    public void togglePowerReports(Map powerReportStatusJSON) throws DCAPIException {
        checkDeveloperMode();
        // Takes the "status" entry as a String. A missing key passes null on, and a non-string
        // value fails with ClassCastException.
        String trackPowerStatus = (String) powerReportStatusJSON.get("status");
        internalToolsUtil.togglePowerReport(trackPowerStatus);
    }

    /**
     * There is no developer-mode check here, so this call reaches the utility whatever the flag
     * says.
     */
    public void regenerateResourceXML() throws DCAPIException {
        internalToolsUtil.regenerateResourceXML();
    }

    private void checkDeveloperMode() throws DCAPIException {
        // Passes for any stored value except "false" in any case, for example "true" or "1". A
        // null value, "false" or "FALSE" leads to a 401 with the not-authorized error code.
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
