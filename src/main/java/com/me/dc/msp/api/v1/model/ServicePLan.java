/*
 * Holds a named service plan with a description, a currency, and three per-unit costs: device,
 * mobile and server. Each cost setter rejects values above MAX_VALUE and stores the value rounded
 * to two decimals with BillingConstants' rounding mode. Each cost getter repeats that check,
 * writes the rounded value back to the field and returns it. A getter called before its setter
 * fails with a NullPointerException, because the field is still null.
 */
package com.me.dc.msp.api.v1.model;

import java.math.BigDecimal;

public class ServicePLan{
     String servicePlanName;
     String description;
     BigDecimal costPerDevice;
     
     BigDecimal costPerMobile;
     BigDecimal costPerServer;
     String currency;
     
     /**
      * Upper bound for every cost: 14 integer digits and 2 decimals.
      */
     public static final BigDecimal MAX_VALUE = new BigDecimal("99999999999999.99");
                  
     public String getServicePlanName() {
		return servicePlanName;
	}

	public void setServicePlanName(String servicePlanName) {
		this.servicePlanName = servicePlanName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The check runs before rounding, so a stored value that fits the bound comes back unchanged
	 * and at scale 2.
	 */
	public BigDecimal getCostPerDevice() {
		if(costPerDevice.compareTo(ServicePLan.MAX_VALUE)<=0){
			costPerDevice = costPerDevice.setScale(BillingConstants.SCALE,BillingConstants.ROUNDING_MODE);
			return costPerDevice;
		}
		else{
			throw new IllegalArgumentException("Maximum currency limit exceeded. Unable to process");
		}
	}

	/**
	 * Example: 10.001 passes the bound and is stored as 10.01. 99999999999999.985 also passes,
	 * then rounds up to exactly MAX_VALUE.
	 */
	public void setCostPerDevice(BigDecimal costPerDevice) {
		if(costPerDevice.compareTo(ServicePLan.MAX_VALUE)<=0){
		this.costPerDevice = costPerDevice.setScale(BillingConstants.SCALE,BillingConstants.ROUNDING_MODE);
		}
		else{
			throw new IllegalArgumentException("Maximum currency limit exceeded. Unable to process");
		}
	}


	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}


	/**
	 * Same check, rounding and write-back as getCostPerDevice.
	 */
	public BigDecimal getCostPerMobile() {
		if(costPerMobile.compareTo(ServicePLan.MAX_VALUE)<=0){
			costPerMobile = costPerMobile.setScale(BillingConstants.SCALE,BillingConstants.ROUNDING_MODE);

			return costPerMobile;
		}
		else{
			throw new IllegalArgumentException("Maximum currency limit exceeded. Unable to process");
		}
	}

	/**
	 * Same bound and rounding as setCostPerDevice, so 5.5 is stored as 5.50.
	 */
	public void setCostPerMobile(BigDecimal costPerMobile) {
		if(costPerMobile.compareTo(ServicePLan.MAX_VALUE)<=0){
			this.costPerMobile = costPerMobile.setScale(BillingConstants.SCALE,BillingConstants.ROUNDING_MODE);
		}
		else{
			throw new IllegalArgumentException("Maximum currency limit exceeded. Unable to process");
		}
	}

	public BigDecimal getCostPerServer() {
		if(costPerServer.compareTo(ServicePLan.MAX_VALUE)<=0){
			costPerServer= costPerServer.setScale(BillingConstants.SCALE,BillingConstants.ROUNDING_MODE);
			return costPerServer;
		}
		else{
			throw new IllegalArgumentException("Maximum currency limit exceeded. Unable to process");
		}
	}

	/**
	 * A null argument throws a NullPointerException at compareTo before anything is stored.
	 */
	public void setCostPerServer(BigDecimal costPerServer) {
		if(costPerServer.compareTo(ServicePLan.MAX_VALUE)<=0){
			this.costPerServer = costPerServer.setScale(BillingConstants.SCALE,BillingConstants.ROUNDING_MODE);
		}
		else{
			throw new IllegalArgumentException("Maximum currency limit exceeded. Unable to process");
		}

	}

}
