/*
 * Reads and saves self-service portal settings for a customer across the SSPSettings,
 * SWSSPSettings, SSPRebrandSettings and SSPFieldOrderSettings tables, and shapes them into maps
 * for the API layer. The two save paths, updateSSPSettings and saveSSPRebrandingSettings, lay
 * request values over the stored rows and write the tables. Both then call
 * updateMetaAndGenerateFilesForSSPSettings, which rewrites ssp-settings.json from the database and
 * stamps a new metadata parameter. Field layouts go from the request through
 * updateSSPFieldsSettings into one upsert, and are read back through getSSPFieldOrderSettings, or
 * through the default SSPFields query when none is saved. The remaining static helpers list custom
 * groups for publishing, detach packages from published groups after role checks, and confine icon
 * file paths to an expected directory.
 */
package com.me.dc.softwaredeployment.api.v1.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.swpackage.SWPublishPkgHandler;
import com.adventnet.sym.server.swpackage.task.AsynDotNetDownloadTask;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.adventnet.sym.webclient.swpackage.SWPublishTRAction;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.customgroup.core.CustomGroupCoreUtil;
import com.me.dc.customgroup.core.SoMDynamicCustomGroupUtil;
import com.me.dc.integration.core.SDPIntegrationDBUtil;
import com.me.dc.rebrand.core.RebrandDAOUtil;
import com.me.dc.softwaredeployment.api.v1.service.RoiCostSSPSettings;
import com.me.dc.softwaredeployment.api.v1.service.SSPService;
import com.me.dc.softwaredeployment.api.v1.service.SSPUsageReportService;
import com.me.dc.softwaredeployment.core.SelfServicePortalUtil;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.search.SuggestQueryIfc;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;

/**
 * All members are static except DEFAULT_SHORTCUT_NAME and getSSPIconPath, so static code reads the
 * default shortcut name through a throwaway new SSPUtil().
 */
public class SSPUtil {

    /**
     * Group and package operations log to logger, while the settings read and save paths log to
     * settingslogger.
     */
    private static Logger logger = Logger.getLogger("SWDistributionLogger");
    private static Logger settingslogger = Logger.getLogger("SWSettingsLogger");
    /**
     * Instance field, evaluated on each construction from the product URL loader's productname
     * value; static methods build an SSPUtil only to read it.
     */
    private String DEFAULT_SHORTCUT_NAME = ProductUrlLoader.getInstance().getValue("productname");
    /**
     * Icon path reported whenever no rebranded icon file id is stored, and the value
     * getSSPIconPath falls back to.
     */
    private static final String DEFAULT_SHORTCUT_ICON_PATH = "/images/sspicon.ico";
    /**
     * Message arguments for the automation-change event entries written by
     * constructSWSSPSettingsRow.
     */
    private static final String SETTINGS_ENABLED = "Enabled",
            SETTINGS_DISABLED = "Disabled";
    /**
     * Id that the suggest search handler resolves to a class name in
     * getCustomGroupDetailsForAllComputerUser.
     */
    private static final String CG_SEARCH_CLASSID = "cgListSuggestion";
    /**
     * cgType codes returned to the client as strings; the two custom-group listing methods choose
     * one from group category and group type, and use 0 when none applies.
     */
    private static final int STATIC_COMPUTER = 1, STATIC_USER = 2, STATIC_UNIQUE_COMPUTER = 3,
            DYNAMIC_COMPUTER = 4, ALL_MANAGED_COMPUTER = 5, ALL_MANAGED_USER = 6;
    /**
     * Used as shortcutIconPath in getSSPRebrandingSettings, with the customer id appended as a
     * query parameter, when a custom icon file is stored.
     */
    private static final String SSP_ICON_API = "/dcapi/swDeployment/sspSettings/shortcutIcon";

    /**
     * Builds the settings page map for a customer, filling only the setting groups that the user's
     * roles and license allow. Each of the three key lists names the keys of one group, and a list
     * is cleared once its group has been filled. Any key still left in a list is later put with a
     * null value, so the response carries every key. Any failure is logged and turned into a
     * DCAPIException with SW_INTERNAL_ERROR.
     */
    public static Map SSPPageParameters(long customerId, DCUser dcUser) throws DCAPIException {
        List<String> patchParams = new ArrayList<>(Arrays.asList("enableDesktopShortcut", "enableStartmenuShortcut",
                "showSspMenu"));
        List<String> roiParams = new ArrayList<>(Arrays.asList("roiCost", "roiCurrency", "isRoiConfigured"));
        List<String> sdParams = new ArrayList<>(Arrays.asList("enableDotnetForServer", "automateFreeSoftware", "automateCommercialSoftware", "sdpRequestTemplate", "isSDPEnabled", "isSDPBuildCompatible", "isAuthKeyAvailable", "customizeUserView"));

        // The three unboxings rely on getFilterConditionForSSPSettings, which always puts all
        // three keys.
        Map<String, Boolean> filterConditions = getFilterConditionForSSPSettings(dcUser);
        boolean includeROISettings = filterConditions.get("roiSettings");
        boolean includePatchSettings = filterConditions.get("patchSettings");
        boolean includeSDSettings = filterConditions.get("sdSettings");

        Map returnMap = new HashMap();
        try {
            settingslogger.log(Level.FINE, "Getting SSP Settings props for customer id : " + customerId);
            // Defaults apply when the customer has no SSPSettings or SWSSPSettings row yet.
            boolean enable_desktop_shortcut = false;
            boolean enable_startmenu_shortcut = false;
            boolean enable_dotnet_installationforServeros = false;
            String sdpRequestTemplate = "";
            int automate_free_pkg = 0;
            int automate_commercial_pkg = 0;
            boolean isRoiConfigured = false;
            long roiCost = 0;
            String roiCurrency = "";

            // Null for a customer who never saved settings; when a row exists, the casts below
            // expect non-null column values.
            Row row = getSSPSettingsRow(customerId);

            if (row != null) {
                enable_desktop_shortcut = (Boolean) row.get("ENABLE_DESKTOP_SHORTCUT");
                enable_startmenu_shortcut = (Boolean) row.get("ENABLE_STARTMENU_SHORTCUT");
                enable_dotnet_installationforServeros = (Boolean) row.get("ENABLE_DOTNET_FOR_SERVER");
                // roiCost stays 0 when nothing is stored, and that 0 is how the ROI block below
                // decides isRoiConfigured.
                roiCost = (Long) row.get("ROI_COST");
                // The currency is stored as an id and turned back into its string form for the
                // response.
                roiCurrency = new RoiCostSSPSettings().getCurrency((Long) row.get("ROI_CURRENCY_ID"));
            }

            if (includePatchSettings) {
                returnMap.put("enableDesktopShortcut", enable_desktop_shortcut);
                returnMap.put("enableStartmenuShortcut", enable_startmenu_shortcut);

                // showSspMenu comes from agent settings, not the SSP tables; with no agent
                // settings the key is skipped here and later padded with null.
                Properties props = AgentSettingsUtil.getAgentSettings(customerId);
                if (props != null) {
                    returnMap.put("showSspMenu", props.get("SHOW_SSP_MENU"));
                }
                // Clearing the list marks these keys as answered, so the null padding at the end
                // skips them.
                patchParams.clear();
            }
            if (includeROISettings) {
                // ROI counts as configured only when a nonzero cost is stored; e.g. ROI_COST 0
                // gives isRoiConfigured false and no cost or currency keys, which the padding then
                // sets to null.
                if (roiCost != 0) {
                    isRoiConfigured = true;
                    returnMap.put("roiCost", roiCost);
                    returnMap.put("roiCurrency", roiCurrency);
                }
                returnMap.put("isRoiConfigured", isRoiConfigured);
                roiParams.clear();
            }
            if (includeSDSettings) {
                returnMap.put("enableDotnetForServer", enable_dotnet_installationforServeros);
                // Software-deployment values live in SWSSPSettings and are read through
                // SWPackageUtil rather than the private getter in this class.
                Row swrow = SWPackageUtil.getInstance().getSWSSPSettingsRow(customerId);
                if (swrow != null) {
                    automate_free_pkg = (Integer) swrow.get("AUTOMATE_FREE_SW");
                    automate_commercial_pkg = (Integer) swrow.get("AUTOMATE_COMMERCIAL_SW");
                    sdpRequestTemplate = (String) swrow.get("SDP_REQUEST_TEMPLATE");
                }
                // Stored as integers, and any nonzero value is reported as true; e.g.
                // AUTOMATE_FREE_SW 1 gives automateFreeSoftware true.
                if (automate_free_pkg == 0) {
                    returnMap.put("automateFreeSoftware", Boolean.FALSE);
                } else {
                    returnMap.put("automateFreeSoftware", Boolean.TRUE);
                }
                if (automate_commercial_pkg == 0) {
                    returnMap.put("automateCommercialSoftware", Boolean.FALSE);
                } else {
                    returnMap.put("automateCommercialSoftware", Boolean.TRUE);
                }
                returnMap.put("sdpRequestTemplate", sdpRequestTemplate);
                // isSDPEnabled reflects the current integration mode, not a stored setting.
                Boolean isSDPEnabled = SolutionUtil.getInstance().isIntegrationMode();
                returnMap.put("isSDPEnabled", isSDPEnabled);
                // Adds the SDP build compatibility keys to the same map.
                SoftwareSettingsUtil.sdpBuildNoCompatiblecheck(returnMap);
                // A nested map of the three field groups, built from the customer's saved order or
                // from the defaults.
                returnMap.put("customizeUserView", getSSPUserViewFieldSettings(customerId));
                sdParams.clear();
            }

            // Pads keys of hidden groups, and showSspMenu when agent settings are absent, with
            // null; putIfAbsent keeps values already set. e.g. a user with only PatchMgmt_Read
            // gets roiCost, roiCurrency, isRoiConfigured and every SD key as null.
            Stream.of(patchParams, roiParams, sdParams)
                  .flatMap(List::stream)
                  .distinct()
                  .forEach(param -> returnMap.putIfAbsent(param, null));
            settingslogger.log(Level.FINE, "SSP Settings props : " + returnMap);
            return returnMap;
        } catch (Exception e) {
            settingslogger.log(Level.SEVERE, "Error while fetching SSP settings data.", e);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }

    }

    /**
     * Derives which settings groups a user may see from roles, license edition and product type.
     * ROI shows for SWDeploy_Read on a non-professional license, or for Report_Read on a
     * non-professional, non-patch product. Patch settings show for PatchMgmt_Read or
     * SWDeploy_Read, and SD settings need SWDeploy_Read on a non-professional license. e.g.
     * SWDeploy_Read on a professional license gives patchSettings true and the other two false.
     */
    private static Map<String, Boolean> getFilterConditionForSSPSettings(DCUser dcUser)
    {
        boolean isSWDeployRead = dcUser.isUserInRole("SWDeploy_Read");
        boolean isProfessionalLicense = LicenseProvider.getGeneralLicenseAPI().isProfessionalEdition();
        boolean isPatchRead = dcUser.isUserInRole("PatchMgmt_Read");
        boolean isReportRead = dcUser.isUserInRole("Report_Read");
        boolean isPatchProduct = CustomerInfoUtil.isPMPOrPatchEdition() || CustomerInfoUtil.isVMPProduct();

        boolean showROIOnlyInfo = ((isSWDeployRead && !isProfessionalLicense) || (isReportRead && !isPatchProduct && !isProfessionalLicense));
        boolean showPatchOnlyInfo = (isPatchRead || isSWDeployRead);
        boolean showSDSettings = (!isProfessionalLicense && isSWDeployRead);
        Map<String, Boolean> resMap = new HashMap<>();
        resMap.put("roiSettings", showROIOnlyInfo);
        resMap.put("patchSettings", showPatchOnlyInfo);
        resMap.put("sdSettings", showSDSettings);
        return resMap;
    }

    /**
     * Returns the customer's field layout under appsColumnProperties, sspAppsTableFilters and
     * sspAppsActions, falling back to getDefaultSSPFieldSettings when no order is stored. Rows
     * come sorted ascending by ORDER_ID, so in each list the disabled fields stored as -1 come
     * first, followed by enabled fields in saved order. Exceptions are logged and rethrown
     * unchanged.
     */
    public static Map getSSPUserViewFieldSettings(long customerId) throws Exception {
        settingslogger.log(Level.FINE, "Constructing ssp field settings related response");
        // The lists are created up front so that addFieldToMap can append to them without null
        // checks.
        Map<String, ArrayList> fieldSettings = new HashMap<>();
        fieldSettings.put("appsColumnProperties", new ArrayList());
        fieldSettings.put("sspAppsTableFilters", new ArrayList());
        fieldSettings.put("sspAppsActions", new ArrayList());
        try {
            DataObject sspFieldOrderDO = getSSPFieldOrderSettings(customerId);
            if (sspFieldOrderDO.isEmpty()) {
                return getDefaultSSPFieldSettings();
            }
            Iterator sspFieldOrderIterator = sspFieldOrderDO.getRows("SSPFieldOrderSettings");
            while (sspFieldOrderIterator.hasNext()) {
                Row sspFieldOrderRow = (Row) sspFieldOrderIterator.next();
                long sspFieldId = sspFieldOrderRow.getLong("FIELD_ID");
                int orderId = sspFieldOrderRow.getInt("ORDER_ID");
                // Finds the joined SSPFields row whose SSP_FIELD_ID matches this order row's
                // FIELD_ID, the same key the join in getSSPFieldOrderSettings uses.
                Row sspFieldRow = sspFieldOrderDO.getRow("SSPFields", new Criteria(new Column("SSPFields", "SSP_FIELD_ID"), sspFieldId, 0));
                String fieldName = sspFieldRow.getString("FIELD_NAME");
                int fieldGroup = sspFieldRow.getInt("FIELD_GROUP");
                int fieldId = sspFieldRow.getInt("FIELD_ID");
                boolean isMandatory = sspFieldRow.getBoolean("IS_MANDATORY");
                // Enabled is not stored on its own but derived from ORDER_ID, where -1 means
                // disabled.
                addFieldToMap(fieldSettings, fieldId, fieldGroup, fieldName, isMandatory, orderId != -1);
            }
            settingslogger.log(Level.FINE, "Finished generating ssp field settings related response");
            return fieldSettings;
        } catch (Exception e) {
            settingslogger.log(Level.SEVERE, "Exception while constructing ssp field settings related response", e);
            throw e;
        }
    }

    /**
     * Returns what a customer sees before saving anything: the SSP menu shown, shortcuts, dotnet
     * and automation off, an empty template, the default field layout and ROI unconfigured. Unlike
     * SSPPageParameters it applies no role filtering and adds no roiCost or roiCurrency keys. The
     * SDP flags are still computed live.
     */
    public static Map getSSPDefaultSettings() throws DCAPIException {
        Map defaultSettingsMap = new HashMap();
        defaultSettingsMap.put("showSspMenu", true);
        defaultSettingsMap.put("enableDesktopShortcut", false);
        defaultSettingsMap.put("enableStartmenuShortcut", false);
        defaultSettingsMap.put("enableDotnetForServer", false);
        defaultSettingsMap.put("automateFreeSoftware", false);
        defaultSettingsMap.put("automateCommercialSoftware", false);
        defaultSettingsMap.put("sdpRequestTemplate", "");
        defaultSettingsMap.put("customizeUserView", getDefaultSSPFieldSettings());
        defaultSettingsMap.put("isRoiConfigured", false);
        Boolean isSDPEnabled = SolutionUtil.getInstance().isIntegrationMode();
        defaultSettingsMap.put("isSDPEnabled", isSDPEnabled);
        SoftwareSettingsUtil.sdpBuildNoCompatiblecheck(defaultSettingsMap);
        return defaultSettingsMap;
    }

    /**
     * Builds the field layout from every SSPFields row in ascending FIELD_ID order and marks each
     * field enabled; used when the customer has no saved order. Connection and dataset close
     * through try-with-resources, and any failure becomes a DCAPIException.
     */
    public static Map<String, ArrayList> getDefaultSSPFieldSettings() throws DCAPIException {
        Map<String, ArrayList> fieldSettings = new HashMap<>();
        fieldSettings.put("appsColumnProperties", new ArrayList());
        fieldSettings.put("sspAppsTableFilters", new ArrayList());
        fieldSettings.put("sspAppsActions", new ArrayList());
        SelectQuery sspFieldsQuery = getSSPCustomizeUserViewFieldsQuery(Boolean.TRUE);
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try (Connection connection = relationalAPI.getConnection()) {
            try (DataSet ds = relationalAPI.executeQuery(sspFieldsQuery, connection)) {
                while (ds.next()) {
                    // The casts expect Integer and Boolean column values; a null IS_MANDATORY
                    // fails on unboxing.
                    int fieldId = (Integer) ds.getValue("FIELD_ID");
                    String fieldName = ds.getString("FIELD_NAME");
                    int fieldGroup = (Integer) ds.getValue("FIELD_GROUP");
                    boolean isMandatory = (Boolean) ds.getValue("IS_MANDATORY");
                    addFieldToMap(fieldSettings, fieldId, fieldGroup, fieldName, isMandatory, Boolean.TRUE);
                }
            }
        } catch (Exception e) {
            settingslogger.log(Level.SEVERE, "Exception while constructing default ssp field settings.", e);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return fieldSettings;
    }

    /**
     * Runs the same default query as getDefaultSSPFieldSettings but returns FIELD_ID lists keyed
     * by FIELD_GROUP, the shape ssp-settings.json uses. e.g. rows (FIELD_ID 1, group 1), (2, 1)
     * and (5, 3) give {1:[1,2], 3:[5]}, and a group with no fields gets no key.
     */
    public static Map<Integer, ArrayList<Integer>> getDefaultSSPFieldSettingsForJSON() throws DCAPIException {
        Map<Integer, ArrayList<Integer>> groupIdFieldsMap = new HashMap<>();
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        SelectQuery sspFieldsQuery = getSSPCustomizeUserViewFieldsQuery(Boolean.TRUE);
        try (Connection connection = relationalAPI.getConnection()) {
            try (DataSet ds = relationalAPI.executeQuery(sspFieldsQuery, connection)) {
                while (ds.next()) {
                    int fieldId = (Integer) ds.getValue("FIELD_ID");
                    int fieldGroup = (Integer) ds.getValue("FIELD_GROUP");
                    ArrayList<Integer> fieldIds;
                    // An existing list is reused, so the put below stores the same list object
                    // again; a new list is created only for a group's first field.
                    if (groupIdFieldsMap.containsKey(fieldGroup)) {
                        fieldIds = groupIdFieldsMap.get(fieldGroup);
                    } else {
                        fieldIds = new ArrayList<>();
                    }
                    fieldIds.add(fieldId);
                    groupIdFieldsMap.put(fieldGroup, fieldIds);
                }
            }
        } catch (Exception e) {
            settingslogger.log(Level.SEVERE, "Exception while constructing default ssp field settings.", e);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return groupIdFieldsMap;
    }

    /**
     * Selects the SSPFields columns the callers read. With sortByFieldId the rows come back in
     * ascending FIELD_ID order, which fixes the default display order.
     */
    public static SelectQuery getSSPCustomizeUserViewFieldsQuery(boolean sortByFieldId) {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("SSPFields"));
        selectQuery.addSelectColumn(new Column("SSPFields", "SSP_FIELD_ID"));
        selectQuery.addSelectColumn(new Column("SSPFields", "FIELD_ID"));
        selectQuery.addSelectColumn(new Column("SSPFields", "FIELD_NAME"));
        selectQuery.addSelectColumn(new Column("SSPFields", "IS_MANDATORY"));
        selectQuery.addSelectColumn(new Column("SSPFields", "FIELD_GROUP"));
        if (sortByFieldId)
            selectQuery.addSortColumn(new SortColumn(new Column("SSPFields", "FIELD_ID"), Boolean.TRUE));
        return selectQuery;
    }

    /**
     * Loads the customer's SSPFieldOrderSettings rows together with their joined SSPFields rows,
     * ordered by ORDER_ID. The join maps the order table's FIELD_ID to SSPFields.SSP_FIELD_ID, so
     * FIELD_ID in the order table holds that key rather than the display field id. An empty
     * DataObject means the customer never saved a layout.
     */
    public static DataObject getSSPFieldOrderSettings(long customerId) throws DataAccessException {
        DataObject sspFieldOrderDO = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("SSPFieldOrderSettings"));
            selectQuery.addJoin(new Join("SSPFieldOrderSettings", "SSPFields", new String[]{"FIELD_ID"}, new String[]{"SSP_FIELD_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(new Criteria(new Column("SSPFieldOrderSettings", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            selectQuery.addSelectColumn(new Column("SSPFieldOrderSettings", "CUSTOMER_ID"));
            selectQuery.addSelectColumn(new Column("SSPFieldOrderSettings", "FIELD_ID"));
            selectQuery.addSelectColumn(new Column("SSPFieldOrderSettings", "ORDER_ID"));
            selectQuery.addSelectColumn(new Column("SSPFields", "SSP_FIELD_ID"));
            selectQuery.addSelectColumn(new Column("SSPFields", "FIELD_ID"));
            selectQuery.addSelectColumn(new Column("SSPFields", "FIELD_NAME"));
            selectQuery.addSelectColumn(new Column("SSPFields", "IS_MANDATORY"));
            selectQuery.addSelectColumn(new Column("SSPFields", "FIELD_GROUP"));
            selectQuery.addSortColumn(new SortColumn(new Column("SSPFieldOrderSettings", "ORDER_ID"), Boolean.TRUE));
            sspFieldOrderDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "DataAccessException while obtaining the entries from SSPFieldOrderSettings ", e);
            throw e;
        }
        return sspFieldOrderDO;
    }

    /**
     * Appends one field entry to the list for its group: group 1 goes to appsColumnProperties, 2
     * to sspAppsTableFilters and 3 to sspAppsActions. The map must already hold those three lists.
     * The mandatory key is added only when true, so it is absent for optional fields.
     */
    public static void addFieldToMap(Map resultantMap, int fieldId, int fieldGroup, String fieldName, boolean isMandatory, boolean isEnabled) {
        String mapKey = null;
        if (fieldGroup == 1)
            mapKey = "appsColumnProperties";
        else if (fieldGroup == 2)
            mapKey = "sspAppsTableFilters";
        else if (fieldGroup == 3)
            mapKey = "sspAppsActions";
        ArrayList fieldList = (ArrayList) resultantMap.get(mapKey);
        HashMap<String, Object> entry = new HashMap<>();
        entry.put("fieldId", fieldId);
        entry.put("displayName", fieldName);
        entry.put("enabled", isEnabled);
        if (isMandatory == Boolean.TRUE) {
            entry.put("mandatory", Boolean.TRUE);
        }
        fieldList.add(entry);
        resultantMap.put(mapKey, fieldList);
    }

    /**
     * Saves the settings page for a customer. Stored rows and agent settings are read first, then
     * any non-null, non-empty request values are laid over them. The merged values are written to
     * SSPSettings and SWSSPSettings, then to the field order, the settings file and the ROI
     * summary. Exceptions are caught: the result is sspStatus 0 with a success message or -1 with
     * the failure message, an event with code 604 or 605 is added, and the finally block always
     * writes the security one-line log.
     */
    public static HashMap updateSSPSettings(Map settingsMap, long customerId, String dcUserName) {
        HashMap returnMap = new HashMap();
        Properties prop = new Properties();
        JSONObject oneLineLogData = new JSONObject();
        String loggerAction = "SSP_Settings_save";
        String returnClientMsg = "";
        try {
            // The failure text is loaded first so the catch block has a message to return
            // whichever later step fails.
            returnClientMsg = I18N.getMsg("dc.sd.sspSettings.FailMsg");
            SWPackageUtil.getInstance().setSDOneLineLoggerProps(loggerAction, oneLineLogData, settingsMap);
            settingslogger.log(Level.INFO, "Saving SSP setting details for Customer ID  : " + customerId);

            Boolean enableDesktopShortcut = false;
            Boolean enableStartMenuShortcut = false;
            Boolean enableDotnetInstallationForServerOS = false;
            Boolean isROIConfigured = false;
            Long roiCost = 0L;
            String roiCurrency = "";
            Boolean showSSPMenu = null;
            Integer automateFreeSW = 0;
            Integer automateCommercialSW = 0;
            String sdp_request = "";
            Map customiseUserViewSettings = null;

            // Stored values act as defaults, so a partial request only changes the keys it
            // carries.
            Row sspSettingsOldRow = getSSPSettingsRow(customerId);
            if (sspSettingsOldRow != null) {
                enableDesktopShortcut = sspSettingsOldRow.getBoolean("ENABLE_DESKTOP_SHORTCUT");
                enableStartMenuShortcut = sspSettingsOldRow.getBoolean("ENABLE_STARTMENU_SHORTCUT");
                enableDotnetInstallationForServerOS = sspSettingsOldRow.getBoolean("ENABLE_DOTNET_FOR_SERVER");
                roiCost = sspSettingsOldRow.getLong("ROI_COST");
                roiCurrency = new RoiCostSSPSettings().getCurrency(sspSettingsOldRow.getLong("ROI_CURRENCY_ID"));
            }

            Properties props = AgentSettingsUtil.getAgentSettings(customerId);
            if (props != null) {
                showSSPMenu = (Boolean) props.get("SHOW_SSP_MENU");
            }

            Row swSSPSettingsOldRow = getSWSSPSettingsRow(customerId);
            if (swSSPSettingsOldRow != null) {
                automateFreeSW = swSSPSettingsOldRow.getInt("AUTOMATE_FREE_SW");
                automateCommercialSW = swSSPSettingsOldRow.getInt("AUTOMATE_COMMERCIAL_SW");
                sdp_request = swSSPSettingsOldRow.getString("SDP_REQUEST_TEMPLATE");
            }

            // Getting settings from UI
            if (settingsMap.get("enableDesktopShortcut") != null && settingsMap.get("enableDesktopShortcut") != "") {
                // Each request value is cast to Boolean; a value of another type fails the cast
                // and the whole save reports failure.
                enableDesktopShortcut = (Boolean) settingsMap.get("enableDesktopShortcut");
            }
            if (settingsMap.get("enableStartmenuShortcut") != null && settingsMap.get("enableStartmenuShortcut") != "") {
                enableStartMenuShortcut = (Boolean) settingsMap.get("enableStartmenuShortcut");
            }
            if (settingsMap.get("enableDotnetForServer") != null && settingsMap.get("enableDotnetForServer") != "") {
                enableDotnetInstallationForServerOS = (Boolean) settingsMap.get("enableDotnetForServer");
            }
            if (settingsMap.get("automateFreeSW") != null && settingsMap.get("automateFreeSW") != "") {
                // Request booleans become the 1 or 0 integers stored in SWSSPSettings. The request
                // key is automateFreeSW, not the automateFreeSoftware key that SSPPageParameters
                // returns.
                automateFreeSW = ((Boolean) settingsMap.get("automateFreeSW")) ? 1 : 0;
            }

            if (settingsMap.get("automateCommercialSW") != null && settingsMap.get("automateCommercialSW") != "") {
                automateCommercialSW = ((Boolean) settingsMap.get("automateCommercialSW")) ? 1 : 0;
            }

            // Only null is skipped here, so an empty string is stored and a request can clear the
            // template.
            if (settingsMap.get("sdpRequestTemplate") != null) {
                sdp_request = (String) settingsMap.get("sdpRequestTemplate");
            }

            if (settingsMap.get("isRoiConfigured") != null && settingsMap.get("isRoiConfigured") != "") {
                isROIConfigured = (Boolean) settingsMap.get("isRoiConfigured");
            }
            // When ROI is configured, roiCost must be a numeric string or Long.parseLong throws
            // and the save fails. When isRoiConfigured is false or absent the stored cost is kept
            // here, but constructSSPSettingsRow and addorupdateSSPSettings still reset it to 0.
            if (isROIConfigured) {
                roiCost = Long.parseLong((String) settingsMap.get("roiCost"));
                roiCurrency = (String) settingsMap.get("roiCurrency");
            }

            // Left null when absent, which makes updateSSPFieldsSettings return without touching
            // the field order.
            if (settingsMap.get("customizeUserView") != null && settingsMap.get("customizeUserView") != "") {
                customiseUserViewSettings = (Map) settingsMap.get("customizeUserView");
            }

            // Agent settings are rewritten only when the request value differs from the stored one
            // or nothing is stored. With neither a request value nor a stored value, the menu is
            // set to shown.
            if (settingsMap.get("showSspMenu") != null && settingsMap.get("showSspMenu") != "") {
                Boolean showSSPMenuTemp = (Boolean) settingsMap.get("showSspMenu");
                if ((showSSPMenu == null) || (showSSPMenuTemp != showSSPMenu)) {
                    generateAgentSettingsXMLForSSPMenu(customerId, showSSPMenuTemp);
                }
            } else {
                if (showSSPMenu == null) {
                    generateAgentSettingsXMLForSSPMenu(customerId, true);
                }
            }

            // One Properties object feeds both table writers, and each reads only the keys it
            // knows. IS_FROM_DC true stops addorupdateSSPSettings from adding its own event entry,
            // since this method adds one after the save.
            prop.put("ENABLE_DESKTOP_SHORTCUT", enableDesktopShortcut);
            prop.put("ENABLE_STARTMENU_SHORTCUT", enableStartMenuShortcut);
            prop.put("ENABLE_DOTNET_FOR_SERVER", enableDotnetInstallationForServerOS);
            prop.put("CUSTOMER_ID", customerId);
            prop.put("AUTOMATE_FREE_SW", automateFreeSW);
            prop.put("AUTOMATE_COMMERCIAL_SW", automateCommercialSW);
            prop.put("SDP_REQUEST_TEMPLATE", sdp_request);
            prop.put("IS_ICON_REBRANDED", Boolean.TRUE);
            prop.put("ICON_MODIFIEDTIME", (System.currentTimeMillis() / 1000));
            prop.put("IS_ROI_CONFIGURED", isROIConfigured);
            prop.put("ROI_COST", roiCost);
            prop.put("ROI_CURRENCY", roiCurrency);
            prop.put("IS_FROM_DC", true);

            // The rows and the field order are written before
            // updateMetaAndGenerateFilesForSSPSettings, because the settings file it writes is
            // built from a fresh database read.
            addorupdateSSPSettings(customerId, prop);
            addorupdateSWSSPSettings(customerId, prop);

            updateSSPFieldsSettings(customerId, customiseUserViewSettings);
            updateMetaAndGenerateFilesForSSPSettings(customerId);

            // The ROI summary tables are refreshed only after the new cost has been saved.
            new SSPUsageReportService().updateRoiSummaryTables(customerId);

            returnClientMsg = I18N.getMsg("dc.sd.sspSettings.successMsg");
            returnMap.put("sspStatus", 0);
            returnMap.put("sspStatusMsg", returnClientMsg);
            settingslogger.log(Level.INFO, "#### SSP settings have been saved successfully ####");
            DCEventLogUtil.getInstance().addEvent(604, dcUserName, null, "dc.sd.sspSettings.successMsg", "", false, customerId);
            oneLineLogData.put("REMARKS", "SUCCESS");
        } catch (Exception ex) {
            settingslogger.log(Level.SEVERE, "Exception while updating sspsettings ", ex);
            oneLineLogData.put("REMARKS", "Failed due to : " + ex.getMessage());
            returnMap.put("sspStatus", -1);
            returnMap.put("sspStatusMsg", returnClientMsg);
            DCEventLogUtil.getInstance().addEvent(605, dcUserName, null, "dc.sd.sspSettings.failedMsg", "", false, customerId);
        } finally {
            SecurityOneLineLogger.log("Software_Deploy", loggerAction, oneLineLogData, Level.INFO);
        }
        return returnMap;
    }

    /**
     * Rewrites the customer's field order from a map of group name to a list of entries holding
     * fieldId and enabled. Groups are handled in ascending id order. Within a group each field
     * gets the next ORDER_ID in request order, or -1 when disabled and not mandatory. Fields not
     * named in the request are appended after their group's last id, and all rows go into a single
     * insert-or-update. Exceptions are logged and rethrown.
     */
    public static void updateSSPFieldsSettings(long customerId, Map settingsMap) throws Exception {
        if (settingsMap == null) {
            return;
        }
        Set<String> fieldGroupsNames = settingsMap.keySet();
        // Unknown names map to -1 and sort first, and the loop skips them; e.g. keys
        // sspAppsActions and appsColumnProperties give [1, 3].
        List<Integer> fieldGroups = fieldGroupsNames.stream()
                .map(SSPUtil::getFieldGroupIdForGroupName)
                .sorted()
                .collect(Collectors.toList());

        boolean isLastActionStatusDisabled = false;
        boolean isPublishedTimeDisabled = false;
        Set<Integer> fieldIdsAdded = new HashSet<>();
        try {
            // Holds the last ORDER_ID used per group, so fields missing from the request can be
            // appended after it.
            HashMap<Integer, Integer> groupLastAddedOrderId = new HashMap<>();
            List<Map<String, Long>> insertQueryList = new ArrayList<>();
            for (Integer fieldGroupId : fieldGroups) {
                String fieldGroupName = getFieldGroupNameForFieldId(fieldGroupId);

                if (fieldGroupId == -1 || fieldGroupName == null) {
                    continue;
                }

                ArrayList<Map> fields = (ArrayList<Map>)settingsMap.get(fieldGroupName);
                ArrayList<Integer> fieldIdsFromRequest = new ArrayList<>();
                // fieldId values arrive as strings and are parsed; a non-numeric id throws
                // NumberFormatException and the update stops.
                fields.forEach(entry -> fieldIdsFromRequest.add(Integer.valueOf((String)entry.get("fieldId"))));

                // The details, keyed by SSPFields.FIELD_ID, give the SSP_FIELD_ID to store and the
                // mandatory flag; any mandatory value in the request is ignored.
                Map<Integer, Map> fieldDetails = getFieldDetailsForFieldId(fieldIdsFromRequest, fieldGroupId);
                // orderId advances for every listed field, disabled ones too, so enabled fields
                // keep their request position; e.g. A enabled, B disabled and C enabled store 0,
                // -1 and 2.
                Integer orderId = 0;
                for (Map fieldMap: fields) {
                    Integer fieldId = Integer.valueOf((String)fieldMap.get("fieldId"));
                    Boolean enabled = (Boolean) fieldMap.get("enabled");

                    // A request id with no entry in the details map leaves this null, and the
                    // lookups below then throw.
                    Map fieldDetailsMap = fieldDetails.get(fieldId);

                    Long sspFieldId = (Long) fieldDetailsMap.get("SSP_FIELD_ID");
                    Boolean mandatory = (Boolean) fieldDetailsMap.get("IS_MANDATORY");

                    Map<String, Long> currFieldMap = new HashMap<>();
                    currFieldMap.put("CUSTOMER_ID", customerId);
                    currFieldMap.put("FIELD_ID", sspFieldId);

                    // Field 101 follows field 10 and field 103 follows field 8: once the earlier one is disabled, so is the later one
                    if ((isLastActionStatusDisabled && fieldId == 101) || (isPublishedTimeDisabled && fieldId == 103)) {
                        // The flags are set only after field 10 or 8 has been processed earlier in
                        // this call, in any group, so a dependent field is forced off only when it
                        // comes later in request order. The -1 put here is replaced by the branch
                        // below when the dependent field is mandatory.
                        currFieldMap.put("ORDER_ID", -1L);
                        enabled = false;
                    }

                    if (!enabled && !mandatory) {
                        currFieldMap.put("ORDER_ID", -1L);
                    } else {
                        currFieldMap.put("ORDER_ID", orderId.longValue());
                    }

                    // Recorded after the current field is placed, so it affects only dependent
                    // fields processed later.
                    if (fieldId == 10 && !enabled) {
                        isLastActionStatusDisabled = true;
                    }

                    if (fieldId == 8 && !enabled) {
                        isPublishedTimeDisabled = true;
                    }

                    fieldIdsAdded.add(fieldId);
                    insertQueryList.add(currFieldMap);
                    orderId++;
                }
                // Steps back to the last id actually used; e.g. three fields store 0 to 2 and
                // leave 2 here, while an empty list leaves -1, so appended fields start at 0.
                groupLastAddedOrderId.put(fieldGroupId, --orderId);
            }

            // Loads every SSPFields row whose FIELD_ID was not named in the request, across all
            // groups.
            DataObject notAddedFieldsDO = SyMUtil.getPersistence().get("SSPFields",
                    new Criteria(new Column("SSPFields", "FIELD_ID"), fieldIdsAdded.toArray(), QueryConstants.NOT_IN));
            Iterator notAddedFieldsIterator = notAddedFieldsDO.getRows("SSPFields");
            while (notAddedFieldsIterator.hasNext()) {
                Row currField = (Row)notAddedFieldsIterator.next();
                Long fieldId = currField.getLong("SSP_FIELD_ID");
                Integer fieldGroup = currField.getInt("FIELD_GROUP");

                if (fieldIdsAdded.contains(fieldId)) {
                    continue;
                }
                // Appended fields continue the group's sequence; e.g. a last id of 4 gives the
                // next missing field 5 and the one after it 6.
                Integer lastOrderId = groupLastAddedOrderId.get(fieldGroup);
                groupLastAddedOrderId.put(fieldGroup, ++lastOrderId);

                Map<String, Long> currFieldMap = new HashMap<>();
                currFieldMap.put("CUSTOMER_ID", customerId);
                currFieldMap.put("FIELD_ID", fieldId);
                // Appended fields get a real order id rather than -1, so they read back as
                // enabled.
                currFieldMap.put("ORDER_ID", lastOrderId.longValue());

                insertQueryList.add(currFieldMap);
            }
            // One batch write for both listed and appended rows; with ON_DUPLICATE_PK_UPDATE an
            // existing row with the same key is updated instead of failing the insert.
            InsertQueryImpl insertUpdateQuery = getInsertQueryForFieldList(insertQueryList);
            SyMUtil.getPersistence().add(insertUpdateQuery);
        } catch (Exception e) {
            settingslogger.log(Level.SEVERE, "Exception while updating SSP field order settings", e);
            throw e;
        }
    }

    /**
     * Turns the collected maps into SSPFieldOrderSettings rows. ORDER_ID is narrowed to int while
     * CUSTOMER_ID and FIELD_ID stay Long, and the query's row count is the list size.
     */
    private static InsertQueryImpl getInsertQueryForFieldList(List<Map<String, Long>> insertQueryList) throws Exception {
        InsertQueryImpl insertQuery = new InsertQueryImpl("SSPFieldOrderSettings", insertQueryList.size(), InsertQueryImpl.Condition.ON_DUPLICATE_PK_UPDATE);
        for (Map<String, Long> currFieldMap: insertQueryList) {
            Row sspFieldOrderRow = new Row("SSPFieldOrderSettings");
            sspFieldOrderRow.set("CUSTOMER_ID", currFieldMap.get("CUSTOMER_ID"));
            sspFieldOrderRow.set("FIELD_ID", currFieldMap.get("FIELD_ID"));
            sspFieldOrderRow.set("ORDER_ID", currFieldMap.get("ORDER_ID").intValue());
            insertQuery.addRow(sspFieldOrderRow);
        }
        return insertQuery;
    }

    /**
     * Returns true as soon as one of these keys is present in the request, whatever its value,
     * even null.
     */
    public static boolean sspSettingsReqHasSDRelatedSettings(Map setttingsMap) {
        List<String> sdRelatedFields = Arrays.asList("enableDotnetForServer", "automateFreeSW", "automateCommercialSW", "sdpRequestTemplate", "isRoiConfigured", "roiCost", "roiCurrency", "customizeUserView");
        return sdRelatedFields.stream().anyMatch(setttingsMap::containsKey);
    }

    /**
     * Maps request group names to FIELD_GROUP ids; any other name gives -1, which
     * updateSSPFieldsSettings skips.
     */
    public static int getFieldGroupIdForGroupName(String groupName) {
        switch (groupName) {
            case "appsColumnProperties":
                return 1;
            case "sspAppsTableFilters":
                return 2;
            case "sspAppsActions":
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Despite the parameter name, this takes a group id and is the inverse of
     * getFieldGroupIdForGroupName: 1 to 3 map to the group names and anything else to null. A null
     * argument fails on unboxing in the switch.
     */
    public static String getFieldGroupNameForFieldId(Integer fieldId) {
        switch (fieldId) {
            case 1:
                return "appsColumnProperties";
            case 2:
                return "sspAppsTableFilters";
            case 3:
                return "sspAppsActions";
            default:
                return null;
        }
    }

    /**
     * Queries SSPFields and returns each row's SSP_FIELD_ID and IS_MANDATORY, keyed by FIELD_ID;
     * if two rows share a FIELD_ID, the later one replaces the earlier one. Exceptions are logged
     * and rethrown.
     */
    public static Map<Integer, Map> getFieldDetailsForFieldId(ArrayList<Integer> fieldIds, Integer fieldGroupId) throws SQLException, QueryConstructionException {
        Map<Integer, Map> fieldDetailsMap = new HashMap<>();

        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        SelectQuery fieldQuery = new SelectQueryImpl(new Table("SSPFields"));
        fieldQuery.addSelectColumn(new Column("SSPFields", "SSP_FIELD_ID"));
        fieldQuery.addSelectColumn(new Column("SSPFields", "FIELD_ID"));
        fieldQuery.addSelectColumn(new Column("SSPFields", "IS_MANDATORY"));
        fieldQuery.setCriteria(new Criteria(new Column("SSPFields", "FIELD_NAME"), fieldIds.toArray(), QueryConstants.IN));
        fieldQuery.setCriteria(new Criteria(new Column("SSPFields", "FIELD_GROUP"), fieldGroupId, QueryConstants.EQUAL));

        try (Connection connection = relationalAPI.getConnection()) {
            try (DataSet dataSet = relationalAPI.executeQuery(fieldQuery, connection)) {
                while (dataSet.next()) {
                    Long sspFieldId = (Long)dataSet.getValue("SSP_FIELD_ID");
                    Integer fieldId = (Integer)dataSet.getValue("FIELD_ID");
                    Boolean isMandatory = (Boolean)dataSet.getValue("IS_MANDATORY");

                    Map currFieldMap = new HashMap<>();
                    currFieldMap.put("SSP_FIELD_ID", sspFieldId);
                    currFieldMap.put("IS_MANDATORY", isMandatory);
                    fieldDetailsMap.put(fieldId, currFieldMap);
                }
            }
        } catch (Exception e) {
            settingslogger.log(Level.SEVERE, "Exception while obtaining info on field names", e);
            throw e;
        }
        return fieldDetailsMap;
    }

    /**
     * Inserts or updates the customer's single SSPSettings row from props, then mirrors the ROI
     * cost into RoiCostSSPSettings. A newly inserted row also gets placeholder values for the icon
     * columns. Every failure is wrapped in a SyMException with code 1002.
     */
    public static void addorupdateSSPSettings(Long customerID, Properties props) throws SyMException {
        try {
            String tableName = "SSPSettings";
            Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
            Row sspSettingsRow = null;
            if (resultDO.isEmpty()) {
                sspSettingsRow = new Row(tableName);
                constructSSPSettingsRow(sspSettingsRow, props);
                addDataForOldSSPSettingsColumns(sspSettingsRow);
                resultDO.addRow(sspSettingsRow);
                SyMUtil.getPersistence().add(resultDO);
            } else {
                sspSettingsRow = resultDO.getRow(tableName);
                constructSSPSettingsRow(sspSettingsRow, props);
                resultDO.updateRow(sspSettingsRow);
                SyMUtil.getPersistence().update(resultDO);
            }

            // ROI is written only when the flag is present; when false, the cost is reset to 0
            // with an empty currency. When true, ROI_COST and ROI_CURRENCY must be present or
            // toString throws.
            if (props.get("IS_ROI_CONFIGURED") != null) {
                Boolean isRoiConfigured = Boolean.parseBoolean(props.get("IS_ROI_CONFIGURED").toString());
                if (isRoiConfigured) {
                    new RoiCostSSPSettings().addOrUpdateRoi(customerID, Long.parseLong(props.get("ROI_COST").toString()), props.get("ROI_CURRENCY").toString());
                } else {
                    new RoiCostSSPSettings().addOrUpdateRoi(customerID, 0L, "");
                }
            }

            // Callers that leave IS_FROM_DC unset or false get an event entry here;
            // updateSSPSettings sets it true and adds its own.
            Boolean isFromDCSettingsUpdate = (Boolean) props.get("IS_FROM_DC");
            if(isFromDCSettingsUpdate == null || !isFromDCSettingsUpdate) {
                SWPackageUtil.getInstance().addSWEventEntry("dc.sd.sspSettings.successMsg", new Object[]{""}, 604, props);
            }
        } catch (Exception ex) {
            settingslogger.log(Level.SEVERE, "Caught exception while add/update of SSP settings. Given props: " + props, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * Copies only non-null flags, so props that omit a flag leave that column as it is.
     * ROI_COST_MODIFIED_TIME is set to the current epoch seconds on every call, and ROI_COST is
     * forced to 0 whenever IS_ROI_CONFIGURED is absent or false.
     */
    private static void constructSSPSettingsRow(Row sspSettingsRow, Properties props) throws Exception {
        Boolean enable_desktop_shortcut = (Boolean) props.get("ENABLE_DESKTOP_SHORTCUT");
        if (enable_desktop_shortcut != null) {
            sspSettingsRow.set("ENABLE_DESKTOP_SHORTCUT", enable_desktop_shortcut);
        }
        Boolean enable_startmenu_shortcut = (Boolean) props.get("ENABLE_STARTMENU_SHORTCUT");
        if (enable_startmenu_shortcut != null) {
            sspSettingsRow.set("ENABLE_STARTMENU_SHORTCUT", enable_startmenu_shortcut);
        }
        Boolean enable_dotnet_installationforServeros = (Boolean) props.get("ENABLE_DOTNET_FOR_SERVER");
        if (enable_dotnet_installationforServeros != null) {
            sspSettingsRow.set("ENABLE_DOTNET_FOR_SERVER", enable_dotnet_installationforServeros);
        }
        sspSettingsRow.set("ROI_COST_MODIFIED_TIME", (System.currentTimeMillis() / 1000));
        Boolean isRoiConfigured = (Boolean) props.get("IS_ROI_CONFIGURED");
        if (isRoiConfigured != null && isRoiConfigured) {
            sspSettingsRow.set("ROI_COST", props.get("ROI_COST"));
            // The column stores a currency id resolved from the currency string; SSPPageParameters
            // turns it back into the string with getCurrency.
            sspSettingsRow.set("ROI_CURRENCY_ID", new RoiCostSSPSettings().getCurrencyID((String) props.get("ROI_CURRENCY")));
        } else {
            sspSettingsRow.set("ROI_COST", 0);
        }
        Long customerId = (Long) props.get("CUSTOMER_ID");
        if (customerId != null) {
            sspSettingsRow.set("CUSTOMER_ID", customerId);
        }
    }

    /**
     * Uses the same insert-or-update pattern for SWSSPSettings. A new row is filled by
     * constructSWSSPSettingsRow and then seeded with ENABLE_TICKET_AUTOCLOSE and
     * SDP_PING_INTERVAL_MINS set to 1. Failures become SyMException 1002.
     */
    public static void addorupdateSWSSPSettings(Long customerID, Properties props) throws SyMException {
        try {
            String tableName = "SWSSPSettings";
            Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
            Row sspSettingsRow = null;
            if (resultDO.isEmpty()) {
                sspSettingsRow = new Row(tableName);
                constructSWSSPSettingsRow(sspSettingsRow, props);
                sspSettingsRow.set("ENABLE_TICKET_AUTOCLOSE", 1);
                sspSettingsRow.set("SDP_PING_INTERVAL_MINS", 1);
                resultDO.addRow(sspSettingsRow);
                SyMUtil.getPersistence().add(resultDO);
            } else {
                sspSettingsRow = resultDO.getRow(tableName);
                constructSWSSPSettingsRow(sspSettingsRow, props);
                resultDO.updateRow(sspSettingsRow);
                SyMUtil.getPersistence().update(resultDO);
            }
        } catch (Exception ex) {
            settingslogger.log(Level.SEVERE, "Caught exception while add/update of SSP settings. Given props: " + props, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * Writes the automation flags and the SDP template into the row. An event entry is added
     * whenever an automation flag changes to 1 or 0 from the value already in the row, so each
     * comparison must read the row before its set call overwrites it.
     */
    private static void constructSWSSPSettingsRow(Row sspSettingsRow, Properties props) throws Exception {
        settingslogger.log(Level.FINE, "Constructing SSP Settings row with given props... : " + props);
        SWPackageUtil util = SWPackageUtil.getInstance();
        Integer automate_free_sw = (Integer) props.get("AUTOMATE_FREE_SW");
        if (automate_free_sw != null) {
            Integer automate_free_swDB = (Integer) sspSettingsRow.get("AUTOMATE_FREE_SW");
            // e.g. a stored 0 and a requested 1 log the noncommercial automation message with
            // Enabled; equal values log nothing.
            if (!automate_free_swDB.equals(automate_free_sw) && automate_free_sw == 1) {
                util.addSWEventEntry("dc.sd.sspsettings.noncommercial_automation", new Object[]{SETTINGS_ENABLED}, 604, props);
            } else if (!automate_free_swDB.equals(automate_free_sw) && automate_free_sw == 0) {
                util.addSWEventEntry("dc.sd.sspsettings.noncommercial_automation", new Object[]{SETTINGS_DISABLED}, 604, props);
            }
            sspSettingsRow.set("AUTOMATE_FREE_SW", automate_free_sw);
        }
        Integer automate_commercial_sw = (Integer) props.get("AUTOMATE_COMMERCIAL_SW");
        if (automate_commercial_sw != null) {
            Integer automate_commercial_swDB = (Integer) sspSettingsRow.get("AUTOMATE_COMMERCIAL_SW");
            if (!automate_commercial_swDB.equals(automate_commercial_sw) && automate_commercial_sw == 1) {
                util.addSWEventEntry("dc.sd.sspsettings.commercial_automation", new Object[]{SETTINGS_ENABLED}, 604, props);
            } else if (!automate_commercial_swDB.equals(automate_commercial_sw) && automate_commercial_sw == 0) {
                util.addSWEventEntry("dc.sd.sspsettings.commercial_automation", new Object[]{SETTINGS_DISABLED}, 604, props);
            }
            sspSettingsRow.set("AUTOMATE_COMMERCIAL_SW", automate_commercial_sw);
        }
        String sdp_request_template = (String) props.get("SDP_REQUEST_TEMPLATE");
        if (sdp_request_template != null) {
            sspSettingsRow.set("SDP_REQUEST_TEMPLATE", sdp_request_template);
            // The template is also sent to SDP, except on MSP setups or when props carry FROM_SDP
            // set to true.
            if (!CustomerInfoUtil.getInstance().isMSP() && (!props.containsKey("FROM_SDP") || !(Boolean) props.get("FROM_SDP"))) {
                SDPIntegrationDBUtil.getInstance().addSSPTemplateToSDP(sdp_request_template);
            }
        }
        Long customerId = (Long) props.get("CUSTOMER_ID");
        if (customerId != null) {
            sspSettingsRow.set("CUSTOMER_ID", customerId);
        }
    }

    /**
     * Returns the customer's SSPSettings row, or null when there is none; callers treat null as
     * the defaults.
     */
    private static Row getSSPSettingsRow(long customerID) throws DataAccessException {
        Criteria customerCriteria = new Criteria(new Column("SSPSettings", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        DataObject sspSettingsDO = SyMUtil.getPersistence().get("SSPSettings", customerCriteria);
        if (!sspSettingsDO.isEmpty()) {
            return sspSettingsDO.getFirstRow("SSPSettings");
        } else {
            return null;
        }
    }

    /**
     * The SWSSPSettings counterpart of getSSPSettingsRow, used by updateSSPSettings;
     * SSPPageParameters reads the same table through SWPackageUtil instead.
     */
    private static Row getSWSSPSettingsRow(long customerId) throws DataAccessException {
        Criteria customerCriteria = new Criteria(new Column("SWSSPSettings", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        DataObject swSSPSettingsDO = SyMUtil.getPersistence().get("SWSSPSettings", customerCriteria);
        if (!swSSPSettingsDO.isEmpty()) {
            return swSSPSettingsDO.getFirstRow("SWSSPSettings");
        } else {
            return null;
        }
    }

    /**
     * SHOW_SSP_MENU is stored as the string true or false while CUSTOMER_ID stays a Long, and both
     * go to AgentSettingsUtil in one Properties object.
     */
    private static void generateAgentSettingsXMLForSSPMenu(long customerID, boolean showSSPMenu) throws SyMException {
        Properties agentTrayIconProps = new Properties();
        agentTrayIconProps.setProperty("SHOW_SSP_MENU", String.valueOf(showSSPMenu));
        agentTrayIconProps.put("CUSTOMER_ID", customerID);

        AgentSettingsUtil.addOrUpdateAgentSettings(agentTrayIconProps);
    }

    /**
     * Gives the icon columns of a newly inserted SSPSettings row fixed placeholder values; the
     * icon actually reported is read from SSPRebrandSettings.
     */
    private static void addDataForOldSSPSettingsColumns(Row newSettingsRow) {
        newSettingsRow.set("SHORTCUT_ICON_PATH", "-");
        newSettingsRow.set("SHORTCUT_ICON_NAME", "-");
        newSettingsRow.set("ICON_MODIFIEDTIME", 0);
    }

    /**
     * Returns the rebranding page values. Built-in defaults are used unless a stored
     * SSPRebrandSettings column is non-null. When a custom icon file id exists, the icon path
     * becomes the icon API URL for the customer rather than a file path. Brand text and agent logo
     * from getDCRebrandSettingsForSSPRebrand, and the two shortcut flags from SSPSettings, are
     * merged in.
     */
    public static Map getSSPRebrandingSettings(Long customerId) throws DCAPIException {
        Map returnMap = new HashMap();
        try {
            settingslogger.log(Level.FINE, "Getting SSP rebranding settings props for customer id : " + customerId);
            String shortcutIconPath = DEFAULT_SHORTCUT_ICON_PATH;
            // DEFAULT_SHORTCUT_NAME is an instance field, hence the new instance.
            String shortcutIconName = new SSPUtil().DEFAULT_SHORTCUT_NAME;
            String portalName = "Self Service Portal";
            String portalHeaderFontColor = "rgb(0, 0, 0)";
            String portalHeaderBackColor = "rgb(242, 245, 248)";
            String portalTableHeaderColor = "rgb(114, 134, 147)";
            String portalTableRowColor = "rgb(248, 248, 248)";
            Boolean enableDesktopShortcut = false;
            Boolean enableStartMenuShortcut = false;

            Row row = getSSPRebrandSettingsRow(customerId);
            if (row != null) {
                Long shortcutIconFileId = row.getLong("SHORTCUT_ICON_FILE_ID");
                if (shortcutIconFileId != null) {
                    shortcutIconPath = SSP_ICON_API + "?customerID=" + customerId;
                }
                if (row.getString("SHORTCUT_ICON_NAME") != null) {
                    shortcutIconName = row.getString("SHORTCUT_ICON_NAME");
                }

                if (row.getString("PORTAL_NAME") != null) {
                    portalName = row.getString("PORTAL_NAME");
                }

                if (row.getString("PORTAL_HEADER_FONT_COLOR") != null) {
                    portalHeaderFontColor = row.getString("PORTAL_HEADER_FONT_COLOR");
                }

                if (row.getString("PORTAL_HEADER_BACK_COLOR") != null) {
                    portalHeaderBackColor = row.getString("PORTAL_HEADER_BACK_COLOR");
                }

                if (row.getString("PORTAL_TABLE_HEADER_COLOR") != null) {
                    portalTableHeaderColor = row.getString("PORTAL_TABLE_HEADER_COLOR");
                }

                if (row.getString("PORTAL_TABLE_ROW_COLOR") != null) {
                    portalTableRowColor = row.getString("PORTAL_TABLE_ROW_COLOR");
                }
            }

            Row sspSettingsRow = getSSPSettingsRow(customerId);
            if (sspSettingsRow != null) {
                enableDesktopShortcut = sspSettingsRow.getBoolean("ENABLE_DESKTOP_SHORTCUT");
                enableStartMenuShortcut = sspSettingsRow.getBoolean("ENABLE_STARTMENU_SHORTCUT");
            }

            returnMap.put("shortcutIconPath", shortcutIconPath);
            returnMap.put("shortcutIconName", shortcutIconName);
            returnMap.put("portalName", portalName);
            returnMap.put("portalHeaderFontColor", portalHeaderFontColor);
            returnMap.put("portalHeaderBackColor", portalHeaderBackColor);
            returnMap.put("portalTableHeaderColor", portalTableHeaderColor);
            returnMap.put("portalTableRowColor", portalTableRowColor);
            // putAll adds brandText and agentLogoPath, which do not collide with the keys above.
            returnMap.putAll(getDCRebrandSettingsForSSPRebrand(customerId));
            returnMap.put("enableDesktopShortcut", enableDesktopShortcut);
            returnMap.put("enableStartmenuShortcut", enableStartMenuShortcut);
            settingslogger.log(Level.FINE, "SSP Rebrand Settings props : " + returnMap);
            return returnMap;
        } catch (Exception e) {
            settingslogger.log(Level.SEVERE, "Error while fetch the SSP rebranding settings values", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Returns brandText and agentLogoPath for the customer from DCRebrand, or the RebrandDAOUtil
     * defaults when no row exists. Outside SAS the logo path is the rebrand image API URL; on SAS
     * it is built from the stored ICON_PATH through the file access API. Any failure becomes a
     * DCAPIException with REBRAND_GET_DETAILS_ERROR.
     */
    public static Map getDCRebrandSettingsForSSPRebrand(Long customerId) throws DCAPIException {
        Map dcRebrandMap = new HashMap();
        Row r;
        DataObject dataObj = null;
        Object brandText;
        String agentLogoPath;
        try {
            dataObj = SyMUtil.getPersistence().get("DCRebrand", new Criteria(new Column("DCRebrand", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));

            if ((dataObj != null) && (!dataObj.isEmpty())) {
                r = dataObj.getRow("DCRebrand");
                agentLogoPath = RebrandDAOUtil.defaultAgentIconPath;

                if (!CustomerInfoUtil.isSAS()) {
                    agentLogoPath = "emsapi/rebrand/" + customerId + "/rebrandImage?imageType=agent";
                }
                else if (r != null)
                {
                    HashMap hm = new HashMap();
                    hm.put("path", r.get("ICON_PATH"));
                    hm.put("IS_SERVER", true);
                    hm.put("IS_AUTHTOKEN", false);

                    agentLogoPath = ApiFactoryProvider.getFileAccessAPI().constructFileURL(hm);
                }
                brandText = (r != null ? r.get("BRAND_TEXT") : RebrandDAOUtil.defaultBrandText);
                dcRebrandMap.put("brandText", brandText);
                dcRebrandMap.put("agentLogoPath", agentLogoPath);
            } else {
                dcRebrandMap.put("brandText", RebrandDAOUtil.defaultBrandText);
                dcRebrandMap.put("agentLogoPath", RebrandDAOUtil.defaultAgentIconPath);
            }

            return dcRebrandMap;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting the rebrand data object ", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.REBRAND_GET_DETAILS_ERROR, "dc.admin.rebranding.get_details_failed");
        }
    }

    /**
     * Returns only the default rebranding values. They are the same literals used as fallbacks in
     * getSSPRebrandingSettings, saveSSPRebrandingSettings and addRebrandAndSSPSettingsToJson, so a
     * changed default has to change in all four places.
     */
    public static Map<String, String> getDefaultSSPRebrandSettings() {
        Map<String, String> returnMap = new HashMap<>();
        returnMap.put("shortcutIconPath", DEFAULT_SHORTCUT_ICON_PATH);
        returnMap.put("shortcutIconName", new SSPUtil().DEFAULT_SHORTCUT_NAME);
        returnMap.put("portalName", "Self Service Portal");
        returnMap.put("portalHeaderFontColor", "rgb(0, 0, 0)");
        returnMap.put("portalHeaderBackColor", "rgb(242, 245, 248)");
        returnMap.put("portalTableHeaderColor", "rgb(114, 134, 147)");
        returnMap.put("portalTableRowColor", "rgb(248, 248, 248)");
        return returnMap;
    }

    /**
     * Saves portal name, colours, shortcut name and icon for a customer. Built-in defaults are
     * replaced by the stored row, then by non-empty request values, and passed as props to
     * addOrUpdateSSPRebrandSettings before the settings file is regenerated. An uploaded icon is
     * located, its path and size are checked, and it is copied into the client images directory.
     * Any exception gives sspRebrandStatus -1, and the security one-line log is always written.
     */
    public static Map saveSSPRebrandingSettings(Map settingsMap, Long customerId, DCUser dcUser) {
        HashMap returnMap = new HashMap();
        Map props = new HashMap();
        FileAccess fileAccess = new FileAccess();
        JSONObject oneLineLogData = new JSONObject();
        String loggerAction = "SSP_Rebrand_save";
        String returnClientMsg = "";
        try {
            returnClientMsg = I18N.getMsg("dc.sd.ssp.rebrandsettings.FailMsg");
            SWPackageUtil.getInstance().setSDOneLineLoggerProps(loggerAction, oneLineLogData, settingsMap);
            settingslogger.log(Level.INFO, "Saving SSP Rebrand details for Customer ID  : " + customerId);

            Long shortcutIconFileId = null;
            Boolean isIconRebranded = Boolean.FALSE;
            String shortcutIconName = new SSPUtil().DEFAULT_SHORTCUT_NAME;
            String portalName = "Self Service Portal";
            String portalHeaderFontColor = "rgb(0, 0, 0)";
            String portalHeaderBackColor = "rgb(242, 245, 248)";
            String portalTableHeaderColor = "rgb(114, 134, 147)";
            String portalTableRowColor = "rgb(248, 248, 248)";
            Long iconModifiedTime = (System.currentTimeMillis() / 1000);

            Row rebrandSettingsRow = getSSPRebrandSettingsRow(customerId);
            // With a stored row, every stored column replaces the defaults, including columns that
            // are null.
            if (rebrandSettingsRow != null) {
                shortcutIconFileId = rebrandSettingsRow.getLong("SHORTCUT_ICON_FILE_ID");
                shortcutIconName = rebrandSettingsRow.getString("SHORTCUT_ICON_NAME");
                isIconRebranded = rebrandSettingsRow.getBoolean("IS_ICON_REBRANDED");
                portalName = rebrandSettingsRow.getString("PORTAL_NAME");
                portalHeaderFontColor = rebrandSettingsRow.getString("PORTAL_HEADER_FONT_COLOR");
                portalHeaderBackColor = rebrandSettingsRow.getString("PORTAL_HEADER_BACK_COLOR");
                portalTableHeaderColor = rebrandSettingsRow.getString("PORTAL_TABLE_HEADER_COLOR");
                portalTableRowColor = rebrandSettingsRow.getString("PORTAL_TABLE_ROW_COLOR");
                iconModifiedTime = rebrandSettingsRow.getLong("ICON_MODIFIED_TIME");
            }

            if (settingsMap.get("portalName") != null && settingsMap.get("portalName") != "") {
                portalName = (String) settingsMap.get("portalName");
            }
            if (settingsMap.get("portalHeaderFontColor") != null && settingsMap.get("portalHeaderFontColor") != "") {
                portalHeaderFontColor = (String) settingsMap.get("portalHeaderFontColor");
            }
            if (settingsMap.get("portalHeaderBackColor") != null && settingsMap.get("portalHeaderBackColor") != "") {
                portalHeaderBackColor = (String) settingsMap.get("portalHeaderBackColor");
            }
            if (settingsMap.get("portalTableHeaderColor") != null && settingsMap.get("portalTableHeaderColor") != "") {
                portalTableHeaderColor = (String) settingsMap.get("portalTableHeaderColor");
            }
            if (settingsMap.get("portalTableRowColor") != null && settingsMap.get("portalTableRowColor") != "") {
                portalTableRowColor = (String) settingsMap.get("portalTableRowColor");
            }

            if (settingsMap.get("shortcutIconName") != null && settingsMap.get("shortcutIconName") != "") {
                shortcutIconName = (String) settingsMap.get("shortcutIconName");
            }

            Integer modifiedSourcePage;
            // modifiedSourcePage is kept only when it is 1, 2 or 3, and otherwise becomes 0;
            // constructSSPRebrandSettingsRow later stores 3 as 0 as well.
            if (settingsMap.get("modifiedSourcePage") != null && settingsMap.get("modifiedSourcePage") != "" && Arrays.asList(1, 2, 3).contains((Integer) settingsMap.get("modifiedSourcePage"))) {
                modifiedSourcePage = (Integer) settingsMap.get("modifiedSourcePage");
            } else {
                modifiedSourcePage = 0;
            }

            // An uploaded file wins over isDefaultShortcutIcon when a request sends both.
            if (settingsMap.get("shortcutIconFile") != null && settingsMap.get("shortcutIconFile") != "") {
                isIconRebranded = true;
                iconModifiedTime = (System.currentTimeMillis() / 1000);
                // The cast requires the upload object to be a HashMap whose fileID parses as a
                // long.
                HashMap fileJsonObj = (HashMap) settingsMap.get("shortcutIconFile");
                Long newShortcutFile = Long.parseLong(fileJsonObj.get("fileID").toString());
                // Resolved under whichever module the user's roles allow; see getShortcutIconPath.
                String shortcutIconPath = getShortcutIconPath(fileAccess, newShortcutFile, customerId, dcUser);
                // Rejects the upload unless its path resolves inside the server's apiTempDownloads
                // directory.
                checkIfPathVulnAndThrowException(shortcutIconPath, true, false, customerId, null);
                // Files above 1024 * 500 bytes are rejected before anything is copied; e.g. a 600
                // * 1024 byte icon throws and the save returns -1.
                if (ApiFactory.getFileAccessAPI().getFileSize(shortcutIconPath) > (1024 * 500L)) {
                    throw new Exception("Upload file size is larger than 5 MB");
                } else {
                    // The current SHORTCUT_ICON_FILE_ID is passed along so that the previous icon
                    // file can be removed.
                    validateAndUploadShortcutIcon(shortcutIconPath, customerId, newShortcutFile, shortcutIconFileId);
                }
                props.put("shortcutFileId", newShortcutFile);
            } else if (settingsMap.get("isDefaultShortcutIcon") != null && settingsMap.get("isDefaultShortcutIcon") != "") {
                // isDefaultShortcutIcon false still resets isIconRebranded and the timestamp
                // locally, but without the props flag the row keeps its file id and
                // IS_ICON_REBRANDED is not written.
                boolean isDefaultShortcutIcon = (Boolean) settingsMap.get("isDefaultShortcutIcon");
                isIconRebranded = false;
                iconModifiedTime = (System.currentTimeMillis() / 1000);
                if (isDefaultShortcutIcon) {
                    props.put("isDefaultShortcutIcon", true);
                }
            }

            props.put("isIconRebranded", isIconRebranded);
            props.put("shortcutIconName", shortcutIconName);
            props.put("sspPortalName", portalName);
            props.put("sspHeaderFontColor", portalHeaderFontColor);
            props.put("sspHeaderBackgroundColor", portalHeaderBackColor);
            props.put("sspTableHeaderBackgroundColor", portalTableHeaderColor);
            props.put("sspTableRowBackgroundColor", portalTableRowColor);
            props.put("modifiedSourcePage", modifiedSourcePage);
            props.put("modifiedUserId", dcUser.getUserID());
            props.put("iconModifiedTime", iconModifiedTime);

            // The row must be written first, because the settings file is built from the rebrand
            // row read back through addRebrandAndSSPSettingsToJson.
            addOrUpdateSSPRebrandSettings(customerId, props);
            updateMetaAndGenerateFilesForSSPSettings(customerId);

            returnClientMsg = I18N.getMsg("dc.sd.ssp.rebrandsettings.successMsg");
            returnMap.put("sspRebrandStatus", 0);
            returnMap.put("sspRebrandStatusMsg", returnClientMsg);
            settingslogger.log(Level.INFO, "#### SSP rebrand settings have been saved successfully ####");
            oneLineLogData.put("REMARKS", "SUCCESS");
        } catch (Exception ex) {
            settingslogger.log(Level.SEVERE, "Exception got while updating ssp rebrand settings ", ex);
            oneLineLogData.put("REMARKS", "Failed due to : " + ex.getMessage());
            returnMap.put("sspRebrandStatus", -1);
            returnMap.put("sspRebrandStatusMsg", returnClientMsg);
        } finally {
            SecurityOneLineLogger.log("Software_Deploy", loggerAction, oneLineLogData, Level.INFO);
        }
        return returnMap;
    }

    /**
     * Inserts or updates the customer's SSPRebrandSettings row, and a new row starts with
     * IS_ICON_REBRANDED false. On update the previous icon file id is captured before the row is
     * overwritten. After the save, deleteSSPShortcutIconIfApplicable can then remove that file
     * when the default icon was requested. Failures become SyMException 1002.
     */
    public static void addOrUpdateSSPRebrandSettings(Long customerId, Map props) throws SyMException {
        try {
            String tableName = "SSPRebrandSettings";
            Criteria customerCriteria = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, customerCriteria);

            if (resultDO.isEmpty()) {
                Row sspRebrandSettingsRow = new Row(tableName);
                sspRebrandSettingsRow.set("CUSTOMER_ID", customerId);
                sspRebrandSettingsRow.set("IS_ICON_REBRANDED", Boolean.FALSE);
                constructSSPRebrandSettingsRow(sspRebrandSettingsRow, props);
                resultDO.addRow(sspRebrandSettingsRow);
                SyMUtil.getPersistence().add(resultDO);
            } else {
                Row sspRebrandSettingsRow = resultDO.getRow(tableName);
                Long existingShortcutFileId = sspRebrandSettingsRow.getLong("SHORTCUT_ICON_FILE_ID");
                constructSSPRebrandSettingsRow(sspRebrandSettingsRow, props);
                resultDO.updateRow(sspRebrandSettingsRow);
                SyMUtil.getPersistence().update(resultDO);
                deleteSSPShortcutIconIfApplicable(customerId, existingShortcutFileId, props);
            }
        } catch (Exception ex) {
            settingslogger.log(Level.SEVERE, "Caught exception while add/update of SSP rebrand settings. Given props: " + props, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * Copies non-null props into the row. The icon columns change only when a new file id is
     * given, or when isDefaultShortcutIcon is true, which clears the file id; otherwise both keep
     * their stored values. MODIFIED_SOURCE_PAGE keeps 1 or 2 and stores 0 for any other value.
     */
    public static void constructSSPRebrandSettingsRow(Row sspRebrandSettingsRow, Map props) {

        Long shortcutFileId = (Long) props.get("shortcutFileId");
        String shortcutIconName = (String)props.get("shortcutIconName");
        String portalName = (String) props.get("sspPortalName");
        String portalHeaderFontColor = (String) props.get("sspHeaderFontColor");
        String portalHeaderBackColor = (String) props.get("sspHeaderBackgroundColor");
        String portalTableHeaderColor = (String) props.get("sspTableHeaderBackgroundColor");
        String portalTableRowColor = (String) props.get("sspTableRowBackgroundColor");
        Boolean isIconRebranded = (Boolean) props.get("isIconRebranded");
        Boolean isDefaultShortcutIcon = (Boolean) props.get("isDefaultShortcutIcon");
        Integer modifiedSourcePage = (Integer) props.get("modifiedSourcePage");
        Long modifiedUserId = (Long) props.get("modifiedUserId");
        Long iconModifiedTime = (Long) props.get("iconModifiedTime");

        if (shortcutIconName != null) {
            sspRebrandSettingsRow.set("SHORTCUT_ICON_NAME", shortcutIconName);
        }
        if (shortcutFileId != null) {
            sspRebrandSettingsRow.set("SHORTCUT_ICON_FILE_ID", shortcutFileId);
            sspRebrandSettingsRow.set("IS_ICON_REBRANDED", isIconRebranded);
        } else if (isDefaultShortcutIcon != null && isDefaultShortcutIcon) {
            sspRebrandSettingsRow.set("SHORTCUT_ICON_FILE_ID", null);
            sspRebrandSettingsRow.set("IS_ICON_REBRANDED", isIconRebranded);
        }
        if (portalName != null) {
            sspRebrandSettingsRow.set("PORTAL_NAME", portalName);
        }
        if (portalHeaderFontColor != null) {
            sspRebrandSettingsRow.set("PORTAL_HEADER_FONT_COLOR", portalHeaderFontColor);
        }
        if (portalHeaderBackColor != null) {
            sspRebrandSettingsRow.set("PORTAL_HEADER_BACK_COLOR", portalHeaderBackColor);
        }
        if (portalTableHeaderColor != null) {
            sspRebrandSettingsRow.set("PORTAL_TABLE_HEADER_COLOR", portalTableHeaderColor);
        }
        if (portalTableRowColor != null) {
            sspRebrandSettingsRow.set("PORTAL_TABLE_ROW_COLOR", portalTableRowColor);
        }
        if (modifiedSourcePage != null) {
            if (modifiedSourcePage == 1 || modifiedSourcePage == 2) {
                sspRebrandSettingsRow.set("MODIFIED_SOURCE_PAGE", modifiedSourcePage);
            } else {
                sspRebrandSettingsRow.set("MODIFIED_SOURCE_PAGE", 0);
            }
        }
        if (modifiedUserId != null) {
            sspRebrandSettingsRow.set("MODIFIED_USER_ID", modifiedUserId);
        }
        if (iconModifiedTime != null) {
            sspRebrandSettingsRow.set("ICON_MODIFIED_TIME", iconModifiedTime);
        }
    }

    /**
     * Deletes the previous icon file only when the request asked for the default icon and a
     * previous file id existed. Patch and vulnerability products look the file up under the
     * PatchMgmt module, and the others under SWDeploy. The delete is skipped when the file no
     * longer exists.
     */
    private static void deleteSSPShortcutIconIfApplicable(Long customerId, Long shortcutIconId, Map props) throws Exception {
        if (props.get("isDefaultShortcutIcon") != null && (Boolean) props.get("isDefaultShortcutIcon")) {
            if (shortcutIconId != null) {
                FileAccess fileAccess = new FileAccess();
                String moduleName = "SWDeploy";
                if (CustomerInfoUtil.isPMPOrPatchEdition() || CustomerInfoUtil.isVMPProduct()) {
                    moduleName = "PatchMgmt";
                }
                String shortcutIconPath = fileAccess.getFilePath(shortcutIconId, customerId, moduleName);
                // The stored path must resolve to images/rebranded-ssp-icon.ico in the client data
                // directory, or a SecurityException is thrown before any delete.
                checkIfPathVulnAndThrowException(shortcutIconPath, false, true, customerId, "rebranded-ssp-icon.ico");
                if (ApiFactory.getFileAccessAPI().isFileExists(shortcutIconPath)) {
                    fileAccess.deleteFileFromTableAndLocation(shortcutIconId, customerId, moduleName);
                }
            }
        }
    }

    /**
     * Resolves an uploaded file id to a path, using a module the user's roles permit. Patch-only
     * products always use PatchMgmt. Settings_Admin, or an admin of both modules, tries SWDeploy
     * first and PatchMgmt if that throws. An admin of just one module uses that module. With none
     * of these roles the result is null, which the path check in the caller then rejects.
     */
    private static String getShortcutIconPath(FileAccess fileAccess, Long fileId, Long customerId, DCUser dcUser) throws APIException {

        String filePath = null;
        String sdModule = "SWDeploy";
        String patchModule = "PatchMgmt";

        boolean isSWDeployAdmin = dcUser.isUserInRole("SWDeploy_Admin");
        boolean isPatchAdmin = dcUser.isUserInRole("PatchMgmt_Admin");
        boolean isSettingsAdmin = dcUser.isUserInRole("Settings_Admin");

        if (CustomerInfoUtil.isPMPOrPatchEdition() || CustomerInfoUtil.isVMPProduct()) {
            filePath = fileAccess.getFilePath(fileId, customerId, patchModule);
        } else if (isSettingsAdmin || (isSWDeployAdmin && isPatchAdmin)) {
            try {
                filePath = fileAccess.getFilePath(fileId, customerId, sdModule);
            } catch (APIException e) {
                filePath = fileAccess.getFilePath(fileId, customerId, patchModule);
            }
        } else if (!isPatchAdmin && isSWDeployAdmin) {
            filePath = fileAccess.getFilePath(fileId, customerId, sdModule);
        } else if (!isSWDeployAdmin && isPatchAdmin) {
            filePath = fileAccess.getFilePath(fileId, customerId, patchModule);
        }
        return filePath;
    }

    /**
     * Copies the uploaded icon to the fixed name images/rebranded-ssp-icon.ico in the client data
     * directory, then points the upload's file record at that relative path with forward slashes.
     * If an icon is already there and an older file id is known, that older record and file are
     * deleted first, under the module recorded for it. Errors are logged and rethrown.
     */
    private static void validateAndUploadShortcutIcon(String shortcutFilePath, Long customerId, Long fileId, Long oldShortcutFileId) throws Exception {
        FileAccess fileAccess = new FileAccess();
        try {
            String directory = DCMetaDataUtil.getInstance().getClientDataDir(customerId);
            // directory is the absolute destination of the copy, while iconFilepath below names
            // the same file relative to the client data parent, which checkForPathTraversal later
            // prepends.
            directory = directory + File.separator + "images" + File.separator + "rebranded-ssp-icon.ico";
            String iconFilepath = File.separator + DCMetaDataUtil.getInstance().getClientDataDirRelative(customerId) + File.separator + "images" + File.separator + "rebranded-ssp-icon.ico";
            // e.g. a Windows path \x\images\rebranded-ssp-icon.ico is stored as
            // /x/images/rebranded-ssp-icon.ico.
            iconFilepath = iconFilepath.replace(File.separator, "/");

            settingslogger.log(Level.INFO, "Validating the uploaded shortcut icon. ID: " + fileId);
            if ((ApiFactory.getFileAccessAPI().isFileExists(directory) && oldShortcutFileId != null)) {
                String oldIconModule = getModuleNameForFileID(oldShortcutFileId);
                fileAccess.deleteFileFromTableAndLocation(oldShortcutFileId, customerId, oldIconModule);
            }
            // The copy runs after the old file is deleted, so the fixed name ends up holding the
            // new icon.
            ApiFactory.getFileAccessAPI().copyFileWithResponse(shortcutFilePath, directory);
            // storing the rebranded file path into DC file table
            fileAccess.updateFilePath(fileId, iconFilepath);
            settingslogger.log(Level.INFO, "File path has been updated  Successfully...... ");
        } catch (Exception ex) {
            settingslogger.log(Level.SEVERE, "Import Form File Operation failed ", ex);
            throw ex;
        }
    }

    /**
     * Reads MODULE_NAME from the file's DCFiles row, so a delete uses the module that the file was
     * stored under.
     */
    public static String getModuleNameForFileID(Long fileId) throws DataAccessException {
        DataObject filesDO = SyMUtil.getPersistence().get("DCFiles", new Criteria(new Column("DCFiles", "FILE_ID"), fileId, QueryConstants.EQUAL));
        return filesDO.getRow("DCFiles").getString("MODULE_NAME");
    }

    /**
     * Public counterpart of the private row getters; returns null when the customer has no rebrand
     * row.
     */
    public static Row getSSPRebrandSettingsRow(Long customerID) throws DataAccessException {
        String tableName = "SSPRebrandSettings";
        Criteria customerCriteria = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        DataObject resultDO = SyMUtil.getPersistence().get(tableName, customerCriteria);
        if (!resultDO.isEmpty()) {
            return resultDO.getFirstRow(tableName);
        }
        return null;
    }

    /**
     * Rewrites ssp-settings.json, then stores the current epoch seconds as the ssp-settings
     * metadata parameter. It registers the SSPSettings master repository as global data and
     * generates metadata for the customer's domains. The file is written first, so a failure there
     * leaves the parameter unchanged; exceptions are logged and rethrown.
     */
    public static void updateMetaAndGenerateFilesForSSPSettings(Long customerId) throws Exception{
        // Fully qualified because a different DCMetaDataUtil, from the framework util package, is
        // imported for the directory lookups.
        com.adventnet.sym.server.deploy.DCMetaDataUtil dcMetaDataUtil = com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance();
        String metaDataParam = "ssp-settings";
        String masterRepoName = "SSPSettings";

        try {
            // Domain NetBIOS names are gathered into a set, so duplicates collapse.
            Set<String> domainsForCustomer = new HashSet();
            List domainsList = ConfigHandler.getInstance().getDomainNetBIOSNames(customerId);
            for (Object domain : domainsList) {
                domainsForCustomer.add((String) domain);
            }

            // Epoch seconds, so two saves within the same second store the same value.
            String metaDataParamValue = String.valueOf(System.currentTimeMillis() / 1000);
            generateSSPSettingsFile(customerId);
            dcMetaDataUtil.addOrUpdateMetaDataParam(metaDataParam, metaDataParamValue, customerId, false);
            dcMetaDataUtil.addOrUpdateMasterRepository(masterRepoName, null, null, DCMetaDataUtil.DS_GLOBAL_DATA, customerId);
            DcMetaDataObject metaDataObject = new DcMetaDataObject(customerId, domainsForCustomer, true, false, new String[]{metaDataParam}, "SOFTWARE_DEPLOYMENT");
            dcMetaDataUtil.generateMetaData(metaDataObject);
        } catch (Exception e) {
            settingslogger.log(Level.SEVERE, "Exception while updating agent related settings for SSP settings update", e);
            throw e;
        }
    }

    /**
     * Builds ssp-settings.json from the enabled field ids of groups 1 (columns), 2 (filters) and 3
     * (actions), plus rebrand and shortcut settings. It writes the file to the client data
     * directory in place of the previous one. A group with no enabled ids has no key in the file,
     * because org.json drops a key put with a null value.
     */
    public static void generateSSPSettingsFile(Long customerId) throws Exception {
        org.json.JSONObject sspSettingsContent = new org.json.JSONObject();
        try {
            Map<Integer, ArrayList<Integer>> fieldsIds = getFieldIdsEnabledForSSPSettings(customerId);
            sspSettingsContent.put("appsColumns", fieldsIds.get(1));
            sspSettingsContent.put("appsFilters", fieldsIds.get(2));
            sspSettingsContent.put("appsActions", fieldsIds.get(3));
            addRebrandAndSSPSettingsToJson(customerId, sspSettingsContent);
            String fileName = "ssp-settings.json";
            String filePath = DCMetaDataUtil.getInstance().getClientDataDir(customerId) + File.separator + fileName;
            // getBytes uses the platform default charset, so non-ASCII portal names are encoded in
            // that charset.
            ApiFactoryProvider.getFileAccessAPI().writeFile(filePath, sspSettingsContent.toString().getBytes());
            settingslogger.log(Level.INFO, sspSettingsContent.toString());
        } catch (Exception e) {
            settingslogger.log(Level.SEVERE, "Exception while generating ssp-settings.json file", e);
            throw e;
        }
    }

    /**
     * Returns the enabled FIELD_IDs per FIELD_GROUP for the customer in ORDER_ID order, skipping
     * rows stored as -1. If no enabled row exists, the full default list is used; this covers a
     * customer with no saved order and one whose stored fields are all disabled. e.g. stored group
     * 1 rows id 3 order 0, id 1 order 1 and id 2 order -1 give {1:[3,1]}.
     */
    public static Map<Integer, ArrayList<Integer>> getFieldIdsEnabledForSSPSettings(long customerId) throws Exception{
        Map<Integer, ArrayList<Integer>> groupIdFieldsMap = new HashMap<>();
        SelectQuery fieldsEnabledForGroupQuery = new SelectQueryImpl(new Table("SSPFieldOrderSettings"));
        fieldsEnabledForGroupQuery.addJoin(new Join("SSPFieldOrderSettings", "SSPFields", new String[]{"FIELD_ID"},new String[]{"SSP_FIELD_ID"},Join.INNER_JOIN));

        Criteria customerAndEnabledCriteria = new Criteria(new Column("SSPFieldOrderSettings", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        customerAndEnabledCriteria = customerAndEnabledCriteria.and(new Criteria(new Column("SSPFieldOrderSettings", "ORDER_ID"), -1L, QueryConstants.NOT_EQUAL));
        fieldsEnabledForGroupQuery.setCriteria(customerAndEnabledCriteria);

        fieldsEnabledForGroupQuery.addSelectColumn(new Column("SSPFields", "FIELD_ID"));
        fieldsEnabledForGroupQuery.addSelectColumn(new Column("SSPFields", "FIELD_GROUP"));
        fieldsEnabledForGroupQuery.addSortColumn(new SortColumn(new Column("SSPFieldOrderSettings", "ORDER_ID"), true));

        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try (Connection connection = relationalAPI.getConnection()) {
            try (DataSet ds = relationalAPI.executeQuery(fieldsEnabledForGroupQuery, connection)) {
                // The do/while lets the first ds.next() double as the empty-result check.
                if (ds.next()) {
                    do {
                        Integer fieldId = (Integer)ds.getValue("FIELD_ID");
                        Integer fieldGroupId = (Integer)ds.getValue("FIELD_GROUP");
                        ArrayList<Integer> fieldIds;
                        if (groupIdFieldsMap.containsKey(fieldGroupId)) {
                            fieldIds = groupIdFieldsMap.get(fieldGroupId);
                        } else {
                            fieldIds = new ArrayList<>();
                        }
                        fieldIds.add(fieldId);
                        groupIdFieldsMap.put(fieldGroupId, fieldIds);
                    } while(ds.next());
                } else {
                    groupIdFieldsMap = getDefaultSSPFieldSettingsForJSON();
                }
            }
        } catch (Exception e) {
            settingslogger.log(Level.SEVERE, "Exception while fetching field ids", e);
            throw e;
        }
        return groupIdFieldsMap;
    }

    /**
     * Adds sspTitle, the title and table colours, the sspShortcut object and enableDotnetForServer
     * to the given JSON. With no rebrand row the built-in defaults are used, and with one its
     * columns replace them. The left join to DCFiles supplies FILE_SYSTEM_LOCATION only when an
     * icon file id is set. That path must be the client images rebranded-ssp-icon.ico before it is
     * written out, or the method throws.
     */
    public static void addRebrandAndSSPSettingsToJson(long customerId, org.json.JSONObject jsonObject) throws Exception {
        SelectQuery sspRebrandQuery = new SelectQueryImpl(new Table("SSPRebrandSettings"));
        sspRebrandQuery.addJoin(new Join("SSPRebrandSettings", "DCFiles", new String[]{"SHORTCUT_ICON_FILE_ID"},new String[]{"FILE_ID"},Join.LEFT_JOIN));
        sspRebrandQuery.setCriteria(new Criteria(new Column("SSPRebrandSettings", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        sspRebrandQuery.addSelectColumn(new Column("SSPRebrandSettings", "SHORTCUT_ICON_FILE_ID"));
        sspRebrandQuery.addSelectColumn(new Column("SSPRebrandSettings", "SHORTCUT_ICON_NAME"));
        sspRebrandQuery.addSelectColumn(new Column("SSPRebrandSettings", "IS_ICON_REBRANDED"));
        sspRebrandQuery.addSelectColumn(new Column("SSPRebrandSettings", "PORTAL_NAME"));
        sspRebrandQuery.addSelectColumn(new Column("SSPRebrandSettings", "PORTAL_HEADER_FONT_COLOR"));
        sspRebrandQuery.addSelectColumn(new Column("SSPRebrandSettings", "PORTAL_HEADER_BACK_COLOR"));
        sspRebrandQuery.addSelectColumn(new Column("SSPRebrandSettings", "PORTAL_TABLE_HEADER_COLOR"));
        sspRebrandQuery.addSelectColumn(new Column("SSPRebrandSettings", "PORTAL_TABLE_ROW_COLOR"));
        sspRebrandQuery.addSelectColumn(new Column("SSPRebrandSettings", "ICON_MODIFIED_TIME"));
        sspRebrandQuery.addSelectColumn(new Column("DCFiles", "FILE_ID"));
        sspRebrandQuery.addSelectColumn(new Column("DCFiles", "FILE_SYSTEM_LOCATION"));

        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try (Connection connection = relationalAPI.getConnection()) {
            try (DataSet ds = relationalAPI.executeQuery(sspRebrandQuery, connection)) {
                Long shortcutIconFileId = null;
                String shortcutIconPath = DEFAULT_SHORTCUT_ICON_PATH;
                Boolean isIconRebranded = Boolean.FALSE;
                // Without a rebrand row the modified time is the current time, so it changes on
                // every regeneration.
                Long iconModifiedTime = (System.currentTimeMillis() / 1000);

                String shortcutIconName = new SSPUtil().DEFAULT_SHORTCUT_NAME;
                String portalName = "Self Service Portal";
                String headerFontColor = "rgb(0, 0, 0)";
                String headerBackColor = "rgb(242, 245, 248)";
                String tableHeaderColor = "rgb(114, 134, 147)";
                String tableRowColor = "rgb(248, 248, 248)";

                if (ds.next()) {
                    // The raw value is checked for null first, so a missing icon id stays null
                    // instead of being read as a number.
                    shortcutIconFileId = ds.getValue("SHORTCUT_ICON_FILE_ID") == null ? null : ds.getLong("SHORTCUT_ICON_FILE_ID");
                    if (shortcutIconFileId != null) {
                        shortcutIconPath = ds.getString("FILE_SYSTEM_LOCATION");
                        checkIfPathVulnAndThrowException(shortcutIconPath, false, true, customerId, "rebranded-ssp-icon.ico");
                    }
                    isIconRebranded = (Boolean)ds.getValue("IS_ICON_REBRANDED");
                    iconModifiedTime = ds.getLong("ICON_MODIFIED_TIME");

                    // Stored columns replace the defaults even when null, and org.json then leaves
                    // those keys out of the file.
                    shortcutIconName = ds.getString("SHORTCUT_ICON_NAME");
                    portalName = ds.getString("PORTAL_NAME");
                    headerFontColor = ds.getString("PORTAL_HEADER_FONT_COLOR");
                    headerBackColor = ds.getString("PORTAL_HEADER_BACK_COLOR");
                    tableHeaderColor = ds.getString("PORTAL_TABLE_HEADER_COLOR");
                    tableRowColor = ds.getString("PORTAL_TABLE_ROW_COLOR");
                }
                jsonObject.put("sspTitle", portalName);
                org.json.JSONObject titleColorJSON = new org.json.JSONObject();
                titleColorJSON.put("fontColor", headerFontColor);
                titleColorJSON.put("backgroundColor", headerBackColor);
                jsonObject.put("sspTitleColor", titleColorJSON);
                org.json.JSONObject tableColorJSON = new org.json.JSONObject();
                tableColorJSON.put("tableTitle", tableHeaderColor);
                tableColorJSON.put("tableContent", tableRowColor);
                jsonObject.put("sspTableColor", tableColorJSON);
                // The shortcut and dotnet flags come from SSPSettings, not from the rebrand row.
                boolean[] shortcutAndDotnetStatus = SSPUtil.getShortcutAndDotnetStatusForSSP(customerId);
                boolean enableDesktopShortcut = shortcutAndDotnetStatus[0];
                boolean enableStartMenuShortcut = shortcutAndDotnetStatus[1];
                boolean enableDotnet = shortcutAndDotnetStatus[2];

                org.json.JSONObject shortcutFileJSON = new org.json.JSONObject();
                shortcutFileJSON.put("filePath", shortcutIconPath);
                shortcutFileJSON.put("modifiedTime", iconModifiedTime);
                shortcutFileJSON.put("isIconRebranded", isIconRebranded);
                shortcutFileJSON.put("enableDesktopShortcut", enableDesktopShortcut);
                shortcutFileJSON.put("enableStartMenuShortcut", enableStartMenuShortcut);
                shortcutFileJSON.put("shortcutName", shortcutIconName);
                jsonObject.put("sspShortcut", shortcutFileJSON);
                jsonObject.put("enableDotnetForServer", enableDotnet);
            }
        } catch (Exception e) {
            settingslogger.log(Level.SEVERE, "Exception while constructing json object for ssp-setting.json", e);
            throw e;
        }
    }

    /**
     * Returns the desktop shortcut, start-menu shortcut and dotnet-for-server flags from
     * SSPSettings, all false when no row exists. addRebrandAndSSPSettingsToJson reads them by
     * position, so the index order 0, 1, 2 must stay fixed.
     */
    public static boolean[] getShortcutAndDotnetStatusForSSP(long customerId) throws DataAccessException {
        boolean[] shortcutStatusArray = new boolean[3];
        DataObject sspSettingsDO = SyMUtil.getPersistence().get("SSPSettings", new Criteria(new Column("SSPSettings", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        boolean desktopShortcutStatus = false, startMenuShortcutStatus = false;
        boolean enableDotnetForServer = false;
        if (!sspSettingsDO.isEmpty()) {
            Row row = sspSettingsDO.getRow("SSPSettings");
            desktopShortcutStatus = (Boolean) row.get("ENABLE_DESKTOP_SHORTCUT");
            startMenuShortcutStatus = (Boolean) row.get("ENABLE_STARTMENU_SHORTCUT");
            enableDotnetForServer = (Boolean) row.get("ENABLE_DOTNET_FOR_SERVER");
        }
        shortcutStatusArray[0] = desktopShortcutStatus;
        shortcutStatusArray[1] = startMenuShortcutStatus;
        shortcutStatusArray[2] = enableDotnetForServer;
        return shortcutStatusArray;
    }

    /**
     * Method to check if the provided file path is not using path traversal
     *
     * @param filePath the file path to check
     * @param isUploaded indicates if we are checking an uploaded file
     * @param isInClientImagesDir indicates if the file is expected in the client images directory
     * @param customerId customer id
     * @param fileName name of the expected file
     * @throws Exception SecurityException thrown if path traversal exists in the file path
     */
    public static void checkIfPathVulnAndThrowException(String filePath, boolean isUploaded, boolean isInClientImagesDir, long customerId, String fileName) throws Exception{
        // Rejection is always a SecurityException; with both flags false the base directory is
        // null, so every path is rejected.
        if(!checkForPathTraversal(getBaseDir(isUploaded, isInClientImagesDir, customerId), filePath, isUploaded, fileName)){
            throw new SecurityException("Path traversal present in icon");
        }
    }

    /**
     * Picks the allowed root: apiTempDownloads under the server home for uploads, otherwise the
     * client images directory. isUploaded wins when both flags are true, and the result is null
     * when both are false.
     */
    public static String getBaseDir(boolean isUploaded, boolean isInClientImagesDir, long customerId){
        String baseDir = null;
        if (isUploaded) {
            baseDir = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "apiTempDownloads";
        } else if (isInClientImagesDir) {
            baseDir = DCMetaDataUtil.getInstance().getClientDataDir(customerId) + File.separator + "images";
        }
        return baseDir;
    }

    /**
     * Returns true only when filePath, made absolute and normalized, starts with the normalized
     * base. For stored files the base narrows to the exact expected file, and filePath is read as
     * relative to the client data parent directory. e.g. base /d/c/images with fileName
     * rebranded-ssp-icon.ico accepts only /d/c/images/rebranded-ssp-icon.ico. Any exception, such
     * as a null path, returns false.
     */
    public static Boolean checkForPathTraversal(String baseDir, String filePath, boolean isUploaded, String fileName) {
        try {
            if (null == baseDir)
            {
                return false;
            } else if (!isUploaded)
            {
                baseDir = baseDir + File.separator + fileName;
                // Plain concatenation, so the stored path must begin with a separator, as
                // validateAndUploadShortcutIcon writes it.
                filePath = DCMetaDataUtil.getInstance().getClientDataParentDir() + filePath;
            }
            // normalize removes . and .. segments, so a/b/../c becomes a/c before the prefix test.
            Path basePath = Paths.get(baseDir).toAbsolutePath().normalize();
            Path resolvedPath = Paths.get(filePath).toAbsolutePath().normalize();
            // Path.startsWith compares whole name elements, so /x/images2 does not count as
            // starting with /x/images.
            return resolvedPath.startsWith(basePath);
        } catch (Exception e) {
            settingslogger.log(Level.SEVERE, "Exception while checking if the file path is not vulnerable", e);
        }
        return false;
    }

    /**
     * Lists the custom groups in the scoped user's technician scope that match searchVal and
     * publishType, each with cgName, cgResourceId, cgCategory and cgType. Category 1 always maps
     * to static computer and 5 to static unique; any other category leaves an empty label and type
     * 0. An empty result sets customGroupList to an empty string rather than an empty list.
     */
    public static Map getCustomGroupDetailsForScopedUser(String searchVal, int publishType, DCUser dcUser) throws DCAPIException {

        HashMap returnMap = new HashMap();
        Properties resObj;
        ArrayList cgArr = new ArrayList();

        try {
            Long loginID = dcUser.getLoginID();
            Long userID = dcUser.getUserID();
            DataObject dataObject = CustomGroupCoreUtil.getCustomGroupListDOWithinTechScopeForScopedUser(searchVal, publishType, loginID, userID); //No I18N
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("Resource");
                while (iterator.hasNext()) {
                    Row resourceRow = (Row) iterator.next();
                    Long resID = (Long) resourceRow.get("RESOURCE_ID");
                    String cgName = (String) resourceRow.get("NAME");
                    Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), resID, QueryConstants.EQUAL); //No I18N
                    // Finds this resource's CustomGroup row in the same DataObject in order to
                    // read its category.
                    Row cgRow = dataObject.getRow("CustomGroup", criteria); //No I18N
                    Integer cgCategory = (Integer) cgRow.get("GROUP_CATEGORY"); //No I18N
                    resObj = new Properties();
                    resObj.put("cgName", cgName); //No I18N
                    resObj.put("cgResourceId", resID); //No I18N
                    String cgCategoryStr = "";
                    Integer cgType = 0;
                    if (cgCategory == 1) {
                        cgType = STATIC_COMPUTER;
                        cgCategoryStr = "Static Computer Group";  //No I18N
                    } else if (cgCategory == 5) {
                        cgType = STATIC_UNIQUE_COMPUTER;
                        cgCategoryStr = "Static Unique Group"; //No I18N
                    }
                    resObj.put("cgCategory", cgCategoryStr); //No I18N
                    resObj.put("cgType", String.valueOf(cgType)); //No I18N
                    cgArr.add(resObj);
                }
                returnMap.put("customGroupList", cgArr); //No I18N
            } else {
                returnMap.put("customGroupList", "");
            }
            return returnMap;
        } catch (Exception ex) {
            // Failures become an EXPECTATION_FAILED DCAPIException, and the exception itself is
            // not passed to the logger.
            logger.log(Level.SEVERE, "Exception in getCustomGroupListForScopedUser");
            throw new DCAPIException(Response.Status.EXPECTATION_FAILED, DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Lists matching custom groups through the suggest-search class registered for
     * cgListSuggestion, loaded by reflection. cgType comes from category and group type: category
     * 1 is a static computer or static user group by group type, 5 is static unique, 2 is dynamic
     * computer, and 10 is all computers or all users. Other categories leave type 0. cgResourceId
     * is a string here, unlike the Long in the scoped variant.
     */
    public static Map getCustomGroupDetailsForAllComputerUser(String searchVal, int publishType) throws DCAPIException {
        HashMap returnMap = new HashMap();
        ArrayList cgArr = new ArrayList();

        try {
            String className = ApiFactoryProvider.getSuggestSearchHandler().getClassNameFromId(CG_SEARCH_CLASSID);
            // Class.newInstance needs an accessible no-arg constructor on the resolved class, and
            // any reflection failure lands in the catch below.
            SuggestQueryIfc suggestQuery = (SuggestQueryIfc) Class.forName(className).newInstance();
            List dataList = suggestQuery.getSuggestData(searchVal, String.valueOf(publishType));
            Properties resourceProps, resObj;
            if (dataList != null) {
                for (int i = 0; i < dataList.size(); i++) {
                    resourceProps = (Properties) dataList.get(i);
                    resObj = new Properties();
                    resObj.put("cgName", resourceProps.get("dataValue")); //No I18N
                    resObj.put("cgResourceId", String.valueOf(resourceProps.get("dataId"))); //No I18N
                    // dataId must be a Long for this lookup, and the two Integer properties must
                    // be present or the comparisons below fail on unboxing.
                    Hashtable groupDetails = CustomGroupingHandler.getResourceProperties((Long) resourceProps.get("dataId"));
                    Integer cgCategory = (Integer) groupDetails.get("GROUP_CATEGORY"); //No I18N
                    Integer groupType = (Integer) groupDetails.get("GROUP_TYPE");
                    String cgCategoryStr = "";
                    Integer cgType = 0;
                    if (cgCategory == 1) {
                        if (groupType == 1) {
                            cgType = STATIC_COMPUTER;
                            cgCategoryStr = "Static Computer Group";  //No I18N
                        } else {
                            cgType = STATIC_USER;
                            cgCategoryStr = "Static User Group"; //No I18N
                        }
                    } else if (cgCategory == 5) { //Static Unique Group will be always a computer group
                        cgType = STATIC_UNIQUE_COMPUTER;
                        cgCategoryStr = "Static Unique Group"; //No I18N
                    } else if (cgCategory == 2) { //Dynamic group will be always a computer group
                        cgType = DYNAMIC_COMPUTER;
                        cgCategoryStr = "Dynamic Computer Group"; //No I18N
                    } else if (cgCategory == 10) {
                        if (groupType == 1) {
                            cgType = ALL_MANAGED_COMPUTER;
                            cgCategoryStr = "All Computers Group";  //No I18N
                        } else {
                            cgType = ALL_MANAGED_USER;
                            cgCategoryStr = "All Users Group"; //No I18N
                        }
                    }
                    resObj.put("cgCategory", cgCategoryStr); //No I18N
                    resObj.put("cgType", String.valueOf(cgType)); //No I18N
                    cgArr.add(resObj);
                }
                returnMap.put("customGroupList", cgArr); //No I18N
            } else {
                returnMap.put("customGroupList", "");
            }
            return returnMap;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while publishPackage :", ex);
            returnMap.put("status", -1); //No I18N
            throw new DCAPIException(Response.Status.EXPECTATION_FAILED, DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Removes one package from a published group's package list and republishes the remaining list
     * through SSPService.modifyPackageToGroup. It then adds an action log entry with the package
     * and group names joined by @@@. Ids may be any objects whose toString parses as a long.
     * Exceptions only set status -1 in the returned map, which is otherwise empty.
     */
    public static Map disassociatePkgFromGroup(Map groupDetails, Long customerId, DCUser dcUser) {
        HashMap returnMap = new HashMap();
        SWPublishPkgHandler handler = new SWPublishPkgHandler();
        SSPService softwareService = new SSPService();
        try {
            Long collectionId = Long.parseLong(groupDetails.get("collectionId").toString());
            Long groupResourceId = Long.parseLong(groupDetails.get("groupResourceId").toString());
            Long packageId = Long.parseLong(groupDetails.get("packageId").toString());
            String packageName = SWPackageUtil.getInstance().getPackageName(packageId);
            ArrayList addedPkgList = handler.getSwAddedPackages(groupResourceId);
            for (int i = 0; i < addedPkgList.size(); i++) {
                HashMap map = (HashMap) addedPkgList.get(i);
                // Each entry's packageId is compared as a Long parsed from its string form.
                if (packageId.equals(Long.valueOf(map.get("packageId").toString()))) {
                    addedPkgList.remove(i);
                }
            }
            Hashtable cgProps = CustomGroupingHandler.getResourceProperties(groupResourceId);
            // GROUP_TYPE becomes the configType of the republish request.
            int publishType = (int) cgProps.get("GROUP_TYPE"); //No I18N
            String groupName = (String) cgProps.get("NAME");
            logger.log(Level.INFO, "########### In DisAssociating Package from Group ( " + groupName + " ) ###################");
            logger.log(Level.INFO, "Modifying the Collection  : " + collectionId + " GroupResourceId " + groupResourceId + "Package Id to remove " + packageId);
            logger.log(Level.INFO, "After Modification Packages Count to be Distributed  : " + addedPkgList);
            Map publishDetails = new HashMap();
            publishDetails.put("groupResourceId", String.valueOf(groupResourceId)); //No I18N
            publishDetails.put("collectionId", String.valueOf(collectionId)); //No I18N
            publishDetails.put("configType", publishType); //No I18N
            publishDetails.put("packageDetails", addedPkgList); //No I18N
            softwareService.modifyPackageToGroup(customerId, publishDetails, dcUser.getUserID(), dcUser.getName(), dcUser.getLoginID());
            logger.log(Level.INFO, "------------- Disassociate Of package completed ---------------");
            //Action Log Viewer entry
            Object remarksArgs = packageName + "@@@" + groupName;
            DCEventLogUtil.getInstance().addEvent(602, dcUser.getName(), null, "dc.sd.swpackage.disassociate_pkg_from_group", remarksArgs, false, customerId);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while disassociatePkgFromGroups :", ex);
            returnMap.put("status", -1); //No I18N
        }
        return returnMap;
    }

    /**
     * Removes one package from several published collections. The collection ids are joined into a
     * comma list to find the associated groups. Unless the caller is DC-SYSTEM-USER, the user must
     * be allowed to modify every one of those groups, or the call fails with UNAUTHORIZED. A group
     * whose only package is this one is deleted from the portal; any other group has the package
     * detached and is republished.
     */
    public static Map disassociatePkgFromMultipleGroups(Map groupDetails, Long customerId, DCUser dcUser) throws DCAPIException {
        HashMap returnMap = new HashMap();
        SSPService sspService = new SSPService();
        SWPublishPkgHandler handler = new SWPublishPkgHandler();
        String deletedGrpNames = "";
        String disassociatedGrpNames = "";
        String collectionIds = "";
        boolean hasPermission = true;
        try {
            // packageId must arrive as a string here, while disassociatePkgFromGroup accepts any
            // value through toString.
            Long packageID = Long.valueOf((String)groupDetails.get("packageId"));
            ArrayList collectionIDList = (ArrayList) groupDetails.get("collectionIds");
            String collectionIDs = "";
            // e.g. ["11", "12"] becomes "11,12"; the elements must be strings or the cast throws.
            for (Object collId : collectionIDList) {
                if (collectionIDs.equals("")) {
                    collectionIDs = (String) collId;
                } else {
                    collectionIDs = collectionIDs + "," + (String) collId;
                }
            }
            String packageName = SWPackageUtil.getInstance().getPackageName(packageID);
            logger.log(Level.INFO, "######## In DisAssociating Package ( " + packageName + " ) from Selected Groups ######");
            Long collectionId;
            Long groupResID;
            String groupName;
            List associatedGrpList = handler.getPkgAssociatedCollnsList(collectionIDs);
            // The name is compared ignoring case, and a match skips the permission check entirely.
            if (!dcUser.getName().equalsIgnoreCase("DC-SYSTEM-USER")) {
                hasPermission = modifyDeleteAccessCheckForMultiPackages(dcUser.getLoginID(), dcUser.getUserID(), associatedGrpList);
            }
            if (!hasPermission) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.ACCESS_DENIED,
                        "The user has no access to disassociate package from published groups.", new String[0]);
            }
            for (int i = 0; i < associatedGrpList.size(); i++) {
                HashMap map = (HashMap) associatedGrpList.get(i);
                collectionId = (Long) map.get("collectionId");
                groupName = (String) map.get("groupName");
                groupResID = (Long) map.get("groupID");
                HashMap disassociteGrpMap = new HashMap();
                disassociteGrpMap.put("collectionId", String.valueOf(collectionId)); //No I18N
                disassociteGrpMap.put("groupResourceId", String.valueOf(groupResID)); //No I18N
                ArrayList addedPkgList = handler.getSwAddedPackages(groupResID);
                if (addedPkgList.size() == 1) {
                    //Only one package added for this group, whole group will be removed from SSP
                    sspService.deletePublishGroup(customerId, disassociteGrpMap, dcUser);
                    if (deletedGrpNames.equals("")) {
                        deletedGrpNames = groupName;
                    } else {
                        deletedGrpNames = deletedGrpNames + "," + groupName;
                    }
                } else {
                    // packageId is added only on this branch; deletePublishGroup receives just the
                    // collection and group ids.
                    disassociteGrpMap.put("packageId", packageID); //No I18N
                    Map disassociateResult = disassociatePkgFromGroup(disassociteGrpMap, customerId, dcUser);
                    // Integer.valueOf(-1).equals avoids unboxing a missing status, and a -1 from
                    // any group makes the overall status -1.
                    if (Integer.valueOf(-1).equals(disassociateResult.get("status"))) {
                        returnMap.put("status", -1); //No I18N
                    }
                    if (disassociatedGrpNames.equals("")) {
                        disassociatedGrpNames = groupName;
                        collectionIds = collectionId.toString();
                    } else {
                        disassociatedGrpNames = disassociatedGrpNames + "," + groupName;
                        collectionIds = collectionIds + "," + collectionId.toString();
                    }
                }
                logger.log(Level.INFO, "Package Id Removed  : " + packageID + ", Modified Collections list : " + collectionIds);
                logger.log(Level.INFO, "Disassociated Group Names  : " + disassociatedGrpNames);
                logger.log(Level.INFO, "Deleted Group Names  : " + deletedGrpNames);
                // Runs once per group but only takes effect the first time, so an earlier -1
                // survives; with no associated groups the map has no status at all.
                returnMap.putIfAbsent("status", 0); //No I18N
            }
            return returnMap;
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            returnMap.put("status", -1); //No I18N
            logger.log(Level.WARNING, "Exception while disassociatePkgFromMultipleGroups :", ex);
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Returns the group type, created and modified times, group name and package count for the
     * group a collection is published to. Category 2 groups also get isTargetComputable. Users not
     * managing all computers are limited to custom groups in their scope through an extra join and
     * IN filter. Every failure, internal ones included, is reported as UAC_UNAUTHORIZED.
     */
    public static Map getCGDetailsUsingCollectionId(Long collectionId) throws DCAPIException {
        HashMap returnMap = new HashMap();
        List<Long> list = new ArrayList<Long>();
        Long loginID = DMUserHandler.getLoginId();
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        boolean isAllManagedComputerUser = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
            query.addJoin(new Join("Collection", "FilterToCollection", new String[]{"COLLECTION_ID"},
                    new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"},
                    new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("FilterToCustomGroupRel", "Resource", new String[]{"GROUP_RESOURCE_ID"},
                    new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(new Column("Collection", "COLLECTION_ID"));
            query.addSelectColumn(new Column("Collection", "CREATION_TIME"));
            query.addSelectColumn(new Column("Collection", "MODIFIED_TIME"));
            query.addSelectColumn(new Column("Collection", "COLLECTION_TYPE"));
            query.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
            query.addSelectColumn(new Column("Resource", "NAME"));
            Criteria criteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId,
                    QueryConstants.EQUAL);

            if (!isAllManagedComputerUser) {
                Join join = new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                query.addJoin(join);
                // The scoped-group subquery runs on its own and its ids feed the IN criteria; with
                // no scoped groups the list is empty.
                DerivedTable derivedTable = SWPublishTRAction.scopedCG(loginID, customerID);
                SelectQuery selectQuery = (SelectQuery) derivedTable.getSubQuery();
                DataObject resultDO1 = SyMUtil.getPersistence().get(selectQuery);
                if (!resultDO1.isEmpty()) {
                    Iterator iterator = resultDO1.getRows("CustomGroup");
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        Long cgID = (Long) row.get("RESOURCE_ID");
                        list.add(cgID);
                    }
                }
                Criteria cri = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), list.toArray(), QueryConstants.IN);
                criteria = criteria.and(cri);
            }

            query.setCriteria(criteria);
            DataObject dObj = SyMUtil.getPersistence().get(query);
            if (dObj.isEmpty()) {
                // An empty result means the collection is unknown or outside the user's scope;
                // both cases are reported as access denied.
                throw new DCAPIException(DCAPIErrorCodes.UAC_UNAUTHORIZED, "Access denied");
            }

            // Only one Collection row and one Resource row are read, so a collection tied to
            // several groups reports one of them.
            Row collnRow = dObj.getRow("Collection");
            int collectionType = (Integer) collnRow.get("COLLECTION_TYPE");
            Long createdTime = (Long) collnRow.get("CREATION_TIME");
            Long modifiedTime = (Long) collnRow.get("MODIFIED_TIME");

            Row resourceRow = dObj.getRow("Resource");
            String resourceName = (String) resourceRow.get("NAME");
            Long groupId = (Long) resourceRow.get("RESOURCE_ID");
            Integer cgCategory = (Integer) DBUtil.getValueFromDB("CustomGroup", "RESOURCE_ID", groupId, "GROUP_CATEGORY");
            // groupType is the collection's COLLECTION_TYPE, not the custom group's own type.
            returnMap.put("groupType", collectionType);
            returnMap.put("createdTime", Utils.getEventTime(createdTime));
            returnMap.put("modifiedTime", Utils.getEventTime(modifiedTime));
            returnMap.put("groupName", resourceName);
            if (cgCategory == 2) {
                List<Long> groupIds = Collections.singletonList(groupId);
                Map isTargetComputableMap = SoMDynamicCustomGroupUtil.checkDynamicCGContainsNonVisibleCriteria(groupIds);
                returnMap.put("isTargetComputable", String.valueOf(isTargetComputableMap.get(groupId)));
            }

            // The package count comes from a separate query on the collection id.
            int pkgCount = new SWPublishPkgHandler().getPublishPkgCount(collectionId);
            returnMap.put("packageCount", pkgCount);
            return returnMap;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while disassociatePkgFromMultipleGroups :", ex);
            returnMap.put("status", -1); //No I18N
            throw new DCAPIException(DCAPIErrorCodes.UAC_UNAUTHORIZED, "Access denied");
        }
    }

    /**
     * Builds the status messages for the settings page from stored parameters, and shows or hides
     * the matching page messages as a side effect. Later checks overwrite statusDotNetMsg, so a
     * download failure replaces an in-progress message. The platform message shows unless its
     * parameter is set to something other than true. The approval message is hidden on MSP or SAS,
     * or when its parameter is set to something other than true.
     */
    public static HashMap sspMessageParams() throws Exception {
        HashMap returnMap = new HashMap();

        //dot net download status messages
        String dotnetDownloadsuccess = SyMUtil.getSyMParameter("dotnet_downloadsuccess"); //No I18N
        boolean checkingNdownloadInProgress = AsynDotNetDownloadTask.isInProgress();
        // Either a running download task or the stored inProgress marker counts as downloading.
        if (checkingNdownloadInProgress || (dotnetDownloadsuccess != null && dotnetDownloadsuccess.equalsIgnoreCase("inProgress"))) { //No I18N
            returnMap.put("statusDotNetMsg", I18N.getMsg("dc.sd.ssp.dotnet_downloading_msg"));
        }
        String downloadurl = SyMUtil.getSyMParameter("nodotnet_downloadurl"); //No I18N
        // This parameter set to true replaces any in-progress message with the unable-to-download
        // message.
        if (downloadurl != null && downloadurl.equalsIgnoreCase("true")) { //No I18N
            returnMap.put("statusDotNetMsg", I18N.getMsg("dc.sd.ssp.dotnet_unable_to_download"));
        }
        if (dotnetDownloadsuccess != null && dotnetDownloadsuccess.equalsIgnoreCase("false")) { //No I18N
            returnMap.put("statusDotNetMsg", I18N.getMsg("dc.sd.ssp.dotnet_unable_to_download"));
        }

        //OS support messages
        String platformSupportMsg = SyMUtil.getSyMParameter("sd_platform_SupportMsg"); //No I18N
        // A missing parameter counts as true, so the platform message is shown by default.
        if (platformSupportMsg == null || platformSupportMsg.equals("true")) { //No I18N
            returnMap.put("sspPlatformSupportMsg", I18N.getMsg("dc.sd.ssp.platform_support_msg"));
            MessageProvider.getInstance().unhideMessage("SWD_SSP_SUPP_OS");
        } else {
            MessageProvider.getInstance().hideMessage("SWD_SSP_SUPP_OS");
        }

        String approvalSupportMsg = SyMUtil.getSyMParameter("sd_sspapproval_SupportMsg"); //No I18N
        if ((approvalSupportMsg != null && !approvalSupportMsg.equals("true")) || CustomerInfoUtil.getInstance().isMSPorSAS()) { //No I18N
            MessageProvider.getInstance().hideMessage("SWD_SSP_APPROVAL");
        } else {
            returnMap.put("sdSSPapprovalSupportMsg", I18N.getMsg("dc.sd.ssp.approval_feeature_support_msg"));
            MessageProvider.getInstance().unhideMessage("SWD_SSP_APPROVAL");
        }
        return returnMap;
    }

    /**
     * Checks whether the selected group already has a published collection for this customer. On a
     * match it returns cgSelected 1 with the group's type, name, category, resource id and
     * collection id; otherwise cgSelected is 0. Failures become EXPECTATION_FAILED.
     */
    public static HashMap customGroupPublishedStaus(Long customerId, Long selectedGrpResId) throws Exception {
        HashMap returnMap = new HashMap();
        Long cgID;
        int isSelected = 0;
        Hashtable cgProps;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("SWPackageCollection")); //No I18N
            Join filterToCollectionRelJoin = new Join("SWPackageCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN); //No I18N
            Join custGroupJoin = new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.LEFT_JOIN); //No I18N
            Join customerJoin = new Join("FilterToCollection", "CollnToCustomerRel",
                    new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN); //No I18N
            Column c1 = new Column("SWPackageCollection", "COLLECTION_ID"); //No I18N
            Column c2 = new Column("FilterToCustomGroupRel", "FILTER_ID"); //No I18N
            Column c3 = new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"); //No I18N
            ArrayList colList = new ArrayList();
            colList.add(c1);
            colList.add(c2);
            colList.add(c3);
            selectQuery.addSelectColumns(colList);
            selectQuery.addJoin(filterToCollectionRelJoin);
            selectQuery.addJoin(custGroupJoin);
            selectQuery.addJoin(customerJoin);
            Criteria customerCriteria = new Criteria(new Column("CollnToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL); //No I18N
            selectQuery.setCriteria(customerCriteria);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            Iterator iterator = dataObject.getRows("FilterToCustomGroupRel"); //No I18N
            while (iterator.hasNext()) {
                Row swPkgRow = (Row) iterator.next();
                cgID = (Long) swPkgRow.get("GROUP_RESOURCE_ID"); //No I18N
                // Calling equals on the selected id copes with rows whose GROUP_RESOURCE_ID is
                // null; the first match ends the loop.
                if (selectedGrpResId.equals(cgID)) {
                    isSelected = 1;
                    // Group properties are read only for the matching group.
                    cgProps = CustomGroupingHandler.getResourceProperties(cgID);
                    returnMap.put("groupType", cgProps.get("GROUP_TYPE")); //No I18N
                    returnMap.put("resourceId", cgID); //No I18N
                    returnMap.put("groupName", cgProps.get("NAME")); //No I18N
                    returnMap.put("collectionId", new SWPublishPkgHandler().getCollectionIdforCG(cgID)); //No I18N
                    returnMap.put("groupCategory", cgProps.get("GROUP_CATEGORY"));
                    logger.log(Level.INFO, "Packages are already published for this Custom Group :" + cgID + ". It needs to be modified");
                    break;
                }
            }
            returnMap.put("cgSelected", isSelected); //No I18N
            return returnMap;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while multipleDisassociatePackage :", ex);
            returnMap.put("cgSelected", -1); //No I18N
            throw new DCAPIException(Response.Status.EXPECTATION_FAILED, DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    private static String getCollectionTypeStr(int collectionType) {
        String platform = "";
        if (collectionType == 1) {
            platform = "Windows";   //No I18N
        } else if (collectionType == 2) {
            platform = "Mac"; //No I18N
        }
        return platform;

    }

    /**
     * Adds an action log entry for a group being published or modified, with the package count
     * and, when SDP integration is on, the number of packages that need approval. With more than
     * one entry, the first is left out of both counts. Arguments are joined with @@@ in the order
     * each message expects. Exceptions are logged and not rethrown.
     */
    public static void addActionLogViewerEntry(ArrayList pkgIdList, String groupName, Long customerId, String userName, Boolean isModify) {
        try {
            //Action Log Viewer entry
            int length = pkgIdList.size();
            int pkgCount = length;
            int approvedCount = 0;
            Boolean isSDPEnabled = SolutionUtil.getInstance().isIntegrationMode();
            String i18nkey = "dc.sd.swpackage.new_group_added_withApprovalCount";
            Object remarksArgs = null;
            if (isSDPEnabled) {
                for (int i = 0; i < length; i++) {
                    // e.g. entries [x, a with approval 1, b with approval 0] give pkgCount 2 and
                    // approvedCount 1, while a single entry is both counted and checked.
                    if (length > 1 && i == 0) {
                        continue;
                    }
                    HashMap packageMap = (HashMap) pkgIdList.get(i);
                    Integer approvalRequired = (Integer) packageMap.get("packageApproval");
                    // packageApproval must be a non-null Integer, and 1 counts as requiring
                    // approval.
                    if (approvalRequired == 1) {
                        approvedCount++;
                    }
                }
                if (length > 1) {  // the first entry is not counted when more than one is given
                    pkgCount = length - 1;
                }
                if (isModify) {
                    i18nkey = "dc.sd.swpackage.new_group_modified_withApprovalCount";
                    remarksArgs = groupName + "@@@" + pkgCount + "@@@" + approvedCount;
                } else {
                    i18nkey = "dc.sd.swpackage.new_group_added_withApprovalCount";
                    remarksArgs = pkgCount + "@@@" + groupName + "@@@" + approvedCount;
                }
                DCEventLogUtil.getInstance().addEvent(602, userName, null, i18nkey, remarksArgs, false, customerId);
            } else {
                if (isModify) {
                    i18nkey = "dc.sd.swpackage.new_group_modified_withCount";
                    remarksArgs = groupName + "@@@" + pkgCount;
                } else {
                    i18nkey = "dc.sd.swpackage.new_group_added_withCount";
                    remarksArgs = pkgCount + "@@@" + groupName;
                }

                DCEventLogUtil.getInstance().addEvent(602, userName, null, i18nkey, remarksArgs, false, customerId);
            }

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while adding Package to Group ", ex);
        }
    }

    /**
     * Decides whether a user may publish to or modify a group. loginId -1 is allowed at once.
     * Otherwise the user needs SWDeploy_Admin and must either manage all computers or have the
     * group in their scoped custom group list. Anyone else is refused.
     */
    public static boolean isUserModifyOrPublishGroup(Long loginId, Long userId, Long groupResourceID) {
        if (loginId == -1L) {
            return true;
        }
        boolean allComputersManagingUser = DCCoreUserHandler.isUserManagingAllComputers(loginId);
        boolean isSWDeployAdmin = DCCoreUserHandler.isUserInRole(loginId, "SWDeploy_Admin");
        if (isSWDeployAdmin && allComputersManagingUser) {
            //All managed computer user and SWDeploy_Admin
            return true;
        } else if (isSWDeployAdmin) {
            //Computer Group Owner and SWDeploy_Admin
            ArrayList cgList = SelfServicePortalUtil.getCustomGroupListForScopedUser("", 1, loginId, userId);
            // The scoped list is fetched with an empty search and publish type 1, then searched
            // for this group's resource id.
            if (cgList.contains(groupResourceID)) {
                return true;
            }
        }
        return false;
    }

    public static boolean modifyDeleteAccessCheckForMultiPackages(Long loginId, Long userId, List associatedGrpList) {
        //for multiple packages modify and delete validating users based on whether he can modify / delete all the target groups of multiple packages
        boolean allComputersManagingUser = DCCoreUserHandler.isUserManagingAllComputers(loginId);
        boolean isSWDeployAdmin = DCCoreUserHandler.isUserInRole(loginId, "SWDeploy_Admin");
        // A scoped SWDeploy_Admin must own every group in the list, and the first missing group is
        // logged and refuses the whole request; an empty list is allowed for any SWDeploy_Admin.
        if (isSWDeployAdmin && allComputersManagingUser) {
            return true;
        } else if (isSWDeployAdmin) {
            ArrayList cgList = SelfServicePortalUtil.getCustomGroupListForScopedUser("", 1, loginId, userId);
            Integer length = associatedGrpList.size();
            for (int i = 0; i < length; i++) {
                HashMap map = (HashMap) associatedGrpList.get(i);
                Long groupResID = (Long) map.get("groupID");
                if (!cgList.contains(groupResID)) {
                    logger.log(Level.WARNING, "Access denied while checking multiple SSP due to Group ID  : " + groupResID);
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Removes from one collection every published package whose config data id is in the list. It
     * calls SSPService.multipleDisassociatePackage once per package, reusing one map whose
     * packageId is overwritten on each pass. It returns success unless any call reports a status
     * other than 0, in which case it returns Failed. Exceptions are logged and rethrown.
     */
    public static String disassociateOlderPkgFromGroup(Long collectionId, ArrayList configDataidsList, DCUser dcUser,Long customerID) throws Exception{
        String statusMsg  = "success";
        try
        {
            SSPService sspService = new SSPService();
            ArrayList sspCollIdList = new ArrayList();
            HashMap sspCollIdMap = new HashMap();
            sspCollIdList.add(collectionId.toString());
            sspCollIdMap.put("collectionIds", sspCollIdList);
            // The config data ids select the SWPublishPkgConfig rows, and each row's
            // PUBLISH_PACKAGE_ID is passed on as the package to remove.
            Criteria criteria = new Criteria(new Column("SWPublishPkgConfig", "CONFIG_DATA_ID"), configDataidsList.toArray(), QueryConstants.IN);
            DataObject publishPkgDO = SyMUtil.getPersistence().get("SWPublishPkgConfig", criteria);
            if (!publishPkgDO.isEmpty()) {
                Iterator itr = publishPkgDO.getRows("SWPublishPkgConfig");
                while (itr.hasNext()) {
                    Row publishPkgRow = (Row)itr.next();
                    Long publishPkgId = (Long)publishPkgRow.get("PUBLISH_PACKAGE_ID");
                    sspCollIdMap.put("packageId", publishPkgId.toString());
                    HashMap returnMap = sspService.multipleDisassociatePackage(sspCollIdMap, customerID, dcUser);
                    if (((Integer)returnMap.get("status")) == 0) {
                        logger.log(Level.INFO, "package is disassociated from SSP:{0}", new Object[] { publishPkgId });
                    }
                    else {
                        logger.log(Level.WARNING, "package is not disassociated from SSP:{0}", new Object[] { publishPkgId });
                        statusMsg = "Failed";
                    }
                }
            }
            return statusMsg;
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Got Exception in disassociateOlderPkgFromGroup", e);
            throw e;
        }
    }

    /**
     * An instance method that returns the stored icon's file system location when a rebranded icon
     * file is set, and the default icon path otherwise. The stored path must resolve to the client
     * images rebranded-ssp-icon.ico; if it does not, a SecurityException is thrown instead of
     * falling back.
     */
    public String getSSPIconPath(Long customerID) throws Exception
    {
        String shortcutIconPath = DEFAULT_SHORTCUT_ICON_PATH;
        Row row = getSSPRebrandSettingsRow(customerID);
        if (row != null)
        {
            Long iconFileId = row.getLong("SHORTCUT_ICON_FILE_ID");
            if (iconFileId != null)
            {
                DataObject fileDO = SyMUtil.getPersistence().get("DCFiles", new Criteria(new Column("DCFiles", "FILE_ID"), iconFileId, QueryConstants.EQUAL));
                Row dcFilesRow = fileDO.getRow("DCFiles");
                String iconPathFromDB = dcFilesRow.getString("FILE_SYSTEM_LOCATION");
                SSPUtil.checkIfPathVulnAndThrowException(iconPathFromDB, false, true, customerID, "rebranded-ssp-icon.ico");
                // A stored path equal to the default, ignoring case, is treated as the default.
                if (iconPathFromDB != null && !iconPathFromDB.equalsIgnoreCase(DEFAULT_SHORTCUT_ICON_PATH))
                {
                    shortcutIconPath = iconPathFromDB;
                }
            }
        }

        return shortcutIconPath;
    }
}
