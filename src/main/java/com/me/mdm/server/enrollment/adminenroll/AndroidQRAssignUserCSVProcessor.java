package com.me.mdm.server.enrollment.adminenroll;

public class AndroidQRAssignUserCSVProcessor extends AssignUserCSVProcessor {

    public AndroidQRAssignUserCSVProcessor() {
        // The assign user import of the Android Enterprise QR code templates.
        super("AndroidQR_AssignUser");
    }
}
