/*
 * Declares invite details that vary by template type (the mail alert type for a flag, and a store
 * URL), plus a static factory that maps codes 24 and 60 to handler classes.
 */
package com.me.mdm.server.enrollment.nonadmin;

import com.me.mdm.core.enrollment.GoogleInviteEnrollmentHandler;

public interface InviteEnrollmentImpl {
    Long getEnrollmentMailAlertType(Integer flag);
    /**
     * Returns null for a null type or any other code, the same mapping
     * BaseEnrollmentHandler.getInstance applies.
     */
    static InviteEnrollmentImpl getInstance(Integer templateType){
        InviteEnrollmentImpl inviteEnrollmentImpl = null;
        if (templateType != null) {
            switch (templateType) {
                case 24:
                    inviteEnrollmentImpl = new GoogleInviteEnrollmentHandler();
                    break;
                case 60:
                    inviteEnrollmentImpl = new RAPAndroidInviteEnrollmentHandler();
                    break;
            }
        }
        return inviteEnrollmentImpl;
    }
    String getPlayStoreUrl();
}
