/*
 * Wraps the flag the credentialName/isExists endpoint returns; Jackson names it exists from
 * getExists and omits it when null.
 */
package com.me.uems.patch_mgmt.bios.api.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class IsExistsWrapperBean {
	private Boolean isExists;

	public IsExistsWrapperBean(Boolean isExists) {
		this.isExists = isExists;
	}

	public Boolean getExists() {
		return isExists;
	}

	public void setExists(Boolean exists) {
		isExists = exists;
	}
}
