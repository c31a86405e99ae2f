/*
 * Maps each email verification state to a display string and a numeric ID; getEmailStatus turns a
 * stored string back into its ID.
 */
package com.me.ems.onpremise.security.securityadvisory.core;

public enum EmailVerificationStatus {
	PENDING("Pending", 0),
	OPT_IN("Opt-in", 1),
    OPT_OUT("Opt-out", 2),
    EXPIRED("Expired", 3), 
    INVALID_INPUT("Invalid_Input", 4);

    private final String status;
    private final int statusID;

    public String getStatus() {
        return status;
    }

    public int getStatusID() {
        return statusID;
    }
    
    EmailVerificationStatus(String status, int statusID) {
        this.status = status;
        this.statusID=statusID;
    }
    
    public static int getEmailStatus(String status) {
    	for(EmailVerificationStatus emailStatus : values()) {
    		if(emailStatus.status.equals(status)) {
    			return emailStatus.statusID;
    		}
    	}
    	// Matching is exact and case-sensitive, so "opt-in" or null falls through here and yields
    	// 4, while "Opt-out" returns 2.
    	return INVALID_INPUT.statusID;
    }
}
