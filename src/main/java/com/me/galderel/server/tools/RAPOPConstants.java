/*
 * Collects shared string constants: keys for home-page domain-validation and agent-install
 * failures, click counters for five home-page actions, and a tracker class name.
 */
package com.me.galderel.server.tools;

public class RAPOPConstants
{
    public static final String DOMAIN_VALIDATION_FAILURE = "HomeDomainValidationFailure";
    public static final String AGENT_INSTALL_FAILURE = "HomeAgentInstallFailure";
    public static final String RDS_HOME_CLICK_COUNT = "RDSHomeClickCount";
    public static final String CHAT_HOME_CLICK_COUNT = "ChatHomeClickCount";
    public static final String SM_HOME_CLICK_COUNT = "SMHomeClickCount";
    public static final String SHUTDOWN_HOME_CLICK_COUNT = "ShutdownHomeClickCount";
    public static final String WOL_HOME_CLICK_COUNT = "WolHomeClickCount";
    
    /**
     * Held as a plain string, so naming it here never loads that class.
     */
    public static final String RAP_METRACK_CLASS_NAME = "com.me.galderel.server.metrack.MEDCTrackerRAPImpl";
}
