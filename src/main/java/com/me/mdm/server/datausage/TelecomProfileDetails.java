/*
 * Holds a telecom data-plan profile: its data limits, unit, roaming flag, covered resource ids and
 * billing cycle day. The three no-argument entity setters each build a DataEntity with a fixed
 * type and the shared "data.device.full" identifier, then store the id returned by getAndAddUVH.
 * Setting the billing cycle also derives the current DataPeriod and registers it the same way, so
 * getDataPeriod returns null until setBillingCycle has run.
 */
package com.me.mdm.server.datausage;

import com.adventnet.persistence.DataAccessException;
import com.me.mdm.server.datausage.data.DataEntity;
import com.me.mdm.server.datausage.data.DataPeriod;

import java.util.Calendar;
import java.util.List;

public class TelecomProfileDetails {

	private Integer billingCycle;			// Bill Cycle Date
	private Double totalLimit;				// Total entitlement for data
	private Double domesticLimit;			// Domestic entitlement for data
	private Double roamingLimit;			// Roaming entitlement for data
	private Integer unit;					// data unit. ref DataUsageConstants $Units
	private List<Long> resourceIds;			// mdm resource ids under the profile
	private Long totalEntityId;				// Total entity id for companyid to store history in uvh.
	private Long domesticEntityId;			// Domestic entity id for companyid to store history in uvh.
	private Long roamingEntityId;			// Roaming entity id for companyid to store history in uvh.
	private Boolean is_roaming_enabled;		// Does the Profile allow roaming
	private DataPeriod dataPeriod;

	public DataPeriod getDataPeriod() {
		return dataPeriod;
	}

	public void setIsRoamingEnabled(Boolean is_roaming_enabled) {
		this.is_roaming_enabled = is_roaming_enabled;
	}

	public Boolean getIsRoamingEnabled() {
		return this.is_roaming_enabled;
	}

	/**
	 * Takes no argument: the stored id comes from getAndAddUVH on a roaming-type entity, and any
	 * DataAccessException from that call propagates to the caller.
	 */
	public void setRoamingEntityId() throws DataAccessException {	
		DataEntity dataEntity = new DataEntity();
		dataEntity.setType(DataUsageConstants.DataUsages.DataEntities.ROAMING_TYPE);
		dataEntity.setIdentifier("data.device.full");
		this.roamingEntityId = dataEntity.getAndAddUVH();
	}

	public Long getRoamingEntityId() {
		return this.roamingEntityId;
	}

	/**
	 * Domestic usage is keyed by the mobile entity type, with the same identifier as the roaming
	 * and total entities, so only the type tells these three ids apart.
	 */
	public void setDomesticEntityId() throws DataAccessException {	
		DataEntity dataEntity = new DataEntity();
		dataEntity.setType(DataUsageConstants.DataUsages.DataEntities.MOBILE_TYPE);
		dataEntity.setIdentifier("data.device.full");
		this.domesticEntityId = dataEntity.getAndAddUVH();
	}

	public Long getDomesticEntityId() {
		return this.domesticEntityId;
	}

	/**
	 * Same pattern as the roaming and domestic setters, using the total entity type.
	 */
	public void setTotalEntityId() throws DataAccessException {	
		DataEntity dataEntity = new DataEntity();
		dataEntity.setType(DataUsageConstants.DataUsages.DataEntities.TOTAL_TYPE);
		dataEntity.setIdentifier("data.device.full");
		this.totalEntityId = dataEntity.getAndAddUVH();
	}

	public Long getTotalEntityId() {
		return this.totalEntityId;
	}

	public void setResourceIds(List<Long> resourceIds) {
		this.resourceIds = resourceIds;
	}

	public List<Long> getResourceIds() {
		return this.resourceIds;
	}

	public void setUnit(Integer unit) {
		this.unit = unit;
	}

	public Integer getUnit() {
		return this.unit;
	}

	public void setRoamingLimit(Double roamingLimit) {
		this.roamingLimit = roamingLimit;
	}

	public Double getRoamingLimit() {
		return this.roamingLimit;
	}

	public void setDomesticLimit(Double domesticLimit) {
		this.domesticLimit = domesticLimit;
	}

	public Double getDomesticLimit() {
		return this.domesticLimit;
	}

	public void setTotalLimit(Double totalLimit) {
		this.totalLimit = totalLimit;
	}

	public Double getTotalLimit() {
		return this.totalLimit;
	}

	/**
	 * The cycle day is stored first, then the period is computed from the current date rather than
	 * from any stored date, so calling this again later with the same day can yield a different
	 * period.
	 */
	public void setBillingCycle(Integer billingCycle) throws DataAccessException {
		this.billingCycle = billingCycle;		
		Calendar calendar = Calendar.getInstance();
		DataUsageUtil dataUsageUtil = new DataUsageUtil();
		dataUsageUtil.makeCalendarCompatible(calendar, true);
		this.dataPeriod = dataUsageUtil.getBucketFromCycleAndDate(calendar,billingCycle);
		// Only the side effect of registering the period is needed here; the returned id is not
		// kept on this object.
		this.dataPeriod.getAndAddUVH();
	}

	public Integer getBillingCycle() {
		return this.billingCycle;
	}
}
