/*
 * Builds and interprets data for integration services, each made of an IntegrationDetails row and
 * an APIScopeGroup row that may link to scope permissions, an API credential and creating and
 * modifying users. getIntegrationDetails builds the joined query, and setIntegrationDetails and
 * getIntegartionDetailsList turn fetched DataObjects into IntegrationModel responses. The create,
 * update and link methods only add or update rows in the caller's DataObject and do not write it
 * themselves, while removeIntegrationDetails deletes through persistence directly. On creation,
 * createOrUpdateIntegrationDetails must run before createApiScopeGroupCredentialRel, because the
 * link row reads SCOPEGROUP_ID from the APIScopeGroup row already in the DataObject.
 */
package com.me.ems.onpremise.apikeymgmt.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.akm.onpremise.AKMHandler;
import com.me.akm.onpremise.model.AKMModel;
import com.me.akm.onpremise.model.AKMPermissionModel;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.APIKeyModel;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.ApiKeyRequestModel;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.IntegrationModel;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.ModuleScopeRelModel;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.UserModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no per-request state: the query builder is static, and the instance methods work only on
 * the DataObjects and models passed in.
 */
public class IntegrationHandler {

	private IntegrationHandler() {
	}

	/**
	 * Created eagerly with the class, so getInstance never returns null; getIntegartionDetailsList
	 * also calls setIntegrationDetails through this same instance.
	 */
	private static final IntegrationHandler integrationHandler = new IntegrationHandler();

	public static IntegrationHandler getInstance() {
		return integrationHandler;
	}

	private static final Logger LOGGER = Logger.getLogger("APIKeyMgmtLogger");

	/**
	 * To get details of custom integration service
	 * 
	 * @param criteria
	 * @return
	 */
	public static SelectQuery getIntegrationDetails(Criteria criteria) {
		// IntegrationDetails is the base table and each later join hangs off it or off
		// APIScopeGroup; a null criteria leaves the query unfiltered, so every integration that
		// passes the inner joins is returned.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationDetails"));
		selectQuery.addSelectColumn(Column.getColumn("IntegrationDetails", "INTEGRATION_ID"));
		selectQuery.addSelectColumn(Column.getColumn("IntegrationDetails", "NAME"));
		selectQuery.addSelectColumn(Column.getColumn("IntegrationDetails", "DESCRIPTION"));
		selectQuery.addSelectColumn(Column.getColumn("IntegrationDetails", "TYPE"));

		// An inner join, so an integration without an APIScopeGroup row is left out of the result
		// entirely.
		Join apiScopeGroupJoin = new Join("IntegrationDetails", "APIScopeGroup", new String[] { "INTEGRATION_ID" }, new String[] { "INTEGRATION_ID" },
				Join.INNER_JOIN);
		selectQuery.addJoin(apiScopeGroupJoin);
		selectQuery.addSelectColumn(Column.getColumn("APIScopeGroup", "SCOPEGROUP_ID"));
		selectQuery.addSelectColumn(Column.getColumn("APIScopeGroup", "INTEGRATION_ID"));
		selectQuery.addSelectColumn(Column.getColumn("APIScopeGroup", "SCOPEGROUP_TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("APIScopeGroup", "CREATED_BY"));
		selectQuery.addSelectColumn(Column.getColumn("APIScopeGroup", "CREATED_TIME"));
		selectQuery.addSelectColumn(Column.getColumn("APIScopeGroup", "MODIFIED_BY"));
		selectQuery.addSelectColumn(Column.getColumn("APIScopeGroup", "MODIFIED_TIME"));

		// A left join, so scope groups with no API key linked yet still appear, just without a
		// credential relation row.
		Join apiScopeGroupCredentialRelJoin = new Join("APIScopeGroup", "APIScopeGroupCredentialRel",
				new String[] { "SCOPEGROUP_ID" }, new String[] { "SCOPEGROUP_ID" }, Join.LEFT_JOIN);
		selectQuery.addJoin(apiScopeGroupCredentialRelJoin);
		selectQuery.addSelectColumn(Column.getColumn("APIScopeGroupCredentialRel", "SCOPEGROUP_ID"));
		selectQuery.addSelectColumn(Column.getColumn("APIScopeGroupCredentialRel", "API_CREDENTIAL_ID"));
		// Added after the credential join; these joins also start from APIScopeGroup, so they do
		// not depend on a key being linked.
		getPermissionScopeJoins(selectQuery);

		// AaaUser is joined twice, so each join gets its own alias; setIntegrationDetails reads
		// the user rows back by these alias names, and both joins are inner, so the creating and
		// modifying users must both exist.
		Join createdByJoin = new Join("APIScopeGroup", "AaaUser", new String[] { "CREATED_BY" }, new String[] { "USER_ID" }, "APIScopeGroup", "APISCOPEGROUP_CREATED_BY_USER",
				Join.INNER_JOIN);
		Join modifiedByJoin = new Join("APIScopeGroup", "AaaUser", new String[] { "MODIFIED_BY" }, new String[] { "USER_ID" }, "APIScopeGroup", "APISCOPEGROUP_MODIFIED_BY_USER",
				Join.INNER_JOIN);
		selectQuery.addJoin(createdByJoin);
		selectQuery.addJoin(modifiedByJoin);
		selectQuery.addSelectColumn(Column.getColumn("APISCOPEGROUP_CREATED_BY_USER", "USER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("APISCOPEGROUP_CREATED_BY_USER", "FIRST_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("APISCOPEGROUP_MODIFIED_BY_USER", "USER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("APISCOPEGROUP_MODIFIED_BY_USER", "FIRST_NAME"));

		if (criteria != null) {
			selectQuery.setCriteria(criteria);
		}

		return selectQuery;
	}

	/**
	 * To get the permission scope details for the custom integration service
	 * 
	 * @param selectQuery
	 */
	private static void getPermissionScopeJoins(SelectQuery selectQuery) {

		// A left join, so a scope group with no scope permissions still yields its integration
		// row.
		Join apiScopeGroupScopeRel = new Join("APIScopeGroup", "APIScopeGroupScopeRel", new String[] { "SCOPEGROUP_ID" }, new String[] { "SCOPEGROUP_ID" }, Join.LEFT_JOIN);
		selectQuery.addJoin(apiScopeGroupScopeRel);
		selectQuery.addSelectColumn(Column.getColumn("APIScopeGroupScopeRel", "SCOPEGROUP_ID"));
		selectQuery.addSelectColumn(Column.getColumn("APIScopeGroupScopeRel", "SCOPE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("APIScopeGroupScopeRel", "IS_READ"));
		selectQuery.addSelectColumn(Column.getColumn("APIScopeGroupScopeRel", "IS_CREATE"));
		selectQuery.addSelectColumn(Column.getColumn("APIScopeGroupScopeRel", "IS_UPDATE"));
		selectQuery.addSelectColumn(Column.getColumn("APIScopeGroupScopeRel", "IS_DELETE"));

		// Chained from the scope relation rather than from APIScopeGroup, so a scope name is found
		// only for scope ids that appear in APIScopeGroupScopeRel.
		Join apiCredentialScopeJoin = new Join("APIScopeGroupScopeRel", "APICredentialScope", new String[] { "SCOPE_ID" }, new String[] { "SCOPE_ID" }, Join.LEFT_JOIN);
		selectQuery.addJoin(apiCredentialScopeJoin);
		selectQuery.addSelectColumn(Column.getColumn("APICredentialScope", "SCOPE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("APICredentialScope", "SCOPE_NAME"));
	}

	/**
	 * To create or update the custom integration service details
	 * 
	 * @param integrationDetailsDo
	 * @param integrationParams
	 * @throws DataAccessException
	 */
	public void createOrUpdateIntegrationDetails(DataObject integrationDetailsDo, IntegrationModel integrationParams) throws DataAccessException {

		LOGGER.log(Level.FINE, "IntegrationHandler :: createOrUpdateIntegrationDetails :: creating or updating the custom integration service {0}", new Object[] { integrationParams.getProductName() });
		Row integrationDetailsRow;
		try {
			// An empty DataObject means nothing was fetched for this integration, so the create
			// path runs; otherwise the fetched row is updated in place.
			if (integrationDetailsDo.isEmpty()) {
				LOGGER.log(Level.FINE, "IntegrationHandler :: createOrUpdateIntegrationDetails :: Creating Custom Integartion Service");
				integrationDetailsRow = new Row("IntegrationDetails");
				// TYPE is set only on creation; the update path never changes it.
				integrationDetailsRow.set("TYPE", integrationParams.getIntegrationType().getValue());
				constructIntegrationDetailsRow(integrationDetailsRow, integrationParams);
				// The row must be in the DataObject before createApiScopeGroup runs, since that
				// method reads INTEGRATION_ID back from this row.
				integrationDetailsDo.addRow(integrationDetailsRow);
				createApiScopeGroup(integrationDetailsDo, integrationParams);

			} else {
				LOGGER.log(Level.FINE, "IntegrationHandler :: createOrUpdateIntegrationDetails :: Updating the custom integraion services");
				// Updates change only NAME and DESCRIPTION; the scope group, type and audit fields
				// are left as fetched.
				integrationDetailsRow = integrationDetailsDo.getRow("IntegrationDetails");
				constructIntegrationDetailsRow(integrationDetailsRow, integrationParams);
				if (integrationDetailsRow != null) {
					integrationDetailsDo.updateRow(integrationDetailsRow);
				}
			}
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Integrationhandler :: createOrUpdateIntegrationDetails :: Exception Occured while creating IntegrationDetails values", e);
			// Rethrown after logging, so the caller sees the failure and the partly staged
			// DataObject is not silently used.
			throw e;
		}
	}

	/**
	 * Constructing the "IntegrationDetails" row for the persistance
	 * 
	 * @param integrationDetailsRow
	 * @param integrationParams
	 */
	private void constructIntegrationDetailsRow(Row integrationDetailsRow, IntegrationModel integrationParams) {
		// Null fields are skipped, so an update that sends only a description keeps the stored
		// name, and the reverse.
		if (integrationParams.getProductName() != null) {
			integrationDetailsRow.set("NAME", integrationParams.getProductName());
		}
		if (integrationParams.getDescription() != null) {
			integrationDetailsRow.set("DESCRIPTION", integrationParams.getDescription());
		}
	}

	/**
	 * Creating APIScopeGroup for the custom integration service
	 * 
	 * @param integrationDetailsDo
	 * @param integrationParams
	 * @throws DataAccessException
	 */
	private void createApiScopeGroup(DataObject integrationDetailsDo, IntegrationModel integrationParams) throws DataAccessException {

		LOGGER.log(Level.FINE, "IntegrationHandler :: createApiScopeGroup :: creating api scope group for the custom integartion");
		Row apiScopeGroupRow = new Row("APIScopeGroup");
		try {
			// One timestamp is taken and used for both fields, so a new scope group starts with
			// equal created and modified times.
			Long timeMillis = System.currentTimeMillis();
			apiScopeGroupRow.set("INTEGRATION_ID", integrationDetailsDo.getRow("IntegrationDetails").get("INTEGRATION_ID"));
			apiScopeGroupRow.set("SCOPEGROUP_TYPE", integrationParams.getScopeGroupType().getValue());
			apiScopeGroupRow.set("CREATED_BY", integrationParams.getCreatedBy().getUserId());
			apiScopeGroupRow.set("CREATED_TIME", timeMillis);
			// On creation the creator is also recorded as the last modifier.
			apiScopeGroupRow.set("MODIFIED_BY", integrationParams.getCreatedBy().getUserId());
			apiScopeGroupRow.set("MODIFIED_TIME", timeMillis);
			integrationDetailsDo.addRow(apiScopeGroupRow);
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "IntegrationHandler :: createApiScopeGroup :: Exception Occured while creating APIScopeGroup values", e);
			throw e;
		}
	}

	/**
	 * Creating the relationship between ApiKeyId and ScopeGroupId
	 * 
	 * @param dataObject
	 * @param akmModel
	 * @throws DataAccessException
	 */
	public void createApiScopeGroupCredentialRel(DataObject dataObject, AKMModel akmModel) throws DataAccessException {
		LOGGER.log(Level.FINE, "IntegrationHandler :: createApiScopeGroupCredentialRel :: creating api scope group credential relation");
		try {
			Row apiScopeGroupCredentialRelRow = new Row("APIScopeGroupCredentialRel");
			apiScopeGroupCredentialRelRow.set("API_CREDENTIAL_ID", akmModel.getApiKeyId());
			// Takes SCOPEGROUP_ID from the first APIScopeGroup row in the given DataObject, so
			// that row must already be present; with several groups only the first is linked.
			apiScopeGroupCredentialRelRow.set("SCOPEGROUP_ID", dataObject.getRow("APIScopeGroup").get("SCOPEGROUP_ID"));
			dataObject.addRow(apiScopeGroupCredentialRelRow);
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "IntegrationHandler :: createApiScopeGroupCredentialRel :: Exception Occured while creating ApiScopeGroupCredentialRel values", e);
			throw e;
		}

	}

	/**
	 * Removing the custom integration service
	 * 
	 * @param integrationDetailsDo
	 * @throws DataAccessException
	 */
	public void removeIntegrationDetails(DataObject integrationDetailsDo) throws DataAccessException {
		LOGGER.log(Level.FINE, "IntegrationHandler :: removeIntegrationDetails :: removing custom integration");
		try {
			// An empty DataObject, a missing IntegrationDetails row or an unrecognised TYPE all
			// end the method without any error.
			if (!integrationDetailsDo.isEmpty()) {
				Row integrationDetailsRow = integrationDetailsDo.getRow("IntegrationDetails");
				if (integrationDetailsRow != null) {
					ApiKeyMgmtConstants.Type integrationType = ApiKeyMgmtConstants.Type.getType(integrationDetailsRow.getInt("TYPE"));
					// Only CUSTOM integrations are deleted; integrations of any other type are
					// left in place without notice.
					if (integrationType != null && integrationType.equals(ApiKeyMgmtConstants.Type.CUSTOM)) {
						// Deleted straight through persistence, so unlike the create methods this
						// change does not wait for the caller to write the DataObject.
						SyMUtil.getPersistence().delete(integrationDetailsRow);
					}
				}
			}
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "IntegrationHandler :: removeIntegrationDetails :: Exception Occured while removing IntegrationDetails values", e);
			throw e;
		}
	}

	/**
	 * To set the custom integration service details for the final response
	 * 
	 * @param resultDo
	 * @param integrationParams
	 * @return
	 * @throws DataAccessException
	 */
	public IntegrationModel setIntegrationDetails(DataObject resultDo, IntegrationModel integrationParams) throws DataAccessException {

		LOGGER.log(Level.FINE, "IntegrationHandler :: setIntegrationDetails :: setting custom integration service details final response");
		// A fresh model is filled from resultDo; integrationParams supplies only the
		// needScopeDetails flag, and each section is set only when its row is present.
		IntegrationModel integrationModel = new IntegrationModel();
		Row integrationDetailsRow = resultDo.getRow("IntegrationDetails");
		if (integrationDetailsRow != null) {
			integrationModel.setProductId(integrationDetailsRow.getLong("INTEGRATION_ID"));
			integrationModel.setProductName(integrationDetailsRow.getString("NAME"));
			String description = integrationDetailsRow.getString("DESCRIPTION");
			if (description != null) {
				integrationModel.setDescription(description);
			}
			ApiKeyMgmtConstants.Type integrationType = ApiKeyMgmtConstants.Type.getType(integrationDetailsRow.getInt("TYPE"));
			integrationModel.setIntegrationType(integrationType);
		}
		Row apiScopeGroupRow = resultDo.getRow("APIScopeGroup");
		if (apiScopeGroupRow != null) {
			integrationModel.setScopeGroupId(apiScopeGroupRow.getLong("SCOPEGROUP_ID"));
			ApiKeyMgmtConstants.ScopeGroup scopeGroup = ApiKeyMgmtConstants.ScopeGroup.getScopeGroup(apiScopeGroupRow.getInt("SCOPEGROUP_TYPE"));
			if (scopeGroup != null) {
				integrationModel.setScopeGroupType(scopeGroup);
			}
			// The stored millisecond values are turned into display form by Utils.getEventTime
			// before they go into the response.
			integrationModel.setCreatedTime(Utils.getEventTime(apiScopeGroupRow.getLong("CREATED_TIME")));
			integrationModel.setModifiedTime(Utils.getEventTime(apiScopeGroupRow.getLong("MODIFIED_TIME")));
		}
		// These alias names come from the joins in getIntegrationDetails; a DataObject fetched
		// another way may lack them, leaving the user fields unset.
		Row createdByDetailsRow = resultDo.getRow("APISCOPEGROUP_CREATED_BY_USER");
		if (createdByDetailsRow != null) {
			integrationModel.setCreatedBy(new UserModel(createdByDetailsRow));
		}
		Row modifiedByDetailsRow = resultDo.getRow("APISCOPEGROUP_MODIFIED_BY_USER");
		if (modifiedByDetailsRow != null) {
			integrationModel.setModifiedBy(new UserModel(modifiedByDetailsRow));
		}
		// A null flag counts as false, so scope details are added only when they are asked for
		// explicitly.
		if (integrationParams.getNeedScopeDetails() != null && integrationParams.getNeedScopeDetails()) {
			setApiScopeGroupScopeRel(integrationModel, resultDo);
		}
		Row apiScopeGroupCredentialRelRow = resultDo.getRow("APIScopeGroupCredentialRel");
		if (apiScopeGroupCredentialRelRow != null) {
			APIKeyModel apiKeyModel = new APIKeyModel();
			apiKeyModel.setApiKeyId((Long) apiScopeGroupCredentialRelRow.get("API_CREDENTIAL_ID"));
			// With no APICredentials rows in resultDo, the response carries only the linked key
			// id; full key details need those rows as well.
			if (resultDo.getRow("APICredentials") != null) {
				apiKeyModel.setNeedScopeDetails(true);
				AKMModel akmModel = new AKMModel();
				AKMHandler.setAKMModel(resultDo, akmModel);
				apiKeyModel = new APIKeyMgmtHandler().setApiCredentials(resultDo, apiKeyModel, akmModel);
			}
			integrationModel.setApiKeyModel(apiKeyModel);

		}

		return integrationModel;

	}

	/**
	 * Setting the permission scope details for the final response for the custom
	 * integration service
	 * 
	 * @param integrationModel
	 * @param resultDo
	 * @throws DataAccessException
	 */
	private void setApiScopeGroupScopeRel(IntegrationModel integrationModel, DataObject resultDo) throws DataAccessException {

		LOGGER.log(Level.FINE, "IntegrationHandler :: setApiScopeGroupScopeRel :: setting custom integration scope permissions in final response");
		Set<AKMPermissionModel> permissionsModels = new HashSet<>();
		// Each scope relation row becomes one permission entry holding its four boolean flags.
		Iterator<Row> apiScopeGroupScopeRelRows = resultDo.getRows("APIScopeGroupScopeRel");
		while (apiScopeGroupScopeRelRows.hasNext()) {
			AKMPermissionModel permissionsModel = new AKMPermissionModel();
			Row apiScopeGroupScopeRelRow = apiScopeGroupScopeRelRows.next();
			Long scopeId = (Long) apiScopeGroupScopeRelRow.get("SCOPE_ID");
			permissionsModel.setScopeId(scopeId);

			permissionsModel.setRead((Boolean) apiScopeGroupScopeRelRow.get("IS_READ"));
			permissionsModel.setCreate((Boolean) apiScopeGroupScopeRelRow.get("IS_CREATE"));
			permissionsModel.setUpdate((Boolean) apiScopeGroupScopeRelRow.get("IS_UPDATE"));
			permissionsModel.setDelete((Boolean) apiScopeGroupScopeRelRow.get("IS_DELETE"));
			// The scope name comes from AKMHandler by scope id, not from the APICredentialScope
			// columns selected in the query.
			permissionsModel.setScopeName(AKMHandler.getNameScopeId(scopeId));
			permissionsModels.add(permissionsModel);
		}

		// The flat permission set is grouped by APIKeyMgmtHandler into a map keyed by string,
		// which becomes the response's scope details.
		Map<String, ModuleScopeRelModel> scopeDetails = APIKeyMgmtHandler.getInstance().setScopeDetails(permissionsModels);
		integrationModel.setScopeDetails(scopeDetails);
	}

	/**
	 * To check if the requested custom integration service is already exists
	 * 
	 * @param apiKeyParams
	 * @return
	 * @throws DataAccessException
	 */
	public Boolean isServiceAlreadyExists(ApiKeyRequestModel apiKeyParams) throws DataAccessException {
		// Returns true when another integration already uses the requested name, and false when
		// none does.
		LOGGER.log(Level.FINE, "Integrationhandler :: isServiceAlreadyExists :: checking if the service is already exists fo the service name {0}", new Object[] { apiKeyParams.getProductName() });
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationDetails"));

		Criteria criteria;

		// When an id is given, that integration is left out of the match, so renaming an
		// integration to its own name is not a clash; for id 5 named "Foo", only rows named "foo"
		// with an id other than 5 count.
		if (apiKeyParams.getProductId() != null) {
			// The false argument makes the name comparison case-insensitive, so "Foo" and "foo"
			// count as the same service.
			criteria = new Criteria(Column.getColumn("IntegrationDetails", "NAME"), apiKeyParams.getProductName(), QueryConstants.EQUAL, false).and(new Criteria(Column.getColumn("IntegrationDetails", "INTEGRATION_ID"), apiKeyParams.getProductId(), QueryConstants.NOT_EQUAL));
		} else {
			criteria = new Criteria(Column.getColumn("IntegrationDetails", "NAME"), apiKeyParams.getProductName(), QueryConstants.EQUAL, false);
		}
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn("IntegrationDetails", "INTEGRATION_ID"));
		selectQuery.addSelectColumn(Column.getColumn("IntegrationDetails", "NAME"));
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

		// Only existence matters: the two selected columns are fetched but never read.
		return !dataObject.isEmpty();

	}

	/**
	 * To get all the custom integration service details
	 * 
	 * @param integrationDo
	 * @return
	 * @throws Exception
	 */
	public List<IntegrationModel> getIntegartionDetailsList(DataObject integrationDo) throws Exception {
		LOGGER.log(Level.FINE, "IntegrationHandler :: getIntegartionDetailsList :: getting all the integration services");
		List<IntegrationModel> integrationModels = new ArrayList<>();

		// An empty DataObject gives an empty list, never null.
		if (!integrationDo.isEmpty()) {
			Iterator integrationDetailsRows = integrationDo.getRows("IntegrationDetails");
			while (integrationDetailsRows.hasNext()) {
				Row integrationDetailsRow = (Row) integrationDetailsRows.next();
				List<String> tableNames = new ArrayList<>();
				tableNames.add("APIScopeGroup");
				// Extracts this integration's related APIScopeGroup rows into a smaller
				// DataObject, so setIntegrationDetails reads this service's group and not the
				// first one in the whole result.
				DataObject inputDo = integrationDo.getDataObject(tableNames, integrationDetailsRow);
				IntegrationModel integrationModel = new IntegrationModel();
				// Scope permissions are not needed for the list view, so setIntegrationDetails
				// skips that lookup.
				integrationModel.setNeedScopeDetails(false);
				integrationModel = integrationHandler.setIntegrationDetails(inputDo, integrationModel);
				// The credential link is searched in the full DataObject by this integration's
				// scope group id; any match marks the service as already having a key.
				Row apiScopeGroupCredentialRelRow = integrationDo.getRow("APIScopeGroupCredentialRel", new Criteria(Column.getColumn("APIScopeGroup", "SCOPEGROUP_ID"), integrationModel.getScopeGroupId(), QueryConstants.EQUAL));
				integrationModel.setKeyAlreadyExists(apiScopeGroupCredentialRelRow != null);
				// Leaves a service out when the flag integration.isDisableAdvAnalyticsPlus is
				// "true" and the type is ANALYTIC_PLUS_MANUAL, or when the type is SPLUNK and the
				// product code is neither DCEE nor VMP; every other service is added.
				if (!(Boolean.parseBoolean(ProductUrlLoader.getInstance().getValue("integration.isDisableAdvAnalyticsPlus")) && integrationModel.getScopeGroupType() == ApiKeyMgmtConstants.ScopeGroup.ANALYTIC_PLUS_MANUAL
						|| (integrationModel.getScopeGroupType() == ApiKeyMgmtConstants.ScopeGroup.SPLUNK && !ProductUrlLoader.getInstance().getValue("productcode").equalsIgnoreCase("DCEE") && !ProductUrlLoader.getInstance().getValue("productcode").equalsIgnoreCase("VMP")))){
					integrationModels.add(integrationModel);
				}
			}
		}
		return integrationModels;
	}

}
