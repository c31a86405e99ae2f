/*
 * Turns customer events into changes of the customer's all managed computers summary scope (type
 * CUSTOMER_OR_ALL_MANAGED_COMP, tied through CustomerScopeRel) and forwards each change to the
 * summary scope listeners through SummaryScopeUtil. Adding a customer, the first one included,
 * creates a new scope. An update only looks up the scope already tied to the customer. A delete
 * unties the customer before the listeners hear of it and raises one deleted event for each scope
 * the customer had. Each event's value list holds just the customer id.
 */
package com.me.ems.framework.summaryscope.listenerimpl;

import com.me.devicemanagement.framework.server.customer.CustomerEvent;
import com.me.devicemanagement.framework.server.customer.CustomerListener;
import com.me.ems.framework.summaryscope.listener.SummaryScopeEvent;
import com.me.ems.framework.summaryscope.utils.SummaryScopeConstants;
import com.me.ems.framework.summaryscope.utils.SummaryScopeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the all managed computers' summary scope of each customer (MSP) in step with customer add,
 * update and delete, and passes each change on to the summary scope listeners.
 */
public class SummaryScopeCustomerListenerImpl implements CustomerListener {

    /**
     * Uses the same logger name as the other summary scope classes, so customer scope changes
     * share their log.
     */
    private static Logger logger = Logger.getLogger("SummaryScopeLogger");

    @Override
    public void customerAdded(CustomerEvent customerEvent) {
        Long summaryScopeID = SummaryScopeUtil.getInstance().createSummaryScope(customerEvent.customerID, SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP);
        logger.log(Level.INFO, "customerAdded: CustomerID:{0}, SummaryScopeID:{1}", new Object[]{customerEvent.customerID, summaryScopeID});
        SummaryScopeUtil.getInstance().invokeSummaryScopeListeners(this.newEvent(summaryScopeID, customerEvent), SummaryScopeConstants.EVENT_SCOPE_ADDED);
    }

    @Override
    public void firstCustomerAdded(CustomerEvent customerEvent) {
        // The first customer gets exactly the handling of any later one: a new scope and an added
        // event.
        this.customerAdded(customerEvent);
    }

    @Override
    public void customerUpdated(CustomerEvent customerEvent) {
        // An update never creates a scope; it reuses the one that customerAdded tied to this
        // customer.
        Long summaryScopeID = SummaryScopeUtil.getInstance().getMatchedSummaryScopeID(customerEvent.customerID, SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP);
        logger.log(Level.INFO, "customerUpdated: CustomerID:{0}, SummaryScopeID:{1}", new Object[]{customerEvent.customerID, summaryScopeID});
        SummaryScopeUtil.getInstance().invokeSummaryScopeListeners(this.newEvent(summaryScopeID, customerEvent), SummaryScopeConstants.EVENT_SCOPE_MODIFIED);
    }

    @Override
    public void customerDeleted(CustomerEvent customerEvent) {
        // clearScopeRel deletes the CustomerScopeRel rows before it returns. It also drops a
        // scope's definition once no customer row is left for that scope. So by the time the
        // listeners get the deleted event, the scope may already be gone from SummaryScopeDefn. An
        // empty list raises no event.
        List<Long> delSummaryScopeIDs = SummaryScopeUtil.getInstance().clearScopeRel(customerEvent.customerID, SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP);
        logger.log(Level.INFO, "customerDeleted: CustomerID:{0}, affected ScopeIDs:{1}", new Object[]{customerEvent.customerID, delSummaryScopeIDs});
        for (Long summaryScopeID : delSummaryScopeIDs) {
            SummaryScopeUtil.getInstance().invokeSummaryScopeListeners(this.newEvent(summaryScopeID, customerEvent), SummaryScopeConstants.EVENT_SCOPE_DELETED);
        }
    }

    private SummaryScopeEvent newEvent(Long summaryScopeID, CustomerEvent customerEvent) {
        List<Long> valueID = new ArrayList<>();
        valueID.add(customerEvent.customerID);
        return new SummaryScopeEvent(summaryScopeID, SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP, valueID);
    }
}
