/*
 * Takes SSP usage-report data posted by an agent and puts it on a processing queue. Requests
 * without the parameter IsValid=true get status 412 and an error message. Otherwise the body is
 * read into a string and wrapped with the context path, normalized URI, content type, optional
 * resource id and a timestamped file name. The wrapped data is queued under
 * "ssp-usage-report-data". On failure the error is logged, and status 500 is set only if the
 * response is uncommitted and has no error status yet.
 */
package com.me.dc.softwaredeployment.servlet;

import com.adventnet.sym.start.util.DateTime;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SSPUsageReportServlet extends HttpServlet
{

	private static Logger logger = Logger.getLogger("SSPDataPopulatorLogger");

	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		logger.log(Level.FINE, "Posting data (ssp-usage-report)");
		Reader reader = null;
		StringBuilder requestData = new StringBuilder();
		try {
			PrintWriter writer = response.getWriter();
			// Only the exact string "true" passes. The thrown exception jumps to the catch block,
			// which keeps 412 because it is already at least 400.
			if(request.getParameter("IsValid")==null || !request.getParameter("IsValid").toString().equals("true")){
				response.setStatus(412);
				writer.append("InValid Json Format sent in SSP Agent Post");
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "InValid Json Format sent in SSP Agent Post");
			}
			String servletContext = request.getServletContext().getRealPath("");
			String requestURI = SecurityUtil.getNormalizedRequestURI(request);
			// A request without a content type is recorded as JSON.
			String contentType = request.getContentType() == null ? "application/json" : request.getContentType();
			String resourceId = request.getParameter("ResourceID");
			Long resID = null;
			// ResourceID is optional and stays null when absent; a non-numeric value throws
			// NumberFormatException, which ends in status 500.
			if(resourceId!=null)
				resID = Long.parseLong(resourceId);
			// The reader passed in is still null; the returned reader decodes the body and is the
			// one read and closed.
			reader = SYMClientUtil.getInstance().getProperEncodedReader(request, reader);
			readRequestData(reader, requestData);
			DCQueueData qData = new DCQueueData();
			qData.queueDataType = 1;
			qData.postTime = DateTime.dateInLong();
			qData.queueData = new String(requestData);
			qData.isAgentQueue = true;
			qData.servletContextPath = servletContext;
			qData.requestURI = requestURI;
			qData.contentType = contentType;
			// dateInLong is called again here, so the file-name timestamp can differ from
			// postTime.
			qData.fileName = "ssp-usage-reports"+DateTime.dateInLong()+".txt";
			qData.resourceId = resID;
            // Failures anywhere above are logged and, unless 412 was already set, answered with
            // an error status.
            DCQueueHandler.addToQueue("ssp-usage-report-data", qData);
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred sending ssp-usage-report data to queue ", exp);
			if (!response.isCommitted() && response.getStatus() < HttpServletResponse.SC_BAD_REQUEST) {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} finally {
			// readRequestData has usually closed this reader already; a second close on a standard
			// reader has no effect.
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception occurred while closing reader (sending ssp-usage-report data to queue)", e);
				}
			}
		}
	}

	/**
	 * Appends the reader's contents in 1000-character chunks until end of stream. A read error is
	 * logged and rethrown. The reader is always closed.
	 */
	public void readRequestData(Reader requestDataReader, StringBuilder strBuilder) throws ServletException, IOException {
		int iReadlen = 0;
		try {
			// A null reader leaves the builder unchanged, so an empty string is queued.
			if (requestDataReader != null) {
				char[] chBuf = new char[1000];
				// read returns -1 only at end of stream; only the iReadlen characters just read
				// are appended, because the buffer is reused.
				while ((iReadlen = requestDataReader.read(chBuf)) > -1) {
					strBuilder.append(chBuf, 0, iReadlen);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while reading data from request - ssp-usage-report", e);
			// The exception is rethrown after logging, so the caller's catch block still sets the
			// error status.
			throw e;
		} finally {
			if (requestDataReader != null) {
				try {
					requestDataReader.close();
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception occurred when closing reader (reading data from request - ssp-usage-report)", e);
				}
			}
		}
	}

}
