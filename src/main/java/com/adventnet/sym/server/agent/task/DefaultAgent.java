package com.adventnet.sym.server.agent.task;

import com.adventnet.sym.server.admin.SoMCoreUtil;

import java.net.InetAddress;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent that the server's setup installs on the server's own computer. Its installation is
 * recorded in SoM parameters: the status (DEFAULT_AGENT_INSTALL_STATUS, "uninstalled" once it is
 * removed), the installer's exit and pre-check values, the number of attempts, and the minutes
 * after which the first other agent was installed (VALID_AGENT_INSTALLED_IN_MINS). A value never
 * recorded reads as "--" for the status, -1 for the values and minutes, 0 for the attempts.
 */
public class DefaultAgent {

    private static final Logger LOGGER = Logger.getLogger("AgentInstallerLogger");

    private static DefaultAgent instance = null;

    public static synchronized DefaultAgent getInstance() {
        if (instance == null) {
            instance = new DefaultAgent();
        }
        return instance;
    }

    public String getDefaultAgentInstallStatus() {
        String status = SoMCoreUtil.getSoMParameter("DEFAULT_AGENT_INSTALL_STATUS");
        return status == null ? "--" : status;
    }

    public int getDefAgentInstExitValue() {
        return (int) getNumber("DEFAULT_AGENT_INST_EXIT_VALUE", -1);
    }

    public int getDefAgentInstPreCheckValue() {
        return (int) getNumber("DEFAULT_AGENT_INST_PRECHECK_VALUE", -1);
    }

    public int getDefAgentInstCount() {
        return (int) getNumber("DEFAULT_AGENT_INST_COUNT", 0);
    }

    public long getValidAgentInstDiffTime() {
        return getNumber("VALID_AGENT_INSTALLED_IN_MINS", -1);
    }

    public boolean isDefaultAgentUninstalled() {
        return "uninstalled".equalsIgnoreCase(SoMCoreUtil.getSoMParameter("DEFAULT_AGENT_INSTALL_STATUS"));
    }

    /** Whether the computer (its FULL_NAME) is the server's own computer, the name compared without its domain part. */
    public boolean isItDefaultAgent(Properties computerProps) {
        Object fullName = computerProps.get("FULL_NAME");
        if (fullName == null) {
            return false;
        }
        try {
            String serverName = shortName(InetAddress.getLocalHost().getHostName());
            return serverName.equals(shortName(fullName.toString()));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "The server's computer name cannot be read", ex);
            return false;
        }
    }

    private static String shortName(String name) {
        int dot = name.indexOf('.');
        return (dot > 0 ? name.substring(0, dot) : name).toLowerCase(Locale.ROOT);
    }

    private static long getNumber(String paramName, long whenMissing) {
        String value = SoMCoreUtil.getSoMParameter(paramName);
        try {
            return value == null ? whenMissing : Long.parseLong(value.trim());
        } catch (NumberFormatException ex) {
            LOGGER.log(Level.WARNING, "SoM parameter {0} is not a number: {1}", new Object[]{paramName, value});
            return whenMissing;
        }
    }
}
