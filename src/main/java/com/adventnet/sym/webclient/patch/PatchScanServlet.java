/*
 * Accepts agent callbacks that carry patch scan results or scan errors, and routes them by the
 * actionToCall parameter. The scan-data actions read the whole request body into a DCQueueData.
 * That item is named from the customer, computer, domain, a short mode tag and the post time,
 * given type, priority and compression flags, and added to the "patch-data" queue. The error
 * action reads no body; it writes a failed scan status and an error code through PatchUtil. A
 * request whose name parameters fail the file-name check gets 403 before any action runs;
 * exceptions become a 500 status, and the reader is always closed in finally.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.FileUploadUtil;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PatchScanServlet extends HttpServlet 
{
	/** The logger for patch management*/
	Logger patchScanLogger;
	/**
	 * Gets one tab-separated line per received scan or error (customer, computer, domain, scan
	 * type, mode), apart from the diagnostic messages sent to patchScanLogger.
	 */
	private Logger scanlogger = null;
	private static String sourceClass = "PatchScanServlet";

	public PatchScanServlet()
	{
		
		this.patchScanLogger = Logger.getLogger("PatchManagementLogger");
		this.scanlogger = Logger.getLogger("PatchScanLogger");
	}

	/**
	 * This is Patch Call back happens from Agent
	 * 
	 * @param request to get Patch Scan Result and Agent Details.
	 * @param response to refuse invalid requests
	 * 
	 */

	public void doPost(HttpServletRequest request, HttpServletResponse response) 
	{
		Reader reader = null;
		DCEventLogUtil dcEventLogUtil = null;
		int lenValue;
		char[] chBuf;
		String actionToCall = null;
		String resourceName = null;
		String osName = null;
		String spName = null;
		String nameSpace = null;
		String domainName = null;
		String uniqueValue = null;
		String isDiffScan = null;
		String isOnDemand = null;
		Long resourceID = null;
		Long taskId = null;
		String resID = null;
		Long customerId = null;
		Properties response_properties = new Properties();
		String userName = null;
		String scanMode = null;
		Row paramRow = null;
		Properties sysProp = new Properties();
		PatchUtil patchutil = PatchUtil.getInstance();
		// Captured before the try so every item queued by this request carries the same real
		// context path, normalized URI and declared content type.
		String servletContext = request.getServletContext().getRealPath("");
		String requestURI = SecurityUtil.getNormalizedRequestURI(request);
		String contentType = request.getContentType();
		try {
			SYMClientUtil symClientUtil = new SYMClientUtil();
			int memUsage = getUsedMemory();
			// This reader is the only source of the body for every branch, and finally closes it
			// even after an early 403 return.
			reader = symClientUtil.getProperEncodedReader(request,reader);
			actionToCall = request.getParameter("actionToCall");
			resourceName = request.getParameter("computerName");
			domainName = request.getParameter("domainName");
			uniqueValue = request.getParameter("uniqueValue");
			isDiffScan = request.getParameter("isDiffScan");
			isOnDemand = request.getParameter("isOnDemand");
			resID = request.getParameter("resourceId");
			String osPlatForm = request.getParameter("osPlatform");
			// The computer name, domain and unique value are later joined into queue file names,
			// so any one that fails FileUploadUtil's check refuses the whole request; a null
			// parameter skips its check.
			if ((resourceName != null && FileUploadUtil.hasVulnerabilityInFileName(resourceName)) || (domainName != null && FileUploadUtil.hasVulnerabilityInFileName(domainName)) || (uniqueValue != null && FileUploadUtil.hasVulnerabilityInFileName(uniqueValue))) {
				patchScanLogger.log(Level.WARNING, "{0} : Going to reject the request: resourceName: {1} domainName: {2} uniqueValue : {3}", new Object[]{"PatchScanServlet", resourceName, domainName, uniqueValue});
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
				return;
			} else {
				dcEventLogUtil = DCEventLogUtil.getInstance();

				// A missing or empty actionToCall does nothing and sets no status, so the
				// container's default status stands.
				if ((actionToCall != null) && (actionToCall.length() > 0)) {
					if (actionToCall.equalsIgnoreCase("patch-scan")) {
						Criteria criteria = null;
						paramRow = null;
						String customerIdStr = request.getParameter("customerId");
						if(customerIdStr!=null && !customerIdStr.equals("")) {
							// A non-numeric customerId throws NumberFormatException, which the
							// generic handler turns into 500; an absent one leaves customerId
							// null, so the file name begins with "null-".
							customerId = Long.parseLong(customerIdStr);	
						}
						patchScanLogger.log(Level.FINE, "In PatchScan  action with  Resource Name is ::"+resourceName+" domain Name is :: " + domainName  + "  customerId is ::" + customerId);
						scanMode = request.getParameter("scanMode");
						String mode = "Complete Scan";
						String shortMode = "CS";
						// Only scanMode "2" switches to the AV tag "AVS"; any other value, or
						// none, keeps "CS".
						if(scanMode!=null && scanMode.equals("2")) {
							mode = "AV Scan\t";
							shortMode = "AVS";
						}
						String scanType = request.getParameter("scanType");
						scanlogger.log(Level.INFO, customerId+"\t"+resourceName+"\t"+domainName+"\t"+scanType+"\t"+mode+"\t Data is received");
						DCQueueData qData = new DCQueueData();
						qData.postTime = System.currentTimeMillis();
						// Example: customer 1, computer PC1, domain CORP, postTime 5000 gives
						// "1-PC1-CORP-CS-5000.txt".
						qData.fileName = customerId + "-" + resourceName + "-" + domainName + "-" + shortMode+ "-" +qData.postTime+".txt";
						String isCompressed = request.getHeader("Compression");
						request.getHeader("CheckSum");
						// Only the header value "yes" (any case) marks the payload compressed and
						// renames it, e.g. "1-PC1-CORP-CS5000.gz".
						if (isCompressed != null && !isCompressed.isEmpty() && isCompressed.equalsIgnoreCase("yes")) {
							qData.isCompressed = true;
							qData.fileName = customerId + "-" + resourceName + "-" + domainName + "-" + shortMode + qData.postTime+".gz";
						}
						// isDiffScan "1" sets queueDataType 38; otherwise the type keeps
						// DCQueueData's default.
						if(isDiffScan!=null && isDiffScan.equals("1")) {
							qData.queueDataType = 38;
						}
						// The same isOnDemand value also decides later whether updateScanStatus
						// writes a remark.
						if(isOnDemand!=null && isOnDemand.equals("1")) {
							qData.priority=true;
						}
						if(resID!=null) {
							// Long.decode also accepts "0x" hex and leading-zero octal; malformed
							// text throws before the body is read, ending in 500.
							resourceID = Long.decode(resID);
							if(resourceID!=null) {
								Map<String, Object> priorityTableMapping = new Hashtable();
								priorityTableMapping.put("REFERENCE_ID", resourceID);
								qData.priorityQRefTableData = priorityTableMapping;
							}
						}
						lenValue = 0;
						// Reads the body in 500-char chunks until read returns -1, so the whole
						// payload is held in memory as one string.
						chBuf = new char[500];
						StringBuilder strBuilder = new StringBuilder();
						while ((lenValue = reader.read(chBuf)) > -1) {
							strBuilder.append(chBuf, 0, lenValue);
						}

						// An empty body queues nothing and skips the status update, yet the
						// request still ends without an error status.
						if ((strBuilder != null) && (strBuilder.length() > 0)) {				
							qData.queueData = strBuilder.toString();
							qData.isAgentQueue = true;
							qData.servletContextPath = servletContext;
							qData.requestURI = requestURI;
							// A declared content type wins; otherwise the payload is sniffed with
							// PatchUtil.isJsonData, and anything not JSON is labelled XML.
							if (contentType != null && !contentType.isEmpty()) {
								qData.contentType = contentType;
							}
							else if (PatchUtil.isJsonData(qData.queueData.toString())) {
								qData.contentType = "application/json";
							} else {
								qData.contentType = "application/xml";
							}
						    // Queuing comes first, so the on-demand remark is written only for
						    // data that reached the queue.
						    DCQueueHandler.addToQueue("patch-data", qData);
							if(resourceID!=null) {
								updateScanStatus(resourceID,isOnDemand);
							}
						}							
						memUsage = getUsedMemory();	

					} else if (actionToCall.equalsIgnoreCase("patchscanextn")) {
						DataObject dataObject = null;
						Criteria criteria = null;
						paramRow = null;
						String customerIdStr = request.getParameter("customerId");
						if(customerIdStr!=null && !customerIdStr.equals("")) {
							customerId = Long.parseLong(customerIdStr);	
						}
						patchScanLogger.log(Level.INFO, "In PatchScan(Update)  action with  Resource Name is ::"+resourceName+" domain Name is :: " + domainName  + "  customerId is ::" + customerId);
						scanMode = request.getParameter("scanMode");
						String mode = "Update Scan";
						String shortMode = "WUS";
						String scanType = request.getParameter("scanType");
						scanlogger.log(Level.INFO, customerId+"\t"+resourceName+"\t"+domainName+"\t"+scanType+"\t"+mode+"\t Data is received");
						DCQueueData qData = new DCQueueData();
						qData.postTime = System.currentTimeMillis();
						qData.fileName = customerId + "-" + resourceName + "-" + domainName + "-" + shortMode+ "-" +qData.postTime+".txt";
						String isCompressed = request.getHeader("Compression");
						request.getHeader("CheckSum");
						if (isCompressed != null && !isCompressed.isEmpty() && isCompressed.equalsIgnoreCase("yes")) {
							qData.isCompressed = true;
							qData.fileName = customerId + "-" + resourceName + "-" + domainName + "-" + shortMode + qData.postTime+".gz";
						}
						lenValue = 0;
						chBuf = new char[500];
						StringBuilder strBuilder = new StringBuilder();
						while ((lenValue = reader.read(chBuf)) > -1) {
							strBuilder.append(chBuf, 0, lenValue);
						}

						if ((strBuilder != null) && (strBuilder.length() > 0)) {				
							qData.queueData = strBuilder.toString();
							qData.isAgentQueue = true;
							qData.servletContextPath = servletContext;
							qData.requestURI = requestURI;
							if (contentType != null && !contentType.isEmpty()) {
								qData.contentType = contentType;
							}
							else if (PatchUtil.isJsonData(qData.queueData.toString())) {
								qData.contentType = "application/json";
							} else {
								qData.contentType = "application/xml";
							}
						    DCQueueHandler.addToQueue("patch-data", qData);
						}
					}
					else if (actionToCall.equalsIgnoreCase("patch-scan-dependency")) {
						String customerIdStr = request.getParameter("customerId");
						if(customerIdStr!=null && !customerIdStr.equals("")) {
							customerId = Long.parseLong(customerIdStr);
						}
						patchScanLogger.log(Level.INFO, "In PatchScan Dependency  action with  Resource Name is ::"+resourceName+" domain Name is :: " + domainName  + "  customerId is ::" + customerId);
						String mode = "Dependency package Scan";
						String shortMode = "DPS";
						scanlogger.log(Level.INFO, customerId+"\t"+resourceName+"\t"+domainName+"\tDependency package Scan\t"+mode+"\t Data is received");
						DCQueueData qData = new DCQueueData();
						qData.postTime = System.currentTimeMillis();
						qData.fileName = customerId + "-" + resourceName + "-" + domainName + "-" + shortMode+ "-" +qData.postTime+".txt";
						qData.queueDataType = 40;
						String isCompressed = request.getHeader("Compression");
						request.getHeader("CheckSum");
						if (isCompressed != null && !isCompressed.isEmpty() && isCompressed.equalsIgnoreCase("yes")) {
							qData.isCompressed = true;
							qData.fileName = customerId + "-" + resourceName + "-" + domainName + "-" + shortMode + qData.postTime+".gz";
						}
						if(resID!=null) {
							resourceID = Long.decode(resID);
							Map<String, Object> priorityTableMapping = new Hashtable();
							priorityTableMapping.put("REFERENCE_ID", resourceID);
							qData.priorityQRefTableData = priorityTableMapping;
						}

						lenValue = 0;
						chBuf = new char[500];
						StringBuilder strBuilder = new StringBuilder();
						while ((lenValue = reader.read(chBuf)) > -1) {
							strBuilder.append(chBuf, 0, lenValue);
						}
						if ((strBuilder != null) && (strBuilder.length() > 0)) {				
							qData.queueData = strBuilder.toString();
							qData.isAgentQueue = true;
							qData.servletContextPath = servletContext;
							qData.requestURI = requestURI;
							if (contentType != null && !contentType.isEmpty()) {
								qData.contentType = contentType;
							}
							else if (PatchUtil.isJsonData(qData.queueData.toString())) {
								qData.contentType = "application/json";
							} else {
								qData.contentType = "application/xml";
							}
							DCQueueHandler.addToQueue("patch-data", qData);		
						}						
						memUsage = getUsedMemory();		        	
					}
					else if (actionToCall.equalsIgnoreCase("error")) {
						resID = request.getParameter("resourceId");
						String errorCodeStr = request.getParameter("errorCode");
						scanMode = request.getParameter("scanMode");
						String mode = "Complete Scan";
						if(scanMode!=null && scanMode.equals("2")) {
							mode = "AV Scan\t";
						}
						String customerIdStr = request.getParameter("customerId");
						if(customerIdStr!=null && !customerIdStr.equals("")) {
							customerId = Long.parseLong(customerIdStr);
						} else {
							//No customer id given, setting default customer for non-MSP setups
							boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
							if(!isMSP) {
								customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
							}
						}
						if(resID!=null) {
							resourceID = Long.decode(resID);
						} else {
							// osPlatform is parsed as an int when present, otherwise null is
							// passed; a non-numeric value throws and ends in 500.
							Computer computerObj = new Computer(resourceName, domainName, customerId, uniqueValue, osPlatForm!=null?Integer.parseInt(osPlatForm):null);
							resourceID = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);
						}
						String remarks = request.getParameter("remarks");
						scanlogger.log(Level.INFO, customerId+"\t"+resourceName+"\t"+domainName+"\t"+request.getParameter("scanType")+"\t"+mode+"\t Error While Scanning");
						patchScanLogger.log(Level.INFO, "Error for patch scan - resourceName : "+resourceName+" domain Name : "+domainName+"customerId : "+customerId);
						// The remarks string is split by I18NUtil; element 0 becomes the stored
						// remark and element 1, if present, its arguments.
						String[] args = I18NUtil.parseI18NString(remarks);
						remarks = args[0];
						String argsRemrks = null;
						if(args.length > 1) {
							argsRemrks = args[1];
						}					
						// The scan status (226, with 0) is written before the error code, so an
						// unparsable errorCode still leaves this status in place.
						patchutil.updateClientScanStatus(resourceID, 0, 226, remarks,argsRemrks);
						// 5105 is used when errorCode is absent or empty.
						int errorCode = 5105;
						if(errorCodeStr!=null && !errorCodeStr.equals("")) {
							errorCode = Integer.parseInt(errorCodeStr);
						}
						PatchUtil.updatePatchScanFailedErrorCode(resourceID, errorCode);
					}else if (actionToCall.equalsIgnoreCase("patch-bios-scan")){
						String customerIdStr = request.getParameter("customerId");
						if(customerIdStr!=null && !customerIdStr.equals("")) {
							customerId = Long.parseLong(customerIdStr);
						}
						patchScanLogger.log(Level.INFO, "In Patch BIOS Scan action with  Resource Name is ::"+resourceName+" domain Name is :: " + domainName  + "  customerId is ::" + customerId);
						String shortMode = "PBS";
						DCQueueData qData = new DCQueueData();
						qData.postTime = System.currentTimeMillis();
						qData.fileName = customerId + "-" + resourceName + "-" + domainName + "-" + shortMode+ "-" +qData.postTime+".txt";												
						String isCompressed = request.getHeader("Compression");
						request.getHeader("CheckSum");
						if (isCompressed != null && !isCompressed.isEmpty() && isCompressed.equalsIgnoreCase("yes")) {
							qData.isCompressed = true;
							qData.fileName = customerId + "-" + resourceName + "-" + domainName + "-" + shortMode + qData.postTime+".gz";
						}
						lenValue = 0;
						chBuf = new char[500];
						StringBuilder strBuilder = new StringBuilder();
						while ((lenValue = reader.read(chBuf)) > -1) {
							strBuilder.append(chBuf, 0, lenValue);
						}

						if ((strBuilder != null) && (strBuilder.length() > 0)) {				
							qData.queueData = strBuilder.toString();
							qData.isAgentQueue = true;
							qData.servletContextPath = servletContext;
							qData.requestURI = requestURI;
							qData.queueDataType = 45;
							qData.operationValue = actionToCall;
							if (contentType != null && !contentType.isEmpty()) {
								qData.contentType = contentType;
							} else {
								qData.contentType = "application/xml";
							}
							DCQueueHandler.addToQueue("patch-data", qData);
						}							

					}else{
						// Unknown actions are only logged; the response is left unchanged.
						patchScanLogger.log(Level.INFO, "Received request is not valid for patch scan");
					}
				}
			}
		} catch (IOException exp) {
			// Covers read failures on the body and a failed sendError; both leave status 500.
			patchScanLogger.log(Level.WARNING, "Socket closed on agent side while sending the response due to timeout " + actionToCall + ". Runtime Message : " + exp.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (Exception e) {
			// Every other exception, including NumberFormatException from parameter parsing, is
			// logged with its stack trace and also leaves 500.
			patchScanLogger.log(Level.WARNING, "Exception occured while updating " + actionToCall + ". Runtime Message : " + e.getMessage(), e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			// reader is still null if obtaining it failed, so there is nothing to close.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					patchScanLogger.log(Level.WARNING, "Exception occured while updating " + actionToCall + ". Runtime Message : " + e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Returns used heap as (total − free) / 1024, i.e. kilobytes, cut to int; 524288000 bytes used
	 * gives 512000.
	 */
	public static int getUsedMemory() {
		int mb = 1024;
		Runtime runtime = Runtime.getRuntime();
		return (int)((runtime.totalMemory() - runtime.freeMemory()) / mb);
	}

	/**
	 * Writes the in-queue remark only for on-demand scans when queue event 2 is enabled, and only
	 * on this resource's PatchClientScanStatus rows whose status is 227; rows in any other status
	 * are left alone.
	 */
	private void updateScanStatus(long resId, String isOnDemand){
		if(isOnDemand!=null && isOnDemand.equals("1")) {
			if (PatchAPIFactoryProvider.getPatchScanUtilAPI().isQueueEventEnabled(2)) {
				Column col = Column.getColumn("PatchClientScanStatus", "RESOURCE_ID");
				Criteria crit = new Criteria(col, Long.valueOf(resId), QueryConstants.EQUAL);
				Criteria statusCriteria = new Criteria(new Column("PatchClientScanStatus", "SCAN_STATUS_ID"), 227, QueryConstants.EQUAL);
				crit = crit.and(statusCriteria);
				patchScanLogger.log(Level.FINE, "Criteria formed : "+crit);
				try {
					UpdateQuery uQuery = new UpdateQueryImpl("PatchClientScanStatus");
					uQuery.setCriteria(crit);
					// Stores this key string as REMARKS, not display text.
					uQuery.setUpdateColumn("REMARKS", "dc.inventory.remark.db.Inv_data_in_Queue");
					SyMUtil.getPersistence().update(uQuery);
				} catch (Exception ex) {
					patchScanLogger.log(Level.SEVERE, "Exception occurred while updating scan remarks for resId {0} {1}",new Object[]{resId,ex});
				}
			}
		}
	}
}
