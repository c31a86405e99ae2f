/*
 * Ties the shared assign-user CSV processing to the "WindowsModernMgmt_AssignUser" key, which is
 * handed to the parent constructor.
 */
package com.me.mdm.server.enrollment.adminenroll;

public class WinModernMgmtAssignUserCSVProcessor extends AssignUserCSVProcessor {

    public WinModernMgmtAssignUserCSVProcessor() {
        super("WindowsModernMgmt_AssignUser");
    }

}
