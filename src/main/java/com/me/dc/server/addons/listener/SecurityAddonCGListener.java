/*
 * Keeps the security add-on's managed resources in step with custom group changes. For groups the
 * add-on applies to, deletion removes the add-on from the group and from its resources.
 * Modification adds newly added members and removes members listed as removed; for membership
 * types 5, 6 and 7, added members are first deduplicated and capped at the remaining license
 * count. Group creation is ignored, and every exception is logged at INFO and not rethrown.
 */
package com.me.dc.server.addons.listener;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.me.dc.server.addons.SecurityAddonHandler;
import com.me.dc.server.addons.listener.handler.SecurityAddonListenerHandler;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class SecurityAddonCGListener implements CustomGroupListener {
    private static Logger logger = Logger.getLogger("SecurityAddonLogger");
    @Override
    public void customGroupAdded(CustomGroupEvent customGroupEvent) {

    }

    /**
     * fetchResourcesForCG runs only after removeAddonForResource has returned, since it is
     * evaluated as an argument of the following call.
     */
    @Override
    public void customGroupDeleted(CustomGroupEvent customGroupEvent) {
        SecurityAddonHandler addonHandler = new SecurityAddonHandler();
        try {
            logger.log(Level.INFO, "Entered customGroupDeleted in SecurityAddonCGListener");
            if (addonHandler.isEntityApplicableForAddon(customGroupEvent.customGroupID)) {
                addonHandler.removeAddonForResource(customGroupEvent.customGroupID);
                addonHandler.removeMultipleSecurityManagedResource(addonHandler.fetchResourcesForCG(customGroupEvent.customGroupID), customGroupEvent.customerID);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while updating SECURITYMANAGEDENTITY based on CG Deletion", e);
        }
    }

    @Override
    public void customGroupModified(CustomGroupEvent customGroupEvent) {
        // A null cgProperties throws once a flag is read, and the catch logs it before any change
        // is made.
        Properties cgProperties = customGroupEvent.cgProperties;
        SecurityAddonHandler addonHandler = new SecurityAddonHandler();
        try {
            logger.log(Level.INFO, "Entered customGroupModified in SecurityAddonCGListener");
            if (addonHandler.isEntityApplicableForAddon(customGroupEvent.customGroupID)) {
                // Both branches can run for one event; each checks its Boolean flag for null
                // first, so a missing flag skips that branch.
                if ((cgProperties.get("newResourceAdded") != null && (Boolean) cgProperties.get("newResourceAdded"))) {
                    Long[] resIds = (Long[]) cgProperties.get("newlyAddedResourcesLongList");
                    logger.log(Level.INFO, "newlyAddedResourcesLongList - " + Arrays.toString(resIds));
                    List<Integer> activeDirectoryCgTypes = Arrays.asList(new Integer[]{5, 6, 7});
                    Integer cgMembershipType = (Integer) DBUtil.getValueFromDB("CustomGroup", "RESOURCE_ID", customGroupEvent.customGroupID, "MEMBERSHIP_TYPE");
                    List<Long> resourceIds = Arrays.asList(resIds);
                    if (activeDirectoryCgTypes.contains(cgMembershipType)) {
                        //dropping duplicate resources and keeping only as many as the remaining license count allows.
                        resourceIds = resourceIds.stream().distinct().collect(Collectors.toList());
                        // Remaining seats are the licensed count minus installed computers and
                        // managed servers: 10 - (6 + 1) = 3, so of 5 distinct IDs only the first 3
                        // are kept. A negative result makes subList throw, and the catch then
                        // skips everything after it.
                        int reminingLicenseCount = addonHandler.getLicensedResourceCountForAddon() - (addonHandler.getAddOnInstalledComputersCount() + addonHandler.getManagedServersCount());
                        if (reminingLicenseCount < resourceIds.size()) {
                            resourceIds = resourceIds.subList(0, reminingLicenseCount);
                        }
                    }
                    // Resources from other membership types go in as given, without deduplication
                    // or the license cap, and each module handler then receives the same list.
                    if (!resourceIds.isEmpty()) {
                        addonHandler.addMultipleSecurityManagedResources(resourceIds);
                        for (AddOnsApplicationHandler addOnsApplicationHandler : SecurityAddonListenerHandler.getInstance().getModuleSpecificApplicationHandlerList()) {
                            addOnsApplicationHandler.addAddonForResources(resourceIds);
                        }
                    }
                }
                if ((cgProperties.get("resourcesRemoved") != null && (Boolean) cgProperties.get("resourcesRemoved"))) {
                    // The customer ID used for removal comes from CustomerInfoUtil, not from the
                    // event.
                    Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                    Long[] resIds = (Long[]) cgProperties.get("removedResourcesLongList");
                    logger.log(Level.INFO, "newlyAddedResourcesLongList - " + Arrays.toString(resIds));
                    List<Long> removedResourceIds = Arrays.asList(resIds);
                    List<Long> applicableResIds = new ArrayList<>();
                    // Only IDs for which isEntityApplicableForAddon returns false are passed on
                    // for removal.
                    for (Long resId : resIds) {
                        if (!addonHandler.isEntityApplicableForAddon(resId)) {
                            applicableResIds.add(resId);
                        }
                    }
                    addonHandler.removeAddonForResources(applicableResIds, customerId);
                }
                // Regenerated on every modification of an applicable group, even when neither flag
                // is set.
                addonHandler.generateAddonsResourceMeta();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while updating SECURITYMANAGEDRESOURCE based on CG Modification", e);
        }

    }

}
