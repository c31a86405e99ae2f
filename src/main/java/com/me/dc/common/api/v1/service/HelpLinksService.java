/*
 * Supplies the help-link maps for a tab component. OEM-migrated builds get an empty list, and
 * other builds get the list from HelpLinksUtil. Any exception is logged and rethrown as a generic
 * internal-server-error API exception.
 */
package com.me.dc.common.api.v1.service;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.core.HelpLinksUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class HelpLinksService {

    protected static Logger logger = Logger.getLogger("AdminLogger");

    public List<Map<String, Object>> tabComponentHelpLinks() throws DCAPIException {
        try {
            if(SyMUtil.isOEMMigratedBuild()) {
                // Collections.EMPTY_LIST is the shared immutable empty list, so callers cannot add
                // to it.
                return Collections.EMPTY_LIST;
            }
            return HelpLinksUtil.getHelpLinkList();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "error while tabComponentHelpLinks ", e);
            // The caught exception is logged above but not attached here, so the client sees only
            // the error code and message key.
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error",new String[]{});
        }
    }
}
