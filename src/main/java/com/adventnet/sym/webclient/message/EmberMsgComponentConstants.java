/*
 * Declares slash-separated path strings that name front-end message components and layouts,
 * grouped by their leading segment. Some names differ from their paths, such as
 * NS_MESSAGE_COMPONENT, which points to an ns-port-unblock component. The paths are plain strings,
 * so a moved component requires editing the value here.
 */
package com.adventnet.sym.webclient.message;

public class EmberMsgComponentConstants {
    
    public static final String PASSWORD_CHANGED_DOMAIN_COMPONENT = "som-settings/message-components/edit-domain-credential";
	public static final String NO_PASSWORD_DOMAIN_COMPONENT = "som-settings/message-components/no-domain-credential";
   	public static final String NS_MESSAGE_COMPONENT = "som-settings/message-components/ns-port-unblock";
   	public static final String SERVER_IP_CHANGED_COMPONENT = "som-settings/message-components/server-ip-changed";
    public static final String WS_MESSAGE_COMPONENT = "tools/common/message-components/ws-port-unblock";

    /**
     * This path lives under patch-mgmt. MAIL_SERVER_COMPONENT further down uses a separate
     * mail-server-configure path under som-settings, and the two are not interchangeable.
     */
    public static final String PATCH_MAIL_SERVER_COMPONENT="patch-mgmt/view-components/mail-server-configure";
    public static final String SCAN_ZIP_FAILED="patch-mgmt/view-components/scan-zip-failed";
    public static final String PATCH_DOMAIN_VAL_FAILED_MSG_COMPONENT="patch-mgmt/view-components/patch-domain-val-failed-component";
    
    public static final String NO_CUSTOMER_ADDED_COMPONENT="patch-mgmt/view-components/no-customer-added";
    public static final String COMPLIANCE_DB_SYNC = "compliance/policy-groups/db-sync";
    
    /**
     * This is a separate path from SERVER_IP_CHANGED_COMPONENT, used for the non-closable form of
     * the same notice.
     */
    public static final String SERVER_IP_CHANGED_NON_CLOSABLE_COMPONENT = "som-settings/message-components/server-ip-changed-non-closable";
    public static final String MAIL_SERVER_COMPONENT = "som-settings/message-components/mail-server-configure";
   
    public static final String AGENT_REGENERATE_COMPONENT = "som-settings/message-components/agent-regenerate-message";
    public static final String AV_TEST_COMPONENT = "home/message-components/av-test";
    
    public static final String SOM_NOT_DEFINED_MSG_COMPONENT = "som-settings/message-components/agent-download-message";

    /**
     * Unlike the others, this path sits under message-layouts rather than a message-components or
     * view-components folder.
     */
    public static final String SECURE_COMMUNICATION_IMMEDIATELY = "message-layouts/https-enforcement-alert";
}
