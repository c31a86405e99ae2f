/*
 * Reads API-key integration records from the database and turns them into response models. Both
 * read paths AND a product or type condition with a filter on the manual scope group types, load a
 * DataObject through getIntegrationDetailsFromDB, and pass it to the shared IntegrationHandler
 * singleton to build the models. The two read paths let an APIException through unchanged, while
 * any other exception is logged and replaced by an internal-server-error APIException. As a
 * result, callers only ever receive APIException.
 */
package com.me.ems.onpremise.apikeymgmt.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.ApiKeyRequestModel;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.IntegrationModel;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.IntegrationsListModel;
import com.me.ems.onpremise.apikeymgmt.core.ApiKeyMgmtConstants;
import com.me.ems.onpremise.apikeymgmt.core.IntegrationHandler;
import com.me.ems.onpremise.apikeymgmt.core.util.APIKeyMgmtUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class IntegrationProductService {

    private static final Logger LOGGER = Logger.getLogger("APIKeyMgmtLogger");

    private IntegrationHandler integrationHandler = IntegrationHandler.getInstance();

    /**
     * validateRequest must run before the criteria is built, because both the criteria and the
     * not-found message use the product id.
     */
    public IntegrationModel getIntegrationDetails(IntegrationModel integrationModel) throws Exception {
        try {
            validateRequest(integrationModel);
            LOGGER.log(Level.FINE, "IntegrationProductService :: getIntegrationDetails :: Going to get Integration details for " +
                    "the product Id {0}", new Object[]{integrationModel.getProductId()});
            Criteria criteria = new Criteria(Column.getColumn("IntegrationDetails", "INTEGRATION_ID"), integrationModel.getProductId(), QueryConstants.EQUAL)
                    .and(getScopeGroupTypeCriteria());
            DataObject integrationDo = getIntegrationDetailsFromDB(criteria, integrationModel);
            // The flag is set on the request model before it is handed to the handler together
            // with the loaded rows.
            integrationModel.setNeedScopeDetails(true);
            IntegrationModel responseModel =  integrationHandler.setIntegrationDetails(integrationDo, integrationModel);
            APIKeyMgmtUtil.hideUnApplicableScopesInUIFromIntegModel(responseModel);
            return responseModel;
        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "IntegrationProductService :: getIntegrationDetails :: Exception while fetching Integration Details", new Object[]{e});
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "API_KEY_MGMT_012", "Exception while fetching Integration Details");
        }
    }

    private void validateRequest(IntegrationModel integrationModel) throws Exception {
        LOGGER.log(Level.FINE, "IntegrationProductService :: validateRequest :: validating integration prodcut service request");
        // Only null is rejected here. A non-null id that matches no row passes this check and is
        // turned into a 400 later by getIntegrationDetailsFromDB.
        if (integrationModel.getProductId() == null) {
            throw new APIException(Response.Status.BAD_REQUEST, "IAM0007", "ems.admin.apikeymgmt.product_id_not_empty");
        }
    }

    /**
     * Builds an IN condition on APIScopeGroup.SCOPEGROUP_TYPE from the manual scope group list.
     * Both queries AND it in, so the loaded rows are limited to those scope group types.
     */
    private Criteria getScopeGroupTypeCriteria() {
        List<Integer> scopeGroupList = ApiKeyMgmtConstants.MANUAL_SCOPE_GROUP_LIST;
        return new Criteria(Column.getColumn("APIScopeGroup", "SCOPEGROUP_TYPE"), scopeGroupList.toArray(), QueryConstants.IN);
    }

    public IntegrationsListModel getAllIntegrations() throws Exception {
        try {
            IntegrationsListModel integrationsLists = new IntegrationsListModel();
            // Only integrations whose TYPE equals the PREDEFINED value are listed, and the same
            // scope group filter applies.
            Criteria integDetailsCrit = new Criteria(Column.getColumn("IntegrationDetails", "TYPE"), ApiKeyMgmtConstants.Type.PREDEFINED.getValue(), QueryConstants.EQUAL)
                    .and(getScopeGroupTypeCriteria());
            LOGGER.log(Level.FINE, "IntegrationProductService :: getAllIntegrations :: Going to get Integration details");
            // A fresh model has no product id, so when nothing matches,
            // getIntegrationDetailsFromDB returns an empty DataObject instead of throwing.
            DataObject integrationDo = getIntegrationDetailsFromDB(integDetailsCrit, new IntegrationModel());
            List<IntegrationModel> integrationModels = integrationHandler.getIntegartionDetailsList(integrationDo);
            integrationsLists.setIntegrationModels(integrationModels);
            return integrationsLists;
        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "IntegrationProductService :: getAllIntegrations :: Exception while fetching Integration Details", new Object[]{e});
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "API_KEY_MGMT_012", "Exception while fetching Integration Details");
        }
    }

    /**
     * Returns a one-entry map under "serviceAlreadyExists". Unlike the read methods, this catch
     * wraps every exception, including an APIException, into a 500 with code API_KEY_MGMT_013.
     */
    public Map<String, Object> checkIntegrationService(ApiKeyRequestModel apiKeyParams) throws Exception {
        try {
            LOGGER.log(Level.FINE, "IntegrationProductService :: checkIntegrationService :: checking whether the integration " +
                    "service is already exists for the service name {0}", new Object[]{apiKeyParams.getProductName()});
            // The double-brace form creates an anonymous HashMap subclass and fills it in its
            // instance initializer.
            return new HashMap<String, Object>() {{
                put("serviceAlreadyExists", integrationHandler.isServiceAlreadyExists(apiKeyParams));
            }};
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "IntegrationProductService :: checkIntegrationService :: Exception while " +
                    "Checking Integration Details Already Exists", new Object[]{e});
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "API_KEY_MGMT_013", "Exception while Checking Integration Details Already Exists");

        }
    }

    private DataObject getIntegrationDetailsFromDB(Criteria criteria, IntegrationModel integrationModel) throws Exception {
        DataObject integrationDo = SyMUtil.getPersistence().get(IntegrationHandler.getIntegrationDetails(criteria));
        // The empty-result check applies only to lookups by product id. For example, asking for an
        // id with no matching row yields a 400 that names the id, while the list query with a null
        // id simply returns the empty object.
        if (integrationModel.getProductId() != null && integrationDo.isEmpty()) {
            throw new APIException(Response.Status.BAD_REQUEST, "API_KEY_MGMT_001", "ems.admin.apikeymgmt.product_id_not_defined", integrationModel.getProductId().toString());
        }
        return integrationDo;
    }
}
