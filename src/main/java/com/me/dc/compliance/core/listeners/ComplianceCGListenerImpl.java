/*
 * Keeps compliance policies in step with the custom groups they are deployed to. On deletion, if
 * the event carries both member and technician lists, it looks up the policy collection tied to
 * the group and dissociates that policy from the group. On modification, it looks up the
 * collection and, if there is one, adds any newly added resources as targets and marks them "Yet
 * To Scan". It then refreshes the collection metadata, the target version and the customer's
 * master metadata, in that order. Group addition does nothing, and failures are logged rather than
 * rethrown.
 */
package com.me.dc.compliance.core.listeners;

import com.adventnet.sym.server.config.TargetBasedConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.filter.TargetsUpdateUtilNew;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.compliance.api.v1.service.ComplianceAssociationService;
import com.me.dc.compliance.core.utils.ComplianceUtil;
import com.me.dc.server.uem.UEMDeviceHandler;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupListener;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ComplianceCGListenerImpl implements CustomGroupListener {

    Logger logger = Logger.getLogger(ComplianceCGListenerImpl.class.getName());
    /**
     * One association service instance is created per listener and reused for every deletion
     * event.
     */
    ComplianceAssociationService complianceAssociationService = new ComplianceAssociationService();

    @Override
    public void customGroupAdded(CustomGroupEvent cgEvent) {
    }

    @Override
    public void customGroupDeleted(CustomGroupEvent cgEvent) {

        // Both lists must be present, or the deletion is ignored entirely.
        if (cgEvent.cgProperties.get("GroupMemberLongList") != null && cgEvent.cgProperties.get("TechnicianLongList") != null) {
            Long[] technicianIds = (Long[]) cgEvent.cgProperties.get("TechnicianLongList");
            Long[] removedResources = (Long[]) cgEvent.cgProperties.get("GroupMemberLongList");
            UEMDeviceHandler.getDeviceIdFromResouceId(removedResources);
            // This lookup runs outside the try block, so any exception it throws reaches the
            // caller rather than the warning log below.
            Long collectionId = (Long) ComplianceUtil.getPoliciesCGDetails(cgEvent.customGroupID).get("COLLECTION_ID");
            try {
                // A null or non-positive collection id means there is no policy to dissociate, so
                // nothing is done.
                if (collectionId != null && collectionId > 0) {
                    // Values are passed as strings, so a collection id of 1234 becomes "1234".
                    Map<String, Object> cfgProps = new HashMap<>();
                    cfgProps.put("collectionId", String.valueOf(collectionId));
                    cfgProps.put("customGroup", String.valueOf(cgEvent.customGroupID));
                    // A freshly constructed DCUser is passed as the acting user.
                    complianceAssociationService.dissociatePolicyGrp(cgEvent.customerID, cfgProps, new DCUser());
                }
            } catch (DCAPIException ex) {
                // Only DCAPIException is caught here; runtime exceptions from dissociation
                // propagate to the caller.
                logger.log(Level.WARNING, "ComplianceCGListenerImpl: Exception occurred while post processing custom Group deletion....", ex);
            }
        }
    }

    @Override
    public void customGroupModified(CustomGroupEvent cgEvent) {
        try {
            // The whole modification path is inside one try, so any failure, including a missing
            // group, ends at the warning log.
            Long collectionId = (Long) ComplianceUtil.getPoliciesCGDetails(cgEvent.customGroupID).get("COLLECTION_ID");
            logger.log(Level.INFO, "-------------------------- ComplianceCGListenerImpl: In Modifying Published Group on Modifying CG -------------------------------");
            logger.log(Level.INFO, "Modifying Collection Id : "+collectionId);
            logger.log(Level.INFO, "GroupId  : "+cgEvent.customGroupID);

            // Unlike deletion, only null is checked here, so a zero or negative id still goes
            // through the updates.
            if (collectionId != null) {
                HashMap groupProp = CustomGroupUtil.getResourceProperties(cgEvent.customGroupID);
                // The customer is read from the group's stored resource properties, not from the
                // event.
                Long customerID = (Long) groupProp.get("CUSTOMER_ID");
                Properties cgProperties = cgEvent.cgProperties;
                // A missing flag is treated the same as false.
                Boolean newResourceAdded = (Boolean) cgEvent.cgProperties.get("newResourceAdded");
                if (newResourceAdded != null && (boolean)newResourceAdded) {
                    List<Long> addedResources = new ArrayList<>();
                    // When the flag is true, the event must carry the added resource ids as a
                    // JSONArray; getLong converts each entry to a Long.
                    JSONArray jsonArray = (JSONArray)cgEvent.cgProperties.get("newlyAddedResources");
                    for(int index=0;index < jsonArray.length();index++){
                        addedResources.add(jsonArray.getLong(index));
                    }
                    // Targets are added before the per-resource scan status rows are written.
                    TargetsUpdateUtilNew.addTargetsToCollection(collectionId,addedResources);
                    for(Long resourceid : addedResources) {
                        ComplianceUtil.getInstance().updateClientScanStatus(collectionId, resourceid, -1, 303, "Yet To Scan", null);
                    }  
                }
                // These three steps run on every modification that has a collection, even when no
                // resources were added. Master metadata is regenerated last so that it reflects
                // the updated collection metadata and target version.
                TargetBasedConfigHandler configHandler = TargetBasedConfigHandler.getInstance();
                configHandler.updateCollectionMetaDataDuringCGModify(collectionId, customerID,cgProperties);
                configHandler.updateTargetVersion(collectionId, Boolean.FALSE, Boolean.FALSE);
                DCMetaDataUtil.getInstance().generateMasterMetaData(customerID);
            }
        } catch (Exception e) {
             logger.log(Level.WARNING, "ComplianceCGListenerImpl: Exception occoured in changing CollectionVersion onmodification of custom Group....", e);
        }
    }

}
