/*
 * Forwards computer management changes (managed, not managed, added, deleted) to the summary-scope
 * listeners as an all-managed-computers summary for a customer. Each of the four handlers repeats
 * the same steps: collect the resource IDs of the batch, take a customer ID from it, find the
 * scope matched to that customer, pack the resource list and an event-type name into Properties,
 * then fire the same summary event constant. Listeners therefore tell the four cases apart only
 * through the somEventType property.
 */
package com.me.dc.summaryscope;

import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.ems.framework.summaryscope.listener.SummaryScopeEvent;
import com.me.ems.framework.summaryscope.utils.SummaryScopeConstants;
import com.me.ems.framework.summaryscope.utils.SummaryScopeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SummaryScopeSoMListenerImpl extends AbstractSoMListenerImpl
{
    private static Logger logger = Logger.getLogger("SummaryScopeLogger");
    private static String sourceClass = SummaryScopeSoMListenerImpl.class.getName();

    @Override
    public void computersManaged(SoMEvent[] somEventArr)
    {
        logger.log(Level.INFO, sourceClass + ":computersManaged");
        List<Long> resourceList = new ArrayList<>();
        // Stays -1 when the array is empty, so the scope lookup then runs for -1 and an event with
        // an empty resource list is still fired.
        Long customerID = -1L;
        for(int i = 0; i < somEventArr.length; i++) {
            SoMEvent somEvt = somEventArr[i];
            Long resourceId = somEvt.resourceID;
            // Overwritten on every pass, so the last event's customer wins: for events from
            // customers 1, 1 and 2, customerID ends as 2 while resourceList holds all three
            // resource IDs.
            customerID = somEvt.customerID;
            resourceList.add(resourceId);
        }
        List<Long> valueID = new ArrayList<>();
        valueID.add(customerID);
        Properties props = new Properties();
        // Properties is a Hashtable, so it can hold a List value, but getProperty returns null for
        // non-String values; readers must use get to fetch this list.
        props.put("resourceList", resourceList);
        // All four handlers fire the same event constant, so this string is what tells listeners
        // which change happened.
        props.put("somEventType", "computersManaged");
        // The scope is matched by customer ID, not by the individual resources.
        Long scopeID = SummaryScopeUtil.getInstance()
                .getMatchedSummaryScopeID(customerID, SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP);
        SummaryScopeEvent event = new SummaryScopeEvent(scopeID, SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP,
                valueID, props);
        // Listeners receive the whole batch in one event rather than one event per computer.
        SummaryScopeUtil.getInstance().invokeSummaryScopeListeners(event, SummaryScopeConstants.EVENT_INVOKE_AMC_SUMMARY);
    }

    @Override
    public void computersNotManaged(SoMEvent[] somEventArr)
    {
        logger.log(Level.INFO, sourceClass + ":computersNotManaged");
        // Same gathering as computersManaged; only the somEventType value below differs.
        List<Long> resourceList = new ArrayList<>();
        Long customerID = -1L;
        for(int i = 0; i < somEventArr.length; i++) {
            SoMEvent somEvt = somEventArr[i];
            Long resourceId = somEvt.resourceID;
            customerID = somEvt.customerID;
            resourceList.add(resourceId);
        }
        List<Long> valueID = new ArrayList<>();
        valueID.add(customerID);
        Properties props = new Properties();
        props.put("resourceList", resourceList);
        // Marks the batch as computers that left managed state.
        props.put("somEventType", "computersNotManaged");
        Long scopeID = SummaryScopeUtil.getInstance()
                .getMatchedSummaryScopeID(customerID, SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP);
        SummaryScopeEvent event = new SummaryScopeEvent(scopeID, SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP,
                valueID, props);
        SummaryScopeUtil.getInstance().invokeSummaryScopeListeners(event, SummaryScopeConstants.EVENT_INVOKE_AMC_SUMMARY);
    }

    @Override
    public void computersAdded(SoMEvent[] somEventArr)
    {
        logger.log(Level.INFO, sourceClass + ":computersAdded");
        // Same gathering as the other handlers; the resource IDs here are newly added computers.
        List<Long> resourceList = new ArrayList<>();
        Long customerID = -1L;
        for(int i = 0; i < somEventArr.length; i++) {
            SoMEvent somEvt = somEventArr[i];
            Long resourceId = somEvt.resourceID;
            customerID = somEvt.customerID;
            resourceList.add(resourceId);
        }
        List<Long> valueID = new ArrayList<>();
        valueID.add(customerID);
        Properties props = new Properties();
        props.put("resourceList", resourceList);
        // Marks the batch as newly added computers.
        props.put("somEventType", "computersAdded");
        Long scopeID = SummaryScopeUtil.getInstance()
                .getMatchedSummaryScopeID(customerID, SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP);
        SummaryScopeEvent event = new SummaryScopeEvent(scopeID, SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP,
                valueID, props);
        SummaryScopeUtil.getInstance().invokeSummaryScopeListeners(event, SummaryScopeConstants.EVENT_INVOKE_AMC_SUMMARY);
    }

    @Override
    public void computersDeleted(SoMEvent[] somEventArr)
    {
        logger.log(Level.INFO, sourceClass + ":computersDeleted");
        // Same gathering as the other handlers; the resource IDs are computers that were removed.
        List<Long> resourceList = new ArrayList<>();
        Long customerID = -1L;
        for(int i = 0; i < somEventArr.length; i++) {
            SoMEvent somEvt = somEventArr[i];
            Long resourceId = somEvt.resourceID;
            customerID = somEvt.customerID;
            resourceList.add(resourceId);
        }
        List<Long> valueID = new ArrayList<>();
        valueID.add(customerID);
        Properties props = new Properties();
        props.put("resourceList", resourceList);
        // Marks the batch as deleted computers.
        props.put("somEventType", "computersDeleted");
        Long scopeID = SummaryScopeUtil.getInstance()
                .getMatchedSummaryScopeID(customerID, SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP);
        SummaryScopeEvent event = new SummaryScopeEvent(scopeID, SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP,
                valueID, props);
        SummaryScopeUtil.getInstance().invokeSummaryScopeListeners(event, SummaryScopeConstants.EVENT_INVOKE_AMC_SUMMARY);
    }

}
