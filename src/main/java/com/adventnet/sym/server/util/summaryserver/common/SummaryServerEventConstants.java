/*
 * Adds summary-server event IDs to those inherited from EventConstant as plain int constants. Role
 * and password-policy events use 950751 to 950755, and license, privacy and profile image events
 * use the 9508xx range, with 950853 unused.
 */
package com.adventnet.sym.server.util.summaryserver.common;

import com.me.galderel.server.util.EventConstant;

public class SummaryServerEventConstants extends EventConstant {

    public static final int ADDED_ROLE = 950751;
    public static final int MODIFIED_ROLE = 950752;
    public static final int DELETED_ROLE = 950753;
    public static final int UPDATE_PASSWORD_POLICY = 950754;
    public static final int HIDDEN_USER_UPGRADE = 950755;
    public static final int LICENSE_UPGRADE = 950851;
    public static final int PRIVACY_SETTINGS_CONFIGURED = 950852;
    public static final int PROFILE_IMAGE_UPLOADED = 950854;
    public static final int PROFILE_IMAGE_DELETED = 950855;

}
