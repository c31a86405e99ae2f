/*
 * Ties the shared assign-user CSV processing to the "BulkDEP" key, passed once to the parent
 * constructor.
 */
package com.me.mdm.server.enrollment.adminenroll;

public class AppleDEPAssignUserCSVProcessor extends AssignUserCSVProcessor {
	
	public AppleDEPAssignUserCSVProcessor() {
		super("BulkDEP");
	}
}
