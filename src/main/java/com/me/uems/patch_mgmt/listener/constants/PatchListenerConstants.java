/*
 * Int codes that SoMListenerImpl sends along with queued payloads so the consumer can tell events
 * apart, plus a queue name, some string keys and two response-type numbers. The event codes run
 * from 1 to 25 with no repeats, and each must stay unique because the code alone identifies the
 * event. Codes are not grouped by value in source order; for example, CG codes 18 to 20 appear
 * after 25.
 */
package com.me.uems.patch_mgmt.listener.constants;

/**
 * This class has all the Patch specific Listener Events.
 */

public class PatchListenerConstants {

    /**
     * Codes 1 to 4 relate to patch users.
     */
    public static final int PATCH_USER_ADDED = 1;
    public static final int PATCH_USER_DELETED = 2;
    public static final int PATCH_USER_MANAGED_COMPUTER_CHANGED = 3;
    public static final int PATCH_USER_MODIFIED = 4;
    /**
     * Codes 5 to 12 are the ones the SoM listener handlers send.
     */
    public static final int SOM_COMPUTERS_ADDED = 5;
    public static final int SOM_COMPUTERS_DELETED = 6;
    public static final int SOM_DOMAINS_ADDED = 7;
    public static final int SOM_DOMAINS_DELETED = 8;
    public static final int SOM_COMPUTERS_MANAGED = 9;
    public static final int SOM_COMP_AGENT_STATUS_CHANGED = 10;
    public static final int SOM_COMPUTERS_NOT_MANAGED = 11;
    public static final int SOM_COMPUTERS_AGENT_MOVED = 12;
    public static final int PATCH_SOM_COMP_AGENT_MOVED = 13;
    public static final int PATCH_SOM_COMP_NOT_MANAGED = 14;
    public static final int PATCH_SOM_COMP_DELETED = 15;
    public static final int PATCH_SOM_DOMAINS_ADDED = 16;
    public static final int CG_ADDED = 17;
    public static final int CREDENTIALS_ADDED = 21;
    public static final int CREDENTIALS_MODIFED = 22;
    /**
     * 23 is listed before 25 and 24; only the values matter, not the order in the source.
     */
    public static final int SOM_DOMAINS_MANAGED = 23;
    public static final int FIRST_COMPUTER_ADDED = 25;
    public static final int SOM_ALL_DOMAIN_SYNC_COMPLETED = 24;

    public static final String QUEUE_PATCH_LINUX_AGENT = "patch-linux-agent";

    /**
     * These fill the gap between CG_ADDED (17) and CREDENTIALS_ADDED (21).
     */
    public static final int CG_DELETED = 18;
    public static final int CG_MODIFIED = 19;
    public static final int CG_MODIFIED_FOR_COMP_DELETED = 20;

    public static final String PATCH_NOW_MINI_WINDOW = "PatchNowMiniWindow";
    public static final String ADVANCE_POSTPONE_OPTION = "AdvancePostponeOption";
    public static final String PATCH_DIRECT_DOWNLOAD_DC = "Patch_Direct_Download_DC";
    /**
     * Boxed Integer values; 0 and 1 tell the two response types apart.
     */
    public static final Integer scheduleOSUpdateResponse = 0;
    public static final Integer osUpdateResponse = 1;
}
