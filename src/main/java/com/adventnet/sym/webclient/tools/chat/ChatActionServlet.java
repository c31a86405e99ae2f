/*
 * Handles a GET request that opens the voice/video call window for the resource given in the
 * resourceID parameter. Users without the Common_Write role must pass DCChatUtil's per-request
 * check for their login and that resource, or they are forwarded to the error page. The customer
 * id is the default customer, or in MSP mode the customer that owns the resource. It is stored as
 * a request attribute before forwarding to the caller page. Failures are logged and answered with
 * status 500 if nothing has been committed yet.
 */
package com.adventnet.sym.webclient.tools.chat;

import com.adventnet.sym.webclient.chat.DCChatUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChatActionServlet extends HttpServlet{

	private static Logger logger = Logger.getLogger("ChatClientLogger");

	private static String sourceClass = ChatActionServlet.class.getSimpleName();
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	{
		// Builds the log prefix "ChatActionServlet::doGet - ", which is filled into the {0}
		// placeholder of each log message.
		String sourceMethod = String.format("%s::%s - ", sourceClass, "doGet");
		logger.log(Level.INFO, "{0}Going to initiate voice/video call window", sourceMethod);

		// The parameter is parsed before the try block. A missing or non-numeric resourceID
		// therefore raises NumberFormatException outside the catch below.
		Long resourceId = Long.valueOf(request.getParameter("resourceID"));
		// This stays the customer id unless MSP mode replaces it with the resource's own customer.
		Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();

		try
		{
        	// The page starts as the error page so the unauthorized branch can forward there. It
        	// is reassigned to the caller page only after the checks pass.
        	String fwdPage = "jsp/common/errorPage.jsp";

			Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

			// Holders of Common_Write skip the per-request validity check for this login and
			// resource.
			boolean isAdmin = request.isUserInRole("Common_Write");

			if(!isAdmin){
				boolean isValidRequest = DCChatUtil.getInstance().isValidChatRequest(loginId, request, resourceId);
				if(!isValidRequest)
				{
					logger.log(Level.WARNING, "{0}Unauthorized user to perform this operation. Login ID : {1}", new Object[]{sourceMethod, loginId});
					request.getRequestDispatcher(fwdPage).forward(request, response);
					// Returning here stops the method from forwarding a second time to the caller
					// page.
					return;
		        }
			}

			if(CustomerInfoUtil.getInstance().isMSP())
			{
				customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceId);
			}

			// The resolved customer id reaches the forwarded page as the request attribute
			// customerID.
			request.setAttribute("customerID", customerId);

			fwdPage = "jsp/tools/dcCall/caller.jsp"; 
			request.getRequestDispatcher(fwdPage).forward(request, response);
		}
		catch(Exception e)
		{
			// Failures are logged and an error status is sent when the response is still open.
			logger.log(Level.SEVERE, "Exception while opening voice/video call window", e);
			if(!response.isCommitted())
			{
				try
				{
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
				catch(Exception ex)
				{
					logger.log(Level.SEVERE, "Exception while sending error response", ex);
				}
			}
		}
	}
}
