/*
 * Base REST service for the security advisory API: it reads advisory details and saves contact
 * details by handing both to AdvisoryManager, turning failures into APIException codes. The class
 * is abstract, and SecurityAdvisoryImpl supplies the concrete class.
 */
package com.me.ems.onpremise.security.securityadvisory.api.v1.service;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.security.securityadvisory.api.v1.factory.SecurityAdvisoryAPI;
import com.me.ems.onpremise.security.securityadvisory.api.v1.model.AdvisoryContactDetails;
import com.me.ems.onpremise.security.securityadvisory.api.v1.model.AdvisoryManager;
import com.me.ems.onpremise.security.securityadvisory.core.AdvisoryConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public abstract class SecurityAdvisoryHandler implements SecurityAdvisoryAPI {
	private static final Logger LOGGER = Logger.getLogger("SecurityLogger");
	/**
	 * Method to fetch the Security Advisory details.
	 * 
	 * @return the Security Advisory details
	 * @throws APIException
	 */
	@Override
	public Map getSecurityAdvisoryDetails() throws APIException {
		// Any exception from AdvisoryManager is logged and rethrown as GENERIC0002 carrying the
		// original message.
		Map map = null;
		try {
			map = AdvisoryManager.getAdvisoryDetails();
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception occurred while fetching Security Advisory Details", exp);
			throw new APIException("GENERIC0002", exp.getMessage());
		}
		return map;
	}
	
	@Override
	public Map setSecurityAdvisoryDetails(AdvisoryContactDetails advisoryContactDetails,HttpServletRequest httpServletRequest) throws APIException {
		Map resultMap = new HashMap();
		try {
			AdvisoryManager advisoryManager = new AdvisoryManager();
			boolean updateDetails = advisoryManager.setAdvisoryDetails(advisoryContactDetails);
			// A false result from the manager, meaning the details were not saved, becomes
			// GENERIC0010 instead of the success message.
			if(!updateDetails) {
				throw new APIException("GENERIC0010");
			}
			resultMap.put(AdvisoryConstants.JSON_KEY_NOTIFICATION_MESSAGE, AdvisoryConstants.MESSAGE_DETAILS_UPDATED);			
		} catch (APIException exp) {
			throw exp;
		}
		catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception occurred while posting Security Advisory Data", exp);
			throw new APIException("GENERIC0002", exp.getMessage());
		}
		return resultMap;
	}
 }
