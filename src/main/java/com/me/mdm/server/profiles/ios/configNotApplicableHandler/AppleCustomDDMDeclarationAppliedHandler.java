package com.me.mdm.server.profiles.ios.configNotApplicableHandler;

import com.adventnet.sym.server.mdm.config.MDMCollectionStatusUpdate;
import com.me.mdm.server.ios.declarativeMgmt.DeclarativeManagementHandler;
import com.me.mdm.server.profiles.MDMCollectionNotApplicableListener;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports every resource as not applicable for a custom DDM profile, then pushes the declaration
 * sync to the devices that support it.
 */
public class AppleCustomDDMDeclarationAppliedHandler implements MDMCollectionNotApplicableListener {
    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    @Override
    public List<Long> getNotApplicableDeviceList(List resourceList, Long collnId, List configIds, long customerId) {
        LOGGER.log(Level.INFO,"inside AppleCustomDDMDeclarationAppliedHandler...");
        List naList = new ArrayList();
        try {
            LOGGER.log(Level.INFO, "ResourceList : {0}, CollnId : {1}, ConfigIds : {2}, customerId : {3}", new Object[] {resourceList, collnId, configIds, customerId});
            // Either all resources or none are returned. If the lookup throws, the empty list
            // means every device is treated as applicable.
            boolean isDDMCustomProfile = new DeclarativeManagementHandler().isDDMCustomConfigProfileFromCollnId(collnId);
            if(isDDMCustomProfile) {
                naList.addAll(resourceList);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in AppleCustomDDMDeclarationAppliedHandler.getNotApplicableDeviceList()..", e);
        }
        return naList;
    }

    /**
     * Handles the collection status for devices where the configuration profile is not applicable
     * And if some of the resources are supported custom DDM resource, then they are send to MDM 
     * as declaration command
     * @param resourceIDList
     * @param collnId
     */
    @Override
    public void setNotApplicableStatus(List resourceIDList, Long collnId) {
        try {
            if(!resourceIDList.isEmpty()) {
                // Only these resources get the sync command. The rest are reported as not
                // supported below.
                ArrayList<Long> applicableDDMResList = new DeclarativeManagementHandler().getApplicableDDMResourceList(resourceIDList);
                
                //Send MDM Declarative command
                if(!applicableDDMResList.isEmpty()) {
                    new DeclarativeManagementHandler().pushAppleSyncDeclarativeManagementCommand(applicableDDMResList,"SyncCustomDeclarativeManagement");
                    // This marks the whole list first. The later update re-marks the non-DDM
                    // resources, so it must stay after this one.
                    MDMCollectionStatusUpdate.updateStatusForCollntoRes(resourceIDList, collnId, 6, "dc.db.mdm.collection.Successfully_applied_policy");
                }
                
                //Update status for other devices where the DDM profile is not applicable outside of DDM Applied handler.
                List cloneResourceIDList = new ArrayList(resourceIDList);
                // The list is copied so that removeAll leaves the caller's list untouched.
                cloneResourceIDList.removeAll(applicableDDMResList);
                if(!cloneResourceIDList.isEmpty()) {
                    MDMCollectionStatusUpdate.updateStatusForCollntoRes(cloneResourceIDList, collnId, 8, "dc.mdm.devicemgmt.not_supported_profile_platform");
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in setting the collection Status", e);
        }
    }
}
