/*
 * Bridges the generic device-management interface to the MDM license, customer and report
 * utilities, so that callers can read and change per-customer device allocations. Allocation
 * figures come from the DeviceLimitToCustomerMapping table, and managed-device counts come from a
 * grouped query over Resource joined to ManagedDevice. The writes, the resets and the PDF
 * customization are handed straight to the MDM helpers. The logger is shared by both lookups,
 * which log a failure and then rethrow it.
 */
package com.me.galderel.integration.mdm;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.lowagie.text.Document;
import com.me.dc.integration.mdm.MDMDeviceManagementUtil;
import com.me.mdm.server.customer.MDMCustomerLicenseUtil;
import com.me.mdm.server.license.MDMLicenseImplMSP;
import com.me.mdm.server.reports.MDMPDFCustomizationUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MDMDeviceManagementUtilImpl implements MDMDeviceManagementUtil {
    
    Logger logger = Logger.getLogger("CustomerLogger");
    
    /**
     * A null Optional is treated like an empty one. With an ID present, the total leaves that
     * customer's own allocation out; otherwise the overall allocated-or-managed total is returned.
     */
    @Override
    public int getTotalAllocatedDeviceCount(Optional<Long> customerID) {
        MDMLicenseImplMSP mdmLicenseImplMSP = new MDMLicenseImplMSP();
        if(customerID != null && customerID.isPresent()) {
            return mdmLicenseImplMSP.getTotalDevicesAllocatedExcludingCustomer(customerID.get());
        }
        return mdmLicenseImplMSP.getTotalDeviceAllocatedOrManaged();
    }
    
    @Override
    public Map getAllocatedDeviceCount(Optional<Long> customerID) throws DataAccessException  {
        Object customer;
        int deviceAllotted;
        DataObject dataObject;
        Map<Long, Integer> deviceAllottedForCustomer = new HashMap<>();
        try {
            // The criteria stays null when no customer ID is given, so no customer filter is added
            // to the fetch.
            Criteria customerCriteria = null;
            if (customerID != null && customerID.isPresent()) {
                customerCriteria = new Criteria(Column.getColumn("DeviceLimitToCustomerMapping", "CUSTOMER_ID"), customerID.get(), 0);
            }
            dataObject = DataAccess.get("DeviceLimitToCustomerMapping", customerCriteria);
            if (!dataObject.isEmpty()) {
                Iterator rows = dataObject.getRows("DeviceLimitToCustomerMapping");
                while(rows.hasNext()){
                    Row row = (Row)rows.next();
                    // Values are parsed through toString, so the column's stored type does not
                    // matter. If two rows share a customer ID, the later row replaces the earlier
                    // one in the map. With no rows, an empty map is returned.
                    customer = Long.parseLong(row.get("CUSTOMER_ID").toString());
                    deviceAllotted = Integer.parseInt(row.get("NO_OF_DEVICES").toString());
                    deviceAllottedForCustomer.put((Long)customer, deviceAllotted);
                }

            }
            return deviceAllottedForCustomer;
        }
        catch(DataAccessException ex){
            logger.log(Level.SEVERE, "Exception occurred while getting the computer allotted count", ex);
            throw ex;
	}
    }
    
    @Override
    public Map<Long, Integer> getManagedItemCount(Long customerID, Criteria criteria) throws QueryConstructionException, SQLException {		
        Map<Long, Integer> managedItemCustomerMapping = new HashMap<>();
        // Counts span all customers, so the per-customer filter is lifted for this query
        String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
        // The previous value is saved first so that the finally block can restore it. This leaves
        // the thread's filter state as it was, even when the query throws.
        CustomerInfoThreadLocal.setSkipCustomerFilter(Boolean.TRUE.toString());
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        Join resourceJoin = new Join("Resource", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
        Criteria statusCriteria = new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), 2, 0);
        // Without a customer ID, the grouping yields one entry per customer that has devices
        // matching the status criteria.
        if (customerID != null) {
            statusCriteria = statusCriteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
        }
        Column column1 = Column.getColumn("Resource", "CUSTOMER_ID");
        Column colCount = column1.count();
        query.addJoin(resourceJoin);
        query.setGroupByClause(new GroupByClause(Collections.singletonList(column1)));
        query.addSelectColumn(column1);
        query.addSelectColumn(colCount);
        // The caller's criteria is ANDed onto the status criteria, so both must hold for a device
        // to be counted.
        query.setCriteria(statusCriteria.and(criteria));
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try (Connection connection = relationalAPI.getConnection();
                DataSet dataset = relationalAPI.executeQuery(query, connection)) {
            while (dataset.next()) {
                // The result columns follow the select order, with column 1 as the customer ID and
                // column 2 as its device count, which is why they are cast to Long and Integer.
                managedItemCustomerMapping.put((Long) dataset.getValue(1), (Integer) dataset.getValue(2));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving managed computer count for customer: " + customerID, ex);
	    throw ex;
        } finally {
            CustomerInfoThreadLocal.setSkipCustomerFilter(skipCustomerFilter);
        }
        return managedItemCustomerMapping;
    }

    @Override
    public String deviceLimitColumnName() {
        // This is the same column that getAllocatedDeviceCount reads as each customer's allotted
        // device count.
        return "NO_OF_DEVICES";
    }

    @Override
    public void addorUpdateDeviceAllocation(Long customerID, int numDevices) {
        MDMCustomerLicenseUtil.addorUpdateDeviceAllocation(customerID, numDevices);
    }

    @Override
    public void addDeviceDetailsOnPdf(Document doc, String reportId, HttpServletRequest request)throws Exception {
         // A new customization helper is created on each call, and it receives the caller's
         // document, report ID and request unchanged.
         new MDMPDFCustomizationUtil().customizeMDMReport(doc, reportId, request);
    }
    
    /**
     * Unlike the other public methods, this one does not override the interface; it hands the
     * reset of all customers' allocations to the customer license utility.
     */
    public void resetDeviceAllocation(){
        MDMCustomerLicenseUtil.resetDeviceAllocationForCustomers();
    }
    
}
