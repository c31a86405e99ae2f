package com.adventnet.sym.server.agent;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.msi.MSTLogHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Agent-wide settings of a customer: the component flags that the agents read from
 * client-data/&lt;customer&gt;/agent/AgentComponentSettings.json ("1" download/resume, "2" driver,
 * "3" secure communication, "4" distribution server regeneration, "5" mac resume download; "1"
 * enabled), the agent versions, and the regeneration of the agent settings that the agents fetch.
 * The installer packages (MSI/MST) themselves are Windows artefacts built by the agent setup; this
 * server regenerates the settings that go with them.
 */
public class AgentUtil {

    private static final Logger LOGGER = Logger.getLogger("MSTCreationLogger");
    public static final String COMPONENT_SETTINGS_FILE = "AgentComponentSettings.json";

    /** Version of the Windows agent bundled with this server (product.conf "agentversion"). */
    public static String getAgentVersion() {
        return SyMUtil.getProductProperty("agentversion");
    }

    /** Version of the distribution server (master agent) bundled with this server. */
    public static String getMasterAgentVersion() {
        return SyMUtil.getProductProperty("distributionserversion");
    }

    /** Sets one component flag for the current customer. */
    public void updateComponentSettings(String componentID, String componentFlag) {
        updateComponentSettings(componentID, componentFlag, false);
    }

    /** Sets one component flag for the current customer, or for every customer when allCustomers. */
    public void updateComponentSettings(String componentID, String componentFlag, boolean allCustomers) {
        Long[] customerIDs = allCustomers ? CustomerInfoUtil.getInstance().getCustomers()
                : new Long[]{CustomerInfoUtil.getInstance().getCustomerId()};
        for (Long customerID : customerIDs) {
            Properties component = new Properties();
            component.put("componentID", componentID);
            component.put("componentFlag", componentFlag);
            updateComponentSettings(customerID, java.util.Collections.singletonList(component));
        }
    }

    /** Writes the given components (keys componentID, componentFlag) into the customer's file and publishes it. */
    public void updateComponentSettings(Long customerID, List<Properties> components) {
        try {
            JSONObject settings = readComponentSettings(customerID);
            for (Properties component : components) {
                settings.put(component.getProperty("componentID"), component.getProperty("componentFlag"));
            }
            writeComponentSettings(customerID, settings);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot update agent component settings of customer " + customerID, ex);
        }
    }

    /**
     * Adds the component with the flag to each customer that does not have it yet, once: the SyM
     * parameter flagName records that it was done.
     */
    public void checkAndEnableResumeDownload(String componentID, String componentFlag, String flagName) {
        if ("true".equalsIgnoreCase(SyMUtil.getSyMParameter(flagName))) {
            return;
        }
        for (Long customerID : CustomerInfoUtil.getInstance().getCustomers()) {
            try {
                JSONObject settings = readComponentSettings(customerID);
                if (!settings.containsKey(componentID)) {
                    settings.put(componentID, componentFlag);
                    writeComponentSettings(customerID, settings);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Cannot add agent component " + componentID + " for customer " + customerID, ex);
                return;
            }
        }
        SyMUtil.updateSyMParameter(flagName, "true");
    }

    /** Marks the distribution servers of the given branch offices for regeneration (component value: their ids, comma separated). */
    public void updateDSRegenerationComponent(String componentID, String customerID, List<String> remoteOfficeIDs) {
        Properties component = new Properties();
        component.put("componentID", componentID);
        component.put("componentFlag", String.join(",", remoteOfficeIDs));
        updateComponentSettings(Long.valueOf(customerID), java.util.Collections.singletonList(component));
    }

    /** The agent installation retry settings (table RetryAgentConfig). */
    public DataObject getRetryAgentConfigDO() throws Exception {
        return SyMUtil.getPersistence().get("RetryAgentConfig", (Criteria) null);
    }

    /** Stamps the tray icon settings with the time now (seconds) so that the agents fetch them again. */
    public void addTrayLastModifiedTime() {
        try {
            DCMetaDataUtil.getInstance().addOrUpdateMetaDataParam("TrayLastModifiedTime", String.valueOf(System.currentTimeMillis() / 1000));
        } catch (SyMException ex) {
            LOGGER.log(Level.WARNING, "Cannot update the tray last modified time", ex);
        }
    }

    /**
     * True when the customer id that the agent sent matches the customer the data is queued for;
     * an agent that sent none passes. A mismatch is logged against the resource and refused.
     */
    public boolean validateCustomerID(Logger logger, String customerIDFromAgent, String resourceID, Long customerIDFromParam) {
        if (customerIDFromAgent == null || customerIDFromParam == null) {
            return true;
        }
        if (customerIDFromParam.toString().equals(customerIDFromAgent.trim())) {
            return true;
        }
        logger.log(Level.WARNING, "Customer id {0} sent by the agent of resource {1} does not match customer {2}; data dropped",
                new Object[]{customerIDFromAgent, resourceID, customerIDFromParam});
        return false;
    }

    /** Regenerates the LAN agent settings of the default customer after a communication setting changed. */
    public void ModifyLanAgent() throws SyMException {
        regenerateAgents(false, CustomerInfoUtil.getInstance().getDefaultCustomer());
    }

    public void regenerateAgents(Long customerID) throws SyMException {
        regenerateAgents(false, customerID);
    }

    /**
     * Regenerates the settings the customer's agents (and, with isModifyDSAgentMSIs, its
     * distribution servers) install with, and stamps them so that agents fetch them again.
     */
    public void regenerateAgents(boolean isModifyDSAgentMSIs, Long customerID) throws SyMException {
        LOGGER.log(Level.INFO, "Regenerating agents of customer {0} (distribution servers too: {1}), source: {2}",
                new Object[]{customerID, isModifyDSAgentMSIs, MSTLogHandler.getInstance().getSource()});
        DCMetaDataUtil.getInstance().generateAgentSettingsXML(customerID);
    }

    /**
     * Writes the agent properties as the transform (MST) for the given installer at mstPath, one
     * NAME=VALUE line a property; true when written.
     */
    public boolean getAgentPropertiesAndGenerateMST(Properties agentProps, String msiPath, String mstPath) {
        try {
            StringBuilder mst = new StringBuilder("# transform of ").append(msiPath).append('\n');
            for (String name : new java.util.TreeSet<>(agentProps.stringPropertyNames())) {
                mst.append(name).append('=').append(agentProps.getProperty(name)).append('\n');
            }
            String parent = ApiFactory.getFileAccessAPI().getParent(mstPath);
            if (parent != null && !ApiFactory.getFileAccessAPI().isFileExists(parent)) {
                ApiFactory.getFileAccessAPI().createDirectory(parent);
            }
            ApiFactory.getFileAccessAPI().writeFile(mstPath, mst.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot write the agent transform " + mstPath, ex);
            return false;
        }
    }

    private String componentSettingsFile(Long customerID) {
        return DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerID + File.separator + "agent"
                + File.separator + COMPONENT_SETTINGS_FILE;
    }

    private JSONObject readComponentSettings(Long customerID) throws Exception {
        String fileName = componentSettingsFile(customerID);
        if (!ApiFactory.getFileAccessAPI().isFileExists(fileName)) {
            return new JSONObject();
        }
        byte[] content = ApiFactory.getFileAccessAPI().readFileContentAsArray(fileName);
        return content == null ? new JSONObject() : (JSONObject) new JSONParser().parse(new String(content, StandardCharsets.UTF_8));
    }

    private void writeComponentSettings(Long customerID, JSONObject settings) throws Exception {
        String fileName = componentSettingsFile(customerID);
        String folder = ApiFactory.getFileAccessAPI().getParent(fileName);
        if (!ApiFactory.getFileAccessAPI().isFileExists(folder)) {
            ApiFactory.getFileAccessAPI().createDirectory(folder);
        }
        ApiFactory.getFileAccessAPI().writeFile(fileName, settings.toJSONString().getBytes(StandardCharsets.UTF_8));
        DCMetaDataUtil.getInstance().addOrUpdateMetaData("AgentComponentSettings", customerID, (String) null);
    }
}
