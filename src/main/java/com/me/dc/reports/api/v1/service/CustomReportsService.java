/*
 * Stores a user's custom report in stages. It checks the name and the columns, and rejects a name
 * that another report of the customer already shows unless isReplace is set. It then looks up the
 * sub-module and inserts the CRSaveViewDetails row alone to get its generated id. The view is
 * named after that id, and the customer link, the ordered column rows and the criteria rows (built
 * by addCriteriaRows) go in through one further add. When a step after the first insert fails, the
 * view row is deleted by its id and the failure surfaces as a 500.
 */
package com.me.dc.reports.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.common.api.v1.service.DCViewFilterService;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * Custom reports: a report a user saves from a custom report module's columns (CRSaveViewDetails
 * of the sub-module, its view named CRVIEWNAME), with its selected columns in order
 * (CRSaveColumnDetails), its filter (CriteriaColumnDetails through CRToCriteriaRel) and its customer
 * (CRToCustomerRel). A custom report item: reportName, reportDesc, subModule (CRSubModule name),
 * selectedColumns (CRColumns ids) and criteria (DCViewFilterCriteria).
 */
public class CustomReportsService {

    private static Logger logger = Logger.getLogger("CustomReportLogger");

    /**
     * Saves the custom report for the user and customer under a new view. The report name must not
     * be another report's of the customer, unless isReplace: the report then stands in for the one
     * of that name, which the caller removes. Gives viewName (the new view), crSaveViewID,
     * reportName, owner and customerID.
     */
    public Map saveCustomReport(Map customReport, DCUser dcUser, Long customerID, Boolean isReplace) throws DCAPIException {
        // A missing name becomes "", and trimming makes a blank name such as "   " empty too, so
        // both fail the check below with 400.
        String reportName = customReport.get("reportName") == null ? "" : String.valueOf(customReport.get("reportName")).trim();
        List selectedColumns = (List) customReport.get("selectedColumns");
        if (reportName.isEmpty() || selectedColumns == null || selectedColumns.isEmpty()) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA, "dc.reports.custom_report.invalid", new String[0]);
        }
        try {
            // Boolean.TRUE.equals treats a null isReplace as false, so the name check runs unless
            // the caller passes true.
            if (!Boolean.TRUE.equals(isReplace) && isReportNameTaken(reportName, customerID)) {
                throw new DCAPIException(Response.Status.CONFLICT, DCAPIErrorCodes.INVALID_DATA, "dc.reports.custom_report.name_exists", new String[0]);
            }
            Row subModuleRow = SyMUtil.getPersistence().get("CRSubModule",
                    new Criteria(Column.getColumn("CRSubModule", "SUB_MODULE_NAME"), customReport.get("subModule"), QueryConstants.EQUAL, false)).getRow("CRSubModule");
            // With no sub-module of that name, getRow gives null and the request is rejected as
            // invalid data before any insert.
            if (subModuleRow == null) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA, "dc.reports.custom_report.invalid", new String[0]);
            }
            DataObject reportDO = new WritableDataObject();
            Row viewRow = new Row("CRSaveViewDetails");
            viewRow.set("DISPLAY_CRVIEWNAME", reportName);
            viewRow.set("CRVIEW_DESCRIPTION", customReport.get("reportDesc"));
            viewRow.set("SUB_MODULE_ID", subModuleRow.get("SUB_MODULE_ID"));
            viewRow.set("USER_ID", dcUser.getUserID());
            reportDO.addRow(viewRow);
            // The first add stores only the view row, so the returned DataObject carries its
            // generated CRSAVEVIEW_ID, which the view name and every detail row need.
            reportDO = SyMUtil.getPersistence().add(reportDO);
            Long crSaveViewID = (Long) reportDO.getFirstValue("CRSaveViewDetails", "CRSAVEVIEW_ID");
            // For example, a generated id of 305 gives the view name CustomReport_305.
            String viewName = "CustomReport_" + crSaveViewID;
            try {
                // The row is read back from the DataObject returned by add, so the update targets
                // the stored row with its id.
                viewRow = reportDO.getFirstRow("CRSaveViewDetails");
                viewRow.set("CRVIEWNAME", viewName);
                reportDO.updateRow(viewRow);
                SyMUtil.getPersistence().update(reportDO);

                DataObject detailsDO = new WritableDataObject();
                Row customerRow = new Row("CRToCustomerRel");
                customerRow.set("CR_VIEW_ID", crSaveViewID);
                customerRow.set("CUSTOMER_ID", customerID);
                detailsDO.addRow(customerRow);
                // Columns keep the order of selectedColumns: ids [12, 7, 30] get DISPLAY_ORDER 0,
                // 1 and 2.
                int order = 0;
                for (Object columnID : selectedColumns) {
                    Row columnRow = new Row("CRSaveColumnDetails");
                    columnRow.set("CRSAVEVIEW_ID", crSaveViewID);
                    // Going through String accepts Integer, Long or numeric string ids alike; a
                    // value such as "abc" throws NumberFormatException, which the catch below
                    // handles by deleting the view.
                    columnRow.set("COLUMN_ID", Long.valueOf(String.valueOf(columnID)));
                    columnRow.set("DISPLAY_ORDER", order++);
                    detailsDO.addRow(columnRow);
                }
                addCriteriaRows(detailsDO, crSaveViewID, (List) customReport.get("criteria"));
                SyMUtil.getPersistence().add(detailsDO);
            } catch (Exception ex) {
                // Removes the view row inserted above, matched by its generated id, before the
                // exception is rethrown to the outer handler.
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("CRSaveViewDetails", "CRSAVEVIEW_ID"), crSaveViewID, QueryConstants.EQUAL));
                throw ex;
            }

            Map response = new HashMap();
            response.put("viewName", viewName);
            response.put("crSaveViewID", crSaveViewID);
            response.put("reportName", reportName);
            response.put("owner", dcUser.getName());
            response.put("customerID", customerID);
            logger.log(Level.INFO, "Custom report {0} of customer {1} saved as {2}", new Object[]{reportName, customerID, viewName});
            return response;
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            // Any other failure, including one rethrown after the view row was deleted, is logged
            // with the name and customer and answered with a 500.
            logger.log(Level.SEVERE, "Cannot save the custom report " + reportName + " of customer " + customerID, ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
    }

    /**
     * True when at least one report linked to this customer through CRToCustomerRel has this
     * display name. The inner join leaves out reports without a customer row, and the owner is not
     * considered.
     */
    private boolean isReportNameTaken(String reportName, Long customerID) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CRSaveViewDetails"));
        query.addJoin(new Join("CRSaveViewDetails", "CRToCustomerRel", new String[]{"CRSAVEVIEW_ID"}, new String[]{"CR_VIEW_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CRSaveViewDetails", "CRSAVEVIEW_ID"));
        query.setCriteria(new Criteria(Column.getColumn("CRSaveViewDetails", "DISPLAY_CRVIEWNAME"), reportName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("CRToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
        return !SyMUtil.getPersistence().get(query).isEmpty();
    }

    /** One CriteriaColumnDetails row per criterion, in order, linked to the report; several search values joined with "$@$", "between" in two values. */
    private void addCriteriaRows(DataObject dataObject, Long crSaveViewID, List criteriaList) throws Exception {
        if (criteriaList == null) {
            return;
        }
        int order = 0;
        for (Object item : criteriaList) {
            // An item that is not a DCViewFilterCriteria throws ClassCastException, which reaches
            // the catch in saveCustomReport.
            DCViewFilterCriteria criterion = (DCViewFilterCriteria) item;
            Row criteriaRow = DCViewFilterService.criteriaColumnRow(criterion, order++);
            dataObject.addRow(criteriaRow);
            Row relRow = new Row("CRToCriteriaRel");
            relRow.set("CRSAVEVIEW_ID", crSaveViewID);
            // Copies the criterion row's CRITERIA_COLUMN_ID as it stands before the add; both rows
            // go into the same DataObject that saveCustomReport adds in one call.
            relRow.set("CRITERIA_COLUMN_ID", criteriaRow.get("CRITERIA_COLUMN_ID"));
            dataObject.addRow(relRow);
        }
    }
}
