package com.me.mdm.server.enrollment.adminenroll;

public class AndroidZeroTouchAssignUserCSVProcessor extends AssignUserCSVProcessor {

    public AndroidZeroTouchAssignUserCSVProcessor() {
        // The assign user import of the Android Enterprise zero touch templates.
        super("AndroidZeroTouch_AssignUser");
    }
}
