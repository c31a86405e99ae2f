/*
 * Starts and reports business store enrollment syncs for AM API devices. initiateSync checks the
 * customer's AFW and Google DPC settings and, when the interval feature is on, whether a sync is
 * currently allowed for this store; only then does initiateEnrollmentSync post an
 * "AMAPIEnrollmentSync" command to the queue. MDBusinessStoreUtil stores the sync status, which
 * getSyncStatus reads back.
 */
package com.me.mdm.server.apps.businessstore.service;

import com.me.dmj.core.BaseAPIModel;
import com.me.mdm.googlemgmt.queue.QueueHandler;
import com.me.mdm.googlemgmt.queue.model.BaseQueueData;
import com.me.mdm.server.apps.android.afw.GoogleAPINetworkManager;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;
import com.me.mdm.server.apps.businessstore.BusinessStoreSyncConstants;
import com.me.mdm.server.apps.businessstore.MDBusinessStoreUtil;
import com.me.mdm.server.enrollment.EnrollmentSettingsHandler;
import com.me.mdm.server.enrollment.api.model.BusinessStoreSyncStatus;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class BusinessStoreSyncService {

    private static final Logger logger = Logger.getLogger("MDMGoogleMgmtLogger");

    /**
     * Returns 202 both when the sync is queued and when the settings check stops it, and returns
     * 204 only when the interval check blocks it.
     */
    public Response initiateSync(BaseAPIModel baseAPIModel, Long businessStoreID, Integer syncType) throws Exception {
        boolean isAFWConfigured = GoogleForWorkSettings.isAFWSettingsConfigured(baseAPIModel.getCustomerId());
        boolean isGoogleDPCEnabled = EnrollmentSettingsHandler.getInstance().isGoogleDPCTypeEnabled(baseAPIModel.getCustomerId());
        // Only sync type 1 for a customer with AFW configured and Google DPC enabled goes on; for
        // example, type 1 with DPC disabled gets 202 with nothing queued, and a null syncType
        // throws on unboxing.
        if (!(syncType.intValue() == 1 && isAFWConfigured && isGoogleDPCEnabled)) {
            logger.log(Level.INFO, "BusinessStoreSyncService - Enrollment sync for AM API devices is not allowed. AFW Configured : {0}, Google DPC Enabled: {1}", new Object[]{isAFWConfigured, isGoogleDPCEnabled});
            return Response.status(Response.Status.ACCEPTED).build();
        }

        // Within the sync interval: record the skipped sync and answer without queuing
        if (GoogleAPINetworkManager.isGoogleEnrollmentSyncIntervalEnabled() && !new MDBusinessStoreUtil().ifSyncAllowed(businessStoreID, syncType, BusinessStoreSyncConstants.BS_AMAPI_DEVICES_SYNC_DURATION)) {
            // The status is saved before returning so that getSyncStatus shows the skipped
            // attempt.
            new MDBusinessStoreUtil().addOrUpdateBSSyncStatus(new BusinessStoreSyncStatus(businessStoreID, syncType, null, Integer.valueOf(-1), Integer.valueOf(9), Long.valueOf(0L)));
            logger.log(Level.INFO, "Enrollment sync for AM API devices is not allowed due to 15 mins sync interval");
            return Response.status(Response.Status.NO_CONTENT).build();
        }

        initiateEnrollmentSync(baseAPIModel, businessStoreID, syncType);

        return Response.status(Response.Status.ACCEPTED).build();
    }

    /**
     * The queued data holds the customer, the store ID and the command name but not syncType.
     */
    private void initiateEnrollmentSync(BaseAPIModel baseAPIModel, Long businessStoreID, Integer syncType) {
        BaseQueueData queueData = new BaseQueueData();
        queueData.setCustomerID(baseAPIModel.getCustomerId());
        queueData.setBusinessStoreID(businessStoreID);
        queueData.setCommandName("AMAPIEnrollmentSync");
        new QueueHandler().postDataToQueue(queueData);
    }

    /**
     * If the lookup throws, the exception is logged and the empty default-constructed status is
     * returned instead.
     */
    public BusinessStoreSyncStatus getSyncStatus(Long businessStoreID, Integer syncType) {
        BusinessStoreSyncStatus bsSyncStatus = new BusinessStoreSyncStatus();
        try {
            bsSyncStatus = new MDBusinessStoreUtil().getBSSyncStatus(businessStoreID, syncType);
        } catch (Exception exception) {
            logger.log(Level.INFO, "BusinessStoreSyncService - Exception occurred while getting sync status", exception);
        }
        return bsSyncStatus;
    }

}
