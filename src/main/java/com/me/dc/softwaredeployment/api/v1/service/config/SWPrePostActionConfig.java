/*
 * Converts software-deployment pre/post actions between request maps and persistence rows, in both
 * directions. setConfigProps fills public fields from one request map, and getDataObject turns an
 * array of such configurations into ActionConfig rows plus, by action type, a filter with a
 * relation row, UninstallSoftwareAction rows or a KillProcessAction row. populateConfigDetails
 * reads those rows back and, for checks, rebuilds the request keys from the filter tables through
 * constructFilterJsonFromActionDO and the construct*FilterJSON methods. The same action type
 * strings and keys are used on both paths, so a saved check can be read back into a map that
 * setConfigProps accepts again.
 */
package com.me.dc.softwaredeployment.api.v1.service.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.filter.FilterComponent;
import com.adventnet.sym.server.filter.FilterHandler;
import com.adventnet.sym.server.filter.FilterUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance holds one action. getDataObject reads only the fields of the instances in its
 * array, so setConfigProps must run on each before that call.
 */
public class SWPrePostActionConfig implements Configuration {

    private  static Logger swDeployLog = Logger.getLogger("SWDeploymentLogger");

    /**
     * JSON key that carries the original action type string from populateFilterObject to
     * constructFilters, because the numeric actionType 0 alone cannot tell the check kinds apart.
     */
    public static final String ACTION_TYPE_STRING = "actionTypeString";
    /**
     * Numeric registry data types stored in the data_type filter parameter. getDataTypeInteger and
     * getDataTypeinStr convert between these and the strings regSZ, regExpandSZ and regDword.
     */
    public static final int REG_SZ = 0x00000001;
    public static final int REG_EXPAND_SZ = 0x00000002;
    public static final int REG_DWORD = 0x00000004;
    
    public String actionTypeStr = "";
    /**
     * Stays -1 when setConfigProps sees an unknown action type string; getDataObject then writes
     * only an ActionConfig row with ACTION_TYPE -1.
     */
    public int actionType = -1;
    public String details;
    /**
     * Read from the Properties argument, not the request map, and stored only on the filter
     * relation row of check actions.
     */
    public int actionToPerform = 0;
    public String headerKey = "";
    public String subKey = "";
    public String valueName = "";
    public String dataType = "";
    public int comparator = 0;
    public String regValueToCompare = "";
    public int pathType  = 0;
    public String ffPath = "";
    public String diskDrive = "";
    /**
     * Holds whatever numeric form the request gave, because setConfigProps parses it through
     * toString.
     */
    public Long requiredSpace = 0L;
    public String softwareName = "";
    public int softwareNameComp = 0;
    public String softwareVersion = "";
    public int softwareVersionComp = 0;
    public int killProcessAction = 0;
    public String processName = "";
    /**
     * Each element is a map or JSONObject that must hold softwareName, softwareVersion and
     * uninstallString; silentSwitch is optional.
     */
    public ArrayList uninstalldetails = null;

    /**
     * Only the fields that belong to the matched action type are set; the others keep their
     * defaults. Matching ignores case, and a null actionType entry throws NullPointerException at
     * the first comparison.
     */
    @Override
    public void setConfigProps(final LinkedHashMap configHash, final Properties configProps) throws DCAPIException {
        this.actionTypeStr = (String) configHash.get("actionType");
        // The cast needs an Integer in the Properties; a missing entry throws NullPointerException
        // on unboxing.
        this.actionToPerform = (int) configProps.get("actionToPerform");
        // Action type 0 covers every check, 1 is uninstall, 2 is kill process
        if(this.actionTypeStr.equalsIgnoreCase("diskSpaceCheck")){
            this.actionType = 0;
            this.diskDrive = (String) configHash.get("diskDrive");
            // Parsing through toString accepts both a number and a numeric string, so "500" and
            // 500 both give 500L.
            this.requiredSpace = Long.parseLong(configHash.get("requiredSpace").toString());
        } else if(this.actionTypeStr.equalsIgnoreCase("uninstallSoftwareConfig")){
            this.actionType = 1;
            // The list is taken as given; populateFilterObject later puts it into the JSON that
            // constructUninstallSWDetails reads.
            this.uninstalldetails = (ArrayList) configHash.get("uninstallDetails");
        } else if(this.actionTypeStr.equalsIgnoreCase("killProcessConfig")){
            this.actionType = 2;
            // Unlike the parsed fields, this cast needs an Integer object in the map; a numeric
            // string would throw ClassCastException.
            this.killProcessAction = (int) configHash.get("killProcessAction");
            this.processName = (String) configHash.get("processName");
        } else if(this.actionTypeStr.equalsIgnoreCase("registryValueCheck")){
            this.actionType = 0;
            this.headerKey = (String) configHash.get("headerKey");
            this.subKey = (String)configHash.get("subKey");
            this.valueName = (String)configHash.get("valueName");
            // The data type is kept as the numeric string, e.g. "regDword" becomes "4", which is
            // the form stored as the data_type filter parameter.
            this.dataType = getDataTypeInteger((String)configHash.get("dataType"));
            // Parsed through toString so both the Integer and the String form that
            // populateConfigDetails returns are accepted.
            this.comparator = Integer.parseInt(configHash.get("comparator").toString());
            this.regValueToCompare = (String)configHash.get("regValueToCompare");
        } else if(this.actionTypeStr.equalsIgnoreCase("fileFolderCheck")){
            this.actionType = 0;
            this.pathType = Integer.parseInt(configHash.get("pathType").toString());
            this.ffPath= (String)configHash.get("path");
        } else if(this.actionTypeStr.equalsIgnoreCase("registryKeyCheck")) {
            this.actionType = 0;
            this.headerKey = (String) configHash.get("headerKey");
            this.subKey = (String) configHash.get("subKey");
            this.valueName = (String) configHash.get("valueName");
        } else if(this.actionTypeStr.equalsIgnoreCase("softwareCheck")) {
            this.actionType = 0;
            this.softwareName = (String) configHash.get("softwareName");
            this.softwareNameComp = Integer.parseInt(configHash.get("softwareNameComp").toString());
            this.softwareVersion = (String) configHash.get("softwareVersion");
            this.softwareVersionComp = Integer.parseInt(configHash.get("softwareVersionComp").toString());
        }
    }

    /**
     * Every configuration is tied to the first ConfigData row already in dataObject, so all of
     * them share one CONFIG_DATA_ID. Each adds an ActionConfig row and then the rows of its type;
     * any failure, including the RuntimeException from appendFilterDOForActionConfig, is logged
     * and rethrown as SyMException 1001.
     */
    @Override
    public DataObject getDataObject(Configuration[] configArray, DataObject dataObject) throws SyMException, DataAccessException {
        try {
            for(final Configuration configuration : configArray) {
                final SWPrePostActionConfig prePostConfig = (SWPrePostActionConfig) configuration;

                // The ConfigData row must already be present; dataObject is only appended to here,
                // never persisted.
                Row configData = dataObject.getFirstRow("ConfigData");
                Object configDataID = configData.get("CONFIG_DATA_ID");
                Row actionConfigRow = new Row("ActionConfig");
                actionConfigRow.set("CONFIG_DATA_ID", configDataID);
                actionConfigRow.set("ACTION_TYPE",prePostConfig.actionType);
                dataObject.addRow(actionConfigRow);
                // The JSON copy of the fields is built for every type; the type branches below
                // read their values from it rather than from the fields.
                JSONObject filterObj = populateFilterObject(prePostConfig);
                if(prePostConfig.actionType == 0){
                    Row actionConfigFilterRelRow = new Row("ActionConfigToFilterRel");
                    actionConfigFilterRelRow.set("CONFIG_DATA_ID", configDataID);
                    // FILTER_ID is set on the relation row only when a filter was built. If
                    // building fails, the exception ends getDataObject before the row is added.
                    appendFilterDOForActionConfig(filterObj,actionConfigFilterRelRow,dataObject);
                    actionConfigFilterRelRow.set("ACTION_TO_PERFORM",prePostConfig.actionToPerform);
                    dataObject.addRow(actionConfigFilterRelRow);
                } else if(prePostConfig.actionType == 1){
                    // Adds one UninstallSoftwareAction row per entry of uninstallDetails, all with
                    // this CONFIG_DATA_ID.
                    constructUninstallSWDetails(configDataID,filterObj,dataObject);
                } else if(prePostConfig.actionType == 2){
                    Row killProcessConfigRow = new Row("KillProcessAction");
                    killProcessConfigRow.set("CONFIG_DATA_ID", configDataID);
                    // org.json drops a key put with a null value, so a null processName makes this
                    // get throw and ends the whole call with SyMException.
                    String processName = filterObj.get("processName").toString();
                    killProcessConfigRow.set("PROCESS_NAME", processName);
                    int killProcessAction = filterObj.getInt("killProcessAction");
                    killProcessConfigRow.set("PROCESS_ACTION", killProcessAction);
                    dataObject.addRow(killProcessConfigRow);
                }
        }

            SyMLogger.debug(swDeployLog, "SWPrePostActionConfig", "getDataObject", "actionConfig Row constructed..." + dataObject);
            return dataObject;
        } catch (Exception ex) {
            swDeployLog.log(Level.SEVERE, "Caught exception while constructing DO for Pre Post Action Config.", ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Returns one map per ActionConfig row, in row order, shaped like the maps setConfigProps
     * accepts. Errors in any row abort the whole read with SyMException 1001.
     */
    @Override
    public ArrayList populateConfigDetails(DataObject configDataDO) throws SyMException, DataAccessException {
        ArrayList configDetailsArray = new ArrayList();
        try {
            Iterator iterator = configDataDO.getRows("ActionConfig");
            while (iterator.hasNext()) {
                LinkedHashMap actionConfigHash = new LinkedHashMap();
                Row row = (Row) iterator.next();
                // The ACTION_TYPE value decides which other tables are read for this row; an
                // unknown value adds an empty map.
                int actionType = (int) row.get("ACTION_TYPE");
                Long configDataId = (Long) row.get("CONFIG_DATA_ID");
                LinkedHashMap actionConfig = new LinkedHashMap();
                if(actionType==0){
                    // getRow returns the first relation row in the DO, so every check row in one
                    // DO reads the same relation and filter.
                    Row actionrelRow = configDataDO.getRow("ActionConfigToFilterRel");
                    actionConfigHash.put("actionToPerform", actionrelRow.get("ACTION_TO_PERFORM"));
                    // The actionType key for checks is not put here; the filter builders put the
                    // matching string, e.g. softwareCheck, and putAll copies it in after
                    // actionToPerform.
                    actionConfigHash.putAll(constructFilterJsonFromActionDO(configDataDO,actionConfig));
                } else if(actionType == 1){
                    actionConfigHash.put("actionType","uninstallSoftwareConfig");
                    actionConfigHash.put("uninstallDetails",constructUninstallSoftwareJSON(configDataDO));
                } else if(actionType == 2) {
                    final Row killProcessRow = configDataDO.getRow("KillProcessAction");
                    actionConfigHash.put("actionType","killProcessConfig");
                    actionConfigHash.put("processName",killProcessRow.get("PROCESS_NAME"));
                    actionConfigHash.put("killProcessAction", killProcessRow.get("PROCESS_ACTION"));
                }
                // Maps for uninstall and kill-process rows carry no actionToPerform, because only
                // the check relation row stores it.
                configDetailsArray.add(actionConfigHash);

            }
            return configDetailsArray;

        } catch(Exception e){
            swDeployLog.log(Level.SEVERE,"Exception while creating actionconfig JSON",e);
            throw new SyMException(1001,"Exception while creating actionconfig JSON",e);

        }
    }


    /**
     * Builds a default filter DO, fills it through constructFilters, appends it to dobj and copies
     * its FILTER_ID onto the relation row, linking the check to its filter.
     */
    private  void appendFilterDOForActionConfig(JSONObject actionObj, Row actionConfigFilterRelRow,DataObject dobj) {
        DataObject filterDobj = null;
        try {
            // Each call builds a fresh filter DO, so each check configuration gets its own Filter
            // row.
            DataObject filterDO = FilterHandler.getInstance().constructFilterDOWithDefaultValues(7);
            filterDobj = constructFilters(filterDO,filterDO.getFirstRow("Filter"),actionObj);
            // constructFilters returns null for non-check types, in which case nothing is appended
            // and FILTER_ID stays unset.
            if(filterDobj!=null && !filterDobj.isEmpty()){
                dobj.append(filterDobj);
                Row filterRow = filterDobj.getRow("Filter");
                actionConfigFilterRelRow.set("FILTER_ID",filterRow.get("FILTER_ID"));
            }

        } catch (Exception e) {
            // Failures are logged and rethrown, so the caller does not go on with FILTER_ID unset.
            swDeployLog.log(Level.WARNING, "Exception while updating check sum rows :: ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads uninstallDetails as a JSONArray and adds one row per element. A missing softwareName,
     * softwareVersion or uninstallString throws JSONException, which getDataObject wraps.
     */
    private DataObject constructUninstallSWDetails(Object configDataId, JSONObject actionObj, DataObject dobj) throws Exception {
        JSONArray unInsArray = (JSONArray) actionObj.get("uninstallDetails");
        for(int i=0; i<unInsArray.length(); i++){
            // Elements may be JSONObjects or plain maps depending on how the list was put into the
            // JSON; maps are wrapped so both read the same way.
            Boolean isJSONObject = unInsArray.get(i) instanceof JSONObject;
            JSONObject uninsDetails = !isJSONObject ? new JSONObject((Map<String,Object>)unInsArray.get(i)) : (JSONObject)unInsArray.get(i);
            String swname = uninsDetails.get("softwareName").toString();
            String swver = uninsDetails.get("softwareVersion").toString();
            String uninsStr = uninsDetails.get("uninstallString").toString();
            String silentSwitch = "";
            // silentSwitch is optional and defaults to the empty string, so the SILENT_SWITCH
            // column is never left unset.
            if(uninsDetails.has("silentSwitch")){
                silentSwitch = uninsDetails.get("silentSwitch").toString();
            }
            dobj.addRow(constructSWPackageUninstallString(configDataId,swname,swver,uninsStr,silentSwitch));
        }
        return dobj;
    }

    /**
     * Builds the row only; the caller adds it to the DO.
     */
    private Row constructSWPackageUninstallString(Object configDataId, String swName, String swVer, String uninstallString, String silentSwitch) {
        Row uninstallConfigRow = new Row("UninstallSoftwareAction");
        uninstallConfigRow.set("CONFIG_DATA_ID", configDataId);
        uninstallConfigRow.set("SW_NAME",swName);
        uninstallConfigRow.set("SW_VERSION",swVer);
        uninstallConfigRow.set("UNINSTALL_STRING",uninstallString);
        uninstallConfigRow.set("SILENT_SWITCH",silentSwitch);
        return uninstallConfigRow;
    }

    /**
     * Copies the fields of the matched type into a JSON object under the same keys setConfigProps
     * reads, plus the numeric actionType and the type string under ACTION_TYPE_STRING.
     */
    private JSONObject populateFilterObject(SWPrePostActionConfig prePostConfig){
        JSONObject filterObj = new JSONObject();
        try {
            String actionTypeString = prePostConfig.actionTypeStr;
            filterObj.put(ACTION_TYPE_STRING,actionTypeString);
            if(actionTypeString.equalsIgnoreCase("diskSpaceCheck")){
                filterObj.put("actionType",0);
                filterObj.put("comparator",prePostConfig.comparator);
                filterObj.put("diskDrive",prePostConfig.diskDrive);
                filterObj.put("requiredSpace", prePostConfig.requiredSpace);
            } else if(actionTypeString.equalsIgnoreCase("uninstallSoftwareConfig")){
                filterObj.put("actionType", 1);
                filterObj.put("uninstallDetails", prePostConfig.uninstalldetails);
            } else if(actionTypeString.equalsIgnoreCase("killProcessConfig")){
                filterObj.put("actionType", 2);
                filterObj.put("killProcessAction", prePostConfig.killProcessAction);
                filterObj.put("processName", prePostConfig.processName);
            } else if(actionTypeString.equalsIgnoreCase("registryValueCheck")){
                filterObj.put("actionType", 0);
                filterObj.put("headerKey", prePostConfig.headerKey);
                filterObj.put("subKey", prePostConfig.subKey);
                filterObj.put("valueName",prePostConfig.valueName);
                filterObj.put("dataType",prePostConfig.dataType);
                filterObj.put("comparator",prePostConfig.comparator);
                filterObj.put("regValueToCompare",prePostConfig.regValueToCompare);
            } else if(actionTypeString.equalsIgnoreCase("fileFolderCheck")){
                filterObj.put("actionType", 0);
                filterObj.put("pathType", prePostConfig.pathType);
                filterObj.put("comparator", prePostConfig.comparator);
                filterObj.put("path", prePostConfig.ffPath);
            } else if(actionTypeString.equalsIgnoreCase("registryKeyCheck")){
                filterObj.put("actionType",0);
                filterObj.put("headerKey", prePostConfig.headerKey);
                filterObj.put("subKey", prePostConfig.subKey);
                filterObj.put("valueName", prePostConfig.valueName);
            } else if(actionTypeString.equalsIgnoreCase("softwareCheck")){
                filterObj.put("actionType",0);
                filterObj.put("softwareName", prePostConfig.softwareName);
                filterObj.put("softwareNameComp", prePostConfig.softwareNameComp);
                filterObj.put("softwareVersion", prePostConfig.softwareVersion);
                filterObj.put("softwareVersionComp",prePostConfig.softwareVersionComp);
            }
        } catch (Exception ex) {
            // A failure is logged and the partly filled object is returned, so a missing key
            // surfaces later as a JSONException in the reader.
            swDeployLog.log(Level.WARNING, "Exception while populating the Filter Object :: ", ex);
        }
        return filterObj;
    }

    /**
     * Returns null for non-check types. For check types it adds one filter expression to filterDO
     * and returns the same object; a type string that matches no branch returns the default DO as
     * built.
     */
    private static DataObject constructFilters(DataObject filterDO, Row filterRow, JSONObject filter) throws Exception {
        Thread.currentThread().getStackTrace()[1].getMethodName();
        int action_type = filter.getInt("actionType");
        // Only check actions are backed by filters
        if(action_type != 0){
            return null;
        }
        String filterType = filter.get(ACTION_TYPE_STRING).toString();
        // Each check adds exactly one filter expression, always at index 0.
        int index=0;
         if (filterType.equalsIgnoreCase("softwareCheck")) {
            // The name and its comparison go into the component itself and come back as
            // FILTER_COMP_VALUE and COMPARATOR; version and version comparison travel as string
            // parameters. The class number 23 is the one constructFilterJsonFromActionDO maps back
            // to softwareCheck.
            FilterComponent softwareFC = FilterUtil.createFilterComponent(23,107,filter.get("softwareName").toString(),filter.getInt("softwareNameComp"),0,false);
            softwareFC.addCommonFCParams("sw_Version",filter.get("softwareVersion").toString());
            softwareFC.addCommonFCParams("sw_Version_Comp",filter.get("softwareVersionComp").toString());
            constructFilterAndRelTables(filterDO,filterRow,softwareFC,index,filter);
        } else if(filterType.equalsIgnoreCase("registryKeyCheck")){
            // All registry details travel as parameters here and the component value is the
            // literal "--"; class 40 is read back as registryKeyCheck and 41 as
            // registryValueCheck.
            FilterComponent registryFC = FilterUtil.createFilterComponent(40, 109, "--", 15, 0, false);
            registryFC.addCommonFCParams("header_key", filter.get("headerKey").toString());
            registryFC.addCommonFCParams("sub_key", filter.get("subKey").toString());
            registryFC.addCommonFCParams("value_name", filter.get("valueName").toString());
            constructFilterAndRelTables(filterDO, filterRow, registryFC, index, filter);
        } else if (filterType.equalsIgnoreCase("registryValueCheck")) {
            FilterComponent registryFC = FilterUtil.createFilterComponent(41,109,"--",15,0,false);
            registryFC.addCommonFCParams("header_key", filter.get("headerKey").toString());
            registryFC.addCommonFCParams("sub_key",filter.get("subKey").toString());
            registryFC.addCommonFCParams("value_name",filter.get("valueName").toString());
            registryFC.addCommonFCParams("data_type",filter.get("dataType").toString());
            registryFC.addCommonFCParams("comparator",filter.get("comparator").toString());
            registryFC.addCommonFCParams("reg_value_to_compare",filter.get("regValueToCompare").toString());
            constructFilterAndRelTables(filterDO,filterRow,registryFC,index,filter);
        } else if(filterType.equalsIgnoreCase("fileFolderCheck")){
            // The path is the component value and pathType travels as the ff_type parameter; class
            // 42 is read back as fileFolderCheck.
            FilterComponent fileFC = FilterUtil.createFilterComponent(42,110,filter.get("path").toString(),15,0,false);
            fileFC.addCommonFCParams("ff_type", filter.get("pathType").toString());
            constructFilterAndRelTables(filterDO,filterRow,fileFC,index,filter);
        } else if(filterType.equalsIgnoreCase("diskSpaceCheck")){
            // The required space, as text, is the component value and the drive travels as
            // drive_letter; class 43 is read back as diskSpaceCheck.
            FilterComponent discFC =FilterUtil.createFilterComponent(43,112,filter.get("requiredSpace").toString(),21,0,false);
            discFC.addCommonFCParams("drive_letter",filter.get("diskDrive").toString());
            constructFilterAndRelTables(filterDO,filterRow,discFC,index,filter);
        } else if(filterType.equalsIgnoreCase("kill_process_config")) {
            FilterComponent  processFC = FilterUtil.createFilterComponent(44, 111, filter.get("processName").toString(), 15, 0, false);
            constructFilterAndRelTables(filterDO, filterRow, processFC, index, filter);
        }
        // The returned DO is filterDO itself, changed in place.
        return filterDO;
    }

    /**
     * Wraps the single component in a Vector, because FilterHandler.addFilterExpr takes a list of
     * components, and adds it to filterDO under filterRow.
     */
    private static DataObject constructFilterAndRelTables(DataObject filterDO, Row filterRow, FilterComponent fc, int index, JSONObject filter) throws Exception {
        Vector vectorFc = new Vector();
        vectorFc.add(fc);
         FilterHandler.getInstance().addFilterExpr(filterDO, filterRow, vectorFc, 22, index);
        return filterDO;
    }

    /**
     * Follows ActionConfigToFilterRel to its FILTER_ID, then the FilterExpression with that id,
     * its FilterComponentExpr rows and their FilterComponentParams. It collects class, value,
     * comparator and parameters into a table and dispatches on the class id to a builder that
     * fills actionConfig.
     */
    public LinkedHashMap constructFilterJsonFromActionDO(DataObject filterDO,LinkedHashMap actionConfig) throws Exception {

        Hashtable filter = new Hashtable();
        Row relRow = filterDO.getRow("ActionConfigToFilterRel");
        Long filter_id = (Long) relRow.get("FILTER_ID");
        Criteria crit = new Criteria(new Column("FilterExpression", "FILTER_ID"), filter_id, QueryConstants.EQUAL);
            Row filterExprRow = filterDO.getRow("FilterExpression", crit);
            Long expID = (Long) filterExprRow.get("FILTER_EXPRESSION_ID");
            // Filters built by constructFilters hold one component, so this loop normally runs
            // once; with more rows, later rows overwrite the keys of earlier ones.
            Iterator filterCompExpRows = filterDO.getRows("FilterComponentExpr", new Criteria(new Column("FilterComponentExpr", "FILTER_EXPRESSION_ID"), expID, QueryConstants.EQUAL));
             while(filterCompExpRows.hasNext()){
                 Row filterCompExpRow = (Row)filterCompExpRows.next();
                 filter.put("filterClass",(Integer)filterCompExpRow.get("FILTER_CLASS_ID"));
                 filter.put("filterValue",(String)filterCompExpRow.get("FILTER_COMP_VALUE"));
                 filter.put("comparator",(Integer)filterCompExpRow.get("COMPARATOR"));
                 Hashtable filterParams = new Hashtable();
                 // Parameters are read back as strings, so values stored from numbers return as
                 // text, e.g. sw_Version_Comp as "2".
                 Iterator filterCompParamsRows = filterDO.getRows("FilterComponentParams", new Criteria(new Column("FilterComponentParams", "FILTER_COMP_EXPR_ID"), (Long) filterCompExpRow.get("FILTER_COMP_EXPR_ID"), QueryConstants.EQUAL));
                 while (filterCompParamsRows.hasNext()) {
                     Row filterCompParamsRow = (Row) filterCompParamsRows.next();
                     String key = (String) filterCompParamsRow.get("FC_PARAM_NAME");
                     String value = (String) filterCompParamsRow.get("FC_PARAM_VALUE");
                     filterParams.put(key, value);
                 }
                 filter.put("filter_params",filterParams);
             }
   // Class ids other than 23 and 40 to 43 leave actionConfig unchanged.
   if( (Integer)filter.get("filterClass") == 23){
            actionConfig = constructSWFilterJSON(filter,actionConfig);
        } else if( (Integer)filter.get("filterClass") == 40){
            actionConfig = constructRegistryKeyFilterJSON(filter,actionConfig);
        } else if( (Integer)filter.get("filterClass") == 41){
            actionConfig = constructRegistryValueFilterJSON(filter,actionConfig);
        } else if( (Integer)filter.get("filterClass") == 42){
            actionConfig = constructFileFilterJSON(filter,actionConfig);
        } else if( (Integer)filter.get("filterClass") == 43){
            actionConfig = constructDiskSpaceFilterJSON(filter,actionConfig);
        }
        return actionConfig;
    }

    /**
     * Looks up DEPLOYMENT_ACTION in the persisted SWPkgPrePostConfigRel row for the given
     * CONFIG_DATA_ID; returns 0 when no row exists or the lookup fails, after logging.
     */
    private static int getPerformingAction(Long configDataId) {
        int actionToPerform = 0;
        try {
            final Criteria crit = new Criteria(new Column("SWPkgPrePostConfigRel", "CONFIG_DATA_ID"), configDataId, QueryConstants.EQUAL);
            final DataObject dataObject = SyMUtil.getPersistence().get("SWPkgPrePostConfigRel", crit);

            if (!dataObject.isEmpty()) {
                actionToPerform = (int) dataObject.getFirstValue("SWPkgPrePostConfigRel", "DEPLOYMENT_ACTION");
            }
        } catch (final Exception ex) {
            swDeployLog.log(Level.WARNING, "Exception while populating the Filter Object :: ", ex);
        }
        return actionToPerform;
    }

    /**
     * softwareNameComp comes back as the Integer from COMPARATOR, while softwareVersionComp comes
     * back as the parameter string; setConfigProps parses both through toString, so either form is
     * accepted on the next save.
     */
    public LinkedHashMap constructSWFilterJSON(Hashtable filter,LinkedHashMap swFilter){
        swFilter.put("actionType","softwareCheck");
        swFilter.put("softwareName", filter.get("filterValue"));
        swFilter.put("softwareNameComp", filter.get("comparator"));
        Hashtable filterParams = (Hashtable)filter.get("filter_params");
        swFilter.put("softwareVersion",filterParams.get("sw_Version"));
        swFilter.put("softwareVersionComp", filterParams.get("sw_Version_Comp"));
        return swFilter;
    }

    /**
     * Only the three parameters stored for a key check are read; a missing parameter comes back as
     * null in the map.
     */
    public LinkedHashMap constructRegistryKeyFilterJSON(Hashtable filter,LinkedHashMap registryKeyFilter){
        registryKeyFilter.put("actionType","registryKeyCheck");
       Hashtable filterParams = (Hashtable) filter.get("filter_params");
        registryKeyFilter.put("headerKey", filterParams.get("header_key"));
        registryKeyFilter.put("subKey", filterParams.get("sub_key"));
        registryKeyFilter.put("valueName",filterParams.get("value_name"));
        return registryKeyFilter;
    }

    /**
     * Reverses getDataTypeInteger: a stored data_type of "4" is parsed to 4 and returned as
     * "regDword". A missing data_type parameter throws NullPointerException here.
     */
    public LinkedHashMap constructRegistryValueFilterJSON(Hashtable filter,LinkedHashMap registryKeyFilter){
        registryKeyFilter.put("actionType","registryValueCheck");
        Hashtable filterParams = (Hashtable) filter.get("filter_params");
        registryKeyFilter.put("headerKey", filterParams.get("header_key"));
        registryKeyFilter.put("subKey", filterParams.get("sub_key"));
        registryKeyFilter.put("valueName",filterParams.get("value_name"));
        registryKeyFilter.put("dataType",getDataTypeinStr(Integer.parseInt(filterParams.get("data_type").toString())));
        registryKeyFilter.put("comparator",filterParams.get("comparator"));
        registryKeyFilter.put("regValueToCompare",filterParams.get("reg_value_to_compare"));
        return registryKeyFilter;
    }

    /**
     * The path comes from the component value and pathType from the ff_type parameter, returned as
     * a string.
     */
    public LinkedHashMap constructFileFilterJSON(Hashtable filter,LinkedHashMap fileFilter){
        fileFilter.put("actionType","fileFolderCheck");
        fileFilter.put("path", filter.get("filterValue"));
        fileFilter.put("comparator", filter.get("comparator"));
        Hashtable filterParams = (Hashtable) filter.get("filter_params");
        fileFilter.put("pathType", filterParams.get("ff_type"));
        return fileFilter;
    }

    /**
     * requiredSpace comes back as the stored component value text, which setConfigProps parses
     * again with Long.parseLong.
     */
    public LinkedHashMap constructDiskSpaceFilterJSON(Hashtable filter,LinkedHashMap discSpaceFilter){
        discSpaceFilter.put("actionType","diskSpaceCheck");
        discSpaceFilter.put("requiredSpace",filter.get("filterValue"));
        discSpaceFilter.put("comparator",filter.get("comparator"));
        Hashtable filterParams = (Hashtable)filter.get("filter_params");
        discSpaceFilter.put("diskDrive",filterParams.get("drive_letter"));
        return discSpaceFilter;
    }

    /**
     * Sets processName from the component value and fills processFilter with the kill-process
     * keys.
     */
    public LinkedHashMap constructProcessFilterJSON(Hashtable filter, LinkedHashMap processFilter){
        processFilter.put("actionType","killProcessConfig");
        processFilter.put("processName", filter.get("filterValue"));
        processFilter.put("killProcessAction", processFilter.get("killprocess_action"));
        return processFilter;
    }

    /**
     * Rebuilds the uninstallDetails list from every UninstallSoftwareAction row in the DO, one map
     * per row, with the four keys constructUninstallSWDetails reads.
     */
    public ArrayList constructUninstallSoftwareJSON(DataObject filterDO) {
        ArrayList array = new ArrayList();
        try {
            Iterator uninstallDetailRows = filterDO.getRows("UninstallSoftwareAction");
            while(uninstallDetailRows.hasNext()) {
                HashMap uninsDetails = new HashMap();
                Row uninstallRow = (Row) uninstallDetailRows.next();
                uninsDetails.put("softwareName", (String)uninstallRow.get("SW_NAME"));
                uninsDetails.put("softwareVersion",(String)uninstallRow.get("SW_VERSION"));
                uninsDetails.put("uninstallString",(String)uninstallRow.get("UNINSTALL_STRING"));
                uninsDetails.put("silentSwitch",(String)uninstallRow.get("SILENT_SWITCH"));
                array.add(uninsDetails);
            }
        } catch (Exception e){
            // Errors are printed and the rows read so far are returned, so a failure yields a
            // shorter or empty list instead of an exception.
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Returns the numeric type as a string, ignoring case: "regsz" gives "1", "regExpandSZ" gives
     * "2", "regDword" gives "4", and any other name gives "0". A null name throws
     * NullPointerException.
     */
    public String getDataTypeInteger(String dataType) {
        int value = 0;
        if(dataType.equalsIgnoreCase("regSZ")){
            value = REG_SZ;
        } else if(dataType.equalsIgnoreCase("regExpandSZ")){
            value = REG_EXPAND_SZ;
        } else if(dataType.equalsIgnoreCase("regDword")){
            value = REG_DWORD;
        }
        return String.valueOf(value);
    }

    /**
     * Returns the empty string for any number other than 1, 2 or 4, including the 0 produced for
     * unknown names.
     */
    public String getDataTypeinStr(int dataType) {
        String value = "";
        if(dataType == REG_SZ){
            value = "regSZ";
        } else if(dataType == REG_EXPAND_SZ){
            value = "regExpandSZ";
        } else if(dataType == REG_DWORD){
            value = "regDword";
        }
        return value;
    }
}
