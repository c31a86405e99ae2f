package com.me.devicemanagement.framework.server.customer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.ems.framework.summaryscope.listener.SummaryScopeEvent;
import com.me.ems.framework.summaryscope.listener.SummaryScopeListener;
import com.me.ems.framework.summaryscope.utils.SummaryScopeConstants;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * For MSP: ties each custom group, remote office or technician summary scope to the customer it
 * belongs to, through a CustomerScopeRel row, so customer-wise summaries can find it.
 * <ul>
 * <li>scopeAdded: for a scope that is not itself a customer scope, a CustomerScopeRel row
 * (scope, customer) is added unless one exists. The customer is the event property
 * "CUSTOMER_ID" when given, else the current customer (CustomerInfoUtil).</li>
 * <li>scopeDeleted: for a scope that is not a customer scope, its CustomerScopeRel rows are
 * removed.</li>
 * <li>scopeModified and invokeSummaryForAllManaged change nothing.</li>
 * </ul>
 * Customer scopes are left alone: their CustomerScopeRel row is owned by
 * SummaryScopeCustomerListenerImpl. Failures are logged, never thrown.
 */
public class CustomerSummaryScopeListenerImpl implements SummaryScopeListener {

    private static final Logger LOGGER = Logger.getLogger("SummaryScopeLogger");

    @Override
    public void scopeAdded(SummaryScopeEvent event) {
        if (!isNonCustomerScope(event)) {
            return;
        }
        try {
            Long customerID = customerOf(event);
            if (customerID == null) {
                return;
            }
            Criteria existing = new Criteria(Column.getColumn("CustomerScopeRel", "SUMMARY_SCOPE_ID"), event.getSummaryScopeID(), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            if (!DataAccess.get("CustomerScopeRel", existing).isEmpty()) {
                return;
            }
            WritableDataObject dataObject = new WritableDataObject();
            Row row = new Row("CustomerScopeRel");
            row.set("SUMMARY_SCOPE_ID", event.getSummaryScopeID());
            row.set("CUSTOMER_ID", customerID);
            dataObject.addRow(row);
            DataAccess.add(dataObject);
            LOGGER.log(Level.INFO, "Summary scope {0} tied to customer {1}", new Object[]{event.getSummaryScopeID(), customerID});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot tie summary scope " + event.getSummaryScopeID() + " to its customer", ex);
        }
    }

    @Override
    public void scopeModified(SummaryScopeEvent event) {
    }

    @Override
    public void scopeDeleted(SummaryScopeEvent event) {
        if (!isNonCustomerScope(event)) {
            return;
        }
        try {
            DataAccess.delete("CustomerScopeRel", new Criteria(Column.getColumn("CustomerScopeRel", "SUMMARY_SCOPE_ID"), event.getSummaryScopeID(), QueryConstants.EQUAL));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot untie summary scope " + event.getSummaryScopeID() + " from its customer", ex);
        }
    }

    @Override
    public void invokeSummaryForAllManaged(SummaryScopeEvent event) {
    }

    private static boolean isNonCustomerScope(SummaryScopeEvent event) {
        return event != null && event.getSummaryScopeID() != null && event.getSummaryScopeID() > 0
                && event.getSummaryScopeType() != null
                && !SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP.equals(event.getSummaryScopeType());
    }

    private static Long customerOf(SummaryScopeEvent event) throws Exception {
        Object fromEvent = event.getProperties() == null ? null : event.getProperties().get("CUSTOMER_ID");
        if (fromEvent != null) {
            return fromEvent instanceof Long ? (Long) fromEvent : Long.valueOf(fromEvent.toString().trim());
        }
        return CustomerInfoUtil.getInstance().getCustomerId();
    }
}
