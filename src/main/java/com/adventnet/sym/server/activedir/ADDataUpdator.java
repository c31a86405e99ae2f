/*
 * Stores the AD objects that arrive as lists of rows whose first element is the Resource row.
 * addResource inserts that Resource row on its own and reads back the RESOURCE_ID from the data
 * object that add returns. It then stamps that id on the remaining rows and adds them together.
 * populateResourceDetails first looks up an existing resource by the ADResource GUID, the resource
 * type and the domain, and merges the incoming columns into the stored rows of each table. When no
 * resource matches, it falls back to addResource. Every read and write goes through
 * SyMUtil.getPersistence(), so each update or add commits on its own.
 */
package com.adventnet.sym.server.activedir;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.SyMLogger;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the Active Directory objects that the server keeps to the database: each object is a
 * Resource row with its ADResource row (GUID, DN, parent) and the row of its kind (ADUser for
 * users), the last update of each domain is kept in ADUpdateStatus, and the row counts of the
 * report views in ViewSummary.
 */
public class ADDataUpdator {

    private static Logger logger = SyMLogger.getADLogger();

    /**
     * Lazily created shared instance; getInstance is synchronized so that concurrent first calls
     * still create only one.
     */
    private static ADDataUpdator adDataUpdator = null;

    public static synchronized ADDataUpdator getInstance() {
        if (adDataUpdator == null) {
            adDataUpdator = new ADDataUpdator();
        }
        return adDataUpdator;
    }

    /**
     * Adds each object: a list holding its Resource row first and then the rows of its AD tables,
     * which get the new RESOURCE_ID.
     */
    public void addUserResourceDetails(List adObjects) throws DataAccessException {
        // Each element must be a List of Row objects with the Resource row at index 0. A
        // DataAccessException on one object stops the loop, and the objects added before it stay
        // stored.
        for (Object adObject : adObjects) {
            addResource((List) adObject);
        }
    }

    /**
     * Updates the objects of the given type that are already stored (found by the GUID of their
     * ADResource row in their domain) and adds the others.
     */
    public void populateResourceDetails(List adObjects, int resourceType) throws DataAccessException {
        for (Object adObject : adObjects) {
            List rows = (List) adObject;
            Row resRow = (Row) rows.get(0);
            // The match needs the GUID of the object's ADResource row; with no ADResource row or a
            // null GUID, getResourceID gives null and the object is added as new.
            Long resourceID = getResourceID(getGUID(rows), (String) resRow.get("DOMAIN_NETBIOS_NAME"), resourceType);
            if (resourceID == null) {
                addResource(rows);
                continue;
            }
            // Set before the loop because resRow is also rows.get(0), so the merge below carries
            // the new update time into the stored Resource row.
            resRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
            for (Object rowObj : rows) {
                Row row = (Row) rowObj;
                // Each row is looked up in its own table by the found RESOURCE_ID; when several
                // rows match, only the first one is updated.
                Criteria criteria = new Criteria(Column.getColumn(row.getTableName(), "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
                DataObject dataObject = SyMUtil.getPersistence().get(row.getTableName(), criteria);
                // A table with no row yet for an existing resource gets the incoming row inserted
                // under the found id, for example a kind row first stored in a later sync.
                if (dataObject.isEmpty()) {
                    row.set("RESOURCE_ID", resourceID);
                    dataObject.addRow(row);
                } else {
                    Row stored = dataObject.getFirstRow(row.getTableName());
                    for (Object column : row.getColumns()) {
                        // RESOURCE_ID and DB_ADDED_TIME stay as stored, keeping the key and the
                        // first add time; every other column the incoming row lists overwrites the
                        // stored value.
                        if (!"RESOURCE_ID".equals(column) && !"DB_ADDED_TIME".equals(column)) {
                            stored.set((String) column, row.get((String) column));
                        }
                    }
                    dataObject.updateRow(stored);
                }
                // Written once per row, so if a later table fails, the tables before it in the
                // list are already updated.
                SyMUtil.getPersistence().update(dataObject);
            }
        }
    }

    /**
     * Keeps the update status (codes 5002 to 5006) and time of a domain's objects of the given
     * type; 111 stands for the whole domain.
     */
    public void updateADUpdateStatus(Long resourceID, int resourceType, int updateStatus, long updatedTime) {
        // Without a domain resource nothing is stored; the call only logs.
        if (resourceID == null) {
            logger.log(Level.WARNING, "No domain resource given for the AD update status {0}", updateStatus);
            return;
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADUpdateStatus", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ADUpdateStatus", "RESOURCE_TYPE"), resourceType, QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get("ADUpdateStatus", criteria);
            // Keeps one row per resource and type: an existing row is overwritten with the new
            // status and time, otherwise a new row is built.
            Row row = dataObject.isEmpty() ? new Row("ADUpdateStatus") : dataObject.getFirstRow("ADUpdateStatus");
            row.set("UPDATE_STATUS", updateStatus);
            row.set("LAST_UPDATED_TIME", updatedTime);
            // The key columns are set only on a new row, because an existing row already matched
            // on them.
            if (dataObject.isEmpty()) {
                row.set("RESOURCE_ID", resourceID);
                row.set("RESOURCE_TYPE", resourceType);
                dataObject.addRow(row);
            } else {
                dataObject.updateRow(row);
            }
            SyMUtil.getPersistence().update(dataObject);
        } catch (Exception ex) {
            // Failures are logged and not thrown, so a caller cannot tell that the status was not
            // saved.
            logger.log(Level.WARNING, "Exception while updating the AD update status of resource " + resourceID, ex);
        }
    }

    /**
     * Stores in ViewSummary the number of rows of every report view (the views of the report
     * sub-categories), counted from the view's definition; a view without a definition has none.
     */
    public void updateViewCountSummary() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ViewParams"));
            // The inner join limits the count to views that have a report sub-category.
            query.addJoin(new Join("ViewParams", "ReportSubCategory", new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ViewParams", "*"));
            DataObject viewDO = SyMUtil.getPersistence().get(query);
            Iterator rows = viewDO.getRows("ViewParams");
            while (rows.hasNext()) {
                Row viewRow = (Row) rows.next();
                Object viewID = viewRow.get("VIEW_ID");
                // Each view's count is recomputed by running its full query, so the cost grows
                // with the number and size of the views.
                int count = getViewRecordCount((String) viewRow.get("VIEW_NAME"));
                Criteria criteria = new Criteria(Column.getColumn("ViewSummary", "VIEW_ID"), viewID, QueryConstants.EQUAL);
                DataObject summaryDO = SyMUtil.getPersistence().get("ViewSummary", criteria);
                Row summaryRow = summaryDO.isEmpty() ? new Row("ViewSummary") : summaryDO.getFirstRow("ViewSummary");
                summaryRow.set("RECORD_COUNT", count);
                if (summaryDO.isEmpty()) {
                    // VIEW_ID is written as a long whatever numeric type the ViewParams row holds.
                    summaryRow.set("VIEW_ID", ((Number) viewID).longValue());
                    summaryDO.addRow(summaryRow);
                } else {
                    summaryDO.updateRow(summaryRow);
                }
                SyMUtil.getPersistence().update(summaryDO);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating the view count summary", ex);
        }
    }

    /**
     * Builds the view's select query from its ViewContext through DMViewRetrieverAction (with a
     * null request) and counts its records; an unknown view name gives 0.
     */
    private int getViewRecordCount(String viewName) throws Exception {
        ViewContext viewContext = ViewContext.getViewContext(viewName, null);
        if (viewContext == null) {
            return 0;
        }
        return DBUtil.getRecordCount(new DMViewRetrieverAction().getSelectQuery(null, viewContext));
    }

    /**
     * Two separate adds: the Resource row first, to get its id, then the other rows. If the second
     * add fails, the Resource row stays without its AD rows.
     */
    private void addResource(List rows) throws DataAccessException {
        Row resRow = (Row) rows.get(0);
        DataObject resDO = new WritableDataObject();
        resDO.addRow(resRow);
        resDO = SyMUtil.getPersistence().add(resDO);
        Long resourceID = (Long) resDO.getFirstValue("Resource", "RESOURCE_ID");
        DataObject adDO = new WritableDataObject();
        for (int i = 1; i < rows.size(); i++) {
            Row row = (Row) rows.get(i);
            row.set("RESOURCE_ID", resourceID);
            adDO.addRow(row);
        }
        // With only the Resource row in the list there is nothing more to add, so the second add
        // is skipped.
        if (rows.size() > 1) {
            SyMUtil.getPersistence().add(adDO);
        }
    }

    /**
     * Returns the GUID of the first ADResource row in the list, or null when there is none.
     */
    private String getGUID(List rows) {
        for (Object rowObj : rows) {
            Row row = (Row) rowObj;
            if ("ADResource".equals(row.getTableName())) {
                return (String) row.get("GUID");
            }
        }
        return null;
    }

    /**
     * Several ADResource rows can carry the GUID. Each one is checked against Resource for the
     * type and, when given, the domain (matched in any case), and the first match wins. With a
     * null domain, a resource in any domain matches.
     */
    private Long getResourceID(String guid, String domainName, int resourceType) throws DataAccessException {
        if (guid == null) {
            return null;
        }
        Criteria criteria = new Criteria(Column.getColumn("ADResource", "GUID"), guid, QueryConstants.EQUAL);
        DataObject adDO = SyMUtil.getPersistence().get("ADResource", criteria);
        Iterator rows = adDO.getRows("ADResource");
        while (rows.hasNext()) {
            Long resourceID = (Long) ((Row) rows.next()).get("RESOURCE_ID");
            Criteria resCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), resourceType, QueryConstants.EQUAL));
            if (domainName != null) {
                resCriteria = resCriteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));
            }
            if (!SyMUtil.getPersistence().get("Resource", resCriteria).isEmpty()) {
                return resourceID;
            }
        }
        return null;
    }
}
