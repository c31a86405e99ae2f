/*
 * Handles the agent's Android enterprise enrollment request. For the admin-enrollment solicitation
 * action it resolves the customer from the template token, builds a solicitation message, passes
 * it to the admin enrollment handler, and then redirects the browser. The redirect goes to the
 * authentication URL in the handler's response when there is one. Otherwise it goes to Google's
 * enrollment page with a freshly fetched enrollment token. Unknown actions, unconfigured customers
 * and exceptions all redirect to the invalid-enrollment page, and GET requests run the same POST
 * logic.
 */
package com.me.mdm.agent.servlets.android;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.logger.DMSecurityLogger;
import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;
import com.me.mdm.googlemgmt.Utils.AMAPIEnrollmentUtil;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;
import com.me.mdm.server.dep.AdminEnrollmentHandler;
import com.me.mdm.server.enrollment.MDMAndroidEnrollmentHandler;
import com.me.mdm.server.enrollment.MDMEnrollmentHandler;
import com.me.mdm.webclient.filter.UserAuthenticatedRequestServlet;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GoogleAgentSignInServlet extends UserAuthenticatedRequestServlet{

	public Logger LOGGER = Logger.getLogger("MDMEnrollment");
	
	public Logger deviceDataLog = Logger.getLogger("MDMDeviceDataLogger");

	/**
     * It received enrollment request from agent for Android for Work Solicitation 
     * 
     */
	@Override
	public void doPost(HttpServletRequest request,
			HttpServletResponse response, DeviceRequest deviceRequest)
			throws IAMSecurityException, IOException {
		
		// Client IP and user agent go to the admin enrollment handler. The user agent also selects
		// the enrollment handler used to fetch the token.
		SecurityRequestWrapper srw = MDMUtil.getInstance().getSecurityRequestWrapper(request);
		String ip = srw.getRemoteUserIPAddr();
		String userAgentStr = srw.getUserAgent().toString();
		
		String action = srw.getParameter("action"); //No I18N
		GoogleForWorkSettings googleForWorkSettings = new GoogleForWorkSettings();
		
		try{
			// A missing action parameter makes the switch on a null string throw
			// NullPointerException, which the catch below turns into the invalid redirect.
			switch (action) { 
				case "AdminEnrollAgentSolicitation" :
					String templateToken = srw.getParameter("templateToken");
					Long customerId = EnrollmentTemplateHandler.getCustomerIdForTemplateToken(templateToken);
					
					// Only customers with Android for Work configured continue. A null result here
					// would fail when unboxed in the if and end in the catch.
					Boolean isEnterpriseEnrolled = googleForWorkSettings.isAFWConfigured(customerId);
					
					if(isEnterpriseEnrolled){
						
						// Provisioning info is carried into the solicitation message together with
						// the customer and template token.
						String provisioningId = request.getParameter("provisioningInfo");
						
						DMSecurityLogger.info(LOGGER, "GoogleAgentSignInServlet", "doPost", "GoogleAgentSignInServlet Received Data: {0} {1}", new Object[]{templateToken, provisioningId}); //No I18N
						
						JSONObject solicitationMsg = new AMAPIEnrollmentUtil().buildAdminSolicitationMsg(customerId, provisioningId, templateToken);
						AdminEnrollmentHandler dep = new AdminEnrollmentHandler();

						JSONObject responseJSON = dep.processMessage(ip, userAgentStr, solicitationMsg);
						DMSecurityLogger.info(LOGGER, "GoogleAgentSignInServlet", "doPost", "[GoogleAgentSignInServlet] Solicitation response: {0}", new Object[] {responseJSON}); //No I18N
						
						// getJSONObject throws if MessageResponse is absent, which leads to the
						// invalid redirect. optLong yields 0 and optString yields an empty string
						// when their keys are missing.
						JSONObject msgResponse = responseJSON.getJSONObject("MessageResponse");
						Long enrollmentRequestID = msgResponse.optLong("EnrollmentReqID");
						String authURL  =  msgResponse.optString("AutherzationURL");
						// An empty or absent AutherzationURL means no sign-in step. For example,
						// "" gives false, and the else branch fetches an enrollment token instead.
						boolean isAuthenticationRequired = !MDMStringUtils.isEmpty(authURL);
						if(isAuthenticationRequired)
						{
							response.sendRedirect(authURL);
						}
						else
						{
							//Should land on a different safe URL
							LOGGER.log(Level.INFO, "[GoogleAgentSignInServlet] No authentication found. Redirecting to the authentication page after landing on a safe URL. ERID {0}", enrollmentRequestID);
							
							// The template's provisioning mode is required to request the
							// enrollment token for this request ID and customer.
							Long templateId = EnrollmentTemplateHandler.getTemplateIDForTemplateToken(templateToken);
							int provisioningMode = new MDMAndroidEnrollmentHandler().getAndroidTemplatesProvisioningMode(templateId);
							
							String enrollmentToken = MDMEnrollmentHandler.getEnrollmentHandler(userAgentStr).getEnrollmentToken(enrollmentRequestID, customerId, provisioningMode);
							// The token is appended as the et query parameter of the enrollment
							// page.
							response.sendRedirect("https://enterprise.google.com/android/enroll?et="+enrollmentToken);
						}
					}
					else{
						LOGGER.log(Level.INFO, "[GoogleAgentSignInServlet] AdminEnrollAgentSolicitation Message - Since AFW is not configured, aborting the enrollment");
						response.sendRedirect("https://enterprise.google.com/android/enroll/invalid");
					}
					break;
				default:
					LOGGER.log(Level.INFO, "[GoogleAgentSignInServlet] No supported action {0}", action);
					response.sendRedirect("https://enterprise.google.com/android/enroll/invalid");	
					break;
			}
		}
		catch(Exception exception)
		{
			// Any failure in the flow, including runtime exceptions from the lookups, is logged
			// and still answered with the invalid redirect.
			LOGGER.log(Level.SEVERE, "[GoogleAgentSignInServlet] Exception while processing POST call", exception);
			response.sendRedirect("https://enterprise.google.com/android/enroll/invalid");
		}
	}
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException 
	{
		try
		{
			// GET runs the same action handling as POST, with parameters read the same way.
			// Anything escaping it, such as an exception from sendRedirect inside doPost's catch,
			// is only logged here.
			doPost(request, response, deviceRequest);
		}
		catch(Exception exception)
		{
			LOGGER.log(Level.SEVERE, "[GoogleAgentSignInServlet] Exception while processing GET call ",exception);
		}
	}
}
