/*
 * Adds a managed-computer count per customer to the table view's query and restricts the query to
 * the customers returned by CustomerInfoUtil. fetchAndCacheSelectQuery builds a grouped subquery
 * over ManagedComputer and Resource, limited by the scope criteria, and wraps it as a derived
 * table. It left-joins that table onto CustomerInfo and exposes the count as
 * MANAGED_COMPUTERS_COUNT. setCriteria then ANDs an IN filter on CustomerInfo.CUSTOMER_ID onto the
 * existing criteria, sets the thread's skip-customer-filter flag and makes the query distinct.
 */
package com.adventnet.sym.webclient.common;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SummaryTableRetrieverAction extends DCTableRetrieverAction {

    private Logger logger = Logger.getLogger(SummaryTableRetrieverAction.class.getName());

    /**
     * Skipped when the parent's query already contains a subquery, so the derived-table join is
     * not added a second time.
     */
    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewContext);
        if (!selectQuery.containsSubQuery()) {
            try {
                Table CustomerInfo = Table.getTable("CustomerInfo");
                //adding subquery to  get managed computer count
                SelectQuery subSQ = new SelectQueryImpl(Table.getTable("ManagedComputer"));
                subSQ.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                // The count is aliased RESOURCE_ID and the derived table is named ManagedComputer,
                // which together let the outer column ManagedComputer.RESOURCE_ID below select the
                // per-customer count.
                Column managedComputerCount = Column.getColumn("ManagedComputer", "RESOURCE_ID").count();
                managedComputerCount.setColumnAlias("RESOURCE_ID");
                subSQ.addSelectColumn(managedComputerCount);
                subSQ.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));

                List l = new ArrayList();
                Column groupByCol = Column.getColumn("Resource", "CUSTOMER_ID");
                l.add(groupByCol);
                GroupByClause groupBy = new GroupByClause(l);
                subSQ.setGroupByClause(groupBy);
                subSQ.setCriteria(SoMUtil.getInstance().getScopeCriteria());

                DerivedTable dtab = new DerivedTable("ManagedComputer", (com.adventnet.ds.query.Query) subSQ);

                // A left join keeps customers without managed computers in the result, with a null
                // count.
                selectQuery.addJoin(new Join(CustomerInfo, dtab, new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN));

                Column managedCompcount = new Column("ManagedComputer", "RESOURCE_ID");
                managedCompcount.setColumnAlias("MANAGED_COMPUTERS_COUNT");
                selectQuery.addSelectColumn(managedCompcount);

            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while dynamic join ---- :", e);
            }
        }
        return selectQuery;
    }

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {

        CustomerInfoThreadLocal.setSkipCustomerFilter("true");
        Long[] customers = CustomerInfoUtil.getInstance().getCustomers();

        Criteria baseCriteria = query.getCriteria();
        SYMClientUtil.getLoginId(viewCtx.getRequest());

        // A null or empty customer list adds no filter and leaves the existing criteria, possibly
        // none, as it was.
        if (customers != null && customers.length > 0) {

            Criteria customerIdCriteria = new Criteria(new Column("CustomerInfo", "CUSTOMER_ID"), customers, QueryConstants.IN);
            if (baseCriteria != null) {
                baseCriteria = baseCriteria.and(customerIdCriteria);

            } else {
                baseCriteria = customerIdCriteria;
            }
        }
        if (baseCriteria != null) {
            query.setCriteria(baseCriteria);
        }
        // Distinct is set in every case, so identical result rows appear once.
        query.setDistinct(true);
    }

}
