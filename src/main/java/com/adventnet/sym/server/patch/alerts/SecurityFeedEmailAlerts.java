/*
 * Prepares the security news e-mail alert from SecurityFeed rows. The constructor captures the
 * crawler's feed_last_modified_time, and createEmailAlertDO queries only when that value is set.
 * getLatestDBData selects feeds for the current product code, filtered by the stored
 * sec_feed_last_updated_time or by a given FeedId, and changeLongToDate then turns PUBLISHED_TIME
 * values into date text. createEmailAlertDO appends product name and server URL rows and sets the
 * mail subject from the first feed's description. generateXMLDataFile then writes the object to an
 * XML file.
 */
package com.adventnet.sym.server.patch.alerts;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.start.util.DateTime;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertData;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertMetaData;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityFeedEmailAlerts extends DCEMailAlertData {

    DCEMailAlertMetaData mAlertMetaData = new DCEMailAlertMetaData();

    private static Logger logger = Logger.getLogger("emailalerts");

    public String lastModifiedTime;

    public SecurityFeedEmailAlerts() {
        // Read once per instance. A null value makes createEmailAlertDO skip the query and return
        // its input unchanged.
        lastModifiedTime = DBCrawlerSyncUtil.getStaticCrawlerParam("feed_last_modified_time");
    }

    @Override
    public DataObject createEmailAlertDO(JSONObject jsonObj, DataObject dataObject) {
        try {
            String product = ProductUrlLoader.getInstance().getValue("productcode");

            String schedulerName = "SecurityFeedScheduler";
            if (lastModifiedTime != null) {
                // The product code from ProductUrlLoader limits the query to this product's feeds.
                dataObject = getLatestDBData(jsonObj,product);
                String productName = LicenseProvider.getInstance().getProductName();

                Row prodNameRow = new Row("PatchReportDetails");
                prodNameRow.set("PARAM_NAME", "Product Name");
                prodNameRow.set("PARAM_VALUE", productName);
                Row serverURLRow = new Row("PatchReportDetails");
                serverURLRow.set("PARAM_NAME", "Server URL");
                serverURLRow.set("PARAM_VALUE", ApiFactoryProvider.getUtilAccessAPI().getServerURL());
                dataObject.addRow(prodNameRow);
                dataObject.addRow(serverURLRow);
                // getRow with only a table name gives the first SecurityFeed row, whose
                // DESCRIPTION becomes the subject.
                Row descRow = dataObject.getRow("SecurityFeed");

                // The two PatchReportDetails rows just added make isEmpty false here, so the
                // SecurityFeed row count decides the outcome. With no feed rows, jsonObj gets no
                // Subject key.
                if (dataObject.isEmpty() || dataObject.size("SecurityFeed") <= 0) {
                    logger.info("No new security news to be notified");
                }
                else {
                    String emailSubject = "Security News: " + descRow.get("DESCRIPTION");
                    jsonObj.put("Subject", emailSubject);
                }
            }

        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return dataObject;
    }

    @Override
    public boolean generateXMLDataFile(String fileName, DataObject dataObject) throws Exception {
        boolean generated = false;

        // Default target folder for the XML output. SAS installs use a folder under the
        // DesktopCentral web application instead.
        String basePath = SyMUtil.getInstallationDir() + File.separator +
                                                    "server_process"  +File.separator+"vmdr"+File.separator+
                                                    "temp_files"  + File.separator + "SecurityFeed";

        if(CustomerInfoUtil.isSAS())
        {
            basePath = SyMUtil.getInstallationDir()+File.separator+"webapps"+File.separator+"DesktopCentral"+
                    File.separator+"patchmgmt"+ File.separator + "SecurityFeed";
        }

       if ( ! EPMPatchUtil.validateServerCanonicalPath(ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(fileName), basePath ) ){
            logger.info( "File is ouside the target directory :"  + fileName );
        }


        try {
            // Missing parent folders are created before the transform, so writing into a new
            // SecurityFeed directory works. A null object gives false.
            if (dataObject != null) {
                File file = new File(fileName);
                if(!file.getParentFile().exists())
                {
                    file.getParentFile().mkdirs();
                }
                Do2XmlConverter.transform(dataObject, fileName, true);
                generated = true;
            }
        } catch (Exception exp) {
            exp.printStackTrace();

        }
        return generated;
    }

    public DataObject getLatestDBData(final JSONObject jsonObj, final String product) throws DataAccessException, JSONException, QueryConstructionException
    {
        String sourceMethod = "getLatestDBData";
        DataObject dataObject = null;

        // -1 means no stored time, and then only the product criterion applies.
        long maxTime = -1;
        if (DBCrawlerSyncUtil.getStaticCrawlerParam("sec_feed_last_updated_time") != null) {
            maxTime = Long.parseLong(DBCrawlerSyncUtil.getStaticCrawlerParam("sec_feed_last_updated_time"));
        }

        final SelectQuery secQuery = new SelectQueryImpl(Table.getTable("SecurityFeed"));
        secQuery.addSelectColumn(Column.getColumn("SecurityFeed", "FEED_ID"));
        secQuery.addSelectColumn(Column.getColumn("SecurityFeed", "DESCRIPTION"));
        secQuery.addSelectColumn(Column.getColumn("SecurityFeed", "UPDATED_TIME"));
        secQuery.addSelectColumn(Column.getColumn("SecurityFeed", "LINK"));
        secQuery.addSelectColumn(Column.getColumn("SecurityFeed", "PUBLISHED_TIME"));
        secQuery.addSelectColumn(Column.getColumn("SecurityFeed", "SEVERITY"));
        secQuery.addSelectColumn(Column.getColumn("SecurityFeed", "PRODUCT"));

        DateTime.dateInLong(lastModifiedTime, "EEE, dd MMM yyyy hh:mm:ss z");

        Criteria productCriteria = new Criteria(Column.getColumn("SecurityFeed", "PRODUCT"), (Object) product, 0);

        secQuery.setCriteria(productCriteria);
        if (maxTime > 0) {
            // The time criterion is combined with the product criterion, so both must hold.
            Criteria maxTimeCriteria = new Criteria(Column.getColumn("SecurityFeed", "UPDATED_TIME"), (Object) maxTime, 5);
            secQuery.setCriteria(productCriteria.and(maxTimeCriteria));
        }

        // setCriteria replaces the earlier criteria, so a FeedId request matches on FEED_ID and
        // product only and drops the time filter. The id is compared as its string form.
        if (jsonObj != null && jsonObj.has("FeedId") && !jsonObj.isNull("FeedId")){
            Criteria feedIdCriteria = new Criteria(Column.getColumn("SecurityFeed", "FEED_ID"), (Object)jsonObj.get("FeedId").toString(), 0);
            secQuery.setCriteria(feedIdCriteria.and(productCriteria));
        }
        dataObject = SyMUtil.getPersistence().get(secQuery);
        logger.log(Level.INFO, "Query to fetch latest security feed: {0}", RelationalAPI.getInstance().getSelectSQL(secQuery));

        // Only a non-empty result is converted. Null or empty results are returned as they are,
        // and the caller checks the row count.
        if (dataObject != null && !dataObject.isEmpty()) {
            changeLongToDate(dataObject, "SecurityFeed", "PUBLISHED_TIME");
            logger.info("Obtained applicable security news feeds");
        }
        else {

            logger.info("No new security news feeds");
        }


        return dataObject;
    }

    /**
     * For each row of the table, finds the named column and replaces its Long value with the text
     * from Date.toString(). A value of 0 keeps its Long, so after this call the column can hold
     * either a string or a number.
     */
    private void changeLongToDate(DataObject dataObject, String tableName, String convcolumnName) throws DataAccessException {
        Iterator rowIterator = dataObject.getRows(tableName);
        while (rowIterator.hasNext()) {
            Row row = (Row) rowIterator.next();
            List columnNames = row.getColumns();
            Iterator columnIterator = columnNames.iterator();
            String dloadTime = "--";
            while (columnIterator.hasNext()) {
                String columnName = (String) columnIterator.next();
                if (columnName.equals(convcolumnName)) {
                    Long columnContent = (Long) row.get(columnName);
                    dloadTime = new Date(columnContent).toString();
                    if (columnContent != 0L) {
                        row.set(columnName, dloadTime);
                    }
                }
            }
        }
    }
}
