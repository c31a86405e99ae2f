package com.me.ems.framework.summaryscope.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.ems.framework.summaryscope.listener.SummaryScopeEvent;
import com.me.ems.framework.summaryscope.listener.SummaryScopeListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The summary scopes (SummaryScopeDefn) and their listeners. A scope is tied to the value it
 * summarises through the relation table of its type: a customer's all managed computers
 * (CustomerScopeRel), a custom group (CGScopeRel), a remote office (ROScopeRel) or a technician
 * (TechnicianScopeRel).
 */
public class SummaryScopeUtil {

    private static final Logger LOGGER = Logger.getLogger("SummaryScopeLogger");

    private static final SummaryScopeUtil INSTANCE = new SummaryScopeUtil();

    /** Shared by every instance, so that listeners added through any of them are told. */
    private static final List<SummaryScopeListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static SummaryScopeUtil getInstance() {
        return INSTANCE;
    }

    public void addSummaryScopeListener(SummaryScopeListener listener) {
        LISTENERS.add(listener);
    }

    public void removeSummaryScopeListener(SummaryScopeListener listener) {
        LISTENERS.remove(listener);
    }

    /**
     * Tells every listener of the event (one of SummaryScopeConstants.EVENT_*). A failing listener is
     * logged and the others are still told.
     */
    public void invokeSummaryScopeListeners(SummaryScopeEvent event, Integer eventType) {
        for (SummaryScopeListener listener : LISTENERS) {
            try {
                if (SummaryScopeConstants.EVENT_SCOPE_ADDED.equals(eventType)) {
                    listener.scopeAdded(event);
                } else if (SummaryScopeConstants.EVENT_SCOPE_MODIFIED.equals(eventType)) {
                    listener.scopeModified(event);
                } else if (SummaryScopeConstants.EVENT_SCOPE_DELETED.equals(eventType)) {
                    listener.scopeDeleted(event);
                } else if (SummaryScopeConstants.EVENT_INVOKE_AMC_SUMMARY.equals(eventType)) {
                    listener.invokeSummaryForAllManaged(event);
                } else {
                    LOGGER.log(Level.WARNING, "Unknown summary scope event {0}", eventType);
                    return;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Summary scope listener " + listener.getClass().getName() + " failed", ex);
            }
        }
    }

    /**
     * Creates a scope of the type for the value and returns its id; -1 when it cannot be created.
     */
    public Long createSummaryScope(Long valueID, Integer scopeType) {
        try {
            DataObject dataObject = new WritableDataObject();
            Row scopeRow = new Row("SummaryScopeDefn");
            scopeRow.set("SCOPE_TYPE", scopeType);
            dataObject.addRow(scopeRow);
            dataObject = DataAccess.add(dataObject);
            Long summaryScopeID = (Long) dataObject.getFirstValue("SummaryScopeDefn", "SUMMARY_SCOPE_ID");
            DataObject relObject = new WritableDataObject();
            Row relRow = new Row(relTable(scopeType));
            relRow.set("SUMMARY_SCOPE_ID", summaryScopeID);
            relRow.set(valueColumn(scopeType), valueID);
            relObject.addRow(relRow);
            DataAccess.add(relObject);
            return summaryScopeID;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot create the summary scope of type " + scopeType + " for " + valueID, ex);
            return -1L;
        }
    }

    /**
     * The scope of the type tied to the value; -1 when there is none. (A technician managing all computers is also
     * tied to the all managed computers' scope, which is not a technician scope.)
     */
    public Long getMatchedSummaryScopeID(Long valueID, Integer scopeType) {
        try {
            Iterator rows = DataAccess.get(relTable(scopeType), valueCriteria(valueID, scopeType)).getRows(relTable(scopeType));
            while (rows.hasNext()) {
                Long scopeID = (Long) ((Row) rows.next()).get("SUMMARY_SCOPE_ID");
                if (scopeType.equals(getSummaryScopeType(scopeID))) {
                    return scopeID;
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot find the summary scope of type " + scopeType + " for " + valueID, ex);
        }
        return -1L;
    }

    /**
     * Unties the value from its scopes, deletes the scopes of the type left with no value, and returns the ids of
     * the scopes of the type it was tied to.
     */
    public List<Long> clearScopeRel(Long valueID, Integer scopeType) {
        List<Long> scopeIDs = new ArrayList<>();
        try {
            String relTable = relTable(scopeType);
            DataObject dataObject = DataAccess.get(relTable, valueCriteria(valueID, scopeType));
            Iterator rows = dataObject.getRows(relTable);
            while (rows.hasNext()) {
                Long scopeID = (Long) ((Row) rows.next()).get("SUMMARY_SCOPE_ID");
                if (scopeType.equals(getSummaryScopeType(scopeID))) {
                    scopeIDs.add(scopeID);
                }
            }
            if (dataObject.isEmpty()) {
                return scopeIDs;
            }
            DataAccess.delete(relTable, valueCriteria(valueID, scopeType));
            for (Long scopeID : scopeIDs) {
                Criteria scopeCriteria = new Criteria(Column.getColumn(relTable, "SUMMARY_SCOPE_ID"), scopeID, QueryConstants.EQUAL);
                if (DataAccess.get(relTable, scopeCriteria).isEmpty()) {
                    DataAccess.delete("SummaryScopeDefn",
                            new Criteria(Column.getColumn("SummaryScopeDefn", "SUMMARY_SCOPE_ID"), scopeID, QueryConstants.EQUAL));
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot clear the summary scopes of type " + scopeType + " for " + valueID, ex);
        }
        return scopeIDs;
    }

    /** The ids of all scopes of the type. */
    public List<Long> getAllScopeIdsByScopeType(Integer scopeType) {
        List<Long> scopeIDs = new ArrayList<>();
        try {
            DataObject dataObject = DataAccess.get("SummaryScopeDefn",
                    new Criteria(Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE"), scopeType, QueryConstants.EQUAL));
            Iterator rows = dataObject.getRows("SummaryScopeDefn");
            while (rows.hasNext()) {
                scopeIDs.add((Long) ((Row) rows.next()).get("SUMMARY_SCOPE_ID"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot list the summary scopes of type " + scopeType, ex);
        }
        return scopeIDs;
    }

    /** The type of the scope; null when there is no such scope. */
    public Integer getSummaryScopeType(Long summaryScopeID) {
        try {
            DataObject dataObject = DataAccess.get("SummaryScopeDefn",
                    new Criteria(Column.getColumn("SummaryScopeDefn", "SUMMARY_SCOPE_ID"), summaryScopeID, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                return ((Number) dataObject.getFirstValue("SummaryScopeDefn", "SCOPE_TYPE")).intValue();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the type of the summary scope " + summaryScopeID, ex);
        }
        return null;
    }

    /**
     * The all managed computers' scope of the current customer, created when missing with the users who manage all its
     * computers (the shipped admin) tied to it; -1 on failure.
     */
    public Long getOrCreateAllManagedScope() {
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Long summaryScopeID = this.getMatchedSummaryScopeID(customerID, SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP);
            if (summaryScopeID == -1L) {
                summaryScopeID = this.createSummaryScope(customerID, SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP);
                for (Long loginID : DMUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer", customerID)) {
                    this.addTechnicianToScope(loginID, summaryScopeID);
                }
            }
            return summaryScopeID;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot get or create the all managed computers' summary scope", ex);
            return -1L;
        }
    }

    /** Ties the technician to the scope (TechnicianScopeRel) unless it is tied already. */
    public void addTechnicianToScope(Long techID, Long summaryScopeID) {
        try {
            Criteria criteria = valueCriteria(techID, SummaryScopeConstants.TECHNICIAN)
                    .and(new Criteria(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"), summaryScopeID, QueryConstants.EQUAL));
            if (DataAccess.get("TechnicianScopeRel", criteria).isEmpty()) {
                DataObject dataObject = new WritableDataObject();
                Row row = new Row("TechnicianScopeRel");
                row.set("SUMMARY_SCOPE_ID", summaryScopeID);
                row.set("TECH_ID", techID);
                dataObject.addRow(row);
                DataAccess.add(dataObject);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot tie " + techID + " to the summary scope " + summaryScopeID, ex);
        }
    }

    /** Unties the technician from the scope (TechnicianScopeRel). */
    public void removeTechnicianFromScope(Long techID, Long summaryScopeID) {
        try {
            DataAccess.delete("TechnicianScopeRel", valueCriteria(techID, SummaryScopeConstants.TECHNICIAN)
                    .and(new Criteria(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"), summaryScopeID, QueryConstants.EQUAL)));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot untie " + techID + " from the summary scope " + summaryScopeID, ex);
        }
    }

    private static String relTable(Integer scopeType) {
        if (SummaryScopeConstants.CUSTOM_GROUP.equals(scopeType)) {
            return "CGScopeRel";
        } else if (SummaryScopeConstants.REMOTE_OFFICE.equals(scopeType)) {
            return "ROScopeRel";
        } else if (SummaryScopeConstants.TECHNICIAN.equals(scopeType)) {
            return "TechnicianScopeRel";
        } else if (SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP.equals(scopeType)) {
            return "CustomerScopeRel";
        }
        throw new IllegalArgumentException("Unknown summary scope type " + scopeType);
    }

    private static String valueColumn(Integer scopeType) {
        if (SummaryScopeConstants.CUSTOM_GROUP.equals(scopeType)) {
            return "GROUP_RESOURCE_ID";
        } else if (SummaryScopeConstants.REMOTE_OFFICE.equals(scopeType)) {
            return "BRANCH_OFFICE_ID";
        } else if (SummaryScopeConstants.TECHNICIAN.equals(scopeType)) {
            return "TECH_ID";
        }
        return "CUSTOMER_ID";
    }

    private static Criteria valueCriteria(Long valueID, Integer scopeType) {
        return new Criteria(Column.getColumn(relTable(scopeType), valueColumn(scopeType)), valueID, QueryConstants.EQUAL);
    }
}
