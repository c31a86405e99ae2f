/*
 * Supplies the choices for a named list filter on the vulnerability integration pages. The name
 * "patchStatus" gets a labelled filter with two values, and any other name gets an empty filter
 * carrying that name. Labels come from I18N message keys, and failures are logged rather than
 * thrown.
 */
package com.me.dc.integration.core.vulnintegration;

import com.adventnet.i18n.I18N;
import com.me.dc.common.api.v1.model.DCLiteFilter;
import com.me.dc.common.api.v1.model.DCLiteFilterValue;
import com.me.dc.common.api.v1.service.DCLiteFilterFetchValue;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

public class VulnIntegLiteFilterValueFetchImpl implements DCLiteFilterFetchValue {

    private static Logger logger = Logger.getLogger(VulnIntegrationConstants.THREAT_SCANNER_LOGGER);

    @Override
    public DCLiteFilter fetchValuesForFilter(String filterName, DCUser dcUser, MultivaluedMap paramMap) {
        try {
            // A null filterName makes the String switch throw NullPointerException; the catch
            // below logs it, and control falls through to the empty-filter return.
            switch (filterName) {
                case "patchStatus":
                    List<DCLiteFilterValue> filterValues = getPatchStatusFilterValues();
                    DCLiteFilter filter = new DCLiteFilter("patchStatus", filterName, I18N.getMsg("dc.common.PATCH_STATUS", new Object[0]), filterValues);
                    return filter;
                default:
                    break;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching values for Filter: "+ filterName, ex);
        }
        // Reached for unknown names and after any caught exception, so callers always get a
        // non-null filter back.
        return new DCLiteFilter(filterName);
    }

    private List<DCLiteFilterValue> getPatchStatusFilterValues() {
        List<DCLiteFilterValue> patchStatuses = new ArrayList<>();
        // Entries are added in order. If the second message lookup fails, the list holds only
        // "installed"; if the first fails, it is empty. The partial list is still returned.
        try {
            patchStatuses.add(new DCLiteFilterValue("installed", I18N.getMsg("dc.common.INSTALLED_PATCHES", new Object[0])));
            patchStatuses.add(new DCLiteFilterValue("missing", I18N.getMsg("dc.common.MISSING_PATCHES", new Object[0])));
        } catch (Exception ex) {
            logger.log(Level.WARNING, null, ex);
        }
        return patchStatuses;
    }
}
