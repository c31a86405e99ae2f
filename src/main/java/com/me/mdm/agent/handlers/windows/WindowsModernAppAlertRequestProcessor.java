/*
 * Records the result of a hosted app install reported by a Windows device. The app identifier is
 * taken from the alert's source path, and two database queries resolve the collection, app group
 * and app ID assigned to that device. The collection status and the app installation details are
 * then marked as success when the alert data is 0, or as failure for any other value. All errors
 * are logged and swallowed.
 */
package com.me.mdm.agent.handlers.windows;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.apps.AppInstallationStatusHandler;
import com.adventnet.sym.server.mdm.config.MDMCollectionStatusUpdate;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WindowsModernAppAlertRequestProcessor implements ProcessAlertResponse {
    private Logger logger = Logger.getLogger("MDMLogger");
    
    @Override
    public void handleAlert(WindowsSyncMLAlert windowsSyncMLAlert) {
        try {                
                logger.log(Level.INFO, "Processing Modern App Installation Alert");
                String alertMeta = windowsSyncMLAlert.getAlertItemMeta();
                // The alert data must parse as an integer; non-numeric or null data throws here
                // and reaches the outer catch, so nothing is updated.
                Integer alertValue =   Integer.valueOf(windowsSyncMLAlert.getAlertItemData());
                String alertItemSource = windowsSyncMLAlert.getAlertItemSource();
                // Repeats the dispatcher's meta check, so this handler does nothing if it is
                // called directly with a different alert.
                if (alertMeta.equalsIgnoreCase("Reversed-Domain-Name:com.microsoft.mdm.EnterpriseHostedAppInstall.result")) {
                    // The device's resource ID limits both queries below to collections assigned
                    // to this device.
                    Long resourceID = ManagedDeviceHandler.getInstance().getResourceIDFromUDID(windowsSyncMLAlert.getDeviceUDID());
                    List<String> splittedLocUri = Arrays.asList(alertItemSource.split("/"));
                    int splittedLocUriLen = splittedLocUri.size();
                    // Only sources whose last path segment is HostedInstall are processed, and the
                    // segment before it is the app identifier; for example, a source ending in
                    // .../MyApp_1.0/HostedInstall yields the identifier MyApp_1.0.
                    if(splittedLocUri.get(splittedLocUriLen-1).equalsIgnoreCase("HostedInstall")){
                        String identifier = splittedLocUri.get(splittedLocUriLen-2);
                        try {                           
                            // First query: joins app groups to their collections and to the
                            // collection-to-resource table to find which collection delivered the
                            // app group with this identifier to this device.
                            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppGroupToCollection"));
                            selectQuery.addSelectColumn(Column.getColumn("AppGroupToCollection", "COLLECTION_ID"));
                            selectQuery.addSelectColumn(Column.getColumn("AppGroupToCollection", "APP_GROUP_ID"));
                            selectQuery.addJoin(new Join("AppGroupToCollection", "MdAppGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
                            selectQuery.addJoin(new Join("AppGroupToCollection", "CollnToResources", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
                            selectQuery.setCriteria(new Criteria(Column.getColumn("MdAppGroupDetails", "IDENTIFIER"), identifier, QueryConstants.EQUAL ).and(new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), resourceID,QueryConstants.EQUAL )));

                            DataObject collectionIdDO = DataAccess.get(selectQuery);
                            // Only the first matching row is used, so if several collections
                            // deliver the same app group to the device, the others are not
                            // updated.
                            Row row = collectionIdDO.getFirstRow("AppGroupToCollection");
                            Long collectionID = (Long) row.get("COLLECTION_ID");
                            Long appGroupID = (Long) row.get("APP_GROUP_ID");
                            
                            // Second query: finds the app ID inside that app group, limited to the
                            // same device, collection and identifier so that it matches the app
                            // actually delivered.
                            SelectQuery appSelect = new SelectQueryImpl(Table.getTable("MdAppToGroupRel"));
                            appSelect.addSelectColumn(Column.getColumn("MdAppToGroupRel", "APP_ID"));
                            appSelect.addSelectColumn(Column.getColumn("MdAppToGroupRel", "APP_GROUP_ID"));
                            appSelect.addJoin(new Join("MdAppToGroupRel", "MdAppGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
                            appSelect.addJoin(new Join("MdAppToGroupRel", "MdAppDetails", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
                            appSelect.addJoin(new Join("MdAppDetails", "MdAppToCollection", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
                            appSelect.addJoin(new Join("MdAppToCollection", "CollnToResources", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
                            appSelect.setCriteria(new Criteria(Column.getColumn("MdAppToGroupRel", "APP_GROUP_ID"), appGroupID, QueryConstants.EQUAL ).and(new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), resourceID,QueryConstants.EQUAL )).and(new Criteria(Column.getColumn("MdAppToCollection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("MdAppGroupDetails", "IDENTIFIER"), identifier, QueryConstants.EQUAL)));

                            DataObject DO = DataAccess.get(appSelect);
                            Row row1 = DO.getFirstRow("MdAppToGroupRel");
                            Long appID = (Long) row1.get("APP_ID");
                            String remarks = null;
                            
                            AppInstallationStatusHandler handler = new AppInstallationStatusHandler();
                            // A value of 0 means the install succeeded; every other value,
                            // including negative codes, is treated as a failure.
                            if (alertValue == 0) {
                                logger.log(Level.INFO, "Windows App Installation Completed for the App " + identifier);
                                remarks = "dc.db.mdm.collection.Successfully_installed_the_app";
                                // The collection status and the per-app installation details are
                                // updated in the same branch with matching remarks, so both
                                // records of the install agree.
                                MDMCollectionStatusUpdate.updateMdmConfigStatus(resourceID, collectionID.toString(), 6, remarks);                                   
                                handler.updateAppInstallationDetailsFromDevice(resourceID, appGroupID,appID,2,remarks, 0);  
                            } else {
                                logger.log(Level.INFO, "Windows App installation has Failed for the App " + identifier + " With Status Code " + alertValue );
                                remarks = "dc.db.mdm.apps.status.Failed";
                                MDMCollectionStatusUpdate.updateMdmConfigStatus(resourceID, collectionID.toString(), 7, remarks);
                                handler.updateAppInstallationDetailsFromDevice(resourceID, appGroupID,appID,7,remarks, 0);   
                            }
                            
                        } catch (Exception e) {
                            // Failures in the lookups or updates are logged here and never
                            // propagate, leaving the statuses unchanged for this alert.
                            logger.log(Level.INFO, "Exception Occurred While trying to process alert for Modern Apps\n",e);
                        }
                    }
                }
        } catch (Exception e) {    
            logger.log(Level.INFO, "Exception Occurred While Processing Alert for Modern Apps in Windows",e);    
        }
    }
    
}
