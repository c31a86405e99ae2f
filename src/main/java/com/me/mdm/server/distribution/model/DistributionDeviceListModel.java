/*
 * Response body that lists a distribution's devices in three groups (distributed, yet to update
 * and yet to apply), with paging, metadata and a delta token, serialized by Jackson.
 */
package com.me.mdm.server.distribution.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.paging.model.PagingResponse;
import com.me.mdm.server.device.api.model.DeviceModel;
import com.me.mdm.server.device.api.model.MetaDataModel;

import java.util.List;

/**
 * Null fields are left out of the JSON, so a group that was never set is absent rather than
 * written as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DistributionDeviceListModel {

	@JsonProperty("distributed_list")
	private List<DeviceModel> distributedList;

	@JsonProperty("yet_to_update_list")
	private List<DeviceModel> yetToUpdateList;

	@JsonProperty("yet_to_apply_list")
	private List<DeviceModel> yetToApplyList;

	/**
	 * Paging and metadata have no JsonProperty, so they are serialized under their property names.
	 */
	private PagingResponse paging;

	private MetaDataModel metadata;

	/**
	 * This key uses a hyphen, unlike the underscore keys of the lists.
	 */
	@JsonProperty("delta-token")
	private String deltaToken;

	public List<DeviceModel> getDistributedList() {
		return distributedList;
	}

	public void setDistributedList(List<DeviceModel> distributedList) {
		this.distributedList = distributedList;
	}

	public List<DeviceModel> getYetToUpdateList() {
		return yetToUpdateList;
	}

	public void setYetToUpdateList(List<DeviceModel> yetToUpdateList) {
		this.yetToUpdateList = yetToUpdateList;
	}

	public List<DeviceModel> getYetToApplyList() {
		return yetToApplyList;
	}

	public void setYetToApplyList(List<DeviceModel> yetToApplyList) {
		this.yetToApplyList = yetToApplyList;
	}

	public PagingResponse getPaging() {
		return paging;
	}

	public void setPaging(PagingResponse paging) {
		this.paging = paging;
	}

	public MetaDataModel getMetadata() {
		return metadata;
	}

	public void setMetadata(MetaDataModel metadata) {
		this.metadata = metadata;
	}

	public String getDeltaToken() {
		return deltaToken;
	}

	public void setDeltaToken(String deltaToken) {
		this.deltaToken = deltaToken;
	}
}
