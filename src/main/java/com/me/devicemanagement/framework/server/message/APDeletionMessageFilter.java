package com.me.devicemanagement.framework.server.message;

import com.adventnet.mfw.message.MessageFilter;
import com.adventnet.persistence.OperationInfo;
import com.me.devicemanagement.framework.server.api.AnalyticsPlusDeletionHandlingAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Logger;

public class APDeletionMessageFilter implements MessageFilter{
	
	private Logger logger = Logger.getLogger(APDeletionMessageFilter.class.getName());
	
	//static local property to hold the where the analytics plus is purchased holding api object
	private static AnalyticsPlusDeletionHandlingAPI analyticsPlusDeletionHandlingAPI = null;
	
	/**
	 * The field is static, so each new instance replaces the API object seen by every instance.
	 */
	public APDeletionMessageFilter() {
		analyticsPlusDeletionHandlingAPI = ApiFactoryProvider.getAnalyticsPlusDeletionHandlingAPI();
	}

	@Override
	public boolean matches(Object msg) {
		boolean isTrackingNeeded = false;
		OperationInfo oi = (OperationInfo) msg;
		// operation 3 is a delete
		if(oi.getOperation() == 3) {
			// Summary app accounts never track deletes, whether or not Analytics Plus is
			// integrated.
			if(SyMUtil.isSummaryAppAccount()) {
				return false;
			}
			//if the analytics plus is purchased then listen to the changes
			if(analyticsPlusDeletionHandlingAPI!=null && analyticsPlusDeletionHandlingAPI.isAnalyticsPlusIntegrated()) {
				isTrackingNeeded=true;
			}
		}
		// Only delete operations pass, and only while the API object exists and reports
		// integration.
		return isTrackingNeeded;
	}

}
