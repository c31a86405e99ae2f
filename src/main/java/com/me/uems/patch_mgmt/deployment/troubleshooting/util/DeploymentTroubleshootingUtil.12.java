package com.me.uems.patch_mgmt.deployment.troubleshooting.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.ems.report.PersistenceUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.api.v1.model.DeploymentTSReportStatus;
import com.me.uems.patch_mgmt.deployment.troubleshooting.reports.xlsx.DeploymentTSExportAsExcel;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DeploymentTroubleshootingUtil {

    /**
     * Fills the caller's map with title-to-viewName entries and orderData with order-to-title
     * entries, then returns that same map. It also stores the reserved keys "orderData" and
     * "iterator" in it, so no view title may equal either key. The Integer counter is passed by
     * value, so the advanced count only reaches the caller through the "iterator" entry.
     */
    private HashMap getApplicableViewsForDeploymentTSXlxs(JSONObject deploymentTroubleShootViewTemplate , Long collectionID, Long loginId, HashMap applicableViewNameandTitle, HashMap orderData, Integer iterator){

        // A view gets a sheet only when its title is a key in the summary data for this collection
        // and login.
        Set viewList = getTroubleShootSummaryData(collectionID, loginId, null).keySet();
        JSONArray deploymentTroubleShootViewTemplateArray = (JSONArray)deploymentTroubleShootViewTemplate.get("templates");
        boolean isDSDirectDownloadEnabled =PatchUtil.getInstance().isDSDirectDownloadEnabled();
        String viewTitle = "";


        for (int i = 0; i < deploymentTroubleShootViewTemplateArray.size(); i++) {
            JSONObject viewObjects = (JSONObject) deploymentTroubleShootViewTemplateArray.get(i);
            String title = (String) viewObjects.get("title");
            if (viewList.contains(title)) {
                JSONArray templatesArray = (JSONArray) viewObjects.get("templates");
                // Only the first nested template of each view object supplies the viewName.
                JSONObject template = (JSONObject) templatesArray.get(0);
                JSONObject data = (JSONObject) template.get("data");
                String viewName = (String) data.get("viewName");
                applicableViewNameandTitle.put(title, viewName);
                // Each added title takes the next order key, so keys stay consecutive from the
                // starting value. The sheet loop in initiateXLSXGeneration depends on that.
                orderData.put(iterator++, title);
                // The file replication sheet is placed right after the patch replication sheet.
                if (title.equalsIgnoreCase("dc.pmp.deployment.ts.patch_replication_failed")) {
                    viewTitle = "dc.pmp.deployment.ts.file_replication_failed";
                    applicableViewNameandTitle.put( viewTitle, "fileReplicationExportFileView");
                    orderData.put(iterator++, viewTitle);
                }
            }
            // This check does not need the title itself in the summary data. It only needs the
            // title in the template, "patch_download_failed" in the summary data, and
            // isDSDirectDownloadEnabled false. It then adds two sheets in a fixed order.
            if (title.equalsIgnoreCase("dc.pmp.deployment.ts.patch_down_fail_in_server") && viewList.contains("dc.pmp.deployment.ts.patch_download_failed") && !isDSDirectDownloadEnabled) {
                viewTitle = "dc.pmp.deployment.ts.patch_down_fail_in_server";
                applicableViewNameandTitle.put(viewTitle, "PatchDownloadFailedExportTSView");
                orderData.put(iterator++, viewTitle);
                viewTitle = "dc.pmp.deployment.ts.file_download_failure";
                applicableViewNameandTitle.put(viewTitle, "FileDownloadFailedExportTSView");
                orderData.put(iterator++, viewTitle);
            }
            if (title.equalsIgnoreCase("dc.pmp.deployment.ts.patch_down_fail_in_agent") && viewList.contains("dc.pmp.deployment.ts.patch_dl_failed_in_agent")) {
                viewTitle = "dc.pmp.deployment.ts.patch_down_fail_in_agent";
                applicableViewNameandTitle.put(viewTitle, "PatchDownloadFailedInAgentExportView");
                orderData.put(iterator++, viewTitle);
            }
        }
        applicableViewNameandTitle.put("orderData", orderData);
        applicableViewNameandTitle.put("iterator", iterator );
        return applicableViewNameandTitle;
    }

    /**
     * Keeps the first template unconditionally. Pre- and post-deployment sections are kept only
     * when the category data has a non-null value for their localized label. The input templates
     * array must not be empty.
     */
    private JSONObject filterTroubleShootCollectionAndSummaryTemplate(JSONObject troubleShootCollectionAndSummaryTemplate , Long collectionID , Long loginId){

        JSONObject updatedtroubleShootCollectionAndSummaryTemplate = new JSONObject();
        updatedtroubleShootCollectionAndSummaryTemplate.put( "templateName", troubleShootCollectionAndSummaryTemplate.get("templateName"));
        updatedtroubleShootCollectionAndSummaryTemplate.put( "title", troubleShootCollectionAndSummaryTemplate.get("title"));
        JSONArray troubleShootCollectionAndSummaryTemplateArray = (JSONArray)troubleShootCollectionAndSummaryTemplate.get("templates");
        // Category data is keyed by the localized message, while template titles are matched
        // against the raw key below.
        String preDeploymentTSIssues = (String) getTroubleShootCategoryData(collectionID, loginId).get(I18N.getMsg("dc.patch.troubleshoot.pre_deployment", new Object[0]));
        String postDeploymentTSIssues = (String) getTroubleShootCategoryData(collectionID, loginId).get(I18N.getMsg("dc.patch.troubleshoot.post_deployment", new Object[0]));
        String title =null;
        JSONArray updatedTroubleShootCollectionAndSummaryTemplateArray = new JSONArray();

                updatedTroubleShootCollectionAndSummaryTemplateArray.add(troubleShootCollectionAndSummaryTemplateArray.get(0));
        for (int i = 1; i < troubleShootCollectionAndSummaryTemplateArray.size();i++) {

            JSONObject preDeploymentObject = (JSONObject)troubleShootCollectionAndSummaryTemplateArray.get(i);
            title = (String) preDeploymentObject.get("title");
            if(title.equalsIgnoreCase("dc.patch.troubleshoot.pre_deployment") && preDeploymentTSIssues != null){
                updatedTroubleShootCollectionAndSummaryTemplateArray.add(troubleShootCollectionAndSummaryTemplateArray.get(i));
            }
            if(title.equalsIgnoreCase("dc.patch.troubleshoot.post_deployment") && postDeploymentTSIssues != null){
                updatedTroubleShootCollectionAndSummaryTemplateArray.add(troubleShootCollectionAndSummaryTemplateArray.get(i));
            }
        }
        updatedtroubleShootCollectionAndSummaryTemplate.put( "templates", updatedTroubleShootCollectionAndSummaryTemplateArray);
        return updatedtroubleShootCollectionAndSummaryTemplate;

    }

    private static final Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * When the pre- plus post-deployment count is 0, no query runs and "exportStatus" maps to an
     * empty list.
     */
    public static HashMap getTroubleShootExportStatus(Long collectionID, List<Long> generationIDs, DCUser dcUser) throws Exception {
        HashMap troubleShootExportStatusData =new HashMap();
        ArrayList generationDataList =new ArrayList();
        int troubleShootCount = getInstance().getCountForPreDeployment(collectionID, dcUser.getLoginID()) + getInstance().getCountForPostDeployment(collectionID, dcUser.getLoginID());

        if (troubleShootCount!=0) {
            SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("GeneratedReports"));
            selectQuery.addJoin(new Join("GeneratedReports", "GeneratedReportsToCollection", new String[]{"GENERATION_ID"}, new String[]{"GENERATION_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("GeneratedReports", "*"));
            Criteria criteria = new Criteria(Column.getColumn("GeneratedReportsToCollection", "COLLECTION_ID"), collectionID, 0);
            // A null or empty generationIDs list returns every report of the collection. A
            // non-empty list restricts the result to those generation IDs.
            if(generationIDs != null && !generationIDs.isEmpty()){
                Criteria criteria1 = new Criteria(Column.getColumn("GeneratedReportsToCollection", "GENERATION_ID"), generationIDs.toArray(), 8);
                criteria = criteria.and(criteria1);
            }
            selectQuery.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

            Iterator iterator = dataObject.getRows("GeneratedReports");
            while (iterator.hasNext()) {
                HashMap generationData = new HashMap();
                Row row = (Row) iterator.next();
                Long queryGenerationID = ((Long) row.get("GENERATION_ID")).longValue();
                Long customerID = ((Long) row.get("CUSTOMER_ID")).longValue();
                double progress = (double) row.get("PROGRESS");
                // Rounds to two places, half up, e.g. 66.666666 becomes 66.67 and 33.335 becomes
                // 33.34.
                BigDecimal bd = BigDecimal.valueOf(progress).setScale(2, RoundingMode.HALF_UP);
                // Rows that fail the recent-generation check are left out of the result entirely.
                if (isDeploymentTSExportRecentlyGenerated(queryGenerationID, collectionID, customerID)) {
                    Integer exportStatusId = (Integer) row.get("STATUS_ID");
                    String fileName = (String) row.get("FILE_NAME");
                    fileName = getInstance().getClientFileName(fileName);
                    Double exportProgress = bd.doubleValue();
                    generationData.put("generationId", queryGenerationID.toString());
                    generationData.put("exportStatusId", exportStatusId);
                    generationData.put("exportProgress", exportProgress.toString());
                    generationData.put("displayName", fileName);
                    String reportException = DBCrawlerSyncUtil.getStaticCrawlerParam("reportException");
                    // The busy-ports error is raised only when specific IDs are polled and this
                    // row's status is 0. The crawler param is deleted before throwing, so the
                    // error is raised once.
                    if (generationIDs != null && generationIDs.size() > 0 && exportStatusId.intValue() == 0 && reportException != null && reportException.contains("Configured ports are busy")) {
                        DBCrawlerSyncUtil.deleteStaticCrawlerParam("reportException");
                        throw new Exception(reportException);
                    }
                    generationDataList.add(generationData);
                    logger.log(Level.INFO, "Deployment TS Report=> Generation Id:" + generationIDs +" Export Status:" + exportStatusId+" Export Progress:" + exportProgress);
                }
            }
        }
        troubleShootExportStatusData.put("exportStatus",generationDataList);
        return  troubleShootExportStatusData;
    }

    /**
     * Templates at indexes 3 and 4 are read as the pre- and post-deployment view templates. Their
     * sheets share one order sequence, with pre-deployment sheets first.
     */
    public static void initiateXLSXGeneration( Long generationId, Long collectionID , Long reportID,Long customerID,Long userID,  DeploymentTSReportStatus deploymentTSReportStatus) throws Exception {
        DeploymentTSExportAsExcel exportAsExcel = new DeploymentTSExportAsExcel();
        logger.log(Level.INFO, "Deployment TS Report=> XLSX generation started.....");
        try {
            long startTime = PatchUtil.getInstance().getTimeInMillieseconds();

            String reportOutPath = getInstance().getDeploymentTSReportOutPath(customerID, collectionID);

            DataObject generatedReportsDO = PersistenceUtil.getGeneratedReportsDO(new Criteria(new Column("GeneratedReports", "GENERATION_ID"), generationId, 0));
            // Uses the first file name recorded for this generation ID.
            String fileName = (String) PersistenceUtil.getGeneratedFileNames(generatedReportsDO).get(0);
            String outputFilePath = reportOutPath + File.separator + fileName;
            // Counts and views are computed for the current login ID, not for the userID argument.
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            HashMap sheetMetaData = new HashMap();
            DataObject reportToPdfDO = PersistenceUtil.getReportToPdfDO(PersistenceUtil.getReportToPdfIDCriteria(reportID));
            String reportJSONFilePath = PersistenceUtil.getJSONFilePath(reportToPdfDO);
            HashMap reportJSON = FileAccessUtil.secureReadJSON(ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + reportJSONFilePath);
            JSONArray templates = (JSONArray) reportJSON.get("templates");
            JSONObject preDeploymentTroubleShootViewTemplate = (JSONObject) templates.get(3);
            HashMap applicableViews = new HashMap();
            HashMap orderData = new HashMap();
            Integer iterator = 1;
            applicableViews = getInstance().getApplicableViewsForDeploymentTSXlxs(preDeploymentTroubleShootViewTemplate, collectionID, loginId, applicableViews,orderData ,iterator);
            JSONObject postDeploymentTroubleShootViewTemplate = (JSONObject) templates.get(4);
            // Continues numbering after the pre-deployment sheets, e.g. three pre sheets leave the
            // counter at 4.
            iterator = (Integer)applicableViews.get("iterator");
            applicableViews = getInstance().getApplicableViewsForDeploymentTSXlxs(postDeploymentTroubleShootViewTemplate,collectionID, loginId, applicableViews,orderData ,iterator);
            // Matches the number of progress updates below: one after the summary sheet, one per
            // view sheet, and one after writing. With 3 view sheets this gives 2 + 3 = 5.
            Integer sectionCount =2+orderData.size();
            logger.log(Level.INFO, "Deployment TS Report=> Generation Id [" + generationId +"] Section Count: " + sectionCount);
            deploymentTSReportStatus.setSectionValue(sectionCount);

            sheetMetaData.put("generatedPDF", fileName);
            sheetMetaData.put("startTime", startTime);
            sheetMetaData.put("customerID", customerID);
            sheetMetaData.put("userID", userID);
            sheetMetaData.put("collectionID", collectionID);
            sheetMetaData.put("reportID", reportID);
            sheetMetaData.put("isScheduled", false);

            exportAsExcel.preProcessingXslx();
            HashMap summaryDataProperties = new HashMap();
            summaryDataProperties.put("collectionID", collectionID);
            summaryDataProperties.put("loginID",loginId);
            exportAsExcel.initiateSummaryDataSheet("Deployment Trouble Shoot Summary Data(Temporary Title)");
            exportAsExcel.generateDeploymentTSSummaryXLS(summaryDataProperties,"collectionData");
            exportAsExcel.generateDeploymentTSSummaryXLS(summaryDataProperties,"categoryData");
            String preDeploymentCount = String.valueOf(getInstance().getCountForPreDeployment(collectionID, loginId));
            String postDeploymentCount =  String.valueOf(getInstance().getCountForPostDeployment(collectionID, loginId));
            // Pre- and post-deployment summaries are written only when their count is non-zero.
            if(!(preDeploymentCount.equalsIgnoreCase("0"))){
                exportAsExcel.generateDeploymentTSSummaryXLS(summaryDataProperties,"preDeploymentSummaryData");
            }
            if(!(postDeploymentCount.equalsIgnoreCase("0"))){
                exportAsExcel.generateDeploymentTSSummaryXLS(summaryDataProperties,"postDeploymentSummaryData");
            }

            deploymentTSReportStatus.updateGeneratedReportProgress();

            // Walks order keys from 1, so orderData must hold keys 1..size with no gaps.
            for (int i = 1; i <= orderData.size(); i++) {
                String sheetName = (String) orderData.get(i);
                HashMap properties = new HashMap();
                properties.put("collectionID", collectionID);
                properties.put("viewName", applicableViews.get(sheetName));
                properties.put("sheetName",sheetName);
                properties.put("customerID",customerID);
                exportAsExcel.renderDeploymentTSViewXlsx(properties);
                deploymentTSReportStatus.updateGeneratedReportProgress();
            }
            // The workbook reaches disk only after every sheet has been rendered.
            exportAsExcel.writeSheetToOutPutStream(outputFilePath);

            HashMap successStatusUpdate = new HashMap();
            successStatusUpdate.put("endTime",PatchUtil.getInstance().getTimeInMillieseconds());
            deploymentTSReportStatus.updateGeneratedReportProgress();
            deploymentTSReportStatus.updateGeneratedReportStatusAsSuccess(successStatusUpdate);
            logger.log(Level.INFO, "Deployment TS Report=> XLSX generation completed.....");
        }catch (Exception e){
            HashMap failureStatusUpdate = new HashMap();
            failureStatusUpdate.put("endTime",PatchUtil.getInstance().getTimeInMillieseconds());
            deploymentTSReportStatus.updateGeneratedReportStatusAsFailed(failureStatusUpdate);
            logger.log(Level.WARNING, "Exception while generating  Deployment Troubleshoot Xlxs document", (Throwable)e);
            throw new RuntimeException(e);
        }finally {

            // Runs after both success and failure. If this cleanup throws, postProcessingXslx is
            // skipped.
            getInstance().deleteDeploymentTSExpiredFilesInLocationAndDB(collectionID);
            exportAsExcel.postProcessingXslx();

        }

    }
    /**
     * Each generation ID is handled in its own try block, so one failure only logs an event and
     * the loop continues. Database rows are removed afterwards in one bulk delete.
     */
    public void deleteDeploymentTSExportFilesInLocationAndDB(HashMap<Long,String> filesToDelete ,Long collectionID) {
        // Stays -1 in events logged before any report row has been read.
        Long customerId = -1L;
        DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
        try {
            String deleteFileLocation = "";
            String deleteFilePath =null;
            ArrayList deleteGenerationIdList =new ArrayList();
            String fileName ="";
            String fileDeleteMessage="";
            for (Long generationId : filesToDelete.keySet()) {
                try {
                    DMDataSetWrapper generatedReportsDM = getGeneratedreportsData(generationId);

                    // With no row, location, customerId and fileName keep their values from the
                    // previous entry, or their initial values on the first entry.
                    if (generatedReportsDM.next()) {
                        customerId = (Long) generatedReportsDM.getValue("CUSTOMER_ID");
                        fileName = (String) generatedReportsDM.getValue("FILE_NAME");
                        deleteFileLocation = getInstance().getDeploymentTSReportOutPath(customerId, collectionID);
                    }

                    // The path uses the map's file name. The database FILE_NAME is used only for
                    // the event message.
                    deleteFilePath = deleteFileLocation + File.separator + filesToDelete.get(generationId);
                    try {
                        ApiFactoryProvider.getFileAccessAPI().deleteFile(deleteFilePath);
                        File deleteFileFolder = new File(deleteFileLocation);
                        // The folder is removed only once it holds no files.
                        if (deleteFileFolder.isDirectory() && deleteFileFolder.list().length <= 0) {
                            ApiFactoryProvider.getFileAccessAPI().deleteDirectory(deleteFileLocation);
                        }
                    } catch (NullPointerException nullPointerException) {
                        logger.log(Level.INFO, "Deployment TS Report=> No File available to delete", nullPointerException);
                    }
                    deleteGenerationIdList.add(generationId);
                    fileName = getInstance().getClientFileName(fileName);
                    fileDeleteMessage = I18N.getMsg("dc.patch.deployment.export.delete_success", new Object[]{fileName});
                    dcEventLogUtil.addEvent(3128, "DC-SYSTEM-USER", (String)null, fileDeleteMessage, (String)null, true, customerId);
                }catch (Exception e){
                    logger.log(Level.WARNING, "Exception while deleting DeploymentTSExpiredFiles", e);
                    fileDeleteMessage = I18N.getMsg("dc.patch.deployment.export.delete_failure", new Object[]{fileName});
                    dcEventLogUtil.addEvent(3128, "DC-SYSTEM-USER", (String)null, fileDeleteMessage, (String)null, true, customerId);
                }
            }
            // Only IDs that reached the add above are deleted. IDs whose handling threw before
            // that keep their rows.
            DataAccess.delete("GeneratedReports",(new Criteria(new Column("GeneratedReports", "GENERATION_ID"), deleteGenerationIdList.toArray(), 8)));

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while deleting DeploymentTSExpiredFiles", e);
            dcEventLogUtil.addEvent(3128, "DC-SYSTEM-USER", (String)null, "dc.patch.deployment.export.delete_failed", (String)null, true, customerId);
        }
    }

    public void deleteDeploymentTSExpiredFilesInLocationAndDB(Long collectionID) throws Exception {
        HashMap<Long,String> filesToDelete = getDeploymentTSFilesToDeleteHCMap(collectionID);
        getInstance().deleteDeploymentTSExportFilesInLocationAndDB(filesToDelete,collectionID);
     }
    /**
     * Deletes files and rows for every entry returned by getDeploymentTSFilesToDeleteMap. The
     * expired-files variant uses getDeploymentTSFilesToDeleteHCMap instead.
     */
    public void deleteDeploymentTSExportData(Long collectionID) throws Exception {
        HashMap<Long,String> filesToDelete = getDeploymentTSFilesToDeleteMap(collectionID);
        getInstance().deleteDeploymentTSExportFilesInLocationAndDB(filesToDelete,collectionID);
    }
    /**
     * Maps GENERATION_ID to FILE_NAME. A repeated ID keeps the last file name read.
     */
    public HashMap<Long,String> getDeploymentTSFilesToDeleteMap(Long collectionID) throws Exception {

        HashMap filesToDelete = new HashMap();
        DMDataSetWrapper dmDataSetWrapper;
        dmDataSetWrapper = getGeneratedreportsDataForCollectionID(collectionID);
        while (dmDataSetWrapper.next()) {
               filesToDelete.put(dmDataSetWrapper.getValue("GENERATION_ID"),dmDataSetWrapper.getValue("FILE_NAME"));
        }
        return filesToDelete;
    }
}
