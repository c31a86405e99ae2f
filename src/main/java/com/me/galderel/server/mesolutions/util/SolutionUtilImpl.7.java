package com.me.galderel.server.mesolutions.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mesolutions.util.SolutionUtilAPI;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.msp.core.CustomerUtil;
import com.me.galderel.webclient.mesolutions.DCPluginUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import org.json.simple.JSONObject;

/**
 * MSP integration operations that link Endpoint Central customers and remote offices to those of
 * an integrated product. Results and errors come back as Hashtable entries; errors use the keys
 * errorCode and errorMsg.
 */
public class SolutionUtilImpl extends SolutionUtil implements SdpRequestConstants, SolutionUtilAPI {

    /**
     * Updates a customer only when it is already mapped to the given integrated customer for this
     * product. Scope, email and mapping name and status may change. Any rejection returns before
     * anything is written.
     */
    @Override
    public Hashtable updateIntegratedMSPCustomerInDC(org.json.JSONObject customerDetails,
            Long integratedProductId, String integratedProductName) throws Exception {
        int scope = -1;
        boolean isActive = true;

        String integratedCustomerName = customerDetails.optString("integratedCustomerName", null);
        // Missing ids default to -1. A non-numeric value throws NumberFormatException out of the
        // method.
        Long integratedCustomerId = Long.valueOf(customerDetails.optString("integratedCustomerId", "-1"));

        Long customerID = Long.valueOf(customerDetails.optString("customerId", "-1"));
        String integratedEmailID = customerDetails.optString("supportEmail", null);

        DataObject customerDetailsDO = new CustomerUtil().getCustomerDetails(customerID);
        Row customerInfoRow = customerDetailsDO.getFirstRow("CustomerInfo");
        String customerName = (String) customerInfoRow.get("CUSTOMER_NAME");
        // isActive must be present and sent as a string. Only "true", in any case, gives true.
        isActive = Boolean.valueOf((String) customerDetails.get("isActive"));

        String scopeStr = customerDetails.optString("scope", "-1");
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();

        // scope 2 marks a customer managed through SDP, scope 1 one managed by Endpoint Central
        boolean isSDPCustomer = (((Long) customerInfoRow.get("SCOPE")).longValue() == 2L);

        Hashtable response = new Hashtable();
        Properties customerInfo = new Properties();

        // "EC" and "SDP" are matched ignoring case. Any other value leaves scope at -1 and is
        // rejected below.
        if (scopeStr.equalsIgnoreCase("EC")) {
            scope = 1;
        } else if (scopeStr.equalsIgnoreCase("SDP")) {
            scope = 2;
        }

        if (customerID != -1 && customerName != null) {

            // Scope is validated before the mapping lookup, so a bad scope causes no writes.
            if (scope == -1) {
                String errorMessage = "Invalid scope provided for update customer.";
                logger.log(Level.SEVERE, errorMessage);
                response.put("errorCode", DCAPIErrorCodes.INVALID_SCOPE_FOR_CUSTOMER);
                response.put("errorMsg", errorMessage);
                return response;
            }

            if (isSDPCustomer) {
                // Only SDP-scoped customers get the requested scope and the supplied support
                // email. Without a supportEmail the email is not put at all.
                customerInfo.put("SCOPE", scope);

                if (integratedEmailID != null) {
                    customerInfo.put("CUSTOMER_EMAIL", integratedEmailID);
                }
            } else {
                // An EC-managed customer cannot be moved to SDP. Staying on EC passes through
                // without putting SCOPE.
                if (!isSDPCustomer && scope == 2) {
                    logger.log(Level.INFO, "Unable to change the service as the given Customer:{0} is EC Managed",
                            new Object[] { customerName });
                    String errorMessage = "Unable to change the service as the given Customer "
                            + customerName + " is EC Manged!!!";
                    response.put("errorCode", DCAPIErrorCodes.CUSTOMER_UPDATE_FAILED);
                    response.put("errorMsg", errorMessage);
                    return response;
                }
                // EC-managed customers keep the email already stored for them.
                customerInfo.put("CUSTOMER_EMAIL", customerInfoRow.get("CUSTOMER_EMAIL"));
            }

            DataObject mappingObject = IntegrationDBUtil.getCustomerProductDataMapping(customerID,
                    integratedCustomerId, integratedProductId, null, null);
            if (mappingObject
                    .containsTable("IntegratedProductCustomerMapping")) {
                // The id returned by updateCustomer replaces customerID. The mapping update, the
                // response and the event all use that returned id.
                customerID = com.me.galderel.server.admin.CustomerInfoUtil.getInstance()
                        .updateCustomer(customerID, customerName, customerInfo);
                DCPluginUtil.getInstance().updateNameAndStatusOfCustomerProductDataMapping(
                        customerID, integratedCustomerId, integratedProductId, isActive,
                        integratedCustomerName);
                response.put("customerID", customerID);
                response.put("customerName", customerName);

                JSONObject jsonObject = new JSONObject();
                String remarks = "dc.webclient.admin.som.customer_mod_success";

                // Only the login name before the first "@" goes into the remark. A name without
                // "@" is used whole, and a null login becomes "null".
                jsonObject.put("REMARK", "Customer ".concat(customerName)
                        .concat(" has been updated by ")
                        .concat(String.valueOf(loginName).split("@")[0]));
                SecurityOneLineLogger.log("DC_Integration", "DC_SDP_MSP", jsonObject,
                        Level.INFO);
                DCEventLogUtil.getInstance().addEvent(2805,
                        loginName,
                        null, remarks, customerName, false, customerID);

                logger.log(Level.INFO, "Integrated Customer: {0} is updated with the Customer {1} in {2}",
                        new Object[] { integratedCustomerName, customerName, integratedProductName });

            } else {
                logger.log(Level.INFO, "Customer : {0} is not mapped with the given integratedCustomer in {1}",
                        new Object[] { customerName, integratedProductName });
                String errorMessage = "Given Customer and integratedCustomer are not Mapped in DC";
                response.put("errorCode", DCAPIErrorCodes.CUSTOMER_NOT_MAPPED_WITH_INTEGRATED_CUSTOMER);
                response.put("errorMsg", errorMessage);
            }
        } else {
            logger.log(Level.INFO, "Invalid Customer Id, Given Customer does not exists in Endpoint Central!!!");
            String errorMessage = "Invalid Customer Id, Given Customer does not exists in Endpoint Central!!!";
            response.put("errorCode", DCAPIErrorCodes.CUSTOMER_NOT_FOUND);
            response.put("errorMsg", errorMessage);
        }

        return response;
    }

    /**
     * Lists customers not yet mapped to an integrated customer, sorted by name, one page at a
     * time. Any failure is returned as errorCode INTERNAL_ERROR with the exception message.
     */
    @Override
    public Hashtable getUnMappedCustomers(int pageIndex, int pageLimit, String searchValue)
            throws DCAPIException {
        Hashtable customerDetails = new Hashtable();
        ArrayList unmappedCustomersList = new ArrayList();
        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomerInfo"));
            query.addJoin(new Join("CustomerInfo", "IntegratedProductCustomerMapping", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, 1));

            query.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID"));
            query.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"));
            query.addSelectColumn(Column.getColumn("IntegratedProductCustomerMapping", "INTEGRATED_CUSTOMER_ID"));

            query.addSortColumn(new SortColumn(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"), true));

            // Join type 1 plus this null test on INTEGRATED_CUSTOMER_ID keep only customers
            // without a mapping row. The join is not narrowed by product, so a mapping to any
            // product excludes the customer.
            Criteria crit = new Criteria(new Column("IntegratedProductCustomerMapping", "INTEGRATED_CUSTOMER_ID"), null, 0);

            if (searchValue != null) {
                // The name matches anywhere, ignoring case, because of the asterisks. A null
                // searchValue applies no name filter.
                crit = crit.and(new Criteria(new Column("CustomerInfo", "CUSTOMER_NAME"), "*" + searchValue + "*", 2, false));
            }
            query.setCriteria(crit);

            // index of the first row of the requested page
            int startIndex = (pageLimit * pageIndex) - (pageLimit - 1);

            // Both the start and pageIndex are 1-based. With pageLimit 10, page 1 starts at row 1
            // and page 2 at row 11 (20 - 9).
            query.setRange(new Range(startIndex, pageLimit));
            DataObject custInfoDO = SyMUtil.getPersistence().get(query);
            Iterator dataItr = custInfoDO.getRows("CustomerInfo");

            while (dataItr.hasNext()) {
                Row customerInfoRow = (Row) dataItr.next();
                if (customerInfoRow != null) {
                    Hashtable unmappedCustomer = new Hashtable();
                    unmappedCustomer.put("customerId", customerInfoRow.get("CUSTOMER_ID"));
                    unmappedCustomer.put("customerName", customerInfoRow.get("CUSTOMER_NAME"));

                    unmappedCustomersList.add(unmappedCustomer);
                }
            }
            // The key is spelled "unMappedCustomers", while remote offices use
            // "unmappedRemoteOffices". Callers must match each exactly.
            customerDetails.put("unMappedCustomers", unmappedCustomersList);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "getUnMappedCustomers --> Exception while getting unMappedCustomer Details", ex);
            customerDetails.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
            customerDetails.put("errorMsg", ex.getMessage());
        }

        return customerDetails;

    }

    /**
     * Parameter order differs from getUnMappedCustomers: pageLimit comes before pageIndex here.
     * Failures come back as INTERNAL_ERROR with the exception message and are not thrown.
     */
    @Override
    public Hashtable getUnMappedRemoteOffices(Long customerId, String searchValue, int pageLimit, int pageIndex)
            throws Exception {
        Hashtable remoteOfficeDetails = new Hashtable();
        ArrayList unmappedROList = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
            query.addJoin(new Join("BranchOfficeDetails", "IntegratedProductRemoteOfficeMapping", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, 1));

            query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
            query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
            query.addSelectColumn(Column.getColumn("IntegratedProductRemoteOfficeMapping", "INTEGRATED_BRANCH_OFFICE_ID"));

            query.addSortColumn(new SortColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), true));

            // As for customers, only offices with no mapping row for any product pass. They are
            // further limited to the given customer.
            Criteria crit = new Criteria(new Column("IntegratedProductRemoteOfficeMapping", "INTEGRATED_BRANCH_OFFICE_ID"), null, 0);
            crit = crit.and(new Criteria(new Column("BranchOfficeDetails", "CUSTOMER_ID"), customerId, 0));
            if (searchValue != null) {
                crit = crit.and(new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), "*" + searchValue + "*", 2, false));
            }
            query.setCriteria(crit);

            // index of the first row of the requested page
            int startIndex = (pageLimit * pageIndex) - (pageLimit - 1);

            // Paging is the same as in getUnMappedCustomers. With pageLimit 25, page 3 starts at
            // row 51 (75 - 24).
            query.setRange(new Range(startIndex, pageLimit));
            DataObject custInfoDO = SyMUtil.getPersistence().get(query);

            Iterator dataItr = custInfoDO.getRows("BranchOfficeDetails");
            while (dataItr.hasNext()) {
                Row ROInfoRow = (Row) dataItr.next();
                if (ROInfoRow != null) {
                    Hashtable unmappedRO = new Hashtable();
                    unmappedRO.put("remoteOfficeId", ROInfoRow.get("BRANCH_OFFICE_ID"));
                    unmappedRO.put("remoteOfficeName", ROInfoRow.get("BRANCH_OFFICE_NAME"));
                    unmappedROList.add(unmappedRO);
                }
            }
            remoteOfficeDetails.put("unmappedRemoteOffices", unmappedROList);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "getUnMappedRemoteOffices --> Exception while getting getUnMappedRemoteOffices Details", ex);
            remoteOfficeDetails.put("errorCode", DCAPIErrorCodes.INTERNAL_ERROR);
            remoteOfficeDetails.put("errorMsg", ex.getMessage());
        }

        return remoteOfficeDetails;

    }

    /**
     * Adds an integrated remote office under an already-mapped customer. It fails if the
     * integrated office is already mapped, or if a same-named branch is mapped to another one.
     * Otherwise it maps the existing branch or creates a new one.
     */
    @Override
    public Hashtable addMSPRemoteOfficeInDC(org.json.JSONObject remoteOfficeDetails, Long customerId,
            Long integratedProductId, String integratedProductName, String customerName)
            throws Exception {

        Long branchId = -1l;

        String integratedROName = remoteOfficeDetails.optString("integratedROName", null);

        Long integratedROId = Long.valueOf(remoteOfficeDetails.optString("integratedROId", "-1"));

        Long integratedCustomerId = Long.valueOf(remoteOfficeDetails.optString("integratedCustomerId", "-1"));

        Long replicationPolicyId = Long.valueOf(remoteOfficeDetails.optString("replicationPolicyID", "-1"));

        // The branch is looked up by name within this customer. -1 means no such branch, which the
        // check below relies on.
        branchId = BranchOfficeUtil.getBranchOfficeID(integratedROName, customerId);
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        Hashtable response = new Hashtable();

        DataObject mappingObject = IntegrationDBUtil.getCustomerProductDataMapping(customerId, integratedCustomerId, integratedProductId, null, null);
        if (mappingObject
                .containsTable("IntegratedProductCustomerMapping")) {
            // The integrated office is looked up under any branch (branch id null). A mapping
            // anywhere for this product rejects the add.
            mappingObject = IntegrationDBUtil.getROProductDataMapping(null, integratedROId, integratedProductId, null, null);
            if (!mappingObject.containsTable("IntegratedProductRemoteOfficeMapping")) {
                // A branch with the integrated office's name already exists for this customer. It
                // is reused only if no integrated office is mapped to it for this product.
                if (branchId != -1) {
                    mappingObject = IntegrationDBUtil.getROProductDataMapping(branchId, null, integratedProductId, null, null);
                    if (mappingObject.containsTable("IntegratedProductRemoteOfficeMapping")) {
                        logger.log(Level.INFO, "Remote Office: {0} already mapped to some other Integrated RO in EC ", new Object[] { integratedROName });
                        String errorMessage = "Integrated Remote Office Name " + integratedROName + " is already present in Endpoint Central and Mapped with another Remote Office";
                        response.put("errorCode", DCAPIErrorCodes.REMOTE_OFFICE_ALREADY_MAPPED);
                        response.put("errorMsg", errorMessage);
                    } else {
                        // This writes remoteOfficeId into the caller's remoteOfficeDetails, which
                        // mapMSPRemoteOfficeInDC reads to find the branch. The caller sees the
                        // added key.
                        remoteOfficeDetails.put("remoteOfficeId", branchId);
                        mapMSPRemoteOfficeInDC(remoteOfficeDetails, customerId, integratedProductId, integratedProductName, customerName);
                        logger.log(Level.INFO, "Customer ({2}): Integrated RemoteOffice: {0} has been mapped with RemoteOffice {0}  for {1}", new Object[] { integratedROName, integratedProductName, customerName });
                    }
                } else {
                    // The branch must be created first, because its new id is needed for the
                    // mapping row. The replication policy defaults to -1 when replicationPolicyID
                    // is absent.
                    branchId = DCPluginUtil.getInstance().addSdpBranchOffice(customerId, integratedROName, loginName, replicationPolicyId);
                    IntegrationDBUtil.addROProductDataMapping(branchId, integratedROId, integratedProductId, integratedROName, Boolean.TRUE);

                    response.put("remoteOfficeId", branchId);
                    response.put("remoteOfficeName", integratedROName);

                    logger.log(Level.INFO, "Customer ({2}): Integrated RemoteOffice: {0} has been added to {1}", new Object[] { integratedROName, integratedProductName, customerName });
                }
            } else {
                logger.log(Level.INFO, "Integrated Remote Office: " + integratedROName + " is already present and mapped in Endpoint Central for the Given Customer");
                String errorMessage = "Integrated Remote Office: " + integratedROName + " is already present and mapped in Endpoint Central for the Given Customer";
                response.put("errorCode", DCAPIErrorCodes.REMOTE_OFFICE_ALREADY_MAPPED);
                response.put("errorMsg", errorMessage);
            }

        } else {
            logger.log(Level.INFO, "Customer : {0} is not mapped with the given integratedCustomer in {1}",
                    new Object[] { customerName, integratedProductName });
            String errorMessage = "Given Customer and integratedCustomer are not Mapped in DC";
            response.put("errorCode", DCAPIErrorCodes.CUSTOMER_NOT_MAPPED_WITH_INTEGRATED_CUSTOMER);
            response.put("errorMsg", errorMessage);
        }

        return response;
    }

    /**
     * Maps an existing branch to an integrated office. The branch needs a remoteOfficeId that
     * resolves to a name, and the customer must be mapped to the integrated customer for this
     * product.
     */
    @Override
    public Hashtable mapMSPRemoteOfficeInDC(org.json.JSONObject remoteOfficeDetails, Long customerId,
            Long integratedProductId, String integratedProductName, String customerName)
            throws Exception {

        String integratedROName = remoteOfficeDetails.optString("integratedROName", null);

        Long integratedROId = Long.valueOf(remoteOfficeDetails.optString("integratedROId", "-1"));

        Long integratedCustomerId = Long.valueOf(remoteOfficeDetails.optString("integratedCustomerId", "-1"));

        Long branchId = Long.valueOf(remoteOfficeDetails.optString("remoteOfficeId", "-1"));
        String branchName = BranchOfficeUtil.getBranchNameFromBranchId(branchId);

        Hashtable response = new Hashtable();
        // A remoteOfficeId of -1 means it was not supplied. A null name means no such branch
        // exists.
        if (branchId != -1l && branchName != null) {
            DataObject mappingObject = IntegrationDBUtil.getCustomerProductDataMapping(customerId, integratedCustomerId, integratedProductId, null, null);
            if (mappingObject
                    .containsTable("IntegratedProductCustomerMapping")) {
                mappingObject = IntegrationDBUtil.getROProductDataMapping(branchId, null, integratedProductId, null, null);
                if (mappingObject.containsTable("IntegratedProductRemoteOfficeMapping")) {
                    mappingObject = IntegrationDBUtil.getROProductDataMapping(null, integratedROId, integratedProductId, null, null);
                    if (mappingObject.containsTable("IntegratedProductRemoteOfficeMapping")) {
                        Row mappingRow = mappingObject.getFirstRow("IntegratedProductRemoteOfficeMapping");
                        Long oldMappingIntegratedROId = (Long) mappingRow.get("INTEGRATED_BRANCH_OFFICE_ID");
                        // oldMappingIntegratedROId comes from the row found by integratedROId.
                        // When the two match, nothing is written and the existing branch is
                        // reported back.
                        if (oldMappingIntegratedROId.equals(integratedROId)) {
                            response.put("remoteOfficeId", branchId);
                            response.put("remoteOfficeName", branchName);
                            logger.log(Level.INFO, "Remote Office: {0} already mapped to same Integrated RO in EC ", new Object[] { integratedROName });
                        } else {
                            DCPluginUtil.getInstance().deleteMappingForRemoteOffice(branchId, integratedProductId);
                            IntegrationDBUtil.addROProductDataMapping(branchId, integratedROId, integratedProductId, integratedROName, Boolean.TRUE);

                            response.put("remoteOfficeId", branchId);
                            response.put("remoteOfficeName", branchName);
                            logger.log(Level.INFO, "Customer ({2}): Integrated RemoteOffice: {0} has been mapped with RemoteOffice {0} for {1}", new Object[] { integratedROName, integratedProductName, customerName });
                        }
                    } else {
                        // The branch is mapped to another integrated office for this product, so
                        // its old mapping is deleted before the new one is added. The branch then
                        // holds one mapping per product.
                        DCPluginUtil.getInstance().deleteMappingForRemoteOffice(branchId, integratedProductId);
                        IntegrationDBUtil.addROProductDataMapping(branchId, integratedROId, integratedProductId, integratedROName, Boolean.TRUE);

                        response.put("remoteOfficeId", branchId);
                        response.put("remoteOfficeName", branchName);
                        logger.log(Level.INFO, "Customer ({2}): Integrated RemoteOffice: {0} has been mapped with RemoteOffice {0} for {1}", new Object[] { integratedROName, integratedProductName, customerName });
                    }
                } else {
                    // The branch has no mapping for this product yet, so a plain add is enough.
                    IntegrationDBUtil.addROProductDataMapping(branchId, integratedROId, integratedProductId, integratedROName, Boolean.TRUE);

                    response.put("remoteOfficeId", branchId);
                    response.put("remoteOfficeName", branchName);
                    logger.log(Level.INFO, "Customer ({2}): Integrated RemoteOffice: {0} has been mapped with RemoteOffice {0} for {1}", new Object[] { integratedROName, integratedProductName, customerName });
                }
            } else {
                logger.log(Level.INFO, "Customer : {0} is not mapped with the given integratedCustomer in {1}",
                        new Object[] { customerName, integratedProductName });
                String errorMessage = "Given Customer and Account are not Mapped in DC";
                response.put("errorCode", DCAPIErrorCodes.CUSTOMER_NOT_MAPPED_WITH_INTEGRATED_CUSTOMER);
                response.put("errorMsg", errorMessage);
            }
        } else {
            logger.log(Level.INFO, "Invalid Remote Office Id, Given Remote Office does not exists in Endpoint Central!!!");
            String errorMessage = "Invalid Remote Office Id, Given Remote Office does not exists in Endpoint Central!!!";
            response.put("errorCode", DCAPIErrorCodes.REMOTE_OFFICE_ID_MISSING);
            response.put("errorMsg", errorMessage);
        }

        return response;
    }

}
