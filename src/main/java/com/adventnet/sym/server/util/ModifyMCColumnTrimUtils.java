package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Whether the views trim the names of managed computers (MC) in their columns. The global setting
 * (SyMParameter MC_COLUMN_TRIM, trimmed unless "false") is off while full names are shown, as in
 * the help desk plug-in mode; each view's state is kept in MCViewTrim (VIEW_NAME, TRIM_ENABLED).
 */
public class ModifyMCColumnTrimUtils {

    private static final Logger LOGGER = Logger.getLogger(ModifyMCColumnTrimUtils.class.getName());

    private static final String GLOBAL_TRIM_PARAM = "MC_COLUMN_TRIM";

    private static ModifyMCColumnTrimUtils instance = null;

    public static synchronized ModifyMCColumnTrimUtils getInstance() {
        if (instance == null) {
            instance = new ModifyMCColumnTrimUtils();
        }
        return instance;
    }

    public boolean isGlobalTrimEnabled() {
        return !"false".equalsIgnoreCase(SyMUtil.getSyMParameter(GLOBAL_TRIM_PARAM));
    }

    private DataObject getViewTrimDO(String viewName) throws Exception {
        Criteria criteria = viewName == null ? null : new Criteria(Column.getColumn("MCViewTrim", "VIEW_NAME"), viewName, QueryConstants.EQUAL);
        return SyMUtil.getPersistence().get("MCViewTrim", criteria);
    }

    /** Brings the view's trim state in line with the global setting. */
    public void globalViewTrim(String viewName) {
        try {
            boolean trim = isGlobalTrimEnabled();
            DataObject trimDO = getViewTrimDO(viewName);
            Row row = trimDO.getRow("MCViewTrim");
            if (row == null) {
                row = new Row("MCViewTrim");
                row.set("VIEW_NAME", viewName);
                row.set("TRIM_ENABLED", trim);
                DataObject added = new WritableDataObject();
                added.addRow(row);
                SyMUtil.getPersistence().add(added);
            } else if (!Boolean.valueOf(trim).equals(row.get("TRIM_ENABLED"))) {
                row.set("TRIM_ENABLED", trim);
                trimDO.updateRow(row);
                SyMUtil.getPersistence().update(trimDO);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot apply the column trim setting to view " + viewName, ex);
        }
    }

    /** Whether the view trims the computer names; the global setting when the view has no state. */
    public boolean getViewColumnTrimStatus(String viewName) {
        try {
            Row row = getViewTrimDO(viewName).getRow("MCViewTrim");
            if (row != null && row.get("TRIM_ENABLED") != null) {
                return (Boolean) row.get("TRIM_ENABLED");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the column trim state of view " + viewName, ex);
        }
        return isGlobalTrimEnabled();
    }

    /** Full names everywhere: the global setting and every view stop trimming. */
    public void removeAllViewTrimLength() {
        setAllViewTrim(false);
    }

    /** Trimmed names again: the global setting and every view trim. */
    public void restoreAllViewTrimLength() {
        setAllViewTrim(true);
    }

    private void setAllViewTrim(boolean trim) {
        try {
            SyMUtil.updateSyMParameter(GLOBAL_TRIM_PARAM, String.valueOf(trim));
            DataObject trimDO = getViewTrimDO(null);
            Iterator rows = trimDO.getRows("MCViewTrim");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                row.set("TRIM_ENABLED", trim);
                trimDO.updateRow(row);
            }
            SyMUtil.getPersistence().update(trimDO);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot set the column trim of the views to " + trim, ex);
        }
    }
}
