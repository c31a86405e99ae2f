package com.me.uems.patch_mgmt.deployment.troubleshooting.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.report.PersistenceUtil;
import com.me.ems.report.ReportException;
import com.me.uems.patch_mgmt.deployment.troubleshooting.api.v1.model.DeploymentTSReportStatus;
import com.me.uems.viewapi.util.APIViewJSONUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentTroubleshootingUtil {

    private static final Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * Builds the export history for one collection of the current customer, keyed "exportList"
     * and, when any report was found, "exportHistoryLimit". An invalid customer id throws. Any
     * other failure yields a partial or empty list.
     */
    public static HashMap getTroubleShootExportLists(Long collectionID, DCUser dcUser) throws Exception {
        int troubleShootCount = getInstance().getCountForPreDeployment(collectionID, dcUser.getLoginID()) + getInstance().getCountForPostDeployment(collectionID, dcUser.getLoginID());
        HashMap troubleShootExportListData = new HashMap<>();
        ArrayList generationDataList = new ArrayList<>();
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        int historyCount = -1;
        if (customerId == null || customerId <= 0L) {
            throw new Exception("Customer id is not valid");
        }
        // When neither pre- nor post-deployment counts find anything, no query runs and the result
        // holds an empty exportList and no exportHistoryLimit.
        if (troubleShootCount != 0) {
            try {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("GeneratedReports"));
                selectQuery.addJoin(new Join("GeneratedReports", "GeneratedReportsToCollection", new String[]{"GENERATION_ID"}, new String[]{"GENERATION_ID"}, 2));
                selectQuery.addSelectColumn(Column.getColumn("GeneratedReports", "*"));
                Criteria criteria = new Criteria(Column.getColumn("GeneratedReportsToCollection", "COLLECTION_ID"), collectionID, 0);
                Column customerIdCol = Column.getColumn("GeneratedReports", "CUSTOMER_ID");
                Criteria crit3 = new Criteria(customerIdCol, customerId, 0);
                // Only reports whose STATUS_ID is 1 or 0 are listed.
                criteria = criteria.and(new Criteria(Column.getColumn("GeneratedReports", "STATUS_ID"), new int[]{1, 0}, 8));
                selectQuery.setCriteria(criteria.and(crit3));
                // Newest reports come first (false sorts END_TIME descending), so the first row
                // read for HISTORY_COUNT below is the latest export.
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("GeneratedReports", "END_TIME"), false));
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Iterator iterator = dataObject.getRows("GeneratedReports");
                    Long generationID = null;
                    while (iterator.hasNext()) {
                        HashMap generationData = new HashMap<>();
                        Row row = (Row) iterator.next();
                        // The time zone is looked up per row from that row's CUSTOMER_ID, so each
                        // time is shown in its customer's zone.
                        TimeZone timezone = CustomerInfoUtil.getInstance().getCustomerTimeZone((Long) row.get("CUSTOMER_ID"));
                        generationID = ((Long) row.get("GENERATION_ID")).longValue();
                        Long userID = ((Long) row.get("USER_ID")).longValue();
                        Long customerID = ((Long) row.get("CUSTOMER_ID")).longValue();
                        Integer exportStatusId = (Integer) row.get("STATUS_ID");
                        String fileName = (String) row.get("FILE_NAME");
                        fileName = getInstance().getClientFileName(fileName);
                        String userName = SYMClientUtil.getUserNameforUserID(userID);
                        generationData.put("generationId", generationID.toString());
                        generationData.put("displayName", fileName);
                        generationData.put("generatedTime", getDateFromMillisecond((Long)row.get("END_TIME"), dcUser.getTimeFormat(), timezone));
                        // The flag is read before line 89 clears it, so each export reports
                        // recentlyGenerated as true only on the first listing after it is
                        // generated. Swapping these two steps would make it always false.
                        generationData.put("recentlyGenerated", isDeploymentTSExportRecentlyGenerated(generationID, collectionID, customerID));
                        generationData.put("exportStatusId", exportStatusId);
                        generationData.put("userName", userName);
                        generationDataList.add(generationData);

                        // Updating the IS_RECENTLY_GENERATED as false
                        if (generationID != null) {
                            updateDeploymentTSExportRecentlyGenerated(generationID, true, false);
                        }
                    }
                    // HISTORY_COUNT comes from the first row only.
                    // updateGeneratedReportsHistoryCount writes one value to every report of a
                    // collection, so any row of the collection carries the same count.
                    Row row = dataObject.getFirstRow("GeneratedReports");
                    historyCount = (Integer) row.get("HISTORY_COUNT");
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while getting the list generated reports", e);
            }
        }
        troubleShootExportListData.put("exportList", generationDataList);
        if (historyCount != -1) {
            troubleShootExportListData.put("exportHistoryLimit", historyCount);
        }
        return troubleShootExportListData;
    }

    /**
     * This method is used to update the IS_RECENTLY_GENERATED column in GeneratedReports table
     * 
     * @param generationID
     * @throws ReportException
     */
    private static void updateDeploymentTSExportRecentlyGenerated(Long generationID, Boolean isRecentlyGeneratedCriteria, Boolean isRecentlyGenerated) throws ReportException {
        String methodName = "updateDeploymentTSExportRecentlyGeneratedAsFalse";

        Criteria criteria = new Criteria(Column.getColumn("GeneratedReports", "GENERATION_ID"), generationID, 0);
        Criteria criteria1 = new Criteria(Column.getColumn("GeneratedReports", "IS_RECENTLY_GENERATED"), isRecentlyGeneratedCriteria, 0);
        Criteria criteria2 = new Criteria(Column.getColumn("GeneratedReports", "STATUS_ID"), new int[]{1, 0}, 8);

        try {
            criteria = criteria.and(criteria1).and(criteria2);
            DataObject generatedReportDO = DataAccess.get("GeneratedReports", criteria);
            if (generatedReportDO != null && !generatedReportDO.isEmpty()) {
                Persistence generatedReportPers = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence();
                Row generatedReportRow = generatedReportDO.getFirstRow("GeneratedReports");
                generatedReportRow.set("IS_RECENTLY_GENERATED", isRecentlyGenerated);
                generatedReportDO.updateRow(generatedReportRow);
                generatedReportPers.update(generatedReportDO);
                logger.log(Level.INFO, "Deployment TS Export recently generated updated as " + isRecentlyGenerated + "generation ID" + generationID);
            }
        } catch (DataAccessException e) {
            logger.log(Level.WARNING, "Exception Occured in the method" + methodName);
        }
    }

    /**
     * This method is used to identify the deployment troubleshooting exports that is recently generated
     *
     * @param generationID
     * @param collectionId
     * @param customerId
     * @return
     */
    public static Boolean isDeploymentTSExportRecentlyGenerated(Long generationID, Long collectionId, Long customerId) {
        String methodName = "isDeploymentTSExportRecentlyGenerated";
        try{
            SelectQuery selectQuery = new SelectQueryImpl(new Table("GeneratedReports"));
            Column generationId = Column.getColumn("GeneratedReports","GENERATION_ID");
            Column generationId1 = Column.getColumn("GeneratedReportsToCollection","GENERATION_ID");
            Criteria crit0 = new Criteria(generationId, generationId1, 0);
            Join join0 = new Join("GeneratedReports", "GeneratedReportsToCollection", crit0, 2);
            selectQuery.addJoin(join0);
            selectQuery.addSelectColumn(new Column("GeneratedReports", "*"));
            Column collectionIdCol = Column.getColumn("GeneratedReportsToCollection","COLLECTION_ID");
            Criteria crit1 = new Criteria(collectionIdCol, collectionId, 0);
            Column customerIdCol = Column.getColumn("GeneratedReports","CUSTOMER_ID");
            Criteria crit3 = new Criteria(customerIdCol, customerId, 0);
            Column generationIDCol = Column.getColumn("GeneratedReports","GENERATION_ID");
            Criteria crit4 = new Criteria(generationIDCol, generationID, 0);

            selectQuery.setCriteria(crit1.and(crit3).and(crit4));
            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Boolean isRecentlyGenerated = (Boolean) dataObject.getFirstRow("GeneratedReports").get("IS_RECENTLY_GENERATED");
                return isRecentlyGenerated;
            }
        } catch(Exception e){
            logger.log(Level.WARNING, "Exception in " + methodName, e);
        }
        return false;
    }

    /**
     * Returns null if formatting fails, for example when timeStamp is null or the pattern is
     * invalid. A null time zone leaves the JVM default in place. A new SimpleDateFormat is made
     * per call because that class is not thread-safe.
     */
    public static String getDateFromMillisecond(Long timeStamp, String format, TimeZone timezone) {
        String startDate = null;
        try {
            Date date = new Date(timeStamp);
            SimpleDateFormat formatter;
            formatter = new SimpleDateFormat(format);
            if(timezone != null){
                formatter.setTimeZone(timezone);
            }
            startDate = formatter.format(date);
        } catch (Exception exception) {
            logger.log(Level.WARNING, "BillingDateTimeUtils - getDateFromMillisecond : ",exception);
        }
        return startDate;
    }

    /**
     * Sets the same HISTORY_COUNT on every report joined to the collection, with no customer
     * filter. An empty result writes nothing.
     */
    public void updateGeneratedReportsHistoryCount(Long collectionID, int newCount) throws Exception {
        DataObject dataObject = getHistoryCountDOForSpecificCollectionID(collectionID);
        Iterator iterator = dataObject.getRows("GeneratedReports");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            row.set("HISTORY_COUNT", newCount);
            dataObject.updateRow(row);
        }
        DataAccess.update(dataObject);
    }


    public DataObject getHistoryCountDOForSpecificCollectionID(Long collectionID) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("GeneratedReports"));
        Column generationid = Column.getColumn("GeneratedReports", "GENERATION_ID");
        Column generationid1 = Column.getColumn("GeneratedReportsToCollection", "GENERATION_ID");
        Criteria crit0 = new Criteria(generationid, generationid1, 0);
        Join join0 = new Join("GeneratedReports", "GeneratedReportsToCollection", crit0, 2);
        selectQuery.addJoin(join0);
        Column col0 = Column.getColumn("GeneratedReports", "*");
        selectQuery.addSelectColumn(col0);
        Column col1 = Column.getColumn("GeneratedReportsToCollection", "*");
        selectQuery.addSelectColumn(col1);
        Column collectionid = Column.getColumn("GeneratedReportsToCollection", "COLLECTION_ID");
        Criteria crit1 = new Criteria(collectionid, collectionID, 0);
        selectQuery.setCriteria(crit1);
        return DataAccess.get(selectQuery);
    }


    /**
     * Registers a new export at status 2 with progress 0 and returns its display data. The map is
     * empty if no id comes back. Any failure, including an unknown format, is rethrown as a
     * RuntimeException.
     */
    public HashMap generateGenerationId(Properties properties) {
        HashMap generationData = new HashMap<>();
        String methodName = "getGenerationIDForReport";
        Long generationID = null;
        try {
            HashMap reportDetails = new HashMap<>();
            Long reportID = (Long) properties.get("reportID");
            DataObject reportTemplateDO = PersistenceUtil.getViewParamsDO(PersistenceUtil.getReportIDCriteria(reportID));
            Long startTime = PatchUtil.getInstance().getTimeInMillieseconds();
            String reportName = PersistenceUtil.getReportName(reportTemplateDO);
            int reportFormat = (Integer) properties.get("reportFormat");
            String fileName = "";
            // Only format 1 (pdf) and format 3 (xlsx) are accepted. Example: name "Report" at
            // 1700000000000 with format 3 gives "Report-1700000000000.xlsx".
            if ((reportFormat == 1) || (reportFormat == 3)) {
                if (reportFormat == 1) {
                    fileName = reportName + "-" + startTime + ".pdf";
                } else if (reportFormat == 3) {
                    fileName = reportName + "-" + startTime + ".xlsx";
                }
            } else {
                logger.log(Level.INFO, "Report format should not be " + reportFormat + "Check method" + methodName);
                throw new RuntimeException();
            }
            int statusId = 2;
            Double progress = 0.0D;
            // The "generatedPDF" key holds the file name for xlsx exports as well.
            reportDetails.put("generatedPDF", fileName);
            // This second clock read happens after the one used in the file name, so the stored
            // start time may be slightly later than the number in the name.
            reportDetails.put("startTime", PatchUtil.getInstance().getTimeInMillieseconds());
            reportDetails.put("customerID", properties.get("customerID"));
            reportDetails.put("userID", properties.get("userID"));
            reportDetails.put("reportID", reportID);
            reportDetails.put("isScheduled", false);
            reportDetails.put("collectionID", properties.get("collectionID"));
            reportDetails.put("statusID", statusId);
            reportDetails.put("progress", progress);
            DeploymentTSReportStatus deploymentTSReportStatus = (DeploymentTSReportStatus) properties.get("deploymentTSReportStatus");
            generationID = deploymentTSReportStatus.addGeneratedReportProgress(reportDetails);
            if(generationID != null) {
                generationData.put("generationId", generationID.toString());
                generationData.put("generationIdLong", generationID);
                generationData.put("exportStatusId", statusId);
                generationData.put("exportProgress", progress.toString());
                generationData.put("displayName", fileName);
            }
            logger.log(Level.INFO, "Generatind ID :" + generationID + "created for Report ID :" + reportID);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while adding entry for Deployment TS Reports in method " + methodName, e);
            throw new RuntimeException(e);
        }
        return generationData;
    }

    /**
     * Keeps only the text between the first and second hyphen. "Report-1700000000000.pdf" becomes
     * the localized name plus "1700000000000.pdf". A name with no hyphen makes index 1 throw.
     */
    public String getClientFileName(String fileName) {
        String postString = fileName.split("-")[1];
        return I18N.getMsg("dc.patch.deployment.ts.report_name", new Object[0]) + postString;
    }

    /**
     * Lowercases the input, capitalizes the first character and each character after a space, and
     * drops the spaces. "DISK SPACE issue" becomes "DiskSpaceIssue". Underscores are kept, so
     * "a_b" becomes "A_b". An empty string throws at charAt(0).
     */
    public static String convertToCamel(String snakeCase) throws Exception{
        snakeCase=snakeCase.toLowerCase();
        StringBuilder stringBuilder = new StringBuilder();
        Boolean capitaliseNextLetter = false;
        String firstlet = String.valueOf(snakeCase.charAt(0)).toUpperCase();
        stringBuilder.append(firstlet);
        for(int i=1;i<snakeCase.length();i++) {
            char curChar = snakeCase.charAt(i);
            if(capitaliseNextLetter == true) {
                curChar = Character.toUpperCase(curChar);
                capitaliseNextLetter = false;
            }
            // Checked after the capitalization above, so a space is never appended, including
            // repeated or trailing spaces.
            if(curChar == ' ') {
                capitaliseNextLetter = true;
            }
            if(!capitaliseNextLetter) {
                stringBuilder.append(curChar);
            }
        }
        return stringBuilder.toString();
    }


    /**
     * troubleshootViewGroupIds must contain viewName, or the toString call throws. Only the first
     * page of at most 1000 rows is fetched.
     */
    public static Object fetchDeploymentTroubleshootViewData(Long collectionID, Long customerID, HashMap troubleshootViewGroupIds, String viewName, Long viewID) throws Exception {
        HashMap params = new HashMap();
        params.put("errorGroupID", troubleshootViewGroupIds.get(viewName).toString());
        params.put("collectionID", collectionID.toString());
        params.put("loginid", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID().toString());
        params.put("exportsettings", 3);
        // These thread-local values are set on the current thread before the fetch and stay set
        // after this method returns.
        CustomerInfoThreadLocal.setSummaryPage("false");
        CustomerInfoThreadLocal.setCustomerId(customerID.toString());
        Integer pageLimit = 1000;
        Integer pageNumber = 1;
        String viewData = APIViewJSONUtil.fetchJSON(viewName, null, null, viewID,pageLimit, pageNumber, null, params, null);
        return SyMUtil.convertStringToJSONObject(viewData);
    }

    public List<String> getDSNameExportViews() {
        // Arrays.asList is fixed-size, so callers cannot add to or remove from this list.
        return Arrays.asList("agentUpgradeFailureView","agentNotInContactView","diskSpacePblmExportView", "dsProblemCompExportView");
    }

}
