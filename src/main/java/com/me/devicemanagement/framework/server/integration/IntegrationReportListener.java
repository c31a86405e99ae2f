/*
 * Holds one ReportBIQueryUtil per product code in a lazily created single instance, so callers can
 * resolve a product code to its query provider.
 */
package com.me.devicemanagement.framework.server.integration;

import java.util.HashMap;

public class IntegrationReportListener
{
  	private IntegrationReportListener(){
	}
	private static IntegrationReportListener integrationReportListener=null;
  	
	public HashMap<String,ReportBIQueryUtil> productSpecificListeners= new HashMap<>();
	public static IntegrationReportListener getInstance(){
		if(integrationReportListener==null){
			// Created on the first call and reused by every later call.
			integrationReportListener= new IntegrationReportListener();
 		}
		return integrationReportListener;
 	}
 	
	public void addIntegrationReportListeners(ReportBIQueryUtil reportBIQueryUtil){
  		// A second registration with the same product code replaces the earlier one.
  		productSpecificListeners.put(reportBIQueryUtil.getProductCode(),reportBIQueryUtil);
  	}
 	
	protected ReportBIQueryUtil getReportBIQueryUtil(String productCode){
 		return productSpecificListeners.get(productCode);
 	}
 	
	
}
