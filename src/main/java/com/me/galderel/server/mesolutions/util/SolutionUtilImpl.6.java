package com.me.galderel.server.mesolutions.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtilAPI;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.core.connectwise.service.CWManageCoreService;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil;
import com.zoho.security.api.wrapper.URLWrapper;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Implements the SDP and MSP integration hooks: managed-computer checks, the user listing query,
 * and customer mapping between this server and an integrated product.
 */
public class SolutionUtilImpl extends SolutionUtil implements SdpRequestConstants, SolutionUtilAPI {

    @Override
    public URLWrapper setAuthDetailsForSDPConnection(URLWrapper connection) {
        return null;
    }

    /**
     * Returns true only when a ManagedComputer row matches both the resource id and the managed
     * status. Any exception is logged and reported as false.
     */
    @Override
    public boolean isSDPManagedComputer(String resourceID) {
        boolean isSDPManaged = false;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("ManagedComputer"));
            Criteria resoureCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceID, 0);
            // 65 is the managed status of an SDP managed computer
            Criteria managedcriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(65), 0);
            selectQuery.setCriteria(resoureCriteria.and(managedcriteria));
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "MANAGED_STATUS"));
            DataObject dataObject = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                isSDPManaged = true;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while checking if the asset is SDP Managed", e);
        }
        return isSDPManaged;
    }

    /**
     * Builds the query without running it, selecting only LOGIN_ID. Null or empty filter arguments
     * add no condition.
     */
    @Override
    public SelectQuery getUsersQueryWithRange(Boolean isHiddenUser, String sortBy, String searchKey, ArrayList<String> domainNameList, Range range, List<String> moduleNames, Long lastSyncTime) {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaLogin"));
        selectQuery.addJoin(new Join("AaaLogin", "AaaUserStatus", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 2));
        selectQuery.addJoin(new Join("AaaLogin", "UsersRoleMapping", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2));
        // A blank sortBy sorts ascending. "asc" in any case also sorts ascending, and any other
        // value sorts descending.
        SortColumn sortCol = new SortColumn(Column.getColumn("AaaLogin", "NAME"), StringUtils.isNotBlank(sortBy) ? sortBy.equalsIgnoreCase("asc") : Boolean.TRUE.booleanValue());
        selectQuery.addSortColumn(sortCol);
        selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));

        Criteria criteria = null;

        // A null isHiddenUser is treated as false, so only active users are returned.
        if (isHiddenUser != null && isHiddenUser) {
            Criteria disableStatusCriteria = new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), "DISABLED", 0, Boolean.FALSE.booleanValue());
            criteria = disableStatusCriteria;
        } else {
            Criteria activeStatusCriteria = new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), "ACTIVE", 0, Boolean.FALSE.booleanValue());
            criteria = activeStatusCriteria;
        }

        if (StringUtils.isNotBlank(searchKey)) {
            criteria = criteria.and(new Criteria(new Column("AaaLogin", "NAME"), searchKey, 12, Boolean.FALSE.booleanValue()));
        }

        if (domainNameList != null && !domainNameList.isEmpty()) {
            criteria = criteria.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainNameList.toArray(), 8, Boolean.FALSE.booleanValue()));
        }

        // The module filter is a derived table grouped by LOGIN_ID, so each login appears in it at
        // most once. Joining the role tables directly would repeat a login once per matching role,
        // and the range would then page over those duplicate rows.
        if (moduleNames != null && !moduleNames.isEmpty()) {
            SelectQuery selectRolesQuery = new SelectQueryImpl(new Table("AaaAccount"));
            selectRolesQuery.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
            selectRolesQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, 2));
            selectRolesQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 2));
            selectRolesQuery.addJoin(new Join("AaaRole", "UMModule", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 2));
            selectRolesQuery.addJoin(new Join("UMModule", "DCUserModule", new String[] {"DC_MODULE_ID"}, new String[] {"MODULE_ID"}, 2));
            Criteria moduleNamesCriteria = new Criteria(Column.getColumn("DCUserModule", "MODULE_NAME"), moduleNames.toArray(), 8, Boolean.FALSE.booleanValue());
            selectRolesQuery.setCriteria(moduleNamesCriteria);
            ArrayList<Column> groupByColumnsList = new ArrayList<Column>();
            groupByColumnsList.add(new Column("AaaAccount", "LOGIN_ID"));
            GroupByClause groupByColumn = new GroupByClause(groupByColumnsList);
            selectRolesQuery.setGroupByClause(groupByColumn);
            DerivedTable moduleDerviedTable = new DerivedTable("moduleDerviedTable", selectRolesQuery);
            selectQuery.addJoin(new Join(Table.getTable("AaaLogin"), moduleDerviedTable, new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2));
        }
        // With lastSyncTime set, the query also joins the login extensions, account, password and
        // role tables so their timestamps can be compared.
        if (lastSyncTime != null) {
            selectQuery.addJoin(new Join("AaaLogin", "AaaLoginExtn", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2));
            Criteria userModifiFilterCriteria = new Criteria(Column.getColumn("AaaLoginExtn", "MODIFIED_TIME"), lastSyncTime, 5);
            selectQuery.addJoin(new Join("AaaLogin", "DCLoginExtn", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2));
            Criteria dcLoginExtnCriteria = new Criteria(Column.getColumn("DCLoginExtn", "MODIFIED_TIME"), lastSyncTime, 5);

            selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2));
            selectQuery.addJoin(new Join("AaaAccount", "AaaAccPassword", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, 1));
            selectQuery.addJoin(new Join("AaaAccPassword", "AaaPassword", new String[] {"PASSWORD_ID"}, new String[] {"PASSWORD_ID"}, 1));
            Criteria activeFilterCriteria = new Criteria(Column.getColumn("AaaPassword", "CREATEDTIME"), lastSyncTime, 5);

            // This join starts from UsersRoleMapping, so it depends on UsersRoleMapping already
            // being joined near the top of this method.
            selectQuery.addJoin(new Join("UsersRoleMapping", "UMRole", new String[] {"UM_ROLE_ID"}, new String[] {"UM_ROLE_ID"}, 2));
            Criteria roleFilterCriteria = new Criteria(Column.getColumn("UMRole", "MODIFIED_TIME"), lastSyncTime, 5);

            // The four timestamp conditions are OR'ed, so a login is returned when any one of them
            // matches lastSyncTime. The combined condition is then AND'ed with the status, search
            // and domain filters, so those still apply.
            Criteria timeFilterCriteria = userModifiFilterCriteria.or(roleFilterCriteria).or(activeFilterCriteria).or(dcLoginExtnCriteria);
            criteria = criteria.and(timeFilterCriteria);
        }
        selectQuery.setCriteria(criteria);
        // The range applies to the rows left after all joins and criteria.
        selectQuery.setRange(range);
        return selectQuery;
    }

    /**
     * This delegates to CWManageCoreService for every customer id.
     */
    @Override
    public boolean isHTREnabledForOtherIntegrations(Long customerId){
        return CWManageCoreService.getInstance().isHTREnabledForCustomer(customerId);
    }

    /**
     * Adds or maps an MSP customer for an integrated product. The returned table holds either
     * customerID and customerName, plus remoteOfficeID and remoteOfficeName when an RO is mapped,
     * or errorCode and errorMsg. An unknown scope, or SDP without bundled integration, returns an
     * error before anything is written.
     */
    @Override
    public Hashtable addIntegratedMSPCustomerInDC(org.json.JSONObject customerDetails, Long integratedProductID, String integratedProduct) throws Exception {
        Long customerID = -1L;
        int scope = -1;
        String integratedCustomerName = customerDetails.optString("integratedCustomerName", null);
        String customerName = customerDetails.optString("accountName", null);
        // A missing id becomes -1. A non-numeric value makes Long.valueOf throw
        // NumberFormatException out of this method.
        Long integratedCustomerId = Long.valueOf(customerDetails.optString("integratedCustomerId", "-1"));
        // optString without a default gives "" for a missing key, so a missing scope falls through
        // to the invalid-scope error instead of throwing.
        String scopeStr = customerDetails.optString("scope");
        Hashtable response = new Hashtable();
        boolean isBundleIntegration = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().isBundledIntegration();

        // An accountName that is missing or empty falls back to the integrated customer's name.
        if (customerName == null || customerName.equalsIgnoreCase("")) {
            customerName = integratedCustomerName;
        }

        // "EC" maps to scope 1, "SDP" (only with MSP bundling) to scope 2
        if (scopeStr.equalsIgnoreCase("EC")) {
            scope = 1;
        } else if (scopeStr.equalsIgnoreCase("SDP")) {
            if(isBundleIntegration){
                scope = 2;
            } else {
                response.put("errorCode", DCAPIErrorCodes.INVALID_SCOPE_FOR_CUSTOMER);
                response.put("errorMsg", "Invalid Scope For Customer");
                logger.log(Level.WARNING, "MSP Bundling is not enabled. Creating customer as SDP MSP managed will not be allowed.");
                return response;
            }
        } else {
            response.put("errorCode", DCAPIErrorCodes.INVALID_SCOPE_FOR_CUSTOMER);
            response.put("errorMsg", "Invalid Scope For Customer");
            return response;
        }

        String integratedEmailID = customerDetails.optString("supportEmail", null);
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        Properties customerInfo = new Properties();

        if (integratedEmailID != null) {
            customerInfo.put("CUSTOMER_EMAIL", integratedEmailID);
        }
        if (scope != -1) {
            customerInfo.put("SCOPE", scope);
        }

        // A result of -1 is taken below to mean no customer with this name exists, which leads to
        // creating one.
        customerID = CustomerInfoUtil.getInstance().getCustomerId(customerName);
        DataObject mappingObject = null;

        // The integrated customer is looked up by its id and product only. Any existing mapping
        // for it blocks both mapping to an existing customer and creating a new one.
        mappingObject = IntegrationDBUtil.getCustomerProductDataMapping(null, integratedCustomerId, integratedProductID, null, null);
        if (!mappingObject.containsTable("IntegratedProductCustomerMapping")) {
            String integratedROName = customerDetails.optString("integratedROName", null);
            Long integratedROId = Long.valueOf(customerDetails.optString("integratedROId", "-1"));

            if (customerID != -1) {
                mappingObject = IntegrationDBUtil.getCustomerProductDataMapping(customerID, null, integratedProductID, null, null);
                if (!mappingObject.containsTable("IntegratedProductCustomerMapping")) {
                    // This writes into the caller's JSON object, because
                    // mapIntegratedMSPCustomerInDC reads customerId back from it. That call also
                    // adds the mapping and logs the event. Its returned table is not used here.
                    customerDetails.put("customerId", customerID);
                    mapIntegratedMSPCustomerInDC(customerDetails, integratedProductID, integratedProduct);
                    Long defaultRemoteOfficeId = BranchOfficeUtil.getDefaultRemoteOfficeId(customerID);
                    String defaultBranchOfficeName = BranchOfficeUtil.getBranchNameFromBranchId(defaultRemoteOfficeId);
                    response.put("customerID", customerID);
                    response.put("customerName", customerName);
                    // The remote office mapping is added only when both the integrated RO id and
                    // name are given and the customer has a default remote office.
                    if (integratedROId != -1 && integratedROName != null && defaultRemoteOfficeId != -1) {
                        IntegrationDBUtil.addROProductDataMapping(defaultRemoteOfficeId, integratedROId, integratedProductID, integratedROName, Boolean.TRUE);
                        response.put("remoteOfficeID", defaultRemoteOfficeId);
                        response.put("remoteOfficeName", defaultBranchOfficeName);
                    }
                    logger.log(Level.INFO, "Integrated Customer: {0} is mapped with the Customer {1} by {2}", new Object[]{integratedCustomerName, customerName, integratedProduct});
                } else {
                    String errorMessage = "Customer Name : " + customerName + " already mapped to some other Integrated Customer in Endpoint Central";
                    logger.log(Level.INFO, errorMessage);
                    response.put("errorCode", DCAPIErrorCodes.CUSTOMER_ALREADY_MAPPED);
                    response.put("errorMsg", errorMessage);
                }
            } else {
                customerID = com.me.galderel.server.admin.CustomerInfoUtil.getInstance().addCustomer(customerName, customerInfo);
                IntegrationDBUtil.addCustomerProductDataMapping(customerID, integratedCustomerId, integratedProductID, integratedCustomerName, Boolean.TRUE);
                response.put("customerID", customerID);
                response.put("customerName", customerName);
                Long defaultRemoteOfficeId = BranchOfficeUtil.getDefaultRemoteOfficeId(customerID);
                String defaultBranchOfficeName = BranchOfficeUtil.getBranchNameFromBranchId(defaultRemoteOfficeId);
                if (integratedROId != -1 && integratedROName != null && defaultRemoteOfficeId != -1) {
                    IntegrationDBUtil.addROProductDataMapping(defaultRemoteOfficeId, integratedROId, integratedProductID, integratedROName, Boolean.TRUE);
                    response.put("remoteOfficeID", defaultRemoteOfficeId);
                    response.put("remoteOfficeName", defaultBranchOfficeName);
                }
                // The root certificate is generated only for newly created customers, not for
                // existing ones that get mapped.
                CustomerInfoUtil.getInstance().generateRootCertificateForCustomer(customerID);
                String remarks = "dc.webclient.admin.som.customer_added_success";
                // 2801: customer added event
                DCEventLogUtil.getInstance().addEvent(2801, loginName, null, remarks, customerName, false, customerID);
                JSONObject jsonObject = new JSONObject();
                // String.valueOf turns a null login name into "null". The split keeps only the
                // text before the first "@", so "admin@corp" becomes "admin" and a name without
                // "@" is kept whole.
                jsonObject.put("REMARK", "Customer ".concat(customerName).concat(" has been added by ").concat(String.valueOf(loginName).split("@")[0]));
                SecurityOneLineLogger.log("DC_Integration", "DC_SDP_MSP", jsonObject, Level.INFO);
                logger.log(Level.INFO, "Customer {0} has been added from {1}", new Object[]{customerName, integratedProduct});
            }
        } else {
            String errorMessage = "Integrated Customer Name : " + integratedCustomerName + " already mapped to some other customer in Endpoint Central";
            logger.log(Level.INFO, errorMessage);
            response.put("errorCode", DCAPIErrorCodes.CUSTOMER_ALREADY_MAPPED);
            response.put("errorMsg", errorMessage);
        }
        return response;
    }

    /**
     * Maps an existing customer, given by customerId in the JSON, to an integrated customer. The
     * mapping is added only when neither side is mapped yet for this product. Re-mapping the same
     * pair reports success, and every other combination reports CUSTOMER_ALREADY_MAPPED.
     */
    @Override
    public Hashtable mapIntegratedMSPCustomerInDC(org.json.JSONObject customerDetails, Long integratedProductID, String integratedProduct) throws Exception {
        String integratedCustomerName = customerDetails.optString("integratedCustomerName", null);
        Long integratedCustomerId = Long.valueOf(customerDetails.optString("integratedCustomerId", "-1"));
        Long customerID = Long.valueOf(customerDetails.optString("customerId", "-1"));
        String integratedEmailID = customerDetails.optString("supportEmail", null);
        // The name and default remote office are looked up before validation, so they may be
        // fetched for an id of -1.
        String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerID);
        String integratedROName = customerDetails.optString("integratedROName", null);
        Long integratedROId = Long.valueOf(customerDetails.optString("integratedROId", "-1"));
        Long defaultRemoteOfficeId = BranchOfficeUtil.getDefaultRemoteOfficeId(customerID);
        String defaultBranchOfficeName = BranchOfficeUtil.getBranchNameFromBranchId(defaultRemoteOfficeId);
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        Hashtable response = new Hashtable();
        Properties customerInfo = new Properties();

        if (integratedEmailID != null) {
            customerInfo.put("CUSTOMER_EMAIL", integratedEmailID);
        }

        // The request proceeds only when an id was given and it resolves to a known customer name.
        if (customerID != -1L && customerName != null) {
            DataObject mappingObject = IntegrationDBUtil.getCustomerProductDataMapping(customerID, null, integratedProductID, null, null);
            // The customer already has a mapping for this product. The request succeeds only when
            // the integrated customer's mapping points back to the same customer, so repeating the
            // same mapping is a no-op. Any other case is an error.
            if (mappingObject.containsTable("IntegratedProductCustomerMapping")) {
                mappingObject = IntegrationDBUtil.getCustomerProductDataMapping(null, integratedCustomerId, integratedProductID, null, null);
                if (mappingObject.containsTable("IntegratedProductCustomerMapping")) {
                    // Only the first mapping row is compared.
                    Row mappingRow = mappingObject.getFirstRow("IntegratedProductCustomerMapping");
                    Long oldMappingCustomerId = (Long) mappingRow.get("CUSTOMER_ID");
                    // Use equals, not ==. Two Long objects holding the same value outside the
                    // small-value cache are different references, so == would wrongly report a
                    // mismatch.
                    if (oldMappingCustomerId.equals(customerID)) {
                        response.put("customerID", customerID);
                        response.put("customerName", customerName);
                        logger.log(Level.INFO, "Customer: ({0}) already mapped to same Integrated Customer", new Object[]{customerName});
                    } else {
                        logger.log(Level.INFO, "Customer: ({0}) already mapped to some other Integrated Customer", new Object[]{customerName});
                        String errorMessage = "Customer: " + customerName + " already mapped to some other Integrated Customer";
                        response.put("errorCode", DCAPIErrorCodes.CUSTOMER_ALREADY_MAPPED);
                        response.put("errorMsg", errorMessage);
                    }
                } else {
                    logger.log(Level.INFO, "Customer: ({0}) already mapped to some other Integrated Customer and given Integrated Customer doesn't have any mappings", new Object[]{customerName});
                    String errorMessage = "Customer: " + customerName + " already mapped to some other Integrated Customer";
                    response.put("errorCode", DCAPIErrorCodes.CUSTOMER_ALREADY_MAPPED);
                    response.put("errorMsg", errorMessage);
                }
            } else {
                // The customer has no mapping, but the integrated customer may be mapped
                // elsewhere; that case is rejected.
                mappingObject = IntegrationDBUtil.getCustomerProductDataMapping(null, integratedCustomerId, integratedProductID, null, null);
                if (mappingObject.containsTable("IntegratedProductCustomerMapping")) {
                    logger.log(Level.INFO, "Integrate Customer Name ({0}) already mapped to some other Customer and given customer doesn't have any mappings", new Object[]{integratedCustomerName});
                    String errorMessage = "Integrate Customer Name " + integratedCustomerName + " already mapped to some other Customer";
                    response.put("errorCode", DCAPIErrorCodes.CUSTOMER_ALREADY_MAPPED);
                    response.put("errorMsg", errorMessage);
                } else {
                    IntegrationDBUtil.addCustomerProductDataMapping(customerID, integratedCustomerId, integratedProductID, integratedCustomerName, Boolean.TRUE);
                    response.put("customerID", customerID);
                    response.put("customerName", customerName);
                    // Here the RO mapping depends only on the integrated RO id and name being
                    // present.
                    if (integratedROId != -1 && integratedROName != null) {
                        IntegrationDBUtil.addROProductDataMapping(defaultRemoteOfficeId, integratedROId, integratedProductID, integratedROName, Boolean.TRUE);
                        response.put("remoteOfficeID", defaultRemoteOfficeId);
                        response.put("remoteOfficeName", defaultBranchOfficeName);
                    }
                    String remarks = "dc.webclient.admin.som.customer_mod_success";
                    // 2805: customer modified event
                    DCEventLogUtil.getInstance().addEvent(2805, loginName, null, remarks, customerName, false, customerID);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("REMARK", "Customer ".concat(customerName).concat(" has been mapped by ").concat(String.valueOf(loginName).split("@")[0]));
                    SecurityOneLineLogger.log("DC_Integration", "DC_SDP_MSP", jsonObject, Level.INFO);
                    logger.log(Level.INFO, "Integrated Customer: {0} is mapped with the Customer {1} in {2}", new Object[]{integratedCustomerName, customerName, integratedProduct});
                }
            }
        } else {
            logger.log(Level.INFO, "Invalid Customer Id, Given Customer does not exists in Endpoint Central!!!");
            String errorMessage = "Invalid Customer Id, Given Customer Id does not exists in Endpoint Central!!!";
            response.put("errorCode", DCAPIErrorCodes.CUSTOMER_NOT_FOUND);
            response.put("errorMsg", errorMessage);
        }
        return response;
    }

}
