/*
 * Receives agent security-setting posts. It first rejects any computer or domain name that
 * FileUploadUtil flags, answering 403, and then resolves the customer ID. Only for actionToCall 31
 * is the body read and passed as JSON text to AgentSecStatusUpdater. Other actions are logged and
 * otherwise ignored. Any exception yields a 500 response unless the response is already committed.
 */
package com.adventnet.sym.webclient.statusupdate;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.agent.AgentSecStatusUpdater;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityStatusUpdateServlet extends HttpServlet {
	private Logger logger = Logger.getLogger("AgentProtectionQueueLogger");
	public void doPost(HttpServletRequest request, HttpServletResponse response)throws ServletException,
	IOException
	{
		String actionToCall = null;
		String computer = null;
		String domain = null;
		String customerIdStr = null;
		StringBuilder strBuffer=null;
		Long customerId = null;
		Reader reader = null;
		try
		{
			// The reader is opened before validation so that the finally block has it to close on
			// every path, including the 403 return.
			reader = SYMClientUtil.getInstance().getProperEncodedReader(request, reader);
			logger.log(Level.INFO,"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~`");
			logger.log(Level.INFO,"Agent Security Setting data post`");
			logger.log(Level.INFO,"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~`");
			actionToCall = request.getParameter("actionToCall");
			computer =  request.getParameter("computerName");
			domain =  request.getParameter("domainName");
			customerIdStr = request.getParameter("customerId");
	        // && binds tighter than ||, so each name is checked only when it was sent, and a
	        // flagged computer name or a flagged domain name alone is enough to refuse the
	        // request.
	        if (computer != null && FileUploadUtil.hasVulnerabilityInFileName(computer) || domain != null && FileUploadUtil.hasVulnerabilityInFileName(domain)) {
	        	logger.log(Level.WARNING, "SecurityStatusUpdateServlet : Going to reject the request: computer: {0} domain: {1}", new Object[]{computer,domain});
	            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
	            return;
	        }
	        // With no customerId parameter, a non-MSP setup uses the default customer while an MSP
	        // setup leaves customerId null. A non-numeric value throws NumberFormatException and
	        // results in a 500 response.
	        if(customerIdStr == null){
				logger.log(Level.INFO, "CustomerId received is NULL !! Hence appending default customerId. ");
				CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
				if (!(customerInfoUtil.isMSP())) {
					customerId = customerInfoUtil.getDefaultCustomer();
					logger.log(Level.INFO,"Default customer Id is : "+customerId);
				}
				else {
					logger.log(Level.INFO,"This is DC MSP installation. Hence Customer ID is not added to the file name!!!");
				}
			}
			else{
				customerId = Long.parseLong(customerIdStr);
			}
			
			DCQueueData qData = new DCQueueData();
			qData.postTime = System.currentTimeMillis();
			qData.customerID = customerId;
			// String.valueOf(31) is "31"; for digits the case-insensitive compare behaves like
			// equals.
			if(actionToCall != null && String.valueOf(31).equalsIgnoreCase(actionToCall)) //No I18n
			{

				strBuffer = new StringBuilder();
				readRequestData(reader, strBuffer);
				logger.log(Level.INFO,"Received data : "+strBuffer.toString());
				logger.log(Level.INFO,"Going to process Agent Security Setting Uninstall Attempt data..");
				String jsonString = strBuffer.toString();
				// An empty body is skipped, so the updater is only called with non-empty text.
				if(!jsonString.isEmpty()){
					AgentSecStatusUpdater.getInstance().updateAgentSecSettingStatus(jsonString);
				}
			}
			logger.log(Level.INFO, "[doPost] : END ");
		}           
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"[doPost] : Exception occurred while updating ",ex);
			// sendError on a committed response throws IllegalStateException, so the 500 is sent
			// only while the response can still be changed.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		finally{
			try {
				reader.close();
			}catch (Exception ex) {
				logger.log(Level.SEVERE,"[doPost] : Exception occurred while closing reader ",ex);
			}
		}
	}

	/**
	 * Appends the whole body in 500-character chunks and closes the reader itself, so doPost's
	 * finally closes it a second time. A read error is logged, and strBuilder keeps whatever was
	 * read before the error.
	 */
	private void readRequestData(Reader requestDataReader, StringBuilder strBuilder) {
		int iReadlen=0;
		try {
			if (requestDataReader != null) {
				char[] chBuf = new char[500];
				while ((iReadlen=requestDataReader.read(chBuf))>-1) {
					strBuilder.append(chBuf, 0, iReadlen);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE,"[readRequestData] : Exception occured while converting InputSource to DataObject. ",ex);
		} finally {
			if (requestDataReader != null) {
				try {
					requestDataReader.close();
				} catch (Exception ex) {
					logger.log(Level.SEVERE,"[readRequestData] : finally Exception occured while converting InputSource to DataObject. ",ex);
				}
			}
		}

	}
}
