/*
 * Holds string key names as public static final constants, plus one int limit. The class has no
 * methods and no mutable state, so any thread can read any member with no set-up. Most values are
 * camelCase, but a constant's name does not always spell out its value. Code that matches on the
 * exact text should therefore use the constant rather than rebuild the string from the name.
 */
package com.me.dc.tools.remotecontrol.api.v1.service;

/**
 * Only static constants are declared and no constructor is written, so the default public one
 * exists, though an instance carries nothing of use.
 */
public class RDSApiConstants {

    /**
     * Values are case-sensitive Java strings: editing one, even only its letter case, changes the
     * key every user of the constant sees while the constant name stays the same.
     */
    public static final String PROMPT_USER ="promptUser";
    public static final String RESOURCE_ID ="resourceID";
    public static final String VIEWER = "viewer";
    public static final String CUSTOMER_ID ="customerID";
    public static final String LOGIN_ID ="loginID";
    public static final String USER_NAME ="userName";
    public static final String USER_ID ="userID";
    public static final String TECH_SESSION_ID ="techSessionId";
    public static final String UPDATE_VERSION ="updateVersion";
    public static final String CONNECTION_ID ="connectionID";
    public static final String CLIENT_IP = "clientIP";
    public static final String IS_HTTPS_MODE = "isHttpsMode";
    public static final String PROTOCOL = "protocol";
    public static final String FILTER_CHAR = "filterChar";
    public static final String DOMAIN_FILTER = "domainFilter";
    public static final String SEARCH_VALUE = "searchValue";
    public static final String MSI_VERSION_FAILURE = "msiVersionFailure";
    public static final String VIEWER_TYPE = "viewerType";
    public static final String IS_MULTI_CONN_ENABLED = "isMultiConnEnabled";
    public static final String IS_PROMPT_ENABLED = "isPromptEnabled";
    public static final String SHOW_AGENT_WINDOW = "showAgentWindow";
    public static final String END_USER_DISCOUNT = "endUserDisconnect";
    public static final String SHOW_QUICK_LAUNCH = "showQuickLaunch";
    public static final String IS_REASON_BOX_ENABLED = "isReasonBoxEnabled";
    /**
     * Port keys come in secure and non-secure pairs; the WS pair's values say SSL and NonSSL while
     * their constant names say SECURE and NONSECURE.
     */
    public static final String GATEWAY_SSL_PORT = "gatewaySSLPort";
    public static final String GATEWAY_NONSSL_PORT = "gatewayNonSSLPort";
    public static final String WS_SECURE_PORT = "wsSSLPort";
    public static final String WS_NONSECURE_PORT = "wsNonSSLPort";
    public static final String GATEWAY_PORT = "gatewayPort";
    public static final String WEBCLIENT_PORT = "webClientPort";
    public static final String GW_PORT_STATUS ="gwPortStatus";
    public static final String WC_PORT_STATUS ="wcPortStatus";
    public static final String GATEWAY_NAME ="gatewayName";
    public static final String USE_SSL ="useSSL";
    public static final String WEBSERVER_PORT ="webServerPort";
    public static final String IS_DISABLE_WALLPAPER = "isDisableWallpaper";
    public static final String IS_DISABLE_AERO_THEME = "isDisableAeroTheme";
    /**
     * LAN and WAN keys form parallel pairs for thread count, compression type and chunk size, with
     * a separate COMPRESSION_TYPE key that names neither further down.
     */
    public static final String LAN_THREAD_COUNT = "lanThreadCount";
    public static final String WAN_THREAD_COUNT = "wanThreadCount";
    public static final String IS_COMPRESSION_ENABLED = "isCompressionEnabled";
    public static final String LAN_COMPRESSION_TYPE = "lanCompressionType";
    public static final String WAN_COMPRESSION_TYPE = "wanCompressionType";
    public static final String IS_CHECKSUM_ENABLED = "isChecksumEnabled";
    public static final String LAN_CHUNK_SIZE = "lanChunkSize";
    public static final String WAN_CHUNK_SIZE = "wanChunkSize";
    public static final String IS_SHOW_BLANK_SCREEN = "isShowBlankScreen";
    public static final String IS_LOCK_KEYBOARD_MOUSE = "isLockKeyboardMouse";
    public static final String IS_CAPTURE_ALPHA_BLENDING = "isCaptureAlphaBlending";
    public static final String IS_VIEW_ONLY_MODE = "isViewOnlyMode";
    public static final String IS_PERMANENT_PROMPT = "isPermanentPrompt";
    public static final String IS_IDLE_SESSION_TIMEOUT = "isIdleSessionTimeout";
    public static final String IDLE_TIMEOUT = "idleTimeout";
    public static final String TIMEOUT_ACTION = "timeoutAction";
    public static final String IS_MOUSE_POINTER = "isMousePointer";
    public static final String SERVER_PORT = "serverPort";
    public static final String SSL_SERVER_PORT = "sslServerPort";
    public static final String NIO_PORT = "nioPort";
    public static final String NS_PORT = "nsPort";
    public static final String COMPRESSION_TYPE = "compressionType";
    
    public static final String COLOR_QUALITY = "colorQuality";
    public static final String BRANCH_OFFICE_ID = "branchOfficeID";
    public static final String BRANCH_OFFICE_NAME = "branchOfficeName";
    public static final String IS_TOMCAT_GATEWAY_ENABLED = "isTomcatGatewayEnabled";

    public static final String RELAY_IP ="relayIp";
    public static final String TURN_PORT ="turnPort";
    public static final String TURN_PORT_STATUS ="turnPortStatus";
    public static final String SESSION_ID ="sessionID";
    public static final String VIEWER_ID ="viewerID";

    /**
     * WS and RDS each get a key-name and value-name pair, spelled with a Key or Value suffix in
     * the value.
     */
    public static final String WS_KEY = "wsKey";
    public static final String WS_VALUE ="wsValue";
    public static final String ACTION ="action";
    public static final String RDS_KEY ="rdsKey";
    public static final String RDS_VALUE ="rdsValue";
    /**
     * The value spells requestType in full although the constant is named REQ_TYPE.
     */
    public static final String REQ_TYPE ="requestType";
    public static final String CREDENTIAL_NAME ="credentialName";
    public static final String TRACKING_TYPE ="trackingType";
    public static final String CLIENT_ID ="clientId";
    public static final String CREDENTIAL_ID ="credentialId";

    public static final String SDP_TICKET_ID ="sdpTicketID";
    public static final String SDP_ASSET_ID ="sdpAssetID";
    public static final String SDP_USER_ID ="sdpUserId"; 
    public static final String IS_SDP_PROMPT_USER ="isSDPPromptUser";
    public static final String SDP_RDS_ENABLED ="sdpRdsEnabled";
    public static final String SHADOW_USER_SESSION_NAME ="shadowUserSessionName";
    public static final String REASON_MESSAGE ="reasonMessage";
    public static final String IGNORE_RDP ="ignoreRDP";
    public static final String IS_ALREADY_CONNECT_TECH ="isAlreadyConnectTech";
    public static final String IS_SUCCESS ="isSuccess";
    public static final String CONNECTION_DETAILS ="connectionDetails";
    public static final String PORT_DETAILS ="portDetails";
    public static final String SETTINGS_DETAILS ="settingsDetails";
    public static final String ERROR_CODE ="errorCode";
    /**
     * Unlike the camelCase keys around it, this value is upper-case with an underscore and equals
     * the constant's own name.
     */
    public static final String INITIATED_SERVER ="INITIATED_SERVER";
    public static final String MEETING_KEY ="meetingKey";
    /**
     * The constant name drops the is prefix that the value keeps, so searching the code for the
     * text isCanvasSupported will not find this constant by name.
     */
    public static final String CANVAS_SUPPORTED ="isCanvasSupported";
    public static final String IS_REQUEST_TIMED_OUT ="isRequestTimedOut";
    public static final String TICKET ="ticket";
    public static final String USER_PASSWORD ="userPassword";

    /**
     * The only non-String member, an int with no unit stated; nothing in this class reads it.
     */
    public static final int UPDATE_VERSION_LIMIT = 100000;
}
