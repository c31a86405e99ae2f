/*
 * Reads every DMApplication row into a name-to-status map the first time a state is asked for,
 * upper-casing names so that lookups ignore case. resetApplicationState builds a new map from the
 * rows and puts it in place of the old one. Status writes go straight to the database and leave
 * the loaded map as it is, so readers see them only after the next reset. setDCModulesInExtn
 * rebuilds DCUserModuleExtn from the join of switched-on applications to their modules.
 */
package com.me.devicemanagement.framework.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The product's applications (DMApplication: DC, MDM, OSD, BSP ...), each switched on or off by the
 * licence, and the user modules the switched-on applications enable (DCUserModuleExtn, filled from
 * DMApplnToDCUserModRel). The running server keeps the applications' states, read again by
 * resetApplicationState.
 */
public class DMApplicationHandler {

    private static final Logger LOGGER = Logger.getLogger("DMApplicationLogger");
    private static final DMApplicationHandler INSTANCE = new DMApplicationHandler();

    /**
     * Volatile so that readers, which take no lock, see the map a reload puts in place. Each map
     * is filled completely before it is assigned here.
     */
    private volatile Map<String, Boolean> applicationStates = new ConcurrentHashMap<>();
    /**
     * Set only after a successful read, so a failed load leaves it false and the next
     * getApplicationState tries again.
     */
    private volatile boolean loaded = false;

    public static DMApplicationHandler getInstance() {
        return INSTANCE;
    }

    private synchronized void load() {
        Map<String, Boolean> states = new ConcurrentHashMap<>();
        try {
            DataObject dobj = SyMUtil.getPersistence().get("DMApplication", (Criteria) null);
            Iterator rows = dobj.getRows("DMApplication");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // The name is upper-cased to match the lookup; the status is true only for Boolean
                // TRUE, so null or any other value counts as off.
                states.put(((String) row.get("DMAPPLICATION_NAME")).toUpperCase(), Boolean.TRUE.equals(row.get("DMAPPLICATION_STATUS")));
            }
            // Published only after every row is read; on an exception the previous map stays.
            applicationStates = states;
            loaded = true;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the applications' states", ex);
        }
    }

    /** Whether the application is switched on. */
    public boolean getApplicationState(String applicationName) {
        // The check takes no lock, so several threads may call load. Because load is synchronized,
        // they run one after another, each building its own map.
        if (!loaded) {
            load();
        }
        return Boolean.TRUE.equals(applicationStates.get(applicationName.toUpperCase()));
    }

    /** Whether the desktop management application (DC) is switched on. */
    public boolean getDesktopModuleState() {
        return getApplicationState("DC");
    }

    /** Switches the application on or off. */
    public static void updateDMApplicationStatus(String applicationName, Boolean status) {
        try {
            UpdateQuery query = new UpdateQueryImpl("DMApplication");
            query.setUpdateColumn("DMAPPLICATION_STATUS", status);
            query.setCriteria(new Criteria(Column.getColumn("DMApplication", "DMAPPLICATION_NAME"), applicationName, QueryConstants.EQUAL, false));
            // Does not refresh the loaded states; getApplicationState shows the change only after
            // resetApplicationState.
            SyMUtil.getPersistence().update(query);
            LOGGER.log(Level.INFO, "Application {0} switched {1}", new Object[]{applicationName, status ? "on" : "off"});
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to switch the application " + applicationName, ex);
        }
    }

    /** Reads the applications' states again, after the licence switched applications on or off. */
    public static void resetApplicationState() {
        INSTANCE.load();
    }

    /** Enables exactly the user modules of the switched-on applications. */
    public static void setDCModulesInExtn() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DMApplication"));
            query.addJoin(new Join("DMApplication", "DMApplnToDCUserModRel", new String[]{"DMAPPLICATION_ID"}, new String[]{"DMAPPLICATION_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("DMApplnToDCUserModRel", "*"));
            query.setCriteria(new Criteria(Column.getColumn("DMApplication", "DMAPPLICATION_STATUS"), Boolean.TRUE, QueryConstants.EQUAL));
            DataObject modules = SyMUtil.getPersistence().get(query);
            // Clears the existing module rows before adding, so modules of applications now off
            // are dropped. If the query above fails, its exception comes first and nothing is
            // deleted.
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("DCUserModuleExtn", "MODULE_ID"), null, QueryConstants.NOT_EQUAL));
            DataObject extn = SyMUtil.getPersistence().constructDataObject();
            Iterator rows = modules.getRows("DMApplnToDCUserModRel");
            // Several switched-on applications may share a module; the set keeps each module ID
            // once, so no duplicate rows are added.
            java.util.Set<Object> added = new java.util.HashSet<>();
            while (rows.hasNext()) {
                Object moduleID = ((Row) rows.next()).get("DC_MODULE_ID");
                if (added.add(moduleID)) {
                    Row row = new Row("DCUserModuleExtn");
                    row.set("MODULE_ID", moduleID);
                    extn.addRow(row);
                }
            }
            // Skips the add when no module is enabled, which leaves the table empty after the
            // delete.
            if (!added.isEmpty()) {
                SyMUtil.getPersistence().add(extn);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to enable the user modules of the applications", ex);
        }
    }

    /** Whether the server runs as the mobile device management product. */
    public static boolean isMdmProduct() {
        // A missing productcode reads as empty and gives false; spaces around the code and its
        // case are ignored, so " mdm " matches.
        return "MDM".equalsIgnoreCase(SyMUtil.getProductProperties().getProperty("productcode", "").trim());
    }

    public static boolean isOSDProduct() {
        return CustomerInfoUtil.isOSDProduct();
    }
}
