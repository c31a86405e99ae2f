/*
 * Returns the row count of a named table view as plain text, after checking that the logged-in
 * user may see that view. POST requests go to the same handler as GET. The handler reads the roles
 * configured for the view and admits admins, or users who share at least one of those roles. It
 * then asks the view's table controller for the count. For the "SDPManagedComputers" view under
 * MSP, the thread-local SDP customer flag is set to "true" while the request runs and put back to
 * its earlier value on both the denial and count paths.
 */
package com.me.devicemanagement.framework.webclient.navigation;

import com.adventnet.client.ClientErrorCodes;
import com.adventnet.client.ClientException;
import com.adventnet.client.components.table.web.TableViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewController;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.security.waf.WAFUtils;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class DMGetCount extends HttpServlet{
    private static final Logger LOGGER = Logger.getLogger(DMGetCount.class.getName());

    private static final String ERROR_CODE = "errorCode";
    private static final String ERROR_MSG = "errorMsg";

    @Override
    public void doPost( HttpServletRequest servReq , HttpServletResponse servResp )
    {
        doGet(servReq, servResp);
    }
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {
    	String viewName = request.getParameter("viewName");
    	// Computed before the try blocks so that the catch and finally clauses can tell whether
    	// the flag must be put back.
    	boolean isSDPComp = CustomerInfoUtil.getInstance().isMSP() && "SDPManagedComputers".equalsIgnoreCase(viewName);//No I18N
        // Holds the caller's earlier flag value so it can be restored after it is forced to
        // "true".
        String isSDPCustomer = CustomerInfoThreadLocal.getIsSDPCustomer();

        response.setContentType("application/json; charset=UTF-8");
        try {
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            boolean isAccessible = false;
            // A missing viewName leaves isAccessible false, so the request ends with the 401 JSON
            // response.
            if(viewName != null) {
            	if (isSDPComp) {
                    CustomerInfoThreadLocal.setIsSDPCustomer("true");
                }
                List<String> viewRoles = WAFUtils.getViewRoles(request.getServletContext().getRealPath(""), viewName);
                LOGGER.log(Level.FINE,"Roles fetched for Mickey View {0} is {1}", new Object[]{viewName, viewRoles});
                
                if(DMUserHandler.isUserInAdminRole(loginID)) {
            		isAccessible = true;
            	} else {
            		List<String> currentUserRoles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
            		// Access needs at least one shared role: view roles [A, B] and user roles [B]
            		// give true, while a null list on either side denies.
            		isAccessible = (viewRoles != null && currentUserRoles != null && viewRoles.stream().anyMatch(currentUserRoles::contains));
            	}
            }
            if(!isAccessible)
            {
            	// Denial is thrown so it shares the catch clause's 401 JSON response with lookup
            	// failures.
            	throw new Exception("UnAuthorized Access");
            }
        }catch (Exception ex) {
        	LOGGER.log(Level.WARNING, "Exception in validating accessibility for view: " + viewName + " : ", ex);
        	response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
	    	JSONObject responseJson = new JSONObject();
	    	responseJson.put(ERROR_CODE, 80006L);
	    	if (isSDPComp) {
	            CustomerInfoThreadLocal.setIsSDPCustomer(isSDPCustomer);
	        }
	    	try {
	    		// A NoSuchElementException raised anywhere in the access check gets its own
	    		// message but keeps status 401 and error code 80006.
	    		if(ex instanceof NoSuchElementException) {
	    			LOGGER.log(Level.WARNING,"URL not configured in security xml for viewname: {0}", new Object[]{viewName});
	    			responseJson.put(ERROR_MSG, "URL not configured for view");
		    		response.getWriter().println(responseJson);
		        	return;
	    		}
	    		responseJson.put(ERROR_MSG, "dc.rest.authentication.unauthorized"); //No I18N
		    	response.getWriter().println(responseJson);
		 	}catch(Exception e) {
		 		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		 	}
	    	return;
		}
        try{
            ViewContext vc=ViewContext.getViewContext(viewName,request);
            ViewController viewCont=vc.getModel().getController();
            vc.setTransientState("getCount","true");
            // Only table controllers can count, so any other view ends in the 500 response below.
            if (!(viewCont instanceof TableViewController)) {
        		throw new ClientException(ClientErrorCodes.COUNT_NOT_SUPPORTED);
        	}
            long count=((TableViewController)viewCont).getCount(vc);
            // The body is the bare number, such as 42, even though the content type was set to
            // JSON.
            response.getWriter().println(count); //No I18N
        }
        catch(Exception ex){
        	LOGGER.log(Level.SEVERE, "Exception occurred while fetching count for the view", ex);
        	response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        finally {
            // Runs on success and on failure, so the forced flag never outlives this request.
            if (isSDPComp) {
                CustomerInfoThreadLocal.setIsSDPCustomer(isSDPCustomer);
            }
        }
    }
}
