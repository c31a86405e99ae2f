/*
 * Exposes REST endpoints for reading and saving general configuration settings, USB report and USB
 * alert settings, and the device friendly-name notification. Each handler resolves the customer
 * from the request's X-Customer property, falling back to the default customer when it is absent
 * or "all". It then passes the work to one shared settings service. The two USB save endpoints
 * also require the caller to hold the SecUSB_Epr role, logging a warning and failing with 401
 * otherwise; the matching GET endpoints have no such check. Saving the friendly-name notification
 * depends only on the user, not the customer.
 */
package com.me.dc.configuration.api.v1.controller;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.service.ConfigSettingsService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("configuration")
@CustomerSegmented(requireCustomerID = true)
public class ConfigSettingsController {

  /**
   * A single service instance is shared by every handler of this controller; all persistence and
   * lookups go through it.
   */
  ConfigSettingsService util = new ConfigSettingsService();

  /**
   * Named logger that records rejected USB settings saves.
   */
  private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");

  @PUT
  @Path("settings")
  @Consumes("application/saveConfigSettings.v1+json")
  @Produces("application/configSettingsStatus.v1+json")
  public Map saveConfigSettings(Map settingsMap, @Context ContainerRequestContext requestContext)
      throws DCAPIException {
    String customerIdStr = (String) requestContext.getProperty("X-Customer");
    // E.g. "17" gives customer 17, while null, "all" or "ALL" give the default customer; a
    // non-numeric value makes parseLong throw NumberFormatException.
    Long customerId = (customerIdStr != null) && (!customerIdStr.equalsIgnoreCase("all"))
        ? Long.parseLong(customerIdStr)
        : CustomerInfoUtil.getInstance().getDefaultCustomer();
    DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
    // General settings are saved under the user's name, whereas the USB role checks use the login
    // ID.
    return this.util.saveConfigSettings(settingsMap, dcUser.getName(), customerId);
  }

  @GET
  @Path("settings")
  @Produces("application/configSettingsDetails.v1+json")
  public Map getConfigurationSettings(@Context ContainerRequestContext requestContext)
      throws Exception {
    String customerIdStr = (String) requestContext.getProperty("X-Customer");
    Long customerId = (customerIdStr != null) && (!customerIdStr.equalsIgnoreCase("all"))
        ? Long.parseLong(customerIdStr)
        : CustomerInfoUtil.getInstance().getDefaultCustomer();
    // Reading general settings needs only the customer ID.
    return this.util.getConfigSettings(customerId);
  }
  
	@PUT
	@Path("USBReport/settings")
	@Consumes("application/saveUSBReportSettings.v1+json")
	@Produces("application/USBReportSettingsStatus.v1+json")
	public Map saveUsbReportValues(Map settingsMap, @Context ContainerRequestContext requestContext)
			throws DCAPIException {
		String customerIdStr = (String) requestContext.getProperty("X-Customer");
		Long customerId = (customerIdStr != null) && (!customerIdStr.equalsIgnoreCase("all"))
				? Long.parseLong(customerIdStr)
				: CustomerInfoUtil.getInstance().getDefaultCustomer();
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		// The role check runs after customer resolution but before anything is saved, so an
		// unauthorized request changes nothing.
		Boolean isSecureUSBEpr = DMUserHandler.isUserInRole(dcUser.getLoginID(),
				"SecUSB_Epr");
		if (!isSecureUSBEpr) {
			configActionlog.log(Level.WARNING, "USB alert setting config disable for prof license ");
			throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,
					"dc.rest.authentication.unauthorized");
		}
		return util.saveUsbReportValues(settingsMap, customerId);
	}

  
  @GET
  @Path("USBReport/settings")
  @Produces("application/USBReportDetails.v1+json")
  public Map getUSBReportValues(@Context ContainerRequestContext requestContext)
      throws Exception {
    String customerIdStr = (String) requestContext.getProperty("X-Customer");
    Long customerId = (customerIdStr != null) && (!customerIdStr.equalsIgnoreCase("all"))
        ? Long.parseLong(customerIdStr)
        : CustomerInfoUtil.getInstance().getDefaultCustomer();
    // Reading USB report settings has no role gate, unlike saving them.
    return this.util.getUSBReportValues(customerId);
  }
  
  @PUT
	@Path("USBAlert/settings")
	@Consumes("application/saveUSBAlertSettings.v1+json")
	@Produces("application/USBAlertSettingsStatus.v1+json")
  public Map saveUsbAlertReportValues(Map settingsMap, @Context ContainerRequestContext requestContext)
	  throws DCAPIException {            
	String customerIdStr = (String) requestContext.getProperty("X-Customer");
	Long customerId = (customerIdStr != null) && (!customerIdStr.equalsIgnoreCase("all"))
	      ? Long.parseLong(customerIdStr)
	      : CustomerInfoUtil.getInstance().getDefaultCustomer();
	DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
	// Same SecUSB_Epr gate as the USB report save, with the same warning and 401 error.
	Boolean isSecureUSBEpr = DMUserHandler.isUserInRole(dcUser.getLoginID(),
			"SecUSB_Epr");
	if (!isSecureUSBEpr) {
		configActionlog.log(Level.WARNING, "USB alert setting config disable for prof license ");
		throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,
				"dc.rest.authentication.unauthorized");
	}
    return util.saveUsbAlertReportValues(settingsMap, customerId);
  }
  
  @GET
	@Path("USBAlert/settings")
	@Produces("application/USBAlertReportDetails.v1+json")
	public Map getUSBAlertReportValues(@Context ContainerRequestContext requestContext) throws Exception {
		String customerIdStr = (String) requestContext.getProperty("X-Customer");
		Long customerId = (customerIdStr != null) && (!customerIdStr.equalsIgnoreCase("all"))
				? Long.parseLong(customerIdStr)
				: CustomerInfoUtil.getInstance().getDefaultCustomer();
		// Alert settings are read per customer, with no role check.
		return this.util.getUSBAlertReportValues(customerId);
	}

   /*
    * This method returns the DeviceFriendlyName Notification details for the user and customer.
    */

  @GET
	@Path("DeviceFriendlyNameNotification")
	@Produces("application/DeviceFriendlyNameDetails.v1+json")
	public Map getDeviceFriendlyNameNotification(@Context ContainerRequestContext requestContext) throws Exception {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		String customerIdStr = (String) requestContext.getProperty("X-Customer");
		Long customerId = (customerIdStr != null) && (!customerIdStr.equalsIgnoreCase("all"))
				? Long.parseLong(customerIdStr)
				: CustomerInfoUtil.getInstance().getDefaultCustomer();
		// The details depend on both the user and the resolved customer.
		return this.util.getDeviceFriendlyNameDetail(dcUser,customerId);
	}

  /*
  * This method is used to save DeviceFriendlyName Notification settings.
  */

  @POST
	@Path("DeviceFriendlyNameNotification")
	@Produces("application/DeviceFriendlyNameNotificationStatus.v1+json")
  public Map saveDeviceFriendlyNameNotification(@Context ContainerRequestContext requestContext)
  throws DCAPIException {         
	// No body is consumed and no customer is resolved; the service receives only the user.
	DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();        
	return util.setDeviceFriendlyNameDetail(dcUser);
}
}
