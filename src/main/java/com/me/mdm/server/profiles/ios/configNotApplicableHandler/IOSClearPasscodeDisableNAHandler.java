/*
 * Finds the devices that cannot take a passcode policy because of their privacy settings, and
 * records a failure status for them. The collection qualifies only when its passcode policy
 * (config 172) has RESTRICT_PASSCODE set. A device is then excluded when the privacy settings tied
 * to its customer and enrollment ownership have DISABLE_CLEAR_PASSCODE equal to 2.
 * getNotApplicableDeviceList checks the collection and delegates the device matching to
 * filterResourceListByPrivacySettings. setNotApplicableStatus records status 7 with a privacy
 * remark. All errors are logged, and a failed lookup reports no devices.
 */
package com.me.mdm.server.profiles.ios.configNotApplicableHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.config.MDMCollectionStatusUpdate;
import com.adventnet.sym.server.mdm.config.MDMConfigQuery;
import com.adventnet.sym.server.mdm.config.MDMConfigQueryUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.profiles.MDMConfigNotApplicable;
import com.me.mdm.server.profiles.MDMConfigNotApplicableListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IOSClearPasscodeDisableNAHandler implements MDMConfigNotApplicableListener
{
    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    
    @Override
    public List<Long> getNotApplicableDeviceList(MDMConfigNotApplicable configNotApplicable)
    {
        List<Long> notApplicableResources = new ArrayList<Long>();
        try 
        {
            // These two criteria are ANDed, so a PasscodePolicy row comes back only for this
            // collection when passcode restriction is true.
            Criteria collectionCrit = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"),
                    configNotApplicable.collectionId, QueryConstants.EQUAL);
            Criteria restrictPasscode = new Criteria(Column.getColumn("PasscodePolicy", "RESTRICT_PASSCODE"),
                    true, QueryConstants.EQUAL);
            List<Integer> configList = new ArrayList<Integer>();
            configList.add(172);
            MDMConfigQuery configQueryObject = new MDMConfigQuery(configList, collectionCrit.and(restrictPasscode));
            DataObject DO2 = MDMConfigQueryUtil.getConfigDataObject(configQueryObject);
            Row passcodeRow = DO2.getRow("PasscodePolicy");
            Long customerId = configNotApplicable.customerId;
            // With no matching policy or a null customer, filtering is skipped and the empty list
            // is returned.
            if (passcodeRow != null && customerId != null)
            {
                HashMap<String, Object> filterColumnMap = new HashMap<>();
                // Each key names a MDMPrivacySettings column and each value is matched by
                // equality.
                filterColumnMap.put("DISABLE_CLEAR_PASSCODE",2);
                notApplicableResources =filterResourceListByPrivacySettings(customerId, configNotApplicable.resourceList, filterColumnMap);
                LOGGER.log(Level.INFO, "IOSClearPasscodeDisableNAHandler : Clear passcode privacy disabled for resources : {0}", new Object[]{notApplicableResources});
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "IOSClearPasscodeDisableNAHandler : Exception in filtering NA devices ", e);
        }
        return notApplicableResources;
    }

    
    @Override
    public void setNotApplicableStatus(List resourceIDList, Long collnId)
    {
        try
        {
            String remarks = "mdm.profile.ios.clear_passcode_failed.privacy";
            // Every resource passed in gets the same status and remark, and there is no empty-list
            // check.
            MDMCollectionStatusUpdate.updateStatusForCollntoRes(resourceIDList, collnId, 7, remarks);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "IOSClearPasscodeDisableNAHandler: Exception in updating status:", ex);
        }
    }
    
    
    /**
     * Returns the ids from resourceList whose privacy settings match every column/value pair in
     * filterColumnValues; a null map leaves only the joins and the id filter. If the query or row
     * reading throws, it returns the ids gathered before the failure.
     */
    public List<Long> filterResourceListByPrivacySettings(Long customerId, List<Long> resourceList, HashMap<String, Object> filterColumnValues)
    {
        List<Long> filteredResourceList = new ArrayList<>();
        try
        {
            // The column-to-column criterion links each device's enrollment ownership to the
            // privacy mapping for that ownership, and cCustomer restricts that mapping to one
            // customer.
            Criteria cOwnedBy = new Criteria(Column.getColumn("DeviceEnrollmentRequest", "OWNED_BY"), Column.getColumn("MDPrivacyToOwnedBy", "OWNED_BY"), QueryConstants.EQUAL);
            Criteria cCustomer = new Criteria(new Column("MDPrivacyToOwnedBy", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);

            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("ManagedDevice"));

            sQuery.addJoin(new Join("ManagedDevice", "EnrollmentRequestToDevice", new String[] {"RESOURCE_ID"}, new String[] {"MANAGED_DEVICE_ID"}, Join.INNER_JOIN));
            sQuery.addJoin(new Join("EnrollmentRequestToDevice", "DeviceEnrollmentRequest", new String[] {"ENROLLMENT_REQUEST_ID"}, new String[] {"ENROLLMENT_REQUEST_ID"}, Join.INNER_JOIN));
      
            // Being an inner join, this drops any device that has no privacy mapping for this
            // customer and ownership.
            sQuery.addJoin(new Join("DeviceEnrollmentRequest", "MDPrivacyToOwnedBy", cCustomer.and(cOwnedBy), Join.INNER_JOIN));            
            // The join is a left join, but equality criteria on MDMPrivacySettings in the WHERE
            // clause still drop devices with no settings row whenever the map is non-empty.
            sQuery.addJoin(new Join("MDPrivacyToOwnedBy", "MDMPrivacySettings", new String[] {"PRIVACY_SETTINGS_ID"}, new String[] {"PRIVACY_SETTINGS_ID"}, Join.LEFT_JOIN));  
           

            Criteria cResource = new Criteria(new Column("ManagedDevice", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN);

            if (filterColumnValues != null)
            {
                Set<String> columns = filterColumnValues.keySet();

                for (String column : columns)
                {
                    // For example, {DISABLE_CLEAR_PASSCODE: 2} keeps only devices whose settings
                    // have that column equal to 2.
                    Criteria privacyCrit = new Criteria(Column.getColumn("MDMPrivacySettings", column), filterColumnValues.get(column), QueryConstants.EQUAL);
                    cResource = cResource.and(privacyCrit);
                }
            }
            sQuery.setCriteria(cResource);

            sQuery.addSelectColumn(new Column("ManagedDevice", "RESOURCE_ID"));
       
            DataObject DO = MDMUtil.getPersistence().get(sQuery);
            // Only ManagedDevice.RESOURCE_ID is selected, so the ids are read from the
            // ManagedDevice rows.
            Iterator itr = DO.getRows("ManagedDevice");
 
            while (itr.hasNext())
            {
                Row row = (Row) itr.next();
                Long resourceId = (Long) row.get("RESOURCE_ID");
                filteredResourceList.add(resourceId);

            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in getPrivacySettingsForMdDevices", e);
        }
        return filteredResourceList;
    }
}
