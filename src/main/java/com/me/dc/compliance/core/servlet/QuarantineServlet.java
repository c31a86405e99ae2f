/*
 * Receives quarantine data posted by agents and hands it to the "quarantine-data" queue. doPost
 * reads the parameters and opens the body reader, and answers 403 when the computer name, domain
 * name or unique value fails FileUploadUtil's file-name check. For actionToCall "quarantine" it
 * builds a DCQueueData with file name, compression flag, priority and resource reference, copies
 * the body into it and queues it. Any other action is only logged. Unlike the compliance servlet,
 * the content type defaults to JSON without inspecting the body, and exceptions are logged without
 * setting an error status.
 */
package com.me.dc.compliance.core.servlet;

import com.adventnet.sym.webclient.common.FileUploadUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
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

public class QuarantineServlet extends HttpServlet {

	Logger vulLogger = Logger.getLogger("VulModuleLogger");
	/**
	 * Gets one tab-separated line per received quarantine upload; vulLogger above carries the
	 * request, memory and error messages.
	 */
	private Logger scanlogger = Logger.getLogger("QuarantineQueueLogger");
	private static String sourceClass = "QuarantineServlet";

	/**
	 * No response body is written; the only change to the response is the 403 rejection, since the
	 * catch blocks do not set a status.
	 */
	public void doPost(final HttpServletRequest request,
			final HttpServletResponse response) {
		String actionToCall = null;
		String resourceName = null;
		String domainName = null;
		String uniqueValue = null;
		String isOnDemand = null;
		Long resourceID = null;
		String resID = null;
		String collectionId = null;
		Long customerId = null;
		Reader reader = null;
		try {
			final SYMClientUtil symClientUtil = new SYMClientUtil();
			final int startMemory = this.getUsedMemory();
			vulLogger.log(Level.INFO,
					"Memory before add to queue: {0} MB", startMemory);
			reader = symClientUtil.getProperEncodedReader(request, reader);
			actionToCall = request.getParameter("actionToCall");
			resourceName = request.getParameter("computerName");
			domainName = request.getParameter("domainName");
			uniqueValue = request.getParameter("uniqueValue");
			isOnDemand = request.getParameter("isOnDemand");
			// The resource id is read from "ResourceID", spelled with different capitals from the
			// "resourceId" parameter used by the compliance servlet.
			resID = request.getParameter("ResourceID");
			collectionId = request.getParameter("collectionId");
			// && binds tighter than ||, so only present values are checked, and any single failing
			// value refuses the request.
			if (resourceName != null
					&& FileUploadUtil
					.hasVulnerabilityInFileName(resourceName)
					|| domainName != null
					&& FileUploadUtil
					.hasVulnerabilityInFileName(domainName)
					|| uniqueValue != null
					&& FileUploadUtil
					.hasVulnerabilityInFileName(uniqueValue)) {
				vulLogger
				.log(Level.WARNING,
						"QuarantineServlet : Going to reject the request: resourceName: {0} domainName: {1} unique value {2}",
						new Object[] { resourceName, domainName,
								uniqueValue });
				response.sendError(403, "Request Refused");
			} else if (actionToCall != null && actionToCall.length() > 0) {
				if (actionToCall.equalsIgnoreCase("quarantine")) {
					final String customerIdStr = request
							.getParameter("customerId");
					// customerId stays null when absent or empty and then shows as "null" in the
					// file name; a non-numeric value throws and is only logged.
					if (customerIdStr != null && !customerIdStr.equals("")) {
						customerId = Long.parseLong(customerIdStr);
					}
					vulLogger
					.log(Level.INFO,
							"In quarantine  action with  Resource Name is ::"
									+ resourceName + " domain Name is :: "
									+ domainName + "  customerId is ::"
									+ customerId);
					final String mode = "Quarantine";
					final String shortMode = "CS";
					scanlogger
					.log(Level.INFO,
							customerId + "\t" + resourceName + "\t"
							+ domainName + "\t" + mode
							+ "\t Data is received");
					final DCQueueData qData = new DCQueueData();
					qData.postTime = System.currentTimeMillis();
					// Example: customer 2, computer PC7, domain WG and postTime 500 give
					// "2-PC7-WG-CS-500.txt"; the "CS" token is fixed here as well.
					qData.fileName = customerId + "-" + resourceName + "-"
							+ domainName + "-" + shortMode + "-"
							+ qData.postTime + ".txt";
					final String isCompressed = request
							.getHeader("Compression");
					// A "yes" Compression header in any case marks the data compressed and changes
					// the extension to ".gz".
					if (isCompressed != null && !isCompressed.isEmpty()
							&& isCompressed.equalsIgnoreCase("yes")) {
						qData.isCompressed = true;
						qData.fileName = customerId + "-" + resourceName
								+ "-" + domainName + "-" + shortMode + "-"
								+ qData.postTime + ".gz";
					}
					// Only the exact value "1" sets priority; otherwise DCQueueData's own setting
					// is kept.
					if (isOnDemand != null && isOnDemand.equals("1")) {
						qData.priority = true;
					}
					if (resID != null) {
						// Long.decode accepts decimal, hex and octal forms; an invalid id throws
						// before anything is queued and is only logged.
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
					// The body is read fully in 500-character chunks until read returns -1 and
					// kept as one string.
					while ((read = reader.read(chBuf)) > -1) {
						strBuilder.append(chBuf, 0, read);
					}
					// An empty body queues nothing, while the memory lines are still logged.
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
						// The request's Content-Type is used when present; otherwise the payload
						// is always labelled JSON.
						if (contentType != null && !contentType.isEmpty()) {
							qData.contentType = contentType;
						} else {
							qData.contentType = "application/json";
						}
						DCQueueHandler.addToQueue("quarantine-data", qData);
					}
					final int endMemory = this.getUsedMemory();
					vulLogger.log(Level.INFO,
							"Memory after add to queue: {0} MB", endMemory);
					vulLogger
					.log(Level.INFO,
							"Difference in Memory: {0}",
							startMemory - endMemory);
				} else {
					// Any action other than "quarantine" is only logged, and the response is left
					// unchanged.
					vulLogger.log(Level.INFO,
							"Received request is not valid for compliance scan");
				}
			}
		} catch (final IOException exp) {
			// Connection errors are logged without a stack trace, and no error status is set.
			vulLogger
			.log(Level.WARNING,
					"Socket closed on agent side while sending the response due to timeout "
							+ actionToCall
							+ ". Runtime Message : "
							+ exp.getMessage());
		} catch (final Exception e) {
			vulLogger.log(Level.WARNING,
					"Exception occured while updating " + actionToCall
					+ ". Runtime Message : " + e.getMessage(), e);
		} finally {
			// Closes the body reader on every path; a failure while closing is only logged.
			if (reader != null) {
				try {
					reader.close();
				} catch (final IOException e) {
					vulLogger.log(Level.WARNING,
							"Exception occured while updating "
									+ actionToCall + ". Runtime Message : "
									+ e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Returns used heap in whole MB, computed as (total − free) / 1048576 and truncated, so 150.9
	 * MB in use gives 150.
	 */
	public static int getUsedMemory() {
		final int mb = 1024;
		final Runtime runtime = Runtime.getRuntime();
		return (int) ((runtime.totalMemory() - runtime.freeMemory()) / (mb * mb));
	}
}
