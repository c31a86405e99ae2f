/*
 * Supplies two probe-side jobs. Static methods build a JSON summary of the last patch database
 * sync from patch report details and system parameters, and queue it as a POST to the summary
 * server's patchDBSyncStatus endpoint. An instance method reconciles one customer's
 * NetworkInstalledApplications rows with the distinct PRODUCTID values found in
 * ResourceToMSSoftware for that customer's resources. It reads both sides, deletes stored products
 * no longer installed and inserts newly installed ones. Most errors are logged or printed and
 * swallowed where they occur, so callers get partial or empty results instead of exceptions.
 */
package com.me.uems.patch_mgmt.summaryserver.probe.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.ems.summaryserver.common.probeadministration.ProbeDetailsAPI;
import com.me.ems.summaryserver.factory.ProbeMgmtFactoryProvider;
import com.me.ems.summaryserver.probe.pushtosummary.PushToSummaryInitializer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProbePatchCoreUtil {

    /**
     * Used for sync-status and reconciliation errors; pushToSummaryLogger below only records the
     * hand-off to the summary queue.
     */
    private static Logger logger = Logger.getLogger("ProbeSyncLogger");
    private static Logger pushToSummaryLogger = Logger.getLogger("probeActionsLogger");

    /**
     * Builds the target URL, the content-type and accept headers and the status body, then hands
     * them to addToSummaryQueue with method POST and a null last argument instead of sending the
     * request here. Although it declares throws Exception, the body catches every Exception and
     * only prints it.
     */
    public static void postDBSyncStatusToSS() throws Exception {
        String dbSyncStatus_MimeType = "application/dbSyncStatus.v1+json";
        try {
            String url = postingServerUrl();
            Map<String, Object> headersMap = new HashMap<>();
            headersMap.put("content-type", dbSyncStatus_MimeType);
            headersMap.put("accept", "*/*");
            JSONObject dbSyncDetails = getUpdateDBStatusDetails();
            
            PushToSummaryInitializer pushToSummaryInitializer = ProbeMgmtFactoryProvider.getPushToSummaryInitializer();
            pushToSummaryLogger.log(Level.INFO,"addToSummaryQueue in pushToSummaryInitializer from postDBSyncStatusToSSviaQueue method !");
            pushToSummaryInitializer.addToSummaryQueue(url,"POST", headersMap, dbSyncDetails,null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The path is appended with no separator, so the base URL returned by ProbeDetailsAPI must end
     * with a slash: a base of X/ gives X/dcapi/probes/patchDBSyncStatus.
     */
    public static String postingServerUrl() {
        String postUrl = "";
        ProbeDetailsAPI probeDetailsAPI = ProbeMgmtFactoryProvider.getProbeDetailsAPI();
        String summaryServerUrl = probeDetailsAPI.getSummaryServerBaseURL();
        postUrl = summaryServerUrl + "dcapi/probes/patchDBSyncStatus";
        return postUrl;
    }

    /**
     * All puts share one try block, so if a step throws, the keys already put stay and the later
     * ones are absent. For example, a failure converting LATEST_DB_UPDATED_TIME with the user's
     * time format leaves an empty object.
     */
    public static JSONObject getUpdateDBStatusDetails() {
        JSONObject dbSyncStatus = new JSONObject();
        try {
            Properties patchReportDetails = PatchUtil.getInstance().getPatchReportDetails();
            dbSyncStatus.put("lastSuccessfulSyncTime", DateTimeUtil.dateInLong((String) patchReportDetails.get("LATEST_DB_UPDATED_TIME"), ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeFormat()));
            // Status is 1 only when LAST_UPDATE_STATUS equals Success ignoring case; any other
            // value or a missing entry gives 2, and then remarks carries the
            // LAST_DOWNLOAD_FAILED_CRS_URL crawler parameter.
            dbSyncStatus.put("lastUpdatedStatus", "Success".equalsIgnoreCase((String) patchReportDetails.get("LAST_UPDATE_STATUS")) ? 1 : 2);
            dbSyncStatus.put("remarks", "Success".equalsIgnoreCase((String) patchReportDetails.get("LAST_UPDATE_STATUS")) ? "" : DBCrawlerSyncUtil.getStaticCrawlerParam("LAST_DOWNLOAD_FAILED_CRS_URL"));
            String lastSyncInitiatedTime = SyMUtil.getSyMParameter("recent_db_sync_start_time");
            // An absent start-time parameter is sent as -1; a non-numeric one makes parseLong
            // throw, which is caught below and leaves the key out.
            dbSyncStatus.put("lastSyncInitiatedTime", lastSyncInitiatedTime != null ? Long.parseLong(lastSyncInitiatedTime) : -1l);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error when getting db update status", e);
        }
        return dbSyncStatus;
    }

    /**
     * Brings NetworkInstalledApplications in line with the products installed on the customer's resources.
     *
     * @param customerId
     */
    public void updateNetworkInstalledApplications(Long customerId) {
        // Set differences decide the changes. For example, installed {1,2,3} and stored {2,3,4}
        // insert {1}, delete {4}, and leave 2 and 3 untouched. The installed reader returns null
        // on error and the update is skipped; the stored reader returns an empty list on error.
        try {
            // A null list means the read failed, so returning here keeps the stored rows instead
            // of deleting them all as though nothing were installed.
            List<Integer> installedProductList = getInstalledProductList(customerId);
            if (installedProductList == null) {
                return;
            }
            Set<Integer> installedProductSet = new HashSet<>(installedProductList);
            Set<Integer> productSetFromDB = new HashSet<>(getProductListFromNetworkInstalledApps(customerId));
            Set<Integer> itemsTobeInserted = new HashSet<>(installedProductSet);
            Set<Integer> itemsTobeDeleted = new HashSet<>(productSetFromDB);

            itemsTobeInserted.removeAll(productSetFromDB);
            itemsTobeDeleted.removeAll(installedProductSet);

            // These size checks keep the delete and insert helpers from running with an empty set,
            // so neither builds an empty IN list or an empty add.
            if (itemsTobeDeleted.size() > 0) {
                deleteRowsFromNWInstalledApps(itemsTobeDeleted, customerId);
            }
            if (itemsTobeInserted.size() > 0) {
                insertRowsForNWInstaleldApps(itemsTobeInserted, customerId);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while updating ProductList to NetworkInstalledApps", e);
        }
    }

    /**
     * Removes the given products for this customer only, through one IN criterion ANDed with
     * CUSTOMER_ID; the caller passes only non-empty sets.
     */
    private void deleteRowsFromNWInstalledApps(Set set, Long customerID) {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("NetworkInstalledApplications");
            Criteria criteria = new Criteria(new Column("NetworkInstalledApplications", "PRODUCTID"), set.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(new Column("NetworkInstalledApplications", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            deleteQuery.setCriteria(criteria);
            SyMUtil.getPersistence().delete(deleteQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while deleting ProductList From NetworkInstalledApps", e);
        }
    }

    /**
     * Every inserted row gets the same DB_UPDATED_TIME, and all rows go to persistence in a single
     * add after the loop, so a non-Integer element fails the cast before anything is written.
     */
    private void insertRowsForNWInstaleldApps(Set set, Long customerID) {
        try {
            Long currentTime = System.currentTimeMillis();
            DataObject dataObject = new WritableDataObject();
            for (Object productId : set) {
                Row row = new Row("NetworkInstalledApplications");
                row.set("PRODUCTID", (Integer) productId);
                row.set("CUSTOMER_ID", customerID);
                row.set("DB_UPDATED_TIME", currentTime);
                dataObject.addRow(row);
            }
            SyMUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while adding ProductList into NetworkInstalledApps", e);
        }
    }

    /**
     * Selects every column of the customer's rows but keeps only PRODUCTID; a failed query and a
     * customer with no rows both yield an empty list.
     */
    private List<Integer> getProductListFromNetworkInstalledApps(Long customerId) {

        List<Integer> productListFromNWInstalledApps = new ArrayList<>();

        try {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("NetworkInstalledApplications"));
            Column productIdColumn = new Column("NetworkInstalledApplications", "*");
            Column customerIdColumn = new Column("NetworkInstalledApplications", "CUSTOMER_ID");
            selectQuery.addSelectColumn(productIdColumn);
            selectQuery.setCriteria(new Criteria(customerIdColumn, customerId, QueryConstants.EQUAL));

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            Iterator iterator = dataObject.getRows("NetworkInstalledApplications");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                productListFromNWInstalledApps.add((Integer) row.get("PRODUCTID"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while getting ProductList From NetworkInstalledApps", e);
        }
        return productListFromNWInstalledApps;
    }

    /**
     * Joins ResourceToMSSoftware to Resource to filter by customer, and groups by PRODUCTID so
     * each product appears once. It reads that product from the first result column over a
     * connection it opens and closes itself. Returns an empty list when nothing matches and null
     * on any failure, which the caller treats as a reason to skip the update.
     */
    private List<Integer> getInstalledProductList(Long customerId) {
        List<Integer> installedProductList = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceToMSSoftware"));
            Join resourceJoin = new Join("ResourceToMSSoftware", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(resourceJoin);

            Column productIdColumn = new Column("ResourceToMSSoftware", "PRODUCTID");
            Column customerIdColumn = new Column("Resource", "CUSTOMER_ID");
            selectQuery.addSelectColumn(productIdColumn);
            selectQuery.setCriteria(new Criteria(customerIdColumn, customerId, QueryConstants.EQUAL));
            List grpList = new ArrayList();
            grpList.add(productIdColumn);
            GroupByClause groupBy = new GroupByClause(grpList);
            selectQuery.setGroupByClause(groupBy);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            Connection conn = null;
            DataSet ds = null;
            try {
                conn = relationalAPI.getConnection();
                ds = relationalAPI.executeQuery(selectQuery, conn);
                logger.log(Level.FINE, "getProdList:  values query string: {0}", RelationalAPI.getInstance().getSelectSQL(selectQuery));
                while (ds.next()) {
                    Integer prodId = (Integer) ds.getValue(1);

                    installedProductList.add(prodId);
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, " Exception while getting InstalledProductList", ex);
                installedProductList = null;
            } finally {
                // The result set and the connection are closed in separate try blocks, so a
                // failure closing one does not stop the other from closing.
                try {
                    if (ds != null) {
                        ds.close();
                    }
                } catch (SQLException ex) {
                    logger.log(Level.SEVERE, "SQLException while getting InstalledProductList", ex);
                }
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException ex) {
                    logger.log(Level.SEVERE, "SQLException while getting InstalledProductList", ex);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while getting Installed ProductList ", e);
            installedProductList = null;
        }
        return installedProductList;
    }

}
