package com.me.devicemanagement.framework.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The state of the product's licensed modules, kept in DMModuleState (MODULE_NAME, MODULE_STATE). A module's state
 * is written after a licence change; it is on only when asked for and the installed licence holds the module.
 * Whether OS deployment is on is read from its row once and cached until the next write or setIsOSDEnabled(null).
 */
public class DMModuleHandler {

    private static final Logger LOGGER = Logger.getLogger(DMModuleHandler.class.getName());

    public static final String OSD_MODULE = "OSDeployer";

    private static Boolean isOSDEnabled = null;

    public static synchronized boolean isOSDEnabled() {
        if (isOSDEnabled == null) {
            // a failed read gives null, which is not cached: the next call reads again
            isOSDEnabled = getDMModuleStateFromDB(OSD_MODULE);
        }
        return Boolean.TRUE.equals(isOSDEnabled);
    }

    /** Sets the cached OS deployment state; null makes the next isOSDEnabled() read it from the database. */
    public static synchronized void setIsOSDEnabled(Boolean osdEnabled) {
        isOSDEnabled = osdEnabled;
    }

    /** Stores the module's state: on when state is true and the installed licence holds the module. */
    public static void updateDMModuleStateInDB(String moduleName, boolean state) {
        boolean licensed = LicenseProvider.getInstance().getModuleProperties(moduleName) != null;
        boolean moduleState = state && licensed;
        try {
            DataObject dobj = SyMUtil.getPersistence().get("DMModuleState", moduleCriteria(moduleName));
            if (dobj == null || dobj.isEmpty()) {
                Row row = new Row("DMModuleState");
                row.set("MODULE_NAME", moduleName);
                row.set("MODULE_STATE", moduleState);
                DataObject added = DataAccess.constructDataObject();
                added.addRow(row);
                SyMUtil.getPersistence().add(added);
            } else {
                Row row = dobj.getFirstRow("DMModuleState");
                row.set("MODULE_STATE", moduleState);
                dobj.updateRow(row);
                SyMUtil.getPersistence().update(dobj);
            }
            LOGGER.log(Level.INFO, "Module {0} state set to {1}", new Object[]{moduleName, moduleState});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to update the state of module " + moduleName, ex);
        }
        if (OSD_MODULE.equals(moduleName)) {
            setIsOSDEnabled(null);
        }
    }

    /** The module's stored state; null when it cannot be read. */
    private static Boolean getDMModuleStateFromDB(String moduleName) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get("DMModuleState", moduleCriteria(moduleName));
            if (dobj == null || dobj.isEmpty()) {
                return false;
            }
            Object state = dobj.getFirstValue("DMModuleState", "MODULE_STATE");
            return state != null && Boolean.parseBoolean(state.toString());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to read the state of module " + moduleName, ex);
            return null;
        }
    }

    private static Criteria moduleCriteria(String moduleName) {
        return new Criteria(Column.getColumn("DMModuleState", "MODULE_NAME"), moduleName, QueryConstants.EQUAL);
    }
}
