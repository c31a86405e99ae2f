/*
 * Receives an agent or distribution-server log file as the raw request body and stores it under a
 * per-customer, per-domain, per-computer directory. When CustomerInfoUtil.isSAS() is true, the
 * file goes through the platform file-access API; otherwise it goes to local disk under the
 * server.home system property. service hands every request to doPost, which resolves the managed
 * resource id, counts nginx startup failures and validates the identifying parameters before
 * choosing one of the two write methods. Both write methods repeat the parameter checks, then
 * check the file name and confirm that the canonical target path stays under the base directory
 * before streaming. After a write, doPost updates upload counters and removes the sender from the
 * pending lists kept by the support-file API.
 */
package com.adventnet.sym.webclient.statusupdate;

import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifier;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifierConstants;
import com.adventnet.sym.webclient.common.FileUploadUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.GenericServlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentLogUploadServlet extends GenericServlet
{
	private Logger logger = Logger.getLogger(AgentLogUploadServlet.class.getName());
	
	/**
	 * Every exception, including one rethrown by either write method, is logged and swallowed in
	 * the catch below, so the client gets no error status unless sendError was already called.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) 
	{
		Reader reader = null;
		try{
			String computerName		= request.getParameter("computerName");
			String domName	   		= request.getParameter("domainName");
			String customerIdStr	= request.getParameter("customerId");
			String resourceidStr 	= request.getParameter("resourceid");
			String uniqueValue = request.getParameter("uniqueValue");
			String osPlatFormStr = request.getParameter("osPlatform");
			String logType			= request.getParameter("logType");
			String fileName		= request.getParameter("filename");
			Long managedResourceID = null;
			String branchId = request.getParameter("branchofficeid");
			String regex = "\\d+";
			// The managed resource id is looked up only when computer name, domain and customer id
			// are all present; otherwise it stays null. customerIdStr is parsed here, before the
			// digit check further down, so a value like "12a" throws NumberFormatException and
			// ends in the catch block.
			if(computerName != null && domName != null && customerIdStr != null) {
				Long customerID = new Long(customerIdStr);
				Integer osPlatForm = null;
				if (osPlatFormStr != null) {
					osPlatForm = Integer.parseInt(osPlatFormStr);
				}
				Computer computerObj = new Computer(computerName, domName, customerID, uniqueValue, osPlatForm);
				managedResourceID = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);
			}
			
			// This counter is recorded before validation, so a request refused with 403 below
			// still counts. If the tracking entry is missing or empty it is created as "1";
			// otherwise it is incremented.
			if ( logType != null && logType.equalsIgnoreCase("nginx_startup_failure") ){
				Properties meTrackProps = METrackParamManager.getMETrackParams("DS_Nginx_Startup_Failure");
				if ( meTrackProps != null && !meTrackProps.isEmpty() ){
					METrackParamManager.incrementMETrackParams("DS_Nginx_Startup_Failure");
				} else {
					METrackParamManager.addOrUpdateMETrackParams("DS_Nginx_Startup_Failure", "1");
				}
			}
			
			// Any single check refuses the request. String.matches needs the whole string to match
			// \d+, so "12" passes while "12a" and "" fail. The domain and computer name validators
			// are called even when those values are null.
			if ( (domName != null && FileUploadUtil.hasVulnerabilityInFileName(domName)) || 
					(computerName != null && FileUploadUtil.hasVulnerabilityInFileName(computerName)) || 
					(customerIdStr != null && FileUploadUtil.hasVulnerabilityInFileName(customerIdStr)) ||
					(branchId != null && FileUploadUtil.hasVulnerabilityInFileName(branchId)) || 
					!SoMUtil.getInstance().isValidDomainName(domName) ||
					!SoMUtil.getInstance().isValidComputerName(computerName) ||
					(branchId != null && !branchId.matches(regex)) ||
					(resourceidStr != null && !resourceidStr.matches(regex)) ||
					(customerIdStr != null && !customerIdStr.matches(regex))) 
			{
			    logger.log(Level.WARNING, "AgentLogUploadServlet : Going to reject the file upload {0} for  computer  {1}  under domain {2} and branch office {4} of customer id {3} ",new Object[]{fileName, computerName, domName, customerIdStr, branchId});
			    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
			    return;
			}
			
			// A branch id marks the sender as a distribution server, so its file is stored even
			// when no managed resource id was found.
			if ( managedResourceID == null && branchId == null){
				logger.log(Level.WARNING, "The agent logs are received from unmanaged computer(s) : computerName {0} , domainName {1} " ,new Object[]{computerName, domName });
			} else {
				if (CustomerInfoUtil.isSAS()) {
					downloadSupportFileCloud(branchId, fileName, response, request, customerIdStr, domName, computerName);
				} else {
					downloadSupportFile(branchId, fileName, response, request, customerIdStr, domName, computerName);
				}
				if ( branchId != null ){
					if (CustomerInfoUtil.isSAS()) {
						// In cloud mode the counter and list updates happen only when the group
						// event stats hold a non-empty AGENT_LOG_UPLOAD entry; the file was
						// already written above either way.
						if ((GroupEventNotifier.getGroupEventStats().get(GroupEventNotifierConstants.AGENT_LOG_UPLOAD) != null) && 
								!(GroupEventNotifier.getGroupEventStats().get(GroupEventNotifierConstants.AGENT_LOG_UPLOAD).toString().equals("")))
						{
							DCApiFactoryProvider.getSupportFileCreationAPI().incrementDSLogUploadCount();
							DCApiFactoryProvider.getSupportFileCreationAPI().removeDSFromList(Long.parseLong(branchId));
							GroupEventNotifier.getInstance().actionCompleted(Long.valueOf(Long.parseLong(branchId)), GroupEventNotifierConstants.AGENT_LOG_UPLOAD);
						}
					}else {
						DCApiFactoryProvider.getSupportFileCreationAPI().incrementDSLogUploadCount();
						DCApiFactoryProvider.getSupportFileCreationAPI().removeDSFromList(Long.parseLong(branchId));
					}
				}
				else {
					DCApiFactoryProvider.getSupportFileCreationAPI().incrementAgentLogUploadCount();
					// The list key joins domain and computer with a single backslash, e.g. CORP
					// and PC01 give CORP\PC01.
					DCApiFactoryProvider.getSupportFileCreationAPI().removeComputerFromList(domName+"\\"+computerName);
					
					if (CustomerInfoUtil.isSAS()) {
						GroupEventNotifier.getInstance().actionCompleted(managedResourceID, GroupEventNotifierConstants.AGENT_LOG_UPLOAD);
					}
				}
				
			}
		}
		catch(Exception e){
			logger.log(Level.WARNING, "Exception   ", e);
		}
		finally{
			if(reader != null){
				try{
					reader.close();
				}catch(Exception ex){
					ex.fillInStackTrace();
				}
			}
		}
	}
	
	/**
	 * GenericServlet routes every request method here, so GET and POST both reach doPost; the
	 * casts assume an HTTP request.
	 */
	public void service(ServletRequest req, ServletResponse res){
		doPost((HttpServletRequest)req,(HttpServletResponse)res);
	}
	
	public void downloadSupportFileCloud(String branchId,String fileName,HttpServletResponse response,HttpServletRequest request, String customerIdStr, String domName, String computerName) throws Exception
	{
    			
    	// These paths are relative and passed as they are to the file-access API; no directories
    	// are created here, unlike the local method.
    	String cloudBaseDir = "support";
    	String cloudWanDir = "wan-agents";
    	if (branchId != null) {
    		cloudWanDir = "wan-ds";
    	}
    	
    	String regex = "\\d+";
    	// Same checks as doPost except resourceid, so this method also refuses bad input when
    	// called on its own.
    	if ( (domName != null && FileUploadUtil.hasVulnerabilityInFileName(domName)) || 
				(computerName != null && FileUploadUtil.hasVulnerabilityInFileName(computerName)) || 
				(customerIdStr != null && FileUploadUtil.hasVulnerabilityInFileName(customerIdStr)) ||
				(branchId != null && FileUploadUtil.hasVulnerabilityInFileName(branchId)) || 
				!SoMUtil.getInstance().isValidDomainName(domName) ||
				!SoMUtil.getInstance().isValidComputerName(computerName) ||
				(branchId != null && !branchId.matches(regex)) ||
				(customerIdStr != null && !customerIdStr.matches(regex))) 
		{
		    logger.log(Level.WARNING, "AgentLogUploadServlet : Going to reject the file upload {0} for  computer  {1}  under domain {2} and branch office {4} of customer id {3} ",new Object[]{fileName, computerName, domName, customerIdStr, branchId});
		    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
		    return;
		}
    	
		// For example customer 5, domain CORP and computer PC01 give
		// support/wan-agents/5/CORP/PC01 with a Unix separator.
		String dfsDirToStore =  cloudBaseDir+File.separator+cloudWanDir+File.separator+customerIdStr+File.separator+domName+File.separator+computerName;
   
		logger.log(Level.WARNING, "absolute Dir {0} " ,new Object[]{dfsDirToStore});
		
		// For path traversal vulnerability
		fileName = fileName.toLowerCase();
		// The name is lowercased first, so the extension list zip|7z|gz is checked against, and
		// stored with, the lowercase form.
		if ( fileName != null && FileUploadUtil.hasVulnerabilityInFileName(fileName, "zip|7z|gz")) {
			logger.log(Level.WARNING, "AgentLogUploadServlet : Going to reject the file upload {0}", fileName);
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
			return;
		} 
		
		String absoluteFileName=dfsDirToStore+File.separator+fileName;
		
		logger.log(Level.WARNING, "absolute File Name {0} " ,new Object[]{fileName});

		// getCanonicalPath resolves ".." segments and links; both sides are relative here, so both
		// resolve against the same working directory before the prefix comparison.
		if (!new File(absoluteFileName).getCanonicalPath().startsWith(new File(cloudBaseDir+File.separator+cloudWanDir).getCanonicalPath())) {
			throw new IOException("Filepath is outside of the target dir: " + absoluteFileName);
		}
    		
		InputStream in = null;
		// The output stream is opened before the try block, so if writeFile throws, there is
		// nothing to close and the exception goes straight to doPost.
		OutputStream fout = ApiFactoryProvider.getFileAccessAPI().writeFile(absoluteFileName);    
		try {
			in=request.getInputStream();
			// The body is copied in 10000-byte chunks until read returns -1; only the i bytes
			// actually read are written, because a read may fill the buffer only partly.
			byte bytes[] =new byte[10000];
			int i;
			while ((i = in.read(bytes)) != -1) {
				fout.write(bytes, 0, i);
			}
			fout.flush();
		}catch(Exception e) {

			// Rethrowing makes doPost skip the counter and list updates for a failed copy.
			e.printStackTrace();
			throw e;

		}finally {
			if(in!=null) {
				in.close();
			}

			if(fout!=null) {
				fout.close();
			}
		}
	}
	
	public void downloadSupportFile(String branchId,String fileName,HttpServletResponse response,HttpServletRequest request, String customerIdStr, String domName, String computerName) throws Exception
	{
		
		// Local logs go under server.home in agent-logs for computers or ds-logs for distribution
		// servers.
		String baseDir =System.getProperty("server.home");;
		String wanDir = "agent-logs";
		if(branchId!=null){
			wanDir = "ds-logs";
		}
		
		String regex = "\\d+";
		// Same parameter checks as the cloud method, repeated before any directory is created.
		if ( (domName != null && FileUploadUtil.hasVulnerabilityInFileName(domName)) || 
				(computerName != null && FileUploadUtil.hasVulnerabilityInFileName(computerName)) || 
				(customerIdStr != null && FileUploadUtil.hasVulnerabilityInFileName(customerIdStr)) || 
				(branchId != null && FileUploadUtil.hasVulnerabilityInFileName(branchId)) || 
				!SoMUtil.getInstance().isValidDomainName(domName) || 
				!SoMUtil.getInstance().isValidComputerName(computerName) ||
				(branchId != null && !branchId.matches(regex)) || 
				(customerIdStr != null && !customerIdStr.matches(regex))) {
				logger.log(Level.WARNING, "AgentLogUploadServlet : Going to reject the file upload {0} for  computer  {1}  under domain {2} and branch office {4} of customer id {3} ",new Object[]{fileName, computerName, domName, customerIdStr, branchId});
		    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
		    return;
		}
		
		String localDirToStore =  baseDir+File.separator+wanDir+File.separator+customerIdStr+File.separator+domName+File.separator+computerName;
		// The per-computer directory and its parents are created here, before the file-name
		// checks, because FileOutputStream does not create missing directories.
		File file=new File(localDirToStore);
				
		if (file.exists()) {
			
		}else {
			file.mkdirs();	
		}
		logger.log(Level.WARNING, "absolute Dir {0} " ,new Object[]{localDirToStore});
		
		// For path traversal vulnerability
		fileName = fileName.toLowerCase();
		if ( fileName != null && FileUploadUtil.hasVulnerabilityInFileName(fileName, "zip|7z|gz")) {
			logger.log(Level.WARNING, "AgentLogUploadServlet : Going to reject the file upload {0}", fileName);
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
			return;
		} 
		
		String absoluteFileName=localDirToStore+File.separator+fileName;
		
		logger.log(Level.WARNING, "absolute File Name {0} " ,new Object[]{fileName});

		// The prefix is the canonical server.home plus agent-logs or ds-logs, so a name that
		// resolves outside that tree throws instead of being written.
		if (!new File(absoluteFileName).getCanonicalPath().startsWith(new File(baseDir+File.separator+wanDir).getCanonicalPath())) {
			throw new IOException("Filepath is outside of the target dir: " + absoluteFileName);
		}
		
		InputStream in = null;
		FileOutputStream fout = null;    
		try {
			in=request.getInputStream();
			
			// FileOutputStream truncates an existing file of the same name, so a repeated upload
			// replaces the earlier log.
			fout=new FileOutputStream(absoluteFileName);
			
			byte bytes[] =new byte[10000];
			int i;
			while ((i = in.read(bytes)) != -1) {
				fout.write(bytes, 0, i);
			}
			fout.flush();

		}catch(Exception e) {

			e.printStackTrace();
			throw e;

		}finally {
			// The finally block closes the output first and then the input, the reverse of the
			// order used in the cloud method.
			if(fout!=null) {
				fout.close();
			}
			if(in!=null) {
				in.close();
			}
		}
	}
}
