/*
 * Runs after provisioning to register each customer as a tenant and find which ones already have a
 * framework agent metadata file. getCustomerList reads all CUSTOMER_ID values from CustomerInfo.
 * postProvisioningService adds or updates tenant details for each customer to get its tenant id.
 * It checks that tenant's client data directory for the metadata file and collects the matching
 * customers. That list is then saved as "me-fw-agent" customer meta and customer metadata is
 * regenerated for it.
 */
package com.me.dc.integration.mefw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.manageengine.meagent.exception.MEAgentException;
import com.manageengine.service.MEDynamicDBHandler;
import com.manageengine.service.MeAgentServerConstants;
import com.manageengine.util.MeAgentFrameworkInterface;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MeAgentFrameworkImpl implements MeAgentFrameworkInterface {

    public void preProvisioningService() {

    }

    @Override
    public void postProvisioningService() {
        try {
            List<Long> customerIdList = getCustomerList();
            DCMetaDataUtil metadataUtil  =DCMetaDataUtil.getInstance();
            List<Long> updateCustomerList = new ArrayList<Long>();
            // An empty list, which getCustomerList also returns after a query failure, skips both
            // metadata calls.
            if (customerIdList != null && customerIdList.size() > 0) {
                for(Object customerID : customerIdList) {
                    // Each element goes through its string form back to a primitive long before
                    // the tenant call.
                    long customerId = Long.parseLong(customerID+"");
                    Long meTenantId = MEDynamicDBHandler.getInstance().addOrUpdateTenantDetails(customerId);
                    if(ApiFactory.getFileAccessAPI().isFileExists(MeAgentServerConstants.getFullClientDataDirByTargetId(meTenantId) + File.separator +MeAgentServerConstants.meFwAgentMetaFile)){
                        updateCustomerList.add(customerId);
                    }
                }
                // Runs even when no customer had the file, passing an empty list to both metadata
                // calls.
                metadataUtil.addOrUpdateCustomerMeta("me-fw-agent", updateCustomerList);
                metadataUtil.generateCustomerMetaData(updateCustomerList);
            }
        } catch (SyMException | MEAgentException exp) {
            // A SyMException or MEAgentException from any one customer ends the loop, so no
            // metadata is written for any customer.
            Logger.getLogger("SecurityAddonLogger").log(Level.SEVERE, "Error occurred during getCustomerList :: Exception is :: ", exp);
        }

    }

    private List<Long> getCustomerList()  {
        List<Long> customerList = new ArrayList<Long>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomerInfo"));
            selectQuery.addSelectColumn(Column.getColumn("CustomerInfo", "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            // A null or empty result leaves the list empty instead of failing.
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator addonStatusRowIterator = dataObject.getRows("CustomerInfo");
                customerList = DBUtil.getColumnValuesAsList(addonStatusRowIterator, "CUSTOMER_ID");
            }
        } catch (Exception exp) {
            // Only the exception message is logged, and the caller receives whatever list was
            // built so far, normally empty.
            Logger.getLogger("SecurityAddonLogger").log(Level.SEVERE, "Error occurred during getCustomerList :: Exception is :: "+exp.getMessage());
        }
        return customerList;
    }




}
