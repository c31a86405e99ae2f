/*
 * Converts a check-disk tool's form settings into persistence rows and back again. setConfigProps
 * stores the form map on the instance. getDataObject takes an array of such configured instances
 * and adds, for each one, a SystemToolConfigData row plus SystemToolConfigParams rows to a
 * DataObject that already holds a ConfigData row. populateConfigDetails reads those rows back into
 * a form map. The parameter names written and read are "volume", "/V", "/F" and "/I/C", so both
 * directions must change together.
 */
package com.me.dc.tools.systemtools.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.systemtools.core.SystemTools;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CheckDiskConfig implements SystemTools {
    private static Logger logger;
    /**
     * Form map from setConfigProps, read by getDataObject through each array element; expected
     * keys are "volume" (a String) and the Boolean flags "isVerboseMode", "isFixErrorOnDisk" and
     * "isQuickCheck".
     */
    private LinkedHashMap toolDetails;
    
    static {
        CheckDiskConfig.logger = Logger.getLogger("CheckDiskConfig");
    }
    
    @Override
    public void setConfigProps(final LinkedHashMap configHash, final Properties props) throws DCAPIException {
        // An empty map is rejected here, so a stored toolDetails is never empty.
        if (configHash.isEmpty()) {
            CheckDiskConfig.logger.log(Level.SEVERE, "Config Input fields missing for Scheduler Config...");
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
        }
        this.toolDetails = (configHash.isEmpty() ? null : configHash);
    }
    
    @Override
    public DataObject getDataObject(final SystemTools[] configDetails, final DataObject dataObject) throws SyMException, DataAccessException {
        try {
            // Each array element adds its own SystemToolConfigData row, all pointing at the same
            // first ConfigData row.
            for (int length = configDetails.length, i = 0; i < length; ++i) {
                final Row configData = dataObject.getFirstRow("ConfigData");
                final Object configDataID = configData.get("CONFIG_DATA_ID");
                // The params rows below copy this row's SYSTOOL_DATA_ID, which links them to it
                // once both are in the DataObject.
                final Row cfgJobsListRow = this.getConfigDataItemRow(configDataID);
                dataObject.addRow(cfgJobsListRow);
                // Every element must be a CheckDiskConfig whose setConfigProps has run; otherwise
                // the cast or the map lookups throw, and the catch wraps the error as SyMException
                // 1001.
                final CheckDiskConfig scheduleConfig = (CheckDiskConfig)configDetails[i];
                final LinkedHashMap toolsDetails = scheduleConfig.toolDetails;
                Row cfgParamsRow = new Row("SystemToolConfigParams");
                // The volume row is always written, even when the value is null.
                final String volume = (String)toolsDetails.get("volume");
                cfgParamsRow.set("SYSTOOL_DATA_ID", cfgJobsListRow.get("SYSTOOL_DATA_ID"));
                cfgParamsRow.set("PARAM_NAME", "volume");
                cfgParamsRow.set("PARAM_VALUE", volume);
                dataObject.addRow(cfgParamsRow);
                CheckDiskConfig.logger.log(Level.FINEST, "SystemToolConfigParams Row constructed for VOLUME...");
                cfgParamsRow = new Row("SystemToolConfigParams");
                // Unboxing a missing flag throws NullPointerException, which also ends up as
                // SyMException 1001.
                Boolean value = (Boolean)toolsDetails.get("isVerboseMode");
                // Only true flags get a row, so a false flag leaves nothing stored;
                // populateConfigDetails reads a missing row as FALSE.
                if (value) {
                    cfgParamsRow.set("SYSTOOL_DATA_ID", cfgJobsListRow.get("SYSTOOL_DATA_ID"));
                    cfgParamsRow.set("PARAM_NAME", "/V");
                    cfgParamsRow.set("PARAM_VALUE", value.toString());
                    dataObject.addRow(cfgParamsRow);
                    CheckDiskConfig.logger.log(Level.FINEST, "SystemToolConfigParams Row constructed for VERBOSE_MODE...");
                }
                value = (Boolean)toolsDetails.get("isFixErrorOnDisk");
                if (value) {
                    cfgParamsRow = new Row("SystemToolConfigParams");
                    cfgParamsRow.set("SYSTOOL_DATA_ID", cfgJobsListRow.get("SYSTOOL_DATA_ID"));
                    cfgParamsRow.set("PARAM_NAME", "/F");
                    cfgParamsRow.set("PARAM_VALUE", value.toString());
                    dataObject.addRow(cfgParamsRow);
                    CheckDiskConfig.logger.log(Level.FINEST, "SystemToolConfigParams Row constructed for FIX_ERROR_ON_DISK...");
                }
                value = (Boolean)toolsDetails.get("isQuickCheck");
                // The "/I/C" row is the stored form of isQuickCheck.
                if (value) {
                    cfgParamsRow = new Row("SystemToolConfigParams");
                    cfgParamsRow.set("SYSTOOL_DATA_ID", cfgJobsListRow.get("SYSTOOL_DATA_ID"));
                    cfgParamsRow.set("PARAM_NAME", "/I/C");
                    cfgParamsRow.set("PARAM_VALUE", value.toString());
                    dataObject.addRow(cfgParamsRow);
                    CheckDiskConfig.logger.log(Level.FINEST, "SystemToolConfigParams Row constructed for FORCE_DEFRAGMENTATION...");
                }
            }
        }
        catch (Exception e) {
            CheckDiskConfig.logger.log(Level.WARNING, "Caught exception while constructing DO for Scheduler Configuration.", e);
            throw new SyMException(1001, e);
        }
        CheckDiskConfig.logger.log(Level.INFO, "Config DO constructed Scheduler Configuration...");
        return dataObject;
    }
    
    @Override
    public LinkedHashMap populateConfigDetails(final DataObject dataObject) throws SyMException {
        // An empty DataObject yields an empty map, with no flag defaults.
        final LinkedHashMap taskDetailsHash = new LinkedHashMap();
        final String tableName = "SystemToolConfigData";
        try {
            if (!dataObject.isEmpty()) {
                final Iterator iterator = dataObject.getRows(tableName);
                while (iterator.hasNext()) {
                    // The defaults are reset for every SystemToolConfigData row. With two such
                    // rows, the flags reflect only the last one, while a "volume" value from an
                    // earlier row stays in the map unless a later row replaces it.
                    taskDetailsHash.put("isVerboseMode", Boolean.FALSE);
                    taskDetailsHash.put("isFixErrorOnDisk", Boolean.FALSE);
                    taskDetailsHash.put("isQuickCheck", Boolean.FALSE);
                    final Row row = (Row)iterator.next();
                    final Long sysToolDataID = (Long)row.get("SYSTOOL_DATA_ID");
                    // This selects only the params that belong to the current SystemToolConfigData
                    // row.
                    final Criteria criteria = new Criteria(Column.getColumn("SystemToolConfigParams", "SYSTOOL_DATA_ID"), sysToolDataID, QueryConstants.EQUAL);
                    final Iterator it = dataObject.getRows("SystemToolConfigParams", criteria);
                    while (it.hasNext()) {
                        final Row sysToolRow = (Row)it.next();
                        final String paramName = (String)sysToolRow.get("PARAM_NAME");
                        final String paramValue = (String)sysToolRow.get("PARAM_VALUE");
                        // Both spellings are accepted; getDataObject writes the lowercase one.
                        if (paramName.equals("VOLUME") | paramName.equals("volume")) {
                            taskDetailsHash.put("volume", paramValue);
                        }
                        else {
                            String formProperty = "";
                            if (paramName.equals("/V")) {
                                formProperty = "isVerboseMode";
                            }
                            else if (paramName.equals("/F")) {
                                formProperty = "isFixErrorOnDisk";
                            }
                            else if (paramName.equals("/I/C")) {
                                formProperty = "isQuickCheck";
                            }
                            // Only the presence of a row sets the flag. The stored PARAM_VALUE is
                            // ignored, so for example a "/F" row holding "false" still yields
                            // isFixErrorOnDisk TRUE.
                            taskDetailsHash.put(formProperty, Boolean.TRUE);
                        }
                    }
                }
            }
            return taskDetailsHash;
        }
        catch (DataAccessException ex) {
            CheckDiskConfig.logger.log(Level.WARNING, "Caught DataAccessException while populating DO for Scheduler Configuration.", ex);
            throw new SyMException(1001, ex);
        }
    }
    
    /**
     * Builds an unsaved SystemToolConfigData row tied to the given ConfigData id, with
     * DEFINED_ORDER fixed at 0.
     */
    private Row getConfigDataItemRow(final Object configDataID) {
        final Row sysToolCfgDataRow = new Row("SystemToolConfigData");
        sysToolCfgDataRow.set("CONFIG_DATA_ID", configDataID);
        sysToolCfgDataRow.set("DEFINED_ORDER", 0);
        return sysToolCfgDataRow;
    }
}
