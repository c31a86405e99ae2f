package com.adventnet.sym.server.mesolutions.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The product's help desk and asset integrations. getInstance gives the implementation the product
 * names (DC_SOLUTION_UTIL_CLASS_NAME, made by DCApiFactoryProvider), which extends this class; this
 * class keeps what every implementation shares: the integration parameters (IntegrationParams,
 * e.g. SDP_INV_INTEGRATION = true), each application's server (ApplnServerSettings: APPNAME,
 * SERVER, PORT, PROTOCOL, AUTHENDICATION_KEY, IS_ENABLED) and the integration modes read from them.
 */
public abstract class SolutionUtil implements SolutionUtilAPI {

    private static Logger logger = Logger.getLogger("SDPIntegrationLog");

    public static final String HELPDESK = "HelpDesk";
    public static final String HELPDESK_OD = "HelpDeskOD";
    public static final String ASSET_EXPLORER = "AssetExplorer";

    public static SolutionUtil getInstance() {
        return (SolutionUtil) DCApiFactoryProvider.getSolutionUtilAPI();
    }

    /** Drops the implementation, so the next getInstance makes it again from the stored settings. */
    public static synchronized void reInitializeObject() {
        DCApiFactoryProvider.solutionUtilAPI = null;
    }

    // ---- IntegrationParams ----

    @Override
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
    @Override
    public boolean getIntegrationParams(String paramName) {
        return Boolean.parseBoolean(getIntegrationParamsValue(paramName));
    }

    @Override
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

    /** Switches the integration feature (an IntegrationParams flag) on or off. */
    @Override
    public void setIntegrationMode(Boolean enabled, String featureName) {
        updateIntegrationParameter(featureName, String.valueOf(Boolean.TRUE.equals(enabled)));
    }

    /** Switches the help desk integration itself (its ApplnServerSettings IS_ENABLED) on or off. */
    @Override
    public void setIntegrationMode(boolean enabled) {
        try {
            Properties props = getServerSettings(HELPDESK);
            props.put("IS_ENABLED", enabled);
            addOrUpdateServerSettings(HELPDESK, props);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while switching the help desk integration", ex);
        }
    }

    // ---- ApplnServerSettings ----

    @Override
    public DataObject getServerSettingsDO(String appName) throws Exception {
        return SyMUtil.getPersistence().get("ApplnServerSettings",
                new Criteria(Column.getColumn("ApplnServerSettings", "APPNAME"), appName, 0));
    }

    /** The application's server settings, by column name; empty when it has none. */
    @Override
    public Properties getServerSettings(String appName) {
        Properties props = new Properties();
        try {
            Row row = getServerSettingsDO(appName).getRow("ApplnServerSettings");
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

    private boolean isEnabled(String appName) {
        Object enabled = getServerSettings(appName).get("IS_ENABLED");
        return enabled != null && Boolean.parseBoolean(String.valueOf(enabled));
    }

    /** The base URL with the protocol of the help desk settings put in front when it has none. */
    @Override
    public String getsdpProtocol(String baseURL) {
        if (baseURL == null || baseURL.startsWith("http://") || baseURL.startsWith("https://")) {
            return baseURL;
        }
        Object protocol = getServerSettings(isSDPODIntegrationMode() ? HELPDESK_OD : HELPDESK).get("PROTOCOL");
        return (protocol == null ? "https" : String.valueOf(protocol)) + "://" + baseURL;
    }

    // ---- modes ----

    /** A help desk integration (on premises or on demand) is enabled. */
    @Override
    public boolean isIntegrationMode() {
        return isEnabled(HELPDESK) || isEnabled(HELPDESK_OD);
    }

    @Override
    public boolean getSDPIntegrationMode() {
        return isEnabled(HELPDESK);
    }

    @Override
    public boolean isSDPODIntegrationMode() {
        return isEnabled(HELPDESK_OD);
    }

    @Override
    public boolean isAEIntegrationMode() {
        return isEnabled(ASSET_EXPLORER);
    }

    @Override
    public boolean isBundledIntegration() {
        return getIntegrationParams("SDP_BUNDLED");
    }

    /** A feature of the integration is on while an integration is enabled and its flag is set. */
    protected boolean feature(String featureName) {
        return (isIntegrationMode() || isAEIntegrationMode()) && getIntegrationParams(featureName);
    }

    @Override
    public boolean isInvIntegrationMode() {
        return feature("SDP_INV_INTEGRATION");
    }

    @Override
    public boolean isMDMInvIntegrationMode() {
        return feature("SDP_MDM_INV_INTEGRATION");
    }
}
