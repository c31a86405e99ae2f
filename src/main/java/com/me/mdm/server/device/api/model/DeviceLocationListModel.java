/*
 * Response listing device locations plus an error map. The list starts empty, so "locations" is
 * sent as an empty array by default, while error_map is omitted until set.
 */
package com.me.mdm.server.device.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeviceLocationListModel {

	@JsonProperty("locations")
	private List<DeviceLocationModel> locations = new ArrayList<>();


	@JsonProperty("error_map")
	private LocationErrorModel errorMap;

	/**
	 * The accessors repeat the field's JSON name, so reading and writing both use the "locations"
	 * key.
	 */
	@JsonProperty("locations")
	public List<DeviceLocationModel> getLocations() {
		return locations;
	}

    @JsonProperty("locations")
	public void setLocations(List<DeviceLocationModel> locations) {
		this.locations = locations;
	}



	@JsonProperty("error_map")
	public LocationErrorModel getErrorMap() {
		return errorMap;
	}

	@JsonProperty("error_map")
	public void setErrorMap(LocationErrorModel errorMap) {
		this.errorMap = errorMap;
	}

}
