/*
 * Routes each GET, PUT and POST enrollment request to a handler. The handler is chosen from the
 * template type behind the device's template token and the optional "action" query parameter.
 * process prepares the DeviceRequest, stores it as a request attribute, resolves the template type
 * and asks getServletForTemplate for a handler. The entry point then calls the same-named
 * three-argument method on that handler with the stored DeviceRequest. When no handler fits, the
 * null result makes that call fail, and handleExceptions turns this, like any other failure, into
 * a 403 and an IAMSecurityException.
 */
package com.me.mdm.enrollment.servlet;

import com.adventnet.i18n.I18N;
import com.adventnet.iam.security.IAMSecurityException;
import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.agent.servlets.DeviceRequestServlet;
import com.me.mdm.agent.servlets.android.GoogleAgentSignInServlet;
import com.me.mdm.agent.servlets.dep.DEPServlet;
import com.me.mdm.agent.servlets.dep.IOSACCertificateServlet;
import com.me.mdm.agent.servlets.dep.IOSACDEPMDMServiceServlet;
import com.me.mdm.agent.servlets.dep.IOSACMDMTrustProfileServlet;
import com.me.mdm.agent.servlets.dep.IOSDEPServlet;
import com.me.mdm.agent.servlets.ios.IOSADUEServlet;
import com.me.mdm.agent.servlets.windows.WpCheckInServlet;
import com.me.mdm.agent.servlets.windows.WpDiscoverServlet;
import com.me.mdm.agent.servlets.windows.WpTermsOfUseServlet;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;
import com.me.mdm.webclient.filter.UserAuthenticatedRequestServlet;
import com.me.mdm.webclient.service.MDMDiscoveryService;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MDMEnrollmentServlet extends DeviceRequestServlet {

	/**
	 * Key under which process stores the DeviceRequest; the do methods read it back for the
	 * handler, and handleExceptions reads it for logging.
	 */
	private static final String DEVICE_REQUEST_ATTR = MDMEnrollmentServlet.class.getName() + ".deviceRequest"; // No I18N
	public Logger deviceDataLog = Logger.getLogger("MDMDeviceDataLogger");
	/**
	 * Name of the query parameter that picks a handler within a template type.
	 */
	public static String actionParam = "action";
	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws IAMSecurityException {
		try {
			// A null from process makes the next line throw NullPointerException, which lands in
			// handleExceptions as a 403.
			UserAuthenticatedRequestServlet reqServlet = process(request);
			// The handler receives the same DeviceRequest that process stored, read back from the
			// attribute.
			reqServlet.doGet(request, response, (DeviceRequest) request.getAttribute(DEVICE_REQUEST_ATTR));
		} catch (Exception e) {
			handleExceptions(e, request, response);
		}		
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws IAMSecurityException {
		 // The router itself never serves the three-argument calls; only handlers returned by
		 // getServletForTemplate do.
		 throw new IAMSecurityException("UNAUTHORISED");
	}

	@Override
	protected final void doPut(HttpServletRequest request, HttpServletResponse response) throws IAMSecurityException {
		try {
			UserAuthenticatedRequestServlet reqServlet = process(request);
			reqServlet.doPut(request, response, (DeviceRequest) request.getAttribute(DEVICE_REQUEST_ATTR));
		} catch (Exception e) {
			handleExceptions(e, request, response);
		}
	}

	@Override
	public void doPut(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest)throws IAMSecurityException {
		 throw new IAMSecurityException("UNAUTHORISED");			
	}

	@Override
	protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws IAMSecurityException {
		try {
			UserAuthenticatedRequestServlet reqServlet = process(request);
			reqServlet.doPost(request, response, (DeviceRequest) request.getAttribute(DEVICE_REQUEST_ATTR));
		} catch (Exception e) {			
			handleExceptions(e, request, response);			
		}
	}

	/**
	 * A new handler instance is built on every call, so handlers share no state between requests.
	 */
	private UserAuthenticatedRequestServlet process(HttpServletRequest request) throws Exception {
		DeviceRequest deviceRequest = prepareDeviceRequest(request, deviceDataLog);
		request.setAttribute(DEVICE_REQUEST_ATTR, deviceRequest);
		String templateToken = deviceRequest.templateToken;
		// The Integer is unboxed to int when passed to getServletForTemplate; a null here would
		// throw there and end in the 403 path.
		Integer templateType = EnrollmentTemplateHandler.getTemplateTypeForTemplateToken(templateToken);
		// Null when the parameter is absent; several template types choose a default handler in
		// that case.
		String action = request.getParameter(actionParam);	
		return getServletForTemplate(templateType, action);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest)
			throws IAMSecurityException {
		 throw new IAMSecurityException("UNAUTHORISED");		
	}

	private void handleExceptions(Throwable throwable, HttpServletRequest request, HttpServletResponse response)
	        throws IAMSecurityException {
		deviceDataLog.log(Level.SEVERE, "[MDMEnrollmentServlet] Exception : ", // NO I18N
		        throwable);
		try {
			// A failing sendError is logged and swallowed so the exception below is always thrown.
			response.sendError(403, I18N.getMsg("dm.mdmod.common.NOT_AUTHORIED_CONTACT_ADMINISTRATOR")); //No I18N
		} catch (Exception ex) {
			deviceDataLog.log(Level.SEVERE, "[MDMEnrollmentServlet] Exception Occurred on sendError:", ex); // NO I18N
		}
		// Logs null if prepareDeviceRequest failed before the attribute was set.
		deviceDataLog.log(Level.INFO, "[MDMEnrollmentServlet] UnAuthenticated request: {0}", new Object[] { request.getAttribute(DEVICE_REQUEST_ATTR) }); // No I18N
		throw new IAMSecurityException("UNAUTHORISED"); // No I18N
	}
	
	/**
	 * Returns null for any unknown template type and for unmatched actions in the types that
	 * require one. Action matching is exact and case sensitive: type 31 with "termsOfUse" gives
	 * WpTermsOfUseServlet, while "TermsOfUse" gives null and therefore a 403.
	 */
	private UserAuthenticatedRequestServlet getServletForTemplate(int templateType, String action) {
		UserAuthenticatedRequestServlet servletObj = null;
		switch(templateType) {
			case 10:
				servletObj =  new IOSDEPServlet();
				break;
				
			case 13:
				servletObj =  new IOSADUEServlet();
				break;
				
			// Android template types
			case 20:
			case 21:
			case 22:
			case 23:
				// Any action other than "discovery", including no action, falls back to
				// DEPServlet.
				if(action != null && action.equals(MDMEnrollmentServletConstant.ANDROID_DISCOVERY)) {
					servletObj =  new MDMDiscoveryService();
				}
				else {
					servletObj =  new DEPServlet();
				}
				break;
				
			// Android Google sign-in template types
			case 25:
			case 26:
					// No default here: a missing action, or one outside these two, leaves
					// servletObj null.
					if(action != null) {
						switch(action) {
							case MDMEnrollmentServletConstant.ADMIN_SOLICITATION:
							case MDMEnrollmentServletConstant.DEVICE_PROVISIONING_TOKEN://Get token
								servletObj =  new GoogleAgentSignInServlet();
								break;
							}
					}
					break;
																										
			// Windows Azure template types
			case 30:
			case 31:
			case 32:
			case 33:
					// Only these three actions are served; any other action, or none, returns
					// null.
					if(action != null) {
						switch(action) {
							case MDMEnrollmentServletConstant.CHECKIN:
								servletObj =  new WpCheckInServlet();
								break;
								
							case MDMEnrollmentServletConstant.DISCOVER:
								servletObj =  new WpDiscoverServlet();
								break;
								
							case MDMEnrollmentServletConstant.AZURE_TERMS_OF_USE:
								servletObj =  new WpTermsOfUseServlet();
								break;
						}
					}
					break;
					
			// iOS AC MDM template type; without an action it is served like template type 10
			case 11:
					// An unrecognised action yields null rather than the no-action default below.
					if(action != null) {
						switch(action) {
						case MDMEnrollmentServletConstant.CERTIFICATE:
							servletObj =  new IOSACCertificateServlet();
							break;
							
						case MDMEnrollmentServletConstant.TRUSTPROFILE:
							servletObj =  new IOSACMDMTrustProfileServlet();
							break;
							
						case MDMEnrollmentServletConstant.SERVICE:
							servletObj =  new IOSACDEPMDMServiceServlet();
							break;
						}
					}
					else {
						servletObj =  new IOSDEPServlet();
					}
					break;
					
			// Named actions pick the migration or discovery handler, no action picks DEPServlet,
			// and any other action yields null.
			case 50:
					if(action != null) {
						switch(action) {
							case MDMEnrollmentServletConstant.IOSPROFILEMIGRATION:
								servletObj =  new IOSDEPServlet();
								break;
								
							case MDMEnrollmentServletConstant.ANDROID_DISCOVERY:
								servletObj =  new MDMDiscoveryService();
								break;
							}
					}
					else {
						servletObj =  new DEPServlet();
					}
					break;
					
			// Handled exactly like an unknown type.
			case -1:
				servletObj = null;
				break;
			default:
				servletObj = null;
				break;
		}
		return servletObj;
	}

	/**
	 * Action values matched against the action parameter in getServletForTemplate.
	 */
	public static final class MDMEnrollmentServletConstant {
		public static final String CHECKIN = "checkin";									//Check in Azure RMSP enrollment
		public static final String DISCOVER = "discover";								//Discover Azure RMSP
		public static final String AZURE_TERMS_OF_USE = "termsOfUse";					//Azure RMSP terms of use
		public static final String CERTIFICATE = "certificate";							//ios AC mdm certificate
		public static final String TRUSTPROFILE = "trustprofile";
		public static final String SERVICE = "service";									//IOS AC DEP MDM map service response
		public static final String ANDROID_DISCOVERY = "discovery";						//Android DEP Discovery
		public static final String MIGRATION = "migration";
		public static final String IOSPROFILEMIGRATION = "ios_profile_migration";		//ios profile migration
		public static final String ADMIN_SOLICITATION = "AdminEnrollAgentSolicitation";	//Admin enroll agent solicitation
		public static final String DEVICE_PROVISIONING_TOKEN = "DeviceProvisioningToken";	//Get token
	}
}
