/*
 * Stores add-on on/off states at two levels: a server-wide ADDON_STATUS on the AddOns row, and a
 * per-customer STATUS row keyed by agent and tenant. Each change runs the add-on's handler around
 * it, so a failed handler rolls the stored status back. Readers such as getAddOnsStatus merge the
 * two levels and prefer the customer's value when one is stored. Callers share the one instance
 * from getInstance, and the volatile isUpdateRunning flag is raised for the span of each change so
 * other threads can poll it. Per-customer changes end by rewriting that customer's meta file, and
 * computer joins or leaves are passed to every add-on switched on server-wide.
 */
package com.me.devicemanagement.framework.addons;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Switches add-ons on and off. An add-on is an AddOns row (its name, status and the class of its
 * AddOnsApplicationHandler); its status for a customer is the status of the agent of the same name for the
 * customer's tenant (MeApplicationAgentStatus, tenant in MeTenantDetails). Each change goes through the
 * add-on's handler, and is undone when the handler fails. The customer's add-on statuses are written to
 * its client data folder (AddOnConstants.meta_FILE) for the agents.
 */
public class AddOnHandler {

    private static final Logger LOGGER = Logger.getLogger("AddOnLogger");
    /**
     * The single shared instance, created lazily by getInstance under the class lock so that
     * concurrent first calls still produce one object.
     */
    private static AddOnHandler addOnHandler = null;
    /**
     * Volatile so that a thread polling getAddOnUpdateRunningStatus sees the flag without taking a
     * lock. Each change method sets it before its work and clears it in a finally block, so an
     * exception cannot leave it raised.
     */
    private static volatile boolean isUpdateRunning = false;

    public static synchronized AddOnHandler getInstance() {
        if (addOnHandler == null) {
            addOnHandler = new AddOnHandler();
        }
        return addOnHandler;
    }

    /** Whether an add-on's status is being changed right now. */
    public boolean getAddOnUpdateRunningStatus() {
        return isUpdateRunning;
    }

    private static DataObject getAddOnsDO(Criteria criteria) throws Exception {
        // A null criteria fetches every AddOns row; getAddOnsDetails relies on this to list all
        // add-ons.
        return SyMUtil.getPersistence().get("AddOns", criteria);
    }

    private static Criteria byName(String addOnName) {
        return new Criteria(Column.getColumn("AddOns", "ADD_ON_NAME"), addOnName, QueryConstants.EQUAL, false);
    }

    /** Every add-on as {add_on_id, add_on_name, add_on_status}. */
    public JSONArray getAddOnsDetails() {
        JSONArray addOns = new JSONArray();
        try {
            // A read failure is only logged, so callers receive an empty or partly filled array
            // rather than an exception.
            Iterator rows = getAddOnsDO(null).getRows("AddOns");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                JSONObject addOn = new JSONObject();
                addOn.put("add_on_id", row.get("ADD_ON_ID"));
                addOn.put("add_on_name", row.get("ADD_ON_NAME"));
                addOn.put("add_on_status", row.get("ADDON_STATUS"));
                addOns.put(addOn);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the add-ons", ex);
        }
        return addOns;
    }

    /** Every add-on as {add_on_name, add_on_status} with its status for the customer. */
    public JSONArray getAddOnsStatus(Long customerID) {
        // Starts from the server-wide status of every add-on and overwrites it only where the
        // customer has its own row. For example, with a server status of 1 and a stored customer
        // status of 0, the result reports 0. With no customer row, the value stays 1.
        JSONArray addOns = getAddOnsDetails();
        for (int i = 0; i < addOns.length(); i++) {
            JSONObject addOn = addOns.getJSONObject(i);
            Integer status = getCustomerStatus(addOn.getString("add_on_name"), customerID);
            if (status != null) {
                addOn.put("add_on_status", status);
            }
        }
        return addOns;
    }

    /** The add-on's handler, made from the class its row names; null when it names none. */
    private static AddOnsApplicationHandler getApplicationHandler(Row addOnRow) {
        String className = (String) addOnRow.get("ADDON_HANDLER_CLASS");
        // A blank or missing class name means the add-on has no handler. Callers treat a null
        // handler as a change that needs no handling and succeeds.
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        try {
            // A new handler is built through its no-argument constructor on every call, so
            // handlers keep no state between calls.
            return (AddOnsApplicationHandler) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError ex) {
            LOGGER.log(Level.SEVERE, "Unable to create the handler " + className, ex);
            return null;
        }
    }

    private static int status(JSONObject details) {
        // Going through String.valueOf accepts either a JSON number or a numeric string. Both 1
        // and "1" give 1, and anything else throws NumberFormatException. Callers read the status
        // before their try block, so that exception reaches their caller.
        return Integer.parseInt(String.valueOf(details.get("status")));
    }

    /**
     * Sets the add-on's status ({add_on_name, status}) for the whole server: stored, then handled by the
     * add-on's handler; the old status is put back when the handler fails. False when it did not change.
     */
    public boolean enableOrDisableAddOns(JSONObject details) {
        String addOnName = details.getString("add_on_name");
        int status = status(details);
        isUpdateRunning = true;
        try {
            DataObject addOnDO = getAddOnsDO(byName(addOnName));
            // An unknown add-on name changes nothing, returns false and calls no handler.
            if (addOnDO.isEmpty()) {
                LOGGER.log(Level.WARNING, "No add-on {0}", addOnName);
                return false;
            }
            Row row = addOnDO.getFirstRow("AddOns");
            // The previous value is kept so the row can be put back if the handler rejects the
            // change.
            Object oldStatus = row.get("ADDON_STATUS");
            row.set("ADDON_STATUS", status);
            addOnDO.updateRow(row);
            // The new status is saved before the handler runs, so the handler already sees it in
            // the database.
            SyMUtil.getPersistence().update(addOnDO);
            // Records the first time the add-on is switched to any non-zero status. Later calls
            // find the parameter already present and leave it unchanged, and it is kept even when
            // the status is put back below.
            if (status != 0 && SyMUtil.getSyMParameter(addOnName + "_FIRST_ENABLED_TIME") == null) {
                SyMUtil.updateSyMParameter(addOnName + "_FIRST_ENABLED_TIME", String.valueOf(System.currentTimeMillis()));
            }
            AddOnsApplicationHandler handler = getApplicationHandler(row);
            boolean handled;
            try {
                // A missing handler counts as handled. An exception from the handler is treated
                // the same as a false return.
                handled = handler == null || handler.addOnStatusUpdated(status, details);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "The handler of add-on " + addOnName + " threw", ex);
                handled = false;
            }
            if (!handled) {
                // Rolls only the AddOns row back to oldStatus and saves it again.
                row.set("ADDON_STATUS", oldStatus);
                addOnDO.updateRow(row);
                SyMUtil.getPersistence().update(addOnDO);
                LOGGER.log(Level.WARNING, "The handler of add-on {0} failed; its status is put back", addOnName);
                return false;
            }
            LOGGER.log(Level.INFO, "Add-on {0} set to status {1}", new Object[]{addOnName, status});
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to set the status of add-on " + addOnName, ex);
            return false;
        } finally {
            isUpdateRunning = false;
        }
    }

    /** Sets the add-on's status for the customer named in the details (customer_id), else the default customer. */
    public boolean updateAddOnStatusForCustomers(JSONObject details) {
        // The customer_id is parsed through its string form, so a JSON number and a numeric string
        // both work. Without it, the default customer from CustomerInfoUtil is used.
        Long customerID = details.has("customer_id") ? Long.valueOf(String.valueOf(details.get("customer_id"))) : CustomerInfoUtil.getInstance().getDefaultCustomer();
        return enableOrDisableAddOnsForSpecificCustomer(details, customerID);
    }

    /** Sets the add-on's status for every customer; false when it failed for any. */
    public boolean enableOrDisableAddOnsForAllCustomers(JSONObject details) {
        // Uses the non-short-circuit &= so that every customer is still tried after a failure. For
        // example, results of true, false and true give false, with all three customers updated.
        // When getCustomers returns null, nothing is changed and the result is true.
        boolean status = true;
        Long[] customers = CustomerInfoUtil.getInstance().getCustomers();
        if (customers != null) {
            for (Long customerID : customers) {
                status &= enableOrDisableAddOnsForSpecificCustomer(details, customerID);
            }
        }
        return status;
    }

    /**
     * Sets the add-on's status for the customer: the handler prepares, the status is stored for the
     * customer's tenant, the handler completes; a failed step undoes the earlier ones. The customer's
     * add-on meta data is written again.
     */
    public boolean enableOrDisableAddOnsForSpecificCustomer(JSONObject details, Long customerID) {
        String addOnName = details.getString("add_on_name");
        int status = status(details);
        // Parses a copy of the details so that adding customer_id does not alter the caller's
        // object, which the all-customers loop reuses for each customer.
        JSONObject customerDetails = new JSONObject(details.toString());
        customerDetails.put("customer_id", customerID);
        isUpdateRunning = true;
        try {
            DataObject addOnDO = getAddOnsDO(byName(addOnName));
            AddOnsApplicationHandler handler = addOnDO.isEmpty() ? null : getApplicationHandler(addOnDO.getFirstRow("AddOns"));
            // A pre-handling refusal is undone by the handler's own revert before any status is
            // stored. The method then returns false.
            if (handler != null && !handler.addOnPreHandlingForCustomer(status, customerDetails)) {
                handler.addOnPreHandlingRevert(status, customerDetails);
                return false;
            }
            // Reads the previous per-customer value before overwriting it. Null means there was no
            // row, so a rollback deletes the row rather than writing a value back.
            Integer oldStatus = getCustomerStatus(addOnName, customerID);
            setCustomerStatus(addOnName, customerID, status);
            boolean handled;
            try {
                handled = handler == null || handler.addOnPostHandlingForCustomer(status, customerDetails);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "The handler of add-on " + addOnName + " threw for customer " + customerID, ex);
                handled = false;
            }
            if (!handled) {
                // Reached only when a handler exists, because a null handler makes handled true.
                // Reverts run in the reverse order of the steps: post-handling first, then
                // pre-handling.
                handler.addOnPostHandlingRevert(status, customerDetails);
                handler.addOnPreHandlingRevert(status, customerDetails);
                if (oldStatus == null) {
                    removeCustomerStatus(addOnName, customerID);
                } else {
                    setCustomerStatus(addOnName, customerID, oldStatus);
                }
                return false;
            }
            // The meta file is rewritten only after a successful change, so it reflects the status
            // just stored.
            generateAddonsMeta(customerID);
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to set add-on " + addOnName + " for customer " + customerID, ex);
            return false;
        } finally {
            isUpdateRunning = false;
        }
    }

    // ---- statuses per customer (the agent framework's tenants) ----------------------------------------

    private static Long getTenantID(Long customerID, boolean create) throws Exception {
        // TENANT_REF_ID holds the customer id, so each customer maps to the tenant row that
        // carries its id.
        DataObject tenantDO = SyMUtil.getPersistence().get("MeTenantDetails", new Criteria(Column.getColumn("MeTenantDetails", "TENANT_REF_ID"), customerID, QueryConstants.EQUAL));
        if (!tenantDO.isEmpty()) {
            return (Long) tenantDO.getFirstValue("MeTenantDetails", "TENANT_ID");
        }
        // Readers pass create as false so that a lookup never inserts a tenant row. Only
        // setCustomerStatus creates one.
        if (!create) {
            return null;
        }
        Row row = new Row("MeTenantDetails");
        row.set("TENANT_REF_ID", customerID);
        row.set("TENANT_TYPE", "CUSTOMER");
        tenantDO.addRow(row);
        // TENANT_ID is read back from the DataObject returned by add rather than from the row
        // built here.
        tenantDO = SyMUtil.getPersistence().add(tenantDO);
        return (Long) tenantDO.getFirstValue("MeTenantDetails", "TENANT_ID");
    }

    private static Long getAgentID(String addOnName) throws Exception {
        DataObject agentDO = SyMUtil.getPersistence().get("MeApplicationAgent", new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), addOnName, QueryConstants.EQUAL, false));
        // Null when no agent has the add-on's name, which per-customer code treats as an add-on
        // without per-customer status.
        return agentDO.isEmpty() ? null : (Long) agentDO.getFirstValue("MeApplicationAgent", "APPLICATION_AGENT_ID");
    }

    private static Criteria statusCriteria(Long agentID, Long tenantID) {
        // Matches the one status row for an agent and tenant pair. Reads, updates and deletes all
        // go through this criteria.
        return new Criteria(Column.getColumn("MeApplicationAgentStatus", "APPLICATION_AGENT_ID"), agentID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MeApplicationAgentStatus", "TENANT_ID"), tenantID, QueryConstants.EQUAL));
    }

    /** The add-on's status for the customer; null when none is stored. */
    private static Integer getCustomerStatus(String addOnName, Long customerID) {
        try {
            Long agentID = getAgentID(addOnName);
            // A null customer id short-circuits to null tenant, so it is never used in the tenant
            // lookup.
            Long tenantID = customerID == null ? null : getTenantID(customerID, false);
            if (agentID == null || tenantID == null) {
                return null;
            }
            DataObject statusDO = SyMUtil.getPersistence().get("MeApplicationAgentStatus", statusCriteria(agentID, tenantID));
            // Every failure path, whether no agent, no tenant, no row or an exception, gives null.
            // getAddOnsStatus then falls back to the server-wide value.
            return statusDO.isEmpty() ? null : (Integer) statusDO.getFirstValue("MeApplicationAgentStatus", "STATUS");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read add-on " + addOnName + " of customer " + customerID, ex);
            return null;
        }
    }

    private static void setCustomerStatus(String addOnName, Long customerID, int status) throws Exception {
        Long agentID = getAgentID(addOnName);
        // Without an agent, nothing is stored, and the customer keeps seeing the server-wide
        // status.
        if (agentID == null) {
            LOGGER.log(Level.INFO, "Add-on {0} has no agent; no status is kept per customer", addOnName);
            return;
        }
        Long tenantID = getTenantID(customerID, true);
        DataObject statusDO = SyMUtil.getPersistence().get("MeApplicationAgentStatus", statusCriteria(agentID, tenantID));
        // Inserts the row when the pair has none, otherwise updates STATUS in place, so repeated
        // calls never produce duplicate rows.
        if (statusDO.isEmpty()) {
            Row row = new Row("MeApplicationAgentStatus");
            row.set("APPLICATION_AGENT_ID", agentID);
            row.set("TENANT_ID", tenantID);
            row.set("STATUS", status);
            statusDO.addRow(row);
            SyMUtil.getPersistence().add(statusDO);
        } else {
            Row row = statusDO.getFirstRow("MeApplicationAgentStatus");
            row.set("STATUS", status);
            statusDO.updateRow(row);
            SyMUtil.getPersistence().update(statusDO);
        }
    }

    private static void removeCustomerStatus(String addOnName, Long customerID) throws Exception {
        Long agentID = getAgentID(addOnName);
        // Only the status row is deleted; a tenant row created earlier by setCustomerStatus
        // remains.
        Long tenantID = getTenantID(customerID, false);
        if (agentID != null && tenantID != null) {
            SyMUtil.getPersistence().delete(statusCriteria(agentID, tenantID));
        }
    }

    /** The tenants (MeTenantDetails rows) for which some add-on is switched on. */
    public DataObject getAddonEnabledDetails() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("MeTenantDetails"));
            // The inner join keeps only tenants that have at least one agent status row.
            query.addJoin(new Join("MeTenantDetails", "MeApplicationAgentStatus", new String[]{"TENANT_ID"}, new String[]{"TENANT_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("MeTenantDetails", "*"));
            // A non-zero STATUS counts as switched on. The distinct select returns a tenant with
            // several such add-ons once.
            query.setCriteria(new Criteria(Column.getColumn("MeApplicationAgentStatus", "STATUS"), 0, QueryConstants.NOT_EQUAL));
            query.setDistinct(true);
            return SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the customers with add-ons", ex);
            // Null on failure; getAddOnEnabledCustomerIds treats it as no customers.
            return null;
        }
    }

    /** The customers for which some add-on is switched on, as {customerIDs: [ids]}. */
    public Map getAddOnEnabledCustomerIds() {
        List<Long> customerIDs = new ArrayList<>();
        try {
            DataObject dobj = getAddonEnabledDetails();
            // A null DataObject becomes an empty iterator, so the result is an empty list rather
            // than an error.
            Iterator rows = dobj == null ? java.util.Collections.emptyIterator() : dobj.getRows("MeTenantDetails");
            while (rows.hasNext()) {
                Long customerID = (Long) ((Row) rows.next()).get("TENANT_REF_ID");
                // The contains check removes repeated customer ids, so each id appears once in the
                // list.
                if (!customerIDs.contains(customerID)) {
                    customerIDs.add(customerID);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the customers with add-ons", ex);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("customerIDs", customerIDs);
        return result;
    }

    /** Writes the customer's add-on statuses to its client data folder for its agents. */
    public void generateAddonsMeta(Long customerID) {
        try {
            File dir = new File(DCMetaDataUtil.getInstance().getClientDataDir(customerID));
            // Creates the folder first so the write does not fail on a customer that has none yet.
            dir.mkdirs();
            // Files.write with no options creates the file or truncates an existing one. Each call
            // replaces the whole content with the current merged statuses as JSON.
            Files.write(new File(dir, AddOnConstants.meta_FILE).toPath(), getAddOnsStatus(customerID).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to write the add-on meta data of customer " + customerID, ex);
        }
    }

    /**
     * Computers joined (resource_ids in the details) or left the server: each switched-on add-on's handler
     * adds them to, or removes them from, the add-on.
     */
    public void regenerateComponentStatus(JSONObject details, boolean isDeleted) {
        List<Long> resourceIDs = new ArrayList<>();
        JSONArray ids = details.optJSONArray("resource_ids");
        // A resource_ids array takes precedence, and a single resource_id is used only when no
        // array is given.
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                resourceIDs.add(ids.getLong(i));
            }
        } else if (details.has("resource_id")) {
            resourceIDs.add(details.getLong("resource_id"));
        }
        if (resourceIDs.isEmpty()) {
            // With no computers named, no add-on or handler is touched.
            return;
        }
        try {
            // Selects only add-ons whose server-wide status is non-zero; per-customer statuses are
            // not consulted here.
            Iterator rows = getAddOnsDO(new Criteria(Column.getColumn("AddOns", "ADDON_STATUS"), 0, QueryConstants.NOT_EQUAL)).getRows("AddOns");
            while (rows.hasNext()) {
                AddOnsApplicationHandler handler = getApplicationHandler((Row) rows.next());
                if (handler == null) {
                    continue;
                }
                if (isDeleted) {
                    // The customer id is passed only on removal, and is null when the details
                    // carry none.
                    handler.removeAddonForResources(resourceIDs, details.has("customer_id") ? details.getLong("customer_id") : null);
                } else {
                    handler.addAddonForResources(resourceIDs);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to pass the computers on to the add-ons", ex);
        }
    }
}
