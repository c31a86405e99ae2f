/*
 * Accepts status posts for one remote office and routes each by the actionToCall request
 * parameter. The office is given by the numeric remoteOfficeID parameter. Most actions read the
 * request body and wrap it in a JSON envelope carrying remoteOfficeID, dsDownloadData and usually
 * an action tag. addToDSQueue then puts that envelope on the ds-download-request queue. URL status
 * posts go to the ds-url-status-request queue instead, and action 3 sends a store-size
 * notification directly without queueing. Failures are only logged, and nothing is ever written to
 * the response.
 */
package com.adventnet.sym.webclient.statusupdate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.uems.patch_mgmt.cleanup_settings.util.PatchStoreCleanupUtil;

import java.io.IOException;
import java.io.Reader;
import java.text.DecimalFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DSDownloadStatusUpdateServlet extends GenericServlet {

	/**
	 * One logger shared by every instance and request; it records the parameters, the raw posted
	 * bodies and each failure.
	 */
	public static Logger downloadStatusLogger = Logger.getLogger("DSDownloadStatusLogger");
	public static final String ERROR_CODE = "errorCode";
	public static final String STATUS = "status";

	/**
	 * Every request, whatever its HTTP method, is cast to the HTTP types and handled by doPost, so
	 * a non-HTTP request fails with a ClassCastException.
	 */
	public void service(final ServletRequest servletRequest, final ServletResponse servletResponse) throws ServletException, IOException {
		doPost((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
	}

	/**
	 * Exceptions from any handler end at the catch below and are logged, so the caller gets no
	 * error status for a failed update.
	 */
	public void doPost(final HttpServletRequest request, final HttpServletResponse response) {
		try {
			
			String remoteOfficeIDStr = request.getParameter("remoteOfficeID");
			Long remoteOfficeID = null;
			Long customerID = null;
			// Requests without a numeric remoteOfficeID are dropped silently, with no log entry.
			if (remoteOfficeIDStr != null && StringUtils.isNumeric(remoteOfficeIDStr.trim())) {
				remoteOfficeID = Long.parseLong(remoteOfficeIDStr);
				// A missing or non-numeric customerID throws NumberFormatException here, which the
				// outer catch logs, and the request is dropped.
				customerID = Long.parseLong(request.getParameter("customerID"));
				
                String actionToCall = request.getParameter("actionToCall");
                downloadStatusLogger.log(Level.INFO, "DS Download Status Update - Remote Office ID:"+remoteOfficeID+" Customer ID: "+customerID+" actionToCall: " +actionToCall);
                // A request with no actionToCall is treated as a patch download report.
                if(actionToCall == null){
                	processForPatchDownload(request, remoteOfficeID, customerID);
                }
                else{
                	switch (actionToCall) {
                    case "1":
                        processForUrlStatus(request, remoteOfficeID, customerID);
                        break;
                    case "2":
                        processDeletedPatchesData(request, remoteOfficeID, customerID);
                    	break;
                    case "3":
                        processSizeExceededData(request, remoteOfficeID, customerID);
                    	break;
                    case "4":
                        processForDepFileDownload(request, remoteOfficeID, customerID);
                    break;
                    case "5":
                        processForSWPkgDownload(request, remoteOfficeID, customerID);
                    	break;
                    // Unrecognised action codes are ignored.
                    default:
                        break;
               }
                }
                
				
			}
		}
		catch (Exception e) {
			downloadStatusLogger.log(Level.SEVERE, "Exception while updating DS download status", e);
		}

	}


	/**
	 * Unlike the other actions, this adds remoteOfficeID and customerId (lower-case d) to the
	 * posted JSON object itself rather than wrapping it in an envelope. It also reads the body
	 * inline instead of through readDSData.
	 */
	private void processForUrlStatus(HttpServletRequest request, Long remoteOfficeID, Long customerID) {
		Reader reader = null;
		JSONObject jsonObject =null;
		try {
			downloadStatusLogger.log(Level.INFO, "Initiated reading DS URL JSON");
			StringBuilder requestData = new StringBuilder();
			reader = SYMClientUtil.getInstance().getProperEncodedReader(request, reader);
			int readCount = 0;
			char[] chBuf = new char[500];
			// Reads in 500-character chunks until read returns -1, so bodies of any length are
			// gathered whole.
			while ((readCount = reader.read(chBuf)) > -1) {
				requestData.append(chBuf, 0, readCount);
			}
			downloadStatusLogger.log(Level.FINE,"DS URL JSON Content: " + requestData.toString());

			if (requestData.length() > 0) {
				jsonObject = new JSONObject(requestData.toString());
				downloadStatusLogger.log(Level.INFO, "Completed reading DS URL JSON");
			}
			jsonObject.put("remoteOfficeID", remoteOfficeID);
			jsonObject.put("customerId", customerID);
			addToDSURLStatusQueue(jsonObject.toString(),customerID, remoteOfficeID,request);
		}
		catch (Exception e) {
			downloadStatusLogger.log(Level.SEVERE, "Exception while processing DS URL status : ", e);
		}
		finally {
			try {
				if (reader != null) {
					reader.close();
				}
			}
			catch (IOException e) {
				downloadStatusLogger.log(Level.SEVERE, "Exception while closing the reader object : " + e);
			}
		}
	}


	/**
	 * An empty JSON object, an unreadable body or unparsable text makes readDSJSONData return null
	 * or an empty object. In each of these cases nothing is queued.
	 */
	private void processForPatchDownload(HttpServletRequest request, Long remoteOfficeID, Long customerID) throws Exception {
		JSONObject jsonObject = readDSJSONData(request);
		if (jsonObject != null && jsonObject.length() > 0) {
			JSONObject queueJSON = new JSONObject();
			// remoteOfficeID is stored as a string in the envelope, and the same is done on every
			// envelope path.
			queueJSON.put("remoteOfficeID", remoteOfficeID.toString());
			queueJSON.put("dsDownloadData", jsonObject);
			queueJSON.put("action", "patch_download");
			addToDSQueue(queueJSON.toString(), customerID, remoteOfficeID, "patch-download",request);
		}
	}

	/** The distribution server reports its software package downloads as an array of package entries, which PatchDataProcessor (type 203) reads. */
	private void processForSWPkgDownload(HttpServletRequest request, Long remoteOfficeID, Long customerID) throws Exception {
		String requestData = readDSData(request);
		// A body that is not a JSON array makes the JSONArray constructor throw, and doPost logs
		// that exception.
		JSONArray jsonArray = requestData == null ? null : new JSONArray(requestData);
		if (jsonArray != null && jsonArray.length() > 0) {
			JSONObject queueJSON = new JSONObject();
			queueJSON.put("remoteOfficeID", remoteOfficeID.toString());
			queueJSON.put("dsDownloadData", jsonArray);
			addToDSQueue(queueJSON.toString(), customerID, remoteOfficeID, "sw-download",request);
		}
	}

	/**
	 * Parse and read errors are logged and swallowed here, returning null, so callers only have to
	 * check for null or an empty object.
	 */
	private JSONObject readDSJSONData(HttpServletRequest request) {
		JSONObject jsonObject = null;
		try {
			String requestData = readDSData(request);
			if (requestData != null) {
				jsonObject = new JSONObject(requestData);
				downloadStatusLogger.log(Level.FINE, "Completed reading DS download JSON");
			}
		}
		catch (Exception e) {
			downloadStatusLogger.log(Level.SEVERE, "Exception while reading DS download JSON content : " + e);
		}
		return jsonObject;
	}

	/** The posted text; null when it is empty or cannot be read. */
	private String readDSData(HttpServletRequest request) {
		Reader reader = null;
		String data = null;
		try {
			downloadStatusLogger.log(Level.INFO, "Initiated reading DS download JSON");
			StringBuilder requestData = new StringBuilder();
			reader = SYMClientUtil.getInstance().getProperEncodedReader(request, reader);
			int readCount = 0;
			char[] chBuf = new char[500];
			while ((readCount = reader.read(chBuf)) > -1) {
				requestData.append(chBuf, 0, readCount);
			}
			// The full body is logged at INFO level, so large posts produce large log entries.
			downloadStatusLogger.log(Level.INFO,"DS download JSON Content: " + requestData.toString());

			if (requestData.length() > 0) {
				data = requestData.toString();
			}
		}
		catch (Exception e) {
			downloadStatusLogger.log(Level.SEVERE, "Exception while reading DS download JSON content : " + e);
		}
		finally {
			try {
				if (reader != null) {
					reader.close();
				}
			}
			catch (IOException e) {
				downloadStatusLogger.log(Level.SEVERE, "Exception while closing the reader object : " + e);
			}
		}
		return data;
	}


	/**
	 * The downloadModule value chooses the queue type: "patch-download" maps to 201 and anything
	 * else maps to 203. Patch downloads, deleted-patch cleanup and dep file downloads therefore
	 * share type 201 and are told apart only by the action tag in the envelope.
	 */
	private void addToDSQueue(final String qData, Long customerID, Long remoteOfficeID, String downloadModule,HttpServletRequest request) throws Exception {
		downloadStatusLogger.log(Level.INFO, "Going to add DS download data to the queue.");
		final DCQueueData queueData = new DCQueueData();
		if(downloadModule.equalsIgnoreCase("patch-download")){
			queueData.queueDataType = 201;
		}
		else{
			queueData.queueDataType = 203;
		}
		// Example: customerID 1 and remoteOfficeID 301 give the file name "1-301-DDR.txt".
		queueData.fileName = customerID + "-" + remoteOfficeID + "-DDR.txt";
		queueData.postTime = System.currentTimeMillis();
		queueData.queueData = qData;

		String servletContextPath = request.getServletContext().getRealPath("");
		String requestURI = SecurityUtil.getNormalizedRequestURI(request);
		String contentType = request.getContentType();
		String operationValue = request.getParameter("actionToCall");
		// For the default patch-download path actionToCall is absent, so an empty string is stored
		// rather than null.
		operationValue = (operationValue == null ? "" : operationValue);

		queueData.isAgentQueue = true;
		queueData.servletContextPath = servletContextPath;
		queueData.requestURI = requestURI;
		queueData.operationValue = operationValue;

		// The request's own content type is kept when present. Otherwise the type is guessed from
		// the queued text with PatchUtil.isJsonData.
		if (contentType != null && !contentType.isEmpty()) {
			queueData.contentType = contentType;
		}
		else {
			if (PatchUtil.isJsonData(queueData.queueData.toString())) {
				queueData.contentType = "application/json";
			}
			else {
				queueData.contentType = "application/xml";
			}
		}

		DCQueueHandler.addToQueue("ds-download-request", queueData);
	}

	private void processSizeExceededData(HttpServletRequest request, Long remoteOfficeID, Long customerID) throws Exception {
		// diskSize is read as a byte count. If it is missing, parseDouble throws and doPost logs
		// the exception.
		String currentStoreSize = request.getParameter("diskSize");
		PatchStoreCleanupUtil psUtil = PatchStoreCleanupUtil.getInstance();
		Boolean NOTIFY_SPACE = Boolean.FALSE;
		String notify = psUtil.cleanupSettings.getProperty("NOTIFY_IF_SPACE_EXCEED");
		// Boolean.parseBoolean yields true only for "true" in any letter case, so any other
		// setting value leaves notifications off.
		if(notify != null && !notify.equals("")){
			NOTIFY_SPACE = Boolean.parseBoolean(notify);
		}
		if(NOTIFY_SPACE){
			Properties mailProps = new Properties();

			double storeSizeInBytes = Double.parseDouble(currentStoreSize);
			// Divides by 2^30 bytes per GB. Example: a diskSize of 5368709120 gives 5.0, which
			// "###.##" formats as "5 GB", and 1.456 would be formatted as "1.46 GB".
			double divideBy = Double.valueOf(1073741824d);
			double storeSizeInGB = storeSizeInBytes/divideBy;
			DecimalFormat df = new DecimalFormat("###.##");
			mailProps.put("CurrentSize", df.format(storeSizeInGB)+" GB");
			// RemoteOffice is added to the mail properties only when the BranchOfficeDetails
			// lookup returns a DataObject. constructStoreCleanupMailProps then fills in the rest,
			// and the same properties feed both the mail and the mobile notification.
			DataObject roDO = SyMUtil.getPersistence().get("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeID ,QueryConstants.EQUAL));
			if(roDO!=null) {
				String remoteOfficeName = (String)roDO.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME");
				mailProps.put("RemoteOffice", remoteOfficeName);
			}
			mailProps = psUtil.constructStoreCleanupMailProps(mailProps);
			downloadStatusLogger.log(Level.INFO,"Mail props: "+mailProps.toString());
			SyMUtil.getInstance().sendMail(mailProps);
			PatchUtil.getInstance().sendMobileNotification(mailProps);
		}else{
			downloadStatusLogger.log(Level.WARNING,"Notification setting not enabled");
		}
	}

	/**
	 * Shares type 201 with patch downloads through the "patch-download" module, distinguished by
	 * the ds_patch_store_cleanup action tag.
	 */
	private void processDeletedPatchesData(HttpServletRequest request, Long remoteOfficeID, Long customerID) throws Exception {
		JSONObject deletedPatchData = readDSJSONData(request);
		if (deletedPatchData != null && deletedPatchData.length() > 0) {
			JSONObject queueJSON = new JSONObject();
			queueJSON.put("remoteOfficeID", remoteOfficeID.toString());
			queueJSON.put("dsDownloadData", deletedPatchData);
			queueJSON.put("action", "ds_patch_store_cleanup");
			addToDSQueue(queueJSON.toString(), customerID, remoteOfficeID, "patch-download", request);
		}
	}


	/**
	 * URL status entries use type 202, a "-Ds_URL_status.txt" file name and their own
	 * ds-url-status-request queue. This method is reached only from action "1", so operationValue
	 * is always "1" here.
	 */
	private void addToDSURLStatusQueue(final String qData, Long customerID, Long remoteOfficeID, HttpServletRequest request) throws Exception {
		downloadStatusLogger.log(Level.INFO, "Going to add DS download data to the queue.");
		final DCQueueData queueData = new DCQueueData();
		String servletContextPath = request.getServletContext().getRealPath("");
		String requestURI = SecurityUtil.getNormalizedRequestURI(request);
		String contentType = request.getContentType();
		String operationValue = request.getParameter("actionToCall");
		queueData.isAgentQueue = true;
		queueData.servletContextPath = servletContextPath;
		queueData.requestURI = requestURI;
		if (contentType != null && !contentType.isEmpty()) {
			queueData.contentType = contentType;
		}
		else {
			// Content type falls back to sniffing the JSON text when the request has none, the
			// same way addToDSQueue does.
			if (PatchUtil.isJsonData(qData)) {
				queueData.contentType = "application/json";
			}
			else {
				queueData.contentType = "application/xml";
			}
		}
		queueData.queueDataType = 202;
		queueData.fileName = customerID + "-" + remoteOfficeID + "-Ds_URL_status.txt";
		queueData.postTime = System.currentTimeMillis();
		queueData.queueData = qData;
		queueData.operationValue = operationValue;

		DCQueueHandler.addToQueue("ds-url-status-request", queueData);
	}

	/**
	 * Dep file reports reuse the patch-download queue type 201 and are marked with the
	 * dep_file_download action tag.
	 */
	private void processForDepFileDownload(HttpServletRequest request, Long remoteOfficeID, Long customerID) throws Exception {
		JSONObject jsonObject = readDSJSONData(request);
		if (jsonObject != null && jsonObject.length() > 0) {
			JSONObject queueJSON = new JSONObject();
			queueJSON.put("remoteOfficeID", remoteOfficeID.toString());
			queueJSON.put("dsDownloadData", jsonObject);
			queueJSON.put("action", "dep_file_download");
			addToDSQueue(queueJSON.toString(), customerID, remoteOfficeID, "patch-download", request);
		}
	}


}
