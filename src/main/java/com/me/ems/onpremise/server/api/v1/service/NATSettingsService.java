/*
 * Backs the NAT settings REST API by reading stored NAT values and port details, validating a
 * proposed NAT address and saving new settings. The real work is handed to the NATHandler
 * singleton and to the NAT settings API handler from ApiFactoryProvider. Failures are logged and
 * turned into APIException values that carry a NAT error code and a message key. Validation
 * gathers every problem found by the reachability, public-address, managed-endpoint and
 * update-safety checks, then throws once. The class keeps no state besides its logger.
 */
package com.me.ems.onpremise.server.api.v1.service;

import com.me.devicemanagement.framework.webclient.settings.SettingsUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.license.LicenseUtil;
import com.me.devicemanagement.onpremise.server.settings.nat.NATHandler;
import com.me.devicemanagement.onpremise.server.settings.nat.NATObject;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.security.securitysettings.SecuritySettingsUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class NATSettingsService {
	private static Logger logger =  Logger.getLogger(NATSettingsService.class.getName());
	
	/**
	 * NATHandler first fills an empty map with the stored NAT values, then the API handler turns
	 * that map into the port details returned. Any exception becomes BAD_REQUEST with NAT70800.
	 */
	public Map getNATSettings() throws APIException {
		HashMap migrationDetails = new HashMap();
		HashMap returnMap = new HashMap();
		try{
			migrationDetails = NATHandler.getInstance().setNATvaluesInForm(migrationDetails);
			returnMap = ApiFactoryProvider.getNATSettingsAPIHandler().getNATPortDetails(migrationDetails);
			return returnMap;
		}catch(Exception e){
			logger.log(Level.WARNING, "Exception while getting the NAT details.", e);
			throw new APIException(Response.Status.BAD_REQUEST, "NAT70800", "dc.admin.server.nat.get_details_failed");
		}
	}
	
	/**
	 * Copies the four port fields from the request's camelCase keys into the upper-case keys on
	 * NATObject, so an absent request key is stored as null. Returns whatever status string
	 * NATHandler produces, and rethrows any exception unchanged after logging it.
	 */
	public String isNATUpdateSafe(String natAddress, Map natDetails) throws APIException {
		try{
			NATObject object = new NATObject();
			HashMap portDetails = new HashMap();
			
			object.givenNATAddress = natAddress;
			
			portDetails.put("NAT_CHAT_PORT", natDetails.get("natChatPort"));
            portDetails.put("NAT_HTTPS_PORT", natDetails.get("natHttpsPort"));
            portDetails.put("NAT_NS_PORT", natDetails.get("natNsPort"));
            portDetails.put("NAT_RDS_HTTPS_PORT", natDetails.get("natRdsHttpsPort"));
            
            object.natPorts=portDetails;
            String status = NATHandler.getInstance().checkIsNATUpdateSafe(object);
            return status;
			
		}catch(Exception ex){
			logger.log(Level.SEVERE, "Exception while Nat Update Safe check details.", ex);
			throw ex;
		}
	}
	
	/**
	 * Returns 202 (ACCEPTED) only when no check adds a message key. Otherwise it throws.
	 */
	public int getNatAddressValidationStatus(String natAddress, Map natDetails) throws APIException {
		// The LinkedHashMap lists message keys in the order the checks ran. A key added twice,
		// such as the not_safe key from both the endpoint and update-safety checks, appears once.
		Map errorMsg = new LinkedHashMap();
		String errorCode = "NAT70804"; 
		try{
			try{
				try{
					// Waits up to 5000 ms. An unreachable host and an unresolvable name both
					// record the same invalid-address key.
					boolean validationStatus = InetAddress.getByName(natAddress).isReachable(5000);
					if(!validationStatus){
						errorMsg.put("ems.admin.server.nat.address.invalid", null);
					}
				} catch(UnknownHostException unknownHostException){
					errorMsg.put("ems.admin.server.nat.address.invalid", null);
					logger.log(Level.INFO, "validateNatAddress(): unable to reach the natAddress", unknownHostException);
				}
				String natType = (String) natDetails.get("natType");
				// A public NAT address is rejected if it equals this server's host name or
				// canonical name, or if it is an IP that isValidPublicIP refuses. A host name that
				// is not an IP skips the last test.
				if(natType.equalsIgnoreCase("public")){
					if ((InetAddress.getLocalHost().getHostName().equalsIgnoreCase(natAddress)) || (InetAddress.getLocalHost().getCanonicalHostName().equalsIgnoreCase(natAddress)) || ((NATHandler.getInstance().isIP(natAddress)) && !(NATHandler.getInstance().isValidPublicIP(natAddress)))) {
						errorMsg.put("ems.admin.server.nat.public_address_invalid", null);
					}
				}
			}catch(IOException e){
				logger.log(Level.SEVERE,"validateNatAddress(): Exception while validating the natAddress", e);
			}
			
			// Any managed endpoint (count above zero) makes the change unsafe.
			int managedEndpointsCount = LicenseUtil.getManagedEndpoints();
			if(managedEndpointsCount>0){
				errorMsg.put("dc.admin.server.nat.not_safe", null);
			}
			String status = isNATUpdateSafe(natAddress,natDetails);
			// update_safe adds nothing and update_not_safe adds a key. Any other status is thrown
			// at once as NAT70803 with the status as argument, and keys collected so far are
			// dropped.
			if(!status.equals("update_safe")){
				if(status.equals("update_not_safe")){
					errorMsg.put("dc.admin.server.nat.not_safe", null);
				}else{
					throw new APIException(Response.Status.BAD_REQUEST, "NAT70803", "dc.admin.server.nat.SSL_hostname_mismatch", status);
				}
			}
			if (errorMsg.size() > 0){
				throw new APIException(Response.Status.BAD_REQUEST, errorCode, errorMsg);
			}
		}catch(APIException apiException){
			logger.log(java.util.logging.Level.SEVERE,"Exception while validating the NAT Address with error Code = "+apiException.getErrorCode(), apiException);
			throw apiException;
		}catch (Exception exception){
			logger.log(java.util.logging.Level.SEVERE,"Exception while validating the NAT Address", exception);
			throw new APIException("GENERIC0005","ems.rest.api.internal_error");
		}
		return Response.Status.ACCEPTED.getStatusCode();
	}
	
	/**
	 * Returns a single-entry map whose isNATConfigured value comes from SettingsUtil.
	 */
	public Map isNATConfigured() {
		Map natConfigurationDetails = new HashMap();
		natConfigurationDetails.put("isNATConfigured",SettingsUtil.isNATConfigured());
		return natConfigurationDetails;
	}
	
	/**
	 * Steps run in order: port availability check, save, NAT-changed listeners, then the security
	 * advisory lookup. Success returns 201 with status and securityAdvisoryCode. APIException
	 * passes through, and other errors become NAT70801.
	 */
	public Response saveNATSettings(Map migrationDetails) throws APIException {
		HashMap returnMap = new HashMap();
		try {
			HashMap processMap = ApiFactoryProvider.getNATSettingsAPIHandler().checkPortAvailability(migrationDetails);
			
			NATObject natObj = NATHandler.getInstance().saveNATsettings(processMap);
			String status = natObj.statusOnSavingNATdetails;
			NATHandler.getInstance().invokeNATChangedListeners(natObj);
			returnMap.put("status",status);
			returnMap.put("securityAdvisoryCode", SecuritySettingsUtil.getInstance().getSecurityAdvisoryCodeAfterSavedNatSetting());
		}catch(APIException ex){
			logger.log(Level.SEVERE, "Exception while saving the nat details..", ex);
			throw ex;
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception while saving the nat details..", e);
			throw new APIException(Response.Status.BAD_REQUEST, "NAT70801", "dc.admin.server.nat.save_details_failed");
		}
		return Response.status(Response.Status.CREATED).entity(returnMap).build();
	}
}
