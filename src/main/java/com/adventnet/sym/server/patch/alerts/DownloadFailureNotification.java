/*
 * Builds the data object behind the patch download failure e-mail alert. createEmailAlertDO
 * delegates to getLatestDBData, which starts a fresh data object and sets the mail subject. It
 * then adds one PatchReportDetails name/value row through updatePatchReportDO for each download
 * count in the JSON input, and for server start details, server name and port, and an HTML footer.
 * Each count becomes an HTML link into the downloaded patches page filtered by status and tab, and
 * generateXMLDataFile writes the finished object as XML. Errors are printed rather than thrown,
 * and getLatestDBData yields null on any failure.
 */
package com.adventnet.sym.server.patch.alerts;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertData;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertMetaData;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DownloadFailureNotification extends DCEMailAlertData
{  

	private static Logger actionLogger = Logger.getLogger("PatchActionLogger");
	DCEMailAlertMetaData mAlertMetaData = new DCEMailAlertMetaData();

	public DownloadFailureNotification(){

	} 

	@Override 
	public DataObject createEmailAlertDO(JSONObject jsonObj, DataObject dataObject){
		try{

			dataObject = getLatestDBData(jsonObj,dataObject);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
		return dataObject;
	}

	public DataObject getLatestDBData(JSONObject jsonObj, DataObject dataObject) throws Exception
	{
		try
		{
			dataObject= SyMUtil.getPersistence().constructDataObject();
			actionLogger.log(Level.INFO,"***************  Start the DownloadFailureNotification******* ");
			// getString throws when AlertType is absent, and the catch below turns that into a
			// null result.
			jsonObj.getString("AlertType");
			PatchUtil patchUtil = PatchUtil.getInstance();

			mailSubject = I18N.getMsg("dc.patch.download.failure_alert_subject", new Object[0]);


			String serverName = ApiFactoryProvider.getUtilAccessAPI().getServerName();
			String pathType = (String) ApiFactoryProvider.getCacheAccessAPI().getCache("USE_FQDN_PATH_EMAIL");

                        // A missing cache entry is loaded once through setCustomParamValues and
                        // read again. Only the value "true", in any case, switches the name to the
                        // FQDN.
                        if(pathType == null) {
                                com.me.devicemanagement.framework.server.util.SyMUtil.setCustomParamValues("USE_FQDN_PATH_EMAIL");
                                pathType = (String) ApiFactoryProvider.getCacheAccessAPI().getCache("USE_FQDN_PATH_EMAIL");
                        }
			if (pathType != null && pathType.equalsIgnoreCase("true")) {
				serverName=ApiFactoryProvider.getUtilAccessAPI().getServerFQDNName();
			}

			int serverPort = ApiFactoryProvider.getUtilAccessAPI().getWebServerPort();
			String baseURLStr = patchUtil.getBaseServerUrl();
			
			Integer countofDownloadFailedPatches = 0;
			Integer countofDownloadRequestedPatches = 0;
			
			Integer countofDownloadFailedFiles = 0;
			Integer countofDownloadRequestedFiles = 0;
			
			Integer countofDownloadFailedPackages = 0;
			Integer countofDownloadRequestedPackages = 0;

			// Each count key is optional, and an absent key adds no row. For example,
			// countofDownloadFailedPatches = 3 adds a PATCH_DLOAD_FAILED row whose value is an
			// anchor to the page with tab=patches and the link text 3.
			if(jsonObj.has("countofDownloadFailedPatches"))
			{
				countofDownloadFailedPatches = (Integer) jsonObj.getInt("countofDownloadFailedPatches");

				String downloadPatchURL = baseURLStr +"/webclient#/uems/patch-mgmt/patches/downloaded-patches?downloadStatus=223&tab=patches";

				String dloadfailedRemarks = "<a href="+downloadPatchURL+" target=\"_blank\">"+countofDownloadFailedPatches +"</a>"; 

				updatePatchReportDO("PATCH_DLOAD_FAILED",dloadfailedRemarks,dataObject); 
			}
			
			if(jsonObj.has("countofDownloadRequestedPatches"))
			{

				countofDownloadRequestedPatches = (Integer) jsonObj.getInt("countofDownloadRequestedPatches");

				String downloadPatchURL = baseURLStr +"/webclient#/uems/patch-mgmt/patches/downloaded-patches?downloadStatus=246&tab=patches";

				String dloadfailedRemarks = "<a href="+downloadPatchURL+" target=\"_blank\">"+countofDownloadRequestedPatches +"</a>"; 

				updatePatchReportDO("PATCH_DLOAD_REQUESTED",dloadfailedRemarks,dataObject); 
				
			}
			
			if(jsonObj.has("countofDownloadFailedFiles"))
			{
				countofDownloadFailedFiles = (Integer) jsonObj.getInt("countofDownloadFailedFiles");

				String downloadPatchURL = baseURLStr +"/webclient#/uems/patch-mgmt/patches/downloaded-patches?downloadStatus=223&tab=files";

				String dloadfailedRemarks = "<a href="+downloadPatchURL+" target=\"_blank\">"+countofDownloadFailedFiles +"</a>"; 

				updatePatchReportDO("FILE_DLOAD_FAILED",dloadfailedRemarks,dataObject); 
				
			}
			
			if(jsonObj.has("countofDownloadRequestedFiles"))
			{
				countofDownloadRequestedFiles = (Integer) jsonObj.getInt("countofDownloadRequestedFiles");

				String downloadPatchURL = baseURLStr +"/webclient#/uems/patch-mgmt/patches/downloaded-patches?downloadStatus=246&tab=files";

				String dloadfailedRemarks = "<a href="+downloadPatchURL+" target=\"_blank\">"+countofDownloadRequestedFiles +"</a>"; 

				updatePatchReportDO("FILE_DLOAD_REQUESTED",dloadfailedRemarks,dataObject); 
				
			}
			
			if(jsonObj.has("countofDownloadFailedPackages"))
			{
				countofDownloadFailedPackages = (Integer) jsonObj.getInt("countofDownloadFailedPackages");

				String downloadPatchURL = baseURLStr +"/webclient#/uems/patch-mgmt/patches/downloaded-patches?downloadStatus=223&tab=packages";

				String dloadfailedRemarks = "<a href="+downloadPatchURL+" target=\"_blank\">"+countofDownloadFailedPackages +"</a>"; 

				updatePatchReportDO("PACKAGE_DLOAD_FAILED",dloadfailedRemarks,dataObject); 
				
			}
			
			if(jsonObj.has("countofDownloadRequestedPackages"))
			{

				countofDownloadRequestedPackages = (Integer) jsonObj.getInt("countofDownloadRequestedPackages");

				String downloadPatchURL = baseURLStr +"/webclient#/uems/patch-mgmt/patches/downloaded-patches?downloadStatus=246&tab=packages";

				String dloadfailedRemarks = "<a href="+downloadPatchURL+" target=\"_blank\">"+countofDownloadRequestedPackages +"</a>"; 

				updatePatchReportDO("PACKAGE_DLOAD_REQUESTED",dloadfailedRemarks,dataObject); 

			}


			// SERVER_START_UP_REMARKS must come with SERVER_START_TIME, because getString throws
			// if it is missing and the whole result becomes null. The start time is formatted
			// through Utils.getTime.
			if(jsonObj.has("SERVER_START_TIME"))
			{
				updatePatchReportDO("SERVER_START_TIME",Utils.getTime( Long.valueOf(jsonObj.getLong("SERVER_START_TIME"))) ,dataObject);
				updatePatchReportDO("SERVER_START_UP_REMARKS",jsonObj.getString("SERVER_START_UP_REMARKS") ,dataObject);


			}
			long lastMailTriggeredTime=0;

			if(jsonObj.has("lastMailTriggeredTime"))
			{
				Long lastMailTriggeredTimeLong = (Long) jsonObj.getLong("lastMailTriggeredTime");
				if(lastMailTriggeredTimeLong != null){

					lastMailTriggeredTime = (long)lastMailTriggeredTimeLong;
				}

			}

			// The port row is written only together with the server name.
			if(serverName != null)
			{
				updatePatchReportDO("SERVER_NAME",serverName ,dataObject);
				updatePatchReportDO("SERVER_PORT",Integer.toString(serverPort) ,dataObject);
			}

			String serverURL =  patchUtil.getBaseServerUrl();
			String footerTag  = "<span style=\"color:#999;font:13px arial;\">This is an auto-generated mail from <a href='"+serverURL+"'> "+I18N.getMsg("dc.common.MANAGEENGINE_DESKTOP_CENTRAL", new Object[0])+"</a>.</span></br>";
			updatePatchReportDO("FOOTERTAG",footerTag ,dataObject);

		}
		catch(Exception exp)
		{
			dataObject = null;
			exp.printStackTrace();
		}
		actionLogger.log(Level.INFO,"*************** End the DownloadFailureNotification *****************");
		return dataObject;
	}

	/**
	 * Rows are appended, not merged, so two calls with the same param give two rows. A null data
	 * object is ignored, which keeps calls made after a failed construction harmless.
	 */
	public void updatePatchReportDO(String param,String value,DataObject dataObject)
	{
		try
		{

			if(dataObject !=null){
				Row symParamRow = new Row("PatchReportDetails");
				symParamRow.set("PARAM_NAME", param);
				symParamRow.set("PARAM_VALUE", value);
				dataObject.addRow(symParamRow);
			}
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}

	/**
	 * Returns true only when a non-null object was transformed without an exception; otherwise it
	 * returns false.
	 */
	public  boolean generateXMLDataFile(String fileName,DataObject dataObject)
	{
		boolean generated = false;
		try
		{

			if(dataObject != null){
				Do2XmlConverter.transform(dataObject, fileName, true);
				generated = true;
			}
		}
		catch(Exception exp)
		{
			exp.printStackTrace();

		}
		return generated;
	}

}
