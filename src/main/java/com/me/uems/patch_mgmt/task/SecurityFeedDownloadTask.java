/*
 * Refreshes the locally stored security feeds from a downloaded JSON file. It first records the
 * newest UPDATED_TIME already stored. It then takes a download event either from the task
 * properties or by requesting "security-feeds" with an If-Modified-Since header. On a successful
 * download it checks the file path, parses the feeds, replaces both feed tables, and caches a
 * sorted feed list for each product. The saved modified time advances only after the inserts
 * succeed; outside SAS an email alert is attempted whatever the refresh outcome.
 */
package com.me.uems.patch_mgmt.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.crawler.util.DBSyncDMSDownloadUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.SecurityFeedsNotificationUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.dms.DMSDownloadEvent;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SecurityFeedDownloadTask implements SchedulerExecutionInterface {

    private Logger logger = Logger.getLogger(SecurityFeedDownloadTask.class.getName());

    @Override
    public void executeTask(Properties properties) {
        try {
            logger.log(Level.INFO, "SecurityFeedDownloadTask started");

            final Properties header = new Properties();
            // This parameter is written at the end of a successful refresh; when it is null (for
            // example on the first run) no conditional header is sent and the full file is
            // requested.
            final String lastModifiedTime = DBCrawlerSyncUtil.getStaticCrawlerParam("feed_last_modified_time");
            if (lastModifiedTime != null) {
                header.put("If-Modified-Since", lastModifiedTime);
            }

            // Update the last updated timestamp before updating the table
            final SelectQuery securityFeedQuery = new SelectQueryImpl(Table.getTable("SecurityFeed"));

            securityFeedQuery.addSelectColumn(Column.getColumn("SecurityFeed", "FEED_ID"));
            securityFeedQuery.addSelectColumn(Column.getColumn("SecurityFeed", "PRODUCT"));
            securityFeedQuery.addSelectColumn(Column.getColumn("SecurityFeed", "UPDATED_TIME"));

            final ArrayList sortColumns = new ArrayList();
            // Passing false sorts descending, so the first row holds the largest UPDATED_TIME;
            // stored rows with 100, 300 and 200 give 300.
            final SortColumn sortColumn = new SortColumn(Column.getColumn("SecurityFeed", "UPDATED_TIME"), false);
            sortColumns.add(sortColumn);
            securityFeedQuery.addSortColumns(sortColumns);

            final DataObject securityFeedDO = SyMUtil.getPersistence().get(securityFeedQuery);


            // This runs before the tables are cleared, so the parameter reflects the feed set from
            // before this refresh; an empty table leaves it unchanged.
            if (securityFeedDO != null && !securityFeedDO.isEmpty()) {
                final Row maxTimeRow = securityFeedDO.getFirstRow("SecurityFeed");
                final Long maxTime = (Long) maxTimeRow.get("UPDATED_TIME");
                DBCrawlerSyncUtil.updateStaticCrawlerParam("sec_feed_last_updated_time", maxTime.toString());
                logger.log(Level.INFO, "sec_feed_last_updated_time is set to the value: {0}", maxTime.toString());
            }


            DMSDownloadEvent dmsDownloadEvent = null;
            DownloadStatus ds = null;

            // A caller can pass a finished download event under "downloadEvent" to skip the
            // network download; if no event is obtained, ds stays null and only the email step
            // below runs.
            dmsDownloadEvent = (DMSDownloadEvent) properties.get("downloadEvent");
            if (dmsDownloadEvent != null) {
                ds = dmsDownloadEvent.getDownloadStatus();
            } else {
                dmsDownloadEvent = DBSyncDMSDownloadUtil.getInstance().downloadFile("security-feeds", header);
                if (dmsDownloadEvent != null) {
                ds = dmsDownloadEvent.getDownloadStatus();
                }

            }

            // Status 0 is treated as success; status 10010 falls through both branches and is not
            // logged.
            if (ds != null && 0 == ds.getStatus()) {
                String storeFilePath = dmsDownloadEvent.getDestinationLocation();
                String baseFolder = ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "User-Conf");
                // Both paths are canonicalised before comparison, so a destination resolving
                // outside conf/User-Conf throws into the outer catch before any table is touched.
                if (!EPMPatchUtil.validateServerCanonicalPath(ApiFactory.getFileAccessAPI().getCanonicalPath(storeFilePath), baseFolder)) {
                    throw new Exception("Filepath is outside of the target dir: " + storeFilePath);
                }
                // Captured here but persisted only at the end, once the new rows are added.
                String newModifiedTime = ds.getLastModifiedTime();

                DataObject securityFeedParamsDo = SyMUtil.getPersistence().constructDataObject();
                DataObject oldTableDO = DataAccess.constructDataObject();

                JSONParser parser = new JSONParser();
                JSONObject feedsJson;
                try (FileReader feedReader = new FileReader(storeFilePath)) {
                    feedsJson = (JSONObject) parser.parse(feedReader);
                }
                // Parsing finishes before the deletes, but each feed's fields are read only after
                // them, so a feed missing a key throws after both tables are cleared and before
                // any insert.
                JSONArray feedsArray = (JSONArray) feedsJson.get("feeds");

                // Each successful run replaces both tables entirely rather than merging with
                // existing rows.
                DeleteQuery deleteQuery = new DeleteQueryImpl("SecurityFeed");
                SyMUtil.getPersistence().delete(deleteQuery);

                DeleteQuery deleteOldQuery = new DeleteQueryImpl("SecurityFeeds");
                SyMUtil.getPersistence().delete(deleteOldQuery);

                Iterator iterator = feedsArray.iterator();
                // The product caches are filled from the same array before the table rows are
                // built; SAS fills three product lists, other setups only the configured product
                // code.
                if(CustomerInfoUtil.getInstance().isSAS()) {
                    syncProductSpecificSecurityFeeds("DCODEE",feedsArray);
                    syncProductSpecificSecurityFeeds("DCODMSP",feedsArray);
                    syncProductSpecificSecurityFeeds("PMPODEE",feedsArray);

                }else{
                    String product = ProductUrlLoader.getInstance().getValue("productcode");
                    syncProductSpecificSecurityFeeds(product,feedsArray);
                }

                // The iterator created above is still at its start, because the cache sync streams
                // the array independently.
                while (iterator.hasNext()) {
                    JSONObject jsonFeed = (JSONObject) iterator.next();

                    JSONArray productType = (JSONArray) jsonFeed.get("productType");
                    long id = Long.parseLong(jsonFeed.get("id").toString());
                    String description = jsonFeed.get("description").toString();
                    String link = jsonFeed.get("link").toString();
                    String severity = jsonFeed.get("severity").toString();
                    String published_time = jsonFeed.get("time").toString();
                    long updated_time = Long.parseLong(jsonFeed.get("updatedTime").toString());

                    Iterator productIterator = productType.iterator();

                    // One SecurityFeed row is added per listed product, so productType ["A","B"]
                    // gives two rows with the same FEED_ID; an empty productType gives no
                    // SecurityFeed row.
                    while (productIterator.hasNext()) {
                        String product_name = productIterator.next().toString();

                        Row feedRow = new Row("SecurityFeed");
                        feedRow.set("FEED_ID", id);
                        feedRow.set("DESCRIPTION", description);
                        feedRow.set("LINK", link);
                        feedRow.set("SEVERITY", severity);
                        feedRow.set("PUBLISHED_TIME", published_time);
                        feedRow.set("UPDATED_TIME", updated_time);
                        feedRow.set("PRODUCT", product_name);
                        securityFeedParamsDo.addRow(feedRow);
                    }

                    // On SAS the legacy table keeps feeds that list no product or list PMPODEE;
                    // outside SAS oldTableDO stays empty and adding it inserts nothing.
                    if (CustomerInfoUtil.getInstance().isSAS() && (productType.size() == 0 || productType.contains("PMPODEE"))) {
                        Row oldFeedRow = new Row("SecurityFeeds");
                        oldFeedRow.set("FEED_ID", id);
                        oldFeedRow.set("DESCRIPTION", description);
                        oldFeedRow.set("LINK", link);
                        oldFeedRow.set("SEVERITY", severity);
                        oldFeedRow.set("PUBLISHED_TIME", published_time);
                        oldFeedRow.set("UPDATED_TIME", updated_time);
                        oldTableDO.addRow(oldFeedRow);
                    }

                }

                // Rows are added only after every feed has been read, so a failure inside the loop
                // inserts none of them.
                SyMUtil.getPersistence().add(securityFeedParamsDo);
                SyMUtil.getPersistence().add(oldTableDO);


                DBCrawlerSyncUtil.updateStaticCrawlerParam("feed_last_modified_time", newModifiedTime);

            } else if (ds != null && ds.getStatus() != 10010) {
                // Only failures with a status other than 10010 reach this log.
                logger.log(Level.SEVERE, "Downloading security feeds JSON file failed with status: " + ds.getStatus());
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in reading security feeds JSON file: " + ex);
        }

        // This sits outside the try block, so the alert is attempted even when the download or the
        // table refresh failed.
        if (!CustomerInfoUtil.getInstance().isSAS()) {
            try{
                String product = ProductUrlLoader.getInstance().getValue("productcode");
                SecurityFeedsNotificationUtil.getInstance().sendSecurityFeedEmailAlert(product);
            }catch(Exception e ){
                e.printStackTrace();
            }
        }
    }


    /**
     * Keeps feeds whose productType is empty or contains the product, orders them newest
     * updatedTime first, and caches them as maps under product + "_SECURITY_FEEDS". Exceptions are
     * logged here, so one product's failure does not stop the other products or the table refresh.
     */
    private void syncProductSpecificSecurityFeeds(String product, JSONArray allProductFeeds) {
        try {

            List<HashMap> feeds = new ArrayList<>();
            // updatedTime values are parsed to long before comparing, so 10 orders after 9 rather
            // than sorting as text; reversed() below makes values 5, 9, 7 come out as 9, 7, 5.
            Comparator<JSONObject> sortByTime = (feedOne, feedTwo) -> Long.compare(Long.valueOf(feedOne.get("updatedTime").toString()), Long.valueOf(feedTwo.get("updatedTime").toString()));

            allProductFeeds.stream().filter(feed -> {
                JSONArray feedProductTypes = (JSONArray) ((JSONObject) feed).get("productType");
                return feedProductTypes.isEmpty() || feedProductTypes.contains(product);
            }).sorted(sortByTime.reversed()).forEach(feed -> {
                // Only the display fields are copied; id and productType are not kept in the
                // cached maps.
                HashMap<String, String> feedDetails = new HashMap<>();
                feedDetails.put("description", ((JSONObject) feed).get("description").toString());
                feedDetails.put("link", ((JSONObject) feed).get("link").toString());
                feedDetails.put("severity", ((JSONObject) feed).get("severity").toString());
                feedDetails.put("time", ((JSONObject) feed).get("time").toString());
                feedDetails.put("updatedTime", ((JSONObject) feed).get("updatedTime").toString());
                feeds.add(feedDetails);
            });
            // PMPODEE's list is also stored under the plain SECURITY_FEEDS key in addition to its
            // product-prefixed key.
            if(product.equals("PMPODEE")) {
                ApiFactoryProvider.getCacheAccessAPI().putCache("SECURITY_FEEDS", feeds, 1);
            }
            ApiFactoryProvider.getCacheAccessAPI().putCache(product+"_"+"SECURITY_FEEDS", feeds, 1);

        } catch (Exception e) {
            logger.severe("Not Able to Sync Security Feeds For Product : " + product + ". " + e);
        }
    }

}
