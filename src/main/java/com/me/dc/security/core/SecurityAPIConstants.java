/*
 * Defines the exact key strings used for NAT settings and server details data: an update-safety
 * flag, server ports, host names and addresses, OS name, per-platform agent versions and machine
 * counts. Code that matches these keys depends on their exact spelling and casing.
 */
package com.me.dc.security.core;

public class SecurityAPIConstants
    {
	public static final String NAT_SETTINGS = "natSettings";
	public static final String IS_UPDATE_SAFE = "isUpdateSafe";
    public static final String SERVER_HTTP_PORT = "serverHTTPPort";
    public static final String SERVER_HTTPS_PORT = "serverHTTPSPort";
    public static final String SERVER_FQDN = "serverFQDN";
    public static final String SERVER_MACHINE_NAME = "serverMachineName";
    public static final String SERVER_IP_ADDRESS = "serverIPAddress";
	public static final String SERVER_SECONDARY_IP_ADDRESS = "serverSecondaryIPAddress";
    public static final String SERVER_OS_NAME = "serverOSName";
    public static final String AGENT_VERSIONS = "agentVersions";
    public static final String MAC_AGENT_VERSION = "macAgentVersion";
    public static final String LINUX_AGENT_VERSION = "linuxAgentVersion";
    public static final String WINDOWS_AGENT_VERSION = "windowsAgentVersion";
    /**
     * These two keys start with a capital letter, unlike the camelCase keys above.
     */
    public static final String NUMBER_OF_WORKSTATION_MACHINES = "NumberOfWorkstationMachines";
    public static final String NUMBER_OF_SERVERS_MACHINES = "NumberOfServerMachines";
    /**
     * This key is hyphenated rather than camelCase.
     */
    public static final String SECURITY_COMPUTER_COUNT = "security-computer-count";
    }
