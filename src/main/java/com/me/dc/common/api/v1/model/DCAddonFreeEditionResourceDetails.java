/*
 * Holds one list of resource ID strings, named deviceIds in JSON; it starts empty and the setter
 * stores the caller's list in its place.
 */
package com.me.dc.common.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class DCAddonFreeEditionResourceDetails {

	@JsonProperty("deviceIds")
	private List<String> resourceIDList = new ArrayList<>();

	public List<String> getResourceIDList() {
		return resourceIDList;
	}

	public void setResourceIDList(List<String> resourceIDList) {
		this.resourceIDList = resourceIDList;
	}
}
