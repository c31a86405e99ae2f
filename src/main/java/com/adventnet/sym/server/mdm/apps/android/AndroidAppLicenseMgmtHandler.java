package com.adventnet.sym.server.mdm.apps.android;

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
import com.me.mdm.googlemgmt.queue.QueueHandler;
import com.me.mdm.googlemgmt.queue.model.AppDetails;
import com.me.mdm.googlemgmt.queue.model.AppQueueData;
import com.me.mdm.server.apps.android.afw.task.AFWRetryTask;
import com.me.mdm.server.apps.businessstore.MDBusinessStoreUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * App distribution to the customer's Android devices through the Google management queue
 * (QueueHandler, handled by AppMgmtRequestHandler), and the retries the queue's processor
 * (PlayEMMQueueProcessor) hands on: a store app whose removal from a profile-owner device is
 * still in progress (CollnToResources STATUS 3, remark dc.db.mdm.apps.status.uninstall) is
 * posted for removal again, and an app whose automatic (silent) installation still waits on a
 * device (STATUS 12, remark dc.db.mdm.apps.status.automatic_install) is posted for install
 * again. Each app collection is posted on its own, for the devices it waits on.
 * GoogleMgmtFactoryProvider hands it out for the devices of the product's own agent, and its
 * Google-managed subclass for those devices.
 */
public class AndroidAppLicenseMgmtHandler {

    protected Logger logger = Logger.getLogger("MDMGoogleMgmtLogger");

    private static final int ANDROID = 2;
    private static final int IN_PROGRESS = 3;
    private static final String UNINSTALL_REMARK = "dc.db.mdm.apps.status.uninstall";
    private static final int AUTOMATIC_INSTALL = 12;
    private static final String AUTOMATIC_INSTALL_REMARK = "dc.db.mdm.apps.status.automatic_install";

    /**
     * The app removal retry AFWRetryTask queued (CUSTOMER_ID, BUSINESSSTORE_ID): the removals in
     * progress on the customer's profile-owner devices are posted again, and the business store's
     * pending-retry mark is cleared so that a later refusal can schedule a new retry.
     */
    public void handleUninstallAppRetryRequest(JSONObject queueData) throws Exception {
        Long customerId = queueData.getLong("CUSTOMER_ID");
        AFWRetryTask retryTask = new AFWRetryTask();
        Map<Long, List<Long>> pending = getWaitingDevicesByCollection(customerId, IN_PROGRESS, UNINSTALL_REMARK);
        for (Map.Entry<Long, List<Long>> entry : pending.entrySet()) {
            List<Long> resourceIds = new ArrayList<Long>();
            for (Long resourceId : entry.getValue()) {
                if (retryTask.isDeviceApplicableForUninstallRetry(resourceId, entry.getKey())) {
                    resourceIds.add(resourceId);
                }
            }
            if (!resourceIds.isEmpty()) {
                postAppCommand("RemoveApplication", customerId, entry.getKey(), resourceIds, null);
            }
        }
        if (queueData.has("BUSINESSSTORE_ID")) {
            MDBusinessStoreUtil.addOrUpdateBusinessStoreParam(AFWRetryTask.RetryCommands.REMOVE_APPLICATION_RETRY_PO, "", queueData.getLong("BUSINESSSTORE_ID"));
        }
        logger.log(Level.INFO, "App removal retry of customer {0}: collections {1}", new Object[]{customerId, pending.keySet()});
    }

    /**
     * The redistribution of the apps whose automatic (silent) installation waits on the
     * customer's (CUSTOMER_ID) Android devices: each is posted for silent install again.
     */
    public void redistributeAppsPendingSilentInstallation(JSONObject queueData) throws Exception {
        Long customerId = queueData.getLong("CUSTOMER_ID");
        Map<Long, List<Long>> pending = getWaitingDevicesByCollection(customerId, AUTOMATIC_INSTALL, AUTOMATIC_INSTALL_REMARK);
        for (Map.Entry<Long, List<Long>> entry : pending.entrySet()) {
            postAppCommand("InstallApplication", customerId, entry.getKey(), entry.getValue(), Boolean.TRUE);
        }
        logger.log(Level.INFO, "Pending silent installs of customer {0} redistributed: collections {1}", new Object[]{customerId, pending.keySet()});
    }

    /**
     * Applies the app update policy of the apps (package ids) to the devices' device policy. The
     * devices of the product's own agent keep theirs in Google's Play EMM service, which this
     * server does not reach for it: nothing is sent, and it is logged.
     */
    public void invokeDevicePolicyAppUpdate(Collection<Long> resourceIds, Collection<Long> appIds, Long customerId) throws Exception {
        logger.log(Level.INFO, "Device policy app update of packages {0} for agent-managed devices {1} of customer {2} not sent: Google's Play EMM service is outside this server",
                new Object[]{appIds, resourceIds, customerId});
    }

    /** The customer's Android devices with the collection status and remark, by app collection. */
    private Map<Long, List<Long>> getWaitingDevicesByCollection(Long customerId, int status, String remark) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CollnToResources"));
        query.addJoin(new Join("CollnToResources", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CollnToResources", "MdAppToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CollnToResources", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("CollnToResources", "RESOURCE_ID"));
        query.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), ANDROID, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("CollnToResources", "STATUS"), status, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("CollnToResources", "REMARKS"), remark, QueryConstants.EQUAL)));
        DataObject dataObject = DataAccess.get(query);
        Map<Long, List<Long>> byCollection = new TreeMap<Long, List<Long>>();
        for (Iterator<Row> rows = dataObject.getRows("CollnToResources"); rows.hasNext(); ) {
            Row row = rows.next();
            Long collectionId = (Long) row.get("COLLECTION_ID");
            List<Long> resourceIds = byCollection.get(collectionId);
            if (resourceIds == null) {
                resourceIds = new ArrayList<Long>();
                byCollection.put(collectionId, resourceIds);
            }
            resourceIds.add((Long) row.get("RESOURCE_ID"));
        }
        return byCollection;
    }

    /** Posts the app command of the collection's app (MdAppToCollection, MdAppDetails) for the devices. */
    private void postAppCommand(String commandName, Long customerId, Long collectionId, List<Long> resourceIds, Boolean isSilentInstall) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdAppToCollection"));
        query.addJoin(new Join("MdAppToCollection", "MdAppDetails", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("MdAppToCollection", "*"));
        query.addSelectColumn(Column.getColumn("MdAppDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn("MdAppToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get(query);
        Row appRow = dataObject.getFirstRow("MdAppDetails");
        if (appRow == null || appRow.get("IDENTIFIER") == null) {
            logger.log(Level.WARNING, "No app identifier for collection {0}; {1} not posted", new Object[]{collectionId, commandName});
            return;
        }
        AppDetails appDetails = new AppDetails();
        appDetails.setCollectionId(collectionId);
        appDetails.setAppId((Long) appRow.get("APP_ID"));
        appDetails.setIdentifier((String) appRow.get("IDENTIFIER"));
        List<AppDetails> appDetailsList = new ArrayList<AppDetails>();
        appDetailsList.add(appDetails);
        Map<Long, String> identifierMap = new TreeMap<Long, String>();
        identifierMap.put(collectionId, appDetails.getIdentifier());
        List<Long> collectionIds = new ArrayList<Long>();
        collectionIds.add(collectionId);

        AppQueueData appQueueData = new AppQueueData();
        appQueueData.setCommandName(commandName);
        appQueueData.setCustomerID(customerId);
        appQueueData.setResourceIds(resourceIds);
        appQueueData.setCollectionIds(collectionIds);
        appQueueData.setAppDetails(appDetailsList);
        appQueueData.setIdentifierMap(identifierMap);
        if (isSilentInstall != null) {
            appQueueData.setSilentInstall(isSilentInstall);
        }
        new QueueHandler().postDataToQueue(appQueueData);
    }
}
