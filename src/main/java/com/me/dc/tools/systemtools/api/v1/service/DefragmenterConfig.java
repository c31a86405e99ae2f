/*
 * Converts a volume setting and seven on/off switches between a form map and persisted rows, in
 * both directions. setConfigProps keeps each instance's map; getDataObject writes, under one
 * SystemToolConfigData row linked to the first ConfigData row, a volume row plus one row per
 * switch set to true, named by a flag such as /V or /X. populateConfigDetails turns those flag
 * rows back into named Boolean entries, defaulting every switch to false and copying the volume
 * text. Each switch appears in both methods, so adding one means changing both.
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

public class DefragmenterConfig implements SystemTools
{

    private static Logger logger;
    public static final String TOOL_DETAILS = "toolDetails";
    /**
     * Map from setConfigProps, kept by reference; getDataObject needs it set on every instance in
     * the array, and it must hold a Boolean for each of the seven switch keys.
     */
    private LinkedHashMap toolDetails;
    public Long customerId;

    public DefragmenterConfig(){
        this.customerId = -1L;
    }

    /**
     * Rejects an empty map with CONFIG_FORM_INPUT_MISSING; a non-empty map is stored without
     * checking that the switch keys are present.
     */
    @Override
    public void setConfigProps(final LinkedHashMap configHash, final Properties configProps) throws DCAPIException{
        if(configHash.isEmpty()){
            DefragmenterConfig.logger.log(Level.SEVERE, "Config Input fields missing for Scheduler Config...");
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
        }
        toolDetails = (configHash.isEmpty() ? null : configHash);
    }

    /**
     * Adds one SystemToolConfigData row for the first ConfigData row's CONFIG_DATA_ID and hangs
     * every instance's rows under it; each array element must be a DefragmenterConfig. Any failure
     * is logged and rethrown as SyMException 1001.
     */
    @Override
    public DataObject getDataObject(final SystemTools[] configDetails,  DataObject dataObject) throws SyMException, DataAccessException{
        try
        {
            final int length = configDetails.length;
            final Row configData = dataObject.getFirstRow("ConfigData");
            final Object configDataID = configData.get("CONFIG_DATA_ID");
            final Row sysToolCfgDataRow = this.getConfigDataItemRow(configDataID);
            dataObject.addRow(sysToolCfgDataRow);
            // With several instances, each adds its own volume and flag rows under the same data
            // row, so PARAM_NAMEs can repeat; populateConfigDetails then keeps the last one it
            // reads.
            for (int i = 0; i < length; ++i) {
                final DefragmenterConfig defragmenterConfig = (DefragmenterConfig)configDetails[i];
                final LinkedHashMap toolsDetails = defragmenterConfig.toolDetails;
                Row cfgParamsRow = new Row("SystemToolConfigParams");
                // The volume row is written for every instance, even when the map has no volume
                // entry, in which case PARAM_VALUE is set to null.
                final String volume = (String)toolsDetails.get("volume");
                cfgParamsRow.set("SYSTOOL_DATA_ID", sysToolCfgDataRow.get("SYSTOOL_DATA_ID"));
                cfgParamsRow.set("PARAM_NAME", "volume");
                cfgParamsRow.set("PARAM_VALUE", volume);
                dataObject.addRow(cfgParamsRow);
                DefragmenterConfig.logger.log(Level.FINEST, "SystemToolConfigParams Row constructed for VOLUME...");
                // Only enabled switches are stored, keyed by their defrag command-line flag
                cfgParamsRow = new Row("SystemToolConfigParams");
                // Unboxing in the if throws when the key is missing or its value is null, so every
                // switch key must be present; a non-Boolean value fails the cast first.
                Boolean value = (Boolean)toolsDetails.get("verboseMode");
                if (value) {
                    cfgParamsRow.set("SYSTOOL_DATA_ID", sysToolCfgDataRow.get("SYSTOOL_DATA_ID"));
                    cfgParamsRow.set("PARAM_NAME", "/V");
                    // Only true reaches this point, so the stored text is always true.
                    cfgParamsRow.set("PARAM_VALUE", value.toString());
                    dataObject.addRow(cfgParamsRow);
                    DefragmenterConfig.logger.log(Level.FINEST, "SystemToolConfigParams Row constructed for VERBOSE_MODE...");
                }
                value = (Boolean)toolsDetails.get("checkDefragmentLevel");
                if (value) {
                    // Each switch builds its own Row so that every true flag becomes a separate
                    // parameter row.
                    cfgParamsRow = new Row("SystemToolConfigParams");
                    cfgParamsRow.set("SYSTOOL_DATA_ID", sysToolCfgDataRow.get("SYSTOOL_DATA_ID"));
                    cfgParamsRow.set("PARAM_NAME", "/A");
                    cfgParamsRow.set("PARAM_VALUE", value.toString());
                    dataObject.addRow(cfgParamsRow);
                    DefragmenterConfig.logger.log(Level.FINEST, "SystemToolConfigParams Row constructed for CHECK_DEFRAGMENT_LEVEL...");
                }
                value = (Boolean)toolsDetails.get("forceDefragmentation");
                if (value) {
                    cfgParamsRow = new Row("SystemToolConfigParams");
                    cfgParamsRow.set("SYSTOOL_DATA_ID", sysToolCfgDataRow.get("SYSTOOL_DATA_ID"));
                    cfgParamsRow.set("PARAM_NAME", "/F");
                    cfgParamsRow.set("PARAM_VALUE", value.toString());
                    dataObject.addRow(cfgParamsRow);
                    DefragmenterConfig.logger.log(Level.FINEST, "SystemToolConfigParams Row constructed for FORCE_DEFRAGMENTATION...");
                }
                value = (Boolean)toolsDetails.get("defragAllVolumes");
                if (value) {
                    cfgParamsRow = new Row("SystemToolConfigParams");
                    cfgParamsRow.set("SYSTOOL_DATA_ID", sysToolCfgDataRow.get("SYSTOOL_DATA_ID"));
                    cfgParamsRow.set("PARAM_NAME", "/C");
                    cfgParamsRow.set("PARAM_VALUE", value.toString());
                    dataObject.addRow(cfgParamsRow);
                    DefragmenterConfig.logger.log(Level.FINEST, "SystemToolConfigParams Row constructed for DEFRAG_ALL_VOLUMES...");
                }
                value = (Boolean)toolsDetails.get("normalPriority");
                if (value) {
                    cfgParamsRow = new Row("SystemToolConfigParams");
                    cfgParamsRow.set("SYSTOOL_DATA_ID", sysToolCfgDataRow.get("SYSTOOL_DATA_ID"));
                    cfgParamsRow.set("PARAM_NAME", "/H");
                    cfgParamsRow.set("PARAM_VALUE", value.toString());
                    dataObject.addRow(cfgParamsRow);
                    DefragmenterConfig.logger.log(Level.FINEST, "SystemToolConfigParams Row constructed for NORMAL_PRIORITY...");
                }
                value = (Boolean)toolsDetails.get("runParallel");
                if (value) {
                    cfgParamsRow = new Row("SystemToolConfigParams");
                    cfgParamsRow.set("SYSTOOL_DATA_ID", sysToolCfgDataRow.get("SYSTOOL_DATA_ID"));
                    cfgParamsRow.set("PARAM_NAME", "/M");
                    cfgParamsRow.set("PARAM_VALUE", value.toString());
                    dataObject.addRow(cfgParamsRow);
                    DefragmenterConfig.logger.log(Level.FINEST, "SystemToolConfigParams Row constructed for RUN_PARALLEL...");
                }
                value = (Boolean)toolsDetails.get("spaceConsolidation");
                if (value) {
                    cfgParamsRow = new Row("SystemToolConfigParams");
                    cfgParamsRow.set("SYSTOOL_DATA_ID", sysToolCfgDataRow.get("SYSTOOL_DATA_ID"));
                    cfgParamsRow.set("PARAM_NAME", "/X");
                    cfgParamsRow.set("PARAM_VALUE", value.toString());
                    dataObject.addRow(cfgParamsRow);
                    DefragmenterConfig.logger.log(Level.FINEST, "SystemToolConfigParams Row constructed for SPACE_CONSOLIDATION...");
                }
            }
        }
        catch (Exception ex) {
            DefragmenterConfig.logger.log(Level.SEVERE, "Caught exception while constructing DO for DefragmenterConfig", ex);
            throw new SyMException(1001, ex);
        }
        return dataObject;
    }

    /**
     * For each SystemToolConfigData row, resets the seven switches and then applies its parameter
     * rows; the reset sits inside the loop, so with several data rows the switches reflect only
     * the last one, while a volume from an earlier row stays unless replaced. With no data rows
     * the map comes back empty, without even the false defaults.
     */
    @Override
    public LinkedHashMap populateConfigDetails(final DataObject dataObject) throws SyMException, DataAccessException{
        final LinkedHashMap cmHash = new LinkedHashMap();
        final String tableName = "SystemToolConfigData";
        try {
            final Iterator iterator = dataObject.getRows(tableName);
            while (iterator.hasNext()) {
                // Switches are off unless a stored flag says otherwise
                cmHash.put("verboseMode", Boolean.FALSE);
                cmHash.put("checkDefragmentLevel", Boolean.FALSE);
                cmHash.put("forceDefragmentation", Boolean.FALSE);
                cmHash.put("defragAllVolumes", Boolean.FALSE);
                cmHash.put("normalPriority", Boolean.FALSE);
                cmHash.put("runParallel", Boolean.FALSE);
                cmHash.put("spaceConsolidation", Boolean.FALSE);
                final Row row = (Row)iterator.next();
                // The cast assumes the stored id is a Long; any other type throws and becomes
                // SyMException 1001.
                final Long sysToolDataID = (Long)row.get("SYSTOOL_DATA_ID");
                final Criteria criteria = new Criteria(Column.getColumn("SystemToolConfigParams", "SYSTOOL_DATA_ID"), sysToolDataID, QueryConstants.EQUAL);
                final Iterator it = dataObject.getRows("SystemToolConfigParams", criteria);
                while (it.hasNext()) {
                    final Row sysToolRow = (Row)it.next();
                    final String paramName = (String)sysToolRow.get("PARAM_NAME");
                    final String paramValue = (String)sysToolRow.get("PARAM_VALUE");
                    // A null PARAM_NAME throws here and becomes SyMException 1001. Both VOLUME and
                    // volume are read as the volume; the non-short-circuit | only means both
                    // comparisons run.
                    if (paramName.equals("VOLUME") | paramName.equals("volume")) {
                        cmHash.put("volume", paramValue);
                    }
                    else {
                        // A name matching none of the flags leaves formProperty empty, so its
                        // value is put under an empty key rather than dropped.
                        String formProperty = "";
                        if (paramName.equals("/V")) {
                            formProperty = "verboseMode";
                        }
                        else if (paramName.equals("/A")) {
                            formProperty = "checkDefragmentLevel";
                        }
                        else if (paramName.equals("/F")) {
                            formProperty = "forceDefragmentation";
                        }
                        else if (paramName.equals("/C")) {
                            formProperty = "defragAllVolumes";
                        }
                        else if (paramName.equals("/H")) {
                            formProperty = "normalPriority";
                        }
                        else if (paramName.equals("/M")) {
                            formProperty = "runParallel";
                        }
                        else if (paramName.equals("/X")) {
                            formProperty = "spaceConsolidation";
                        }
                        // Stored values are the text true, which Boolean.valueOf turns back into
                        // TRUE; any other text becomes false.
                        cmHash.put(formProperty, Boolean.valueOf(paramValue));
                    }
                }
            }
        }
        catch (final Exception exp) {
            DefragmenterConfig.logger.log(Level.WARNING, "Caught DataAccessException while populating DO for CleanUpManager Configuration.", exp);
            throw new SyMException(1001, exp);
        }
        return cmHash;
    }

    /**
     * Builds the parent row for a save with CONFIG_DATA_ID linked and DEFINED_ORDER 0;
     * SYSTOOL_DATA_ID, which every parameter row copies, is read from this row after it is added,
     * not set here.
     */
    private Row getConfigDataItemRow(final Object configDataID) {
        final Row sysToolCfgDataRow = new Row("SystemToolConfigData");
        sysToolCfgDataRow.set("CONFIG_DATA_ID", configDataID);
        sysToolCfgDataRow.set("DEFINED_ORDER", Integer.valueOf(0));
        return sysToolCfgDataRow;
    }

    static {
        DefragmenterConfig.logger = Logger.getLogger("DefragmenterConfig");
    }
}
