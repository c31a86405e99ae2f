/*
 * Builds the data object behind the software template update e-mail alert and writes it to an XML
 * file. createEmailAlertDO sets the mail subject and, when both last-support-time parameters are
 * present, replaces the caller's data object with the one from getLatestDBData. getLatestDBData
 * fetches the latest template data, adds footer and package-URL rows to the PatchReportDetails
 * table, and turns non-zero PatchDetails.RELEASEDTIME values into readable date strings.
 * generateXMLDataFile then serialises whatever object it receives.
 */
package com.adventnet.sym.server.swpackage;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.reports.DCUtilAccessImpl;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertData;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertMetaData;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SWTemplateEmailAlert extends DCEMailAlertData{
    DCEMailAlertMetaData mAlertMetaData = new DCEMailAlertMetaData();
    private static Logger logger = Logger.getLogger("emailalerts");
    private static String sourceClass = "SWTemplateEmailAlert";

    /**
     * Sets the inherited mailSubject and returns the caller's dataObject unchanged unless both
     * LAST_PATCH_SUPPORT_TIME and LAST_APPLICATION_SUPPORT_TIME are set. Any exception is printed
     * and rethrown, so the caller sees the failure.
     */
    @Override
    public DataObject createEmailAlertDO(JSONObject jsonObj, DataObject dataObject) throws Exception{
        try{
            // Stays -1 when the JSON has no TaskID key.
            Long taskID = -1L;
            this.mailSubject = I18N.getMsg("dc.sd.util.updatedbsubject", new Object[0]);
            String lastpatchsupportedtime = SyMUtil.getSyMParameter("LAST_PATCH_SUPPORT_TIME");
            String lastappsupportedtime = SyMUtil.getSyMParameter("LAST_APPLICATION_SUPPORT_TIME");
            if (jsonObj.has("TaskID")) {
                // TaskID may be stored as any numeric value in the JSON.
                taskID = jsonObj.getLong("TaskID");
            }
            String schedulerName="AutoUpdateDBScheduler";
            // If either parameter is null, no lookup runs and the passed-in dataObject is returned
            // as is, which may be null.
            if(lastpatchsupportedtime!=null && lastappsupportedtime!=null){
                dataObject = getLatestDBData(lastpatchsupportedtime,lastappsupportedtime,taskID,schedulerName);
            }
        }
        catch(Exception exp){                 
            exp.printStackTrace();
            throw exp;
        }
        return dataObject;
    }
    
    /**
     * Returns true only when dataObject is non-null and Do2XmlConverter.transform finishes without
     * throwing. Exceptions are printed and swallowed, so a failed write shows up only as false.
     */
    @Override
    public boolean generateXMLDataFile(String fileName, DataObject dataObject) throws Exception{
        boolean generated = false;
        try{
            if(dataObject!=null){
            Do2XmlConverter.transform(dataObject,fileName, true);
            generated = true;
            }
        }
        catch(Exception exp){
            exp.printStackTrace();
        }
        return generated;
    }
    /**
     * Only lastpatchsupportedtime is passed to the template lookup. Any exception is logged and
     * the object built so far is returned: null if the lookup itself failed, or partly filled if a
     * later step threw.
     */
    public DataObject getLatestDBData(String lastpatchsupportedtime, String lastappsupportedtime, Long taskID, String schedularName){
    	
		String sourceMethod = "getLatestSWTemplateData";
         DataObject dataObject=null;
         try{
             dataObject = SWPackageUtil.getInstance().getLatestSWTemplateData(lastpatchsupportedtime);
             DCUtilAccessImpl dcUtilAccess = new DCUtilAccessImpl();
             String serverURL = dcUtilAccess.getServerURL();
             // The footer is stored as ready-made HTML, linking to the server URL with the
             // localised product name as the link text.
             String footerTag = "<span style=\"color:#999;font:13px Lato;\">This is an auto-generated mail from <a href='" + serverURL + "'> " + I18N.getMsg("dc.common.MANAGEENGINE_DESKTOP_CENTRAL", new Object[0]) + "</a>.</span></br>";
             Row symParamRow = new Row("PatchReportDetails");
             symParamRow.set("PARAM_NAME", "FOOTERTAG");
             symParamRow.set("PARAM_VALUE", footerTag);
             dataObject.addRow(symParamRow);

             // The URL ends at "applicationName=", so a name still has to be appended to it.
             final String packageUrl = serverURL + "/webclient#/uems/software-deployment/templates?applicationName=";
             symParamRow =  new Row("PatchReportDetails");
             symParamRow.set("PARAM_NAME", "PACKAGE_URL");
             symParamRow.set("PARAM_VALUE", packageUrl);
             dataObject.addRow(symParamRow);

             // Runs last, after the two PatchReportDetails rows are added.
             dataObject = changeLongToDate(dataObject,"PatchDetails","RELEASEDTIME");             
         }
         catch(Exception ex){
             SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while creating latestDB data Object : ",ex);
         }
         return dataObject;
     }
    /**
     * Walks each row of tableName and, in the column named convcolumnName, replaces the Long
     * epoch-millisecond value with Date.toString() in the server's time zone. The same object is
     * changed in place and returned. Example: 86400000 becomes the string for 2 Jan 1970 00:00
     * UTC.
     */
    private DataObject changeLongToDate(DataObject dataObject,String tableName,String convcolumnName) throws DataAccessException
    {
        Iterator rowIterator = dataObject.getRows(tableName);
        boolean rowChanged = false;
       while(rowIterator.hasNext()){
			rowChanged = false;
			Row row = (Row) rowIterator.next();
			List columnNames = row.getColumns();
            Iterator columnIterator=columnNames.iterator();
            String dloadTime = "--";
    		while(columnIterator.hasNext())
            {
                String columnName=(String)columnIterator.next();
                if (columnName.equals(convcolumnName))
                {
                    Long columnContent=(Long)row.get(columnName);
                    dloadTime = new java.util.Date(columnContent.longValue()).toString();
                    // A value of 0 is left as the Long 0, so that column can hold both Long and
                    // String values afterwards.
                    if(columnContent.longValue()!=0)
                    {
						row.set(columnName, dloadTime);
						rowChanged = true;
                    }
                }
			}
		}
         return dataObject;
	}
}
