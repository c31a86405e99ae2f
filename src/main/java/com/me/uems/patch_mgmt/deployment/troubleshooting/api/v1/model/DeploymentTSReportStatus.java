/*
 * Records the lifecycle of one deployment troubleshooting report in the GeneratedReports table and
 * links it to a collection through GeneratedReportsToCollection. addGeneratedReportProgress must
 * run first: it inserts the report row and the link row, then keeps the new generation ID, status
 * and progress on the instance. The later calls find the row again by that stored ID, then either
 * add one section's share to PROGRESS or write END_TIME with a final status. setSectionValue must
 * be called before updateGeneratedReportProgress, because the increment comes from sectionValue.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.api.v1.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.report.ReportException;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each instance tracks a single report generation; generationID stays null until
 * addGeneratedReportProgress succeeds.
 */
public class DeploymentTSReportStatus {
    private Logger logger = Logger.getLogger("PatchManagementLogger");

    private Long generationID;
    private Integer statusID;
    private Double progress;
    /**
     * Percentage points that one finished section adds to the stored progress.
     */
    private Double sectionValue;

    public void setSectionValue(Integer sectionCount){
        // The double literal forces floating-point division: 4 sections give 25.0 per section. A
        // sectionCount of 0 yields Infinity, and a null sectionCount throws NullPointerException
        // on unboxing.
        this.sectionValue=100d/sectionCount;
    }
    /**
     * Inserts the report row and its collection link and returns the generated ID. The map values
     * are cast directly, so a missing key or a boxed type different from the cast throws before
     * any write. For example, "statusID" must hold an Integer and "progress" a Double.
     */
    public Long addGeneratedReportProgress(HashMap reportDetails) throws ReportException 
    {
        logger.log(Level.INFO,"------------Progress initialization for Deployment TS Report Started------------");
        String sourceMethod = "updateGeneratedReport";
        String fileName = (String) reportDetails.get("generatedPDF");
        long startTime=(long) reportDetails.get("startTime");
        // END_TIME starts at -1 until one of the status methods writes the real end time.
        long endTime=-1;
        Long customerID=(long) reportDetails.get("customerID");
        Long userID=(long) reportDetails.get("userID");
        // The map must hold reportID as a Long; it is unboxed and then narrowed to int.
        int reportID = (int) (long) reportDetails.get("reportID");
        boolean isScheduled = (boolean) reportDetails.get("isScheduled");
        Long collectionID = (Long) reportDetails.get("collectionID");
        Long generationID= null;
        int statusID=(int) reportDetails.get("statusID");
        Double progress=(double) reportDetails.get("progress");
        HashMap logData=new HashMap<>();
        Boolean isRecentlyGenerated = true;
        try {
            Persistence generatedReportPers = SyMUtil.getPersistence();
            DataObject generatedReportDO = generatedReportPers.constructDataObject();
            Row generatedReportRow = new Row("GeneratedReports");
            generatedReportRow.set("REPORT_ID", reportID);
            generatedReportRow.set("FILE_NAME", fileName);
            generatedReportRow.set("START_TIME", startTime);
            generatedReportRow.set("END_TIME", endTime);
            generatedReportRow.set("USER_ID", userID);
            generatedReportRow.set("CUSTOMER_ID", customerID);
            generatedReportRow.set("IS_SCHEDULED", isScheduled);
            generatedReportRow.set("STATUS_ID", statusID);
            generatedReportRow.set("PROGRESS",progress);
            generatedReportRow.set("IS_RECENTLY_GENERATED",isRecentlyGenerated);
            // Copies HISTORY_COUNT from a report already linked to the same collection. When none
            // exists, the lookup returns 0 and the column is left unset.
            Integer historyCount = getHistoryCountForSpecificCollection(collectionID);
            if (historyCount != 0) {
                generatedReportRow.set("HISTORY_COUNT",historyCount);
            }
            generatedReportDO.addRow(generatedReportRow);
            generatedReportPers.update(generatedReportDO);
            // The key is read back from the row after update, where the persistence layer has
            // assigned it. The link row below depends on it.
            generationID=(Long)generatedReportRow.get("GENERATION_ID");
            // The link row is written in a separate update. A DataAccessException here is raised
            // after the GeneratedReports row has already been stored.
            Row generatedReportToCollectionRow = new Row("GeneratedReportsToCollection");
            generatedReportToCollectionRow.set("GENERATION_ID", generationID);
            generatedReportToCollectionRow.set("COLLECTION_ID", collectionID);
            DataObject generatedReportsToCollectionDO = generatedReportPers.constructDataObject();
            generatedReportsToCollectionDO.addRow(generatedReportToCollectionRow);
            generatedReportPers.update(generatedReportsToCollectionDO);
            // Instance state changes only after both writes succeed; on an exception the fields
            // keep their earlier values.
            this.generationID=generationID;
            this.statusID=statusID;
            this.progress=progress;
            logData.put("GENERATION_ID",generationID);
            logData.put("REPORT_ID",reportID);
            logData.put("FILE_NAME",fileName);
            logData.put("START_TIME",startTime);
            logData.put("END_TIME",endTime);
            logData.put("USER_ID",userID);
            logData.put("CUSTOMER_ID",customerID);
            logData.put("IS_SCHEDULED",isScheduled);
            logData.put("STATUS_ID" , statusID);
            logData.put("PROGRESS",progress);
            logData.put("IS_RECENTLY_GENERATED", isRecentlyGenerated);
            logData.put("COLLECTION_ID" , collectionID);
            logger.log(Level.INFO,"Deployment TS Report=> progress data added with :",logData);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception occurred in method" + sourceMethod, e);
            throw new ReportException("Exception in updating generated report entry for report ID : " + reportID, e);
        }finally {
            logger.log(Level.INFO,"------------Progress initialization for Deployment TS Report finished------------");
        }
        return generationID;
    }

    /**
     * Marks the stored generation with status 1 and the end time taken from the map's "endTime"
     * entry, which must be a Long. If no row matches this.generationID, it returns without writing
     * and without changing this.statusID.
     */
    public void updateGeneratedReportStatusAsSuccess(HashMap generatedReportDetails) throws ReportException {
        String sourceMethod = "updateGeneratedReportStatusAsSuccess";
        Long generationID = this.generationID;
        Criteria criteria = new Criteria(Column.getColumn("GeneratedReports", "GENERATION_ID"), generationID, QueryConstants.EQUAL);
        int statusID=1;
        try {
            // The row is re-read from the database rather than built locally, so only END_TIME and
            // STATUS_ID change and the other columns keep their stored values.
            DataObject generatedReportDO = DataAccess.get("GeneratedReports", criteria);
            if (generatedReportDO == null || generatedReportDO.isEmpty()) {
                return;
            }
            Long endTime=(Long) generatedReportDetails.get("endTime");
            Persistence generatedReportPers = SyMUtil.getPersistence();
            Row generatedReportRow = generatedReportDO.getFirstRow("GeneratedReports");
            generatedReportRow.set("END_TIME",endTime);
            generatedReportRow.set("STATUS_ID",statusID);
            generatedReportDO.updateRow(generatedReportRow);
            generatedReportPers.update(generatedReportDO);
            // The cached status is updated only after the database write succeeds.
            this.statusID =statusID;
            logger.log(Level.INFO,"Deployment TS Report=> generation id : "+generationID+"  progress data updated as success at:",endTime);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception occurred in method" + sourceMethod, e);
            throw new ReportException("Exception in updating generated report entry for generation ID : " + generationID, e);
        }
    }
    /**
     * Same flow as the success update, but it writes status 0. It also returns silently when no
     * row matches the stored generation ID.
     */
    public void updateGeneratedReportStatusAsFailed(HashMap generatedReportDetails) throws ReportException {
        String sourceMethod = "updateGeneratedReportStatusAsFailed";
        Long generationID = this.generationID;
        Criteria criteria = new Criteria(Column.getColumn("GeneratedReports", "GENERATION_ID"), generationID, QueryConstants.EQUAL);
        int status=0;
        try {
            DataObject generatedReportDO = DataAccess.get("GeneratedReports", criteria);
            if (generatedReportDO == null || generatedReportDO.isEmpty()) {
                return;
            }
            Long endTime=(Long) generatedReportDetails.get("endTime");
            Persistence generatedReportPers = SyMUtil.getPersistence();
            Row generatedReportRow = generatedReportDO.getFirstRow("GeneratedReports");
            generatedReportRow.set("END_TIME",endTime);
            generatedReportRow.set("STATUS_ID",status);
            generatedReportDO.updateRow(generatedReportRow);
            generatedReportPers.update(generatedReportDO);
            this.statusID =status;
            logger.log(Level.INFO,"Deployment TS Report=> generation id : "+generationID+" progress data updated as success at:",endTime);
            } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception occurred in method" + sourceMethod, e);
            throw new ReportException("Exception in updating generated report entry for generation ID : " + generationID, e);
        }
    }
    /**
     * Adds sectionValue to the PROGRESS value currently in the database rather than to
     * this.progress, so repeated calls accumulate. With 4 sections, a stored 25.0 becomes 50.0 and
     * then 75.0. A null sectionValue throws NullPointerException at the addition.
     */
    public void updateGeneratedReportProgress() throws ReportException {
        String sourceMethod = "updateGeneratedReportProgress";
        Long generationID = this.generationID;
        Double progress=sectionValue;
        Criteria criteria = new Criteria(Column.getColumn("GeneratedReports", "GENERATION_ID"), generationID, QueryConstants.EQUAL);
        try {
            DataObject generatedReportDO = DataAccess.get("GeneratedReports", criteria);
            if (generatedReportDO == null || generatedReportDO.isEmpty()) {
                return;
            }
            Persistence generatedReportPers = SyMUtil.getPersistence();
            Row generatedReportRow = generatedReportDO.getFirstRow("GeneratedReports");
            Double progressDbValue=(Double)generatedReportRow.get("PROGRESS");
            // A stored value of exactly 100.0 or -1.0 is left as is. The Double values are unboxed
            // here, so a null PROGRESS would throw.
            if(progressDbValue!=100.0 && progressDbValue!=-1.0){
                Double updatedProgress=progressDbValue+progress;
                generatedReportRow.set("PROGRESS",updatedProgress);
                this.progress=updatedProgress;
            }
            // The row is written back even when the guard skipped the change.
            generatedReportDO.updateRow(generatedReportRow);
            generatedReportPers.update(generatedReportDO);
            // This logs the per-section increment held in the local progress, not the new total.
            logger.log(Level.INFO,"Deployment TS Report => generation id :"+generationID+" updated progress:"+progress);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception occurred in method" + sourceMethod, e);
            throw new ReportException("Exception in updating generated report entry for generation ID : " + generationID, e);
        }
    }

    /**
     * Returns the HISTORY_COUNT of the first row in the query result, or 0 when the collection has
     * no linked report.
     */
    private Integer getHistoryCountForSpecificCollection(Long collectionID) throws DataAccessException {
        DataObject dataObject = getHistoryCountDOForSpecificCollectionID(collectionID);
        Integer historyCount = 0;
        if (dataObject != null && !dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("GeneratedReports");
            historyCount = (Integer) row.get("HISTORY_COUNT");
            logger.log(Level.INFO,"Deployment TS Report =>Current history_count:" + historyCount +" for collection Id:"+collectionID);
            return historyCount;
        }
        logger.log(Level.INFO,"Deployment TS Report =>Current history_count=:" + historyCount +" for collection Id:"+collectionID);
        return historyCount;
    }

    /**
     * Selects every report linked to the given collection by inner-joining the two tables on
     * GENERATION_ID and filtering on COLLECTION_ID. No ordering is set, so the row the caller
     * reads first is whichever the DataObject yields first.
     */
    private DataObject getHistoryCountDOForSpecificCollectionID(Long collectionID) throws DataAccessException {

        SelectQuery selectQuery = new SelectQueryImpl(new Table("GeneratedReports"));
        Column generationid = Column.getColumn("GeneratedReports", "GENERATION_ID");
        Column generationid1 = Column.getColumn("GeneratedReportsToCollection", "GENERATION_ID");

        Criteria crit0 = new Criteria(generationid, generationid1, QueryConstants.EQUAL);

        Join join0 = new Join("GeneratedReports", "GeneratedReportsToCollection", crit0, Join.INNER_JOIN);
        selectQuery.addJoin(join0);

        // Columns from both tables are selected, so the result holds rows of each table, including
        // the GeneratedReports rows the caller reads.
        Column col0 = Column.getColumn("GeneratedReports", "*");
        selectQuery.addSelectColumn(col0);
        Column col1 = Column.getColumn("GeneratedReportsToCollection", "*");
        selectQuery.addSelectColumn(col1);

        Column collectionid = Column.getColumn("GeneratedReportsToCollection", "COLLECTION_ID");
        Criteria crit1 = new Criteria(collectionid, collectionID, QueryConstants.EQUAL);
        selectQuery.setCriteria(crit1);

        return DataAccess.get(selectQuery);
    }
}
