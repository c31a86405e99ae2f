/*
 * Handles two enrollment URL shapes. It takes the action from the first path segment, then either
 * answers directly or redirects the device to /mdm/client/v1/enroll. Both container entry points
 * first store the prepared DeviceRequest as a request attribute and then switch on the action. Any
 * exception is logged, rethrown and turned by handleExceptions into a 403 response followed by an
 * IAMSecurityException. The inherited three-argument overloads are blocked, so the private
 * handlers are reached only through the two-argument doGet and doPost.
 */
package com.me.mdm.enrollment.servlet;

import com.adventnet.i18n.I18N;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.agent.servlets.DeviceRequestServlet;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.codec.binary.Hex;

public class MDMEnrollmentRedirectionServlet extends DeviceRequestServlet {

	public Logger deviceDataLog = Logger.getLogger("MDMDeviceDataLogger");
	public Logger mdmLogger = Logger.getLogger("MDMLogger");
	
	/**
	 * Request attribute key, qualified by the class name, holding the prepared DeviceRequest for
	 * the whole request so handleExceptions can log it.
	 */
	private static final String DEVICE_REQUEST_ATTR = MDMEnrollmentRedirectionServlet.class.getName() + ".deviceRequest"; // No I18N
	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws IAMSecurityException {
		try {
	        processGetRequest(request, response);
        } catch (Exception e) {
        	// Every failure, including ones already logged by the handler, ends here, so the
        	// caller gets a 403 and an IAMSecurityException instead of the original error.
        	handleExceptions(e, request, response);
        }
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest)
			throws IAMSecurityException {
		// Rejects the base class's DeviceRequest entry point; requests must arrive through the
		// two-argument doGet.
		throw new IAMSecurityException("UNAUTHORISED");		
	}

	@Override
	protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws IAMSecurityException {
		try{
			processPostRequest(request, response);
		}catch(Exception e){
			handleExceptions(e, request, response);	
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest)
			throws IAMSecurityException {
		throw new IAMSecurityException("UNAUTHORISED");
		
	}

	/**
	 * Logs the cause, tries to send a localized 403, logs the stored device request and then
	 * always throws.
	 */
	private void handleExceptions(Throwable throwable, HttpServletRequest request, HttpServletResponse response)
	        throws IAMSecurityException {
		deviceDataLog.log(
		        Level.SEVERE,
		        "[MDMEnrollmentServlet] Exception : ", // NO I18N
		        throwable);
		try {
			response.sendError(403, I18N.getMsg("dm.mdmod.common.NOT_AUTHORIED_CONTACT_ADMINISTRATOR")); //No I18N
		} catch (Exception ex) {
			deviceDataLog.log(
			        Level.SEVERE,
			        "[MDMEnrollmentServlet] Exception Occurred on sendError:", ex); // NO I18N
		}
		// If prepareDeviceRequest itself failed, the attribute was never set and null is logged.
		deviceDataLog.log(Level.INFO, "[MDMEnrollmentServlet] UnAuthenticated request: {0}", new Object[] { request.getAttribute(DEVICE_REQUEST_ATTR) }); // No I18N
		throw new IAMSecurityException("UNAUTHORISED"); // No I18N

	}
	
	private void processGetRequest(HttpServletRequest request , HttpServletResponse response ) throws Exception {
		// Stored before any parsing, so a later failure can still log which device sent the
		// request.
		request.setAttribute(DEVICE_REQUEST_ATTR, prepareDeviceRequest(request, deviceDataLog));
		List<String> pathParamList = MDMStringUtils.getPathParamList(request.getPathInfo());
		// An empty path gives "", which matches no case, so neither status nor body is set.
		String action = pathParamList.size() != 0 ? pathParamList.get(0) : "";
		
		mdmLogger.log(Level.INFO, "[MDMEnrollmentRedirectionServlet][GET] Going to handle the process for the action - {0}", action); // NO I18N
		
		try {
			switch(action) {	
				case "discover" : //GET Window Azure Discover
					String responseData = "";					
					response.setStatus(200);
					response.getWriter().write(responseData);
					break;
				
				case "accountdrivenuserenrollmentredirect":
					// The second path segment carries the enroll query parameters in hex form; a
					// path with only the action segment makes get(1) throw and ends in the 403
					// path.
					Map<String, String> queryParams = MDMUtil.extractQueryParamsFromHexString(pathParamList.get(1));
					// The user identifier comes from the live request parameters, not from the hex
					// segment.
					String managedAppleId = request.getParameter("user-identifier");
					String templateToken = queryParams.get("templateToken");
					String encapiKey = queryParams.get("encapiKey");

					// Each value goes through UriBuilder.queryParam, which encodes it, instead of
					// being concatenated by hand.
					String redirectUrl = UriBuilder.fromPath("/mdm/client/v1/enroll")
							.queryParam("templateToken", templateToken)
							.queryParam("encapiKey", encapiKey)
							.queryParam("user-identifier", managedAppleId)
							.build()
							.toString();

					// A 302 sends the client to the enroll endpoint with a fresh GET.
					response.setStatus(302);
					response.setHeader("Location", redirectUrl);
					break;
			}
		} catch (Exception ex) {
			// Logged and rethrown so doGet still answers with a 403.
			mdmLogger.log(Level.WARNING, "[MDMEnrollmentRedirectionServlet] - Exception in Window Azure Discovery [GET] : ", ex); //No I18N
			throw ex;
		}
		
	}
	
	private void processPostRequest(HttpServletRequest request , HttpServletResponse response) throws Exception {
		request.setAttribute(DEVICE_REQUEST_ATTR, prepareDeviceRequest(request, deviceDataLog));
		List<String> pathParamList = MDMStringUtils.getPathParamList(request.getPathInfo());
		String action = pathParamList.size() != 0 ? pathParamList.get(0) : "";
		mdmLogger.log(Level.INFO, "[MDMEnrollmentRedirectionServlet][POST] Going to handle the process for the action - {0}", action); // NO I18N
		try {
			switch(action) {
				case "discover":			
					// Hex pairs become bytes, and those bytes become a string in the platform
					// default charset; the result is appended as the raw query string without
					// further encoding.
					String queryParam = new String(Hex.decodeHex(pathParamList.get(1).toCharArray()));					
					response.setContentType("application/soap+xml");					
					String requestUrl = "/mdm/client/v1/enroll?" + queryParam;
					// 307 rather than 302 tells the client to repeat the same POST, body included,
					// at the enroll URL.
					response.setStatus(307);
					response.addHeader("Location", requestUrl);
					break;
			}
			
		} catch (Exception exception) {
			mdmLogger.log(Level.WARNING, "[MDMEnrollmentRedirectionServlet] - Exception in Window Azure Discovery [POST] : ", exception); //No I18N
			throw exception;
		}
		
	}
	
	
}
