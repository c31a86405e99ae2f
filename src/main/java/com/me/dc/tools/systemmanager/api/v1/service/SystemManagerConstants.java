/*
 * Holds the string keys shared by the system-manager code. They name the entries in the maps and
 * properties the service builds and returns, and the keys it reads from web-server settings and
 * connection details. The nested Tools class holds the tool identifiers. The service reads or
 * writes several of these, such as the gateway port keys, USE_SSL_CONN, WS_PORT and WSS_PORT.
 */
package com.me.dc.tools.systemmanager.api.v1.service;

public class SystemManagerConstants {
    public static final String START_TIME="startTime";
    /**
     * Keys for the gateway port numbers, stored as decimal text both in the settings map and in
     * the port properties the service builds.
     */
    public static final String GW_SECURE_PORT="gwSecurePort";
    public static final String GW_NON_SECURE_PORT="gwNonSecurePort";
    /**
     * Status keys hold the readable status text, while the matching _CODE keys hold the numeric
     * status written as text.
     */
    public static final String GW_SECURE_PORT_STATUS="gwSecurePortStatus";
    public static final String GW_SECURE_PORT_CODE="gwSecurePortCode";
    public static final String GW_NON_SECURE_PORT_STATUS="gwNonSecurePortStatus";
    public static final String GW_NON_SECURE_PORT_CODE="gwNonSecurePortCode";
    /**
     * Key looked up in the connection-details map, whose Integer value decides SSL use;
     * USE_SSL_RESP is instead the key under which the decided Boolean is returned.
     */
    public static final String USE_SSL_CONN="USE_SSL";
    /**
     * Property names read from the web-server settings for the non-secure and secure gateway port
     * numbers.
     */
    public static final String WS_PORT="ws.port";
    public static final String WSS_PORT="wss.port";
    public static final String CLIENT_ID="clientId";
    public static final String WEBCLIENT_MEMBER_ID="webClientMemberId";
    public static final String WEBCLIENT_PORT="webClientPort";
    /**
     * Response keys for the ports, statuses and status codes that getPortDetails picks for the
     * caller's connection mode.
     */
    public static final String GW_PORT_STATUS="gatewayPortStatus";
    public static final String WC_PORT_STATUS="webClientPortStatus";
    public static final String GW_STATUS_CODE="gwStatusCode";
    public static final String WC_STATUS_CODE="wcStatusCode";
    public static final String NS_RESPONSE="nsResponse";
    public static final String IS_FIRST_INIT="isFirstInit";
    public static final String IS_POWERSHELL="isPowerShell";
    public static final String COMPUTER_NAME="computerName";
    public static final String CUSTOMER_ID = "customerId";
    /**
     * RESOURCE_ID and RESOURCEID differ in value: the first maps to "resourceID" and the second to
     * "RESOURCE_ID". Choose by the exact key a consumer expects.
     */
    public static final String RESOURCE_ID="resourceID";
    public static final String RESOURCEID="RESOURCE_ID";
    public static final String EV_INITIATOR="eventViewerInitiator";
    public static final String JOINED_USERNAME = "joinedUserName";
    public static final String IS_USER_LOGGED_IN = "isUserLoggedIn";
    public static final String DOMAIN_NAME = "domainName";
    public static final String PASSWORD="password";
    public static final String SESSION_ID="sessionId";
    public static final String NATIVE_MEMBER_ID="nativeMemberId";
    public static final String GATEWAY_PORT = "gatewayPort";
    public static final String USE_SSL_RESP="useSsl";
    public static final String EV_STATUS="eventViewerStatus";
    public static final String EV_REMARKS="eventViewerRemarks";
    /**
     * Key for the NAT gateway port, which is added to the port details only under the conditions
     * that method checks.
     */
    public static final String NAT_PORT="natPort";
    public static final String REGISTRY_INITIATOR="registryInitiator";
    public static final String RCP_INITIATOR="rcpInitiator";
    public static final String CLIENT_IP="clientIp";
    public static final String IS_NIO_GATEWAY_ENABLED = "isNioGatewayEnabled";
    public static final String JOINED_NAME="joinedName";
    public static final String INITIATED_BY="initiatedBy";
    public static final String IS_DEMOMODE="isDemoMode";
    public static final String SERVERNAME="serverName";
    public static final String INITIATED_TOOL="initiatedTool";
    public static final String IS_GATEWAY_STARTED="isGatewayStarted";
    public static final String FILE_ID="fileID";

    public static final String USER_PROMPT_SETTING="userPromptSetting";
    public static final String USER_PROMPT_TIMEOUT="userPromptTimeout";
    public static final String USER_PROMPT_MESSAGE="userPromptMessage";
    public static final String USER_NAME="userName";
    public static final String INITIATED_SERVER= "INITIATED_SERVER";
    public static final String USER_DETAILS = "userDetails";
    public static final String SESSION_DETAILS = "sessionDetails";
    public static final String TICKET = "ticket";

    /**
     * Tool identifiers. The private constructor throws, so even reflective instantiation fails and
     * the class serves only its constants.
     */
    public static class Tools {
        private Tools() {
            throw new IllegalStateException("Utility Class");
        }
        /**
         * RCP and TERMINAL are added to the disabled list whenever the command prompt is disabled.
         */
        public static final String RCP = "RCP";
        public static final String TERMINAL = "Terminal";
        public static final String REGISTRY = "Registry";
        public static final String EVENT_VIEWER = "EventViewer";
        public static final String FILE_MANAGER = "FileManager";
        public static final String PROCESS = "Process";
        public static final String SERVICE = "Service";
        public static final String GROUPS = "Groups";
        public static final String USERS = "Users";
        public static final String SHARES = "Shares";
        public static final String PRINTERS = "Printers";
        public static final String SOFTWARE = "Software";
        public static final String HARDWARE = "Hardware";
        public static final String DEVICE_MANAGER = "DeviceManager";
        public static final String COMPUTER_RENAME = "ComputerRename";
        public static final String TASK_SCHEDULER = "TaskScheduler";
    }

}
