/*
 * Pairs a group ID with a login ID; both stay null until set, and each setter returns this for
 * chaining.
 */
package com.me.ems.framework.uac.aduserprovision.model;

public class ADUserSecGroupUser {

    private Long groupId;
	private Long loginId;

    public Long getGroupId() {
        return groupId;
    }

    public ADUserSecGroupUser setGroupId(Long groupId) {
        this.groupId = groupId;
        return this;
    }

    public Long getLoginId() {
		return loginId;
	}

	public ADUserSecGroupUser setLoginId(Long loginId) {
		this.loginId = loginId;
		return this;
	}
}
