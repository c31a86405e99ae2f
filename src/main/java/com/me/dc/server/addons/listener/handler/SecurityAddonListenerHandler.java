/*
 * Loads the handler object of each security module listed in the AddOns table, except the Security
 * add-on, and keeps them in one static list shared by every caller. registerSecurityModules builds
 * a fresh list from the database rows and swaps it in under the list's lock, and
 * deregisterSecurityModules empties it. The getters read a copy, so they return nothing until
 * registration has run. Callers then use the handlers directly, or only those that also act as
 * free-edition computer listeners.
 */
package com.me.dc.server.addons.listener.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.server.addons.listener.FreeAddOnsComputerListener;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The handlers of the security modules. Each security module with an AddOns row (other than the
 * "Security" add-on itself) is registered with its name (ADD_ON_NAME), an instance of its
 * ADDON_HANDLER_CLASS (ADDON_HANDLER_INSTANCE) and its ADDON_STATUS when it was registered
 * (ADDONSTATUS_DURING_SERVER_STARTUP).
 */
public class SecurityAddonListenerHandler {

    private static final Logger LOGGER = Logger.getLogger("SecurityAddonLogger");
    private static SecurityAddonListenerHandler instance = null;
    /**
     * Static, so it is shared by the singleton and any other instance; every access synchronizes
     * on the list itself.
     */
    private static final List<HashMap<String, Object>> HANDLER_CLASS_MAP_LIST = new ArrayList<>();

    public static synchronized SecurityAddonListenerHandler getInstance() {
        if (instance == null) {
            instance = new SecurityAddonListenerHandler();
        }
        return instance;
    }

    /** A copy of the registered modules, in the order of their AddOns rows. */
    public static List<HashMap<String, Object>> getHandlerClassMapList() {
        synchronized (HANDLER_CLASS_MAP_LIST) {
            return new ArrayList<>(HANDLER_CLASS_MAP_LIST);
        }
    }

    /**
     * Registers the security modules afresh. A module whose handler class cannot be loaded is
     * logged and left out.
     */
    public void registerSecurityModules() throws Exception {
        Criteria notSecurity = new Criteria(Column.getColumn("AddOns", "ADD_ON_NAME"), "Security", QueryConstants.NOT_EQUAL);
        // A failure here throws before the swap below, so the previous registration stays in
        // place.
        DataObject addonsDO = new SecurityAddonHandlerUtil().getAddonsDO(Boolean.FALSE, notSecurity);
        List<HashMap<String, Object>> modules = new ArrayList<>();
        Iterator rows = addonsDO.getRows("AddOns");
        while (rows.hasNext()) {
            Row addonRow = (Row) rows.next();
            String addonName = (String) addonRow.get("ADD_ON_NAME");
            String handlerClass = (String) addonRow.get("ADDON_HANDLER_CLASS");
            // A row with a blank handler class is skipped without a log entry.
            if (handlerClass == null || handlerClass.trim().isEmpty()) {
                continue;
            }
            try {
                Object handler = Class.forName(handlerClass.trim()).getDeclaredConstructor().newInstance();
                HashMap<String, Object> module = new HashMap<>();
                module.put("ADD_ON_NAME", addonName);
                // A class that is not an AddOnsApplicationHandler fails this cast, and the catch
                // below logs it and leaves the module out, the same as a class that cannot be
                // loaded.
                module.put("ADDON_HANDLER_INSTANCE", (AddOnsApplicationHandler) handler);
                Object status = addonRow.get("ADDON_STATUS");
                // A missing status counts as 0; a status that is not an integer throws
                // NumberFormatException, which also drops the module.
                module.put("ADDONSTATUS_DURING_SERVER_STARTUP", status == null ? 0 : Integer.parseInt(status.toString()));
                modules.add(module);
            } catch (Exception | LinkageError exp) {
                LOGGER.log(Level.SEVERE, "Security module {0} not registered, its handler {1} cannot be made: {2}", new Object[]{addonName, handlerClass, exp.toString()});
            }
        }
        // The list is built locally and replaced in one locked step, so readers see either the old
        // or the new registration and never a partial one.
        synchronized (HANDLER_CLASS_MAP_LIST) {
            HANDLER_CLASS_MAP_LIST.clear();
            HANDLER_CLASS_MAP_LIST.addAll(modules);
        }
        LOGGER.log(Level.INFO, "{0} security modules registered", modules.size());
    }

    public void deregisterSecurityModules() {
        synchronized (HANDLER_CLASS_MAP_LIST) {
            HANDLER_CLASS_MAP_LIST.clear();
        }
    }

    public List<AddOnsApplicationHandler> getModuleSpecificApplicationHandlerList() {
        List<AddOnsApplicationHandler> handlers = new ArrayList<>();
        // Iterates a snapshot, so a concurrent re-registration cannot disturb the loop.
        for (HashMap<String, Object> module : getHandlerClassMapList()) {
            handlers.add((AddOnsApplicationHandler) module.get("ADDON_HANDLER_INSTANCE"));
        }
        return handlers;
    }

    /** The module handlers that also follow the computers of the free edition. */
    public List<FreeAddOnsComputerListener> getModuleSpecificFreeEditionListenerList() {
        List<FreeAddOnsComputerListener> listeners = new ArrayList<>();
        for (AddOnsApplicationHandler handler : getModuleSpecificApplicationHandlerList()) {
            if (handler instanceof FreeAddOnsComputerListener) {
                listeners.add((FreeAddOnsComputerListener) handler);
            }
        }
        return listeners;
    }
}
