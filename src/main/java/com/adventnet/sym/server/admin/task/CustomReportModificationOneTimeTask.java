/*
 * Rewrites saved custom report views so they no longer use three organisational-unit columns of
 * the Inventory module, then records completion in the CR_SYNC_TASK_STATUS parameter. The work
 * happens only on MSP setups; elsewhere the flag is still set without any change. The column ids
 * to drop are looked up once. Each view that uses any of them, as a selected column or in its
 * criteria, is rebuilt without them and saved as a new report under the same owner and customer.
 * Its schedules are pointed at the new view, and the old view is then deleted by name. A view
 * whose selected columns would all be removed is only deleted.
 */
package com.adventnet.sym.server.admin.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.webclient.reports.CustomReportUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.reports.api.v1.service.CustomReportsService;
import com.me.dc.reports.core.CustomReportsCoreUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilter;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.schedulereport.ScheduleReportUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomReportModificationOneTimeTask implements SchedulerExecutionInterface {

    Logger logger = Logger.getLogger("CustomReportChangesTaskLogger");

    @Override
    public void executeTask(Properties props) {
        // The flag is written only if removeOUFieldsFromCustomReport returns normally. Any
        // exception, including the unchecked ones thrown by the helper methods, is logged here and
        // leaves the flag unset.
        try {
            logger.log(Level.INFO, "Started executing CustomReportModificationOneTimeTask");
            removeOUFieldsFromCustomReport();
            SoMUtil.updateSoMParameter("CR_SYNC_TASK_STATUS", "true");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while executing CustomReportModificationOneTimeTask", ex);
        }
    }

    private void removeOUFieldsFromCustomReport() throws Exception {
        // On a non-MSP setup nothing is queried and the method returns at once, so executeTask
        // still marks the task as done.
        if (CustomerInfoUtil.getInstance().isMSP()) {
            logger.log(Level.INFO, "Is MSP : true");
            SelectQuery selectQuery = new SelectQueryImpl(new Table("CRSaveViewDetails"));
            Column CRSaveViewId = Column.getColumn("CRSaveViewDetails", "CRSAVEVIEW_ID");
            Column userId = Column.getColumn("CRSaveViewDetails", "USER_ID");
            Column CRViewName = Column.getColumn("CRSaveViewDetails", "CRVIEWNAME");
            Column userFirstName = Column.getColumn("AaaUser", "FIRST_NAME");
            Column userUserId = Column.getColumn("AaaUser", "USER_ID");
            Column customerId = Column.getColumn("CRToCustomerRel","CUSTOMER_ID");
            Column customerViewId = Column.getColumn("CRToCustomerRel","CR_VIEW_ID");
            selectQuery.addSelectColumn(CRSaveViewId);
            selectQuery.addSelectColumn(userId);
            selectQuery.addSelectColumn(CRViewName);
            selectQuery.addSelectColumn(userFirstName);
            selectQuery.addSelectColumn(userUserId);
            selectQuery.addSelectColumn(customerId);
            selectQuery.addSelectColumn(customerViewId);
            // Both joins are left joins, so views with no user row or no customer relation are
            // still returned. The loop below skips those views with a warning and leaves them in
            // place.
            selectQuery.addJoin(new Join("CRSaveViewDetails", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("CRSaveViewDetails", "CRToCustomerRel", new String[]{"CRSAVEVIEW_ID"}, new String[]{"CR_VIEW_ID"}, Join.LEFT_JOIN));
            // One query loads every view together with its user and customer rows. The getRow
            // lookups in the loop search this in-memory DataObject rather than querying again.
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                logger.log(Level.INFO, "CRSAVEVIEWDETAILS table has data");
                // Computed once and passed to every per-view check, rebuild and criteria query.
                ArrayList<Long> columnIds = getRemoveColumnIds();
                Iterator rowItr = dataObject.getRows("CRSaveViewDetails");


                while (rowItr.hasNext()) {
                    Row row = (Row) rowItr.next();
                    Long crSaveViewId = (Long) row.get("CRSAVEVIEW_ID");
                    Long userId1 = (Long) row.get("USER_ID");

                    // A view that uses none of the removed columns, either selected or in its
                    // criteria, is left untouched.
                    if (checkCustomReportHasColumn(crSaveViewId, columnIds)) {

                        // Built before the relation checks. It is null when the view has no row
                        // joined to a sub-module, and an empty map when none of its selected
                        // columns would remain.
                        Map customReport = getCustomReport(crSaveViewId, columnIds);

                        String previousViewName = (String) row.get("CRVIEWNAME");

                        // Looks up the customer relation for this view among the rows loaded
                        // above. The new report is saved under that customer, and the old one is
                        // deleted under it.
                        Row customerRelRow = dataObject.getRow("CRToCustomerRel", new Criteria(Column.getColumn("CRToCustomerRel", "CR_VIEW_ID"), crSaveViewId, QueryConstants.EQUAL));
                        if (customerRelRow == null) {
                            logger.log(Level.WARNING, "No customer relation found for crSaveViewId : " + crSaveViewId);
                            continue;
                        }
                        Long customerId1 = (Long) customerRelRow.get("CUSTOMER_ID");

                        // The rebuilt report is saved on behalf of the original view's owner. The
                        // owner's FIRST_NAME serves as the user name.
                        DCUser dcUser = new DCUser();
                        Row userDetailsRow = dataObject.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId1, QueryConstants.EQUAL));
                        if (userDetailsRow == null) {
                            logger.log(Level.WARNING, "No user found for crSaveViewId : " + crSaveViewId);
                            continue;
                        }
                        String loginUserName = (String) userDetailsRow.get("FIRST_NAME");
                        Long userID = (Long) userDetailsRow.get("USER_ID");
                        dcUser.setUserID(userID);
                        dcUser.setName(loginUserName);
                        ArrayList<Long> crSaveViewIDs = new ArrayList<>();
                        crSaveViewIDs.add(crSaveViewId);
                        // A null report means the view or its sub-module row was not found.
                        // Skipping here leaves the old view and its schedules unchanged.
                        if (customReport == null) {
                            continue;
                        }
                        // An empty map means no selected column is left after the removed ones are
                        // dropped. No replacement is saved then, but
                        // the old view is still deleted below.
                        if (!customReport.isEmpty()) {
                            CustomReportsService service = new CustomReportsService();
                            Map responseMap = service.saveCustomReport(customReport, dcUser, customerId1, Boolean.TRUE);
                            CustomReportsCoreUtil.eventLogForCustomReport(790, responseMap);

                            // The new view's name comes from the save response under the key
                            // "viewName". It is used to repoint the schedules.
                            String crViewName = (String) responseMap.get("viewName");

                            // Schedules that refer to the old view id are switched to the new view
                            // name before the old view is deleted. This way they do not keep
                            // pointing at a deleted report.
                            ScheduleReportUtil.getInstance().replaceScheduleReportCustomReportViewID(crSaveViewId.toString(), crViewName);
                            
                        }
                        CustomReportUtil reportUtil = new CustomReportUtil();
                        // Deletion goes by the old CRVIEWNAME and the customer id. It runs both
                        // after a replacement is saved and when the rebuilt report came back
                        // empty.
                        reportUtil.deletexistingCR(previousViewName,customerId1);
                    }
                }
            }
        }
    }

    /**
     * Finds the COLUMN_ID of every column, in any sub-module of the "Inventory" module, whose
     * DISPLAY_NAME is one of the three keys. The inner joins restrict the result to columns linked
     * through CRSubModule to that module. The result is an empty list when nothing matches.
     */
    private ArrayList<Long> getRemoveColumnIds() throws Exception {
        String module = "Inventory";
        String[] displayNames = new String[]{"xml.report.OU_Name", "dc.common.OU_LOCATION", "dc.common.OU_DOMAIN"};
        logger.log(Level.INFO, "getRemoveColumnIds method called to get columnIds");
        SelectQuery columnQuery = new SelectQueryImpl(Table.getTable("CRModule"));

        Join subModuleJoin = new Join("CRModule", "CRSubModule", new String[]{"MODULE_ID"}
                , new String[]{"MODULE_ID"}, Join.INNER_JOIN);
        Join columnJoin = new Join("CRSubModule", "CRColumns", new String[]{"SUB_MODULE_ID"}
                , new String[]{"SUB_MODULE_ID"}, Join.INNER_JOIN);

        Criteria moduleCriteria = new Criteria(Column.getColumn("CRModule", "MODULE_NAME"), module, QueryConstants.EQUAL, false);
        Criteria displayCriteria = new Criteria(Column.getColumn("CRColumns", "DISPLAY_NAME"), displayNames, QueryConstants.IN);
        Criteria criteria = moduleCriteria.and(displayCriteria);

        columnQuery.addSelectColumn(Column.getColumn("CRColumns", "COLUMN_ID"));
        columnQuery.addJoin(subModuleJoin);
        columnQuery.addJoin(columnJoin);
        columnQuery.setCriteria(criteria);

        DataObject crColumnsDO;
        try {
            crColumnsDO = SyMUtil.getPersistence().get(columnQuery);

        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception in CustomReportModificationOneTimeTask.getRemoveColumnIds(),module: " + module, e);
            // Rethrown so that executeTask catches it and the completion flag is not set.
            throw e;
        }

        ArrayList<Long> columnIDs = new ArrayList<>();
        // An empty result simply yields no rows from the iterator, so the list stays empty.
        if (crColumnsDO != null) {
            Iterator columnIterator = crColumnsDO.getRows("CRColumns");
            while (columnIterator.hasNext()) {
                Row columnRow = (Row) columnIterator.next();
                columnIDs.add((Long) columnRow.get("COLUMN_ID"));
            }
        }
        logger.log(Level.INFO, "Custom Report columnIds to be removed are " + columnIDs);
        return columnIDs;
    }

    /**
     * Checks the view's selected columns first. Only if none match does it check the columns used
     * in its criteria. A DataAccessException is logged and rethrown unchecked, so the task stops
     * without being marked done.
     */
    private boolean checkCustomReportHasColumn(Long crSaveViewID, ArrayList<Long> columnIds) {
        boolean hasColumns = false;
        logger.log(Level.INFO, "checkCustomReportHasColumn method called to check crSaveView_id " + crSaveViewID);
        SelectQuery columnQuery = new SelectQueryImpl(Table.getTable("CRSaveViewDetails"));
        columnQuery.addSelectColumn(Column.getColumn("CRSaveViewDetails", "CRSAVEVIEW_ID"));
        columnQuery.addJoin(new Join("CRSaveViewDetails", "CRSaveColumnDetails", new String[]{"CRSAVEVIEW_ID"}
                , new String[]{"CRSAVEVIEW_ID"}, Join.INNER_JOIN));
        Criteria viewIdCriteria = new Criteria(Column.getColumn("CRSaveViewDetails", "CRSAVEVIEW_ID"), crSaveViewID, QueryConstants.EQUAL);
        // This IN criterion matches the view's selected columns against the removed ids. It only
        // tells whether at least one of them is present.
        Criteria columnCriteria = new Criteria(Column.getColumn("CRSaveColumnDetails", "COLUMN_ID"), columnIds.toArray(), QueryConstants.IN);
        viewIdCriteria = viewIdCriteria.and(columnCriteria);
        columnQuery.setCriteria(viewIdCriteria);

        try{
            DataObject criteriaDO = SyMUtil.getPersistence().get(columnQuery);
            if (criteriaDO != null && !criteriaDO.isEmpty()) {
                hasColumns = true;
            } else {
                SelectQuery criteriaQuery = new SelectQueryImpl(Table.getTable("CRSaveViewDetails"));
                criteriaQuery.addSelectColumn(Column.getColumn("CRSaveViewDetails", "CRSAVEVIEW_ID"));
                criteriaQuery.addJoin(new Join("CRSaveViewDetails", "CRToCriteriaRel", new String[]{"CRSAVEVIEW_ID"}, new String[]{"CRSAVEVIEW_ID"}, Join.INNER_JOIN));
                criteriaQuery.addJoin(new Join("CRToCriteriaRel", "CriteriaColumnDetails", new String[]{"CRITERIA_COLUMN_ID"}, new String[]{"CRITERIA_COLUMN_ID"}, Join.INNER_JOIN));
                Criteria criteria = new Criteria(Column.getColumn("CRSaveViewDetails", "CRSAVEVIEW_ID"), crSaveViewID, QueryConstants.EQUAL);
                Criteria criteriaColumnCriteria = new Criteria(Column.getColumn("CriteriaColumnDetails", "COLUMN_ID"), columnIds.toArray(), QueryConstants.IN);
                criteria = criteria.and(criteriaColumnCriteria);
                criteriaQuery.setCriteria(criteria);
                criteriaDO = SyMUtil.getPersistence().get(criteriaQuery);
                if (criteriaDO != null && !criteriaDO.isEmpty()) {
                    hasColumns = true;
                }
            }
        } catch(DataAccessException ex){
            logger.log(Level.SEVERE, "Exception while checking available columns in crSaveViewID : {0}", crSaveViewID);
            throw new RuntimeException(ex);
        }
        logger.log(Level.INFO, crSaveViewID + " has columns: " + hasColumns);
        return hasColumns;
    }

    /**
     * Returns null when the view row and its sub-module are not found, and an empty map when all
     * selected columns are removed. Otherwise it returns a map with reportName, reportDesc,
     * subModule, selectedColumns (column ids as strings) and criteria. That is the map passed to
     * saveCustomReport.
     */
    private Map getCustomReport(Long crSaveViewID, ArrayList<Long> columnIds) throws Exception {

        DCViewFilterUtil filterUtil = new DCViewFilterUtil();
        logger.log(Level.INFO, "getCustomReport method called to get details for crSaveView_id " + crSaveViewID);
        try {
            DataObject crDO = getCRViewQuery(crSaveViewID);
            // getCRViewQuery inner-joins CRSubModule. A view whose sub-module row is missing
            // therefore also yields null here.
            if (crDO.isEmpty()) {
                return null;
            }
            HashMap reportDetails = new HashMap();
            Row crViewRow = crDO.getFirstRow("CRSaveViewDetails");

            String reportName = (String) crViewRow.get("DISPLAY_CRVIEWNAME");
            String reportDesc = (String) crViewRow.get("CRVIEW_DESCRIPTION");
            Row subModuleRow = crDO.getFirstRow("CRSubModule");
            String subModule = (String) subModuleRow.get("SUB_MODULE_NAME");

            DataObject criteriaDO = getCustomReportCriteriaDO(crSaveViewID,columnIds);
            DCViewFilter criteria = filterUtil.convertToViewFilterModel(criteriaDO);
            // The filter list holds only the criteria on kept columns, in CRITERIA_ORDER. It falls
            // back to an empty list when conversion returns null, so the saved report then has no
            // criteria.
            List criteriaList = criteria != null ? criteria.getDcViewFilterCriteriaList() : new ArrayList<>();
            ArrayList<String> selectedColumns = getSelectedColumnsInCustomReport(crSaveViewID, columnIds);

            // The empty map tells the caller to delete the old view without saving a replacement.
            // None of the report fields are filled in that case.
            if (selectedColumns.isEmpty()) {
                return reportDetails;
            }
            reportDetails.put("reportName", reportName);
            reportDetails.put("reportDesc", reportDesc);
            reportDetails.put("subModule", subModule);
            reportDetails.put("selectedColumns", selectedColumns);
            reportDetails.put("criteria", criteriaList);

            return reportDetails;
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting Custom report id: " + crSaveViewID.toString(), ex);
            throw ex;
        }
    }

    /**
     * Returns at most the view's own row and its joined sub-module row. These supply the display
     * name, description and SUB_MODULE_NAME for the rebuilt report.
     */
    private DataObject getCRViewQuery(Long crSaveViewID) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CRSaveViewDetails"));

        query.addJoin(new Join("CRSaveViewDetails", "CRSubModule", new String[]{"SUB_MODULE_ID"}, new String[]{"SUB_MODULE_ID"}, Join.INNER_JOIN));

        query.addSelectColumn(Column.getColumn("CRSaveViewDetails", "CRSAVEVIEW_ID"));
        query.addSelectColumn(Column.getColumn("CRSaveViewDetails", "DISPLAY_CRVIEWNAME"));
        query.addSelectColumn(Column.getColumn("CRSaveViewDetails", "CRVIEW_DESCRIPTION"));
        query.addSelectColumn(Column.getColumn("CRSubModule", "SUB_MODULE_NAME"));

        Criteria viewIDCriteria = new Criteria(Column.getColumn("CRSaveViewDetails", "CRSAVEVIEW_ID"), crSaveViewID, QueryConstants.EQUAL);
        query.setCriteria(viewIDCriteria);

        try {
            DataObject crDetailsDO = SyMUtil.getPersistence().get(query);
            return crDetailsDO;
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception while fetching details of crSaveViewID: " + crSaveViewID.toString(), ex);
            throw ex;
        }
    }

    /**
     * Loads the view's criteria rows except those on removed columns. They are sorted by
     * CRITERIA_ORDER ascending, so the rebuilt filter keeps the original order.
     */
    private DataObject getCustomReportCriteriaDO(Long crSaveViewIDs, ArrayList<Long> columnIds) throws DataAccessException {
        logger.log(Level.INFO, "getCustomReportCriteriaDO method called to get criteria associated with crSaveView_id " + crSaveViewIDs);
        SelectQuery criteriaQuery = new SelectQueryImpl(Table.getTable("CRToCriteriaRel"));

        SortColumn sortColumn = new SortColumn(Column.getColumn("CriteriaColumnDetails", "CRITERIA_ORDER"), true);

        criteriaQuery.addSelectColumn(Column.getColumn("CriteriaColumnDetails", "COLUMN_ID"));
        criteriaQuery.addSelectColumn(Column.getColumn("CriteriaColumnDetails", "COMPARATOR"));
        criteriaQuery.addSelectColumn(Column.getColumn("CriteriaColumnDetails", "SEARCH_VALUE"));
        criteriaQuery.addSelectColumn(Column.getColumn("CriteriaColumnDetails", "SEARCH_VALUE_2"));
        criteriaQuery.addSelectColumn(Column.getColumn("CriteriaColumnDetails", "OP_CUSTOM_TYPE"));
        criteriaQuery.addSelectColumn(Column.getColumn("CriteriaColumnDetails", "LOGICAL_OPERATOR"));

        criteriaQuery.addJoin(new Join("CRToCriteriaRel", "CriteriaColumnDetails", new String[]{"CRITERIA_COLUMN_ID"}, new String[]{"CRITERIA_COLUMN_ID"}, Join.INNER_JOIN));

        Criteria criteria = new Criteria(Column.getColumn("CRToCriteriaRel", "CRSAVEVIEW_ID"), crSaveViewIDs, QueryConstants.EQUAL);
        // NOT_IN drops criteria on removed columns. The remaining rows keep their own
        // LOGICAL_OPERATOR values unchanged.
        Criteria OUCriteria = new Criteria(Column.getColumn("CriteriaColumnDetails", "COLUMN_ID"), columnIds.toArray(), QueryConstants.NOT_IN);
        criteria = criteria.and(OUCriteria);
        criteriaQuery.setCriteria(criteria);
        criteriaQuery.addSortColumn(sortColumn);

        try {
            DataObject criteriaDO = SyMUtil.getPersistence().get(criteriaQuery);
            return criteriaDO;
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception while querying criteria for crSaveViewIDs: " + crSaveViewIDs.toString(), ex);
            throw ex;
        }
    }

    /**
     * Returns the view's column ids as strings in DISPLAY_ORDER, skipping removed columns. For
     * example, saved columns 5, 9, 12 with 9 removed give ["5", "12"]. On any exception it logs
     * and rethrows it unchecked.
     */
    private ArrayList<String> getSelectedColumnsInCustomReport(Long crSaveViewID, ArrayList<Long> columnIds) {
        ArrayList<String> selectedColumns = new ArrayList<>();
        logger.log(Level.INFO, "getSelectedColumnsInCustomReport method called to get columnIds associated with crSaveView_id " + crSaveViewID);
        try {
            DataObject viewsWithCustomColumnDO = DBUtil.getDataObjectFromDB("CRSaveColumnDetails", "CRSAVEVIEW_ID", crSaveViewID);
            if (viewsWithCustomColumnDO != null) {
                // Sorting is done in memory on the loaded rows. The resulting string list follows
                // the view's display order.
                viewsWithCustomColumnDO.sortRows("CRSaveColumnDetails", new SortColumn[]{new SortColumn(new Column("CRSaveColumnDetails", "DISPLAY_ORDER"), true)});
                Iterator customColumnViewsIterator = viewsWithCustomColumnDO.getRows("CRSaveColumnDetails");
                while (customColumnViewsIterator.hasNext()) {
                    Row customColumnViewRow = (Row) customColumnViewsIterator.next();
                    Long columnID = (Long) customColumnViewRow.get("COLUMN_ID");
                    // Removed ids are compared as Long values with contains, so a column id equal
                    // to any removed id is dropped.
                    if (columnIds.contains(columnID)) {
                        continue;
                    }
                    selectedColumns.add(String.valueOf(columnID));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting selected column of crSaveView_id :  " + crSaveViewID.toString(), e);
            throw new RuntimeException(e);
        }
        return selectedColumns;
    }

}
