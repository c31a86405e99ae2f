/*
 * Builds a PDF report for a report ID. Persistence lookups give the report name, the PDF and
 * renderer class names, and a JSON template path. initiatePDFGeneration fills two maps. pdfData is
 * the content handed to the PDF, and pdfMeta holds ids, class names and paths. writePdfToFile
 * opens the output file and passes the stream on through pdfMeta. writePdfToStream then loads both
 * classes by reflection, lets the PDF configure itself and has the renderer draw it. Every failure
 * surfaces as a PDFException, and a failed write deletes the partial file.
 */
package com.me.ems.report;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.SyMLogger;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.ems.report.pdf.PDF;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.PDFRenderer;
import com.me.ems.report.pdf.itext.PDFiTextUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportGenerator {
	private static Logger logger = Logger.getLogger("ReportEngineLogger");
	/**
	 * Class label passed to each SyMLogger call together with the method name.
	 */
	private static String sourceClass = ReportGenerator.class.getName();	
		
	/**
	 * initiates the PDF generation process
	 * @param long customerID
	 * @return HashMap, metadata on report generated
	 */
	public static HashMap initiatePDFGeneration(long reportID, Long customerID, Long userID, Boolean isScheduled, HashMap pdfData) throws PDFException {
		
		// Returned to the caller. It ends up holding the inputs, class names, paths, startTime
		// and, on success, generatedPDF and endTime. writePdfToFile also adds the open
		// outputStream.
		HashMap pdfMeta = new HashMap();
		long startTime = 0;
		long endTime   = 0;		
		
		try {
			//Get report name from the view params dataobject

			Criteria getRTPCriteria = PersistenceUtil.getReportIDCriteria(reportID);
			DataObject reportTemplateDO = PersistenceUtil.getViewParamsDO(getRTPCriteria);
			String reportName = PersistenceUtil.getReportName(reportTemplateDO);
			Criteria getPDFIDCriteria = PersistenceUtil.getReportToPdfIDCriteria(reportID);

			DataObject reportToPdfDO = PersistenceUtil.getReportToPdfDO(getPDFIDCriteria);
			// The PDF ID and the renderer ID both come from the same report-to-PDF row. Each then
			// leads to its own table lookup that yields a class name.
			int pdfID = PersistenceUtil.getPdfID(reportToPdfDO);
			//Get PDF renderer ID from dataobject report to pdf
			int pdfRendererID = PersistenceUtil.getPdfRendererID(reportToPdfDO);
			//Get PDF class from dataobject pdf
			Criteria getPDFCriteria = PersistenceUtil.getPdfIDCriteria(pdfID);
			DataObject pdfDO = PersistenceUtil.getPdfDO(getPDFCriteria);
			//Get PDF renderer class from dataobjecy pdfRenderer
			Criteria getPDFRendererCriteria = PersistenceUtil.getPDFRendererIDCriteria(pdfRendererID);
			DataObject pdfRendererDO = PersistenceUtil.getPDFRendererDO(getPDFRendererCriteria);
			//Get JSON config file path from dataobject report to pdf
			String reportJSONFilePath = PersistenceUtil.getJSONFilePath(reportToPdfDO);
			//extract class names
			String pdfClassName = PersistenceUtil.getPdfClassName(pdfDO);
			String pdfRendererClassName = PersistenceUtil.getPdfRendererClassName(pdfRendererDO);
			//File abstract path for config JSON 
			HashMap reportJSON = null;
			
			// The stored template path is relative and is resolved against the server home. The
			// parsed map is passed to the PDF under templateConfig.
			reportJSON = FileAccessUtil.secureReadJSON(((((ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + reportJSONFilePath))))
			);	
			
			// startTime does two jobs: it times the run and it makes the file name unique. For
			// example, reportName "Inventory" with startTime 1234 gives Inventory1234.pdf.
			startTime = System.currentTimeMillis();
			String reportOutPath = PDFiTextUtils.getInstance().getReportOutPath(customerID,isScheduled,startTime);
			// A non-empty caller map is used as is and gains the reportName and templateConfig
			// entries, overwriting same-named keys. A null or empty map is replaced, so the caller
			// does not see the additions.
			if (pdfData == null || pdfData.isEmpty()){
				pdfData = new HashMap();
			} 
			String fileName = reportName+(startTime)+".pdf";
			String outputFilePath = reportOutPath + File.separator + fileName;
			
			pdfMeta.put("reportID", reportID);
			pdfMeta.put("customerID",  customerID);
			pdfMeta.put("userID",  userID);
			pdfMeta.put("isScheduled",  isScheduled);
			pdfMeta.put("pdfClass",  pdfClassName);
			pdfMeta.put("pdfRendererClass", pdfRendererClassName);
			pdfMeta.put("reportOutPath", reportOutPath);
			pdfMeta.put("startTime", (startTime));
			pdfMeta.put("reportName", reportName);
			pdfMeta.put("outputFilePath", outputFilePath);
		    pdfData.put("reportName", reportName);
		    pdfData.put("templateConfig",reportJSON);

			// This call must follow the puts above, because it reads outputFilePath and the code
			// it calls reads pdfClass and pdfRendererClass from pdfMeta.
			writePdfToFile(pdfData, pdfMeta);
			
			// generatedPDF and endTime are only added when writing succeeded. Any earlier
			// exception skips them and is rewrapped below with the report ID.
			pdfMeta.put("generatedPDF", fileName);

			//--------------------------------------Report generation ends ----------------------------------------------------//
			endTime = System.currentTimeMillis();
			pdfMeta.put("endTime", (endTime));
						
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in Initiating PDF generator", e);
			throw new PDFException("Exception in generating report of reportID : "+reportID, e);
		}		
		return pdfMeta;
	}
	/**
	 * Generates PDF File 
	 * @param HashMap Data to be fed to the PDF
	 * @param HashMap Metadata of the PDF(reportname, filepath etc.)
	 */
	public static void writePdfToFile(HashMap pdfData, HashMap pdfMeta) throws PDFException{		
	
		// The value must already be in pdfMeta; initiatePDFGeneration puts it there.
		String outputFilePath 	=	(String) pdfMeta.get("outputFilePath");
		final String sourceMethod = "writePdfToFile";
		
		try {
			OutputStream outputStream = ApiFactoryProvider.getFileAccessAPI().writeFile(outputFilePath);
			SyMLogger.info(logger, sourceClass, sourceMethod, "Generated file in path " + outputFilePath);
			// The stream travels in pdfMeta because writePdfToStream reads it from there rather
			// than taking it as a parameter.
			pdfMeta.put("outputStream", outputStream);
			writePdfToStream(pdfData, pdfMeta);
		} catch(Exception e) {
			try {
				// Whether the partial file was deleted is only logged. The caller still gets the
				// generation failure as the cause.
				if (ApiFactoryProvider.getFileAccessAPI().deleteFile(outputFilePath)) {
					SyMLogger.info(logger, sourceClass, sourceMethod, "File deleted : " +outputFilePath); 
				} else {
					SyMLogger.warning(logger, sourceClass, sourceMethod, "Error.. File could not be deleted"); 
				}
			} catch (Exception ex){
				throw new PDFException("Exception in deleting file", ex);
			} finally {
				// always reports the original generation failure
				throw new PDFException("Exception in pdf generation", e);
			}
		}
	}
	/**
	 * Generates PDF OutputStream 
	 * @param HashMap Data to be fed to the PDF
	 * @param HashMap Metadata of the PDF(reportname, filepath etc.)
	 */
	public static void writePdfToStream(HashMap pdfData, HashMap pdfMeta) throws PDFException {		
	
		final String sourceMethod = "writePdfToStream";
		OutputStream outStream = null;
		try {
			// This is null when pdfMeta has no outputStream entry, for example if this method is
			// called without writePdfToFile.
			outStream = (OutputStream)pdfMeta.get("outputStream");			
			SyMLogger.info(logger, sourceClass, sourceMethod, "---------------------------------------Report generation start---------------------------------------"); 				
			
			String pdfClass = (String) pdfMeta.get("pdfClass");
			String pdfRendererClass = (String) pdfMeta.get("pdfRendererClass");
			
			// Both names are checked before any reflection, so missing configuration fails with
			// this message. The outer catch then rewraps it as the cause.
			if (pdfClass == null || pdfRendererClass == null) {
				throw new PDFException("PDF class or PDFRenderer for a report cannot be null");
			}		
			SyMLogger.info(logger, sourceClass, sourceMethod, "Loading PDF class: "+ pdfClass); 
			PDF pdf;
			try {
				// Each class needs an accessible no-argument constructor. A class that does not
				// implement PDF raises a ClassCastException, which the outer catch handles.
				pdf = (PDF) Class.forName(pdfClass).newInstance();
			} catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
				throw new PDFException("Could not load class : " + pdfClass, e);
			}    	
			SyMLogger.info(logger, sourceClass, sourceMethod, "Loading PDFRenderer class: " +pdfRendererClass);
			PDFRenderer pdfRenderer;
			try {
				pdfRenderer = (PDFRenderer) Class.forName(pdfRendererClass).newInstance();
				
			} catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
				throw new PDFException("Could not load class : " + pdfRendererClass, e);
			}
			SyMLogger.info(logger, sourceClass, sourceMethod, "Configuring PDF Object");
			// The PDF receives its properties before the renderer runs, and both calls see the
			// same two maps.
			pdf.addPDFProperties(pdfData,pdfMeta);
			pdfRenderer.renderPDF(pdf, pdfData, pdfMeta);
			SyMLogger.info(logger, sourceClass, sourceMethod, "---------------------------------------Report generation successful---------------------------------------"); 	
		} catch(Exception e) {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "----------************** Error in generating report **************--------------"); 
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in  rendering PDF", e);
			// Any failure above, including the PDFExceptions thrown inside the try, reaches this
			// point. The stream is closed before the rewrapped exception is thrown.
			try {
				outStream.close();
			} catch (Exception ex){
				throw new PDFException("Exception in  closing stream", e);
			} finally {
				// always reports the original rendering failure
				throw new PDFException("Exception in generating pdf", e);
			}
		} 
	}
}
