/*
 * GET and POST share one handler that turns off caching and sends a user with an existing login to
 * the root path. Anyone else is forwarded to the bundled single-page login app.
 */
package com.me.ems.onpremise.webclient;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the login page; an already logged-in non-SAML user is redirected to the home page.
 */
public class EMSLoginClientServlet extends HttpServlet {
	private static Logger logger = Logger.getLogger(EMSLoginClientServlet.class.getName());
    
	@Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	doPost(req,resp);
    }
	
	 public void doPost(final HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		 // These headers are set before either branch, so both the redirect and the forwarded
		 // login page carry them.
		 response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		 response.setHeader("Pragma", "no-cache");
		 response.setDateHeader("Expires", 0);  
		 
		try{
		
			Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			// A session marked saml = "true" keeps the user on the login page even when a login ID
			// exists. Any exception here, such as one from a missing session, is logged and falls
			// through to the login page.
			if(( loginId != null) && (!"true".equals(request.getSession(false).getAttribute("saml")) ))
		     {
				logger.log(Level.INFO,"loginID for user :: {0}",new Object[]{loginId});
		    	 response.sendRedirect("/");
		    	 return;
		     }
		}catch (Exception exception) {
			logger.log(Level.INFO,"Exception in EMSLoginClientServlet.doPost() :: " +
					"",exception);
		}
	    // nextInt(999999) yields 0 to 998, so the forwarded path gets a refNum query value that
	    // varies between requests.
	    int randomNum = new SecureRandom().nextInt(999999);
	    String emberJSP = "ember/uems-login-app/dist/index.html?refNum="+randomNum;
	    // A forward reuses this request and response, so the no-cache headers above still apply.
	    RequestDispatcher requDis = request.getRequestDispatcher(emberJSP);
	    requDis.forward(request, response);
	    }
	
}
