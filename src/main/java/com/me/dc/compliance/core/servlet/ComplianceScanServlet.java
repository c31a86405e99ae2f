/*
 * Receives compliance scan uploads and scan error reports that agents post. doPost opens the body
 * reader and reads the request parameters. It answers 403 when the computer name, domain name or
 * unique value fails FileUploadUtil's file-name check, and otherwise branches on actionToCall. For
 * "compliance-scan" the body is copied into a DCQueueData, with file name, compression, priority
 * and content type set, and added to the "compliance-data" queue. For "error" the resource ID is
 * resolved and ComplianceUtil records the failed scan. Exceptions set a 500 status, the reader is
 * closed in finally, and getUsedMemory supplies the heap figures logged around the work.
 */
package com.me.dc.compliance.core.servlet;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.FileUploadUtil;
import com.me.dc.compliance.core.utils.ComplianceUtil;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ComplianceScanServlet extends HttpServlet {

	/**
	 * Receives the request, memory and error logs; the separate scanlogger below gets one
	 * tab-separated line per received upload or error.
	 */
	Logger patchScanLogger = Logger.getLogger("VulModuleLogger");
	private Logger scanlogger = Logger.getLogger("ComplianceQueueLogger");
	private static String sourceClass = "ComplianceScanServlet";

	/**
	 * No response body is written; the response changes only on the 403 rejection and on the 500
	 * set by the two catch blocks.
	 */
	public void doPost(final HttpServletRequest request,
			final HttpServletResponse response) {
		String actionToCall = null;
		String resourceName = null;
		String domainName = null;
		String uniqueValue = null;
		String isDiffScan = null;
		String isOnDemand = null;
		Long resourceID = null;
		String resID = null;
		String collectionId = null;
		Long customerId = null;
		final ComplianceUtil complianceUtil = ComplianceUtil.getInstance();
		Reader reader = null;
		try {
			final SYMClientUtil symClientUtil = new SYMClientUtil();
			final int startMemory = this.getUsedMemory();
			patchScanLogger.log(Level.INFO,
					"Memory before add to queue: {0} MB", startMemory);

			// The reader is opened before any branching so the finally block can close it on every
			// path, including rejected and error requests.
			reader = symClientUtil.getProperEncodedReader(request, reader);
			actionToCall = request.getParameter("actionToCall");
			resourceName = request.getParameter("computerName");
			domainName = request.getParameter("domainName");
			uniqueValue = request.getParameter("uniqueValue");
			isDiffScan = request.getParameter("isDiffScan");
			isOnDemand = request.getParameter("isOnDemand");
			resID = request.getParameter("resourceId");
			collectionId = request.getParameter("collectionId");
			final String osPlatForm = request.getParameter("osPlatform");
			// Because && binds tighter than ||, each value is checked only when present, and a
			// null value never causes rejection; for example a null computer name with a failing
			// domain name is still refused.
			if (resourceName != null
					&& FileUploadUtil
					.hasVulnerabilityInFileName(resourceName)
					|| domainName != null
					&& FileUploadUtil
					.hasVulnerabilityInFileName(domainName)
					|| uniqueValue != null
					&& FileUploadUtil
					.hasVulnerabilityInFileName(uniqueValue)) {
				patchScanLogger
				.log(Level.WARNING,
						"ComplianceScanServlet : Going to reject the request: resourceName: {0} domainName: {1} unique value {2}",
						new Object[] { resourceName, domainName,
								uniqueValue });
				response.sendError(403, "Request Refused");
			} else if (actionToCall != null && actionToCall.length() > 0) {
				if (actionToCall.equalsIgnoreCase("compliance-scan")) {
					final String customerIdStr = request
							.getParameter("customerId");
					// customerId stays null when the parameter is absent or empty, and then
					// appears as "null" in logs and the file name; a non-numeric value throws
					// NumberFormatException, which the generic catch turns into a 500.
					if (customerIdStr != null && !customerIdStr.equals("")) {
						customerId = Long.parseLong(customerIdStr);
					}
					patchScanLogger
					.log(Level.INFO,
							"In ComplianceScan  action with  Resource Name is ::"
									+ resourceName + " domain Name is :: "
									+ domainName + "  customerId is ::"
									+ customerId);
					final String mode = "Complete Scan";
					final String shortMode = "CS";
					final String scanType = request.getParameter("scanType");
					scanlogger
					.log(Level.INFO,
							customerId + "\t" + resourceName + "\t"
							+ domainName + "\t" + scanType + "\t"
							+ mode + "\t Data is received");
					final DCQueueData qData = new DCQueueData();
					qData.postTime = System.currentTimeMillis();
					// Example: customer 1, computer PC1, domain WG and postTime 1000 give
					// "1-PC1-WG-CS-1000.txt".
					qData.fileName = customerId + "-" + resourceName + "-"
							+ domainName + "-" + shortMode + "-"
							+ qData.postTime + ".txt";
					final String isCompressed = request
							.getHeader("Compression");
					// A Compression header equal to "yes" in any letter case marks the data
					// compressed and swaps the extension to ".gz", keeping the same name stem.
					if (isCompressed != null && !isCompressed.isEmpty()
							&& isCompressed.equalsIgnoreCase("yes")) {
						qData.isCompressed = true;
						qData.fileName = customerId + "-" + resourceName
								+ "-" + domainName + "-" + shortMode + "-"
								+ qData.postTime + ".gz";
					}
					// Only the exact value "1" sets type 41; any other value leaves the queue data
					// type as DCQueueData sets it.
					if (isDiffScan != null && isDiffScan.equals("1")) {
						qData.queueDataType = 41;
					}
					if (isOnDemand != null && isOnDemand.equals("1")) {
						qData.priority = true;
					}
					// Long.decode also accepts "0x" or "#" hex and leading-zero octal forms; an
					// unparsable id throws and ends in a 500 before anything is queued.
					if (resID != null) {
						resourceID = Long.decode(resID);
						if (resourceID != null) {
							final Map<String, Object> priorityTableMapping = new Hashtable<String, Object>();
							priorityTableMapping.put("REFERENCE_ID",
									resourceID);
							qData.priorityQRefTableData = priorityTableMapping;
						}
					}
					int read = 0;
					final char[] chBuf = new char[500];
					final StringBuilder strBuilder = new StringBuilder();
					// Copies the whole body into memory in 500-character chunks until read returns
					// -1, so the queued payload is the complete text.
					while ((read = reader.read(chBuf)) > -1) {
						strBuilder.append(chBuf, 0, read);
					}
					// An empty body queues nothing, yet the request still finishes normally and
					// the memory lines are still logged.
					if (strBuilder != null && strBuilder.length() > 0) {
						final String servletContext = request
								.getServletContext().getRealPath("");
						final String requestURI = SecurityUtil
								.getNormalizedRequestURI(request);
						final String contentType = request.getContentType();
						qData.queueData = strBuilder.toString();
						qData.isAgentQueue = true;
						qData.servletContextPath = servletContext;
						qData.requestURI = requestURI;
						// The request's Content-Type is preferred; without one,
						// PatchUtil.isJsonData picks JSON, and anything else is labelled XML.
						if (contentType != null && !contentType.isEmpty()) {
							qData.contentType = contentType;
						} else {
							final boolean isJson = PatchUtil
									.isJsonData(qData.queueData.toString());
							if (isJson) {
								qData.contentType = "application/json";
							} else {
								qData.contentType = "application/xml";
							}
						}
						DCQueueHandler.addToQueue("compliance-data", qData);
					}
					final int endMemory = this.getUsedMemory();
					patchScanLogger.log(Level.INFO,
							"Memory after add to queue: {0} MB", endMemory);
					// Computed as start minus end, so the value is positive when used heap shrank
					// during the request.
					patchScanLogger
					.log(Level.INFO,
							"Difference in Memory: {0}",
							startMemory - endMemory);
				} else if (actionToCall.equalsIgnoreCase("error")) {
					resID = request.getParameter("resourceId");
					final String errorCodeStr = request
							.getParameter("errorCode");
					final String mode = "Complete Scan";
					final String customerIdStr = request
							.getParameter("customerId");
					// Without a customerId, a non-MSP setup falls back to the default customer,
					// while an MSP setup leaves it null for the computer lookup.
					if (customerIdStr != null && !customerIdStr.equals("")) {
						customerId = Long.parseLong(customerIdStr);
					} else {
						final boolean isMSP = CustomerInfoUtil.getInstance()
								.isMSP();
						if (!isMSP) {
							customerId = CustomerInfoUtil.getInstance()
									.getDefaultCustomer();
						}
					}
					// A given resourceId is used directly; otherwise the managed computer is
					// looked up by name, domain, customer, unique value and optional platform,
					// where a non-numeric osPlatform throws and ends in a 500.
					if (resID != null) {
						resourceID = Long.decode(resID);
					}
					else {
						final Computer computerObj = new Computer(
								resourceName, domainName, customerId,
								uniqueValue,
								(osPlatForm != null) ? Integer
										.valueOf(Integer
												.parseInt(osPlatForm))
										: null);
						resourceID = SoMComputerUtil.getInstance()
								.getManagedCompResourceId(
										computerObj);
					}
					String remarks = request.getParameter("remarks");
					scanlogger
					.log(Level.INFO,
							customerId
							+ "\t"
							+ resourceName
							+ "\t"
							+ domainName
							+ "\t"
							+ request
							.getParameter("scanType")
							+ "\t"
							+ mode
							+ "\t Error While Scanning");
					patchScanLogger
					.log(Level.INFO,
							"Error for patch scan - resourceName : "
									+ resourceName
									+ " domain Name : "
									+ domainName + "customerId : "
									+ customerId);
					// Splits the remarks text: the first element replaces remarks, and a second
					// element, when present, is passed on as its arguments.
					final String[] args = I18NUtil
							.parseI18NString(remarks);
					remarks = args[0];
					String argsRemrks = null;
					if (args.length > 1) {
						argsRemrks = args[1];
					}
					// The per-collection status is written only when collectionId is given,
					// passing the fixed values 0 and 301 with the parsed remarks.
					if (collectionId != null) {
						complianceUtil.updateClientScanStatus(
								Long.valueOf(collectionId),
								resourceID, 0, 301,
								remarks, argsRemrks);
					}
					// Defaults to 5105 when errorCode is missing or empty; the failed error code
					// is recorded for the resource whether or not a collectionId was sent.
					int errorCode = 5105;
					if (errorCodeStr != null
							&& !errorCodeStr.equals("")) {
						errorCode = Integer.parseInt(errorCodeStr);
					}
					ComplianceUtil
					.updateComplianceScanFailedErrorCode(
							resourceID, errorCode);
				} else {
					patchScanLogger.log(Level.INFO,
							"Received request is not valid for compliance scan");
				}
			}
		} catch (final IOException exp) {
			// A read or write failure on the connection is logged without a stack trace and
			// answered with 500.
			patchScanLogger
			.log(Level.WARNING,
					"Socket closed on agent side while sending the response due to timeout "
							+ actionToCall
							+ ". Runtime Message : "
							+ exp.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (final Exception e) {
			patchScanLogger.log(Level.WARNING,
					"Exception occured while updating " + actionToCall
					+ ". Runtime Message : " + e.getMessage(), e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			// Runs after every branch, including the 403 and exception paths; a failure while
			// closing is only logged.
			if (reader != null) {
				try {
					reader.close();
				} catch (final IOException e) {
					patchScanLogger.log(Level.WARNING,
							"Exception occured while updating "
									+ actionToCall + ". Runtime Message : "
									+ e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Returns used heap as total minus free bytes divided by 1024 × 1024, truncated to whole MB;
	 * for example 300 MB total with 100 MB free gives 200.
	 */
	public static int getUsedMemory() {
		final int mb = 1024;
		final Runtime runtime = Runtime.getRuntime();
		return (int) ((runtime.totalMemory() - runtime.freeMemory()) / (mb * mb));
	}
}
