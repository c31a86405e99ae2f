package com.me.ems.onpremise.security.securityadvisory.api.v1.model;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.creator.CreatorDataPost;
import com.me.ems.onpremise.security.securityadvisory.core.AdvisoryConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AdvisoryOldFlowManager {
	private static final Logger LOGGER = Logger.getLogger("SecurityLogger");
	
	/**
	 * Posts the modified custom advisory fields to the old creator form, together with
	 * the Domain Address (NAT Address) and Build Version fields.
	 * On success the Security Advisory details are also updated in DB.
	 * @return true if the old creator form was updated
	 */
	public boolean breachNotificationSchedulerUpdate() {
		boolean updateStatus = false;
		AdvisoryManager advisoryManager = new AdvisoryManager();
		Properties existingData = AdvisoryManager.getExistingAdvisoryData();
    	String uniqueID = existingData.getProperty(AdvisoryConstants.UNIQUE_ID);
    	if(!uniqueID.equals(AdvisoryConstants.DEFAULT_UNIQUE_FORM_ID)) {
    		boolean isChangeInCustomAdvisory = advisoryManager.isChangeInCustomAdvisory();
    		if(isChangeInCustomAdvisory) {
    			Properties advisoryProps = advisoryManager.customAdvisoryDetails.getCustomAdvisoryProperties();
	    		advisoryProps.put(AdvisoryConstants.IP_ADDRESS_FIELD, getDCServerIPAddressDetail());
	    		advisoryProps.put(AdvisoryConstants.SECURITY_ADVISORY_LAST_UPDATE_TIME, getTimeCreatorFormat(SyMUtil.getCurrentTime()));	//Server time in creator date format
	    		advisoryProps.put(AdvisoryConstants.BUILD_VERSION, AdvisoryManager.getBuildNumber());
	    		advisoryProps.put(AdvisoryConstants.DOMAIN_ADDRESS, advisoryProps.get(AdvisoryConstants.NAT_ADDRESS));	// Old form expects NAT Address as Domain Address
	    		advisoryProps.remove(AdvisoryConstants.NAT_ADDRESS);
	    		advisoryProps.putAll(existingData);	// Getting back the Unique Form ID data
	
				JSONObject advisoryData = AdvisoryManager.convertCreatorFormat(advisoryProps);
				
				Properties proxyDetails = CreatorDataPost.getProxyProps("http://creator.zoho.com");
				JSONObject creatorResponse = CreatorDataPost.getCreatorResponse(AdvisoryConstants.SECURITY_ADVISORY_OLD_FORM_URL, proxyDetails, advisoryData);
				if(creatorResponse != null && creatorResponse.getInt("code") == 3000) {
					LOGGER.log(Level.INFO, "Successfully updated Security Advisory Data to old creator form");
					advisoryProps.put(AdvisoryConstants.NAT_ADDRESS, advisoryProps.get(AdvisoryConstants.DOMAIN_ADDRESS));
					advisoryProps.remove(AdvisoryConstants.DOMAIN_ADDRESS);
					advisoryProps.remove(AdvisoryConstants.IP_ADDRESS_FIELD);
					advisoryProps.replace(AdvisoryConstants.SECURITY_ADVISORY_LAST_UPDATE_TIME, String.valueOf(SyMUtil.getCurrentTime()));
					AdvisoryManager.updateSecurityAdvisoryDB(advisoryProps);
					updateStatus = true;
				}
				else {
					LOGGER.log(Level.INFO, "Error occurred while posting Security Advisory Data to old creator form");
				}
    		}
    	}
		return updateStatus;
	}
	
    /**
     * Returns IP address of the DCServer
     *
     * @return the IP address
     */
    public String getDCServerIPAddressDetail() {
    	String ipAddress = "";
        try {
            Properties dcServerInfoProperties = SyMUtil.getDCServerInfo();
            if (dcServerInfoProperties != null && !dcServerInfoProperties.isEmpty()) {
                ipAddress = (String) dcServerInfoProperties.get("SERVER_MAC_IPADDR");
            }
        } catch (final Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception occurred while fetching Server IP Address for Secuirty Advisory", exp);
        }
        return ipAddress;
    }
	
	/**
     * Method to get the given time in Creator format
     *
     * @param currentTime time in milliseconds
     * @return the formatted time
     */
    public String getTimeCreatorFormat(final long currentTime) {
        final Date date = new Date(currentTime);
        final SimpleDateFormat formatter = new SimpleDateFormat(AdvisoryConstants.CREATOR_DATE_FORMAT);
        return formatter.format(date);
    }
}
