/*
 * Builds the data behind a compliance-report email for one collection and renders a PDF of it to
 * attach. createEmailAlertDO clears the inherited pdfFile field and calls getLatestDBData, which
 * reads the collection's details and configurations and its status and status summary, and merges
 * them into one DataObject. getLatestDBData then rewrites the time and label columns, adds
 * SystemParams rows for the footer, completion time and scheduled count, and turns the collection
 * name into a link. It sets the inherited mailSubject and writes the PDF through generatePDFFile,
 * which adds the PDF path to pdfFile. generateXMLDataFile can then write the DataObject out as
 * XML.
 */
package com.me.dc.compliance.alerts;

import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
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
import com.adventnet.sym.webclient.admin.SettingsUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.compliance.core.utils.ComplianceUtil;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertData;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertMetaData;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.devicemanagement.framework.webclient.reports.SYMReportUtil;
import com.me.devicemanagement.framework.webclient.schedulereport.ScheduleReportUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ComplianceEMailAlerts extends DCEMailAlertData {

	/**
	 * Per-instance metadata; generatePDFFile sets its folderName to the collection's output
	 * folder, relative to the installation directory.
	 */
	DCEMailAlertMetaData mAlertMetaData = new DCEMailAlertMetaData();

	private static Logger logger = Logger.getLogger("emailalerts");

	/**
	 * Passed as the class label on every log call in this class.
	 */
	private static String sourceClass = "ConfigEMailAlerts";

	String[] attachFile = null;
	
	@Override
	public DataObject createEmailAlertDO(JSONObject jsonObj, DataObject pdfDO) {

		String methodName = "createEmailAlertDO";
		try {
			DataObject dataObj = null;
			// pdfFile is cleared before each build because generatePDFFile prepends to it; without
			// this, paths from an earlier alert on the same instance would remain in the list.
			pdfFile = "";

			dataObj = this.getLatestDBData(jsonObj, dataObj);
			// getLatestDBData returns null after any failure, so the caller gets null rather than
			// the DataObject it passed in.
			pdfDO = dataObj;
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, methodName,"Exception while getting the variables for JSONObject "+jsonObj, e);
		}

		return pdfDO;

	}// end of createEmailAlertDO

	/**
	 * The dataObj argument is overwritten at once; the result comes only from the database reads
	 * for the collectionID key in jsonObj, and is null if any step throws.
	 */
	public DataObject getLatestDBData(JSONObject jsonObj, DataObject dataObj) {
		String methodName = "getLatestDBData";
		Long collectionID = null;

		try {

			// getLong throws when the key is missing or not a number, so the method returns null
			// at the outer catch.
			collectionID = jsonObj.getLong("collectionID");
			dataObj = ViewDataProvider.getCollectionDetails(collectionID);

			List configDOs = ConfigUtil.getConfigurations(collectionID);

			for (int i = 0; i < configDOs.size(); i++) {
				DataObject tempDO = (DataObject) configDOs.get(i);
				// Only configuration DOs that hold a ConfigData row get their ConfigurationParams
				// rows, looked up by that row's CONFIG_ID; all of them are merged into dataObj.
				if (tempDO.containsTable("ConfigData")) {
					Criteria crit = null;
					int configId = ((Integer) tempDO.getValue("ConfigData",
							"CONFIG_ID", crit)).intValue();

					Column col = Column.getColumn("ConfigurationParams",
							"CONFIG_ID");
					crit = new Criteria(col, Integer.valueOf(configId), QueryConstants.EQUAL);
					tempDO.merge(SyMUtil.getPersistence().get(
							"ConfigurationParams", crit));
				}

				dataObj.merge(tempDO);

			}

			// Unboxing throws if there is no CollectionStatus row, which makes the whole method
			// return null.
			int collnStatusId = (Integer) dataObj.getFirstValue(
					"CollectionStatus", "STATUS");

			Criteria crit = new Criteria(Column.getColumn("ConfigStatusDefn",
					"STATUS_ID"), Integer.valueOf(collnStatusId), QueryConstants.EQUAL);
			DataObject statusDO = SyMUtil.getPersistence().get(
					"ConfigStatusDefn", crit);
			dataObj.merge(statusDO);

			Column col = Column.getColumn("CollectionStatusSummary",
					"COLLECTION_ID");
			Criteria criteria = new Criteria(col, collectionID, QueryConstants.EQUAL);
			DataObject statusSummaryDO = SyMUtil.getPersistence().get(
					"CollectionStatusSummary", criteria);
			dataObj.merge(statusSummaryDO);

			// Both times are stored as epoch milliseconds and become readable strings before the
			// labels and params are added.
			dataObj = changeLongToDate(dataObj, "Collection", "CREATION_TIME");
			dataObj = changeLongToDate(dataObj, "Collection", "MODIFIED_TIME");

			dataObj = getI18NString(dataObj, "ConfigStatusDefn", "LABEL");
			dataObj = getI18NString(dataObj, "ConfigurationParams", "LABEL");

			String footerTag = "";
			String serverURL = ApiFactoryProvider.getUtilAccessAPI()
					.getServerURL();

			// The NAT URL replaces the server URL only when this is not a SAS setup and NAT is
			// configured; the same rule is used for the details link.
			if (!CustomerInfoUtil.isSAS()
					&& (SettingsUtil.isNATConfigured())) {
				serverURL = SYMReportUtil.getServerNATURL();
			}

			footerTag = "<span style=\"color:#999;font:13px Lato;\">This is an auto-generated mail from <a href='"
					+ serverURL
					+ "'> "
					+ I18N.getMsg("dc.common.MANAGEENGINE_DESKTOP_CENTRAL",
							new Object[] {}) + "</a>." + "</span></br>";

			this.updateSystemParamsDO("FOOTERTAG", footerTag, dataObj);

			// Date.toString gives the time the data was built, in the server's default time zone,
			// not the time the collection finished.
			String reportedTime = (new Date(System.currentTimeMillis())).toString();

			this.updateSystemParamsDO("COMPLETIONTIME", reportedTime, dataObj);

			int count = 0;

			count = ComplianceUtil.getInstance().getScheduledResCountForColln(
					collectionID);

			String scheduledCount = String.valueOf(count);

			this.updateSystemParamsDO("SCHEDULEDCOUNT", scheduledCount, dataObj);

			Long userId = DCUserAuditUtil.getInstance().getUserIdForCollection(
					collectionID);
			String configName = ConfigUtil.getCollectionName(collectionID);

			// The collection name becomes a link only when a user is found for the collection;
			// otherwise it stays plain text and a warning is logged.
			if (userId != null) {

				this.setConfigDetailsLink(dataObj, collectionID, userId);
			}

			else {
				SyMLogger.warning(logger, sourceClass, "ComplianceEMailAlerts",
						"User is null for this action and collectionID :: "
								+ collectionID);

			}
			this.mailSubject = I18N.getMsg("dc.alerts.compliance_report_sub",
					new Object[] {}) + " - " + configName;

			// The PDF result is ignored: a failed render is only logged inside generatePDFFile, so
			// the mail data is still returned, and pdfFile then holds no new path.
			generatePDFFile(collectionID, 53L, null);
		} catch (Exception e) {
			dataObj = null;
			SyMLogger.error(logger, sourceClass, methodName,"Exception while getting the variables for JSONObject "+jsonObj+" and collection Id  "+collectionID, e);
		}

		return dataObj;
	}

	@Override
	public boolean generateXMLDataFile(String fileName, DataObject dataObj) {
		
		String methodName = "generateXMLDataFile";
		boolean generated = false;
		try {
			
			if (dataObj != null) {
				File file = new File(fileName);
				// getParentFile is null for a bare file name, and the NullPointerException is
				// caught, so the method returns false.
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}

				Do2XmlConverter.transform(dataObj, fileName, true);

				generated = true;
			} 
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, methodName,"Exception while getting the variables for fileName "+fileName, e);
		}
		return generated;
	}

	/**
	 * On success the absolute PDF path is prepended to pdfFile, joined with commas. Credentials
	 * set for the collection's user are flushed in the finally block on every exit, the early
	 * return included.
	 */
	public boolean generatePDFFile(Long collectionID, Long viewID,
			JSONObject filters) {
		String methodName = "generatePDFFile";
		boolean generated = false;

		FileOutputStream fos = null;
		try {
			SelectQuery queryTask = new SelectQueryImpl(
					Table.getTable("Collection"));
			Column clmCollId = Column
					.getColumn("Collection", "COLLECTION_ID");
			queryTask.addSelectColumn(clmCollId);
			queryTask.addSelectColumn(Column.getColumn("Collection",
					"COLLECTION_NAME"));
			queryTask.addSelectColumn(Column.getColumn("Collection",
					"COLLECTION_TYPE"));
			Criteria crtConfig = new Criteria(clmCollId, collectionID, QueryConstants.EQUAL);

			queryTask.setCriteria(crtConfig);

			DataObject dataObjectConfig = SyMUtil.getPersistence().get(
					queryTask);

			Iterator iterConfig = dataObjectConfig.getRows("Collection");
			String configName = "";
			String viewName = "PoliciesGrpResView";
			// The query filters on one COLLECTION_ID, so at most one row is expected; with
			// several, the last name wins. With none, configName stays "" and split gives [""], so
			// the file is named just ".pdf".
			while (iterConfig.hasNext()) {
				Row tableRows = (Row) iterConfig.next();
				configName = (String) tableRows.get("COLLECTION_NAME");
			}

			// only the part of the collection name before the first underscore names the file
			configName = configName.split("_")[0];

			{

				this.mAlertMetaData.folderName = "webapps/DesktopCentral/Config/"
						+ collectionID.toString() + "/";
				String destinationFolder = SyMUtil.getInstallationDir()
						+ File.separator + this.mAlertMetaData.folderName;

				String toolID = "53";

				Long user_id = SYMConfigUtil.getUserIDForCollection(collectionID);
				HttpReqWrapper requestWrapper = new HttpReqWrapper(
						"/" + System.getProperty("contextDIR"));
				// Theme choice: with no user, the default theme is used. If login details exist,
				// those credentials are set and the user's THEME is used, or the default when
				// THEME is null. If login details are missing, the default is used. If the user
				// settings row is null, no theme is set.
				if (user_id == null) {
					requestWrapper.setParameter("scheduleReportTheme", SyMUtil.getInstance().getTheme());
				} else {
					String loginDetails[] = ScheduleReportUtil.getInstance().getLoginName(user_id);

					if (loginDetails != null) {
						ApiFactoryProvider.getAuthUtilAccessAPI().setUserCredential(loginDetails[0], "system", loginDetails[1], user_id);
						Row userSettings = SyMUtil.getUserAccountSettings(user_id);

						if (userSettings != null) {
							String theme = (String) userSettings.get("THEME");
							if(theme != null){
								requestWrapper.setParameter("scheduleReportTheme", theme);
							}else{
								requestWrapper.setParameter("scheduleReportTheme", SyMUtil.getInstance().getTheme());
							}
						}
					} else {
						requestWrapper.setParameter("scheduleReportTheme",SyMUtil.getInstance().getTheme());
					}
				}
				
				Long grpResId = ComplianceUtil.getGrpResIdFromCollection(collectionID);
				
				requestWrapper.setParameter("toolID", toolID);
				requestWrapper.setParameter("collectionID", collectionID.toString());
				// A null group resource id throws here; the exception is caught, so the method
				// returns false with no file written.
				requestWrapper.setParameter("groupResourceId", grpResId.toString());
				requestWrapper.setParameter("status", "All");
				requestWrapper.setParameter("exportType", "pdf");
				requestWrapper.setParameter("selectedTreeElem", toolID);
				requestWrapper.setParameter("accessType", "2");
				requestWrapper.setParameter("isExport","true");
				requestWrapper.setParameter("selectedskin", "sdp-blue");
				
				boolean isPatchConfig =PatchUtil.getInstance().isPatchConfig(collectionID);
				
				// selectedTab is added only for patch configurations; other collections render
				// without it.
				if(isPatchConfig){
					requestWrapper.setParameter("selectedTab", "PatchMgmt");
				}
				// The check comes before the stream is opened, so a rejected name leaves no file
				// behind.
				if (FileUploadUtil.hasVulnerabilityInFileName(configName)){
					logger.log(Level.SEVERE, "pdf generation fialed due to vulnerability in file name : "+ configName);
					return false;
				}
						
				String pdfFileName = destinationFolder+configName+".pdf";
				
				File pf = new File(pdfFileName);
				fos = new FileOutputStream(pf);
				PDFUtil.generatePDF(viewName, requestWrapper, fos);

				// Newest path first: after "a.pdf" then "b.pdf", pdfFile reads "b.pdf,a.pdf".
				if (!pdfFile.equals("")) {
					pdfFile = pdfFileName + "," + pdfFile;
				} else {
					pdfFile = pdfFileName;
				}
				generated = true;
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, methodName,"Exception while getting the variables for collectionID "+collectionID, e);
		} finally {
			try {
				if (fos != null) {
					// Closing here also covers a PDFUtil failure, so the file handle is released
					// in every case.
					fos.close();
				}
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass, methodName,"Exception while getting the variables for collectionID "+collectionID, e);
			}

			ApiFactoryProvider.getAuthUtilAccessAPI().flushCredentials();
		}
		return generated;
	}

	/**
	 * Each call adds a new SystemParams row, so calling twice with the same param gives two rows
	 * rather than one replaced value. A null DataObject is ignored.
	 */
	public void updateSystemParamsDO(String param, String value, DataObject dObj) {

		String methodName = "updateSystemParamsDO";
		try {

			if (dObj != null) {
				Row symParamRow = new Row("SystemParams");
				symParamRow.set("PARAM_NAME", param);
				symParamRow.set("PARAM_VALUE", value);
				dObj.addRow(symParamRow);
			}

		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, methodName,"Exception while getting the variables for param "+param+" value "+value, e);
		}

	}

	/**
	 * Dates are formatted with Date.toString in the server's default time zone.
	 */
	private DataObject changeLongToDate(DataObject dObj, String tableName,
			String convcolumnName) {

		String methodName = "changeLongToDate";

		try {

			Iterator rowIterator = dObj.getRows(tableName);
			while (rowIterator.hasNext()) {

				Row row = (Row) rowIterator.next();

				List columnNames = row.getColumns();
				Iterator columnIterator = columnNames.iterator();

				while (columnIterator.hasNext()) {
					String columnName = (String) columnIterator.next();
					if (columnName.equals(convcolumnName)) {
						// A null value throws here; the outer catch then stops the pass, so later
						// rows keep their raw milliseconds.
						Long columnContent = (Long) row.get(columnName);
						String dloadTime = (new Date(
								columnContent.longValue())).toString();

						// A zero time stays the Long 0 rather than becoming the string for the
						// epoch.
						if (columnContent.longValue() != 0L) {
							row.set(columnName, dloadTime);
						}
					}
				}

			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, methodName,"Exception while getting the variables for tableName "+tableName+" convcolumnName "+convcolumnName, e);
		}
		return dObj;
	}

	/**
	 * Each value in the column is taken as a message key and replaced by its translation. A null
	 * or empty translation keeps the original key.
	 */
	private DataObject getI18NString(DataObject dObj, String tableName,
			String convcolumnName) {
		String methodName = "getI18NString";
		try {

			Iterator rowIterator = dObj.getRows(tableName);
			while (rowIterator.hasNext()) {

				Row row = (Row) rowIterator.next();

				List columnNames = row.getColumns();
				Iterator columnIterator = columnNames.iterator();

				while (columnIterator.hasNext()) {
					String columnName = (String) columnIterator.next();
					if (columnName.equals(convcolumnName)) {
						// This catch is per value, so a key that fails to resolve is printed and
						// skipped while the other rows still get translated.
						try {
							String columnContent = I18N.getMsg(
									(String) row.get(columnName),
									new Object[] {});
							if (columnContent != null
									&& !columnContent.isEmpty()) {
								row.set(columnName, columnContent);
							}
						} catch (Exception exp) {
							exp.printStackTrace();
						}
					}
				}

			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, methodName,"Exception while getting the variables for tableName "+tableName+" convcolumnName "+convcolumnName, e);
		}
		return dObj;
	}

	/**
	 * Rewrites every non-empty COLLECTION_NAME in the Collection rows as an anchor to the
	 * custom-group compliance page for the collection's group resource id. userId is used only in
	 * the error log.
	 */
	private DataObject setConfigDetailsLink(DataObject dObj, Long collectionId,
			Long userId) {
		String methodName = "setConfigDetailsLink";
		try {

			Iterator rowIterator = dObj.getRows("Collection");
			while (rowIterator.hasNext()) {

				Row row = (Row) rowIterator.next();

				String configName = (String) row.get("COLLECTION_NAME");
				if (configName != null && !configName.isEmpty()) {
					String serverURL = ApiFactoryProvider.getUtilAccessAPI()
							.getServerURL();
					if (!CustomerInfoUtil.isSAS() && (SettingsUtil.isNATConfigured())) {
						serverURL = SYMReportUtil.getServerNATURL();
					}
					// The group resource id is fetched again for each row. A failure here leaves
					// the rest of the rows as plain names.
					Long grpResId = ComplianceUtil.getGrpResIdFromCollection(collectionId);
					String taskUrl = serverURL + "/webclient#/uems/patch-mgmt/compliance/custom-groups/"+ grpResId;
					configName = "<a href=" + taskUrl + " target=\"_blank\">"
							+ escapeHtml(configName) + "</a>";
					row.set("COLLECTION_NAME", configName);
				}

			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, methodName,"Exception while getting the variables for collectionId "+collectionId+" userId "+userId, e);
		}
		return dObj;
	}

	/**
	 * Escapes the five HTML-special characters, e.g. "A&B <x>" -> "A&amp;B &lt;x&gt;". A null text
	 * throws.
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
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

}// end of class
