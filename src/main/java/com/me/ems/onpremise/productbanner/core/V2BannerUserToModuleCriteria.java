/*
 * Holds one user's ID and creation time together with a module-criteria flag that starts false and
 * can only be switched to true.
 */
package com.me.ems.onpremise.productbanner.core;

public class V2BannerUserToModuleCriteria {

	private final Long userID;
	private final Long userCreatedTime;
	/**
	 * isModuleCriteriaApplicable reports the inverse of this flag.
	 */
	private boolean isUserCriteriaPassed = Boolean.FALSE;

	public V2BannerUserToModuleCriteria(Long userID, Long userCreatedTime){
		this.userID = userID;
		this.userCreatedTime = userCreatedTime;
	}

	public Long getUserID(){
		return this.userID;
	}

	public Long getUserCreatedTime(){
		return this.userCreatedTime;
	}

	public boolean isModuleCriteriaApplicable(){
		return !this.isUserCriteriaPassed;
	}
	public boolean getIsUserCriteriaPassed(){
		return this.isUserCriteriaPassed;
	}

	public void enableUserCriteriaPassed() {
		this.isUserCriteriaPassed = Boolean.TRUE;
	}
}
