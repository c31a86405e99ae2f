/*
 * Prepares request attributes for the Ember main layout JSP and then forwards to it; GET and POST
 * run the same code. It sets flags for demo mode, customer segmentation, iframe header hiding and
 * the bundle's unified UI and redirect URLs. It reads the built app's index.html from the client
 * data directory and, when a static server URL is configured, points asset paths at that server.
 * It then cuts the css, meta and js sections out from between marker comments and passes each one
 * to the JSP as a request attribute.
 */
package com.adventnet.sym.webclient.common;

import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.zohoone.DCCloudZohoOneAPI;
import com.me.devicemanagement.framework.webclient.customer.MSPWebClientUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebClientServlet extends HttpServlet {
	  private final Logger logger = Logger.getLogger(WebClientServlet.class.getName());
	  
	  /**
	   * Returns the text after the first match. When the marker is absent it returns "", not the
	   * whole input, so a missing start marker yields an empty section. Example: "a<!--x-->b" with
	   * "<!--x-->" gives "b".
	   */
	  private String substringAfter(String input, String substring) {
	      int index = input.indexOf(substring);
	      return (index == -1) ? "" : input.substring(index + substring.length());
	  }

	  /**
	   * Returns the text before the first match, or "" when it is absent, so a missing end marker
	   * drops the whole section instead of running to the end of the file.
	   */
	  private String substringBefore(String input, String substring) {
	      int index = input.indexOf(substring);
	      return (index == -1) ? "" : input.substring(0, index);
	  }
	  
	  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	    this.doPost(req, resp);
	  }
	  
	  public void doPost(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, java.io.IOException {
		  Boolean isDemoMode = ApiFactoryProvider.getDemoUtilAPI().isDemoMode();
		  request.setAttribute("isDemoMode", isDemoMode);
		  // Inverts the flag: "true" (any case) sets customersegmentation to "false", and any
		  // other non-null value sets it to "true". If the parameter is absent, the attribute is
		  // not set at all.
		  String AllCustomerParam = request.getParameter("setAllCustomer");
		  if (AllCustomerParam != null) {
			  if (AllCustomerParam.equalsIgnoreCase("true")) {
				  request.setAttribute("customersegmentation", "false");
			  }
			  else {
				  request.setAttribute("customersegmentation", "true");
			  }
		  }
		  String customerIDParam = request.getParameter("customerID");
		  // The cookie is written only in MSP setups and only when a customerID is sent.
		  if (CustomerInfoUtil.getInstance().isMSP() && customerIDParam != null ) {
			  MSPWebClientUtil.setCustomerIDSummaryInCookie(request, response, customerIDParam);
		  }
	          // Stored on the servlet context, not the request, so it is shared by all requests
	          // and rewritten on each one.
	          request.getServletContext().setAttribute("title", ProductUrlLoader.getInstance().getValue("title"));
		  
		  // To hide header part in MDM
		  String isMdmUemIframe = request.getParameter("isMdmUemIframe");
		  // Defaults to false so the JSP always finds a value. Only "true" (any case) sets both
		  // this flag and hideTabComp.
		  request.setAttribute("isMdmUemIframe", false);
		  if (isMdmUemIframe != null && isMdmUemIframe.equalsIgnoreCase("true")) {
			  request.setAttribute("hideTabComp", true);
			  request.setAttribute("isMdmUemIframe", true);
		  }
		  // Both defaults are set before the bundle check, so the attributes exist even when the
		  // API is null or not integrated.
		  request.setAttribute("isUnifiedURL", false);
		  request.setAttribute("isMSPCentralRedirectionNeeded", false);
		  DCCloudZohoOneAPI dcCloudZohoOneAPI = ApiFactoryProvider.getDCCloudZohoOneAPI();
		  if (dcCloudZohoOneAPI != null && dcCloudZohoOneAPI.isIntegratedWithBundle()) {
			  String libraryUrl = dcCloudZohoOneAPI.getUnifiedUIUrl();
			  if (libraryUrl != null) {
				  request.setAttribute("isUnifiedURL", true);
				  request.setAttribute("libraryURL", libraryUrl);
			  }
			  String redirectURL = dcCloudZohoOneAPI.getZohoOneRedirectURL();
			  // The redirect needs a non-empty URL, while the library URL above only needs to be
			  // non-null.
			  if (redirectURL != null && !redirectURL.isEmpty()) {
				  request.setAttribute("isMSPCentralRedirectionNeeded", true);
				  request.setAttribute("mspCentralRedirectURL", redirectURL);
			  }
		    }

		  // On Unix this is "/ember/dcapp/dist". It is used both to build the index path and as
		  // the text replaced inside the file.
		  String staticLocation = File.separator+"ember"+File.separator+"dcapp"+File.separator+"dist";
	      String indexDir = DCMetaDataUtil.getInstance().getClientDataParentDir()+staticLocation+File.separator+ "index.html";
	      String staticServerURL =  ApiFactoryProvider.getUtilAccessAPI().getStaticServerURL();
          try {
              // Decoded with the platform default charset.
              String fileContent = new String(Files.readAllBytes(Paths.get(indexDir)));

              // Replaces every occurrence of the dist path. With a base URL S,
              // "/ember/dcapp/dist/app.js" becomes "S/ember/dcapp/dist/app.js".
              if (staticServerURL!=null && !staticServerURL.isEmpty()) {
              	String staticUrl = staticServerURL+staticLocation;
              	fileContent = fileContent.replace(staticLocation, staticUrl);
              }

              // Each section is the text between its start and end markers. If either marker is
              // missing, the attribute is "".
              request.setAttribute("css", substringBefore(substringAfter(fileContent, "<!-- Content: css-start -->"), "<!-- Content: css-end -->"));
              request.setAttribute("meta", substringBefore(substringAfter(fileContent, "<!-- Content: meta-start -->"), "<!-- Content: meta-end -->"));
              request.setAttribute("js", substringBefore(substringAfter(fileContent, "<!-- Content: js-start -->"), "<!-- Content: js-end -->"));
              
          } catch (IOException e) {
              // On a read failure, css, meta and js stay unset and the forward below still
              // happens.
              logger.log(Level.WARNING,"Error reading file: " + e.getMessage());
          }

	      String emberJSP = "/jsp/common/emberMainLayout.jsp";
	      RequestDispatcher requDis = request.getRequestDispatcher(emberJSP);
	      // Forwards whether or not index.html could be read.
	      requDis.forward(request, response);
	  }
}
