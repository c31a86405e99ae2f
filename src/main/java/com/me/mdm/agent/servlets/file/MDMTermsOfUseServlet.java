/*
 * Serves a stored terms-of-use document for the terms ID, language and erid given as request
 * parameters. The erid is resolved to a customer, the terms details are looked up for that
 * customer, and the document path at the same position as the requested language is chosen. The
 * file's bytes are then written to the response inline. A missing parameter or an unlisted
 * language returns 412, and any exception is logged and answered with 404.
 */
package com.me.mdm.agent.servlets.file;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.sym.server.mdm.terms.MDMTermsHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDMTermsOfUseServlet extends HttpServlet{
	
/**
 * Logs to the "MDMEnrollment" logger.
 */
public Logger logger = Logger.getLogger("MDMEnrollment");

	@Override
	public void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException
	{
		BufferedOutputStream buffOut=null;
		
	try{
			SecurityRequestWrapper secureRequest = SecurityRequestWrapper.getInstance(httpServletRequest);
			Long termsID = secureRequest.getLongParameter("terms_id");
			if(termsID == null){
				httpServletResponse.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "Terms ID is mandatory");
				return;
			}
			String lang = secureRequest.getParameter("language");
			if(lang==null || lang.isEmpty()){
				httpServletResponse.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "Language is mandatory");
				return;
			}
			Long erID = secureRequest.getLongParameter("erid");
			if(erID == null){
				httpServletResponse.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "ERID is mandatory");
				return;
			}
						
			MDMTermsHandler termHand = new MDMTermsHandler();
			// The erid only serves to find the customer whose terms details are read.
			JSONObject json = MDMTermsHandler.getTermsDetails(termsID, MDMTermsHandler.getCustomerIdforErid(erID));
			// Only the entry keyed "0" is used.
			JSONObject termsjson = (JSONObject) json.get("0");
			JSONArray docPaths = (JSONArray) termsjson.get("DOC_PATHS");
			int index=-1;
			// LANGUAGES is a comma-separated list whose positions line up with DOC_PATHS. For
			// example, "en,fr" with language "fr" gives index 1, which selects the second document
			// path. Matching is exact and case-sensitive, so " fr" would not match.
			ArrayList<String> languages = new ArrayList<String>(Arrays.asList(String.valueOf(termsjson.get("LANGUAGES")).split(",")));
			index= languages.indexOf(lang);
			if(index == -1){
				httpServletResponse.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "Terms of use is not available for the requested Language");
				return;
			}
			// The content type is text/html whatever the file's extension.
			httpServletResponse.setContentType("text/html");
			String path = String.valueOf(docPaths.get(index));
			// Character code 46 is the dot. For example, "docs/terms.pdf" gives type "pdf", and a
			// path with no dot gives -1, so the whole path becomes the type.
			int lastDotIndex = path.lastIndexOf(46);
			String type = path.substring(lastDotIndex+1);;
			httpServletResponse.setHeader("Content-Disposition", "inline; filename=TermsOfUse_"+lang+"."+type);
			buffOut = new BufferedOutputStream(httpServletResponse.getOutputStream());
			
			// The stored path is mapped to the actual file location only after the header's
			// extension is taken from it.
			path = MDMApiFactoryProvider.getMDMUtilAPI().getTermsOfUsePath(path);
			byte[] b = ApiFactoryProvider.getFileAccessAPI().readFileContentAsArray(path);
			buffOut.write(b);
			buffOut.flush();
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception occurred while displaying Terms Of Use Document",e);    
			httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND, "Exception occurred while displaying Terms Of Use Document");
		}finally{
			try{
				buffOut.close();
			}catch(Exception e){         
				logger.log(Level.SEVERE, "Exception while closing streams",e);    
			}
		}
	}
}
