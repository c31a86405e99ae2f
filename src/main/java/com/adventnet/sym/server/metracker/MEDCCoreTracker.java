/*
 * Holds String constants, as fields of a Java interface, that name usage-tracking counters and
 * labels: chat and call outcomes, remote command and terminal sessions, remote desktop session
 * results by transport and operating system, viewer types, MSP billing and alert figures, and
 * cloud virtual machine counts and errors. Interface fields are implicitly public, static and
 * final, and as compile-time constants their text is copied into each class that uses them, so a
 * changed value takes effect only once those classes are recompiled. Constant names and their text
 * often differ, so code matching stored keys must go by the value.
 */
package com.adventnet.sym.server.metracker;

/**
 * Extends SoMMEDCCoreTracker, so its constants are also reachable through this interface; a field
 * declared here with the same name would hide the inherited one.
 */
public interface MEDCCoreTracker extends SoMMEDCCoreTracker{

    String CHAT_COUNT                       = "ChatCount";

    /**
     * The call counters' text ends in "InitCount" while their constant names end in CALL_COUNT,
     * e.g. VOICE_CALL_COUNT holds "VoiceCallInitCount".
     */
    String VOICE_CALL_COUNT                 = "VoiceCallInitCount";
    String VIDEO_CALL_COUNT                 = "VideoCallInitCount";
    String CALL_P2P_COUNT                   = "CallDirectCount";
    String CALL_RELAY_COUNT                 = "CallRelayedCount";
    String CALLER_BROWSER_ERROR             = "CallerBrowserError";
    String CALLER_PORT_BLOCKED              = "CallerPortBlocked";
    String CALLER_CONTACT_ERROR             = "CallerContactError";
    String CALL_MISSED                      = "CallMissed";
    String CALL_REJECTED                    = "CallRejected";
    String RECEIVER_BROWSER_ERROR           = "ReceiverBrowserError";
    String RECEIVER_CONTACT_ERROR           = "ReceiverContactError";
    String CALLER_CAM_ERROR                 = "CallerCameraError";
    String RECEIVER_CAM_ERROR               = "ReceiverCameraError";
    /**
     * TURN_BLOCK holds "TurnPortBlocked", while RDSRTC_TURN_PORT_BLOCKED holds the prefixed
     * "RDSRTC_TurnPortBlocked", so the two are counted under separate keys.
     */
    String TURN_BLOCK						= "TurnPortBlocked";
    String RELAY_FAILURE					= "RelayGatheringFailure";
    String ICE_FAILURE						= "IceStateFailure";
    String CLIENT_INCOMPLETE				= "ClientsIncomplete";
    String CALLER_INACTIVE_ERROR            = "CallerInactiveError";
    String RECEIVER_INACTIVE_ERROR          = "ReceiverInactiveError";

    //Remote Agent
    String RCP_INIT_COUNT                  = "RemCmdPromptInitCount";
    /**
     * RCP_CMD_COUNT and RPS_CMD_COUNT keep the abbreviation in their text ("RCPCmdCount"), while
     * the terminal command count spells out "RemTerminalCmdCount".
     */
    String RPS_INIT_COUNT                  = "RemPSPromptInitCount";
    String RTERMINAL_INIT_COUNT            = "RemTerminalInitCount";
    String RCP_CMD_COUNT                   = "RCPCmdCount";
    String RPS_CMD_COUNT                   = "RPSCmdCount";
    String RTERMINAL_CMD_COUNT             = "RemTerminalCmdCount";
    String EVENT_VIEWER_INIT_COUNT         = "EventViewerInitCount";
    String VIEW_MESSAGE                    = "SMEVViewMessage";
    
    /**
     * The session failure keys in this group carry a "GW" prefix in their text, not "WS", e.g.
     * WS_SESSION_FAILURE_AGENT_INACTIVE is "GWAgentInactiveError".
     */
    String WS_RDS_INIT_COUNT 					= "TotWsRdsConnections";
    String WS_RDS_SUCCESS_COUNT 				= "WsRdsConnSucceeded";
    String WS_SESSION_FAILURE_AGENT_INACTIVE 	= "GWAgentInactiveError";
    String WS_SESSION_FAILURE_VIEWER_INACTIVE 	= "GWViewerInactiveError";
    String WS_SESSION_FAILURE_AGENT_CONNECT_ERROR 	= "GWAgentContactError";
    String WS_SESSION_FAILURE_VIEWER_CONNECT_ERROR 	= "GWViewerContactError";
    String WS_SESSION_FAILURE_VIEWER_MSI_ERROR 		= "GWMsiVersionError";
    String WS_SESSION_FAILURE_HANDSHAKE_ERROR 		= "GWClientHandshakeError";

    /**
     * Every value in this group starts with "RDSRTC_", so these keys never collide with the plain
     * ICE_FAILURE or TURN_BLOCK texts above.
     */
    String RDSRTC_ELIGIBLE_COUNT 					= "RDSRTC_EligibleCount";
    String RDSRTC_INCOMPAT_SESSION 					= "RDSRTC_IncompatibleSession";
    String RDSRTC_INIT_COUNT 						= "RDSRTC_InitCount";
    String RDSRTC_TURN_PORT_IN_USE 					= "RDSRTC_TurnPortInUse";
    String RDSRTC_TURN_PORT_BLOCKED 				= "RDSRTC_TurnPortBlocked";
    String RDSRTC_ICE_FAILURE 						= "RDSRTC_ICEFailure";
    String RDSRTC_ICE_FAILURE_INBETWEEN 			= "RDSRTC_ICEFailureInBetween";
    String RDSRTC_DTCH_TIMEOUT 						= "RDSRTC_DTCHTimeout";
    String RDSRTC_DTCH_OVERFLOW 					= "RDSRTC_DTCHOverflow";
    String RDSRTC_DTCH_SUCCESS_AFTER_TIMEOUT 		= "RDSRTC_SuccessAfterTimeout";

    /**
     * The per-OS counters for started sessions use underscores in their text, e.g.
     * "Rds_Init_Mac_Os_Count", unlike the camel-case keys around them.
     */
    String RDS_INIT_MAC_OS_COUNT                     = "Rds_Init_Mac_Os_Count";
    String RDS_INIT_WINDOWS_OS_COUNT                 = "Rds_Init_Windows_Os_Count";
    String RDS_INIT_LINUX_OS_COUNT                   = "Rds_Init_Linux_Os_Count";
    String RDS_INIT_SERVER_OS_COUNT                  = "Rds_Init_Server_Os_Count";

    String RDS_LINUX_FAILED_GUI_ERROR                 = "Linux_GUI_Error";
    String RDS_LINUX_FAILED_WAYLAND                   = "Linux_Wayland";

    /**
     * The text names the viewer type only, e.g. ACTIVEX_COUNT is "ActiveX", with no count suffix.
     */
    String ACTIVEX_COUNT                             = "ActiveX";
    String JAVAVIEWER_COUNT                          = "JavaViewer";
    String HTML5VIEWER_COUNT                         = "HTML5Viewer";

    //MSP MSP-Reseller
    String CURRENT_CUSTOMERS_ASSOCIATED 			= "CurrentCustomersAssociated";
    String TOTAL_CUSTOMERS_ASSOCIATED 				= "TotalCustomersAssociated";

    // MSP MSP-Reseller Service Plan
    String SERVICE_PLAN_COUNT 						= "ServicePlanCount";
    /**
     * Billing period labels; HALF_YEARLY holds "Half-Yearly" with a hyphen, which must match
     * exactly wherever the text is compared.
     */
    String MONTHLY 									= "Monthly";
    String QUARTERLY 								= "Quarterly";
    String HALF_YEARLY 								= "Half-Yearly";
    String YEARLY 									= "Yearly";
    String BILLING_DETAILS 							= "BillingDetails";
    String BILLING_CURRENCY_USED 					= "BillingCurrencyUsed";
    String CONSOLIDATED_BILL_DOWNLOADS 				= "ConsolidatedBillDownloads";

    // MSP MSP-Reseller Alert
    String CUSTOMERS_ADDITION_FAILED_COUNT 			= "CustomersAdditionFailedCount";
    String RO_ADDITION_FAILED_COUNT 				= "ROAdditionFailedCount";
    
    /**
     * From here through SERVER_CLOUD_TYPE, and for the three VM error keys, the value text equals
     * the constant name.
     */
    String TOTAL_WINDOWS_CLOUD_VM_COUNT = "TOTAL_WINDOWS_CLOUD_VM_COUNT";
    String TOTAL_WINDOWS_AWS_VM_COUNT = "TOTAL_WINDOWS_AWS_VM_COUNT";
    String TOTAL_WINDOWS_AZURE_USGOVERNMENT_VM_COUNT = "TOTAL_WINDOWS_AZURE_USGOVERNMENT_VM_COUNT";
    String TOTAL_WINDOWS_AZURE_CHINA_VM_COUNT = "TOTAL_WINDOWS_AZURE_CHINA_VM_COUNT";
    String TOTAL_WINDOWS_AZURE_GERMAN_VM_COUNT = "TOTAL_WINDOWS_AZURE_GERMAN_VM_COUNT";
    String TOTAL_WINDOWS_AZURE_PUBLICCLOUD_VM_COUNT = "TOTAL_WINDOWS_AZURE_PUBLICCLOUD_VM_COUNT";
    
    String TOTAL_VM_SERVERS_COUNT = "TOTAL_VM_SERVERS_COUNT";
    String TOTAL_VM_WORKSTATIONS_COUNT = "TOTAL_VM_WORKSTATIONS_COUNT";
    
    String SERVER_CLOUD_TYPE = "SERVER_CLOUD_TYPE";
    
    String TOTAL_WINDOWS_VM_AZURE_ERROR = "TOTAL_WINDOWS_VM_AZURE_ERROR";
    String TOTAL_WINDOWS_VM_AWS_ERROR = "TOTAL_WINDOWS_VM_AWS_ERROR";
    String TOTAL_WINDOWS_VM_AWS_AND_AZURE_ERROR = "TOTAL_WINDOWS_VM_AWS_AND_AZURE_ERROR";
    
    /**
     * These cloud labels are separate strings from the VM count keys: AWS_CLOUD is "AWSCloud", not
     * "TOTAL_WINDOWS_AWS_VM_COUNT".
     */
    String AWS_CLOUD = "AWSCloud";
    String AZURE_US_GOVERNMENT_CLOUD  = "AzureUSGovernmentCloud";
    String AZURE_CHINA_CLOUD = "AzureChinaCloud";
    String AZURE_GERMAN_CLOUD = "AzureGermanCloud";
    String AZURE_PUBLIC_CLOUD = "AzurePublicCloud";
    String UNIDENTIFIED = "Unidentified";
    
    
    /**
     * AZURE_AND_AWS_ERROR holds "BothAWSnAzureError", naming AWS first, the reverse of the
     * constant name's order.
     */
    String AZURE_ERROR = "AzureError";
    String AWS_ERROR = "AWSError";
    String AZURE_AND_AWS_ERROR = "BothAWSnAzureError";
}
