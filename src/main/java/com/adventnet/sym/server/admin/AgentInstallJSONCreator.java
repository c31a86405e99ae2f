package com.adventnet.sym.server.admin;

import com.adventnet.sym.server.agent.AgentConstants;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.galderel.server.authentication.DCAPIKeyImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Makes a remote office's agent install settings as JSON (where the server hands agents their settings as a
 * file beside the one shared installer, AGENTGENCONFIG.USE_JSON_GENERATION) instead of an MST per office: the
 * office agent's settings (the server's, the office's, the general ones, and the office's distribution server
 * key VALUE1/VALUE2) are written to client data/<customer>/agent/<office>/<office>_Agent.json, and the local
 * network agent's to client data/<customer>/agent/Agent.json, the files that DCPremiseBranchAgentHandler hands
 * out for the JSON way. Written on the calling thread.
 */
public class AgentInstallJSONCreator extends AgentInstallPropCreator {

    public AgentInstallJSONCreator(String branchID, DCServerSpec dcServerSpec, Long regenerationTime, boolean isModifyDSMsts) {
        super(branchID, dcServerSpec, regenerationTime, isModifyDSMsts);
    }

    @Override
    public Properties generateAgentInstallProps(Properties paramProps, Properties serverProps, Properties roProps) throws SyMException {
        Long customerID = Long.valueOf(paramProps.getProperty("CUSTOMER_ID"));
        Long officeID = (Long) paramProps.get("BRANCH_OFFICE_ID");
        Properties agentProps = getWANAgentProperties(paramProps);
        agentProps.putAll(serverProps);
        agentProps.putAll(roProps);
        agentProps.putAll(DCApiFactoryProvider.getDCUtilAccessAPI().getGeneralAgentROPropsMst());
        addAuthProperties(agentProps, officeID, customerID);
        String jsonPath = agentDir(customerID) + File.separator + officeID + File.separator + officeID + "_" + AgentConstants.AGENTJSON;
        propGenerateStatus = writeJSON(agentProps, jsonPath);
        return agentProps;
    }

    /** Writes the local network agent's settings for the customer (CUSTOMER_ID a Long); IS_LAN_PROP_GENERATED and LAN_PROPERTIES. */
    public static Map generateLANAgentProperties(Properties serverProps, Properties roProps, Properties paramProps) throws Exception {
        Long customerID = (Long) paramProps.get("CUSTOMER_ID");
        Properties lanProps = getLANAgentProperties(paramProps);
        lanProps.putAll(serverProps);
        lanProps.putAll(roProps);
        addAuthProperties(lanProps, (Long) paramProps.get("BRANCH_OFFICE_ID"), customerID);
        lanProps.putAll(DCApiFactoryProvider.getDCUtilAccessAPI().getGeneralAgentROPropsMst());
        lanProps.setProperty("INSTALLTIME", DCApiFactoryProvider.getDCUtilAccessAPI().getServerHashTimeValue());
        Map lanResultMap = new HashMap();
        lanResultMap.put("IS_LAN_PROP_GENERATED", writeJSON(lanProps, agentDir(customerID) + File.separator + AgentConstants.AGENTJSON));
        lanResultMap.put("LAN_PROPERTIES", lanProps);
        return lanResultMap;
    }

    private static String agentDir(Long customerID) {
        return DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerID + File.separator + "agent";
    }

    private static void addAuthProperties(Properties props, Long officeID, Long customerID) {
        Properties authProps = new DCAPIKeyImpl().getDSAuthProperties(officeID, customerID);
        if (authProps != null && authProps.getProperty("VALUE1") != null && authProps.getProperty("VALUE2") != null) {
            props.setProperty("VALUE1", authProps.getProperty("VALUE1"));
            props.setProperty("VALUE2", authProps.getProperty("VALUE2"));
        }
    }

    private static boolean writeJSON(Properties props, String path) {
        try {
            JSONObject json = new JSONObject();
            for (String name : props.stringPropertyNames()) {
                json.put(name, props.getProperty(name));
            }
            ApiFactory.getFileAccessAPI().createDirectory(new File(path).getParent());
            ApiFactory.getFileAccessAPI().writeFile(path, json.toString().getBytes(StandardCharsets.UTF_8));
            mstCreationLogger.log(Level.INFO, "Agent settings written to {0}", path);
            return true;
        } catch (Exception ex) {
            mstCreationLogger.log(Level.SEVERE, "Unable to write the agent settings " + path, ex);
            return false;
        }
    }
}
