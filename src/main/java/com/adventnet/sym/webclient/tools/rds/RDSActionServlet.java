/*
 * Handles GET requests that open an HTML5 viewer, forwarding to one of two JSP pages chosen from
 * the "osName" request parameter. Any exception, including one from a missing parameter, is only
 * logged.
 */
package com.adventnet.sym.webclient.tools.rds;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class  RDSActionServlet extends HttpServlet {
    private static Logger logger = Logger.getLogger("RDSLogger");
    private static String sourceClass = RDSActionServlet.class.getSimpleName();
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response){
    	String sourceMethod = String.format("%s::%s - ", sourceClass, "doGet");
        logger.log(Level.INFO, "{0}Going to initiate HTML5 viewer", sourceMethod);
        try{
        	String osName = request.getParameter("osName").toLowerCase();
        	// Platform 1 covers any name containing "windows" in any case, since the name was
        	// lower-cased; every other name, such as "linux", keeps 2 and gets the newer viewer
        	// page.
        	int osPlatform = 2;
        	if(osName.contains("windows")){
        		osPlatform = 1;
        	}
        	String fwdPage;
        	
        	if(osPlatform==1){
        		fwdPage = "jsp/viewer/html5_viewer.jsp";
        	}
        	else{
        		fwdPage = "/jsp/viewer/html5_viewer_new.jsp";
        	}
        	request.getRequestDispatcher(fwdPage).forward(request, response);
        }
        catch(Exception e)
        {
        	 logger.log(Level.SEVERE, "Exception while opening HTML5 viewer", e);
        }
	}
}
