/*
 * Supplies the selectable values for the service-type filter of the API key management list.
 * fetchValuesForFilter answers only the filter named serviceType, and getServiceTypes builds its
 * values from every IntegrationDetails row. Each predefined integration becomes its own value, and
 * all custom integrations collapse into one trailing value. Any other filter name, and any failure
 * while building the filter, yields null.
 */
package com.me.dcop.common.api.v1.service;

import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.v1.model.DCLiteFilter;
import com.me.dc.common.api.v1.model.DCLiteFilterValue;
import com.me.dc.common.api.v1.service.DCLiteFilterFetchValue;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.webclient.apikeymgmt.ApiKeyMgmtViewController;
import com.me.ems.onpremise.apikeymgmt.core.ApiKeyMgmtConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

public class DCAPIKeyMgmtFilterValue implements DCLiteFilterFetchValue {
    private static final Logger LOGGER = Logger.getLogger("APIKeyMgmtLogger");

    @Override
    public DCLiteFilter fetchValuesForFilter(String filterName, DCUser dcUser, MultivaluedMap paramMap) {
        DCLiteFilter dcLiteFilter;
        try {
            if ("serviceType".equals(filterName)) {
                List<DCLiteFilterValue> serviceTypeFilterList = getServiceTypes();
                dcLiteFilter = new DCLiteFilter(filterName, filterName, I18N.getMsg("ems.common.SERVICE_NAME", new Object[0]), serviceTypeFilterList);
            } else {
                return null;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching filter values - ", e);
            return null;
        }
        return dcLiteFilter;
    }

    private List<DCLiteFilterValue> getServiceTypes() {
        List<DCLiteFilterValue> serviceTypeFilterValueList = new ArrayList<>();
        try {
            // A null criteria fetches every row of IntegrationDetails; an empty result leaves the
            // list empty.
            DataObject serviceTypeDO = SyMUtil.getPersistence().get("IntegrationDetails", (Criteria) null);
            if (!serviceTypeDO.isEmpty()) {
                boolean isCustomIntegrationPresent = false;
                Iterator serviceItr = serviceTypeDO.getRows("IntegrationDetails");
                while (serviceItr != null && serviceItr.hasNext()) {
                    Row serviceRow = (Row) serviceItr.next();
                    // If getType yields null for a TYPE value, requireNonNull throws, the catch
                    // below logs it, and the values gathered from earlier rows are returned as
                    // they stand.
                    ApiKeyMgmtConstants.Type type = ApiKeyMgmtConstants.Type.getType((Integer) serviceRow.get("TYPE"));
                    switch (Objects.requireNonNull(type)) {
                        case PREDEFINED:
                            // A predefined row is skipped only when the product setting
                            // integration.isDisableAdvAnalyticsPlus parses as true and NAME equals
                            // Analytic Plus; with the setting absent or false, parseBoolean gives
                            // false and every predefined row is added without NAME being compared.
                            if (!Boolean.parseBoolean(ProductUrlLoader.getInstance().getValue("integration.isDisableAdvAnalyticsPlus")) || !serviceRow.get("NAME").equals("Analytic Plus")) {
                                serviceTypeFilterValueList.add(new DCLiteFilterValue(serviceRow.get("INTEGRATION_ID"), serviceRow.get("NAME")));
                                break;
                            }
                            break;
                        case CUSTOM:
                            // Custom integrations share one filter value, added after the loop.
                            isCustomIntegrationPresent = true;
                            break;
                    }
                }
                // The shared entry always comes after the predefined ones and appears once,
                // however many custom rows exist.
                if (isCustomIntegrationPresent) {
                    serviceTypeFilterValueList.add(new DCLiteFilterValue(ApiKeyMgmtViewController.CUSTOM_INTEGRATIONS_ID, I18N.getMsg("ems.common.CUSTOM_INTEGRATIONS", new Object[0])));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching service type filter values - ", e);
        }
        return serviceTypeFilterValueList;
    }
}
