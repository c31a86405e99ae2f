/*
 * Supports the software-category views. fetchAndCacheSelectQuery left-joins InvSWCategory to a
 * derived table, also named InvSWCategoryRel, that counts software per category; the count is
 * limited to the logged-in technician's software unless that technician manages all computers.
 * setCriteria uses the numeric toolID request parameter to decide what to do: it either selects
 * that count as SOFTWARE_COUNT or filters by category and technician. Both methods log their
 * exceptions and carry on with the query as it stands.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CategorizeSWTRAction extends DCViewRetrieverAction {

    static String className = CategorizeSWTRAction.class.getName();
    static Logger logger = Logger.getLogger(className);

    // Joins a per-category software count, restricted to the technician's software when needed
    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewCtx);
        // The join is skipped when the query already has a subquery or an InvSWCategoryRel table,
        // because the derived table reuses that name.
        if (!selectQuery.containsSubQuery() && !DBUtil.isTablePresentInQuery(selectQuery, "InvSWCategoryRel")) {
            try {
                Long technicianID = SYMClientUtil.getLoginId(viewCtx.getRequest());
                Table invSWCategoryTable = Table.getTable("InvSWCategory");
                SelectQuery subSQ = new SelectQueryImpl(Table.getTable("InvSWCategoryRel"));
                subSQ.addSelectColumn(Column.getColumn("InvSWCategoryRel", "SW_CATEGORY_ID"));
                // The count is aliased back to SOFTWARE_ID. Outer references to
                // InvSWCategoryRel.SOFTWARE_ID therefore read the per-category count, which
                // setCriteria selects as SOFTWARE_COUNT.
                Column column_software_id = Column.getColumn("InvSWCategoryRel", "SOFTWARE_ID").count();
                column_software_id.setColumnAlias("SOFTWARE_ID");
                subSQ.addSelectColumn(column_software_id);
                // For technicians who do not manage all computers, the inner join keeps only
                // software rows listed for their TECH_ID, so the counts cover only their software.
                if (!DMUserHandler.isUserManagingAllComputers(technicianID)) {
                    subSQ.addJoin(new Join("InvSWCategoryRel", "InvTechSWSummary", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN));
                    Criteria techCriteria = new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"), technicianID, QueryConstants.EQUAL);
                    subSQ.setCriteria(techCriteria);

                }
                List list = new ArrayList();
                Column groupByCol = Column.getColumn("InvSWCategoryRel", "SW_CATEGORY_ID");
                list.add(groupByCol);
                // Grouping yields one row per category. For example, three software rows in
                // category 4 give the row (4, 3).
                GroupByClause groupBy = new GroupByClause(list);
                subSQ.setGroupByClause(groupBy);
                DerivedTable dtab = new DerivedTable("InvSWCategoryRel", subSQ);
                if (!selectQuery.getTableList().contains("InvSWCategory")) {
                    // A LEFT join keeps categories that have no matching software; for those
                    // categories the count column has no value.
                    selectQuery.addJoin(new Join(invSWCategoryTable, dtab, new String[] { "SW_CATEGORY_ID" }, new String[] { "SW_CATEGORY_ID" }, Join.LEFT_JOIN));
                }

            } catch (Exception e) {
                // On failure the query is returned without the count join, so any view reading
                // SOFTWARE_COUNT has no derived table to draw on.
                logger.log(Level.WARNING, "Exception while dynamic join ---- :", e);
            }
        }
        return selectQuery;
    }

    // Criteria added in case of swCategory filter in myview for technician
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        logger.log(Level.FINE, "Inventory Management : setCriteria in CategorizeSWTRAction");
        try {
            HttpServletRequest request = viewCtx.getRequest();
            String toolID = request.getParameter("toolID");
            Long technicianID = SYMClientUtil.getLoginId(request);
            // With no toolID, or an empty one, no criteria are changed. A non-numeric toolID
            // throws in parseInt and is logged by the outer catch.
            if (toolID != null && !"".equals(toolID)) {
                int viewID = Integer.parseInt(toolID);
                switch (viewID) {
                    case 2141:
                    case 200005:
                        // This reads the aliased count from the derived table added in
                        // fetchAndCacheSelectQuery.
                        Column swCount = new Column("InvSWCategoryRel", "SOFTWARE_ID");
                        swCount.setColumnAlias("SOFTWARE_COUNT");
                        selectQuery.addSelectColumn(swCount);
                        break;
                    case 2142:
                    case 200006:
                    case 200007:
                        Criteria criteria = null;
                        String categoryId_str = request.getParameter("swCategory");
                        // A numeric swCategory filters to that category: "12" gives SW_CATEGORY_ID
                        // = 12. "notAssigned" compares the category ID with null. "all", or a
                        // missing parameter, adds no category condition.
                        if (!"notAssigned".equals(categoryId_str) && !"all".equals(categoryId_str) && categoryId_str != null) {
                            try {
                                long categoryID = new Long(categoryId_str).longValue();
                                criteria = new Criteria(Column.getColumn("InvSWCategory", "SW_CATEGORY_ID"), categoryID, QueryConstants.EQUAL);
                            } catch (NumberFormatException nfe) {
                                logger.log(Level.WARNING, "Invalid software category value :", nfe);
                            }
                        } else if ("notAssigned".equals(categoryId_str)) {
                            criteria = new Criteria(Column.getColumn("InvSWCategory", "SW_CATEGORY_ID"), null, QueryConstants.EQUAL);
                        }
                        // Technicians who do not manage all computers see only software linked to
                        // their TECH_ID through InvTechSWSummary.
                        if (!DMUserHandler.isUserManagingAllComputers(technicianID)) {
                            selectQuery.addJoin(new Join("InvSW", "InvTechSWSummary", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN));
                            Criteria techCriteria = new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"), technicianID, QueryConstants.EQUAL);
                            if (criteria == null) {
                                criteria = techCriteria;
                            } else {
                                criteria = criteria.and(techCriteria);
                            }
                        }
                        if (criteria != null) {
                            // When set, the criteria replace anything already on the query. With
                            // no category and an all-computers user, the query is left as it was.
                            selectQuery.setCriteria(criteria);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while setting Criteria for Software Category View :", e);
        }
        // The superclass is called even after a logged exception, so the view still renders with
        // whatever criteria were set.
        super.setCriteria(selectQuery, viewCtx);
    }
}
