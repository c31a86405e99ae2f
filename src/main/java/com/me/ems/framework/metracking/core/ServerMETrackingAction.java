package com.me.ems.framework.metracking.core;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.metracking.entity.ServerMETrackingInteractionData;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * Base for server ME tracking handlers. The helpers here log any exception instead of throwing, so
 * one bad record never stops the rest of a bulk request.
 */
public abstract class ServerMETrackingAction {
    static final Logger logger = Logger.getLogger(ServerMETrackingAction.class.getName());

    public abstract Response addOrUpdateBulkMeTrackingData(List<ServerMETrackingInteractionData> interactionDataList, final User user);

    /**
     *
     * @param meTrackingDatum - record from server ME tracking request
     * @return List<ServerMETrackingInteractionData> of entities that are required to be added
     */
    public List<ServerMETrackingInteractionData> addTrackingDatumIfRequired(User user, ServerMETrackingInteractionData meTrackingDatum) {
        // List of entities that are required to be added further
        List<ServerMETrackingInteractionData> newMeTrackingDataToAdd = new ArrayList<>();

        // A null datum or paramName is caught below. The list built so far is returned, so it may
        // hold fewer entries than expected.
        try {
            String paramName = meTrackingDatum.getParamName();

            // For top nav bar module click data tracking
            if (paramName.startsWith("TOPNAVBAR.")) {
                ServerMETrackingUtil util = ServerMETrackingUtil.getInstance(user);

                // Add top nav bar module click data
                Optional<ServerMETrackingInteractionData> interactionData = util.getNewTopNavBarModuleClickDataToBeAdded(meTrackingDatum);
                // The day-keyed and first-login records are independent, so one datum can yield
                // zero, one or two new entries.
                interactionData.ifPresent(newMeTrackingDataToAdd::add);

                // Add first login top nav bar module click data
                interactionData = util.getFirstLoginTopNavBarModuleClickDataToBeAdded(meTrackingDatum);
                interactionData.ifPresent(newMeTrackingDataToAdd::add);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while adding meTrackingDatum of the user interaction data", ex);
        }

        return newMeTrackingDataToAdd;
    }

    /**
     *
     * @param meTrackingDatum - updated record from server ME tracking request
     */
    public void updateTrackingDatumIfRequired(User user, ServerMETrackingInteractionData meTrackingDatum) {
        // The datum is renamed in place. On any exception it stays unchanged and nothing is
        // thrown.
        try {
            String paramName = meTrackingDatum.getParamName();

            // For top nav bar module click data tracking
            if (paramName.startsWith("TOPNAVBAR.")) {
                ServerMETrackingUtil util = ServerMETrackingUtil.getInstance(user);

                // Update top nav bar module click data param name
                util.updateTopNavBarModuleClickData(meTrackingDatum);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while updating meTrackingDatum of the user interaction data", ex);
        }
    }

    /**
     * Updates the trial user click count directly and adds the (TRIALUSR_TRACK_COUNT) entry to the trialUsrClickDataToDel list
     */
    public void updateTrialUserClickCountForModules(ServerMETrackingInteractionData trialTrackData, List<ServerMETrackingInteractionData> trialUsrClickDataToDel) {
        try {
            String paramName = trialTrackData.getParamName();
            int meTrackCount = trialTrackData.getCount();
            if (paramName.startsWith("TRIALUSR_TRACK_COUNT")) {
                // The split is on a literal dot and needs at least three parts. For example,
                // "TRIALUSR_TRACK_COUNT.MOD.ACT" gives module "MOD" and action "ACT". Fewer parts
                // throw, which is logged.
                String[] moduleAndActionsForTracking = paramName.split("[.]");
                ApiFactoryProvider.getEvaluatorAPI().addOrIncrementClickCountForTrialUsers(moduleAndActionsForTracking[1], moduleAndActionsForTracking[2], meTrackCount);
                // The entry is queued for deletion only after the count was recorded, so a failed
                // increment keeps it.
                trialUsrClickDataToDel.add(trialTrackData);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in updateTrailUserClickCountForModules", ex);
        }
    }
}
