/*
 * Builds the data for the custom query report list: the report list from SYMReportUtil plus a
 * showQueryReport flag that says whether the query report option should be offered to the
 * requesting user.
 */
package com.me.dc.patch.api.v1.service;

import com.adventnet.sym.webclient.reports.SYMReportUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PatchReportsService {

    private Logger logger = Logger.getLogger("PatchManagementLogger"); //No i18n

    /**
     * showQueryReport stays true outside MSP. Under MSP it follows isUserInAdminRole. Any failure
     * is logged and rethrown as INTERNAL_ERROR, so the caller never receives a partial map.
     */
    public HashMap getCRViewList(HttpServletRequest request) throws DCAPIException
    {
        logger.log(Level.INFO, "Fetching Custom Query Report");
        HashMap map = new HashMap();
        boolean isAdminOrDomainAdmin = true;
        try
        {
            map.put("customReportList", SYMReportUtil.getCRViewList(request));
            if (CustomerInfoUtil.getInstance().isMSP()) {
                SYMClientUtil.getInstance();
                isAdminOrDomainAdmin = SYMClientUtil.isUserInAdminRole(request);
            }
            map.put("showQueryReport", Boolean.valueOf(isAdminOrDomainAdmin));
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in Custom Query Report list", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error");
        }
        return map;
    }

}
