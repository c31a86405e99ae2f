/*
 * Collects the state of the last patch and vulnerability database sync into one DataObject, then
 * writes it out as an XML data file and as a PDF report. createEmailAlertDO and generatePatchPDF
 * both build that object through getLatestDBData. It merges task rows, PatchReportDetails
 * name/value rows and derived rows such as SCHEDULE_TIME, REMARKS and FOOTERTAG, and on some
 * outcomes it also adds newly supported patches and applications. generateXMLDataFile writes the
 * object as XML and, for a successful sync with new content, passes it to generatePDFFile.
 * generatePatchPDF writes a similar PDF into a cache folder and reuses it while that folder
 * exists. Both PDF paths call the same section builders in a fixed order, each appending tables to
 * an open iText Document, and they share the inherited mailSubject and pdfFile fields.
 */
package com.adventnet.sym.server.patch.alerts;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertData;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertMetaData;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Takes part in the alert framework by overriding createEmailAlertDO and generateXMLDataFile;
 * mailSubject and pdfFile, which are assigned here but not declared, are inherited from the
 * superclass chain.
 */
public class UpdateDBEMailAlerts extends DCEMailAlertData
{

	/**
	 * generateXMLDataFile overwrites its folderName each time it decides to render a PDF, choosing
	 * between the default temp folder and the SAS web folder.
	 */
	DCEMailAlertMetaData mAlertMetaData = new DCEMailAlertMetaData();
	
	private static Logger logger = Logger
			.getLogger("emailalerts");
	private static String sourceClass = "UpdateDBEMailAlerts";
	/**
	 * Built from the server.home system property when the class loads, and both Font fields below
	 * read their base font from it. If server.home is unset, string concatenation makes the path
	 * start with the text "null".
	 */
	private static String latoFontPath=System.getProperty("server.home")+File.separator+"lib"+File.separator+"resources"+File.separator+"fonts"+File.separator+"lato"+File.separator+"Lato-Regular.ttf";
	
	
	/**
	 * Font for the section titles of the PDF report
	 */
	public Font  tab_title = new Font(FontFactory.getFont(latoFontPath).getBaseFont(), 7, Font.BOLD,Color.WHITE);
	/**
	 * Bold 8-point dark blue font; setSubTitle is its only user, for the headings placed above
	 * each data table.
	 */
	public Font  dark_blue_text_small = new Font(FontFactory.getFont(latoFontPath).getBaseFont(), 8,Font.BOLD,PDFUtil.DARK_BLUE);


	/**
	 * Sets the default subject before calling getLatestDBData, because that method replaces
	 * mailSubject with the critical subject when the sync failed; reversing the order would lose
	 * that override. JSONObject.get throws when a key is missing and the casts throw on other
	 * types; in either case the trace is printed and the caller's dataObject comes back unchanged.
	 */
	@Override
	public DataObject createEmailAlertDO(JSONObject jsonObj,
			DataObject dataObject) {
		try {
			mailSubject = I18N.getMsg("dc.patch.util.updatedbsubject");
			
			String lastpatchsupportedtime = (String) jsonObj
					.get("lastpatchsupportedtime");
			String lastappsupportedtime = (String) jsonObj
					.get("lastappsupportedtime");
			Long taskID = (Long) jsonObj.get("TaskID");
			// Passed on so getLatestDBData can look up this schedule's next run and store it as a
			// SCHEDULE_TIME row.
			String schedulerName = "AutoUpdateDBScheduler";
			boolean forceSync = (boolean) jsonObj.get("forcesync");

			// The freshly built object replaces the caller's only when both support times were
			// supplied; otherwise the passed-in object is returned as is.
			if (lastpatchsupportedtime != null
					&& lastappsupportedtime != null) {
				dataObject = getLatestDBData(lastpatchsupportedtime,
						lastappsupportedtime, taskID, schedulerName, forceSync);
				
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		return dataObject;
	}

	 /**
	  * Returns true once the XML was written and the optional PDF step ran without throwing. A
	  * null dataObject, or any exception such as a null status or a non-numeric count, gives
	  * false. generatePDFFile catches its own failures, so its boolean result, which is not
	  * consulted here, does not affect this return value.
	  */
	 @Override
	 public boolean generateXMLDataFile(String fileName, DataObject dataObject) 
	{
	        boolean generated = false;
	        try {
	            if (dataObject != null) {
	            	// The XML is written before any status check, so it exists even when no PDF
	            	// follows or a later step throws.
	            	Do2XmlConverter.transform(dataObject, fileName, true);
	            	
	            	PatchUtil patchUtil = PatchUtil.getInstance();
	                Properties patchReportDetails = patchUtil.getPatchReportDetails();
	                String syncStatus = (String) patchReportDetails.get("LAST_UPDATE_STATUS");
	                String remarks = (String) patchReportDetails.get("LAST_UPDATE_REPORT");
	                String patch_count = (String) patchReportDetails.get("PATCH_COUNT");
	                // Missing counts become "0" so the parseInt calls below see a number. A stored
	                // value that is not numeric still throws there, leaving generated false
	                // although the XML is already on disk.
	                if(patch_count==null)
	                {
	                	patch_count="0";
	                }
	                String apps_count = (String) patchReportDetails.get("APPLICATIONS_COUNT");
	                if(apps_count==null)
	                {
	                	apps_count="0";
	                }
	    	
	            	// Example: if the status equals the localized success message, PATCH_COUNT is
	            	// "0" and APPLICATIONS_COUNT is "3", the PDF is rendered; if both counts are
	            	// "0", only the XML is produced. Any status other than that message also skips
	            	// the PDF.
	            	if(syncStatus.equals(I18N.getMsg("dc.common.SUCCESS")) && (Integer.parseInt(patch_count)!=0 || Integer.parseInt(apps_count)!=0))
	            	{	
	            		// Relative to the installation directory; on SAS the line below replaces
	            		// it with the web folder, so only one of the two locations is used per
	            		// call.
	            		mAlertMetaData.folderName = "server_process" + File.separator + "vmdr" + File.separator + "temp_files"+File.separator + "AutoUpdateDBTask";
	            	
	            	if(CustomerInfoUtil.isSAS()){
	            		mAlertMetaData.folderName = "webapps" + File.separator + "DesktopCentral" + File.separator + "patchmgmt" + File.separator + "AutoUpdateDBTask" ;
	            	}
	                
		    		String destinationFolder = SyMUtil.getInstallationDir() + File.separator + mAlertMetaData.folderName;
		        	 // Stores the report path in the inherited pdfFile field before rendering, so
		        	 // that field holds the path even if rendering later fails.
		        	 pdfFile = destinationFolder + File.separator + "Patch Vulnerability Database Report" + ".pdf";
		        	 generatePDFFile(pdfFile, dataObject);
	            	}
	                
	                generated = true;
	            }
	        } catch (Exception exp) {
	            exp.printStackTrace();
	        }
	        return generated;
	    }
	 
	 /**
	  * Any existing file is deleted first, then a new one is written through the file access API.
	  * The sections are added in this order: logo, main title, blue section title, summary,
	  * platform counts, severity counts, type counts, new applications, new patches, footer.
	  * setMainTitle and setTitle rethrow, so a failure there abandons the document. Every other
	  * section method logs its own failure and returns, and the report goes on without that
	  * section.
	  */
	 public boolean generatePDFFile(String fileName, DataObject dataObject) {
	        String sourceMethod = "generatePDFFile";
	        boolean generated = false;
	        // Declared outside the try so the finally block can close the stream even when
	        // rendering throws midway.
	        OutputStream os = null;
	        try {
	            if (dataObject != null) {
	                //Creating a new Document object
	            	ApiFactory.getFileAccessAPI().deleteFile(fileName);
	                Document document = new Document();
	                os = ApiFactory.getFileAccessAPI().writeFile(fileName);
	                PdfWriter.getInstance(document, os);
	                //open the document
	                document.open();

	                setLogo(document);
	                setMainTitle(document);
	                 
	                // Section order decides page order: the platform table opens with the
	                // applications summary heading, and the severity table opens with the patch
	                // summary heading that the type table then shares.
	                setTitle(document, I18N.getMsg("dc.patch.homepage.Vulnerability_DBUpdateDetails"));
	                
	                setSummaryDetails(document,dataObject);
	                
	                setPlatformCounts(document,dataObject);
	                
	                setSeverityCounts(document,dataObject);
	                setPatchTypeCounts(document,dataObject);
	                setNewApplicationsDetails(document, dataObject);
	                setNewPatchesDetails(document, dataObject);
	                
	                setEndOfDocument(document);

	                //close the document
	                document.close();
	                // This is the normal-path result. On failure the catch returns false, and
	                // because Java fixes a return value before the finally block runs, the
	                // assignment of true in the finally block does not change what the caller
	                // receives.
	                generated = true;
	            }
	        } catch (Exception ex) {
	            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while creating file : " + fileName, ex);
	            return generated;
	        }
	        finally {
	            try {
	                if (os != null) {
	                    os.close();
	                    generated = true;
	                }
	            } catch (Exception ex) {
	                ex.printStackTrace();
	            }
	        }
	        return generated;
	    }
	 
	 /**
	  * The cached report path is <install>/PatchPDF/<hashCode>/<LAST_PATCH_SUPPORT_TIME>/Patch
	  * Vulnerability Database Report.pdf. With hash 12345 and time 1600000000000 the folder is
	  * PatchPDF/12345/1600000000000, so a change in either value leads to a new folder and a
	  * freshly rendered PDF. Long.parseLong runs before any try, so a missing or non-numeric
	  * parameter throws NumberFormatException to the caller.
	  */
	 public String generatePatchPDF(JSONObject jsonObj) throws Exception{
		 
	        OutputStream os = null;
	        
	        // Supplies the folder level above the support time, so all cached reports for one
	        // value share a parent folder that deletePatchPDFExistingFolder prunes.
	        int hashCode = PatchDBHandler.getHashCodeForTableData();
	        String lastPatchSupportedTime = SyMUtil.getSyMParameter("LAST_PATCH_SUPPORT_TIME");
	        Long lastPatchSupportedTimeLong= Long.parseLong(lastPatchSupportedTime);
	        
	        String lastappsupportedtime = null;
	        
	        // Both keys are optional. When a key is absent its time stays null, and
	        // getLatestDBData then skips the matching merge of new patches or applications.
	        if(jsonObj.has("lastappsupportedtime")) {
	        lastappsupportedtime = jsonObj.get("lastappsupportedtime").toString();
	        }
	        
	        String lastpatchsupportedtime = null;
	        if(jsonObj.has("lastpatchsupportedtime")) {
			lastpatchsupportedtime = jsonObj.get("lastpatchsupportedtime").toString();
	        }
			 // A null task id and scheduler name mean no TaskDetails rows and no SCHEDULE_TIME
			 // row, and forceSync false means no force sync note. The object is built before the
			 // cache check, so the database queries run even when the cached file is reused.
			 DataObject dataObject = getLatestDBData(lastpatchsupportedtime,lastappsupportedtime, null, null, false);
			 
			 String baseFolder = SyMUtil.getInstallationDir()+File.separator+"PatchPDF"+File.separator+hashCode+ File.separator;
			 String fileName = baseFolder+lastPatchSupportedTimeLong+File.separator+"Patch Vulnerability Database Report" + ".pdf";	
	        
		        boolean pdfFailed = false;
		        try {
		        	
		        	// Only the existence of the parent folder decides whether to reuse the report;
		        	// the PDF file inside it is not checked.
		        	File fname = new File(fileName).getParentFile();
		            if (!fname.exists()) {
		            	// Prunes older sibling folders before creating this one. canDelete further
		            	// limits removal to folders last modified more than a day ago, so folders
		            	// of other recent support times survive.
		            	deletePatchPDFExistingFolder(baseFolder,lastPatchSupportedTime);
		            	fname.mkdirs();
		            	logger.log(Level.INFO,"Patch PDF file not exist. So create a PDF file");
		            	 // Writes straight to the local file system with FileOutputStream, unlike
		            	 // generatePDFFile, which goes through the file access API.
		            	 os = new FileOutputStream(fileName);
				        	 Document document = new Document(); 

				                
				                PdfWriter.getInstance(document, os);
				                //open the document
				                document.open();
			
				                setLogo(document);
				                setMainTitle(document);
				                 
				                setTitle(document, I18N.getMsg("dc.patch.homepage.Vulnerability_DBUpdateDetails"));
				                
				                // Uses the shorter summary without the previous-sync row; the rest
				                // of the section sequence matches generatePDFFile.
				                setPatchSummaryDetails(document,dataObject);
				                
				                setPlatformCounts(document,dataObject);
				                
				                setSeverityCounts(document,dataObject);
				                setPatchTypeCounts(document,dataObject);
				                setNewApplicationsDetails(document, dataObject);
				                setNewPatchesDetails(document, dataObject);
				                setEndOfDocument(document);

				                //close the document
				                document.close();
		            }
		            else { 
		            	logger.log(Level.INFO,"Patch PDF file already exist");
		            }
		        } catch (Exception ex) {
		            SyMLogger.error(logger, sourceClass, "generatePDF", "Exception while creating file : ",ex);
		            pdfFailed = true;
		        }
		        finally {
		            try {
		                if (os != null){
		                	 os.close(); 
		                }
		            } catch (Exception ex) {
		                SyMLogger.error(logger, sourceClass, "generatePDF", "Exception while closing the output stream : ",ex);
		            }
		        }
		        // The folder for this data is removed, once the stream is closed, so that a later
		        // call builds the PDF again.
		        if (pdfFailed) {
		            deleteFolder(new File(fileName).getParentFile());
		        }
			// The same path is returned whether the file was just written, already existed, or
			// failed and had its folder removed, so the return value alone does not show which of
			// these happened.
			return fileName;
			 
		 } 
	 
	 /**
	  * Delete the old Patch PDF folders under the given folder, except the excluded one
	  */
	 private void deletePatchPDFExistingFolder(String parentFolderPath,String exclude){
		 
		 // Only direct subdirectories are considered, and plain files in the parent are left
		 // alone. File.listFiles returns null on an I/O error; the resulting exception is caught
		 // and logged like any other.
		 try {
			File parentFolder = new File(parentFolderPath);
			if(parentFolder.exists() && parentFolder.isDirectory()) {
			// A folder is removed only when its name differs from exclude and canDelete accepts
			// it. Example: with exclude "1600000000000", the siblings 1599000000000 (modified two
			// days ago) and 1601000000000 (modified an hour ago) lead to only the first being
			// deleted.
			Arrays.stream(parentFolder.listFiles(File::isDirectory)).filter(folder -> !folder.getName().equals(exclude) && canDelete(folder.toPath())).forEach(this::deleteFolder);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while deleting the old patch PDF folders"+e);
		}
		 
	 }
	 
	 /**
	  * To check if the folder modified time is older than a day
	  */
	 public boolean canDelete(Path path) {
		 
		 try {
			FileTime ft = Files.getLastModifiedTime(path);
			// 24*60*60*1000 is 86,400,000 ms, which still fits in an int. A folder modified
			// 90,000,000 ms ago qualifies for deletion, while one modified 3,600,000 ms ago does
			// not.
			return ft.toMillis() < System.currentTimeMillis() - 24*60*60*1000;
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Error while getting the file last modified details");
		}
		 // Reached only after an IOException, so a folder whose time cannot be read is always
		 // kept.
		 return false;
		
	 }
	 
	 /**
	  * Recursive call to delete the folders/files
	  */
	 public void deleteFolder(File folder) {
		 
		 try {
		 // Children are removed first because File.delete fails on a non-empty directory. The
		 // boolean results are ignored, so a child that cannot be deleted silently leaves its
		 // parent in place. listFiles returns null for a non-directory, and that exception is
		 // caught and logged.
		 Arrays.stream(folder.listFiles()).forEach(file -> {
			 if(file.isDirectory()) {
				 deleteFolder(file);
			 } else {
				 file.delete();
			 }
		 });
		 folder.delete();
	 } catch (Exception e) {
		 logger.log(Level.SEVERE, "Error while deleting the folders"+e);
	 }
	 }
	 
	 /**
	  * Always returns a non-null object. On any exception the partly built object is logged and
	  * returned, possibly without the REMARKS, FOOTERTAG or other rows that the later steps add.
	  * The callers decide through their arguments which optional parts appear: task rows, schedule
	  * time, new patches and applications, and the force sync note.
	  */
	 public DataObject getLatestDBData(String lastpatchsupportedtime, String lastappsupportedtime,
			 Long taskID,String schedularName, boolean forceSync) {
	        String sourceMethod = "getLatestDBData";
	        // Starts empty; a given taskID replaces it with the query result holding the
	        // TaskDetails rows for that id.
	        DataObject dataObject = new WritableDataObject();
	        try {
	            if (taskID != null) {
	                SelectQuery taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
	                taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "*"));
	                Criteria taskCriteria = new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskID, QueryConstants.EQUAL);
	                taskQuery.setCriteria(taskCriteria);
	                dataObject = SyMUtil.getPersistence().get(taskQuery);
	            }
	            // Reads every PatchReportDetails row with no criteria. These name/value rows, such
	            // as counts, status and sync times, are what the PDF section builders later scan
	            // by PARAM_NAME.
	            SelectQuery reportQry = new SelectQueryImpl(Table.getTable("PatchReportDetails"));
	            reportQry.addSelectColumn(Column.getColumn("PatchReportDetails", "*"));
	            DataObject dataReportObject = SyMUtil.getPersistence().get(reportQry);
	            if (dataReportObject != null) {
	                dataObject.merge(dataReportObject);
	            }
	            
	             if(schedularName!=null){
                     Long nextExecTime =  ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule(schedularName);
                     // A null or -1 next execution time adds no SCHEDULE_TIME row, and the report
                     // then simply lacks a schedule entry.
                     if(nextExecTime !=null && nextExecTime!=-1){
                     Row symParamRow = new Row("PatchReportDetails");
                     symParamRow = new Row("PatchReportDetails");
                     symParamRow.set("PARAM_NAME", "SCHEDULE_TIME");
                     symParamRow.set("PARAM_VALUE", nextExecTime.toString());
                     dataObject.addRow(symParamRow);
                     }
            }

	            // Last Patch Release Time
	            Criteria lastRelTimeCrit = new Criteria(Column.getColumn("StaticCrawlerParams", "PARAM_NAME"), new String[]{"WINDOWS_LAST_RELEASE_TIME", "MAC_LAST_RELEASE_TIME", "LINUX_LAST_RELEASE_TIME"}, QueryConstants.IN);
	            // Holds the largest PARAM_VALUE among the three platform release-time parameters.
	            // A null or empty result is shown as "--", which changeStringToDate leaves
	            // untouched.
	            String lastReleaseTime = "";
	            if(DBUtil.getMaxOfValue("StaticCrawlerParams", "PARAM_VALUE", lastRelTimeCrit) != null){
	                lastReleaseTime = (String)DBUtil.getMaxOfValue("StaticCrawlerParams", "PARAM_VALUE", lastRelTimeCrit);
	            }
	            if ( lastReleaseTime==null || lastReleaseTime.equals("")) {
	                lastReleaseTime = "--";
	            }
	            
	            // Added before the conversion step below, so this value, like SCHEDULE_TIME, is
	            // later turned from milliseconds into date text.
	            Row symParamRow = new Row("PatchReportDetails");
	            symParamRow = new Row("PatchReportDetails");
	            symParamRow.set("PARAM_NAME", "LAST_RELEASE_TIME");
	            symParamRow.set("PARAM_VALUE", lastReleaseTime);
	            dataObject.addRow(symParamRow);
	            
	            PatchUtil patchUtil = PatchUtil.getInstance();
	            if (!dataObject.isEmpty()) {

	            	//Start and completion time of the task are converted to readable dates
	            	dataObject = changeLongToDate(dataObject,"TaskDetails","STARTTIME");
	            	dataObject = changeLongToDate(dataObject,"TaskDetails","COMPLETIONTIME");
	            	// Must run after the SCHEDULE_TIME and LAST_RELEASE_TIME rows are added. This
	            	// call rewrites them together with the stored time parameters, and rows added
	            	// after it would keep raw millisecond strings.
	            	dataObject = changeStringToDate(dataObject,"PatchReportDetails");
	                Properties patchReportDetails = patchUtil.getPatchReportDetails();
	                String syncStatus = (String) patchReportDetails.get("LAST_UPDATE_STATUS");
	                String remarks = (String) patchReportDetails.get("LAST_UPDATE_REPORT");
	                // On failure the subject becomes the critical one and the remarks get a help
	                // link. A null status throws here, and the catch returns the object without
	                // REMARKS or FOOTERTAG.
	                if (syncStatus.equals(I18N.getMsg("dc.common.FAILURE"))) {
	                    mailSubject = I18N.getMsg("dc.patch.util.updatedbsubject_critical");
	                    String erroKBUrl = (String) patchReportDetails.get("ERROR_KB_URL");
	                    // A non-empty KB URL is appended to the stored remarks as an HTML anchor
	                    // whose text is the localized read-KB message.
	                    if(erroKBUrl != null && !erroKBUrl.equals("")){
	                        String i18n = I18N.getMsg("dc.common.READ_KB");
	                        remarks = remarks + "&nbsp;<a href=\"" + erroKBUrl + "dcimail\""  + " style=\"color: rgb(0, 0, 204);\" "+" target=\"_blank\" "+ ">" +"" + "" + i18n + "" + "" + "</a>";
	                    } else {
	                        // With no KB URL, the remarks are replaced entirely by a failure
	                        // message plus a support link. The link is the support page on SAS and
	                        // the server's create-support page elsewhere.
	                        String baseURLStr = patchUtil.getBaseServerUrl()+"/supportPage.do?actionToCall=supportFile&selectedTreeElem=supportFileLayout";
	                        if(!CustomerInfoUtil.isSAS()){
	                        	baseURLStr = ApiFactoryProvider.getUtilAccessAPI().getServerURL()+"/webclient#/uems/support/create";
	                        }
	                        remarks = I18N.getMsg("dc.patch.util.updatedbfailremarks") + I18N.getMsg("dc.patch.util.contact_support_with_server_logs",new Object[]{baseURLStr});
	                    }
	                } else if (!remarks.equals(I18N.getMsg("dc.patch.SUCCESS"))) {

		                // This branch runs when the status is not the failure message and the
		                // remarks differ from the localized success text. Only here are new
		                // patches and applications merged, each only when its support time was
		                // given.
		                if(lastpatchsupportedtime != null) {
		                    DataObject dataPatchObject = EPMPatchUtil.getInstance().getLatestUpdates(lastpatchsupportedtime);
		                    if (dataPatchObject != null) {
		                        dataObject.merge(dataPatchObject);
		                    }
		                }
		                if(lastappsupportedtime != null) {
		                    DataObject dataAppObject = EPMPatchUtil.getInstance().getLatestApplications(lastappsupportedtime);
		                    if (dataAppObject != null) {
		                        dataObject.merge(dataAppObject);
		                    }
		                }
	                	// Rewrites RELEASEDTIME in the merged PatchDetails rows as date text.
	                	// SUPPORTEDTIME stays a Long, which setNewPatchesDetails depends on.
	                	dataObject = changeLongToDate(dataObject,"PatchDetails","RELEASEDTIME");
	                }
	                // Added on every branch, carrying either the stored remarks or the failure
	                // text built above.
	                symParamRow = new Row("PatchReportDetails");
                    symParamRow.set("PARAM_NAME", "REMARKS");
                    symParamRow.set("PARAM_VALUE", remarks);
                    dataObject.addRow(symParamRow);
                    // Only a forced sync adds a Force_Sync flag row and an End_Note row holding an
                    // HTML note with a link.
                    if(forceSync) {
                    	symParamRow = new Row("PatchReportDetails");
                        symParamRow.set("PARAM_NAME", "Force_Sync");
                        symParamRow.set("PARAM_VALUE", "true");
                        dataObject.addRow(symParamRow);
                        
                        String kbUrl = PatchAPIFactoryProvider.getPatchDBSyncApi().getForceSyncParams("KBUrl", "--");
	                    // The getForceSyncParams default of "--" marks a missing KB URL, and the
	                    // product URL plus a fixed page is used instead.
	                    if(kbUrl.equalsIgnoreCase("--")) {
	                    	kbUrl= ProductUrlLoader.getInstance().getValue("prodUrl")+"/regulate-patch-db-sync.html";
	                    }
                        String endNote= "<span style=\"color:#000;font:10px;font-style:italic;font-family=Lato;\">Note: The sync was initiated since the \n <a href="+"'" + kbUrl + "'" + "> " + I18N.getMsg("dc.xsl.patch.force_sync_note") + "</a>" + " was enabled in the server.</span></br>";
                        symParamRow = new Row("PatchReportDetails");
                        symParamRow.set("PARAM_NAME", "End_Note");
                        symParamRow.set("PARAM_VALUE", endNote);
                        dataObject.addRow(symParamRow);
                    }
	                
	                String serverURL = patchUtil.getBaseServerUrl();
	                // The footer is an HTML fragment stored as a plain parameter row, so it
	                // reaches the XML output like any other PatchReportDetails value.
	                String footerTag = "<span style=\"color:#999;font:13px Lato, Roboto;\">This is an auto-generated mail from <a href="+"'" + serverURL + "'" + "> " +I18N.getMsg("dc.common.MANAGEENGINE_DESKTOP_CENTRAL")+"</a>"+".</span></br>";   
	                symParamRow = new Row("PatchReportDetails");
	                symParamRow.set("PARAM_NAME", "FOOTERTAG");
	                symParamRow.set("PARAM_VALUE", footerTag);
	                dataObject.addRow(symParamRow);
	            }
	        } catch (Exception ex) {
	            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while creating latestDB data Object : ", ex);
	        }
	        return dataObject;
	    }
	 
	 /**
	  * For every row of tableName, the value of convcolumnName is replaced with Date.toString text
	  * in the default time zone, e.g. 1600000000000 becomes "EEE MMM dd HH:mm:ss zzz yyyy" text. A
	  * value of 0 keeps its Long. A null value throws NullPointerException on unboxing, and a
	  * non-Long throws ClassCastException; both propagate to getLatestDBData's catch. A table with
	  * no rows leaves the object as it was.
	  */
	 private DataObject changeLongToDate(DataObject dataObject,String tableName, String convcolumnName) throws DataAccessException{
		 Iterator rowIterator = dataObject.getRows(tableName);
	        boolean rowChanged = false;
	        Row row = null;

	        while (rowIterator.hasNext()) {
	      		rowChanged = false;
	      		row = (Row) rowIterator.next();
	      		List columnNames = row.getColumns();
	      		Iterator columnIterator = columnNames.iterator();
	      		String dloadTime = "--";
	      		while (columnIterator.hasNext()) {
	      			String columnName = (String) columnIterator.next();
	      			if(columnName.equals(convcolumnName)) { 
	      				Long columnContent = (Long) row.get(columnName);
	      				dloadTime = (new Date(columnContent)).toString();
	      				// The text is computed first, but the row is set only for non-zero values,
	      				// so an epoch-zero placeholder is never shown as a 1970 date.
	      				if (columnContent != 0 ) {
	      					row.set(columnName, dloadTime);
	      					rowChanged = true;
	      				}
	      			}
	      		}
	      	}
	        return dataObject;
	 }
	 
	 /**
	  * Depends on getColumns listing PARAM_NAME before PARAM_VALUE. A String column naming one of
	  * five time parameters sets con, and the next String column that is not "--" is parsed as
	  * milliseconds and replaced with date text. Example: SCHEDULE_TIME with "1600000000000"
	  * becomes SCHEDULE_TIME with Date.toString text. A non-numeric value after a flagged name
	  * throws NumberFormatException to the caller.
	  */
	 private DataObject changeStringToDate(DataObject dataObject,String tableName) throws DataAccessException{
		 Iterator rowIterator = dataObject.getRows(tableName);
	     boolean rowChanged = false;
	     Row row = null;
	     // Declared outside both loops, so the flag can carry from one column to the next and is
	     // not reset when a new row starts.
	     boolean con = false;
	     String dloadTime = "--";
	     while (rowIterator.hasNext()) {
	    	 rowChanged = false;
	    	 row = (Row) rowIterator.next();
	    	 List columnNames = row.getColumns();
	    	 Iterator columnIterator = columnNames.iterator();
	    	 while (columnIterator.hasNext()) {
	    		 String columnName = (String) columnIterator.next();
	    		 Object columnContent = row.get(columnName);
	    		 // A "--" value or any non-String column clears the flag, so a placeholder such as
	    		 // LAST_RELEASE_TIME "--" is left as it is.
	    		 if(columnContent instanceof String &&  !columnContent.equals("--")){
	    			 if(con) {
	    				 Long content = Long.parseLong((String) columnContent);
	    				 dloadTime = (new Date(content)).toString();
	    				 if (content != 0 ) {
	    					 row.set(columnName, dloadTime);
	    					 con=false;
	    					 rowChanged = true;
	    				 }
	    			 } else {
	    				 String content = (String) columnContent;
	    				 if(content.equals("REPORT_GENERATED_ON")) {
	    					 con = true;
	    				 } else if(content.equals("LATEST_DB_UPDATED_TIME")) {
	    					 con = true;
	    				 } else if(content.equals("LAST_RELEASE_TIME")) {
	    					 con = true;
	    				 }else if(content.equals("PREVIOUS_DB_UPDATED_TIME")) {
	    					 con = true;
	    				 }else if(content.equals("SCHEDULE_TIME")) {
	    					 con = true;
	    				 } else {
	    					 con = false;
	    				 }
	    			 }
	    		 } else  {
	    			 con = false;
	    		 }
	    	 	// Runs inside the column loop, so a changed row is written back right after its
	    	 	// value is replaced and again for each remaining column of that row.
	    	 	if (rowChanged) {
	    	 		dataObject.updateRow(row);
	    	 	}
	    	 }
	     	}
	     return dataObject;
	 }
	 
	 private void setEndOfDocument(Document document) {

	        PdfPTable dummy;
	        PdfPCell dcell;

	        try {
	            PdfPTable table;
	            PdfPCell dataCell;
	            dummy = new PdfPTable(1);
	            dummy.setWidthPercentage(100);
	            dummy.getDefaultCell().setPadding(5f);
	            dcell = new PdfPCell(new Phrase(""));
	            dcell.setPadding(1);
	            dcell.setBackgroundColor(PDFUtil.WHITE);
	            dcell.setBorder(Rectangle.TOP);
	            dummy.addCell(dcell);
	            document.add(dummy);

	            String conf = PDFUtil.getCopyrightString();
	            table = new PdfPTable(1);
	            table.setWidthPercentage(100);
	            table.getDefaultCell().setPadding(0);
	            dataCell = new PdfPCell(new Phrase(conf, PDFUtil.black_text_small));
	            dataCell.setPadding(0);
	            dataCell.setBackgroundColor(PDFUtil.WHITE);
	            dataCell.setBorder(Rectangle.NO_BORDER);
	            dataCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
	            dataCell.setHorizontalAlignment(Element.ALIGN_LEFT);
	            table.addCell(dataCell);
	            document.add(table);
	        } catch (DocumentException ex) {
	            logger.log(Level.WARNING, "documentException while setting End of Document for PDF : " + ex);
	        }
	    }

	 /**
	  * The logo comes from the current customer's logo path, scaled to 60%, and sits in the first
	  * cell of a two-column table. Any failure, such as a missing image, is only logged, and
	  * because the blue strip is added later in the same try, the strip is skipped along with the
	  * logo.
	  */
	 private void setLogo(Document document) {
	        try {
	            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
	            String logoPath = CustomerInfoUtil.getInstance().getLogoPath(customerId);
	            Image i = Image.getInstance(logoPath);
	            i.scalePercent(60);
	            Chunk chunk = new Chunk(i, 0, 0);
	            //Set Logo at left Top
	            PdfPTable table = new PdfPTable(2);
	            table.setWidthPercentage(100);
	            table.getDefaultCell().setPadding(0);
	            PdfPCell logo = new PdfPCell(new Phrase(chunk));
	            logo.setBorder(Rectangle.NO_BORDER);
	            logo.setVerticalAlignment(Element.ALIGN_TOP);
	            logo.setHorizontalAlignment(Element.ALIGN_LEFT);
	            table.addCell(logo);
	            
	            // The table returned by PDFUtil.addCustomerNameToPDFReport is the one added to the
	            // document.
	            table = PDFUtil.addCustomerNameToPDFReport(table);
	            document.add(table);
	            
	            //Set blue strip
	            Color stripColor = PDFUtil.BLUE_STRIP;
	            // A one-cell table with a blue background and empty text draws the full-width
	            // strip under the header.
	            PdfPTable topline_img = new PdfPTable(1);
	            topline_img.setWidthPercentage(100);
	            PdfPCell emptyRow = new PdfPCell(new Phrase(""));
	            emptyRow.setBackgroundColor(stripColor);
	            emptyRow.setBorder(Rectangle.NO_BORDER);
	            emptyRow.setPaddingRight(1f);
	            emptyRow.setPaddingLeft(1f);
	            topline_img.addCell(emptyRow);
	            document.add(topline_img);
	        } catch (Exception ex) {
	            logger.log(Level.WARNING, "Exception while adding Logo : " + ex);
	        }
	    }
	 
	 /**
	  * Unlike the section builders, it rethrows after logging, so a failure here makes the calling
	  * PDF method abandon the whole document.
	  */
	 private void setMainTitle(Document document) throws Exception {
        String sourceMethod = "setMainTitle";
        String title = I18N.getMsg("dc.xsl.patch.sync_title");
        //Creating a Table
        try {
        	PdfPTable pTable = new PdfPTable(1);
        	PdfPCell cell = new PdfPCell(new Paragraph(title, PDFUtil.black_text_small));
        	cell.setBackgroundColor(PDFUtil.WHITE);
        	cell.setColspan(1);
        	cell.setBorder(Rectangle.NO_BORDER);
        	pTable.addCell(cell);
        	pTable.setWidthPercentage(100);
        	//Leaving 10px from the top
        	pTable.setSpacingBefore(10f);
        	pTable.setSpacingAfter(5f);
        	document.add(pTable);
        } catch (Exception ex) {
        	SyMLogger.error(logger, sourceClass, sourceMethod, "Exception; while adding title : " + title, ex);
        throw ex;
        }
	 }
	 
	 /**
	  * White bold text on a blue bar, spaced 10 points before and 5 after. It rethrows, but when
	  * setSeverityCounts or setPlatformCounts calls it, their own catch absorbs the error and
	  * drops that whole table.
	  */
	 private void setTitle(Document document, String title) throws Exception {
        String sourceMethod = "setTitle";
        //Creating a Table
        try {
        	PdfPTable pTable = new PdfPTable(1);
        	PdfPCell cell = new PdfPCell(new Paragraph(title, tab_title));
        	cell.setBackgroundColor(PDFUtil.BLUE_BACKGROUND);
        	cell.setColspan(1);
        	cell.setBorder(Rectangle.NO_BORDER);
        	pTable.addCell(cell);
        	pTable.setWidthPercentage(100);
        	//Leaving 10px from the top
        	pTable.setSpacingBefore(10f);
        	pTable.setSpacingAfter(5f);
        	document.add(pTable);
        } catch (Exception ex) {
        	SyMLogger.error(logger, sourceClass, sourceMethod, "Exception; while adding title : " + title, ex);
        throw ex;
        }
	 }
	 
	 /**
	  * Only the five severity names among the PatchReportDetails rows produce table rows, in
	  * data-object order. Example: rows Low=4, SCHEDULE_TIME, Critical=2 produce a header, then
	  * Low 4, then Critical 2. The first match also adds the patch summary title and subtitle.
	  * With no match, an empty table is still passed to document.add. A row with a null PARAM_NAME
	  * throws and the whole table is dropped.
	  */
	 private void setSeverityCounts(Document document, DataObject mailContentsDobj) {
	        String sourceMethod = "setSeverityCounts";
	        boolean columnShow = false;
	        int i = 0;

	        try {
	        	PdfPTable pTable = new PdfPTable(2);
	        	PdfPCell cell;
		        //relative column widths
	        	float[] widths = {10f, 10f};
	        	pTable.setWidths(widths);
	        	Iterator itprbDobj= mailContentsDobj.getRows("PatchReportDetails",(Criteria)null);
	        	while(itprbDobj.hasNext()) {
	        		Row newPRDRow = (Row)itprbDobj.next();
	        		String param = (String)newPRDRow.get("PARAM_NAME");
	        		String value = (String)newPRDRow.get("PARAM_VALUE");
	        		if(param.equals("Unrated")){
	        			columnShow = true;
	        		} else if(param.equals("Low")){
	        			columnShow = true;
	        		} else if(param.equals("Moderate")){
	        			columnShow = true;
	        		} else if(param.equals("Important")){
	        			columnShow = true;
	        		} else if(param.equals("Critical")){
	        			columnShow = true;
	        		}
	        		// i changes only once, so the titles and header row appear a single time,
	        		// before the first severity row.
	        		if(i == 0 && columnShow) {
	        			setTitle(document, I18N.getMsg("dc.xsl.patch.new_patch_summary"));
	        			setSubTitle(document, I18N.getMsg("dc.xsl.patch.severity_wise_patch"));
	        			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SEVERITY"), PDFUtil.black_text_bold));
	        			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
	        			cell.setBorderColor(PDFUtil.BLUE_BORDER);
	        			cell.setColspan(1);
	        			pTable.addCell(cell);
	        			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.xsl.patch.no_of_patch"), PDFUtil.black_text_bold));
	          			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
	          			cell.setBorderColor(PDFUtil.BLUE_BORDER);
	          			cell.setColspan(1);
	          			pTable.addCell(cell); 
	            		i++;
	        		}
	        		if (columnShow && i!=0) {
	        			cell = new PdfPCell(new Paragraph(param, PDFUtil.black_text_small));
	        			cell.setBackgroundColor(PDFUtil.WHITE);
	        			cell.setBorderColor(PDFUtil.BLUE_BORDER);
	        			cell.setColspan(1);
	        			pTable.addCell(cell);
	        			cell = new PdfPCell(new Paragraph(value, PDFUtil.black_text_small));
	            		cell.setBackgroundColor(PDFUtil.WHITE);
	            		cell.setBorderColor(PDFUtil.BLUE_BORDER);
	            		cell.setColspan(1);
	            		pTable.addCell(cell);
	            		// Cleared after each severity row so the non-severity rows that follow add
	            		// nothing.
	            		columnShow = false;
	        		}
	            	
	            }
                pTable.setWidthPercentage(100);
            	pTable.setSpacingAfter(10f);
            	document.add(pTable);
	        } catch (Exception ex) {
	            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while setting new Update DB Summary Details", ex);
	        }
	 }
	 
	 /**
	  * Iterates over the UpdateDefinition rows in the data object, but reads each count from
	  * PatchUtil.getPatchReportDetails keyed by UPDATENAME, fetching it again for every row.
	  * Update types without a count are skipped. The first match adds the subtitle and header; no
	  * title is added, so the table falls under the patch summary title from setSeverityCounts.
	  */
	 private void setPatchTypeCounts(Document document, DataObject mailContentsDobj) {
	        String sourceMethod = "setPatchTypeCounts";
	        boolean columnShow = false;
	        PatchUtil patchUtil = PatchUtil.getInstance();

	        try {
	        	PdfPTable pTable = new PdfPTable(2);
	        	PdfPCell cell;
		        //relative column widths
	        	float[] widths = {10f, 10f};
	        	pTable.setWidths(widths);
	        	Iterator itprbDobj= mailContentsDobj.getRows("UpdateDefinition",(Criteria)null);
	        	while(itprbDobj.hasNext()) {
	        		Row newPRDRow = (Row)itprbDobj.next();
	        		String updatename = (String)newPRDRow.get("UPDATENAME");
                    Properties patchReportDetails = patchUtil.getPatchReportDetails();
                    
	        		String count = (String) patchReportDetails.get(updatename);
	        		if(count!=null) {
	        			if(!columnShow) {
		        			setSubTitle(document, I18N.getMsg("dc.xsl.patch.type_wise_patch"));
		        			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.TYPE"), PDFUtil.black_text_bold));
		        			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
		        			cell.setBorderColor(PDFUtil.BLUE_BORDER);
		        			cell.setColspan(1);
		        			pTable.addCell(cell);
		        			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.xsl.patch.no_of_patch"), PDFUtil.black_text_bold));
		          			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
		          			cell.setBorderColor(PDFUtil.BLUE_BORDER);
		          			cell.setColspan(1);
		          			pTable.addCell(cell);
		            		cell = new PdfPCell(new Paragraph(updatename, PDFUtil.black_text_small));
		        			cell.setBackgroundColor(PDFUtil.WHITE);
		        			cell.setBorderColor(PDFUtil.BLUE_BORDER);
		        			cell.setColspan(1);
		        			pTable.addCell(cell);
		        			cell = new PdfPCell(new Paragraph(count, PDFUtil.black_text_small));
		            		cell.setBackgroundColor(PDFUtil.WHITE);
		            		cell.setBorderColor(PDFUtil.BLUE_BORDER);
		            		cell.setColspan(1);
		            		pTable.addCell(cell);
		            		columnShow = true;
	        			}else {
	            			cell = new PdfPCell(new Paragraph(updatename, PDFUtil.black_text_small));
		        			cell.setBackgroundColor(PDFUtil.WHITE);
		        			cell.setBorderColor(PDFUtil.BLUE_BORDER);
		        			cell.setColspan(1);
		        			pTable.addCell(cell);
		        			cell = new PdfPCell(new Paragraph(count, PDFUtil.black_text_small));
		            		cell.setBackgroundColor(PDFUtil.WHITE);
		            		cell.setBorderColor(PDFUtil.BLUE_BORDER);
		            		cell.setColspan(1);
		            		pTable.addCell(cell);
	        			}
	        		}
	        			
	            	
	            }
                pTable.setWidthPercentage(100);
            	pTable.setSpacingAfter(10f);
            	
            	document.add(pTable);
	        } catch (Exception ex) {
	            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while setting new Update DB Summary Details", ex);
	        }
	 }
	 
	 /**
	  * Same scheme as setPatchTypeCounts, keyed by PLATFORM_NAME. The first platform with a count
	  * adds the applications summary title, subtitle and header. If no platform has a count, no
	  * title appears and an empty table is added.
	  */
	 private void setPlatformCounts(Document document, DataObject mailContentsDobj) {
	        String sourceMethod = "setPlatformCounts";
	        boolean columnShow = false;
	        PatchUtil patchUtil = PatchUtil.getInstance();

	        try {
	        	PdfPTable pTable = new PdfPTable(2);
	        	PdfPCell cell;
		        //relative column widths
	        	float[] widths = {10f,10f};
	        	pTable.setWidths(widths);
	        	Iterator itprbDobj= mailContentsDobj.getRows("Platform",(Criteria)null);
	        	while(itprbDobj.hasNext()) {
	        		Row newPRDRow = (Row)itprbDobj.next();
	        		String platform = (String)newPRDRow.get("PLATFORM_NAME");
                    Properties patchReportDetails = patchUtil.getPatchReportDetails();
                    String count = (String) patchReportDetails.get(platform);
                    if(count!=null) {
		        		if(!columnShow) {
		    	        	setTitle(document, I18N.getMsg("dc.xsl.patch.new_app_summary"));
		        			setSubTitle(document, I18N.getMsg("dc.xsl.patch.platform_wise_apps"));
		        			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.mdm.device_mgmt.platform"), PDFUtil.black_text_bold));
		        			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
		        			cell.setBorderColor(PDFUtil.BLUE_BORDER);
		        			cell.setColspan(1);
		        			pTable.addCell(cell);
		        			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.xsl.patch.no_of_apps"), PDFUtil.black_text_bold));
		          			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
		          			cell.setBorderColor(PDFUtil.BLUE_BORDER);
		          			cell.setColspan(1);
		          			pTable.addCell(cell);
		        			cell = new PdfPCell(new Paragraph(platform, PDFUtil.black_text_small));
		            		cell.setBackgroundColor(PDFUtil.WHITE);
		            		cell.setBorderColor(PDFUtil.BLUE_BORDER);
		            		cell.setColspan(1);
		            		pTable.addCell(cell);
		        			cell = new PdfPCell(new Paragraph(count, PDFUtil.black_text_small));
		        			cell.setBackgroundColor(PDFUtil.WHITE);
		        			cell.setBorderColor(PDFUtil.BLUE_BORDER);
		        			cell.setColspan(1);
		        			pTable.addCell(cell);
		            		columnShow = true;
		        		} else {
		        			cell = new PdfPCell(new Paragraph(platform, PDFUtil.black_text_small));
		        			cell.setBackgroundColor(PDFUtil.WHITE);
		        			cell.setBorderColor(PDFUtil.BLUE_BORDER);
		        			cell.setColspan(1);
		        			pTable.addCell(cell);
		            		cell = new PdfPCell(new Paragraph(count, PDFUtil.black_text_small));
		            		cell.setBackgroundColor(PDFUtil.WHITE);
		            		cell.setBorderColor(PDFUtil.BLUE_BORDER);
		            		cell.setColspan(1);
		            		pTable.addCell(cell);
		        		}
		        	}
	            }
                pTable.setWidthPercentage(100);
            	pTable.setSpacingAfter(10f);
            	document.add(pTable);
	        } catch (Exception ex) {
	            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while setting new Update DB Summary Details", ex);
	        }
	 }
	 
	 /**
	  * The summary table has four label/value rows: sync time, previous sync, new applications
	  * count, new patches count. Missing parameter rows fall back to "--" for times and "0" for
	  * counts, and if a name repeats, the last matching row wins. The times shown are the date
	  * text that changeStringToDate already wrote.
	  */
	 private void setSummaryDetails(Document document, DataObject mailContentsDobj) {
	        String sourceMethod = "setNewPatchesCount";

	        try {
	            PdfPTable pTable = new PdfPTable(2);
	            PdfPCell cell;
	          //relative column widths
	        	float[] widths = {10f, 10f};
	        	pTable.setWidths(widths);
	        	
	            Iterator iteratorPRD = mailContentsDobj.getRows("PatchReportDetails", (Criteria)null);
	            String lastdbsync = "--";
	            String latestdbsync = "--";
	            String patchcount = "0";
	            String appscount = "0";
	            while (iteratorPRD.hasNext()) {
	                Row newPRDRow = (Row) iteratorPRD.next();
	                String param = (String) newPRDRow.get("PARAM_NAME");
	                String value = (String) newPRDRow.get("PARAM_VALUE");
	                if(param.equals("PREVIOUS_DB_UPDATED_TIME")) {
	                	lastdbsync=value;
	                } else if(param.equals("LATEST_DB_UPDATED_TIME")) {
	                	latestdbsync=value;
	                } else if(param.equals("PATCH_COUNT")) {
	                	patchcount=value;
	                } else if(param.equals("APPLICATIONS_COUNT")) {
	                	appscount=value;
	                } 
	            }
        		cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.som.som_policy.Sync_Time"), PDFUtil.black_text_small));
        		cell.setBackgroundColor(PDFUtil.ODD_ROW_BLUE);
        		cell.setBorderColor(PDFUtil.BLUE_BORDER);
        		cell.setColspan(1);
        		pTable.addCell(cell);
        		cell = new PdfPCell(new Paragraph(latestdbsync, PDFUtil.black_text_small));
        		cell.setBackgroundColor(PDFUtil.ODD_ROW_BLUE);
        		cell.setBorderColor(PDFUtil.BLUE_BORDER);
        		cell.setColspan(1);
        		pTable.addCell(cell);
                
        		cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.xsl.patch.pre_sync"), PDFUtil.black_text_small));
        		cell.setBackgroundColor(PDFUtil.EVEN_ROW_BLUE);
        		cell.setBorderColor(PDFUtil.BLUE_BORDER);
        		cell.setColspan(1);
        		pTable.addCell(cell);
        		cell = new PdfPCell(new Paragraph(lastdbsync, PDFUtil.black_text_small));
        		cell.setBackgroundColor(PDFUtil.EVEN_ROW_BLUE);
        		cell.setBorderColor(PDFUtil.BLUE_BORDER);
        		cell.setColspan(1);
        		pTable.addCell(cell);
                
        		cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.xsl.patch.new_product_rev"), PDFUtil.black_text_small));
        		cell.setBackgroundColor(PDFUtil.EVEN_ROW_BLUE);
        		cell.setBorderColor(PDFUtil.BLUE_BORDER);
        		cell.setColspan(1);
        		pTable.addCell(cell);
        		cell = new PdfPCell(new Paragraph(appscount, PDFUtil.black_text_small));
        		cell.setBackgroundColor(PDFUtil.EVEN_ROW_BLUE);
        		cell.setBorderColor(PDFUtil.BLUE_BORDER);
        		cell.setColspan(1);
        		pTable.addCell(cell);
                
        		cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.xsl.patch.new_patch_rev"), PDFUtil.black_text_small));
        		cell.setBackgroundColor(PDFUtil.ODD_ROW_BLUE);
        		cell.setBorderColor(PDFUtil.BLUE_BORDER);
        		cell.setColspan(1);
        		pTable.addCell(cell);
        		cell = new PdfPCell(new Paragraph(patchcount, PDFUtil.black_text_small));
        		cell.setBackgroundColor(PDFUtil.ODD_ROW_BLUE);
        		cell.setBorderColor(PDFUtil.BLUE_BORDER);
        		cell.setColspan(1);
        		pTable.addCell(cell);
                
                pTable.setWidthPercentage(100);
                pTable.setSpacingAfter(10f);
                document.add(pTable);
	        } catch (Exception ex) {
	            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while setting new Update DB Summary Details", ex);
	        }
	 }
	 
	 
	 /**
	  * Each Patch row is joined in memory to PatchDetails and PMPatchType by PATCHID, then to
	  * UpdateDefinition by TYPE and Platform by PLATFORM_ID. If a lookup yields null, the next get
	  * throws; because the table is added only after the loop, the whole section is then left out.
	  * With no Patch rows, neither subtitle nor header appears and an empty table is added.
	  */
	 private void setNewPatchesDetails(Document document, DataObject mailContentsDobj) {
	        String sourceMethod = "setNewPatchesDetails";

	        try {
	        	
	        	PdfPTable pTable = new PdfPTable(7);
	        	PdfPCell cell;
	            //relative column widths
	        	float[] widths = {8f,8f,22f,7f,10f,7f, 14f};
	        	pTable.setWidths(widths);
	        	
	        	//Get patches details
	        	
	            Iterator iterator = mailContentsDobj.getRows("Patch", (Criteria)null);
	            int i=0;
	            while(iterator.hasNext()) {
	            	
	                Row newPRow = (Row)iterator.next();
	                
	                Criteria patchDetailsCriteria = new Criteria(Column.getColumn("PatchDetails", "PATCHID"), newPRow.get("PATCHID"), QueryConstants.EQUAL);
	                Criteria pmpatchTypeCriteria = new Criteria(Column.getColumn("PMPatchType", "PATCHID"), newPRow.get("PATCHID"), QueryConstants.EQUAL);
	                
	                
	                Row newPDRow = mailContentsDobj.getRow("PatchDetails", patchDetailsCriteria);
	                Row newPPTRow = mailContentsDobj.getRow("PMPatchType", pmpatchTypeCriteria);
	                
	                Criteria updatedefCriteria = new Criteria(Column.getColumn("UpdateDefinition", "UPDATEID"), newPPTRow.get("TYPE"), QueryConstants.EQUAL);
	                Criteria platFormCriteria = new Criteria(Column.getColumn("Platform", "PLATFORM_ID"), newPPTRow.get("PLATFORM_ID"), QueryConstants.EQUAL);
	                
	                Row newUDRow = mailContentsDobj.getRow("UpdateDefinition", updatedefCriteria);
	                Row newPFRow = mailContentsDobj.getRow("Platform", platFormCriteria);
	               
	                
	                // Header cells are added only while i is still 0, which means just before the
	                // first data row.
	                if(i==0) {
		                setSubTitle(document, I18N.getMsg("dc.xsl.patch.new_patch"));
		                
		                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.PATCH_ID"), PDFUtil.black_text_bold));
	        			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
	        			cell.setBorderColor(PDFUtil.BLUE_BORDER);
	        			cell.setColspan(1);
	        			pTable.addCell(cell);
	                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.patch.common.BULLETIN_ID"), PDFUtil.black_text_bold));
	        			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
	        			cell.setBorderColor(PDFUtil.BLUE_BORDER);
	        			cell.setColspan(1);
	        			pTable.addCell(cell);
	                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DESCRIPTION"), PDFUtil.black_text_bold));
	        			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
	        			cell.setBorderColor(PDFUtil.BLUE_BORDER);
	        			cell.setColspan(1);
	        			pTable.addCell(cell);
	                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SEVERITY"), PDFUtil.black_text_bold));
	        			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
	        			cell.setBorderColor(PDFUtil.BLUE_BORDER);
	        			cell.setColspan(1);
	        			pTable.addCell(cell);
	                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.PATCH_TYPE"), PDFUtil.black_text_bold));
	        			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
	        			cell.setBorderColor(PDFUtil.BLUE_BORDER);
	        			cell.setColspan(1);
	        			pTable.addCell(cell);
	                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.mdm.device_mgmt.platform"), PDFUtil.black_text_bold));
	        			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
	        			cell.setBorderColor(PDFUtil.BLUE_BORDER);
	        			cell.setColspan(1);
	        			pTable.addCell(cell);  
	        			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.rep.patchreport.release_time"), PDFUtil.black_text_bold));
	        			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
	        			cell.setBorderColor(PDFUtil.BLUE_BORDER);
	        			cell.setColspan(1);
	        			pTable.addCell(cell);   
	        			
	                }
	                
	            	i++;
	            	Color colour = PDFUtil.EVEN_ROW_BLUE;
		            //For Row Color
		            if(i%2==0) {
		            	colour = PDFUtil.ODD_ROW_BLUE;
		            }
		            
		            cell = new PdfPCell(new Paragraph(newPRow.get("PATCHID").toString(), PDFUtil.black_text_small));
            			cell.setBackgroundColor(colour);
            			cell.setBorderColor(PDFUtil.BLUE_BORDER);
            			cell.setColspan(1);
            			pTable.addCell(cell);
                    cell = new PdfPCell(new Paragraph((String)newPRow.get("BULLETINID"), PDFUtil.black_text_small));
                	cell.setBackgroundColor(colour);
            			cell.setBorderColor(PDFUtil.BLUE_BORDER);
            			cell.setColspan(1);
            			pTable.addCell(cell);
                    cell = new PdfPCell(new Paragraph((String)newPDRow.get("DESCRIPTION"), PDFUtil.black_text_small));
                        cell.setBackgroundColor(colour);
                        cell.setBorderColor(PDFUtil.BLUE_BORDER);
                        cell.setColspan(1);
                        pTable.addCell(cell);
                    // SEVERITYID must hold an Integer, and EPMPatchUtil turns it into the display
                    // name.
                    cell = new PdfPCell(new Paragraph(EPMPatchUtil.getInstance().getSeverityName((Integer)newPRow.get("SEVERITYID")), PDFUtil.black_text_small));
                        cell.setBackgroundColor(colour);
                        cell.setBorderColor(PDFUtil.BLUE_BORDER);
                        cell.setColspan(1);
                        pTable.addCell(cell);
                    cell = new PdfPCell(new Paragraph((String)newUDRow.get("UPDATENAME"), PDFUtil.black_text_small));
                        cell.setBackgroundColor(colour);
                        cell.setBorderColor(PDFUtil.BLUE_BORDER);
                        cell.setColspan(1);
                        pTable.addCell(cell);
                    cell = new PdfPCell(new Paragraph((String)newPFRow.get("PLATFORM_NAME"), PDFUtil.black_text_small));
                        cell.setBackgroundColor(colour);
                        cell.setBorderColor(PDFUtil.BLUE_BORDER);
                        cell.setColspan(1);
                        pTable.addCell(cell);
                    
                  //date is an object of Date type="Thu Sep 03 19:13:25 IST 2020"
                    String dateFormat= "MMM d yyyy";
                    Date date = new Date((Long) newPDRow.get("SUPPORTEDTIME"));
                    // Converting to String
                    String dateString = date.toString();
                    
                    // The release column shows SUPPORTEDTIME, formatted with the pattern above.
                    // changeLongToDate rewrote only RELEASEDTIME, so SUPPORTEDTIME is still the
                    // Long this cast needs.
                    cell = new PdfPCell(new Paragraph(Utils.longdateToString(Long.valueOf((Long)newPDRow.get("SUPPORTEDTIME")), dateFormat), PDFUtil.black_text_small));
                        cell.setBackgroundColor(colour);
                        cell.setBorderColor(PDFUtil.BLUE_BORDER);
                        cell.setColspan(1);
                        pTable.addCell(cell);
	            }
                
                pTable.setWidthPercentage(100);
                pTable.setSpacingAfter(10f);
                document.add(pTable);
	        } catch (Exception ex) {
	            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while setting new Hardware Details", ex);
	        }
	 }
	 
	 /**
	  * Each Product row is joined to ProductDetails by PRODUCTID, then to Platform by PLATFORMID
	  * and Vendor by VENDORID. The subtitle and header come before the first product, and rows
	  * alternate colours as in setNewPatchesDetails. A failed lookup throws, and the whole table
	  * is dropped because it is added after the loop.
	  */
	 private void setNewApplicationsDetails(Document document, DataObject mailContentsDobj) {
	        String sourceMethod = "setNewApplicationsDetails";

	        try {
	        	
	        	PdfPTable pTable = new PdfPTable(3);
	        	PdfPCell cell;
	            //relative column widths
	        	float[] widths = {25f,10f,10f};
	        	// Relative widths summing to 45, giving the product name 25/45, about 56% of the
	        	// width.
	        	pTable.setWidths(widths);
	            
	            Iterator iterator = mailContentsDobj.getRows("Product", (Criteria)null);
	            int i=0;
	            while(iterator.hasNext()) {
	            	
	                Row newProRow = (Row)iterator.next();
	                
	                Criteria prdCriteria = new Criteria(Column.getColumn("ProductDetails", "PRODUCTID"), newProRow.get("PRODUCTID"), QueryConstants.EQUAL);
	                Row newPRDRow = mailContentsDobj.getRow("ProductDetails", prdCriteria);
	                Criteria platFormCriteria = new Criteria(Column.getColumn("Platform", "PLATFORM_ID"), newPRDRow.get("PLATFORMID"), QueryConstants.EQUAL);
	                Row newPFRow = mailContentsDobj.getRow("Platform", platFormCriteria);
	                Criteria vendorCriteria = new Criteria(Column.getColumn("Vendor", "VENDORID"), newPRDRow.get("VENDORID"), QueryConstants.EQUAL);
	                Row newVendorRow = mailContentsDobj.getRow("Vendor", vendorCriteria);
	                if(i==0) {
		                setSubTitle(document, I18N.getMsg("dc.xsl.patch.new_apps"));
		                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.PRODUCT_NAME"), PDFUtil.black_text_bold));
	        			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
	        			cell.setBorderColor(PDFUtil.BLUE_BORDER);
	        			cell.setColspan(1);
	        			pTable.addCell(cell);
	                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.mdm.device_mgmt.platform"), PDFUtil.black_text_bold));
	        			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
	        			cell.setBorderColor(PDFUtil.BLUE_BORDER);
	        			cell.setColspan(1);
	        			pTable.addCell(cell); 
	        			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.VENDOR"), PDFUtil.black_text_bold));
	        			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
	        			cell.setBorderColor(PDFUtil.BLUE_BORDER);
	        			cell.setColspan(1);
	        			pTable.addCell(cell); 
	                }
	                
	            	i++;
	            	Color colour = PDFUtil.EVEN_ROW_BLUE;
		            //For Row Color
		            if(i%2==0) {
		            	colour = PDFUtil.ODD_ROW_BLUE;
		            }
		            
		            cell = new PdfPCell(new Paragraph((String)newProRow.get("NAME"), PDFUtil.black_text_small));
            			cell.setBackgroundColor(colour);
            			cell.setBorderColor(PDFUtil.BLUE_BORDER);
            			cell.setColspan(1);
            			pTable.addCell(cell);
            		cell = new PdfPCell(new Paragraph((String)newPFRow.get("PLATFORM_NAME"), PDFUtil.black_text_small));
                    	cell.setBackgroundColor(colour);
            			cell.setBorderColor(PDFUtil.BLUE_BORDER);
            			cell.setColspan(1);
            			pTable.addCell(cell);
                    
            		   cell = new PdfPCell(new Paragraph((String)newVendorRow.get("NAME"), PDFUtil.black_text_small));
	            	cell.setBackgroundColor(colour);
	                cell.setBorderColor(PDFUtil.BLUE_BORDER);
	                cell.setColspan(1);
	                pTable.addCell(cell);
	            }
                
                pTable.setWidthPercentage(100);
                pTable.setSpacingAfter(10f);
                document.add(pTable);
	        } catch (Exception ex) {
	            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while setting new Hardware Details", ex);
	        }
	 }
	 
	 /**
	  * Dark blue bold heading in a borderless white cell. Unlike setTitle it swallows exceptions,
	  * so a failed subtitle never stops the table that follows.
	  */
	 private void setSubTitle(Document document, String subTitle) {
	        String sourceMethod = "setSubTitle";

	        try {
	        	PdfPTable pTable = new PdfPTable(1);
	        	PdfPCell cell = new PdfPCell(new Paragraph(subTitle, dark_blue_text_small));
	        	cell.setBackgroundColor(PDFUtil.WHITE);
	        	cell.setColspan(1);
	        	cell.setBorder(Rectangle.NO_BORDER);
	        	pTable.addCell(cell);
	        	pTable.setWidthPercentage(100);
	        	pTable.setSpacingBefore(10f);
	        	pTable.setSpacingAfter(5f);
	        	document.add(pTable);
	        } catch (Exception ex) {
	        	SyMLogger.error(logger, sourceClass, sourceMethod, "Exception; while adding sub title : " + subTitle, ex);
	        }
	 }

	/**
	 * Used only by generatePatchPDF. It is the setSummaryDetails table without the previous-sync
	 * row: sync time, new applications count and new patches count, with the same "--" and "0"
	 * fallbacks.
	 */
	private void setPatchSummaryDetails(Document document, DataObject mailContentsDobj) {
		String sourceMethod = "setNewPatchesCount";
		
		try {
			PdfPTable pTable = new PdfPTable(2);
			PdfPCell cell;
			// relative column widths
			float[] widths = { 10f, 10f };
			pTable.setWidths(widths);

			Iterator iteratorPRD = mailContentsDobj.getRows("PatchReportDetails", (Criteria) null);
			String latestdbsync = "--";
			String patchcount = "0";
			String appscount = "0";
			while (iteratorPRD.hasNext()) {
				Row newPRDRow = (Row) iteratorPRD.next();
				String param = (String) newPRDRow.get("PARAM_NAME");
				String value = (String) newPRDRow.get("PARAM_VALUE");
				if (param.equals("LATEST_DB_UPDATED_TIME")) {
					latestdbsync = value;
				} else if (param.equals("PATCH_COUNT")) {
					patchcount = value;
				} else if (param.equals("APPLICATIONS_COUNT")) {
					appscount = value;
				}
			}
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.som.som_policy.Sync_Time"), PDFUtil.black_text_small));
			cell.setBackgroundColor(PDFUtil.ODD_ROW_BLUE);
			cell.setBorderColor(PDFUtil.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			cell = new PdfPCell(new Paragraph(latestdbsync, PDFUtil.black_text_small));
			cell.setBackgroundColor(PDFUtil.ODD_ROW_BLUE);
			cell.setBorderColor(PDFUtil.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.xsl.patch.new_product_rev"), PDFUtil.black_text_small));
			cell.setBackgroundColor(PDFUtil.EVEN_ROW_BLUE);
			cell.setBorderColor(PDFUtil.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			cell = new PdfPCell(new Paragraph(appscount, PDFUtil.black_text_small));
			cell.setBackgroundColor(PDFUtil.EVEN_ROW_BLUE);
			cell.setBorderColor(PDFUtil.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.xsl.patch.new_patch_rev"), PDFUtil.black_text_small));
			cell.setBackgroundColor(PDFUtil.ODD_ROW_BLUE);
			cell.setBorderColor(PDFUtil.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			cell = new PdfPCell(new Paragraph(patchcount, PDFUtil.black_text_small));
			cell.setBackgroundColor(PDFUtil.ODD_ROW_BLUE);
			cell.setBorderColor(PDFUtil.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(10f);
			document.add(pTable);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while setting new Update DB Summary Details", ex);
		}
	}
}
