/*
 * Converts alert settings between an API request map, a persistence row and a map read back for
 * display. setConfigProps fills the instance fields from the request map and falls back to
 * defaults for absent keys. getDataObject then reads those fields from the first element of the
 * passed array and adds one AlertConfig row, keyed by the ID of the ConfigData row. The two
 * booleans purgeOnTemp and promptUser are collapsed into one stored mode string, and
 * populateConfigDetails reverses that mapping when stored data is loaded.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AlertConfig implements Configuration{
    
    public static final String WARN_PWD_EXPIRE_DAYS = "warnPwdExpireDays";

    public static final String WARN_ON_DRIVE_SPACE = "warnOnDriveSpace";

    public static final String PURGE_ON_TEMP        = "purgeOnTemp";

    public static final String PURGE_FILE_TYPE      = "purgeFileType";

    public static final String PROMPT_USER          = "promptUser";

    public static final String PURGE_FILE_SIZE      = "purgeFileSize";
    
    /**
     * These three values are the whole range of the PURGE_ON_TEMP column; populateConfigDetails
     * compares against the same literals.
     */
    public static final String PURGETEMP_NEVER = "Never";
    public static final String PURGETEMP_PROMPT = "Prompt";
    public static final String PURGETEMP_ALWAYS = "Always";

    private static Logger      configActionlog      = Logger
                                                                    .getLogger("ConfigActionLogger");

    /**
     * These defaults hold until setConfigProps runs, and the same numbers reappear there as
     * fallbacks for absent keys.
     */
    private Integer            warnPwdExpireDays    = 14;
    private Integer            warnOnDriveSpace     = 500;
    private Boolean            purgeOnTemp          = true;
    private String             purgeFileType        = "*.tmp";
    private Boolean            promptUser           = true;
    private int                purgeFileSize        = 50;
    
    
    @Override
    public void setConfigProps(LinkedHashMap configHash, Properties configProps) throws DCAPIException {
        // Numeric keys are parsed from their string form, so an Integer, a Long or a numeric
        // string all work; a non-numeric value throws NumberFormatException, which is not turned
        // into a DCAPIException.
        this.warnPwdExpireDays = (configHash.get(WARN_PWD_EXPIRE_DAYS) == null) ? 14
                : Integer.parseInt(configHash.get(WARN_PWD_EXPIRE_DAYS).toString());
        this.warnOnDriveSpace = (configHash.get(WARN_ON_DRIVE_SPACE) == null) ? 500
                : Integer.parseInt(configHash.get(WARN_ON_DRIVE_SPACE).toString());
        // The boolean is cast directly, so the map value must already be a Boolean; a string such
        // as "true" throws ClassCastException.
        this.purgeOnTemp = (configHash.get(PURGE_ON_TEMP) == null) ? true
                : (Boolean) configHash.get(PURGE_ON_TEMP);
        // The file type is required only when purging is on. When purging is off, purgeFileType
        // and promptUser keep their current values, which are "*.tmp" and true on a new instance.
        if (this.purgeOnTemp) {
            if (configHash.get(PURGE_FILE_TYPE) == null) {
                configActionlog.log(Level.SEVERE, "Config Input fields missing...");
                throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing",
                    new String[0]);
            }
            this.purgeFileType = (String) configHash.get(PURGE_FILE_TYPE);
            // An absent key gives false here, not the field default of true, so a request without
            // promptUser is stored as "Always".
            this.promptUser = (configHash.get(PROMPT_USER) == null) ? false : (Boolean) configHash.get(PROMPT_USER);
        }
        // The size is parsed even when purging is off, but getDataObject writes it only when
        // purging is on.
        this.purgeFileSize = (configHash.get(PURGE_FILE_SIZE) == null) ? 50
                : Integer.parseInt(configHash.get(PURGE_FILE_SIZE).toString());

    }

    
    @Override
    public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException,
            DataAccessException {
        try {
            // Only the first array element is read, so the fields of this instance matter only if
            // it is that element.
            AlertConfig alertConfig = (AlertConfig) configDetails[0];
            // The passed object must already hold a ConfigData row, because its CONFIG_DATA_ID
            // links the new row to it.
            Row configData = dataObject.getFirstRow("ConfigData");
            Object configDataID = configData.get("CONFIG_DATA_ID");
            Row nonReg = new Row("AlertConfig");
            nonReg.set("CONFIG_DATA_ID", configDataID);
            nonReg.set("WARN_PSWD_EXPIRE_DAYS", alertConfig.warnPwdExpireDays);
            nonReg.set("WARN_ON_DRIVE_SPACE", alertConfig.warnOnDriveSpace);
            // Purge mode is stored as Never, Prompt or Always
            boolean purgeOnTemp = (boolean) alertConfig.purgeOnTemp;
            if (purgeOnTemp) {
                nonReg.set("PURGE_FILE_TYPE", alertConfig.purgeFileType);
                nonReg.set("PURGE_FILE_SIZE", alertConfig.purgeFileSize);
                boolean prompType = (boolean) alertConfig.promptUser;
                // Example: with purgeOnTemp true and promptUser false the mode is "Always". With
                // purgeOnTemp false the mode is "Never" whatever promptUser is, and the file type
                // and size columns stay unset.
                if (prompType) {
                    nonReg.set("PURGE_ON_TEMP", PURGETEMP_PROMPT);
                } else {
                    nonReg.set("PURGE_ON_TEMP", PURGETEMP_ALWAYS);
                }
            } else
                nonReg.set("PURGE_ON_TEMP", PURGETEMP_NEVER);
            dataObject.addRow(nonReg);
            configActionlog.log(Level.INFO, "AlertConfig Row constructed for Alerts Config...");
            return dataObject;
        } catch (DataAccessException ex) {
            configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for Alert Config.", ex);
            // Persistence failures are rethrown under code 1001.
            throw new SyMException(1001, ex);
        }
    }

    
    @Override
    public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
        ArrayList configDetailsArray = new ArrayList();
        try {
            // An empty object gives an empty list; otherwise the list holds exactly one map.
            if (!configDO.isEmpty()) {
                LinkedHashMap alertHash = new LinkedHashMap();
                Row alertRow = configDO.getRow("AlertConfig");
                alertHash.put(WARN_PWD_EXPIRE_DAYS, alertRow.get("WARN_PSWD_EXPIRE_DAYS"));
                alertHash.put(WARN_ON_DRIVE_SPACE, alertRow.get("WARN_ON_DRIVE_SPACE"));
                alertHash.put(PURGE_FILE_TYPE, alertRow.get("PURGE_FILE_TYPE"));
                alertHash.put(PURGE_FILE_SIZE, alertRow.get("PURGE_FILE_SIZE"));
                String purgeOnTemp = (String) alertRow.get("PURGE_ON_TEMP");
                // "Never" maps to purgeOnTemp false and resets the size to 50, overriding any
                // stored value, and PROMPT_USER is left out. A value other than the three modes
                // sets PURGE_ON_TEMP true with no PROMPT_USER key.
                if (purgeOnTemp.equals("Never")) {
                    alertHash.put(PURGE_ON_TEMP, Boolean.FALSE);
                    alertHash.put(PURGE_FILE_SIZE, 50);
                } else {
                    alertHash.put(PURGE_ON_TEMP, Boolean.TRUE);
                    if (purgeOnTemp.equals("Prompt")) {
                        alertHash.put(PROMPT_USER, Boolean.TRUE);
                    } else if (purgeOnTemp.equals("Always")) {
                        alertHash.put(PROMPT_USER, Boolean.FALSE);
                    }
                }
                configDetailsArray.add(alertHash);
            }
        } catch (Exception exp) {
            // Any exception here, including a NullPointerException from a null mode column, is
            // rethrown under code 1002.
            configActionlog.log(Level.SEVERE, "Caught exception while populating config details for Alert Config.", exp);
            throw new SyMException(1002, exp);
        }
        return configDetailsArray;
    }

}
