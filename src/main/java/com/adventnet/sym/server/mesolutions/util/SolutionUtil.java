package com.adventnet.sym.server.mesolutions.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The product's integrations with help desk and asset applications. Each application's server is a
 * row of ApplnServerSettings (APPNAME, SERVER, PORT, PROTOCOL, AUTHENDICATION_KEY, IS_ENABLED); the
 * features of an integration are switched by IntegrationParams (PARAM_NAME, PARAM_VALUE), for
 * example SDP_INV_INTEGRATION = true.
 */
public class SolutionUtil {

    private static Logger logger = Logger.getLogger("SDPIntegrationLog");

    public static final String HELPDESK = "HelpDesk";
    public static final String HELPDESK_OD = "HelpDeskOD";
    public static final String ASSET_EXPLORER = "AssetExplorer";

    private static SolutionUtil solutionUtil = null;

    protected SolutionUtil() {
    }

    public static synchronized SolutionUtil getInstance() {
        if (solutionUtil == null) {
            solutionUtil = new SolutionUtil();
        }
        return solutionUtil;
    }

    /** Drops the instance, so the next getInstance starts from the stored settings. */
    public static synchronized void reInitializeObject() {
        solutionUtil = null;
    }

    // ---- IntegrationParams ----

    public String getIntegrationParamsValue(String paramName) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("IntegrationParams",
                    new Criteria(Column.getColumn("IntegrationParams", "PARAM_NAME"), paramName, 0));
            if (!dataObject.isEmpty()) {
                return (String) dataObject.getFirstValue("IntegrationParams", "PARAM_VALUE");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading integration parameter " + paramName, ex);
        }
        return null;
    }

    /** True when the parameter is set to "true". */
    public boolean getIntegrationParams(String paramName) {
        return Boolean.parseBoolean(getIntegrationParamsValue(paramName));
    }

    public void updateIntegrationParameter(String paramName, String paramValue) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.get("IntegrationParams",
                    new Criteria(Column.getColumn("IntegrationParams", "PARAM_NAME"), paramName, 0));
            Row row = dataObject.getRow("IntegrationParams");
            if (row == null) {
                row = new Row("IntegrationParams");
                row.set("PARAM_NAME", paramName);
                row.set("PARAM_VALUE", paramValue);
                dataObject.addRow(row);
                persistence.add(dataObject);
            } else {
                row.set("PARAM_VALUE", paramValue);
                dataObject.updateRow(row);
                persistence.update(dataObject);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating integration parameter " + paramName, ex);
        }
    }

    public void deleteIntegrationParameter(String paramName) {
        try {
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("IntegrationParams", "PARAM_NAME"), paramName, 0));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while deleting integration parameter " + paramName, ex);
        }
    }

    /** Switches the integration feature (an IntegrationParams flag) on or off. */
    public void setIntegrationMode(boolean enabled, String featureName) {
        updateIntegrationParameter(featureName, String.valueOf(enabled));
    }

    /** Switches the help desk integration itself (its ApplnServerSettings IS_ENABLED) on or off. */
    public void setIntegrationMode(boolean enabled) {
        Properties props = getServerSettings(HELPDESK);
        props.put("IS_ENABLED", enabled);
        addOrUpdateServerSettings(HELPDESK, props);
    }

    // ---- ApplnServerSettings ----

    public DataObject getServerSettingsDO(String appName) {
        try {
            return SyMUtil.getPersistence().get("ApplnServerSettings",
                    new Criteria(Column.getColumn("ApplnServerSettings", "APPNAME"), appName, 0));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the settings of " + appName, ex);
        }
        return null;
    }

    /** The application's server settings, by column name; empty when it has none. */
    public Properties getServerSettings(String appName) {
        Properties props = new Properties();
        try {
            DataObject dataObject = getServerSettingsDO(appName);
            Row row = dataObject == null ? null : dataObject.getRow("ApplnServerSettings");
            if (row != null) {
                for (Object column : row.getColumns()) {
                    Object value = row.get((String) column);
                    if (value != null) {
                        props.put(column, value);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the settings of " + appName, ex);
        }
        return props;
    }

    /** The row with each given setting set (APPNAME kept); the row is not stored. */
    public Row constructServerSettingsRow(Row row, String appName, Properties serverProps) {
        Row settingsRow = row != null ? row : new Row("ApplnServerSettings");
        settingsRow.set("APPNAME", appName);
        for (Object key : serverProps.keySet()) {
            String column = String.valueOf(key);
            if (!"APPNAME".equals(column) && !"APPLNSERVERSETTINGS_ID".equals(column)) {
                settingsRow.set(column, serverProps.get(key));
            }
        }
        return settingsRow;
    }

    /** Stores the application's settings: its row is created (with CREATED_TIME) or updated. */
    public void addOrUpdateServerSettings(String appName, Properties serverProps) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = getServerSettingsDO(appName);
            Row row = dataObject.getRow("ApplnServerSettings");
            if (row == null) {
                row = constructServerSettingsRow(null, appName, serverProps);
                row.set("CREATED_TIME", System.currentTimeMillis());
                dataObject.addRow(row);
                persistence.add(dataObject);
            } else {
                dataObject.updateRow(constructServerSettingsRow(row, appName, serverProps));
                persistence.update(dataObject);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while storing the settings of " + appName, ex);
        }
    }

    private boolean isEnabled(String appName) {
        Object enabled = getServerSettings(appName).get("IS_ENABLED");
        return enabled != null && Boolean.parseBoolean(String.valueOf(enabled));
    }

    /** The id (APPLNSERVERSETTINGS_ID) of the application's settings; null when it has none, or, with onlyEnabled, when it is off. */
    public Long getIntegratedApplicationId(String appName, Boolean onlyEnabled) {
        Properties props = getServerSettings(appName);
        if (props.isEmpty() || (Boolean.TRUE.equals(onlyEnabled) && !isEnabled(appName))) {
            return null;
        }
        return (Long) props.get("APPLNSERVERSETTINGS_ID");
    }

    public Long getIntegratedApplicationId(String appName) {
        return getIntegratedApplicationId(appName, Boolean.FALSE);
    }

    /** An authentication key is stored for the enabled help desk (on premises or on demand). */
    public boolean isAuthuKeyAvailable() {
        for (String appName : new String[]{HELPDESK, HELPDESK_OD}) {
            Object key = getServerSettings(appName).get("AUTHENDICATION_KEY");
            if (isEnabled(appName) && key != null && !String.valueOf(key).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** The base URL with the protocol of the help desk settings put in front when it has none. */
    public String getsdpProtocol(String baseURL) {
        if (baseURL == null || baseURL.startsWith("http://") || baseURL.startsWith("https://")) {
            return baseURL;
        }
        Object protocol = getServerSettings(isSDPODIntegrationMode() ? HELPDESK_OD : HELPDESK).get("PROTOCOL");
        return (protocol == null ? "https" : String.valueOf(protocol)) + "://" + baseURL;
    }

    // ---- modes ----

    /** The on-premises help desk integration is enabled. */
    public boolean isIntegrationMode() {
        return isEnabled(HELPDESK) || isEnabled(HELPDESK_OD);
    }

    public boolean getSDPIntegrationMode() {
        return isEnabled(HELPDESK);
    }

    public boolean isSDPOnPremIntegratioMode() {
        return isEnabled(HELPDESK);
    }

    public boolean isSDPODIntegrationMode() {
        return isEnabled(HELPDESK_OD);
    }

    public boolean isAEIntegrationMode() {
        return isEnabled(ASSET_EXPLORER);
    }

    /** Integrated with one product only (asset or help desk), not with a bundle (SDP_BUNDLED). */
    public boolean isPointProductIntegration() {
        return (isIntegrationMode() || isAEIntegrationMode()) && !isBundledIntegration();
    }

    public boolean isBundledIntegration() {
        return getIntegrationParams("SDP_BUNDLED");
    }

    private boolean feature(String featureName) {
        return (isIntegrationMode() || isAEIntegrationMode()) && getIntegrationParams(featureName);
    }

    public boolean isInvIntegrationMode() {
        return feature("SDP_INV_INTEGRATION");
    }

    public boolean isMDMInvIntegrationMode() {
        return feature("SDP_MDM_INV_INTEGRATION");
    }

    public boolean isSWDIntegrationMode() {
        return feature("SDP_SWD_INTEGRATION");
    }

    public boolean isHTRIntegrationMode() {
        return feature("SDP_HTR_INTEGRATION");
    }

    public boolean isInvHTRIntegrationMode() {
        return feature("SDP_INVHTR_INTEGRATION");
    }

    public boolean isProhibitIntegrationMode() {
        return feature("SDP_PROHIBIT_INTEGRATION");
    }

    public boolean isRDSIntegrationMode() {
        return feature("SDP_RDS_INTEGRATION");
    }

    public boolean isAssetDelIntegrationMode() {
        return feature("SDP_ASSET_DEL_INTEGRATION");
    }

    public boolean isMDMAssetDelIntegrationMode() {
        return feature("SDP_MDM_ASSET_DEL_INTEGRATION");
    }

    public boolean isMDMAssetDisposeIntegrationMode() {
        return feature("SDP_MDM_ASSET_DISPOSE_INTEGRATION");
    }

    public boolean isDisableSWNotifyScan() {
        return getIntegrationParams("DISABLE_SWNOTIFY_SCAN");
    }

    public boolean isSDPOnPremAssetEnabled() {
        return isSDPOnPremIntegratioMode() && isInvIntegrationMode();
    }

    /** Tickets from the agent tray go to a help desk other than ours when that help desk's ticket feature is on. */
    public boolean isHTREnabledForOtherIntegrations(Long customerID) {
        return isHTRIntegrationMode();
    }

    public boolean isTemplateConfigMode() {
        return getIntegrationParams("SDP_SSP_TEMPLATE_MANDATED");
    }

    public String getTemplateConfig() {
        return getIntegrationParamsValue("SDP_SSP_TEMPLATE");
    }

    public boolean removeSDPLinkEnabled() {
        return getIntegrationParams("REMOVE_SDP_LINK");
    }

    public void setRemoveSDPLink(boolean remove) {
        updateIntegrationParameter("REMOVE_SDP_LINK", String.valueOf(remove));
    }

    // ---- stored values of the integration ----

    public String getSDPBuildNumber() {
        return getIntegrationParamsValue("SDP_BUILD_NUMBER");
    }

    public String getPostOwner() {
        return getIntegrationParamsValue("SDP_POST_OWNER");
    }

    public String getMDMPostOwner() {
        return getIntegrationParamsValue("SDP_MDM_POST_OWNER");
    }

    public String getAssetDelValue() {
        return getIntegrationParamsValue("SDP_ASSET_DEL_VALUE");
    }

    public String getAssetStateId() {
        return getIntegrationParamsValue("SDP_ASSETSTATEID_VALUE");
    }

    public String getMDMAssetDelValue() {
        return getIntegrationParamsValue("SDP_MDM_ASSET_DEL_VALUE");
    }

    public String getMDMAssetDisposeValue() {
        return getIntegrationParamsValue("SDP_MDM_ASSET_DISPOSE_VALUE");
    }

    public String getLastSWTypeUpdateTime() {
        return getIntegrationParamsValue("SDPOD_SWTYPE_UPDATE_TIME");
    }

    /** Records, once, when the integration named was first set up (for usage tracking). */
    public void updateIntegrationFirstCreatedTime(String meTrackKey) {
        if (getIntegrationParamsValue(meTrackKey) == null) {
            updateIntegrationParameter(meTrackKey, String.valueOf(System.currentTimeMillis()));
        }
    }

    /** The new user activation flow needs a help desk build of 14000 or later. */
    public boolean isUserActivationFlowCompatible() {
        try {
            String build = getSDPBuildNumber();
            return build != null && Integer.parseInt(build.trim()) >= 14000;
        } catch (NumberFormatException ex) {
            return false;
        }
    }
}
