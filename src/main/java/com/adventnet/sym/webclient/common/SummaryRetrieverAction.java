/*
 * Extends the view retriever's query so each customer row carries a count of managed computers,
 * and for one named view also a count of misconfigurations per summary scope.
 * fetchAndCacheSelectQuery takes the query built by the parent and builds grouped subqueries. It
 * wraps them as derived tables, left-joins them onto CustomerInfo and CustomerScopeRel, and adds
 * their counts as aliased select columns. setCriteria then narrows the same query to the customers
 * returned by CustomerInfoUtil and marks the current thread to skip its customer filter. Failures
 * while adding joins are logged, and the query is returned as built so far.
 */
package com.adventnet.sym.webclient.common;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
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

/**
 * This class extends DCViewRetrieverAction and overrides method to modify
 * SelectQuery in order to add calculated columns
 *
 */

public class SummaryRetrieverAction extends DCViewRetrieverAction {

    private Logger logger = Logger.getLogger(SummaryRetrieverAction.class.getName());

    /**
     * Only a query that holds no subquery yet is extended, so a query that already carries derived
     * tables is returned without a second copy of the joins.
     */
    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewContext);
        if (!selectQuery.containsSubQuery()) {
            try {
                String viewName = viewContext.getUniqueId();
                Table CustomerInfo = Table.getTable("CustomerInfo");


                // The subquery gives one row per Resource.CUSTOMER_ID with the number of
                // ManagedComputer rows, limited by the scope criteria from SoMUtil; the count is
                // aliased RESOURCE_ID so the outer query can read it as
                // ManagedComputer.RESOURCE_ID through the derived table's name.
                SelectQuery subSQ = new SelectQueryImpl(Table.getTable("ManagedComputer"));
                subSQ.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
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
                // The derived table takes the name ManagedComputer, which is the table name the
                // outer count column added below refers to.
                DerivedTable dtab = new DerivedTable("ManagedComputer", (com.adventnet.ds.query.Query) subSQ);

                // A left join keeps customers that have no managed computers, and for them the
                // count column is null rather than zero. Example: a customer with three computers
                // in scope gets 3, and a customer with none gets null.
                selectQuery.addJoin(new Join(CustomerInfo, dtab, new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN));

                Column managedCompcount = new Column("ManagedComputer", "RESOURCE_ID");
                managedCompcount.setColumnAlias("MANAGED_COMPUTERS_COUNT");
                selectQuery.addSelectColumn(managedCompcount);
                String query1 = RelationalAPI.getInstance().getSelectSQL(subSQ);


                // Only the CustomerPatchSummaryEmber view, matched ignoring case, gets the
                // misconfiguration count.
                if (viewName.equalsIgnoreCase("CustomerPatchSummaryEmber")) {
                    Long customerId = CustomerInfoUtil.getInstance().getCustomerId();

                    // Counts MISCONFIGID per CUSTOMER_ID and SUMMARY_SCOPE_ID pair; when
                    // CustomerInfoUtil returns a customer id the rows are limited to that
                    // customer, otherwise the scopes of every customer are counted.
                    SelectQuery subSQ1 = new SelectQueryImpl(Table.getTable("ScopeMCDetails"));
                    subSQ1.addJoin(new Join("ScopeMCDetails", "CustomerScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
                    Column misconCount = Column.getColumn("ScopeMCDetails", "MISCONFIGID").count();
                    if (customerId != null) {
                        Criteria custCrit = new Criteria(Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                        subSQ1.setCriteria(custCrit);
                    }
                    misconCount.setColumnAlias("MISCONFIGID");

                    subSQ1.addSelectColumn(misconCount);
                    subSQ1.addSelectColumn(Column.getColumn("ScopeMCDetails", "SUMMARY_SCOPE_ID"));
                    subSQ1.addSelectColumn(Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"));

                    List l1 = new ArrayList();
                    Column groupByCol1 = Column.getColumn("CustomerScopeRel", "CUSTOMER_ID");
                    Column groupByCol2 = Column.getColumn("ScopeMCDetails", "SUMMARY_SCOPE_ID");
                    l1.add(groupByCol1);
                    l1.add(groupByCol2);
                    GroupByClause groupBy1 = new GroupByClause(l1);
                    subSQ1.setGroupByClause(groupBy1);
                    DerivedTable dtab1 = new DerivedTable("ScopeMCDetails", (com.adventnet.ds.query.Query) subSQ1);

                    // The join is on CustomerScopeRel.SUMMARY_SCOPE_ID, so the parent's query must
                    // already include CustomerScopeRel; the left join leaves scopes without
                    // misconfigurations with a null count.
                    selectQuery.addJoin(new Join((com.adventnet.ds.query.Table) Table.getTable("CustomerScopeRel"), dtab1, new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.LEFT_JOIN));
                    Column totalMisconCount = new Column("ScopeMCDetails", "MISCONFIGID");
                    totalMisconCount.setColumnAlias("TOTAL_MISCON_COUNT");
                    selectQuery.addSelectColumn(totalMisconCount);

                    String miscquery3 = RelationalAPI.getInstance().getSelectSQL(subSQ1);
                    String finalQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
                    String query2 = finalQuery;
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while dynamic join ---- :", e);
            }
        }
        return selectQuery;
    }

    /**
     * Sets the thread-local flag to skip the customer filter, then applies an explicit IN criteria
     * on CustomerInfo.CUSTOMER_ID, ANDed onto whatever criteria the query already has. With a null
     * or empty customer list the existing criteria is left unchanged. The query is always made
     * distinct, so identical result rows appear once.
     */
    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {

        CustomerInfoThreadLocal.setSkipCustomerFilter("true");
        Long[] customers = CustomerInfoUtil.getInstance().getCustomers();

        Criteria baseCriteria = query.getCriteria();

        if (customers != null && customers.length > 0) {

            Criteria customerIdCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customers, QueryConstants.IN);
            if (baseCriteria != null) {
                baseCriteria = baseCriteria.and(customerIdCriteria);

            } else {
                baseCriteria = customerIdCriteria;
            }
        }
        if (baseCriteria != null) {
            query.setCriteria(baseCriteria);
        }
        query.setDistinct(true);
    }

}
