/*
 * Mutable bean pairing a view ID with a position; Bean Validation rejects a null or empty ID and a
 * null position.
 */
package com.me.ems.framework.home.core;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

public class CardPositionBean {
	
	@NotNull
	@NotEmpty
	String viewID;
	@NotNull
	Integer position;

	public String getViewID() {
		return viewID;
	}

	public void setViewID(String viewID) {
		this.viewID = viewID;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

}
