/*
 * JAX-RS endpoints under "security" let a caller request a PDF export of the security summary
 * report and later download a generated report by its generation ID. The export resolves the
 * caller's customer and hands a one-report list to the security settings service. The download
 * looks up the generated report records for the given IDs, takes the first path and name, and
 * streams that file into the servlet response. Both endpoints refuse to run when
 * CustomerInfoUtil.isSAS() is true.
 */
package com.me.ems.onpremise.security.securitysettings.api.v1.controller;

import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.securitysettings.api.core.SecuritySettingsConstants;
import com.me.ems.onpremise.security.breachnotification.core.SecuritySummaryReportInterface;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

import org.apache.commons.lang3.ArrayUtils;

@Path("security")
public class SecuritySettingsController {

    protected static Logger logger = Logger.getLogger("SecurityLogger");

	@POST
	@Path("settings/pdf/generate")
	@Produces({"application/pdfExport.v1+json"})
	public List exportSecuritySettings(@Context HttpServletRequest request, @Context HttpServletResponse response, @Context ContainerRequestContext requestContext) throws APIException { 

		// This guard runs before any lookup, so in SAS mode the caller always gets USER0005 and no
		// service is touched.
		if (CustomerInfoUtil.isSAS()) {
  	            throw new APIException("USER0005", "API Couldn't be Accessible");
	        }
		
		// The login ID is mapped to customer IDs and only the first one is used; an empty list
		// yields a null customerID, which is passed on to the service unchanged.
		List<Long> customerIDs = CustomerInfoUtil.getInstance().getCustomerIDsForLogIn(SYMClientUtil.getLoginId(request));
		Long customerID = customerIDs.isEmpty() ? null : customerIDs.get(0);
		// The anonymous ArrayList holds exactly one entry, the summary report ID, so only that
		// report is exported.
		List<Long> reportIds = new ArrayList<Long>() {{
		     add(SecuritySettingsConstants.SUMMARY_REPORT_ID);
		}};
		
	    // Whatever list the service returns becomes the response body as is.
	    return ApiFactoryProvider.getSecuritySettingsServiceAPI().exportSecuritySettings(reportIds,customerID);
	}
	@SuppressWarnings("resource")
    @GET
	@Path("settings/pdf/download")
	@Produces({"application/octet-stream"})
	public HttpServletResponse downloadReport(@QueryParam("generationId") List<Long> generationIds ,@Context HttpServletRequest request, @Context HttpServletResponse response) throws APIException {

		if (CustomerInfoUtil.isSAS()) {
  	            throw new APIException("USER0005", "API Couldn't be Accessible");  
	        }	
	    String sourceMethod= "downloadReport";
		// This English fallback is replaced by the localized text on the next try line; if
		// anything fails before then, the fallback is the message the caller sees.
		String downloadFailure = "Report couldn't be download. Please contact support";
       	try{
       	    SecuritySummaryReportInterface securitySummaryReportAPI = ApiFactoryProvider.getSecuritySummaryAPI();
       	    downloadFailure = I18N.getMsg("dc.common.security.reports.download_failure", new Object[0]);
       	    // Unboxes the query list into a Long[] for the criteria; a null element throws during
       	    // mapToLong and ends up as GENERIC0005 below.
       	    Long[] genIds = ArrayUtils.toObject(generationIds.stream().mapToLong(l -> l).toArray());
       	    OutputStream outStream = response.getOutputStream();
        	Criteria genIDCriteria = securitySummaryReportAPI.getGeneratedReportIDCriteria(genIds); 
        	DataObject generatedReportsDO = securitySummaryReportAPI.getGeneratedReportsDO(genIDCriteria);
        	ArrayList<String> generatedReportPathList = securitySummaryReportAPI.getGeneratedReportPaths(generatedReportsDO);
            
        	response.setContentType("application/octet-stream");
        	response.setContentLength(-1);
        	ArrayList<String> viewNames = securitySummaryReportAPI.getGeneratedReportNames(generatedReportsDO);
        	// Only the first path and first name are used, even when several generation IDs are
        	// sent; an empty result throws here and is reported as GENERIC0005.
        	String generatedReportPath = generatedReportPathList.get(0);
			String reportName =viewNames.get(0);
			// The attachment header carries no file name, so the name plus ".pdf" goes in the
			// separate X-FileName header.
			response.setHeader("Content-Disposition", "attachment;");
	        response.setHeader("X-FileName", reportName + ".pdf");
	        SyMLogger.info(logger, SecuritySettingsController.class.getName(), sourceMethod, "Download the report Name: " + reportName);

			InputStream inStream = ApiFactoryProvider.getFileAccessAPI().getInputStream(generatedReportPath);
        	securitySummaryReportAPI.writeToStream(inStream, outStream,true , true);    
        	SyMLogger.info(logger, SecuritySettingsController.class.getName(), sourceMethod, reportName + "download completed successfully");
       	} catch (Exception e) {
     	    	logger.log(Level.SEVERE, "Exception occured while downloading generated Security summary report ", e);
     	    	throw new APIException("GENERIC0005", downloadFailure);
     	}
       	
        // The body has already been written to this response's output stream by the time it is
        // returned.
        return response;       
    }

}
