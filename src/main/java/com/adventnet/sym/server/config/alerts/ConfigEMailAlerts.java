/*
 * Gathers the data for a configuration-report email alert and renders its PDF attachment.
 * createEmailAlertDO clears the inherited pdfFile list and hands off to getLatestDBData. That
 * method merges the collection, each configuration with its parameters, the status definition and
 * the status summary into one DataObject. It then turns times and labels into readable text, adds
 * footer and completion-time SystemParams rows, links the collection name, sets the mail subject
 * and calls generatePDFFile. Errors are logged rather than thrown; getLatestDBData returns null on
 * failure, which generateXMLDataFile then reports as not generated.
 */
package com.adventnet.sym.server.config.alerts;

import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.report.ViewDataProvider;
import com.adventnet.sym.server.util.DCUserAuditUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.adventnet.sym.webclient.reports.DCUtilAccessImpl;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertData;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertMetaData;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.devicemanagement.framework.webclient.schedulereport.ScheduleReportUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ConfigEMailAlerts extends DCEMailAlertData {

	/**
	 * Carries folderName, the install-relative folder that generatePDFFile sets for the current
	 * collection's PDF.
	 */
	DCEMailAlertMetaData mAlertMetaData = new DCEMailAlertMetaData();
	private static Logger logger = Logger.getLogger("emailalerts");
	private static String sourceClass = "ConfigEMailAlerts";
	String[] attachFile = null;

	@Override
	public DataObject createEmailAlertDO(final JSONObject jsonObj, DataObject dataObject) {
		final String methodName = "createEmailAlertDO";
		try {
				// generatePDFFile prepends to pdfFile, so without this reset an alert would also
				// list PDFs from earlier alerts built by this object.
				this.pdfFile = "";
				dataObject = getLatestDBData(jsonObj, dataObject);
		} catch (final Exception e) {
			SyMLogger.error(logger, sourceClass, methodName, "Exception while getting the variables for JSONObject "+jsonObj, e);
		}
		return dataObject;
	}

	/**
	 * Builds the alert DataObject for the collection id in jsonObj and returns it, or null if any
	 * step throws.
	 */
	public DataObject getLatestDBData(final JSONObject jsonObj, DataObject dataObject) {
		final String methodName = "getLatestDBData";
		Long collectionID = null;
		try {
			// A missing or non-numeric collectionID makes getLong throw, which sends control to
			// the catch and yields null.
			collectionID = jsonObj.getLong("collectionID");
			dataObject = ViewDataProvider.getCollectionDetails(collectionID);
			final List configDOs = ConfigUtil.getConfigurations(collectionID);

			for (int i = 0; i < configDOs.size(); i++) {
				DataObject configDO = (DataObject) configDOs.get(i);
				// Only configurations that carry a ConfigData row get their ConfigurationParams
				// rows, looked up by CONFIG_ID, merged in.
				if (configDO.containsTable("ConfigData")) {
					int configId = (Integer) configDO.getValue("ConfigData", "CONFIG_ID", (Criteria) null);
					final Column col = Column.getColumn("ConfigurationParams", "CONFIG_ID");
					Criteria crit = new Criteria(col, configId, QueryConstants.EQUAL);
					configDO.merge(SyMUtil.getPersistence().get("ConfigurationParams", crit));
				}
				// Every configuration, with or without parameters, is merged so the single
				// DataObject holds all of them.
				dataObject.merge(configDO);
			}

			/*
			 * get the configuration status
			 */
			final int collnStatusId = (Integer) dataObject.getFirstValue("CollectionStatus", "STATUS");
			// to get the status details
			final Column colStatus = Column.getColumn("ConfigStatusDefn", "STATUS_ID");
			// The status is read from the first CollectionStatus row; if none exists the Integer
			// unboxing throws and the whole method returns null.
			final Criteria critStatus = new Criteria(colStatus, collnStatusId, QueryConstants.EQUAL);
			dataObject.merge(SyMUtil.getPersistence().get("ConfigStatusDefn", critStatus));

			// getting the summary for the configurations
			Column col = Column.getColumn("CollectionStatusSummary", "COLLECTION_ID");
			Criteria criteria = new Criteria(col, collectionID, QueryConstants.EQUAL);
			dataObject.merge(SyMUtil.getPersistence().get("CollectionStatusSummary", criteria));

			// Epoch milliseconds become Date.toString text, for example a creation time is
			// replaced by a string such as "Mon Jan 05 10:00:00 UTC ..."; a zero time is left as
			// the number.
			dataObject = changeLongToDate(dataObject, "Collection", "CREATION_TIME");
			dataObject = changeLongToDate(dataObject, "Collection", "MODIFIED_TIME");
			// Replaces status and parameter label keys with their localized messages.
			dataObject = getI18NString(dataObject, "ConfigStatusDefn", "LABEL");
			dataObject = getI18NString(dataObject, "ConfigurationParams", "LABEL");
			final DCUtilAccessImpl dcUtilAccess = new DCUtilAccessImpl();
			final String serverURL = dcUtilAccess.getServerURL();
			final String footerTag = "<span style=\"color:#999;font:13px Lato;\">This is an auto-generated mail from <a href='" + serverURL + "'> "+I18N.getMsg("dc.common.MANAGEENGINE_DESKTOP_CENTRAL")+"</a>.</span></br>";
			updateSystemParamsDO("FOOTERTAG", footerTag, dataObject);
			final String reportedTime = (new Date(System.currentTimeMillis())).toString();
			updateSystemParamsDO("COMPLETIONTIME", reportedTime, dataObject);
			Long userId = DCUserAuditUtil.getInstance().getUserIdForCollection(collectionID);
			String configName = ConfigUtil.getCollectionName(collectionID);
			// Without a user id the collection name stays plain text and only a warning is logged.
			if (userId != null) {
				setConfigDetailsLink(dataObject, collectionID, userId);
			} else {
				SyMLogger.warning(logger, sourceClass, "ConfigEMailAlerts", "User is null for this action and collectionID :: " + collectionID);
			}
			this.mailSubject = I18N.getMsg("dc.alerts.config_report_sub") + " - " + configName;
			// The returned flag is not checked, so a failed PDF still leaves a usable DataObject,
			// just without a new entry in pdfFile.
			generatePDFFile(collectionID, 53L, null);

		} catch (final Exception e) {
			// Null tells the caller the alert data could not be built.
			dataObject = null;
			SyMLogger.error(logger, sourceClass, methodName, "Exception while getting the variables for JSONObject "+jsonObj+" and collection Id  "+collectionID, e);
		}
		return dataObject;
	}

	@Override
	public boolean generateXMLDataFile(final String fileName, final DataObject dataObject) {
		final String methodName = "generateXMLDataFile";
		boolean generated = false;
		try{
		if (dataObject != null) {
				Do2XmlConverter.transform(dataObject, fileName, true);
				generated = true;
		}
		}catch(final Exception e){
			SyMLogger.error(logger, sourceClass, methodName, "Exception while getting the variables for fileName "+fileName, e);
		}

		return generated;
	}
	/**
	 * Renders the collection's status view to a PDF under the installation folder, appends its
	 * path to pdfFile and returns true; returns false on a bad file name or any exception.
	 */
	public boolean generatePDFFile(final Long collectionID,final Long viewID,final JSONObject filters) {
		final String methodName = "generatePDFFile";
		boolean generated = false;
		FileOutputStream fos = null;
		try {
			final SelectQuery queryTask = new SelectQueryImpl(Table.getTable("Collection"));
			final Column clmCollId = Column.getColumn("Collection", "COLLECTION_ID");
			queryTask.addSelectColumn(clmCollId);
			queryTask.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
			queryTask.addSelectColumn(Column.getColumn("Collection", "COLLECTION_TYPE"));
			final Criteria crtConfig = new Criteria(clmCollId, collectionID, QueryConstants.EQUAL);
			queryTask.setCriteria(crtConfig);
			final DataObject dataObjectConfig = SyMUtil.getPersistence().get(queryTask);
			final Iterator iterConfig = dataObjectConfig.getRows("Collection");
			String configName="";
			// 1 = computer configuration, 2 = user configuration
			int configType=1;
			// Default for computer configurations; replaced below when COLLECTION_TYPE is 2.
			String viewName="CompConfigStatusDetailView";
			// The criteria match one collection id, so at most the last row's values survive; with
			// no row the name stays "" and the type stays 1.
			while (iterConfig.hasNext()) {
				final Row tableRows = (Row) iterConfig.next();
				configName = (String) tableRows.get("COLLECTION_NAME");
				configType = (Integer) tableRows.get("COLLECTION_TYPE");
			}
			if(configType==2)
			{
				viewName = "UserConfigStatusDetailView";
			}
			// Keeps the text before the first underscore, for example "Deploy_Chrome_2" becomes
			// "Deploy"; an empty name stays "", giving a file named ".pdf".
			configName = configName.split("_")[0];

			// Stored on mAlertMetaData so the folder is known outside this method, for example
			// webapps/DesktopCentral/Config/42/ for collection 42.
			this.mAlertMetaData.folderName="webapps/DesktopCentral/Config/"+collectionID.toString()+"/";
			final String destinationFolder=SyMUtil.getInstallationDir() + File.separator + this.mAlertMetaData.folderName;

			final String toolID = "53";
			final Long userID=SYMConfigUtil.getUserIDForCollection(collectionID);

			// The PDF renderer takes a request object, so the export is driven through a synthetic
			// request carrying the parameters set below.
			final HttpReqWrapper requestWrapper = new HttpReqWrapper("/"+System.getProperty("contextDIR"));
			// Uses the owning user's theme when available, otherwise the global theme; when the
			// user's account settings row is missing no theme parameter is set at all.
			if(userID==null){
				requestWrapper.setParameter("scheduleReportTheme", SyMUtil.getInstance().getTheme());
			}else{
				final String[] loginDetails=ScheduleReportUtil.getInstance().getLoginName(userID);
				if(loginDetails!=null){
					// Sets the user's credential so the view renders as that user; the finally
					// block flushes it on every exit path.
					ApiFactoryProvider.getAuthUtilAccessAPI().setUserCredential(loginDetails[0], "system", loginDetails[1], userID);
					final Row userSettings = SyMUtil.getUserAccountSettings(userID);
					if(userSettings!=null){
						final String theme=(String) userSettings.get("THEME");
						if(theme!=null){
							requestWrapper.setParameter("scheduleReportTheme", theme);
						}else{
							requestWrapper.setParameter("scheduleReportTheme", SyMUtil.getInstance().getTheme());
						}
					}
				}else{requestWrapper.setParameter("scheduleReportTheme", SyMUtil.getInstance().getTheme());}
			}

			// These parameters select the status-all PDF export of this collection for the view
			// chosen above.
			requestWrapper.setParameter("toolID", toolID);
			requestWrapper.setParameter("collectionID",collectionID.toString());
			requestWrapper.setParameter("statusVal", "All");
			requestWrapper.setParameter("exportType", "pdf");
			requestWrapper.setParameter("selectedTreeElem", toolID);
			requestWrapper.setParameter("accessType", "2");
			requestWrapper.setParameter("isExport" , "true");
			requestWrapper.setParameter("selectedskin","sdp-blue");
			final boolean isPatchConfig = PatchUtil.getInstance().isPatchConfig(collectionID);
			if (isPatchConfig) {
				requestWrapper.setParameter("selectedTab", "PatchMgmt");
			}
			// The name is checked before it becomes part of a path; returning here still runs the
			// finally block.
			if(FileUploadUtil.hasVulnerabilityInFileName(configName)){
				
				logger.log(Level.SEVERE,"pdf generation fialed due to vulnerability in file name : "+configName);
				
				return false;
			}
			
			// For collection 42 and name "Deploy" this is the install dir, then
			// webapps/DesktopCentral/Config/42/Deploy.pdf.
			final String pdfFileName = destinationFolder + configName + ".pdf";
			final File pf = new File(pdfFileName);
			// Creates the collection folder on first use so the stream can open.
			if(!pf.getParentFile().exists()){
				pf.getParentFile().mkdirs();
			}
			fos = new FileOutputStream(pf);
			PDFUtil.generatePDF(viewName, requestWrapper, fos);

			// Newest path goes first, for example existing "a.pdf" plus new "b.pdf" gives
			// "b.pdf,a.pdf".
			if (!pdfFile.equals("")) {
				pdfFile = pdfFileName + "," + pdfFile;
			} else {
				pdfFile = pdfFileName;
			}
			generated = true;

		} catch (final Exception e) {
			SyMLogger.error(logger, sourceClass, methodName,"Exception while getting the variables for collectionID "+collectionID, e);
		} finally {
			// Closes the stream and clears credentials whether rendering succeeded, failed or
			// returned early.
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (final Exception e) {
				SyMLogger.error(logger, sourceClass, methodName,"Exception while getting the variables for collectionID "+collectionID, e);
			}
			ApiFactoryProvider.getAuthUtilAccessAPI().flushCredentials();
		}
		return generated;
	}

	/**
	 * Appends one SystemParams name/value row; a null DataObject is ignored, and repeating a name
	 * adds a second row rather than replacing the first.
	 */
	public void updateSystemParamsDO(final String param, final String value, final DataObject dataObject) {
		final String methodName = "updateSystemParamsDO";
		try{
		if (dataObject != null) {
			final Row symParamRow = new Row("SystemParams");
			symParamRow.set("PARAM_NAME", param);
			symParamRow.set("PARAM_VALUE", value);
			dataObject.addRow(symParamRow);
		}
		}catch(final Exception e){
			SyMLogger.error(logger, sourceClass, methodName, "Exception while getting the variables for param "+param+ " value "+value, e);
		}
	}

	@SuppressWarnings("unchecked")
	private DataObject changeLongToDate(final DataObject dataObject, final String tableName, final String convcolumnName) {
		final String methodName = "changeLongToDate";
		try {
		final Iterator rowIterator = dataObject.getRows(tableName);
		while (rowIterator.hasNext()) {
			final Row row = (Row) rowIterator.next();
			final List columnNames = row.getColumns();
			final Iterator columnIterator = columnNames.iterator();
			while (columnIterator.hasNext()) {
				final String columnName = (String) columnIterator.next();

				if (columnName.equals(convcolumnName)) {
					final Long columnContent = (Long) row.get(columnName);
					final String dloadTime = (new Date(columnContent)).toString();
					// Zero is treated as unset and keeps its numeric value.
					if(columnContent != 0){
						row.set(columnName, dloadTime);
					}
				}
			}
		}
		}catch(final Exception e){
			SyMLogger.error(logger, sourceClass, methodName, "Exception while getting the variables for tableName "+tableName + " convcolumnName "+convcolumnName, e);
		}
		return dataObject;
	}
	@SuppressWarnings("unchecked")
	private DataObject getI18NString(final DataObject dataObject, final String tableName, final String convcolumnName) {
		final String methodName = "getI18NString";
		try {
		final Iterator rowIterator = dataObject.getRows(tableName);
		while (rowIterator.hasNext()) {
			
			final Row row = (Row) rowIterator.next();
			final List columnNames = row.getColumns();
			final Iterator columnIterator = columnNames.iterator();
			while (columnIterator.hasNext()) {
				final String columnName = (String) columnIterator.next();
				if (columnName.equals(convcolumnName)) {
					// Each row has its own try so one unresolvable key does not stop the remaining
					// rows.
					try{
					final String columnContent = I18N.getMsg((String)row.get(columnName));
					// A null or empty lookup result leaves the original key in place.
					if( (columnContent != null ) && (!columnContent.isEmpty())){ 
						row.set(columnName, columnContent);
						}
					}catch(final Exception exp){
						exp.printStackTrace();
					}
					
				}
			}
		}
		}catch(final Exception e){
			SyMLogger.error(logger, sourceClass, methodName, "Exception while getting the variables for tableName "+tableName + " convcolumnName "+convcolumnName, e);
		}
		return dataObject;
	}
	
	@SuppressWarnings("unchecked")
	private DataObject setConfigDetailsLink(final DataObject dataObject, final Long collectionId, final Long userId) {
		final String methodName = "setConfigDetailsLink";
		try {
			final Iterator rowIterator = dataObject.getRows("Collection");
			while (rowIterator.hasNext()) {
				final Row row = (Row) rowIterator.next();
				String configName = (String) row.get("COLLECTION_NAME");
				if ((configName != null) && (!configName.isEmpty())) {
					final DCUtilAccessImpl dcUtilAccess = new DCUtilAccessImpl();
					final String serverURL = dcUtilAccess.getServerURL();
					String taskUrl = serverURL + "/webclient#/uems/configuration/" + collectionId;
					// The name is escaped because it is inserted into HTML that the alert mail
					// will display.
					configName = "<a href=" + taskUrl + " target=\"_blank\">"+escapeHtml(configName)+"</a>";
					row.set("COLLECTION_NAME", configName);
				}
			}

		} catch (final Exception e) {
			SyMLogger.error(logger, sourceClass, methodName, "Exception while getting the variables for collectionId " + collectionId + " userId " + userId, e);
		}
		return dataObject;
	}

	/**
	 * Escapes the five HTML-significant characters, for example "a<b & 'c'" becomes "a&lt;b &amp;
	 * &#39;c&#39;". A null text throws.
	 */
	private static String escapeHtml(final String text) {
		// The builder starts at the input length and grows as escapes lengthen the output.
		final StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
