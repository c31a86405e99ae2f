/*
 * Loads a JSON table of hardware requirements keyed by computer count once, when the class is
 * first used, and answers requirement lookups from it. setComputerCount must run first: it picks
 * the table entry for a count and stores that entry's detailed and raw sections in shared static
 * fields. calcRequiredBasedOnCompCount and getRawInfoFromJson then read those sections, and they
 * return empty or null results until a count has been set. Each later call to setComputerCount
 * replaces the stored sections for every caller.
 */
package com.me.galderel.server.serverrequirements.manager;

import com.me.galderel.server.serverrequirements.constants.SystemRequirementsConstants;
import com.me.galderel.server.serverrequirements.utils.ServerRequirementsHelper;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.io.InputStream;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SystemRequirementsReader {

    private static final Logger logger = Logger.getLogger("SysStatusLogger");

    private static final JSONObject systemRequirements;

    private static JSONObject detailedJson = null;

    private static JSONObject rawJson = null;

    /**
     * Largest numeric key seen while loading, but never below 250; a count above every key falls
     * back to this key.
     */
    private static final int maxComputerCount;

    /**
     * Sorted map from numeric key to the original key string, so that ceiling lookups can find the
     * smallest key that covers a count.
     */
    private static final NavigableMap<Integer, String> KEYS_MAP = new TreeMap<>();

    private static final String SYSTEM_REQ_FILE_PATH= File.separator + "conf" + File.separator+ "SystemRequirements.json";

    static {
        // Locals are assigned to the final fields only after the try block, so a failed load still
        // leaves the fields set: the table stays null and the maximum stays at 250.
        JSONObject sysReq = null;
        int maxComp = 250;
        try (InputStream is = ApiFactoryProvider.getFileAccessAPI().getInputStream(System.getProperty("server.home")+SYSTEM_REQ_FILE_PATH)) {
            JSONTokener tokener = new JSONTokener(is);
            // The table is kept even if a key fails to parse below, because it is assigned before
            // the key loop; the entries put into KEYS_MAP before that failure remain.
            sysReq = new JSONObject(tokener);
            logger.log(Level.INFO, "System request json file : {0}", sysReq);
            
            Set<String> keys = sysReq.keySet();

            for (String key : keys) {
                // This one key is not a count, so it is left out of the lookup map; any other key
                // that is not an integer throws and ends the loop.
                if (!key.equalsIgnoreCase("Distribution Server")) {
                    int keyInt = Integer.parseInt(key);
                    KEYS_MAP.put(keyInt, key);
                    maxComp = Math.max(keyInt, maxComp);
                }
            }
            logger.log(Level.INFO, "computers count map: {0} and current maximum computer count: {1}", new Object[]{KEYS_MAP, maxComp});
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception raised in system requirement json reader:", e);
        }

        systemRequirements = sysReq;
        maxComputerCount = maxComp;
    }

    public static void setComputerCount(int computerCount) {
        logger.log(Level.INFO, "setting computer count: {0} in JsonReader file", computerCount);
        // Once a key is chosen, this method reads the table without null checks, so the chosen
        // entry must hold both the detailed and raw sections.
        String countKey = getKeyBasedOnComputerCount(computerCount);
        logger.log(Level.INFO, "count key : {0}", countKey);
        JSONObject countJson = (JSONObject) systemRequirements.get(countKey);
        logger.log(Level.INFO, "count_json : {0}", countJson);
        String detailedJsonValue = SystemRequirementsConstants.DETAILED_INFO.getValue();
        detailedJson = (JSONObject) countJson.get(detailedJsonValue);
        logger.log(Level.INFO, "detailed json: {0}", detailedJson);
        rawJson = (JSONObject) countJson.get(SystemRequirementsConstants.RAW_INFO.getValue());
        logger.log(Level.INFO, "raw json: {0}", rawJson);
    }

    private static String getKeyBasedOnComputerCount(int computerCount) {

        // ceilingEntry returns the smallest key greater than or equal to the count. For keys 250,
        // 500 and 1000, a count of 300 maps to "500" and a count of 1000 maps to "1000".
        if (KEYS_MAP.ceilingEntry(computerCount) != null) {
            return KEYS_MAP.ceilingEntry(computerCount).getValue();
        }

        // A count above every key (2000 with the keys above) finds no ceiling, so the largest key
        // is used; the ceiling of the maximum is that key itself.
        return KEYS_MAP.ceilingEntry(maxComputerCount).getValue();
    }

    public static Properties calcRequiredBasedOnCompCount() {

        // A lookup that gives null is skipped rather than stored, because Properties, like
        // Hashtable, rejects null values.
        Properties requirementProps = new Properties();

        String cores = getDetailedInfoFromJson(SystemRequirementsConstants.DESKTOP_CENTRAL_SERVER, SystemRequirementsConstants.PROCESSOR_CORE);
        if (cores != null) {
            requirementProps.put(SystemRequirementsConstants.SERVER_CORE_COUNT.getValue(), cores);
        }

        String threads = getDetailedInfoFromJson(SystemRequirementsConstants.DESKTOP_CENTRAL_SERVER, SystemRequirementsConstants.PROCESSOR_THREAD);
        if (threads != null) {
            requirementProps.put(SystemRequirementsConstants.SERVER_THREAD_COUNT.getValue(), threads);
        }

        String ram = getDetailedInfoFromJson(SystemRequirementsConstants.DESKTOP_CENTRAL_SERVER, SystemRequirementsConstants.RAM);
        if (ram != null) {
            requirementProps.put(SystemRequirementsConstants.SERVER_RAM.getValue(), ram);
        }

        String diskSpace = getDetailedInfoFromJson(SystemRequirementsConstants.DESKTOP_CENTRAL_SERVER, SystemRequirementsConstants.HARD_DISK);
        if (diskSpace != null) {
            requirementProps.put(SystemRequirementsConstants.SERVER_DISK_SPACE.getValue(), diskSpace);
        }

        String sqlServerCores = getDetailedInfoFromJson(SystemRequirementsConstants.SQL_SERVER, SystemRequirementsConstants.PROCESSOR_CORE);
        if (sqlServerCores != null) {
            requirementProps.put(SystemRequirementsConstants.SQL_SERVER_CORE_COUNT.getValue(), sqlServerCores);
        }

        String sqlServerThreads = getDetailedInfoFromJson(SystemRequirementsConstants.SQL_SERVER, SystemRequirementsConstants.PROCESSOR_THREAD);
        if (sqlServerThreads != null) {
            requirementProps.put(SystemRequirementsConstants.SQL_SERVER_THREAD_COUNT.getValue(), sqlServerThreads);
        }

        String sqlServerRAM = getDetailedInfoFromJson(SystemRequirementsConstants.SQL_SERVER, SystemRequirementsConstants.RAM);
        if (sqlServerRAM != null) {
            requirementProps.put(SystemRequirementsConstants.SQL_SERVER_RAM.getValue(), sqlServerRAM);
        }

        String sqlServerDiskSpace = getDetailedInfoFromJson(SystemRequirementsConstants.SQL_SERVER, SystemRequirementsConstants.HARD_DISK);
        if (sqlServerDiskSpace != null) {
            requirementProps.put(SystemRequirementsConstants.SQL_SERVER_DISK.getValue(), sqlServerDiskSpace);
        }

        String sqlServerEdition = getDetailedInfoFromJson(SystemRequirementsConstants.SQL_SERVER, SystemRequirementsConstants.SQL_SERVER_EDITION);
        if (sqlServerEdition != null) {
            requirementProps.put(SystemRequirementsConstants.SQL_SERVER_EDITION.getValue(), sqlServerEdition);
        }

        return requirementProps;
    }

    private static String getDetailedInfoFromJson(final SystemRequirementsConstants module,
                                                  final SystemRequirementsConstants parameter) {

        String answer = null;

        // Stays null until setComputerCount has run.
        if(detailedJson==null){
            logger.log(Level.INFO, "detailed json is null ");
            return null;
        }

        JSONObject moduleJson = detailedJson.optJSONObject(module.getValue());
        if (null == moduleJson) {
            logger.log(Level.INFO, "module: {0} json is null", module);
            return null;
        }
        JSONObject currentModuleDetails = null;


        if(SystemRequirementsConstants.PROCESSOR_CORE == parameter
                || SystemRequirementsConstants.PROCESSOR_THREAD == parameter) {
           // Core and thread counts sit one level deeper, inside the processor-info object of the
           // module.
           currentModuleDetails = moduleJson.getJSONObject(SystemRequirementsConstants.PROCESSOR_INFO.getValue());
        }
        else if(SystemRequirementsConstants.SQL_SERVER_EDITION == parameter){
            // The edition is read straight from the module object below, so no nested object is
            // fetched for it.
            logger.log(Level.INFO, "Edition parameter");
        }
        else {
            currentModuleDetails = moduleJson.getJSONObject(parameter.getValue());
        }


        if (parameter == SystemRequirementsConstants.PROCESSOR_CORE
                || parameter == SystemRequirementsConstants.PROCESSOR_THREAD) {
            // The value is parsed and turned back into a string, which normalises it (for example
            // "08" becomes "8"); a value that is not an integer throws NumberFormatException.
            answer = Integer.parseInt((String) currentModuleDetails.get(parameter.getValue())) + "";
        } else if (parameter == SystemRequirementsConstants.SQL_SERVER_EDITION) {
            answer = moduleJson.get(parameter.getValue()) + "";
        } else if (parameter == SystemRequirementsConstants.RAM
                || parameter == SystemRequirementsConstants.HARD_DISK) {
            String unit = (String) currentModuleDetails.get("unit");
            String value = (String) currentModuleDetails.get("value");
            // The value and unit strings are joined and converted to bytes. For example, value "8"
            // and unit "GB" give "8GB", which becomes 8589934592.
            answer = ServerRequirementsHelper.convertReadableSizeToBytes(value + unit) + "";
        }
        else {
            logger.log(Level.SEVERE, "parameter: {0} not found", parameter.getValue());
            return null;
        }

        return answer;
    }


    /**
     * Reads one entry from the raw section stored by setComputerCount; module is looked up as a
     * plain JSON key.
     */
    public static String getRawInfoFromJson(final String module,
                                            final SystemRequirementsConstants parameter) {

        if(rawJson == null){
            logger.log(Level.INFO, "raw json is null");
           return null;
        }

        JSONObject moduleJson = rawJson.optJSONObject(module);
        if(moduleJson == null){
            logger.log(Level.SEVERE, "Exception raised in taking sql server configuration for module: {0}", module);
            return null;
        }
        // A value that is not a string throws ClassCastException, and a missing key makes
        // JSONObject.get throw.
        String result = (String) moduleJson.get(parameter.getValue());
        return result;
    }
}
