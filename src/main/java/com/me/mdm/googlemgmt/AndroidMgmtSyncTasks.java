/*
 * Pulls devices enrolled through Android Management into the local inventory one page at a time,
 * then queues a policy sync for the customer's managed devices. Progress across runs is kept in
 * the customer parameter LAST_ENROLLED_TIME: only devices enrolled after that time are examined,
 * and after the pass the parameter is raised to the latest enrollment time seen. For an active
 * device that is not yet managed, the code builds an enrollment message, assigns a policy if the
 * message shows no failure, and processes the message. The policy sync is queued whether or not
 * the enrollment sync threw.
 */
package com.me.mdm.googlemgmt;

import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.google.api.services.androidmanagement.v1.model.Device;
import com.google.api.services.androidmanagement.v1.model.ListDevicesResponse;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.googlemgmt.Model.AdditionalDataModel;
import com.me.mdm.googlemgmt.Model.GoogleMgmtRequestModel;
import com.me.mdm.googlemgmt.Model.PagingRequest;
import com.me.mdm.googlemgmt.Utils.AMAPIEnrollmentUtil;
import com.me.mdm.googlemgmt.Utils.DeviceUtil;
import com.me.mdm.googlemgmt.core.AndroidMgmtRequestFieldsProvider;
import com.me.mdm.googlemgmt.core.Inventory.AndroidMgmtDetailsMapper;
import com.me.mdm.googlemgmt.handlers.androidmgmt.MessageProcessor;
import com.me.mdm.googlemgmt.queue.QueueHandler;
import com.me.mdm.googlemgmt.queue.model.BaseQueueData;
import com.me.mdm.server.apps.businessstore.MDBusinessStoreUtil;
import com.me.mdm.server.enrollment.api.model.BusinessStoreSyncStatus;
import com.me.mdm.server.profiles.googlemgmt.GoogleMgmtPolicyManager;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AndroidMgmtSyncTasks {

    public static AndroidMgmtSyncTasks syncTasks = null;
    /**
     * The shared instance is created lazily on the first call and reused after that.
     */
    public static AndroidMgmtSyncTasks getInstance() {
        if (syncTasks == null) {
            syncTasks = new AndroidMgmtSyncTasks();
        }
        return syncTasks;
    }

    private static final Logger logger = Logger.getLogger("MDMGoogleMgmtLogger");

    /**
     * Runs the whole enrollment sync for one customer and business store, and builds a single
     * request processor whose API client serves every page.
     */
    public void enrollmentSync(GoogleMgmtRequestModel googleMgmtRequestModel, Long businessStoreID) throws Exception {
        String pageToken = null;
        MDBusinessStoreUtil bsUtil = new MDBusinessStoreUtil();
        AndroidMgmtRequestProcessor requestProcessor = new AndroidMgmtRequestProcessor(googleMgmtRequestModel.getCustomerID());

        try {
            AMAPIEnrollmentUtil amapiEnrollmentUtil = new AMAPIEnrollmentUtil();
            // If the parameter is absent, Long.valueOf(null) throws NumberFormatException, which
            // lands in the catch block below, and that block logs that the parameter is
            // unavailable.
            Long lastEnrolledDeviceTime = Long.valueOf(CustomerParamsHandler.getInstance().getParameterValue("LAST_ENROLLED_TIME", googleMgmtRequestModel.getCustomerID()));
            // A sync status for the store is recorded before any page is fetched.
            bsUtil.addOrUpdateBSSyncStatus(new BusinessStoreSyncStatus(businessStoreID, 1, null, -1, 2));

            // The running maximum starts at the stored cutoff, so if no newer device is found the
            // same value is written back.
            Long maxEnrolledTime = lastEnrolledDeviceTime;
            do {
                // A new paging request is built for each page, carrying the previous page's token;
                // the first request has a null token and starts from the beginning.
                PagingRequest pagingRequest = new PagingRequest();
                pagingRequest.setPageSize(PagingRequest.DEFAULT_PAGE_SIZE);
                pagingRequest.setPageToken(pageToken);
                pagingRequest.setFields(AndroidMgmtRequestFieldsProvider.getEnrollmentRequestFields());
                googleMgmtRequestModel.setPagingRequest(pagingRequest);
                ListDevicesResponse syncData = requestProcessor.listDevices(googleMgmtRequestModel, businessStoreID).getAndroidMgmtDevices();

                // A null next-page token ends the do-while loop after this page.
                pageToken = syncData.getNextPageToken() != null ? syncData.getNextPageToken() : null;

                // A page with no device list is skipped, but the loop still goes on if there is a
                // next-page token.
                if(null != syncData.getDevices())   {
                    // Only the first device's enrollment token data is parsed, so the whole page
                    // is accepted or rejected on that one customer ID.
                    AdditionalDataModel additionalDataModel = amapiEnrollmentUtil.parseJSONString(syncData.getDevices().get(0).getEnrollmentTokenData(), AdditionalDataModel.class);
                    // On a mismatch, the break leaves the paging loop, and LAST_ENROLLED_TIME is
                    // still updated with the maximum reached so far.
                    if (googleMgmtRequestModel.getCustomerID().equals(additionalDataModel.getCustomerID())) {
                        MessageProcessor msgProcessor = new MessageProcessor();
                        // Reset on every page; it counts devices newer than the cutoff that were
                        // passed over because they are not ACTIVE or are already managed.
                        Long enrolledDevicesCount = 0L;
                        for (int i = 0; i < syncData.getDevices().size(); i++) {
                            Device device = syncData.getDevices().get(i);
                            // The state is compared to ACTIVE ignoring case, and a null state
                            // counts as not enrolled.
                            boolean isDeviceEnrolled = device.getState() != null && device.getState().equalsIgnoreCase("ACTIVE");
                            Long currentDeviceEnrolledTime = DeviceUtil.getInstance().convertZuluToMillis(device.getEnrollmentTime());
                            // The comparison is strict. With a stored cutoff of 1000, a device
                            // enrolled at 1000 is skipped and one enrolled at 1001 is processed,
                            // so the device that set the cutoff is not processed again on the next
                            // run.
                            if (lastEnrolledDeviceTime < currentDeviceEnrolledTime) {
                                if (maxEnrolledTime <= currentDeviceEnrolledTime) {
                                    maxEnrolledTime = currentDeviceEnrolledTime;
                                }
                                String deviceID = DeviceUtil.getInstance().getDeviceID(device.getName());
                                boolean isDeviceManaged = ManagedDeviceHandler.getInstance().isManagedDevice(deviceID, googleMgmtRequestModel.getCustomerID());

                                if (isDeviceEnrolled && !isDeviceManaged) {
                                    DeviceRequest deviceRequest = AndroidMgmtDetailsMapper.getInstance().buildEnrollmentMessage(googleMgmtRequestModel.getGoogleMgmtType(), googleMgmtRequestModel.getCustomerID(), device);
                                    // Assign the policy only when the enrollment message has no failure
                                    if (!deviceRequest.deviceRequestData.toString().contains("EnrollmentFailure")) {
                                        GoogleMgmtPolicyManager.getInstance().assignPolicyToDevice(googleMgmtRequestModel.getCustomerID(), device, requestProcessor);
                                    }
                                    // The enrollment message is processed even when it reports a
                                    // failure; only the policy assignment is skipped.
                                    msgProcessor.processRequest(deviceRequest);
                                } else {
                                    enrolledDevicesCount += 1;
                                }
                            }
                        }
                        logger.log(Level.INFO, "AndroidMgmtSyncTasks: Enrolled devices count : {0}", enrolledDevicesCount);
                    }
                    else {
                        logger.log(Level.INFO, "enrollmentSync() : Customer ID mismatch during enrollment sync. ");
                        break;
                    }
                }
            }
            while (pageToken != null);
            // This line is reached only if the loop finishes or breaks; an exception skips it, so
            // the next run scans again from the old cutoff.
            CustomerParamsHandler.getInstance().addOrUpdateParameter("LAST_ENROLLED_TIME", String.valueOf(maxEnrolledTime), googleMgmtRequestModel.getCustomerID());
        } catch (Exception exception) {
            logger.log(Level.INFO, "AndroidMgmtSyncTasks() - Exception occurred while performing enrollment sync for AM API devices. ", exception);
            String lastEnrolledTime = CustomerParamsHandler.getInstance().getParameterValue("LAST_ENROLLED_TIME", googleMgmtRequestModel.getCustomerID());
            if(lastEnrolledTime == null) {
                logger.log(Level.INFO, "AndroidMgmtSyncTasks() - Customer param LAST_ENROLLED_TIME is not available ");
            }
        }
        // Called after the try/catch, so the policy sync is queued even when the enrollment sync
        // failed.
        initiatePolicySyncTask(googleMgmtRequestModel.getCustomerID());
    }

    private void initiatePolicySyncTask(Long customerId){
        logger.log(Level.INFO, "AndroidMgmtSyncTasks() - Enrollment sync completed. Initiating Policy sync for customer {0}", customerId);
        // The resource IDs of the customer's managed devices are gathered here, and all of them
        // travel in one queue item named PolicySyncTask.
        List<Long> resIds = ManagedDeviceHandler.getInstance().getManagedDevicesForAgent( null, 9, 2, customerId);

        BaseQueueData queueData = new BaseQueueData();
        queueData.setCustomerID(customerId);
        queueData.setCommandName("PolicySyncTask");
        queueData.setResourceIds(resIds);
        new QueueHandler().postDataToQueue(queueData);
    }
}
