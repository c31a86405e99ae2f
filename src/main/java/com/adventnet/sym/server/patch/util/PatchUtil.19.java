package com.adventnet.sym.server.patch.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.webclient.admin.SettingsUtil;
import com.adventnet.sym.webclient.reports.DCUtilAccessImpl;
import com.adventnet.sym.webclient.reports.SYMReportUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.compliance.core.utils.QuarantineUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.ems.framework.summaryscope.utils.SummaryScopeConstants;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility methods for patch scopes, reporting, version collections, health severity counts and
 * message formatting.
 */
public class PatchUtil {

    private static final Logger logger = Logger.getLogger("PatchManagementLogger");
    private static String sourceClass = "PatchUtil";


    /**
     * Returns the summary scope IDs of remote-office scopes whose branch office belongs to one of
     * the given customers. An error is logged with its message only and yields an empty list.
     */
    public List getBOScopesForCustomerIds(Long[] customerIdArray) {
        final String methodName = "getBOScopesForCustomerIds";
        List boScopeList = new ArrayList();
        try {
            Criteria summaryScopeRoScopeJoinCriteria = new Criteria(Column.getColumn("SummaryScopeDefn", "SUMMARY_SCOPE_ID"), Column.getColumn("ROScopeRel", "SUMMARY_SCOPE_ID"), 0);
            // The scope-type filter sits in the join condition, so only remote-office scopes are
            // joined to ROScopeRel.
            summaryScopeRoScopeJoinCriteria = summaryScopeRoScopeJoinCriteria.and(new Criteria(Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE"), SummaryScopeConstants.REMOTE_OFFICE, 0));

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SummaryScopeDefn"));
            selectQuery.addJoin(new Join("SummaryScopeDefn", "ROScopeRel", summaryScopeRoScopeJoinCriteria, 2));
            selectQuery.addJoin(new Join("ROScopeRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 2));
            selectQuery.setCriteria(new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), customerIdArray, 8));
            selectQuery.addSelectColumn(Column.getColumn("SummaryScopeDefn", "SUMMARY_SCOPE_ID"));

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator summaryScopedefnRowIterator = dataObject.getRows("SummaryScopeDefn");
                boScopeList = DBUtil.getColumnValuesAsList(summaryScopedefnRowIterator, "SUMMARY_SCOPE_ID");
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + ".Method :: " + methodName + ".  Exception is " + exp.getMessage());
        }
        return boScopeList;
    }



    /**
     * True when any PMPatchAppType row for this patch matches the "office" app type criterion.
     * Data access errors propagate to the caller.
     */
    public boolean isOfficePatch(long patchID) throws DataAccessException {
        boolean isOfficePatch = Boolean.FALSE;
        Criteria patchCrit = new Criteria(Column.getColumn("PMPatchAppType", "PATCHID"), patchID, 0);
        Criteria appTypeCrit = new Criteria(Column.getColumn("PMPatchAppType", "APPTYPE"), "office", 12);
        Criteria criteria = patchCrit.and(appTypeCrit);
        DataObject officePatchDO = DataAccess.get("PMPatchAppType", criteria);
        if ((officePatchDO != null) && (!officePatchDO.isEmpty())) {
            isOfficePatch = Boolean.TRUE;
        }
        return isOfficePatch;
    }
    public HashMap<String, Object> getQueryReportInfoMap(Long loginID) {

        HashMap<String, Object> queryReportInfoMap = new HashMap<String, Object>();
        boolean reportInfoMsgNeeded = Boolean.FALSE;
        List<String> queryReportList = new ArrayList<String>();

        try {
            String renderReportInfoMsg = getPatchDBParameter("Render_Report_Info_Msg");

            // "No", in any case, turns the message off. A missing parameter or any other value
            // falls through to the role check.
            if ((renderReportInfoMsg != null) && (renderReportInfoMsg.equalsIgnoreCase("No"))) {
                reportInfoMsgNeeded = Boolean.FALSE;
            } else if ((DCCoreUserHandler.isUserInRole(loginID, "PatchMgmt_Read")) || (DCCoreUserHandler.isUserInRole(loginID, "Report_Read"))) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CRSaveViewDetails"));
                selectQuery.addSelectColumn(Column.getColumn("CRSaveViewDetails", "*"));
                Criteria criteria = new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), "TechAffPatchStatus", 12, Boolean.FALSE);
                criteria = criteria.or(new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), "TechAffSystemCount", 12, Boolean.FALSE));
                criteria = criteria.or(new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), "TechnicianPatchReports", 12, Boolean.FALSE));
                criteria = criteria.or(new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), "CustAffPatchStatus", 12, Boolean.FALSE));
                criteria = criteria.or(new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), "CustAffSystemCount", 12, Boolean.FALSE));
                criteria = criteria.or(new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), "CustomerPatchReports", 12, Boolean.FALSE));
                criteria = criteria.or(new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), "BOAffPatchStatus", 12, Boolean.FALSE));
                criteria = criteria.or(new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), "BOAffSystemCount", 12, Boolean.FALSE));
                criteria = criteria.or(new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), "BOPatchReports", 12, Boolean.FALSE));
                criteria = criteria.or(new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), "CustSeverityPatchCnt", 12, Boolean.FALSE));
                criteria = criteria.or(new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), "TechSeverityPatchCnt", 12, Boolean.FALSE));

                selectQuery.setCriteria(criteria);
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                // The flag becomes true as soon as any saved report uses one of the listed
                // queries, and reportList collects their display names.
                if ((dataObject != null) && !(dataObject.isEmpty())) {
                    reportInfoMsgNeeded = Boolean.TRUE;
                    Iterator<Row> crSaveViewDetailsRowIterator = dataObject.getRows("CRSaveViewDetails");
                    while (crSaveViewDetailsRowIterator.hasNext()) {
                        Row crsaveViewDetailsRow = crSaveViewDetailsRowIterator.next();
                        queryReportList.add((String) crsaveViewDetailsRow.get("DISPLAY_CRVIEWNAME"));
                    }
                }

            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while determining Query Report Info Message is needed.  Exception is ", exp);
        }
        // Both keys are always present, even after an exception, so callers can read them without
        // null checks.
        queryReportInfoMap.put("reportInfoMsgNeeded", reportInfoMsgNeeded);
        queryReportInfoMap.put("reportList", queryReportList);
        return queryReportInfoMap;
    }

    /**
     * Despite the name, this returns customer IDs, one per matching CustomerScopeRel row, not a
     * flag. A customer linked through several scopes can appear more than once. An empty list
     * means no match or a failure.
     */
    public ArrayList<Long> isTechSummaryRequired(Long techId, Long[] customerId) {
        ArrayList<Long> techSummaryReqList = new ArrayList<Long>();

        try {
            Persistence persistence = SyMUtil.getPersistence();

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SummaryReqScopes"));

            selectQuery.addJoin(new Join("SummaryReqScopes", "TechnicianScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, 2));
            selectQuery.addJoin(new Join("TechnicianScopeRel", "CustomerScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), techId, 0);
            // A null customerId array applies no customer filter, so rows for every customer of
            // this technician are returned.
            if (customerId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"), customerId, 8));
            }
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("SummaryReqScopes", "SUMMARY_SCOPE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("TechnicianScopeRel", "TECH_ID"));
            selectQuery.addSelectColumn(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("TechnicianScopeRel", "TECH_SCOPE_REL_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomerScopeRel", "SUMMARY_SCOPE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomerScopeRel", "CUST_SCOPE_REL_ID"));
            DataObject dataObject = persistence.get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator customScopeRelItr = dataObject.getRows("CustomerScopeRel");
                while (customScopeRelItr.hasNext()) {
                    Row row = (Row) customScopeRelItr.next();
                    techSummaryReqList.add((Long) row.get("CUSTOMER_ID"));
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return techSummaryReqList;
    }

    public void addToVersionChangedCollection(ArrayList collectionIds){
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("VersionChangedColln"));
            Column col = Column.getColumn("VersionChangedColln", "COLLECTION_ID");
            Criteria criteria = new Criteria(col, collectionIds.toArray(), 8);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            ArrayList collIDsAlreadyExist = new ArrayList();
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("VersionChangedColln");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    collIDsAlreadyExist.add(row.get("COLLECTION_ID"));
                } 
            }

            dataObject = SyMUtil.getPersistence().constructDataObject();
            // Only IDs not already in VersionChangedColln are added, so repeated calls for the
            // same collection insert no second row.
            for (Object collectionId : collectionIds) {
                if(!collIDsAlreadyExist.contains(collectionId)){
                    Row row = new Row("VersionChangedColln");
                    row.set("COLLECTION_ID", collectionId);
                    dataObject.addRow(row);
                }
            }
            SyMUtil.getPersistence().add(dataObject);
            // This logs the whole input list, including IDs that were skipped because they already
            // existed.
            logger.log(Level.INFO, "CollectionId added to VERSIONCHANGEDCOLLN table are : {0}", new Object[]{collectionIds});
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while adding collection ID to VersionChangedColln",ex);
        }
    }
    
    public String getBaseServerUrl() {
        return new DCUtilAccessImpl().getServerURL();
    }

    /**
     * Only the first character is checked: "[1]" and " {" both give false. A null input throws
     * inside the try, is logged and gives false.
     */
    public static boolean isJsonData(String data) {
        boolean isJson = false;
        try {
            if (data.startsWith("{")) {
                isJson = true;
            } else {
                isJson = false;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred ", ex);
        }
        return isJson;
    }
    /**
     * Closes every message mapped to the action for the current user on the patch home page. Any
     * failure is rethrown as an internal-error DCAPIException carrying the original message.
     */
    public void hideMessageForAction(String actionName) throws DCAPIException {
        try {
            Long userID1 = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            DataObject contentDO = new PatchConfigUtil().getActionToStatusData(actionName);
            Iterator closedItr = contentDO.getRows("MsgContent");
            while (closedItr.hasNext()) {
                Row row = (Row) closedItr.next();
                Long msgid = (Long) row.get("MSG_CONTENT_ID");
                Long pageid = PatchConstants.PATCH_HOMEPAGE;
                MessageProvider.getInstance().closeMsgForUser(userID1, msgid, pageid);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while creating task...", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, e.getMessage(), new String[0]);
        }
    }

    public Long getTimeInMillieseconds() {
        return System.currentTimeMillis();
    }
    /**
     * Integer division truncates, e.g. 12999 ms gives 12 s.
     */
    public Long getTimeInSeconds() {
        return System.currentTimeMillis() / 1000L;
    }
    
    public static void updatePatchScanFailedErrorCode(Long resID, int errorCode) {
        try {
            Column col = new Column("PatchClientScanError", "RESOURCE_ID");
            Criteria criteria = new Criteria(col, resID, 0);
            SelectQuery query = new SelectQueryImpl(new Table("PatchClientScanError"));
            query.addSelectColumn(new Column("PatchClientScanError", "*"));
            query.setCriteria(criteria);
            DataObject dobj = DataAccess.get(query);
            // Upsert keyed by RESOURCE_ID. An existing row has its ERROR_CODE overwritten;
            // otherwise a new row is inserted.
            if (!dobj.isEmpty()) {
                Row row = dobj.getRow("PatchClientScanError", criteria);
                if (row != null) {
                    row.set("ERROR_CODE", errorCode);
                    dobj.updateRow(row);
                } else {
                    row = new Row("PatchClientScanError");
                    row.set("RESOURCE_ID", resID);
                    row.set("ERROR_CODE", errorCode);
                    dobj.addRow(row);
                }
                DataAccess.update(dobj);
            } else {
                Row row = new Row("PatchClientScanError");
                row.set("RESOURCE_ID", resID);
                row.set("ERROR_CODE", errorCode);
                dobj.addRow(row);
                DataAccess.add(dobj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void insertToHealthToSevCount(Long customerId) {

        try {
            Persistence pers = com.adventnet.sym.server.util.SyMUtil.getPersistence();
            DataObject healthToSevDo = pers.constructDataObject();
            healthToSevDo = pers.get("HealthToSeverityCount", new Criteria(Column.getColumn("HealthToSeverityCount", "CUSTOMER_ID"), customerId, 0));
                    

            // Default rows are seeded only when this customer has no rows yet, so repeated calls
            // never overwrite customised counts.
            if ((healthToSevDo == null) || (healthToSevDo.isEmpty())) {
                logger.log(Level.INFO, "No Data in HealthToSeverityCount Table... Going to insert Default data into it for cust id: " + customerId);

                Row healthToSevRow = new Row("HealthToSeverityCount");
                healthToSevRow.set("CUSTOMER_ID", customerId);
                // HEALTH_TYPE 3 counts CRITICAL and IMPORTANT patches; the next row, HEALTH_TYPE
                // 2, counts MODERATE and LOW.
                healthToSevRow.set("HEALTH_TYPE", 3);
                healthToSevRow.set("CRITICAL", 1);
                healthToSevRow.set("IMPORTANT", 1);
                healthToSevRow.set("MODERATE", 0);
                healthToSevRow.set("LOW", 0);
                healthToSevDo.addRow(healthToSevRow);

                healthToSevRow = new Row("HealthToSeverityCount");
                healthToSevRow.set("CUSTOMER_ID", customerId);
                healthToSevRow.set("HEALTH_TYPE", 2);
                healthToSevRow.set("CRITICAL", 0);
                healthToSevRow.set("IMPORTANT", 0);
                healthToSevRow.set("MODERATE", 1);
                healthToSevRow.set("LOW", 1);
                healthToSevDo.addRow(healthToSevRow);

                // update is used to persist the two rows just added to the fetched DataObject.
                pers.update(healthToSevDo);
                logger.log(Level.INFO, "Inserted data successfully in HealthToSeverityCount");
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to delete the duplicate entries in  HealthToSeverityCount due to " + e.getMessage(), e);
        }

    }
    /**
     * Rewrites the named column in place and returns the same DataObject; other tables and columns
     * are left untouched.
     */
    public DataObject changeLongToDate(DataObject dataObject, String tableName, String convcolumnName) {
        final String methodName = "changeLongToDate";
        try {
            Iterator rowIterator = dataObject.getRows(tableName);
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                List columnNames = row.getColumns();
                Iterator columnIterator = columnNames.iterator();
                while (columnIterator.hasNext()) {
                    String columnName = (String) columnIterator.next();
                    if (columnName.equals(convcolumnName)) {
                        Long columnContent = (Long) row.get(columnName);
                        String dloadTime = new Date(columnContent).toString();
                        // The Date string is built even for zero, but a zero value is left as the
                        // original Long. A null value fails on unboxing in the line above, and the
                        // outer catch then leaves every later row unconverted.
                        if(columnContent!=0){
                            // After this the column holds a String from Date.toString(), in the
                            // JVM default time zone, so callers must not read it back as a Long.
                            row.set(columnName, dloadTime);
                        }
                    }
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, methodName, "Exception while getting the variables for tableName " + tableName + " convcolumnName " + convcolumnName, e);
        }
        return dataObject;
    }
    
    public DataObject getI18NString(DataObject dataObject, String tableName, String convcolumnName) {
        final String methodName = "getI18NString";
        try {
            Iterator rowIterator = dataObject.getRows(tableName);
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                List columnNames = row.getColumns();
                Iterator columnIterator = columnNames.iterator();
                while (columnIterator.hasNext()) {
                    String columnName = (String) columnIterator.next();
                    if (columnName.equals(convcolumnName)) {
                        // Each lookup has its own try, so one failing key does not stop the
                        // remaining rows.
                        try {
                            String columnContent = I18N.getMsg((String) row.get(columnName), new Object[0]);
                            // A null or empty translation keeps the stored key unchanged.
                            if ((columnContent != null) && (!columnContent.isEmpty())) {
                                row.set(columnName, columnContent);
                            }
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, methodName, "Exception while getting the variables for tableName " + tableName + " convcolumnName " + convcolumnName, e);
        }
        return dataObject;
    }
    public DataObject setConfigDetailsLink(DataObject dataObject, Long collectionId, Long userId) {
        final String methodName = "setConfigDetailsLink";
        try {
            Iterator rowIterator = dataObject.getRows("Collection");
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                String configName = (String) row.get("COLLECTION_NAME");
                if ((configName != null) && (!configName.isEmpty())) {
                    String serverURL = ApiFactoryProvider.getUtilAccessAPI().getServerURL();
                    // The NAT URL replaces the server URL only for non-SAS installs where NAT is
                    // configured; otherwise the server URL is kept.
                    if (!com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.isSAS()) {
                        if (SettingsUtil.isNATConfigured()) {
                            serverURL = SYMReportUtil.getServerNATURL();
                        }
                    }

                    // The same collectionId is used for every row, so all links in this DataObject
                    // point to one quarantine group summary.
                    Long grpResId = QuarantineUtil.getGrpResIdFromQuarantine(collectionId);
                    String taskUrl = serverURL + "/webclient#/uems/patch-mgmt/compliance/quarantine-machines/summary/" + grpResId;

                    // The display name is HTML-escaped because it is placed inside markup; the URL
                    // is built from server settings and the group ID.
                    configName = "<a href=" + taskUrl + " target=\"_blank\">" + escapeHtml(configName) + "</a>";
                    row.set("COLLECTION_NAME", configName);

                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, methodName, "Exception while getting the variables for collectionId " + collectionId + " userId " + userId, e);
        }
        return dataObject;
    }

    /**
     * Escapes the five HTML-special characters, e.g. A&B <"x"> becomes A&amp;B
     * &lt;&quot;x&quot;&gt;. A null text throws.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
