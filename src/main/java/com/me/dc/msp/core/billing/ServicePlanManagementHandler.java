/*
 * Keeps service plans with per-device, per-mobile and per-server costs, links them to customers
 * through CustomerPlanMapping rows, and tracks each customer's billing periods as
 * CustomerBillingDetails rows together with the scheduler entries that generate invoices. A bill
 * whose END_DATE is -1 is open. Closing a bill fills END_DATE, BILL_DATE and the consumed
 * computer, server and mobile counts. Plans are retired by setting IS_ACTIVE to false, and every
 * plan lookup here except the bill-detail queries filters on IS_ACTIVE true. Editing the cost of a
 * plan that already has bills creates a new plan, moves the open bills onto new mappings and
 * retires the old plan. associateServicePlan finds or creates a mapping, then opens, closes or
 * moves bills and creates per-customer monthly or one-time schedules whose names end with the
 * customer ID, which later lookups and removals rebuild from that ID.
 */
package com.me.dc.msp.core.billing;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Counter;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.dc.integration.mdm.mdmactions.ComputerAction;
import com.me.dc.msp.api.v1.model.ServicePLan;
import com.me.dc.msp.api.v1.service.BillingServiceConstants;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;
import com.me.devicemanagement.framework.server.scheduler.SchedulerUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Class contains the Service Plan Management related handling functions
 */
public class ServicePlanManagementHandler {

    /**
     * Static so the static helpers below can log too; every message goes to the logger named
     * CustomerLogger.
     */
    private static Logger logger = Logger.getLogger("CustomerLogger");

    /**
     * This method will add new Service plan if planID is invalid; If planID is valid then update existing Service
     * plan. If the service plan is already associated with any one customer and the cost is edited then create new
     * plan for that updated cost and update the service plan mapped to the customers.
     * @param planID
     * @param servicePLan the plan details to add or update
     * @param selectedUserID the user recorded as creator / modifier of the service plan
     * @return Map contains servicePlanID, servicePlanName, hasPlanAssociatedToCustomer (whether the service plan is already associated with customer), newServicePlanID (if cost changed and plan associated with customer)
     * @throws DataAccessException 
     */
    public Map addOrUpdateServicePlan(Long planID, ServicePLan servicePLan, Long selectedUserID) throws DataAccessException {
        // Insertion order is kept, so servicePlanName comes first in the returned map. On the
        // cost-change path this map is replaced by the recursive call's result, so only the keys
        // put after that call are added to it.
        Map planMap = new LinkedHashMap();
        logger.log(Level.INFO, "Start of ServicePlanManagementHandler - addOrUpdateServicePlan...");

        String planName = servicePLan.getServicePlanName();
        String currency = servicePLan.getCurrency();
        String description = servicePLan.getDescription();
        BigDecimal costPerDevice = servicePLan.getCostPerDevice();
        BigDecimal costPerMobile = servicePLan.getCostPerMobile();
        BigDecimal costPerServer = servicePLan.getCostPerServer();
        Long currentTime = System.currentTimeMillis();

        planMap.put("servicePlanName", planName);
        // A null or empty description is stored as "--", so the DESCRIPTION column is never
        // written empty by either the insert or the update below.
        if ((description == null) || description.isEmpty()) {
            description = "--";
        }
        // The lookup only matches active plans, so an unknown ID, an inactive ID or the -1 used by
        // the recursive call below returns an empty DataObject and leads to the insert branch.
        DataObject dataObject = getServicePlanDO(planID);
        if ((dataObject != null) && dataObject.isEmpty()) {
            Row row = new Row("ServicePlan");
            row.set("CREATED_BY", selectedUserID);
            row.set("MODIFIED_BY", selectedUserID);
            row.set("COST_PER_UNIT", costPerDevice);
            row.set("COST_PER_MOBILE", costPerMobile);
            row.set("COST_PER_SERVER", costPerServer);
            row.set("NAME", planName);
            row.set("CURRENCY", currency);
            row.set("CREATED_TIME", currentTime);
            row.set("MODIFIED_TIME", currentTime);
            row.set("DESCRIPTION", description);
            dataObject.addRow(row);
            // PLAN_ID is not set on the row; it is generated during add and read back from the
            // same row object on the next line.
            SyMUtil.getPersistence().add(dataObject);
            planMap.put("servicePlanID", row.get("PLAN_ID"));
        } else {
            // Reached when an active plan with this ID exists; the stored costs are read first so
            // they can be compared with the requested ones.
            Row row = dataObject.getRow("ServicePlan");
            BigDecimal oldCost = (BigDecimal) row.get("COST_PER_UNIT");
            BigDecimal oldMobileCost = (BigDecimal) row.get("COST_PER_MOBILE");
            BigDecimal oldServerCost = (BigDecimal) row.get("COST_PER_SERVER");
            // Only mappings of this plan are considered; the helper's inner join means a mapping
            // counts only if it has at least one billing row, whether open or closed.
            Criteria criteria = new Criteria(new Column("CustomerPlanMapping", "PLAN_ID"), planID, QueryConstants.EQUAL);
            criteria.and(new Criteria(Column.getColumn("ServicePlan", "IS_ACTIVE"), true, QueryConstants.EQUAL));
            Boolean hasPlanAssociatedToCustomer = hasPlanAssociatedToCustomer(criteria);
            // compareTo is used instead of equals so that a change of scale alone, such as 10.0
            // versus 10.00, is not treated as a cost change. All three costs are checked, so a
            // change to any one of them triggers the new-plan path.
            if (hasPlanAssociatedToCustomer && ((oldCost.compareTo(costPerDevice) != 0) || (oldMobileCost.compareTo(costPerMobile) != 0) || (oldServerCost.compareTo(costPerServer) != 0))) {
                // Passing -1L makes the lookup find no active plan, so a new row is inserted with
                // the edited costs and name while the old row keeps the costs its closed bills
                // were raised under.
                planMap = addOrUpdateServicePlan(-1L, servicePLan, selectedUserID);
                Long newServicePlanID = (Long) planMap.get("servicePlanID");
                // The new plan must exist before open bills are pointed at it. Only bills with
                // END_DATE -1 are moved, so closed bills stay on the old mapping and old plan.
                updateCostForCurrentCustomers(newServicePlanID, planID);
                // The old plan is retired only after its open bills have been moved. The returned
                // servicePlanID and newServicePlanID both hold the new plan's ID.
                deleteServicePlan(planID);
                planMap.put("newServicePlanID", newServicePlanID);
            } else {
                // In-place update: used when no billing row references the plan, or when the costs
                // are unchanged and only the name, currency or description differ.
                row.set("COST_PER_UNIT", costPerDevice);
                row.set("COST_PER_MOBILE", costPerMobile);
                row.set("COST_PER_SERVER", costPerServer);
                row.set("NAME", planName);
                row.set("CURRENCY", currency);
                row.set("MODIFIED_TIME", currentTime);
                row.set("MODIFIED_BY", selectedUserID);
                row.set("DESCRIPTION", description);
                dataObject.updateRow(row);
                SyMUtil.getPersistence().update(dataObject);
                planMap.put("servicePlanID", row.get("PLAN_ID"));
            }
            // Set on both edit paths but not on the insert path, so callers see this key only when
            // an existing plan was edited.
            planMap.put("hasPlanAssociatedToCustomer", hasPlanAssociatedToCustomer);
        }
        return planMap;
    }

    /**
     * This method will inactivate the Service plan based on the service plan id
     * @param planID
     * @return true if the plan was inactivated
     */
    public Boolean deleteServicePlan(Long planID) throws DataAccessException {
        Boolean isPlanInactivated = false;
        logger.log(Level.INFO, "Start of ServicePlanManagementHandler - deleteServicePlan...");
        // Because the lookup filters on IS_ACTIVE, calling this again for an already inactive or
        // unknown plan finds nothing and returns false without writing.
        DataObject dataObject = getServicePlanDO(planID);
        if ((dataObject != null) && !dataObject.isEmpty()) {
            Row row = dataObject.getRow("ServicePlan");
            // The row is kept and only flagged, so mappings and bills that reference this PLAN_ID
            // still join to it.
            row.set("IS_ACTIVE", false);
            dataObject.updateRow(row);
            SyMUtil.getPersistence().update(dataObject);
            isPlanInactivated = true;
        }
        return isPlanInactivated;
    }

    /**
     * This method will get a list of Service plan DO which belongs to logged in user(created by loggedin users) This will not get a service plan which is not related to logged in user. Service Plan created by the user who has Admin/Customer Admin role , logged in user(loginID) created or created by the CA who manages the logged in users customer will be fetched
     *
         * @param planID
         * @param isUpdate
         *
         * @param userID
         * @return
         * @throws DataAccessException
     */
    public DataObject getServicePlansForUser(Long planID, Boolean isUpdate, Long userID, Long loginID) throws DataAccessException {
        logger.log(Level.FINE, "Start of ServicePlanManagementHandler - getAllServicePlanForLoggedInUser...");
        DataObject servicePlanListDO;
        // Only active plans are returned; a non-null planID narrows the result to that single
        // plan.
        Criteria criteria = new Criteria(new Column("ServicePlan", "IS_ACTIVE"), true, QueryConstants.EQUAL);
        if (planID != null) {
            criteria = criteria.and(new Criteria(new Column("ServicePlan", "PLAN_ID"), planID, QueryConstants.EQUAL));
        }
        // A null list means the login user is in the admin role or the role lookup failed; in that
        // case no creator filter is added.
        ArrayList<Long> servicePlanUserIds = getServicePlanUserIds(userID,loginID);
        if (servicePlanUserIds != null) {
            // For an update the plan must have been created by userID itself, while a plain
            // listing also accepts plans made by admin or Customer Administrator users.
            if (isUpdate) {
                criteria = criteria.and(new Criteria(new Column("ServicePlan", "CREATED_BY"), userID, QueryConstants.EQUAL));
            } else {
                criteria = criteria.and(new Criteria(new Column("ServicePlan", "CREATED_BY"), servicePlanUserIds.toArray(), QueryConstants.IN));
            }
        }
        servicePlanListDO = (DataObject) SyMUtil.getPersistence().get("ServicePlan", criteria);
        return servicePlanListDO;
    }

    /**
     * This method will return the DataObject based on the service plan id
     * @param planID
     * @return Dataobject
     * @throws DataAccessException
     */
    public static DataObject getServicePlanDO(Long planID) throws DataAccessException {
        DataObject servicePlanDO;
        // Both conditions are needed: a plan that exists but is inactive is treated the same as a
        // missing one by every caller of this method.
        Criteria criteria = new Criteria(new Column("ServicePlan", "PLAN_ID"), planID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("ServicePlan", "IS_ACTIVE"), true, QueryConstants.EQUAL));
        servicePlanDO = (DataObject) SyMUtil.getPersistence().get("ServicePlan", criteria);
        return servicePlanDO;
    }

    /**
     * This method will check whether the given servicePlanID exists as an active service plan
     * @param planID
     * @return true - if an active service plan with this ID exists.
     * @throws DataAccessException
     */
    public Boolean isServicePlanAvailable(Long planID) throws DataAccessException {
        Boolean isServicePlanAvailable = false;
        DataObject servicePlanDO = getServicePlanDO(planID);
        // Availability means active: an inactive plan with this ID returns false.
        if ((servicePlanDO != null) && !servicePlanDO.isEmpty()) {
            isServicePlanAvailable = true;
        }
        return isServicePlanAvailable;
    }

    /**
     * Returns null when loginID is in the admin role, meaning no creator restriction. Otherwise
     * the list holds the admin role users, the Customer Administrator users of the customers the
     * login user manages, and userID itself. Duplicates are possible but harmless in an IN
     * criteria. Any exception is logged and null is returned.
     */
    public ArrayList<Long> getServicePlanUserIds(Long userID, Long loginID) {
        ArrayList<Long> adminAndCARoleUserIds = null;
        try {
            if(!DCCoreUserHandler.isUserInAdminRole(loginID)) {
                adminAndCARoleUserIds = DCCoreUserHandler.getAdminRoleUserIds();
                adminAndCARoleUserIds.addAll(DCCoreUserHandler.getAllUserIdsInRoleForLoggedInUserManagedCustomers("Customer Administrator"));
                adminAndCARoleUserIds.add(userID);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "ServicePlanManagementHandler - getServicePlanUserIds : ", ex);
        }
        return adminAndCARoleUserIds;
    }

    /**
     * This method will create a customer plan mapping with newPlanID for every open bill mapped to the given oldPlanID
     * and move those bills to the new mapping
     * @param newPlanID - The new service plan id
     * @param oldPlanID - The old service plan id
     * @throws DataAccessException
     */
    private void updateCostForCurrentCustomers(Long newPlanID, Long oldPlanID) throws DataAccessException {
        logger.log(Level.INFO, "Start of ServicePlanManagementHandler updateCostForCurrentCustomers : ");
        // Selects the mappings of the old plan that still have an open bill; mappings whose bills
        // are all closed are left alone.
        Criteria criteria = new Criteria(new Column("CustomerPlanMapping", "PLAN_ID"), oldPlanID, QueryConstants.EQUAL);
        Criteria billingCriteria = new Criteria(new Column("CustomerBillingDetails", "END_DATE"), -1, QueryConstants.EQUAL);
        SelectQuery selectQuery = getCustomerBillingQuery(criteria.and(billingCriteria));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        if ((dataObject != null) && !dataObject.isEmpty()) {
            // Iterating mapping rows rather than billing rows gives one new mapping per old
            // mapping, even when it has several open bills.
            Iterator iterator = dataObject.getRows("CustomerPlanMapping");
            while (iterator.hasNext()) {
                Row oldRow = (Row) iterator.next();
                Long oldCustomerPlanID = (Long) oldRow.get("CUSTOMER_PLAN_ID");
                WritableDataObject planDataObject = new WritableDataObject();
                // The new mapping copies customer, billing cycle, due days and mail address, so
                // only the plan, and therefore the cost, changes.
                Row row = new Row("CustomerPlanMapping");
                row.set("CUSTOMER_ID", oldRow.get("CUSTOMER_ID"));
                row.set("PLAN_ID", newPlanID);
                row.set("BILLING_CYCLE", oldRow.get("BILLING_CYCLE"));
                row.set("DUE_DAYS", oldRow.get("DUE_DAYS"));
                row.set("BILLING_MAIL_ADDRESS", oldRow.get("BILLING_MAIL_ADDRESS"));
                planDataObject.addRow(row);
                SyMUtil.getPersistence().add(planDataObject);
                // CUSTOMER_PLAN_ID is generated on add and must be read after it, before the open
                // bills are moved onto it.
                Long newCustomerPlanID = (Long) row.get("CUSTOMER_PLAN_ID");
                // true skips the START_DATE filter, so open bills that begin in the future also
                // move to the new plan.
                updateCustomerPlanID(oldCustomerPlanID, newCustomerPlanID, true);
            }
        }
    }

    /**
     * This method will update oldCustomerPlanID in all CustomerBillingDetails row to given newCustomerPlanID
     * @param oldCustomerPlanID - old customer plan ID
     * @param newCustomerPlanID - new customer plan ID
     * @throws DataAccessException
     */
    public void updateCustomerPlanID(Long oldCustomerPlanID, Long newCustomerPlanID, boolean isServicePlanModified) throws DataAccessException {
        // Equal IDs return at once, so callers can pass the same mapping without special handling.
        // The IDs are compared by value, not by reference.
        if (oldCustomerPlanID.compareTo(newCustomerPlanID) == 0) {
            return;
        }
        logger.log(Level.FINE, "Start of ServicePlanManagementHandler - updateCustomerPlanID...");
        Criteria billingCriteria = new Criteria(Column.getColumn("CustomerBillingDetails", "CUSTOMER_PLAN_ID"), oldCustomerPlanID, QueryConstants.EQUAL);
        billingCriteria = billingCriteria.and(new Criteria(new Column("CustomerBillingDetails", "END_DATE"), -1, QueryConstants.EQUAL));
        // In a plain reassignment only bills that have already started move; a pending bill with a
        // future START_DATE stays on its old mapping.
        if (!isServicePlanModified) {
            billingCriteria = billingCriteria.and(new Criteria(new Column("CustomerBillingDetails", "START_DATE"), System.currentTimeMillis(), QueryConstants.LESS_EQUAL));
        }
        DataObject dataObject = SyMUtil.getPersistence().get("CustomerBillingDetails", billingCriteria);
        if ((dataObject != null) && !dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("CustomerBillingDetails");
            while (iterator.hasNext()) {
                Row billingRow = (Row) iterator.next();
                billingRow.set("CUSTOMER_PLAN_ID", newCustomerPlanID);
                dataObject.updateRow(billingRow);
            }
        }
        // Written even when no row matched, in which case the DataObject carries no changes.
        SyMUtil.getPersistence().update(dataObject);
    }

    /**
     * This method will check where the plan is associated to any customer or not
     * @param criteria
     * @return true if the plan is associated to some customer else false
     * @throws DataAccessException
     */
    public Boolean hasPlanAssociatedToCustomer(Criteria criteria) throws DataAccessException {
        Boolean hasServicePlan = false;
        logger.log(Level.FINE, "Start of ServicePlanManagementHandler - hasPlanAssociatedToCustomer...");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomerPlanMapping"));
        Join customerPlanMapping_CustomerBillingDetails_join = new Join("CustomerPlanMapping", "CustomerBillingDetails", new String[]{"CUSTOMER_PLAN_ID"}, new String[]{"CUSTOMER_PLAN_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(customerPlanMapping_CustomerBillingDetails_join);
        selectQuery.addSelectColumn(Column.getColumn("CustomerBillingDetails", "CUSTOMER_BILLING_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomerPlanMapping", "CUSTOMER_PLAN_ID"));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = (DataObject) SyMUtil.getPersistence().get(selectQuery);
        if ((dataObject != null) && !dataObject.isEmpty()) {
            hasServicePlan = true;
        }
        return hasServicePlan;
    }

    /**
     * This method will fetch the customers associated for the selected service plan
     *
     * @param userID
     * @param servicePlanId - The service plan id selected for edit
     * @return
     */
    public ArrayList getCustomersAssociatedWithServicePlanId(Long servicePlanId, Long userID) {
        ArrayList customersList = new ArrayList();
        // Lists the customers that have an open bill on the given active plan, are mapped to
        // userID through LoginUserCustomerMapping and have SCOPE 1.
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomerInfo"));
        query.addSelectColumn(new Column("CustomerInfo", "CUSTOMER_NAME"));
        query.addSelectColumn(new Column("CustomerInfo", "CUSTOMER_ID"));
        query.addSelectColumn(new Column("CustomerInfo", "SCOPE"));
        query.addJoin(new Join("CustomerInfo", "CustomerPlanMapping", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CustomerPlanMapping", "ServicePlan", new String[]{"PLAN_ID"}, new String[]{"PLAN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CustomerPlanMapping", "CustomerBillingDetails", new String[]{"CUSTOMER_PLAN_ID"}, new String[]{"CUSTOMER_PLAN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CustomerPlanMapping", "LoginUserCustomerMapping", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("ServicePlan", "IS_ACTIVE"), true, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ServicePlan", "PLAN_ID"), servicePlanId, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("CustomerBillingDetails", "END_DATE"), -1, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userID, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("CustomerInfo", "SCOPE"), 1, QueryConstants.EQUAL));
        query.setCriteria(criteria);
        // Query failures are logged and an empty list, or the entries collected so far, is
        // returned instead of throwing.
        try {
            //Execute Select Query
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            // Rows are taken per CustomerInfo row, so a customer with several open bills appears
            // once.
            Iterator dataItr = dataObject.getRows("CustomerInfo");
            while (dataItr.hasNext()) {
                HashMap customerMap = new HashMap();
                Row customerInfoRow = (Row) dataItr.next();
                // Each entry holds only customerName and customerID; SCOPE is selected for the
                // filter but not copied.
                customerMap.put("customerName", customerInfoRow.get("CUSTOMER_NAME"));
                customerMap.put("customerID", customerInfoRow.get("CUSTOMER_ID"));
                customersList.add(customerMap);
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, "ServicePlanManagementHandler - getCustomersAssociatedWithServicePlanId : ", e);
        }
        return customersList;
    }

    /**
     * This method will return the select query to get the customer billing details
     * @param criteria - The criteria of select query( optional)
     * @return SelectQuery
     */
    public SelectQuery getCustomerBillingQuery(Criteria criteria) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomerPlanMapping"));
        logger.log(Level.FINE, "Start of ServicePlanManagementHandler - getCustomerBillingQuery...");
        Join customerPlanMapping_CustomerBillingDetails_join = new Join("CustomerPlanMapping", "CustomerBillingDetails", new String[]{"CUSTOMER_PLAN_ID"}, new String[]{"CUSTOMER_PLAN_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(customerPlanMapping_CustomerBillingDetails_join);
        selectQuery.addSelectColumn(Column.getColumn("CustomerBillingDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("CustomerPlanMapping", "*"));
        // A null criteria leaves the query unfiltered, returning every mapping that has a bill.
        if (criteria != null) {
            selectQuery.setCriteria(criteria);
        }
        return selectQuery;
    }

    public Boolean isServicePlanAlreadyExists(String servicePlanName, Long servicePlanID) throws DataAccessException {
        logger.log(Level.INFO, "Start of ServicePlanManagementHandler isServicePlanAlreadyExists...");
        Criteria checkCriteria = null;

        Criteria criteriaForName = new Criteria(new Column("ServicePlan", "NAME"), servicePlanName, QueryConstants.EQUAL, false);
        Criteria criteriaForActive = new Criteria(new Column("ServicePlan", "IS_ACTIVE"), true, QueryConstants.EQUAL);
        // Excluding the plan's own ID lets an edit keep its current name without being reported as
        // a duplicate. The cast selects the Object-valued Criteria constructor.
        Criteria criteriaForPlanID = new Criteria(new Column("ServicePlan", "PLAN_ID"), (Object) servicePlanID, QueryConstants.NOT_EQUAL);
        // Only active plans count, so the name of a retired plan can be reused.
        checkCriteria = criteriaForName.and(criteriaForActive).and(criteriaForPlanID);

        DataObject servicePlanDO = (DataObject) SyMUtil.getPersistence().get("ServicePlan", checkCriteria);

        if (servicePlanDO != null && !servicePlanDO.isEmpty()) {
            logger.log(Level.INFO, "ServicePlanManagementHandler isServicePlanAlreadyExists : Service plan name (" + servicePlanName + ")already exists");
            return true;
        }
        return false;
    }

    public Long associateServicePlan(Long servicePlanID, Map associatePlanMap, Long userID) throws DataAccessException {
        // These values are parsed through toString, so numbers or numeric strings are accepted;
        // the old plan and mapping IDs and the old cycle below must already be Long or Integer
        // objects because they are cast directly.
        Long customerID = Long.valueOf(associatePlanMap.get("customerID").toString()) ;
        Integer billingCycle = Integer.valueOf(associatePlanMap.get("billingCycle").toString());
        String billingMailAddress = (String) associatePlanMap.get("billingMailAddress");
        Long startDate = Long.valueOf(associatePlanMap.get("startDate").toString());
        Integer dueDays = Integer.valueOf(associatePlanMap.get("dueDays").toString());
        Long oldServicePlanID =  (Long) associatePlanMap.get("oldServicePlanID");
        Long oldCustomerPlanID = ( Long) associatePlanMap.get("oldCustomerPlanID");
        Long oldStartDate = Long.valueOf(associatePlanMap.get("oldStartDate").toString());
        // An oldBillingCycle of -1 marks a customer that had no plan before, as the branches below
        // treat it.
        Integer oldBillingCycle = (Integer) associatePlanMap.get("oldBillingCycle");
        String oldBillingMailAddress = (String) associatePlanMap.get("oldBillingMailAddress");

        logger.log(Level.INFO, "Start of ServicePlanManagementHandler - associateServicePlan...");
        Boolean isChangeSchedule = (oldBillingCycle != billingCycle);
        Boolean isChangeStartDate = oldStartDate.compareTo(startDate) != 0;
        Boolean isPlanChange = oldServicePlanID.compareTo(servicePlanID) != 0;
        // Day boundaries are computed in the customer's time zone. For startDate to count as today
        // it must equal today's day-start millis exactly, so callers are expected to pass a
        // day-start value.
        TimeZone timeZone = CustomerInfoUtil.getInstance().getCustomerTimeZone(customerID);
        Long todayInMillis = new BillingDateTimeUtils().getMillisAfterNdays(System.currentTimeMillis(), 0, DayBoundary.START, timeZone);
        boolean isStartDateToday = todayInMillis.equals(startDate);

        Long customerPlanID;
        // An existing mapping for this customer and plan is reused, and its cycle and due days are
        // updated as a side effect; otherwise a new mapping is created. Either way customerPlanID
        // is a real mapping ID afterwards.
        if ((customerPlanID = getCustomerPlanMappingID(customerID, servicePlanID, billingCycle, dueDays)) == -1) {
            customerPlanID = addCustomerPlanMapping(customerID, servicePlanID, billingCycle, dueDays, billingMailAddress);
        }

        // A first association that starts on another day is rewritten as a start-date change: -2
        // skips the next branch, and since the start is not today the flow ends in
        // invoiceSchedulingUpdater, which creates a pending bill and a one-time schedule.
        if (oldBillingCycle == -1 && !isStartDateToday) {			// Not associated, will start on different day
            oldBillingCycle = -2;
            isChangeStartDate = true;
        }

        if (oldBillingCycle == -1) {					// Not associated

            // First association starting today: an open bill begins today and the recurring
            // monthly schedule starts from the same date.
            addNewBillEntryByStartOfDay(customerPlanID, startDate, timeZone);
            invoiceScheduling(customerID, startDate, billingCycle, userID);
        } else if (isChangeStartDate) {

            if (isStartDateToday) {
                // The start moved to today: the current open bill is closed at the end of
                // yesterday, billed today and flagged as broken off. Its invoice is sent only when
                // a bill was actually closed, which is signalled by an ID other than -1.
                Long closedBillingID = closeExistingBillByEndOfPreviousDay(customerID, todayInMillis, todayInMillis, true, timeZone);
                if (closedBillingID != -1) {
                    new InvoiceUtil().sendInvoiceToCustomer(customerID, new Long[]{closedBillingID}, billingMailAddress);
                }
                // The new bill starts at today's day start, the same value the schedule is created
                // from.
                addNewBillEntryByStartOfDay(customerPlanID, todayInMillis, timeZone);
                invoiceScheduling(customerID, todayInMillis, billingCycle, userID);
            } else {
                // The start moved to a future day: the pending bill and its one-time updater
                // schedule are moved or created instead of touching the running bill.
                invoiceSchedulingUpdater(customerID, startDate, customerPlanID, userID);
            }
        } else {

            // With no old mapping given, the new mapping stands in, so a later
            // updateCustomerPlanID call returns at once for identical IDs.
            oldCustomerPlanID = (oldCustomerPlanID == null ? customerPlanID : oldCustomerPlanID);

            if (isChangeSchedule) {
                // The schedule change runs first because it may close elapsed periods and open new
                // bills on the old mapping; the following call then moves the started open bills
                // to the new mapping.
                handleScheduleChange(customerID, oldCustomerPlanID, oldStartDate, oldBillingCycle, billingCycle, billingMailAddress, userID);
                updateCustomerPlanID(oldCustomerPlanID, customerPlanID, false);
            } else if (isPlanChange || !oldCustomerPlanID.equals(customerPlanID)) {
                updateCustomerPlanID(oldCustomerPlanID, customerPlanID, false);
            }
        }

        // The address is written to every mapping of the customer, not just the current one.
        if (!billingMailAddress.equals(oldBillingMailAddress)) {
            updateBillingMailAddressInCustomerPlanMap(customerID, billingMailAddress);
        }

        return customerPlanID;
    }

    public Map getBillDetailsUsingCustomerPlanID(Long customerPlanID) throws DataAccessException {
        // Returns null when no row matches. The inner joins also require matching CustomerInfo and
        // ServicePlan rows, but the plan's IS_ACTIVE flag is not checked.
        Map detailsMap = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomerPlanMapping"));
        Join customerPlanMapping_CustomerBillingDetails_join = new Join("CustomerPlanMapping", "CustomerBillingDetails", new String[]{"CUSTOMER_PLAN_ID"}, new String[]{"CUSTOMER_PLAN_ID"}, Join.INNER_JOIN);
        Join customerPlanMapping_CustomerInfo_join = new Join("CustomerPlanMapping", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN);
        Join customerPlanMapping_ServicePlan_join = new Join("CustomerPlanMapping", "ServicePlan", new String[]{"PLAN_ID"}, new String[]{"PLAN_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(customerPlanMapping_CustomerBillingDetails_join);
        selectQuery.addJoin(customerPlanMapping_CustomerInfo_join);
        selectQuery.addJoin(customerPlanMapping_ServicePlan_join);
        Criteria criteria = new Criteria(Column.getColumn("CustomerPlanMapping", "CUSTOMER_PLAN_ID"), customerPlanID, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("CustomerPlanMapping", "CUSTOMER_PLAN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ServicePlan", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ServicePlan", "PLAN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomerBillingDetails", "CUSTOMER_BILLING_ID"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        if (dataObject != null && !dataObject.isEmpty()) {
            detailsMap = new LinkedHashMap();
            detailsMap.put("customerPlanID", customerPlanID);
            // getFirstValue takes one billing row, so a mapping with several bills reports only
            // one billingID.
            detailsMap.put("billingID", dataObject.getFirstValue("CustomerBillingDetails", "CUSTOMER_BILLING_ID"));
            detailsMap.put("servicePlanName", dataObject.getFirstValue("ServicePlan", "NAME"));
            detailsMap.put("customerName", dataObject.getFirstValue("CustomerInfo", "CUSTOMER_NAME"));
        }
        return detailsMap;
    }

    public Boolean hasCustomerAssociated() throws DataAccessException {
        Boolean hasCustomerAssociated = false;
        logger.log(Level.FINE, "Start of ServicePlanManagementHandler - hasCustomerAssociated...");
        // A null criteria fetches every billing row, so this is true if any customer has ever had
        // a bill.
        DataObject dataObject = SyMUtil.getPersistence().get("CustomerBillingDetails", (Criteria) null);
        if (dataObject != null && !dataObject.isEmpty()) {
            hasCustomerAssociated = true;
        }
        return hasCustomerAssociated;
    }

    public Boolean hasCustomerAssociated(Long customerId) throws DataAccessException {
        Boolean hasCustomerAssociated = false;
        logger.log(Level.FINE, "Start of ServicePlanManagementHandler - hasCustomerAssociated...");
        // Unlike the no-argument form, a mapping row alone is enough; no billing row is required.
        DataObject dataObject = SyMUtil.getPersistence().get("CustomerPlanMapping", new Criteria(Column.getColumn("CustomerPlanMapping", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        if (dataObject != null && !dataObject.isEmpty()) {
            hasCustomerAssociated = true;
        }
        return hasCustomerAssociated;
    }

    private Long getCustomerPlanMappingID(Long customerID, Long servicePlanID, int billCycle, int dueDays) throws DataAccessException {
        Long customerPlanMapId = -1L;
        Criteria criteria = new Criteria(Column.getColumn("CustomerPlanMapping", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("CustomerPlanMapping", "PLAN_ID"), servicePlanID, QueryConstants.EQUAL));
        // Looks up by customer and plan only; billing cycle and due days are not part of the
        // match.
        DataObject dataObject = SyMUtil.getPersistence().get("CustomerPlanMapping", criteria);

        if ((dataObject != null) && !dataObject.isEmpty()) {
            // If several mappings match, the first row's ID is used and only that mapping is
            // updated.
            Row row = dataObject.getFirstRow("CustomerPlanMapping");
            customerPlanMapId = (Long) row.get("CUSTOMER_PLAN_ID");
            // Updates the reused mapping's cycle and due days so they match the request; PLAN_ID
            // is rewritten with the same value.
            updateCustomerPlanDetails(customerPlanMapId, servicePlanID, billCycle, dueDays);
        }

        return customerPlanMapId;
    }

    private Long addCustomerPlanMapping(Long customerID, Long servicePlanID, int billCycle, int dueDays, String billingMailAddress) throws DataAccessException {
        WritableDataObject dataObject = new WritableDataObject();
        Row row = new Row("CustomerPlanMapping");
        row.set("CUSTOMER_ID", customerID);
        row.set("PLAN_ID", servicePlanID);
        row.set("BILLING_CYCLE", billCycle);
        row.set("DUE_DAYS", dueDays);
        row.set("BILLING_MAIL_ADDRESS", billingMailAddress);
        dataObject.addRow(row);
        SyMUtil.getPersistence().add(dataObject);
        // The ID is generated during add and read back from the row object afterwards.
        Long customerPlanId = (Long) row.get("CUSTOMER_PLAN_ID");
        return customerPlanId;
    }

    public Long addNewBillEntryByStartOfDay(Long customerPlanID, Long startDate, TimeZone timeZone) throws DataAccessException {
        WritableDataObject dataObject = new WritableDataObject();
        Row row = new Row("CustomerBillingDetails");
        // Bill numbers come from a persistence counter whose name ends with the counter instance
        // ID, so each instance's numbers run in their own sequence.
        row.set("BILL_NO", Long.valueOf(Counter.nextValue("CustomerBillingDetails_BILL_NO_" + DCApiFactoryProvider.getDCUtilAccessAPI().getCounterInstanceId())));
        row.set("CUSTOMER_PLAN_ID", customerPlanID);
        // The start is normalised to the start of its day in the given zone; for example, 15:30 on
        // a day becomes that day's 00:00 in that zone.
        startDate = new BillingDateTimeUtils().getMillisAfterNdays(startDate, 0, DayBoundary.START, timeZone);
        row.set("START_DATE", startDate);
        dataObject.addRow(row);
        SyMUtil.getPersistence().add(dataObject);
        // The generated billing ID is returned so callers can send invoices for it or store it as
        // schedule input.
        Long billingID = (Long) row.get("CUSTOMER_BILLING_ID");
        return billingID;
    }

    public void invoiceScheduling(Long customerID, Long startDate, int billCycle, Long userID) {
        logger.log(Level.INFO, "Start of ServicePlanManagementHandler - invoiceScheduling...");
        TimeZone timezone = CustomerInfoUtil.getInstance().getCustomerTimeZone(customerID);
        HashMap schedulerProps = new HashMap();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timezone);
        calendar.setTimeInMillis(startDate);
        // Calendar.MONTH is zero-based, so the month list below uses 0 for January.
        int startMonth = calendar.get(Calendar.MONTH);
        int startDay = calendar.get(Calendar.DATE);

        String months = null;
        // billCycle must be between 1 and 12: 0 throws ArithmeticException, and a value above 12
        // runs no iterations and leaves months null. For a start of 15 March (month 2) and
        // billCycle 3 the loop runs 12/3=4 times and yields "2,5,8,11". With billCycle 5 it runs
        // twice from October (9): 9, then 14%12=2, giving "9,2".
        for (int count = 0; count < 12 / billCycle; count++) {
            int temp = startMonth % 12;
            if (months == null) {
                months = temp + "";
            } else {
                months = months + "," + temp;
            }
            startMonth = startMonth + billCycle;
        }

        months = months.replace(",*$", "");

        schedulerProps.put("workEngineId", "DesktopCentral");
        schedulerProps.put("operationType", String.valueOf(9001));
        schedulerProps.put("workflowName", "BillingInvoiceGenerationTask");
        // The scheduler and task names end with the customer ID, which endBillingProcess uses to
        // look the task up and remove it.
        schedulerProps.put("schedulerName", "BillingInvoiceGenerationSchedule_" + customerID);
        schedulerProps.put("taskName", "BillingInvoiceGenerationTask_" + customerID);
        schedulerProps.put("userID", userID);
        schedulerProps.put("className", "com.me.dc.msp.core.billing.task.InvoiceGenerationTask");
        schedulerProps.put("skip_missed_schedule", false);
        schedulerProps.put("schType", "Monthly");
        schedulerProps.put("monthlyPerform", "Day");
        // The run day is the start date's day of month, at 00:15 in the customer's time zone, in
        // each listed month.
        schedulerProps.put("dayOfMonth", String.valueOf(startDay));
        schedulerProps.put("time", "00:15:00");
        schedulerProps.put("months", months);
        schedulerProps.put("timezone", timezone.getID());

        ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
    }

    public Long closeExistingBillByEndOfPreviousDay(Long customerId, Long endDate, Long billDate, boolean isBreaked, TimeZone timeZone) throws DataAccessException {
        // Passes null for startDate and billId; the full form overwrites both before reading them,
        // so they serve only as locals.
        return closeExistingBillByEndOfPreviousDay(customerId, endDate, billDate, isBreaked, timeZone, null, null);
    }

    public Long closeExistingBillByEndOfPreviousDay(Long customerId, Long endDate, Long billDate, boolean isBreaked, TimeZone timeZone, Long startDate, Long billId) throws DataAccessException {
        billId = -1L;
        // The given date becomes the last moment of the previous day in the zone; for example,
        // today's day-start millis become the end of yesterday. That value is both the bill's
        // END_DATE and the upper bound for START_DATE.
        endDate = new BillingDateTimeUtils().getMillisAfterNdays(endDate, -1, DayBoundary.END, timeZone);
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomerBillingDetails"));
            Join customerBilling_CustomerPlanMapping_join = new Join("CustomerBillingDetails", "CustomerPlanMapping", new String[]{"CUSTOMER_PLAN_ID"}, new String[]{"CUSTOMER_PLAN_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(customerBilling_CustomerPlanMapping_join);

            selectQuery.addSelectColumn(Column.getColumn("CustomerBillingDetails", "*"));
            Criteria criteria = new Criteria(new Column("CustomerPlanMapping", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("CustomerBillingDetails", "END_DATE"), -1, QueryConstants.EQUAL));
            // Only an open bill that started on or before that moment is closed; if the customer's
            // only open bill starts later, nothing changes and -1 is returned.
            criteria = criteria.and(new Criteria(new Column("CustomerBillingDetails", "START_DATE"), endDate, QueryConstants.LESS_EQUAL));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                // If the customer has several such open bills, only the first row is closed.
                Row row = dataObject.getFirstRow("CustomerBillingDetails");
                startDate = (Long) row.get("START_DATE");
                billId = (Long) row.get("CUSTOMER_BILLING_ID");

                ComputerManagedDetailsHandler cmdhandler = new ComputerManagedDetailsHandler();
                // Workstation and server counts for the bill period come from
                // ComputerManagedDetailsHandler; absent keys give 0 through optLong.
                JSONObject noOfUnits = cmdhandler.getNoOfServerAndWorkStationsConsumed(customerId, startDate, endDate);
                Long noOfComputers = noOfUnits.optLong("WORKSTATION_COUNT");
                Long noOfServers = noOfUnits.optLong("SERVER_COUNT");

                JSONObject billingDetails = new JSONObject();
                try {
                    billingDetails.put("customerID", customerId);
                    billingDetails.put("startTime", startDate);
                    billingDetails.put("endTime", endDate);
                } catch (JSONException jsonExp) {
                    logger.log(Level.SEVERE, "JSONException occurred while closing existing bill end of previous day", jsonExp);
                }
                // The mobile count comes from the modern management listener using the same
                // customer and period in the JSON.
                JSONObject noOfMobilesJSON = DCApiFactoryProvider.getDCModernMgmtAPI().computerListener(ComputerAction.GET_DEVICE_COUNT_FOR_BILLING, billingDetails);
                Long noOfMobilesConsumed = noOfMobilesJSON.optLong("noOfDevices");

                // The update targets this one billing ID directly, without reloading the row into
                // the DataObject.
                UpdateQuery updateQuery = new UpdateQueryImpl("CustomerBillingDetails");
                Criteria updCriteria = new Criteria(Column.getColumn("CustomerBillingDetails", "CUSTOMER_BILLING_ID"), billId, QueryConstants.EQUAL);
                updateQuery.setUpdateColumn("END_DATE", endDate);
                updateQuery.setUpdateColumn("BILL_DATE", billDate);
                updateQuery.setUpdateColumn("NO_OF_UNITS_CONSUMED", noOfComputers);
                updateQuery.setUpdateColumn("NO_OF_MOBILES_CONSUMED", noOfMobilesConsumed);
                updateQuery.setUpdateColumn("NO_OF_SERVERS_CONSUMED", noOfServers);
                // IS_BREAKED is set only when true; a false argument leaves the stored value as it
                // is.
                if (isBreaked) {
                    updateQuery.setUpdateColumn("IS_BREAKED", true);
                }
                updateQuery.setCriteria(updCriteria);
                SyMUtil.getPersistence().update(updateQuery);
            }
        } catch (DataAccessException daex) {
            logger.log(Level.SEVERE, "ServicePlanManagementHandler closeExistingBillByEndOfPreviousDay : DataAccessException : ", daex);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "ServicePlanManagementHandler closeExistingBillByEndOfPreviousDay : Exception : ", ex);
        }
        return billId;
    }

    private void invoiceSchedulingUpdater(Long customerID, Long startDate, Long customerPlanID, Long userID) throws DataAccessException {
        logger.log(Level.INFO, "Start of ServicePlanManagementHandler - invoiceSchedulingUpdater...");
        // One updater schedule per customer, named with the customer ID;
        // getInvoiceScheduleUpdaterClassId and deleteScheduleUpdater rebuild the same name.
        String schedulerName = "BillingInvoiceGenerationScheduleUpdater_" + customerID;
        TimeZone timezone = CustomerInfoUtil.getInstance().getCustomerTimeZone(customerID);
        HashMap schedulerProps = new HashMap();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timezone);
        calendar.setTimeInMillis(startDate);

        schedulerProps.put("workEngineId", "DesktopCentral");
        schedulerProps.put("operationType", String.valueOf(9022));
        schedulerProps.put("workflowName", "BillingInvoiceGenerationTaskUpdater");
        schedulerProps.put("schedulerName", schedulerName);
        schedulerProps.put("taskName", "BillingInvoiceGenerationTaskUpdater_" + customerID);
        schedulerProps.put("userID", userID);
        schedulerProps.put("className", "com.me.dc.msp.core.billing.task.InvoiceGenerationTaskUpdater");
        schedulerProps.put("skip_missed_schedule", false);
        // A single run at 00:00 on the start date, formatted as MM/dd/yyyy in the customer's zone.
        schedulerProps.put("schType", "Once");
        schedulerProps.put("time", "00:00:00");
        schedulerProps.put("date", (new BillingDateTimeUtils()).getDateFromMillisecond(startDate, "MM/dd/yyyy", timezone));
        schedulerProps.put("timezone", timezone.getID());

        SchedulerUtil schedulerUtil = new SchedulerUtil();
        // Null here means no updater schedule exists or it has no future run, so a fresh pending
        // bill is created instead of reusing one.
        Long schedulerClassID = getInvoiceScheduleUpdaterClassId(customerID);
        Long billingID;
        if (schedulerClassID != null) {
            // The pending bill's ID was stored as the schedule input billingId; its START_DATE and
            // mapping are moved to the new values. This path writes startDate as given, without
            // the day-start normalisation addNewBillEntryByStartOfDay applies.
            billingID = Long.valueOf(ApiFactoryProvider.getSchedulerAPI().getScheduleSpecificInputValue(schedulerClassID, "billingId"));
            Criteria criteria = new Criteria(Column.getColumn("CustomerBillingDetails", "CUSTOMER_BILLING_ID"), billingID, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("CustomerBillingDetails", criteria);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("CustomerBillingDetails");
                row.set("START_DATE", startDate);
                row.set("CUSTOMER_PLAN_ID", customerPlanID);
                dataObject.updateRow(row);
                SyMUtil.getPersistence().update(dataObject);
            }
            ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
        } else {
            // A new bill is created before the schedule so its ID can be stored; the class ID is
            // looked up by name only after createScheduler.
            billingID = addNewBillEntryByStartOfDay(customerPlanID, startDate, timezone);
            ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
            schedulerClassID = schedulerUtil.getSchedulerClassID(schedulerName);
        }
        // Storing the billing ID as input is what lets later calls and deleteScheduleUpdater find
        // the pending bill from the schedule.
        ApiFactoryProvider.getSchedulerAPI().addOrUpdateScheduleSpecificInput(schedulerClassID, "billingId", billingID.toString());
    }

    private void handleScheduleChange(Long customerID, Long oldCustomerPlanID, Long oldStartDate, int oldBillingCycle, int newBillingCycle, String billingMailAddress, Long userID) throws DataAccessException {
        // Equal cycles fall through both branches and change nothing.
        if (newBillingCycle < oldBillingCycle) {		// Close bills for each elapsed new cycle, then reschedule

            // A shorter cycle may mean whole new periods have already passed since the old start;
            // they are closed and invoiced first, and the monthly schedule restarts from the first
            // period that has not yet begun.
            Long newStartDate = generateBillsAndBillingDetailsForHigherToLowerBillingCycleChange(customerID, oldCustomerPlanID, oldStartDate, newBillingCycle, billingMailAddress);
            invoiceScheduling(customerID, newStartDate, newBillingCycle, userID);
        } else if (newBillingCycle > oldBillingCycle) {		// Modify Schedule

            // A longer cycle keeps the running bill and only rebuilds the schedule's month list
            // from the old start date.
            invoiceScheduling(customerID, oldStartDate, newBillingCycle, userID);
        }
    }

    private Long generateBillsAndBillingDetailsForHigherToLowerBillingCycleChange(Long customerID, Long oldCustomerPlanID, Long oldStartDate, int newBillingCycle, String billingMailAddress) throws DataAccessException {
        TimeZone timezone = CustomerInfoUtil.getInstance().getCustomerTimeZone(customerID);

        Calendar calendar = Calendar.getInstance();
        // The instant is set first, then the zone; the instant is kept and the date fields are
        // recomputed in the customer's zone before months are added.
        calendar.setTimeInMillis(oldStartDate);
        calendar.setTimeZone(timezone);

        // The first boundary is one new cycle after the old start.
        calendar.add(Calendar.MONTH, newBillingCycle);
        Long currentTime = (new BillingDateTimeUtils().getMillisAfterNdays(System.currentTimeMillis(), 0, DayBoundary.START, timezone));

        // Example with a one-month cycle, old start 1 January and today 10 April: the boundary 1
        // February closes the bill ending 31 January and opens one on 1 February; 1 March and 1
        // April repeat this; 1 May is not before today, so 1 May is returned as the next schedule
        // start.
        while (calendar.getTimeInMillis() < currentTime) {
            // BILL_DATE for every closed period is today's day start, and false leaves IS_BREAKED
            // alone because these are full periods.
            Long updatedCustomerBillingID = closeExistingBillByEndOfPreviousDay(customerID, calendar.getTimeInMillis(), currentTime, false, timezone);
            if (updatedCustomerBillingID != -1) {
                new InvoiceUtil().sendInvoiceToCustomer(customerID, new Long[]{updatedCustomerBillingID}, billingMailAddress);
            }
            // The new bills go on the old mapping; associateServicePlan then moves started open
            // bills to the new mapping.
            addNewBillEntryByStartOfDay(oldCustomerPlanID, calendar.getTimeInMillis(), timezone);
            calendar.add(Calendar.MONTH, newBillingCycle);
        }
        // If no boundary has passed, this is simply the old start plus one new cycle.
        return calendar.getTimeInMillis();
    }

    private void updateBillingMailAddressInCustomerPlanMap(Long customerID, String newBillingMailAddress) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl("CustomerPlanMapping");
        // Every mapping of the customer is updated, including mappings for other plans.
        Criteria criteria = new Criteria(new Column("CustomerPlanMapping", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        query.setUpdateColumn("BILLING_MAIL_ADDRESS", newBillingMailAddress);
        query.setCriteria(criteria);
        SyMUtil.getPersistence().update(query);
    }

    public static Map getCurrencyList() {
        Map<String, String> currencyMap = new HashMap<>();
        try {
            // Reads conf/currency.json under the installation directory into a map.
            String dir = SyMUtil.getInstallationDir() + File.separator + "conf";
            String fileName = "currency.json";
            // The file name is checked before the path is built; a rejection throws and ends in
            // the catch below.
            if(FileUploadUtil.hasVulnerabilityInFileName(fileName, "json")) {
                logger.log(Level.WARNING, "ServicePlanManagementHandler : Going to reject the file read {0}", fileName);
                throw new Exception("Request Refused");
            }
            fileName = dir + File.separator + fileName;
            ObjectMapper mapper = new ObjectMapper();
            currencyMap = mapper.readValue(new String(FileAccessUtil.getFileAsByteArray(fileName)), HashMap.class);
        } catch (Exception e) {
            logger.log(Level.WARNING, "ServicePlanManagementHandler - getCurrencyList : ", e);
        }
        return currencyMap;
    }

    public String getCurrency(Long billID) throws DataAccessException {
        // Returns "" when the bill ID matches no row.
        String currency = "";
        SelectQuery query = new SelectQueryImpl(Table.getTable("ServicePlan"));
        Join servicePlan_CustomerPlanMapping_join = new Join("ServicePlan", "CustomerPlanMapping", new String[]{"PLAN_ID"}, new String[]{"PLAN_ID"}, Join.INNER_JOIN);
        Join customerPlanMapping_CustomerBillingDetails_join = new Join("CustomerPlanMapping", "CustomerBillingDetails", new String[]{"CUSTOMER_PLAN_ID"}, new String[]{"CUSTOMER_PLAN_ID"}, Join.INNER_JOIN);
        query.addJoin(servicePlan_CustomerPlanMapping_join);
        query.addJoin(customerPlanMapping_CustomerBillingDetails_join);
        Criteria criteria = new Criteria(Column.getColumn("CustomerBillingDetails", "CUSTOMER_BILLING_ID"), billID, QueryConstants.EQUAL);
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("CustomerBillingDetails", "CUSTOMER_BILLING_ID"));
        query.addSelectColumn(Column.getColumn("CustomerBillingDetails", "CUSTOMER_PLAN_ID"));
        query.addSelectColumn(Column.getColumn("CustomerPlanMapping", "CUSTOMER_PLAN_ID"));
        query.addSelectColumn(Column.getColumn("CustomerPlanMapping","PLAN_ID"));
        query.addSelectColumn(Column.getColumn("ServicePlan", "PLAN_ID"));
        query.addSelectColumn(Column.getColumn("ServicePlan", "CURRENCY"));
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        Iterator dataItr = dataObject.getRows("CustomerBillingDetails");
        Row customerBillingDetailsRow, customerPlanMappingRow, servicePlanRow;
        // Each ServicePlan row is found by following the bill's CUSTOMER_PLAN_ID and then the
        // mapping's PLAN_ID inside the fetched DataObject; if several rows came back, the last one
        // read decides the result.
        while (dataItr.hasNext()) {
            customerBillingDetailsRow = (Row) dataItr.next();
            criteria = new Criteria(Column.getColumn("CustomerPlanMapping", "CUSTOMER_PLAN_ID"), customerBillingDetailsRow.get("CUSTOMER_PLAN_ID"), QueryConstants.EQUAL);
            customerPlanMappingRow = dataObject.getRow("CustomerPlanMapping", criteria);
            criteria = new Criteria(Column.getColumn("ServicePlan", "PLAN_ID"), customerPlanMappingRow.get("PLAN_ID"), QueryConstants.EQUAL);
            servicePlanRow = dataObject.getRow("ServicePlan",criteria);
            currency = (String)servicePlanRow.get("CURRENCY");
        }
        return currency;
    }

    public Criteria getAlreadyStartedInvoiceSchedulingCriteria(Long customerId) {
        // Matches the customer's open bills that have already started, the same filter
        // getAlreadyStartedInvoiceSchedulingDetailsDO applies.
        Criteria criteria = new Criteria(Column.getColumn("CustomerPlanMapping", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("CustomerBillingDetails", "END_DATE"), -1, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("CustomerBillingDetails", "START_DATE"), System.currentTimeMillis(), QueryConstants.LESS_EQUAL));
        return criteria;
    }

    public Criteria getFutureInvoiceSchedulingCriteria(Long schedulerClassId) {
        // Matches the pending bill whose ID is stored as the billingId input of the given
        // schedule.
        Criteria criteria = new Criteria(new Column("CustomerBillingDetails", "CUSTOMER_BILLING_ID"), ApiFactoryProvider.getSchedulerAPI().getScheduleSpecificInputValue(schedulerClassId, "billingId"), QueryConstants.EQUAL);
        return criteria;
    }

    public DataObject getAlreadyStartedInvoiceSchedulingDetailsDO(Long customerId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomerBillingDetails"));
        query.addSelectColumn(new Column("ServicePlan", "PLAN_ID"));
        query.addSelectColumn(new Column("ServicePlan", "NAME"));
        query.addSelectColumn(new Column("CustomerBillingDetails", "CUSTOMER_PLAN_ID"));
        query.addSelectColumn(new Column("CustomerBillingDetails", "CUSTOMER_BILLING_ID"));
        query.addSelectColumn(new Column("CustomerBillingDetails", "START_DATE"));
        query.addSelectColumn(new Column("CustomerBillingDetails", "END_DATE"));
        query.addSelectColumn(new Column("CustomerPlanMapping", "*"));
        query.addJoin(new Join("CustomerBillingDetails", "CustomerPlanMapping", new String[]{"CUSTOMER_PLAN_ID"}, new String[]{"CUSTOMER_PLAN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CustomerPlanMapping", "ServicePlan", new String[]{"PLAN_ID"}, new String[]{"PLAN_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("CustomerPlanMapping", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("CustomerBillingDetails", "END_DATE"), -1, QueryConstants.EQUAL));
        // The current time is read when the query is built, so a bill starting later than that is
        // excluded.
        criteria = criteria.and(new Criteria(Column.getColumn("CustomerBillingDetails", "START_DATE"), System.currentTimeMillis(), QueryConstants.LESS_EQUAL));
        query.setCriteria(criteria);
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        return dataObject;
    }

    public Long getInvoiceScheduleUpdaterClassId(Long customerId) {
        String schedulerName = "BillingInvoiceGenerationScheduleUpdater_" + customerId;
        Long schedulerClassId = new SchedulerUtil().getSchedulerClassID(schedulerName);
        // A schedule that exists but has no next execution time, given as null or -1, is reported
        // as absent, so only a still-pending updater counts.
        if (schedulerClassId != null) {
            Long futureSchedulerExecutionTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule(schedulerName);
            if (futureSchedulerExecutionTime == null || futureSchedulerExecutionTime == -1) {
                return null;
            }
        }
        return schedulerClassId;
    }

    public DataObject getInvoiceSchedulingDO(Criteria criteria) throws DataAccessException {
        SelectQuery selectQuery = getCustomerBillingQuery(criteria);
        // Adds ServicePlan to the base billing query so the DataObject holds all three tables that
        // getBillingDetailsMapFromDO reads.
        Join customerServicePlan_join = new Join("CustomerPlanMapping", "ServicePlan", new String[]{"PLAN_ID"}, new String[]{"PLAN_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(customerServicePlan_join);
        selectQuery.addSelectColumn(Column.getColumn("ServicePlan", "*"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        return dataObject;
    }

    public List getBillingIDListFromDO(DataObject billingDetailsDO) throws DataAccessException {
        List billingIDList = null;
        // Returns null, not an empty list, for a null or empty DataObject.
        if (billingDetailsDO == null || billingDetailsDO.isEmpty()) {
            return billingIDList;
        }
        billingIDList = new ArrayList();
        Iterator dataItr = billingDetailsDO.getRows("CustomerBillingDetails");
        while (dataItr.hasNext()) {
            Row customerBillingDetailsRow = (Row) dataItr.next();
            billingIDList.add(customerBillingDetailsRow.get("CUSTOMER_BILLING_ID"));
        }
        return billingIDList;
    }

    public Map getBillingDetailsMapFromDO(DataObject billingDetailsDO) throws DataAccessException {

        // Null for a null or empty DataObject. A non-empty DataObject without billing rows gives
        // an empty map.
        Map billingDetailsMap = null;
        try {
            if (!(billingDetailsDO == null || billingDetailsDO.isEmpty())) {
                billingDetailsMap = new LinkedHashMap();
                Iterator dataItr = billingDetailsDO.getRows("CustomerBillingDetails");
                // Only the first billing row is read. The DataObject must also contain the
                // matching CustomerPlanMapping and ServicePlan rows, as getInvoiceSchedulingDO
                // provides.
                if (dataItr.hasNext()) {
                    Row customerBillingDetailsRow = (Row) dataItr.next();
                    Criteria criteria = new Criteria(Column.getColumn("CustomerPlanMapping", "CUSTOMER_PLAN_ID"), customerBillingDetailsRow.get("CUSTOMER_PLAN_ID"), QueryConstants.EQUAL);
                    Row customerPlanMappingRow = billingDetailsDO.getRow("CustomerPlanMapping", criteria);
                    Long customerID = (Long)customerPlanMappingRow.get("CUSTOMER_ID");
                    criteria = new Criteria(Column.getColumn("ServicePlan", "PLAN_ID"), customerPlanMappingRow.get("PLAN_ID"), QueryConstants.EQUAL);
                    Row servicePlanRow = billingDetailsDO.getRow("ServicePlan", criteria);
                    billingDetailsMap.put("billNo", customerBillingDetailsRow.get("BILL_NO"));
                    billingDetailsMap.put("billingID", customerBillingDetailsRow.get("CUSTOMER_BILLING_ID"));
                    billingDetailsMap.put("servicePlanName", servicePlanRow.get("NAME"));
                    billingDetailsMap.put("servicePlanID", servicePlanRow.get("PLAN_ID"));
                    billingDetailsMap.put("customerPlanID", customerPlanMappingRow.get("CUSTOMER_PLAN_ID"));
                    billingDetailsMap.put("billingCycle", customerPlanMappingRow.get("BILLING_CYCLE"));
                    billingDetailsMap.put("billingMailAddress", customerPlanMappingRow.get("BILLING_MAIL_ADDRESS"));
                    // START_DATE is formatted in the customer's time zone, looked up through the
                    // mapping's CUSTOMER_ID.
                    billingDetailsMap.put("startDate", new BillingDateTimeUtils().getDateFromMillisecond((Long) customerBillingDetailsRow.get("START_DATE"), "MM/dd/YYYY", (CustomerInfoUtil.getInstance().getCustomerTimeZone(customerID))));
                    billingDetailsMap.put("dueDays", customerPlanMappingRow.get("DUE_DAYS"));
                }
            }
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception occurred while getting the customer billing details", ex);
            throw ex;
        }
        return billingDetailsMap;
    }

    public Map deleteScheduleUpdater(Long customerId) throws DataAccessException {
        Boolean status = false;
        String schedulerName = "BillingInvoiceGenerationScheduleUpdater_" + customerId;
        Map detailsMap = new HashMap();
        Long schedulerClassId = new SchedulerUtil().getSchedulerClassID(schedulerName);
        // The pending bill is found through the billingId input stored on the customer's updater
        // schedule.
        Long billingId = Long.valueOf(ApiFactoryProvider.getSchedulerAPI().getScheduleSpecificInputValue(schedulerClassId, "billingId"));
        Criteria criteria = new Criteria(Column.getColumn("CustomerBillingDetails", "CUSTOMER_BILLING_ID"), billingId, QueryConstants.EQUAL);
        DataObject dataObject = SyMUtil.getPersistence().get("CustomerBillingDetails", criteria);

        if (dataObject != null && !dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("CustomerBillingDetails");
            // The delete is only staged on the DataObject here and written by the update below.
            dataObject.deleteRow(row);
            Long customerPlanId = (Long) row.get("CUSTOMER_PLAN_ID");
            // The details are read before the delete is written, so the pending bill row is still
            // in the database when this query runs.
            detailsMap = getBillDetailsUsingCustomerPlanID(customerPlanId);
            SyMUtil.getPersistence().update(dataObject);
            status = true;
        }
        // The schedule's task is removed whether or not a pending bill was found; status reports
        // only whether a bill was deleted.
        SchedulerInfo.getInstance().removeScheduleForTask(ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(schedulerName));
        detailsMap.put("status", status);
        return detailsMap;
    }

    public Properties getAssociatedComputers(Long userID,Long loginID) throws Exception {
        Hashtable<Long, Hashtable<Long, String>> associatedCustomers = new Hashtable<Long, Hashtable<Long, String>>();
        Hashtable<Long, String> planIdList = new Hashtable<Long, String>();
        Properties properties = new Properties();
        List sortColumns = new ArrayList();
        Long planID = null;
        String planName = null;

        try {
            logger.log(Level.INFO, "Start of ServicePlanManagementHandler - getAssociatedComputers...");
            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomerBillingDetails"));
            query.addSelectColumn(new Column("CustomerBillingDetails", "CUSTOMER_PLAN_ID"));
            query.addSelectColumn(new Column("CustomerBillingDetails", "CUSTOMER_BILLING_ID"));
            query.addSelectColumn(new Column("ServicePlan", "PLAN_ID"));
            query.addSelectColumn(new Column("ServicePlan", "IS_ACTIVE"));
            query.addSelectColumn(new Column("ServicePlan", "NAME"));
            query.addSelectColumn(new Column("CustomerInfo", "CUSTOMER_ID"));
            query.addSelectColumn(new Column("CustomerInfo", "CUSTOMER_NAME"));
            query.addSelectColumn(new Column("CustomerPlanMapping", "CUSTOMER_PLAN_ID"));
            query.addSelectColumn(new Column("CustomerPlanMapping", "CUSTOMER_ID"));
            query.addSelectColumn(new Column("CustomerPlanMapping", "PLAN_ID"));
            query.addJoin(new Join("CustomerBillingDetails", "CustomerPlanMapping", new String[]{"CUSTOMER_PLAN_ID"}, new String[]{"CUSTOMER_PLAN_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("CustomerPlanMapping", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("CustomerPlanMapping", "ServicePlan", new String[]{"PLAN_ID"}, new String[]{"PLAN_ID"}, Join.INNER_JOIN));
            // Collects the active plans that have open bills for the customers returned by
            // CustomerInfoUtil.getCustomers(), limited to the plan creators allowed for the login
            // user.
            Criteria criteria = new Criteria(new Column("ServicePlan", "IS_ACTIVE"), true, QueryConstants.EQUAL);
            ArrayList<Long> servicePlanUserIds = getServicePlanUserIds(userID,loginID);
            if (servicePlanUserIds != null) {
                criteria = criteria.and(new Criteria(new Column("ServicePlan", "CREATED_BY"), servicePlanUserIds.toArray(), QueryConstants.IN));
            }
            criteria = criteria.and(new Criteria(new Column("CustomerPlanMapping", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomers(), QueryConstants.IN));
            criteria = criteria.and(new Criteria(new Column("CustomerBillingDetails", "END_DATE"), -1, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            // Sorting by PLAN_ID puts each plan's rows next to each other, which the grouping loop
            // below relies on.
            SortColumn sortColumn = new SortColumn(Column.getColumn("ServicePlan", "PLAN_ID"), true);
            sortColumns.add(sortColumn);
            query.addSortColumns(sortColumns);
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Iterator dataItr = dataObject.getRows("CustomerBillingDetails");
            Row customerBillingDetailsRow;
            Row customerPlanMappingRow;
            Row customerInfoRow;
            Row servicePlanRow;
            Hashtable<Long, String> customerList = new Hashtable<Long, String>();
            while (dataItr.hasNext()) {
                customerBillingDetailsRow = (Row) dataItr.next();
                criteria = new Criteria(Column.getColumn("CustomerPlanMapping", "CUSTOMER_PLAN_ID"), customerBillingDetailsRow.get("CUSTOMER_PLAN_ID"), QueryConstants.EQUAL);
                customerPlanMappingRow = dataObject.getRow("CustomerPlanMapping", criteria);
                criteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerPlanMappingRow.get("CUSTOMER_ID"), QueryConstants.EQUAL);
                customerInfoRow = dataObject.getRow("CustomerInfo", criteria);
                criteria = new Criteria(Column.getColumn("ServicePlan", "PLAN_ID"), customerPlanMappingRow.get("PLAN_ID"), QueryConstants.EQUAL);
                servicePlanRow = dataObject.getRow("ServicePlan", criteria);

                // Rows are grouped by consecutive plan ID. For rows (plan 5, customer A), (5, B),
                // (7, C) the map becomes 5 to {A, B} and 7 to {C}. A plan's customer list is
                // stored when the next plan begins.
                if (planID == null) {
                    planID = (Long) servicePlanRow.get("PLAN_ID");
                    planName = (String) servicePlanRow.get("NAME");
                } else if (!planID.equals(servicePlanRow.get("PLAN_ID"))) {
                    associatedCustomers.put(planID, customerList);
                    planID = (Long) servicePlanRow.get("PLAN_ID");
                    planName = (String) servicePlanRow.get("NAME");
                    customerList = new Hashtable<Long, String>();
                }
                customerList.put((Long) customerInfoRow.get("CUSTOMER_ID"), (String) customerInfoRow.get("CUSTOMER_NAME"));
                planIdList.put(planID, planName);
            }
            // The last plan's list is stored after the loop; when no rows were read, planID is
            // null and nothing is added.
            if (planID != null) {
                associatedCustomers.put(planID, customerList);
            }
            properties.put("associatedCustomers", associatedCustomers);
            properties.put("planIdList", planIdList);
        } catch (Exception e) {
            logger.log(Level.WARNING, "ServicePlanManagementHandler - getAssociatedComputers : ", e);
        }
        return properties;
    }

    /*
     * For given customerIds, endBillingProcess will be performed on the open bills (END_DATE equals -1)
     * A bill that has already started is closed with the current time and its invoice is sent;
     * a bill that starts in the future is deleted along with its scheduler
     */
    public Boolean endBillingProcess(Long[] customerIdList, Long servicePlanId) throws DataAccessException {
        Boolean billEnded;
        Long startDate;
        Long customerBillingID;
        Long customerPlanID;
        Row row;
        Row customerPlanRow;
        Long customerId;
        // Selects the open bills of the listed customers, optionally narrowed to one plan.
        Criteria criteria = new Criteria(new Column("CustomerBillingDetails", "END_DATE"), -1L, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("CustomerPlanMapping", "CUSTOMER_ID"), customerIdList, QueryConstants.IN));
        if (servicePlanId != null) {
            criteria = criteria.and(new Criteria(new Column("CustomerPlanMapping", "PLAN_ID"), servicePlanId, QueryConstants.EQUAL));
        }
        logger.log(Level.INFO, "Start of ServicePlanManagementHandler - endBillingProcess...");
        SelectQuery selectQuery = new ServicePlanManagementHandler().getCustomerBillingQuery(criteria);
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        if ((dataObject != null) && !dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("CustomerBillingDetails");
            while (iterator.hasNext()) {
                row = (Row) iterator.next();
                startDate = (Long) row.get("START_DATE");
                customerPlanID = (Long) row.get("CUSTOMER_PLAN_ID");
                customerBillingID = (Long) row.get("CUSTOMER_BILLING_ID");
                customerPlanRow = dataObject.getRow("CustomerPlanMapping", new Criteria(new Column("CustomerPlanMapping", "CUSTOMER_PLAN_ID"), customerPlanID, QueryConstants.EQUAL));
                customerId = (Long) customerPlanRow.get("CUSTOMER_ID");
                // A bill that has already started is closed at the current moment rather than at a
                // day boundary, and its counts cover the start up to that moment.
                Long currentCustomerTime = System.currentTimeMillis();
                if (startDate < currentCustomerTime) {
                    String billingMailAddress = (String) customerPlanRow.get("BILLING_MAIL_ADDRESS");
                    ComputerManagedDetailsHandler cmdhandler = new ComputerManagedDetailsHandler();
                    JSONObject noOfUnitsJSON = cmdhandler.getNoOfServerAndWorkStationsConsumed(customerId, startDate, currentCustomerTime);
                    Long noOfComputersConsumed = noOfUnitsJSON.optLong("WORKSTATION_COUNT");
                    Long noOfServersConsumed = noOfUnitsJSON.optLong("SERVER_COUNT");
                    JSONObject billingDetails = new JSONObject();
                    try {
                        billingDetails.put("customerID", customerId);
                        billingDetails.put("startTime", startDate);
                        billingDetails.put("endTime", currentCustomerTime);
                    } catch (JSONException jsonExp) {
                        logger.log(Level.SEVERE, "JSONException occurred while ending billing process", jsonExp);
                    }
                    JSONObject noOfMobilesJSON = DCApiFactoryProvider.getDCModernMgmtAPI().computerListener(ComputerAction.GET_DEVICE_COUNT_FOR_BILLING, billingDetails);
                    Long noOfMobilesConsumed = noOfMobilesJSON.optLong("noOfDevices");
                    row.set("END_DATE", currentCustomerTime);
                    row.set("BILL_DATE", currentCustomerTime);
                    row.set("NO_OF_UNITS_CONSUMED", noOfComputersConsumed);
                    row.set("NO_OF_MOBILES_CONSUMED", noOfMobilesConsumed);
                    row.set("NO_OF_SERVERS_CONSUMED", noOfServersConsumed);
                    // The bill is flagged as broken off, then saved, invoiced and the customer's
                    // monthly schedule removed, in that order.
                    row.set("IS_BREAKED", true);
                    dataObject.updateRow(row);
                    SyMUtil.getPersistence().update(dataObject);
                    logger.log(Level.INFO, "ServicePlanManagementHandler - endBillingProcess - sending Invoice...");
                    new InvoiceUtil().sendInvoiceToCustomer(customerId, new Long[]{customerBillingID}, billingMailAddress);
                    SchedulerInfo.getInstance().removeScheduleForTask(ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule("BillingInvoiceGenerationSchedule_" + customerId));
                } else {
                    // A bill that has not started yet is deleted outright together with the
                    // customer's one-time updater schedule.
                    SyMUtil.getPersistence().delete(row);
                    SchedulerInfo.getInstance().removeScheduleForTask(ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule("BillingInvoiceGenerationScheduleUpdater_" + customerId));
                }
            }
        }
        // true is returned whenever no exception is thrown, including when no open bill matched.
        billEnded = true;
        return billEnded;
    }

    public void markBillStatus(Long[] billingIds, Integer paidStatus) throws DataAccessException {
        // Any status other than MARK_BILL_PAID marks the bills as unpaid.
        Boolean isPaid = paidStatus == BillingServiceConstants.MARK_BILL_PAID;
        logger.log(Level.INFO, "Start of ServicePlanManagementHandler - markBillStatus...");
        Criteria criteria = new Criteria(new Column("CustomerBillingDetails", "CUSTOMER_BILLING_ID"), billingIds, QueryConstants.IN);
        // Only closed bills change; IDs of open bills are skipped without error.
        criteria = criteria.and(new Criteria(new Column("CustomerBillingDetails", "END_DATE"), -1, QueryConstants.NOT_EQUAL));

        UpdateQuery updateQuery = new UpdateQueryImpl("CustomerBillingDetails");
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("IS_PAID", isPaid);
        SyMUtil.getPersistence().update(updateQuery);
    }

    public Long getCustomerIDofBill(Long billingID) throws DataAccessException {
        Long customerID = null;
        Criteria criteria = new Criteria(new Column("CustomerBillingDetails", "CUSTOMER_BILLING_ID"), billingID, QueryConstants.EQUAL);
        DataObject dataObject = SyMUtil.getPersistence().get(getCustomerBillingQuery(criteria));
        // Null when no bill with this ID has a mapping.
        if (dataObject != null && !dataObject.isEmpty()) {
            customerID = (Long) dataObject.getFirstValue("CustomerPlanMapping", "CUSTOMER_ID");
        }
        return customerID;
    }

    public static String getBillNoForBillIDs(List<Long> billingIDs) throws DataAccessException {
        StringJoiner billNos = new StringJoiner(",");
        Criteria criteria = new Criteria(new Column("CustomerBillingDetails", "CUSTOMER_BILLING_ID"), billingIDs.toArray(), QueryConstants.IN);
        // Only closed bills are included, so open bill IDs are left out of the comma-separated
        // result; with no match the result is an empty string.
        criteria = criteria.and(new Criteria(new Column("CustomerBillingDetails", "END_DATE"), -1, QueryConstants.NOT_EQUAL));
        DataObject dataObject = SyMUtil.getPersistence().get("CustomerBillingDetails", criteria);
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator itr = dataObject.get("CustomerBillingDetails", "BILL_NO");
            while (itr.hasNext()) {
                String billNo = itr.next().toString();
                billNos.add(billNo);
            }
        }
        return billNos.toString();
    }

    public static Long getBillNoforBillID(Long billingID) throws DataAccessException {
        Long billNo = 0L;
        Criteria criteria = new Criteria(new Column("CustomerBillingDetails", "CUSTOMER_BILLING_ID"), billingID, QueryConstants.EQUAL);
        DataObject dataObject = SyMUtil.getPersistence().get("CustomerBillingDetails", criteria);
        // Returns 0 when no row matches. Unlike getBillNoForBillIDs, open bills are included here.
        if (!dataObject.isEmpty()) {
            billNo = (Long) dataObject.getFirstValue("CustomerBillingDetails", "BILL_NO");
        }
        return billNo;
    }

    /**
     * Overwrites the plan, billing cycle and due days of one mapping; its billing mail address is
     * left unchanged.
     */
    private void updateCustomerPlanDetails(Long customerPlanMapId, Long servicePlanID, int billCycle, int dueDays) throws DataAccessException {
        UpdateQuery uq = new UpdateQueryImpl("CustomerPlanMapping");
        uq.setUpdateColumn("PLAN_ID", servicePlanID);
        uq.setUpdateColumn("BILLING_CYCLE", billCycle);
        uq.setUpdateColumn("DUE_DAYS", dueDays);
        uq.setCriteria(new Criteria(Column.getColumn("CustomerPlanMapping", "CUSTOMER_PLAN_ID"), customerPlanMapId, QueryConstants.EQUAL));
        SyMUtil.getPersistence().update(uq);
    }
}
