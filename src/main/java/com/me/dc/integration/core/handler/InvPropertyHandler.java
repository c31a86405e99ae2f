/*
 * Turns device inventory data into flat or list-shaped JSON records, using field mappings read
 * from JSON files under the installation's integration mapping directory. The
 * `constructJSONFromQData` entry points pick a path from the queue data type: diff inventory JSON,
 * full inventory JSON, or inventory XML that is first parsed into a `DataObject`. Each path walks
 * the class entries of one template and renames source property ids through that class's mapping,
 * as does the DB-summary path in `constructJSONFromDBData`. Mapping files are read from disk once
 * and then served from a static string cache keyed by file name. Static helpers clean values and
 * turn ids and byte counts into display text.
 */
package com.me.dc.integration.core.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.server.inventory.InvWMIDataHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.SAXParseException;

/**
 * Holds no instance state; the logger, the ignored-value set and the mapping cache are shared by
 * all instances.
 */
public class InvPropertyHandler {

    private static final Logger logger = Logger.getLogger("IntegratedInvPropertyHandler");
    /**
     * Entries are lowercase because `filterValue` lowercases its input before the lookup, so "Not
     * Specified" and "NOT SPECIFIED" both match.
     */
    private static final HashSet<String> IGNORED_VALUES_SET = new HashSet<>(Arrays.asList("-", "--", "null", "unknown", "none", "invalid",
            "no asset tag", "format is unknown", "not specified", "not present", "not settable", "not provided", "no oem string number", "o.e.m. not specified"));

    public static InvPropertyHandler getInstance() {
        // A new instance is made on each call; this works because every instance reads the same
        // static cache and fields.
        return new InvPropertyHandler();
    }

    /**
     * Returns null when the file is missing or cannot be read. The exception is logged with its
     * stack trace.
     */
    private JSONObject loadPropertiesFromFile(final String fileName) {
        try {
            // The path is the installation dir, then `CONF_DIR`, `INTEGRATION_DIR`, `MAPPING_DIR`
            // and the file name, each joined with the platform separator.
            final String filePath = SyMUtil.getInstallationDir() + File.separator + InvPropertyHandlerConstants.CONF_DIR + File.separator + InvPropertyHandlerConstants.INTEGRATION_DIR
                    + File.separator + InvPropertyHandlerConstants.MAPPING_DIR + File.separator + fileName;
            if (FileAccessUtil.doesFileExist(Paths.get(filePath))) {
                // The read result is turned back into JSON text and parsed again, so callers get
                // an org.json object.
                return new JSONObject(FileAccessUtil.secureReadJSON(filePath).toJSONString());
            } else {
                logger.log(Level.INFO, "File {0} not found", fileName);
            }
        } catch (final Exception ex) {
            logger.log(Level.SEVERE, "Exception when loading mapping properties", ex);
        }
        return null;
    }

    /**
     * Gets the whole mapping document for a file: a cache hit is parsed from the stored string, so
     * each caller gets its own object that it may change freely. On a miss the file is loaded and
     * its text cached for later calls. A file that is missing or unreadable raises
     * `IllegalStateException`, which the public construct methods catch.
     */
    private JSONObject getInvPropertiesJSON(String fileName) {
        String cachedJSONStr = CacheAccess.getStringImpl().StaticCache.key(fileName).get();
        JSONObject invProperties;
        if (cachedJSONStr != null) {
            invProperties = new JSONObject(cachedJSONStr);
        } else {
            invProperties = loadPropertiesFromFile(fileName);
            if (invProperties == null) {
                throw new IllegalStateException("Mapping properties could not be loaded from " + fileName);
            }
            // Only a successfully loaded mapping reaches the cache, so a failed load is tried
            // again on the next call.
            CacheAccess.getStringImpl().StaticCache.key(fileName).set(invProperties.toString());
        }
        return invProperties;
    }

    /**
     * Expects the template entry to be an array of class descriptors, each with a class id, a
     * property mapping and optional list and filter flags.
     */
    private JSONArray getInvProperties(final String fileName,final String templateType) {
        return getInvPropertiesJSON(fileName).getJSONArray(templateType);
    }

    /**
     * Returns a template that is a JSON object rather than an array; the template name must exist
     * or `getJSONObject` throws.
     */
    public JSONObject getTemplateJSON(final String fileName, final String templateName){
        return getInvPropertiesJSON(fileName).getJSONObject(templateName);
    }

    /**
     * Parses inventory XML into a `DataObject`, retrying once after stripping non-printable
     * characters if the first parse fails with `SAXParseException`. Any other failure, including a
     * failed retry, is logged and null is returned, so callers must handle null.
     */
    public DataObject getInvDOFromXML(String strXml) {
        final InvUtil inventoryUtil = new InvUtil();
        DataObject invDataDO = null;
        try {
            invDataDO = InvUtil.convertInventoryXMLtoDataObject(strXml);
        } catch (SAXParseException ex) {
            try {
                logger.log(Level.WARNING, "SAX Parse Exception occured. So gonna remove non-printable chars.");
                String strTemp = InvUtil.removeNonPrintableChar(strXml);
                invDataDO = InvUtil.convertInventoryXMLtoDataObject(strTemp);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception in converting XML to DO", ex);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in converting XML to DO", ex);
        }
        return invDataDO;
    }

    /**
     * Reads one property from full inventory JSON shaped as class id to array of property objects.
     * `index` is 1-based: index 1 reads element 0. A missing class id or an empty array gives "",
     * a missing property key gives "" through `optString`, and an out-of-range index throws inside
     * the try, is logged, and also gives "".
     */
    public static String getInvJSONValue(final JSONObject invJSON, final int classId, final int propKey, final int index) {
        final String sourceMethod = "getInvJSONValue";
        String propValue = "";
        try {
            if (invJSON.has(String.valueOf(classId))) {
                JSONArray propArrJSON = (JSONArray) invJSON.get(String.valueOf(classId));
                if (propArrJSON.length() > 0) {
                    JSONObject propJSON = (JSONObject) propArrJSON.get(index - 1);
                    propValue = propJSON.optString(String.valueOf(propKey));
                }
            }
        } catch (final Exception e) {
            logger.log(Level.WARNING, "No value found in " + sourceMethod + "; classID - " + classId + ", propKey - " + propKey + ", index - " + index + "\t", e);
        }
        return propValue;
    }

    /**
     * Same lookup as `getInvJSONValue`, but for diff JSON, where the class id holds an object
     * keyed by diff type and each diff type holds the property array. A missing diff type makes
     * `get` throw, which is logged and gives "".
     */
    public static String getInvDiffJSONValue(final JSONObject invJSON, final int diffType, final int classId, final int propKey, final int index) {
        final String sourceMethod = "getInvJSONValue";
        String propValue = "";
        try {
            if (invJSON.has(String.valueOf(classId))) {
                JSONObject classJSON = (JSONObject) invJSON.get(String.valueOf(classId));
                JSONArray propArrJSON = (JSONArray) classJSON.get(String.valueOf(diffType));
                if(propArrJSON.length() > 0) {
                    JSONObject propJSON = (JSONObject) propArrJSON.get(index - 1);
                    propValue = propJSON.optString(String.valueOf(propKey));
                }
            }
        } catch (final Exception e) {
            logger.log(Level.WARNING, "No value found in " + sourceMethod + "; classID - " + classId + ", propKey - " + propKey + ", index - " + index + "\t", e);
        }
        return propValue;
    }

    /**
     * Expects `invJSON` as class id to diff type to array of property objects, and groups the
     * output by diff type. For example, class data with diff types "1" and "2" gives a response
     * with keys "1" and "2", each holding the renamed fields of every mapped class that had that
     * diff type.
     */
    private JSONObject constructDataFromDiffJSON(final JSONObject invJSON,final String fileName,final String templateType){
        JSONObject responseJSON = new JSONObject();
        JSONArray invClasses = getInvProperties(fileName, templateType);
        for (Object invClass : invClasses) {
            JSONObject invClassJSON = (JSONObject) invClass;
            String classID = invClassJSON.getString(InvPropertyHandlerConstants.CLASS_ID);
            boolean isList = invClassJSON.optBoolean(InvPropertyHandlerConstants.IS_LIST, false);
            boolean isFilterValues = invClassJSON.optBoolean(InvPropertyHandlerConstants.FILTER_VALUES, false);
            JSONObject propertyMapping = invClassJSON.getJSONObject(InvPropertyHandlerConstants.PROPERTY_MAPPING);
            if(invJSON.has(classID)) {
                JSONObject diffProperties = invJSON.getJSONObject(classID);
                for (String difftemplateType: diffProperties.keySet()) {
                    JSONObject diffJSON;
                    // The diff-type object is reused across classes, so properties from several
                    // classes land in one object for that diff type.
                    if (responseJSON.has(difftemplateType)) {
                        diffJSON = responseJSON.getJSONObject(difftemplateType);
                    } else {
                        diffJSON = new JSONObject();
                    }
                    JSONArray invProperties = diffProperties.getJSONArray(difftemplateType);
                    JSONArray propertiesList = new JSONArray();
                    for (Object property : invProperties) {
                        JSONObject propertyJSON = (JSONObject) property;
                        // A non-list class writes straight into the shared diff-type object, so
                        // when several rows map to the same name the last row's value wins. A list
                        // class gets a fresh object per row.
                        JSONObject transformedJSON = isList ? new JSONObject() : diffJSON;
                        constructTransformedJSON(transformedJSON, propertyMapping, propertyJSON, isFilterValues);
                        if (isList) {
                            propertiesList.put(transformedJSON);
                        }
                    }
                    if(isList){
                        // A list class is stored as an array under its `PROPERTY_NAME` key in the
                        // diff-type object.
                        String listKey = invClassJSON.getString(InvPropertyHandlerConstants.PROPERTY_NAME);
                        diffJSON.put(listKey, propertiesList);
                    }
                    responseJSON.put(difftemplateType, diffJSON);
                }
            }
        }
        return responseJSON;
    }

    /**
     * Works like the diff path, but `invJSON` maps each class id straight to its property array
     * and the output is one flat object. Non-list classes merge their fields into it, and list
     * classes add an array under their `PROPERTY_NAME`. Classes absent from the data are skipped.
     */
    private JSONObject constructDataFromFullJSON(final JSONObject invJSON,final String fileName,String templateType) {
        JSONObject fullJSON = new JSONObject();
        JSONArray invClasses = getInvProperties(fileName, templateType);
        for (Object invClass : invClasses) {
            JSONObject invClassJSON = (JSONObject) invClass;
            String classID = invClassJSON.getString(InvPropertyHandlerConstants.CLASS_ID);
            boolean isList = invClassJSON.optBoolean(InvPropertyHandlerConstants.IS_LIST, false);
            boolean isFilterValues = invClassJSON.optBoolean(InvPropertyHandlerConstants.FILTER_VALUES, false);
            JSONObject propertyMapping = invClassJSON.getJSONObject(InvPropertyHandlerConstants.PROPERTY_MAPPING);
            if (invJSON.has(classID)) {
                JSONArray invProperties = invJSON.getJSONArray(classID);
                JSONArray propertiesList = new JSONArray();
                for (Object property : invProperties) {
                    JSONObject propertyJSON = (JSONObject) property;
                    JSONObject transformedJSON = isList ? new JSONObject() : fullJSON;
                    constructTransformedJSON(transformedJSON, propertyMapping, propertyJSON, isFilterValues);
                    if (isList) {
                        propertiesList.put(transformedJSON);
                    }
                }
                if (isList) {
                    String listKey = invClassJSON.getString(InvPropertyHandlerConstants.PROPERTY_NAME);
                    fullJSON.put(listKey, propertiesList);
                }
            }
        }
        return fullJSON;
    }

    /**
     * Parses the XML first; if parsing fails, the null `DataObject` makes the overload below
     * return an empty object.
     */
    private JSONObject constructDataFromXML(final String xmlStr, final String fileName,String templateType){
        DataObject invDOFromXML =  getInvDOFromXML(xmlStr);
        return constructDataFromXML(invDOFromXML, fileName, templateType);
    }

    /**
     * Unlike the JSON paths, this reads values from the `DataObject` by class id, property id and
     * row index. Null or empty input gives an empty object, and the mapping is not loaded at all
     * in that case.
     */
    private JSONObject constructDataFromXML(final DataObject invDOFromXML, final String fileName, String templateType) {
        JSONObject fullJSON = new JSONObject();
        if (invDOFromXML != null && !invDOFromXML.isEmpty()) {
            JSONArray invClasses = getInvProperties(fileName, templateType);
            for (Object invClass : invClasses) {
                JSONObject invClassJSON = (JSONObject) invClass;
                String classID = invClassJSON.getString(InvPropertyHandlerConstants.CLASS_ID);
                boolean isList = invClassJSON.optBoolean(InvPropertyHandlerConstants.IS_LIST, false);
                boolean isFilterValues = invClassJSON.optBoolean(InvPropertyHandlerConstants.FILTER_VALUES, false);
                JSONObject propertyMapping = invClassJSON.getJSONObject(InvPropertyHandlerConstants.PROPERTY_MAPPING);
                if (isList) {
                    JSONArray propertiesList = new JSONArray();
                    // Each index returned for the class becomes one list element, in the order
                    // `getClassIDIndexes` gives them.
                    List indexes = InvWMIDataHandler.getClassIDIndexes(invDOFromXML, Integer.parseInt(classID));
                    for (Object index : indexes) {
                        JSONObject transformedJSON = new JSONObject();
                        constructTransformedJSONForXML(transformedJSON, propertyMapping, invDOFromXML, classID, (Integer) index,
                                isFilterValues);
                        propertiesList.put(transformedJSON);
                    }
                    String listKey = invClassJSON.getString(InvPropertyHandlerConstants.PROPERTY_NAME);
                    fullJSON.put(listKey, propertiesList);
                } else {
                    // A non-list class reads only row index 1 and merges its fields into the
                    // top-level object.
                    constructTransformedJSONForXML(fullJSON, propertyMapping, invDOFromXML, classID, 1,
                            isFilterValues);
                }
            }
        }
        return fullJSON;
    }

    /**
     * Walks the keys present in the source row and writes only those that also appear in the
     * mapping, under the mapped name. Mapping entries with no matching source key write nothing.
     * With `isFilterValues`, placeholder values such as "N/A" are written as "".
     */
    private void constructTransformedJSON(JSONObject transformedJSON, JSONObject propertyMapping, JSONObject propertyJSON, boolean isFilterValues)  {
        for (String propertyKey : propertyJSON.keySet()) {
            if (propertyMapping.has(propertyKey)) {
                String propertyValue = propertyJSON.optString(propertyKey);
                if (isFilterValues) {
                    propertyValue = filterValue(propertyValue);
                }
                transformedJSON.put(propertyMapping.getString(propertyKey), propertyValue);
            }
        }
    }

    private void constructTransformedJSONForXML(JSONObject transformedJSON, JSONObject propertyMapping, DataObject invDOFromXML, String classID,
                                                Integer index, boolean isFilterValues) {
        // Walks the mapping rather than the data, so every mapped property is written, whatever
        // the lookup returns. Mapping keys must be integer strings, since `parseInt` throws
        // otherwise; that exception reaches the catch in `constructJSONFromQData`.
        for (String propertyKey : propertyMapping.keySet()) {
            String invXMLValue = getInvXMLValue(invDOFromXML, Integer.parseInt(classID), Integer.parseInt(propertyKey), index);
            if (isFilterValues) {
                invXMLValue = filterValue(invXMLValue);
            }
            transformedJSON.put(propertyMapping.getString(propertyKey), invXMLValue);
        }
    }

    public static String getInvXMLValue(final DataObject invWmiDO, final int classID, final int propertyID, final int index) {
        // Passes the class, the property and the 1-based row index through to `InvWMIDataHandler`,
        // with a fixed trailing argument of 0.
        return InvWMIDataHandler.getPropertyValueFromWMIData(classID, invWmiDO, propertyID, index, 0);
    }

    /**
     * `queueData.queueData` is turned into text with `toString` and parsed for whichever path
     * applies. Any failure, such as malformed JSON or a missing mapping file, is logged without
     * its stack trace, and null is returned.
     */
    public JSONObject constructJSONFromQData(final DCQueueData queueData,final String fileName,final String templateType) {
        try {
            // 3: diff inventory JSON, 6: complete inventory JSON, anything else: inventory XML
            switch (queueData.queueDataType) {
                case 3:
                    JSONObject invJSON = new JSONObject(queueData.queueData.toString());
                    return constructDataFromDiffJSON(invJSON, fileName, templateType);
                case 6:
                    invJSON = new JSONObject(queueData.queueData.toString());
                    return constructDataFromFullJSON(invJSON, fileName, templateType);
                default:
                    return constructDataFromXML(queueData.queueData.toString(), fileName, templateType);
            }
        }  catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception in constructing asset details from Queue data");
            return null;
        }
    }

    /**
     * Takes already-parsed input: only `invJSON` is read for types 3 and 6, and only
     * `invDOFromXML` for the rest. Failures are logged, and null is returned.
     */
    public JSONObject constructJSONFromQData(final DataObject invDOFromXML, final JSONObject invJSON, int queueDataType, final String fileName, String templateType)  {
        try {
            switch (queueDataType) {
                case 3:
                    return constructDataFromDiffJSON(invJSON, fileName, templateType);
                case 6:
                    return constructDataFromFullJSON(invJSON, fileName, templateType);
                default:
                    return constructDataFromXML(invDOFromXML, fileName, templateType);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in constructing asset details from Queue data");
            return null;
        }
    }

    /**
     * Returns null when the JSON has no `AGENT_PARAMS` object or when parsing fails, because the
     * exception is caught and logged.
     */
    public JSONObject getAgentParams(final DCQueueData queueData) {
        try {
            // -1: agent params come as XML, otherwise as part of the inventory JSON
            switch (queueData.queueDataType) {
                case -1:
                    return getAgentParamsFromXML(queueData.queueData.toString());
                default:
                    JSONObject invJSON = new JSONObject(queueData.queueData.toString());
                    return invJSON.getJSONObject(InvPropertyHandlerConstants.AGENT_PARAMS);
            }
        }  catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception in constructing asset details from Queue data");
            return null;
        }
    }

    /**
     * Builds a flat object from the `AGENT_PARAMS` rows of the parsed XML, with each row's
     * `PARAM_NAME` as key and `PARAM_VALUE` as value. A repeated name keeps the last row's value.
     * A parse failure leaves the `DataObject` null, so the resulting exception reaches the
     * caller's catch.
     */
    private JSONObject getAgentParamsFromXML(String xmlStr) throws Exception{
        JSONObject agentParamsJson = new JSONObject();
        DataObject invDOFromXML = getInvDOFromXML(xmlStr);
        Iterator iterator = invDOFromXML.getRows(InvPropertyHandlerConstants.AGENT_PARAMS);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            agentParamsJson.put((String) row.get(InvPropertyHandlerConstants.PARAM_NAME), (Object) row.get(InvPropertyHandlerConstants.PARAM_VALUE));
        }
        return agentParamsJson;
    }

    /**
     * Here the template is a flat object mapping inventory property names to output names. Each
     * name is looked up in `assetSummary`, then `generalSummary`, `hardwareSummary` and
     * `osSummary`, then the top-level map, and the first map that contains it wins. Names found
     * nowhere are left out. On any exception, the fields gathered so far are returned rather than
     * null.
     */
    public JSONObject constructJSONFromDBData(final Map invDBData, final String fileName,final String templateType){
        JSONObject assetJSON = new JSONObject();
        try {
            JSONObject propertyMapping = getInvPropertiesJSON(fileName).getJSONObject(templateType);
            Map assetSummary = (Map) invDBData.get("assetSummary");
            Map generalSummary = (Map) invDBData.get("generalSummary");
            Map hardwareSummary = (Map) invDBData.get("hardwareSummary");
            Map osSummary = (Map) invDBData.get("osSummary");
            for (String invPropertyName : propertyMapping.keySet()) {
                String cwPropertyName = propertyMapping.getString(invPropertyName);
                String propertyValue = null;
                if (assetSummary != null && assetSummary.containsKey(invPropertyName)) {
                    // `String.valueOf` turns a key that is present but null into the text "null",
                    // which is written as is.
                    propertyValue = String.valueOf(assetSummary.get(invPropertyName));
                } else if (generalSummary != null && generalSummary.containsKey(invPropertyName)) {
                    propertyValue = String.valueOf(generalSummary.get(invPropertyName));
                } else if (hardwareSummary != null && hardwareSummary.containsKey(invPropertyName)) {
                    propertyValue = String.valueOf(hardwareSummary.get(invPropertyName));
                } else if (osSummary != null && osSummary.containsKey(invPropertyName)) {
                    propertyValue = String.valueOf(osSummary.get(invPropertyName));
                } else if (invDBData.containsKey(invPropertyName)) {
                    propertyValue = String.valueOf(invDBData.get(invPropertyName));
                }
                if (propertyValue != null) {
                    assetJSON.put(cwPropertyName, propertyValue);
                }
            }
        } catch(Exception ex){
            logger.log(Level.SEVERE, "Exception in constructing asset details from DB data");
        }
        return assetJSON;
    }

    /**
     * Null, empty or ignored placeholder values all become "". For example, "Not Present" is
     * lowercased to "not present", found in the set, and returns "", while "Dell" is returned
     * unchanged. "Format is unknown", which `getMediaType` returns, would also be blanked by this
     * filter.
     */
    public static String filterValue(final String value) {
        if(value == null || value.isEmpty() || (IGNORED_VALUES_SET.contains(value.toLowerCase()))){
            return "";
        }
        return value;
    }

    /**
     * Maps a media type id string to its label; null or empty gives "", and any id without a case
     * gives "Format is unknown", the same as id "0".
     */
    public static String getMediaType(final String mediaTypeId) {
        if (mediaTypeId == null || mediaTypeId.isEmpty()) {
            return "";
        }
        switch (mediaTypeId) {
            case "0":
                return "Format is unknown";
            case "1":
                return "5 1/4-Inch Floppy Disk - 1.2 MB - 512 bytes/sector";
            case "2":
                return "3 1/2-Inch Floppy Disk - 1.44 MB -512 bytes/sector";
            case "3":
                return "3 1/2-Inch Floppy Disk - 2.88 MB - 512 bytes/sector";
            case "4":
                return "3 1/2-Inch Floppy Disk - 20.8 MB - 512 bytes/sector";
            case "5":
                return "3 1/2-Inch Floppy Disk - 720 KB - 512 bytes/sector";
            case "6":
                return "5 1/4-Inch Floppy Disk - 360 KB - 512 bytes/sector";
            case "7":
                return "5 1/4-Inch Floppy Disk - 320 KB - 512 bytes/sector";
            case "8":
                return "5 1/4-Inch Floppy Disk - 320 KB - 1024 bytes/sector";
            case "9":
                return "5 1/4-Inch Floppy Disk - 180 KB - 512 bytes/sector";
            case "10":
                return "5 1/4-Inch Floppy Disk - 160 KB - 512 bytes/sector";
            case "11":
                return "Removable media other than floppy";
            case "12":
                return "Fixed hard disk media";
            case "13":
                return "3 1/2-Inch Floppy Disk - 120 MB - 512 bytes/sector";
            case "14":
                return "3 1/2-Inch Floppy Disk - 640 KB - 512 bytes/sector";
            case "15":
                return "5 1/4-Inch Floppy Disk - 640 KB - 512 bytes/sector";
            case "16":
                return "5 1/4-Inch Floppy Disk - 720 KB - 512 bytes/sector";
            case "17":
                return "3 1/2-Inch Floppy Disk - 1.2 MB - 512 bytes/sector";
            case "18":
                return "3 1/2-Inch Floppy Disk - 1.23 MB - 1024 bytes/sector";
            case "19":
                return "5 1/4-Inch Floppy Disk - 1.23 MB - 1024 bytes/sector";
            case "20":
                return "3 1/2-Inch Floppy Disk - 128 MB - 512 bytes/sector";
            case "21":
                return "3 1/2-Inch Floppy Disk - 230 MB - 512 bytes/sector";
            case "22":
                return "8-Inch Floppy Disk - 256 KB - 128 bytes/sector";
            default:
                return "Format is unknown";
        }
    }

    /**
     * Maps a memory type id string to a label; null or empty gives "", and any id without a case,
     * such as "23" or "26", gives "--".
     */
    public static String getMemoryType(final String  memoryTypeId) {
        if (memoryTypeId == null || memoryTypeId.isEmpty()) {
            return "";
        }
        switch (memoryTypeId) {
            case "0":
                return "Unknown";
            case "1":
                return "Other";
            case "2":
                return "DRAM";
            case "3":
                return "Synchronous DRAM";
            case "4":
                return "Cache DRAM";
            case "5":
                return "EDO";
            case "6":
                return "EDRAM";
            case "7":
                return "VRAM";
            case "8":
                return "SRAM";
            case "9":
                return "RAM";
            case "10":
                return "ROM";
            case "11":
                return "Flash";
            case "12":
                return "EEPROM";
            case "13":
                return "FEPROM";
            case "14":
                return "EPROM";
            case "15":
                return "CDRAM";
            case "16":
                return "3DRAM";
            case "17":
                return "SDRAM";
            case "18":
                return "SGRAM";
            case "19":
                return "RDRAM";
            case "20":
                return "DDR";
            case "21":
                return "DDR-2";
            case "22":
                return "DDR2 FB-DIMM";
            case "24":
                return "DDR-3";
            case "25":
                return "FBD2";
            default:
                return "--";
        }

    }

    /**
     * Looks up the display label in the `ComputerType` table by id through the cached persistence
     * layer. No matching row, a null or empty id, or any exception gives "". The error is logged
     * without the exception.
     */
    public static String getChassisType(final String chassisTypeId) {
        if (chassisTypeId == null || chassisTypeId.isEmpty()) {
            return "";
        }
        try {
            Criteria chassisTypeCriteria = new Criteria(Column.getColumn("ComputerType", "COMPUTER_TYPE_ID"), chassisTypeId, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getCachedPersistence().get("ComputerType", chassisTypeCriteria);
            if(dataObject.isEmpty()){
                return "";
            }
            return dataObject.getFirstRow("ComputerType").getString("DISPLAY_LABEL");
        } catch(Exception ex){
            logger.log(Level.SEVERE, "Exception in getting chassis type");
        }
        return "";
    }

    /**
     * Strictly more than 1024³ bytes is shown in whole GB, truncated: 2147483648 gives 2 with
     * `GB_SUFFIX`, and 3221225471 also gives 2. Exactly 1073741824 is not greater, so it goes to
     * the MB branch and gives 1024 with `MB_SUFFIX`.
     */
    public static String convertBytesToGBorMB(final Long bytes) {
        if (bytes > 1073741824) {
            return convertBytesToGB(bytes) + InvPropertyHandlerConstants.GB_SUFFIX;
        } else {
            return convertBytesToMB(bytes) + InvPropertyHandlerConstants.MB_SUFFIX;
        }
    }
    /**
     * Integer division truncates, so 1610612736 bytes (1.5 GB) gives 1.
     */
    public static Long convertBytesToGB(final Long bytes) {
        return bytes / 1073741824;
    }

    /**
     * Integer division by 1048576 truncates, so 1572864 bytes (1.5 MB) gives 1 and anything under
     * 1 MB gives 0.
     */
    public static Long convertBytesToMB(final Long bytes) {
        return bytes / (1024*1024);
    }

}
