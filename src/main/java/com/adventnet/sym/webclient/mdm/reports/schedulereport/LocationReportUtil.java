/*
 * Fits the location report to the report-generation interface. Only PDF output does any work,
 * passing the view name, request, stream and customer id to LocationReportPdfUtil. The CSV and XLS
 * methods return 0 without writing to the stream.
 */
package com.adventnet.sym.webclient.mdm.reports.schedulereport;

import com.adventnet.client.view.web.HttpReqWrapper;
import com.me.ems.framework.reports.core.ReportGenerationUtil;

import java.io.FileOutputStream;

public class LocationReportUtil implements ReportGenerationUtil {
	
	public int generateCsvReport(String viewName, HttpReqWrapper requestWrapper, FileOutputStream fileOutputStream, Boolean isEmptyReportNeeded) {
		return 0;
	}
	public void generatePdfReport(String viewName, HttpReqWrapper reqWrapper, FileOutputStream os, Long customerId){
		// A new PDF helper is created on each call, so no state carries over between reports.
		LocationReportPdfUtil util = new LocationReportPdfUtil();
		util.generateDeviceLocationPDFReport(viewName, reqWrapper, os, customerId);
	}
	public int generateXslReport(String viewName, HttpReqWrapper requestWrapper, FileOutputStream fileOutputStream, Boolean isEmptyReportNeeded) {
		
		return 0;


	}

}
