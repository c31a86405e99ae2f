/*
 * Builds the data for the failure alert mail of an automatic patch deployment task and writes the
 * report attachments that go with it. getLatestDBData reads the task's stored properties and the
 * counts and flags sent in the JSON, and turns each mail value into a name/value
 * PatchReportDetails row through updatePatchReportDO, added to the task's TaskDetails data. When
 * the task's AlertSettingsForAPD row asks for attachments, generateAttachmentFile exports one
 * report view per failure kind as PDF, CSV or XLSX into a per-task folder and adds each path to
 * the inherited pdfFile list. generateXMLDataFile then writes the assembled DataObject as XML. The
 * instance keeps state between calls in mAlertMetaData.folderName and the inherited mailSubject
 * and pdfFile fields.
 */
package com.me.uems.patch_mgmt.deployment.apd.alerts;

import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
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
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertData;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertMetaData;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.export.csv.TableCSVRenderer;
import com.me.devicemanagement.framework.webclient.export.xsl.ExportAsExcel;
import com.me.devicemanagement.framework.webclient.schedulereport.ScheduleReportUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.sql.Connection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APDEMailNotificationForFailure extends DCEMailAlertData
{
    private Logger apdlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");
    /**
     * Holds the per-task folder name that generateAttachmentFile sets on each call; it is created
     * once per instance, so it keeps the folder of the last call.
     */
    DCEMailAlertMetaData mAlertMetaData = new DCEMailAlertMetaData();

    /**
     * Delegates to getLatestDBData and returns its result, which is a new DataObject rather than
     * the one passed in; getLatestDBData catches its own errors and returns null, so this catch
     * only sees what escapes that, and then the passed object is returned unchanged.
     */
    @Override
    public DataObject createEmailAlertDO(JSONObject jsonObj, DataObject dataObject) 
    {
       try
       {
            dataObject = getLatestDBData(jsonObj,dataObject);
        }catch(Exception exp)
        {
            exp.printStackTrace();
        }
        return dataObject;
    }
    
    /**
     * Builds the mail data for one task: expects TaskID and AlertType in jsonObj, and optionally
     * counts and flags for download, dependent file download and deployment failures,
     * SERVER_START_TIME with its remarks, and LAST_MAIL_TRIGGERED_TIME. Any exception clears the
     * result to null, which makes generateXMLDataFile write nothing and return false.
     */
    public DataObject getLatestDBData(JSONObject jsonObj, DataObject dataObject) throws Exception
    {
        try
        {
            // Collects filter values for the attachment exports; it is shared by all three
            // sections below, so a key set by the download section is still present when the
            // dependent file and deployment reports are generated.
            JSONObject pdfFilters = new JSONObject();
            Long taskID     = jsonObj.getLong("TaskID");
            apdlogger.log(Level.INFO, "***************  Start the APDEMailFailureNotification for taskID : "+taskID+" *************** ");
            String alertType     = jsonObj.get("AlertType").toString();
            PatchUtil patchUtil=PatchUtil.getInstance();
            // Task properties hold URL-encoded TASKNAME, STARTTIME and TYPE, which are decoded
            // below; a missing key fails with an exception and yields a null result.
            Properties mailProps = DeviceMgmtTaskUtil.getInstance().getTaskProperties(taskID);
            SelectQuery taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
            taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "*"));
            Criteria taskCriteria =new Criteria(Column.getColumn("TaskDetails", "TASK_ID"),taskID,QueryConstants.EQUAL);
            taskQuery.setCriteria(taskCriteria);
            // Replaces the passed DataObject with the task's TaskDetails row; every
            // PatchReportDetails row below is added to this new object.
            dataObject = SyMUtil.getPersistence().get(taskQuery);            
            
            String taskName = (String)mailProps.get("TASKNAME");
            taskName = URLDecoder.decode(taskName , "UTF-8");
            Long start = Long.valueOf(URLDecoder.decode(mailProps.get("STARTTIME").toString() , "UTF-8"));
            // The completion time is the moment the mail data is built, not a value stored for the
            // task.
            Long completion = System.currentTimeMillis();
            String completionTime = new Date(completion).toString();
            Integer taskType = (Integer)mailProps.get("TYPE");
            // TYPE is stored as an Integer but is decoded through its string form; a null TYPE
            // throws here, so taskType is not null past this line.
            taskType = Integer.valueOf(URLDecoder.decode(taskType.toString() , "UTF-8"));
            String opType = I18N.getMsg("dc.patch.apdtransformer.Downloadanddeploy_option");
            // Sets the inherited mailSubject to the localized subject, a hyphen and the plain task
            // name, before the name is turned into a link below.
            mailSubject= I18N.getMsg("dc.patch.apd.failure_alert_subject")+"-"+taskName;
            String taskId = taskID.toString();
            // taskId comes from toString on a non-null Long, so this branch runs whenever the code
            // gets here; it wraps the name in a link to the task's details page.
            if(taskId!=null)
            {
                String baseURLStr = patchUtil.getBaseServerUrl();
                String taskUrl = baseURLStr + "/webclient#/uems/patch-mgmt/deployment/automate-patch-deployment/details/" + taskId;
                taskName="<a href="+taskUrl+" target=\"_blank\">"+taskName+"</a>";
            }
            // SERVER_START_UP_REMARKS must be present whenever SERVER_START_TIME is, otherwise get
            // throws and the whole result becomes null.
            if(jsonObj.has("SERVER_START_TIME"))
            {
                updatePatchReportDO("SERVER_START_TIME", Utils.getTime(jsonObj.getLong("SERVER_START_TIME")), dataObject);
                updatePatchReportDO("SERVER_START_UP_REMARKS", jsonObj.get("SERVER_START_UP_REMARKS").toString(), dataObject);
            }
            
            // Zero when the JSON has no LAST_MAIL_TRIGGERED_TIME; the value is passed to the
            // attachment exports as the downloadTime and installAfterTime filters.
            long lastMailTriggeredTime=0;
            if(jsonObj.has("LAST_MAIL_TRIGGERED_TIME"))
            {
                Long lastMailTriggeredTimeLong = jsonObj.getLong("LAST_MAIL_TRIGGERED_TIME");
                if(lastMailTriggeredTimeLong!=null)
                {
                    lastMailTriggeredTime = lastMailTriggeredTimeLong;
                }
            }
           
            String startTime = Utils.getTime(start);
            // Each call appends one name/value row; TASKNAME holds the linked name built above,
            // not the plain one used in the subject.
            updatePatchReportDO("TASKNAME", taskName, dataObject);
            updatePatchReportDO("STARTTIME", startTime, dataObject);
            updatePatchReportDO("COMPLETIONTIME", completionTime, dataObject);
            updatePatchReportDO("OPRATION_TYPE", opType, dataObject);
            updatePatchReportDO("ALERT_TYPE", alertType, dataObject);
            
            StringBuffer detailsURL = new StringBuffer();
            boolean isAttachmentNeeded=false;
            // Defaults used when no AlertSettingsForAPD row exists: no attachments and format 1,
            // which generateAttachmentFile maps to PDF.
            int reportFormat=1;
            // Failure details and attachments are added only for the APDTask alert type; other
            // alert types get just the common rows, TYPE and the footer.
            if(taskType!= null && alertType.equals("APDTask"))
            {
                Criteria summaryCriteria =new Criteria(Column.getColumn("AlertSettingsForAPD", "TASK_ID"),taskID,QueryConstants.EQUAL);
                DataObject summaryDo = SyMUtil.getPersistence().get("AlertSettingsForAPD", summaryCriteria);
                // With no alert settings row for the task, none of the failure sections run, so no
                // counts, links or attachments are added.
                if(!summaryDo.isEmpty())
                {
                    Row r = summaryDo.getRow("AlertSettingsForAPD");
                    // The casts unbox the column values, so a null NEED_ATTACHMENT_FOR_FAILURE or
                    // ATTACHMENT_FORMAT throws and the result becomes null.
                    isAttachmentNeeded=(boolean) r.get("NEED_ATTACHMENT_FOR_FAILURE");
                    reportFormat=(int) r.get("ATTACHMENT_FORMAT");

                    //Download Failed Mail Template formation
                    boolean isDownloadFailed=false;
                    Integer dloadfailed=0;
                    
                    if(jsonObj.has("downloadFailed"))
                    {
                        dloadfailed= jsonObj.getInt("downloadFailed");
                    }
                    if(jsonObj.has("isDownloadFailed"))
                    {
                        isDownloadFailed= jsonObj.getBoolean("isDownloadFailed");
                    }
                    // The attachment needs a positive count and attachments enabled, while the
                    // link rows below depend only on the isDownloadFailed flag, so either can
                    // appear without the other.
                    if(dloadfailed > 0 && isAttachmentNeeded)
                    {
                        pdfFilters.put("downloadFailedStatus","223");//223 - downloaded failed status in db
                        pdfFilters.put("downloadTime", lastMailTriggeredTime);
                        // The report view ID depends on whether DS direct download is enabled; the
                        // title, and so the file name, is the same in both branches.
                        if (PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                            generateAttachmentFile(taskID, new Long(91010), reportFormat, pdfFilters, "Download Failed Patches Report");
                        } else {
                            generateAttachmentFile(taskID, new Long(91003), reportFormat, pdfFilters, "Download Failed Patches Report");
                        }
                        
                    }
                    if(isDownloadFailed)
                    {
                        
                        String baseURLStr = patchUtil.getBaseServerUrl();
                        String taskUrl = baseURLStr + "/webclient#/uems/patch-mgmt/deployment/automate-patch-deployment/details/" + taskID + "?selectedTab=dwnFailedPatches";
                        // The link text is the failed count; for example a count of 3 gives an
                        // anchor showing 3 that opens the task details on its download failed
                        // patches tab.
                        String dloadfailedRemarks = "<a href="+taskUrl+" target=\"_blank\">"+dloadfailed+"</a>";
                        updatePatchReportDO("DLOAD_FAILED", dloadfailedRemarks, dataObject);
                        updatePatchReportDO("isDownloadFailed", String.valueOf(isDownloadFailed), dataObject);

                    }
				
                    // File download Failed Mail Template formation
                    boolean isFileDownloadFailed=false;
                    Integer fileDloadfailed=0;

                    if(jsonObj.has("fileDownloadFailed"))
                    {
                        fileDloadfailed= jsonObj.getInt("fileDownloadFailed");
                    }
                    if(jsonObj.has("isFileDownloadFailed"))
                    {
                        isFileDownloadFailed= jsonObj.getBoolean("isFileDownloadFailed");
                    }
                    // No filters are added for this report; it receives whatever pdfFilters
                    // already holds, which includes the download failed status and time if that
                    // attachment's branch ran above.
                    if(fileDloadfailed > 0 && isAttachmentNeeded)
                    {
                        if (PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                            generateAttachmentFile(taskID, new Long(91012), reportFormat, pdfFilters, "Download Failed Dependent Files Report");
                        } else {
                            generateAttachmentFile(taskID, new Long(91008), reportFormat, pdfFilters, "Download Failed Dependent Files Report");
                            
                        }
                    }
                    if(isFileDownloadFailed)
                    {
                        String baseURLStr = patchUtil.getBaseServerUrl();
                        String taskUrl = baseURLStr + "/webclient#/uems/patch-mgmt/deployment/automate-patch-deployment/details/" + taskID;
                        // Unlike the download failed link, this one opens the task details page
                        // without a selected tab.
                        String fileDloadfailedRemarks = "<a href="+taskUrl+" target=\"_blank\">"+fileDloadfailed+"</a>";
                        updatePatchReportDO("FILE_DLOAD_FAILED", fileDloadfailedRemarks, dataObject);
                        updatePatchReportDO("isFailDownloadFailed", String.valueOf(isFileDownloadFailed), dataObject);
                    }
                    
                    apdlogger.log(Level.INFO, "APD Alert download details has been ready for taskID : "+taskID);
                    
                    //Deployment Failed Mail Template Formation
                    boolean isDeploymentFailed=false;
                    Integer failed=0;
                    if(jsonObj.has("deploymentFailed"))
                    {
                       failed = jsonObj.getInt("deploymentFailed");
                    }
                    if(jsonObj.has("isDeploymentFailed"))
                    {
                      isDeploymentFailed= jsonObj.getBoolean("isDeploymentFailed");
                    }
                    // Adds the deployment status and time filters on top of any download filters
                    // set above, then exports the deployment report.
                    if(failed > 0 && isAttachmentNeeded)
                    {   
                        pdfFilters.put("deployFailedStatus","206");//206 - failed status in db
                        pdfFilters.put("installAfterTime", lastMailTriggeredTime);
                        generateAttachmentFile(taskID, new Long(91006), reportFormat, pdfFilters,"Deployment Summary Detailed Report");
                    }
                    if(isDeploymentFailed)
                    {
                        String baseURLStr = patchUtil.getBaseServerUrl();
                        String taskUrl = baseURLStr + "/webclient#/uems/patch-mgmt/deployment/automate-patch-deployment/details/" + taskID;
                        // The link text here is the deployment failed count.
                        String dloadfailedRemarks = "<a href="+taskUrl+" target=\"_blank\">"+failed+"</a>";
                        updatePatchReportDO("DEP_FAILED", dloadfailedRemarks, dataObject);
                        updatePatchReportDO("isDeploymentFailed", String.valueOf(isDeploymentFailed), dataObject);
                    }
                }
            }
            // Added for every alert type, after the failure sections.
            updatePatchReportDO("TYPE", taskType.toString(), dataObject);
            // Footer with the server link appended to the mail template
            String serverURL =patchUtil.getBaseServerUrl();
            // The footer links the product name to the base server URL; apart from the localized
            // product name the text is fixed English.
            String footerTag = "<span style=\"color:#999;font:13px Lato;\">This is an auto-generated mail from <a href='"+serverURL+"'> "+I18N.getMsg("dc.common.MANAGEENGINE_DESKTOP_CENTRAL") +"</a>.</span></br>";
            updatePatchReportDO("FOOTERTAG", footerTag, dataObject);
        }catch(Exception exp) 
        {
            // Discards the partly built object so callers get null instead of incomplete mail
            // data.
            dataObject = null;
            exp.printStackTrace();
        }
         apdlogger.log(Level.INFO, "*************** End the APDEMailFailureNotification *****************");
        return dataObject;
    }
    /**
     * Writes dataObject as XML to fileName, creating missing parent folders first, and returns
     * true only when the object is non-null and the transform finishes without an exception. The
     * base path it compares against is the same APDTask folder that generateAttachmentFile writes
     * into, switched the same way for SAS.
     */
    @Override
    public boolean generateXMLDataFile(String fileName, DataObject dataObject) throws Exception {
        boolean generated = false;
        String basePath = SyMUtil.getInstallationDir()+ File.separator+"server_process"+ File.separator+"vmdr"+File.separator+"temp_files"+File.separator+"APDTask" ;
        if (CustomerInfoUtil.isSAS()) {
            basePath = SyMUtil.getInstallationDir() + File.separator + "webapps"+ File.separator + "DesktopCentral"+ File.separator + "patchmgmt"+File.separator+"APDTask" ;
        }
        apdlogger.log(Level.INFO, "File name to be validated"+ fileName);
        if(!EPMPatchUtil.validateServerCanonicalPath(ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(fileName), basePath)){
            apdlogger.log(Level.INFO, "File is outside the target directory :"+ fileName);
        }
        try
        {
            if(dataObject != null){
            File file = new File(fileName);
            if(!file.getParentFile().exists()) { file.getParentFile().mkdirs(); }
            Do2XmlConverter.transform(dataObject, fileName, true);
            generated = true;}
        }catch(Exception exp)
        {
            exp.printStackTrace();
        }
        return generated;
    }
    
    /**
     * Appends a new PatchReportDetails row with the given name and value; nothing checks for an
     * existing row of the same name, so two calls with one name leave two rows. A null dataObject
     * is ignored, and failures are printed and swallowed so the caller keeps going.
     */
    public void updatePatchReportDO(String param, String value, DataObject dataObject)
    {
        try{
            if(dataObject != null)
            {
                Row symParamRow = new Row("PatchReportDetails");
                symParamRow.set("PARAM_NAME",param);
                symParamRow.set("PARAM_VALUE",value);
                dataObject.addRow(symParamRow);
            }
        }catch(Exception exp){
            exp.printStackTrace();
        }
    }
    /**
     * Exports the report view viewID for one task into a file in the task's folder, running the
     * export as the task's user and, on MSP, in the task's customer context, and prepends the path
     * to the inherited pdfFile list. Returns true only if the whole export finishes; errors are
     * printed, not thrown.
     */
    public boolean generateAttachmentFile(Long taskID, Long viewID, int reportFormat, JSONObject filters, String title)
    {
        boolean generated = false;
        FileOutputStream fos = null;
        String downloadFailedStatus = null;
        String deployFailedStatus = null;
        String installAfterTime = null;
        String downloadTime = null;

        try
        {
            // title becomes part of the file name, so it is checked before anything else; a match
            // throws into the outer catch and the method returns false without writing.
            if (FileAccessUtil.isPathHasVulnerableChars(title)) {
                throw new Exception(
                        "Vulnerability in attachment title : " + title + " for the task ID : " + taskID);
            }
            SelectQuery queryTask = new SelectQueryImpl(Table.getTable("TaskDetails"));
            Column clmTaskId = Column.getColumn("TaskDetails", "TASK_ID");
            queryTask.addSelectColumn(Column.getColumn("TaskDetails", "TASK_ID"));
            queryTask.addSelectColumn(Column.getColumn("TaskDetails", "TASKNAME"));
            Criteria crtTask =new Criteria(clmTaskId,taskID,QueryConstants.EQUAL);
            queryTask.setCriteria(crtTask);
            DataObject dataObjectTask = SyMUtil.getPersistence().get(queryTask);
            Iterator iterTask = dataObjectTask.getRows("TaskDetails");
            String taskName = "";
            // If no row matches, taskName stays empty; with several rows the last one read wins.
            while(iterTask.hasNext()){
                Row tableRows = (Row) iterTask.next();                
                taskName = (String) tableRows.get("TASKNAME");
            }
            //view id and view name from ViewParams table
            SelectQuery queryView = new SelectQueryImpl(Table.getTable("ViewParams"));
            Column c1 = Column.getColumn("ViewParams", "TITLE");
            Column c2 = Column.getColumn("ViewParams", "VIEW_NAME");
            Column c3 = Column.getColumn("ViewParams", "VIEW_ID");
            queryView.addSelectColumn(c1);
            queryView.addSelectColumn(c2);
            queryView.addSelectColumn(c3);
            Criteria cri1 = new Criteria(c3, viewID, QueryConstants.EQUAL);
            queryView.setCriteria(cri1);
            DataObject dataObject = SyMUtil.getPersistence().get(queryView);
            Iterator iter = dataObject.getRows("ViewParams");
            String viname = "";
            Object viewid=0;
            // When the view ID has no ViewParams row, viname stays empty and viewid stays 0, so
            // toolID becomes "0".
            while(iter.hasNext())
            {
                Row tableRows = (Row) iter.next();                
                viname = (String) tableRows.get("VIEW_NAME");
                viewid = tableRows.get("VIEW_ID");                
            }

            // The folder is APDTask, then the task ID, under the installation directory, or under
            // the SAS web path; the trailing separator lets the file name be appended directly.
            mAlertMetaData.folderName = "server_process"+File.separator+"vmdr"+File.separator+"temp_files"+File.separator+"APDTask" +File.separator+ taskID.toString()+File.separator;
            if (CustomerInfoUtil.isSAS())
            {
                mAlertMetaData.folderName = "webapps"+File.separator+"DesktopCentral"+File.separator+"patchmgmt"+File.separator+"APDTask" +File.separator+ taskID.toString()+File.separator;
            }

            String destinationFolder = SyMUtil.getInstallationDir()+File.separator+mAlertMetaData.folderName;
            String toolid=viewid.toString();
            PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
            Long user_id = patchConfigUtil.getUserIdForTask(taskID);
            // Filter keys that are absent stay null, and null filters are not set as request
            // parameters below.
            if (filters != null) {
                downloadFailedStatus = filters.has("downloadFailedStatus") ? filters.get("downloadFailedStatus").toString() : downloadFailedStatus;
                deployFailedStatus = filters.has("deployFailedStatus") ? filters.get("deployFailedStatus").toString() : deployFailedStatus;
                installAfterTime = filters.has("installAfterTime") ? filters.get("installAfterTime").toString() : installAfterTime;
                downloadTime = filters.has("downloadTime") ? filters.get("downloadTime").toString() : downloadTime;
            }
            // The export calls below take this wrapper in place of a web request, so every filter
            // and display option is passed to them as a parameter.
            HttpReqWrapper requestWrapper = new HttpReqWrapper((new StringBuilder()).append("/").append(System.getProperty("contextDIR")).toString());
            // The theme is the user's own when set, else the default; when login details exist but
            // no account settings row does, no theme parameter is set at all.
            if(user_id != null)
            {
                String loginDetails[] = ScheduleReportUtil.getInstance().getLoginName(user_id);
                if(loginDetails != null)
                {
                    // Sets the task user's credentials for the export; flushCredentials in the
                    // finally block clears them whatever the outcome.
                    ApiFactoryProvider.getAuthUtilAccessAPI().setUserCredential(loginDetails[0], "system", loginDetails[1], user_id);
                    Row userSettings = SyMUtil.getUserAccountSettings(user_id);
                    if(userSettings != null)
                    {
                        String theme = (String)userSettings.get("THEME");
                        if(theme != null)
                            requestWrapper.setParameter("scheduleReportTheme", theme);
                        else
                            requestWrapper.setParameter("scheduleReportTheme", SyMUtil.getInstance().getTheme());
                    }
                } else
                {
                    requestWrapper.setParameter("scheduleReportTheme", SyMUtil.getInstance().getTheme());
                }
            } else
            {
                requestWrapper.setParameter("scheduleReportTheme", SyMUtil.getInstance().getTheme());
            }
            requestWrapper.setParameter("toolID", toolid);
            requestWrapper.setParameter("taskId", taskID.toString());
            requestWrapper.setParameter("taskName", taskName);
            requestWrapper.setParameter("domainName", "");
            String formatName = "";
            // Format 1 maps to pdf, 2 to csv and any other value to xlsx; for example 3 gives
            // xlsx.
            if (reportFormat == 1)
            {
                formatName = "pdf";
            } else 
                if (reportFormat == 2)
                {
                    formatName = "csv";
                }else{
                    formatName = "xlsx";
                }
            requestWrapper.setParameter("exportType", formatName);
            requestWrapper.setParameter("selectedTreeElem", toolid);
            requestWrapper.setParameter("accessType", "2");
            requestWrapper.setParameter("isExport", "true");
            requestWrapper.setParameter("selectedskin", "sdp-blue");
            requestWrapper.setParameter("selectedTab", "PatchMgmt");
            requestWrapper.setParameter("toolID", toolid);
            requestWrapper.setParameter("reportInitByScheduledReport", "true");
            requestWrapper.setParameter("ADReportsEmail", "ADReportsEmailEnabled");
            if (downloadFailedStatus != null) {
                requestWrapper.setParameter("downloadStatusId", downloadFailedStatus);
            }
            if (deployFailedStatus != null) {
                requestWrapper.setParameter("installStatus", deployFailedStatus);
            }
            if (downloadTime != null) {
                requestWrapper.setParameter("downloadTime", downloadTime);
            }
            if (installAfterTime != null) {
                requestWrapper.setParameter("installAfterTime", installAfterTime);
            }
            boolean isMsp = false;
            isMsp = CustomerInfoUtil.getInstance().isMSP();
            // On MSP the export runs in the customer context of the task;
            // clearClientThreadSettings in the finally block resets it.
            if(isMsp)
            {
                Long customerId = DeviceMgmtTaskUtil.getInstance().getCustomerIDFromTaskID(taskID);
                ScheduleReportUtil.setCustomerInfoThread(customerId);
            }
            // For example task 5 with the deployment title and format 1 writes
            // APDTask/5/5_Deployment Summary Detailed Report.pdf under the installation directory;
            // an existing file with that name is overwritten.
            String pdfFileName = destinationFolder+taskID+"_"+title+"."+formatName;
            File pf = new File(pdfFileName);
            if(!pf.getParentFile().exists()) { pf.getParentFile().mkdirs();}
            fos = new FileOutputStream(pf);
            // The branches follow the same format mapping as the extension above, so the file
            // content and its extension agree.
            if(reportFormat == 1)
            {
                PDFUtil.generatePDF(viname, requestWrapper, fos);
            }
            else if(reportFormat == 2)
            {
                Connection con = null;                
                try
                {
                    // CSV and XLSX exports use a view context with its own database connection
                    // stored as transient state and closed in the finally block; the PDF path
                    // needs neither.
                    ViewContext viewCtx = ViewContext.getViewContext(viname, requestWrapper);
                    viewCtx.setRenderType(5);
                    con = RelationalAPI.getInstance().getConnection();
                    viewCtx.setTransientState("CONNECTION_OBJ", con);
                    TableCSVRenderer csvformat = new TableCSVRenderer();
                    csvformat.generateCSVInOutputStream(viname, requestWrapper, fos);
                }
                catch(Exception ex)
                {
                    // Logs and rethrows so the outer catch returns false and the file is not added
                    // to pdfFile.
                    apdlogger.log(Level.WARNING, "Schedule Report :Exception while creating csv file", ex);
                    throw ex;
                }
                finally{
                    try {
                        if(con != null) {
                            con.close();
                        }
                    } catch (Exception ex) {
                        apdlogger.log(Level.WARNING, "Exception while closing the connection for CSV file", ex);
                        }
                     }

            }
            else
            {
                Connection con = null;
                try
                {
                    ViewContext viewCtx = ViewContext.getViewContext(viname, requestWrapper);
                    viewCtx.setRenderType(6);
                    con = RelationalAPI.getInstance().getConnection();
                    viewCtx.setTransientState("CONNECTION", con);
                    ExportAsExcel exportAsExcel = new ExportAsExcel();
                    exportAsExcel.generateXLS(viname, requestWrapper, fos);
                }
                catch(Exception ex)
                {
                    apdlogger.log(Level.WARNING, "Schedule Report :Exception while creating xls file", ex);
                    throw ex;
                }
                finally{
                    if(con != null) {
                        con.close();
                         }
                     }
            }
            // pdfFile holds comma-separated paths with the newest first: after A.pdf and then
            // B.csv it reads B.csv,A.pdf.
            if (pdfFile != null && !pdfFile.equals("")) {
                pdfFile = pdfFileName + "," +pdfFile;
            }else {
                pdfFile = pdfFileName;
            }
            generated = true;            
         }
         catch (Exception exp) {
                exp.printStackTrace();
            }
         finally {
                // Runs whether the export worked or not: closes the file and clears the customer
                // context, then flushes credentials outside the inner try so an error while
                // closing does not skip it.
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    CustomerInfoThreadLocal.clearClientThreadSettings();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ApiFactoryProvider.getAuthUtilAccessAPI().flushCredentials();
            }
            return generated;  

    }    
}
