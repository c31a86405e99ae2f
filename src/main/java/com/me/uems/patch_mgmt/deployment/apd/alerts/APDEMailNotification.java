/*
 * Builds the data object behind an automatic patch deployment alert mail, and the report files
 * attached to it when they are enabled. createEmailAlertDO clears the inherited attachment list,
 * then getLatestDBData loads the task's TaskDetails rows and adds name/value rows through
 * updatePatchReportDO: task link, times, alert type, deployment counts and footer. For an
 * "APDTask" alert with a positive deployment total and attachments switched on in
 * AlertSettingsForAPD, it calls generateAttachmentFile three times. Each call renders one view to
 * a PDF, CSV or XLSX file and prepends that file's path to the inherited pdfFile string.
 * generateXMLDataFile later writes the finished data object out as XML.
 */
package com.me.uems.patch_mgmt.deployment.apd.alerts;

import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertData;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertMetaData;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APDEMailNotification extends DCEMailAlertData {

    /**
     * Marks the start and end of each getLatestDBData run and any export failures.
     */
    private Logger apdlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");
    /**
     * Only folderName is used here; each generateAttachmentFile call overwrites it with a path
     * relative to the installation directory.
     */
    DCEMailAlertMetaData mAlertMetaData = new DCEMailAlertMetaData();

    @Override
    public DataObject createEmailAlertDO(JSONObject object, DataObject DO) {
        try {
            // pdfFile is inherited and generateAttachmentFile prepends to it, so clearing it first
            // keeps paths from an earlier alert on this instance out of this one.
            pdfFile = "";
            // getLatestDBData catches its own failures and returns null, so a failed build reaches
            // the caller as null and generateXMLDataFile then writes nothing.
            DO = getLatestDBData(object, DO);
        } catch (final Exception exp) {
            exp.printStackTrace();
        }
        return DO;
    }

    /**
     * Needs TaskID and AlertType in the JSON. It also reads EXPIRED, SERVER_START_TIME with
     * SERVER_START_UP_REMARKS, and the counts depSuccess, depFailed, yetToDep, depProgress and
     * deptotal when they are present. The DO argument is replaced by a fresh query result, and any
     * exception makes the method return null.
     */
    public DataObject getLatestDBData(JSONObject object, DataObject DO) throws Exception {
        try {
            // getLong throws when TaskID is missing; the catch below turns that into a null
            // result.
            Long taskID = (Long) object.getLong("TaskID");
            apdlogger.log(java.util.logging.Level.INFO, "***************  Start the APDEMailNotification for taskID : " + taskID + " *************** ");
            String alertType = object.get("AlertType").toString();
            PatchUtil patchUtil = PatchUtil.getInstance();
            SelectQuery taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
            taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "*"));
            Criteria taskCriteria = new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskID, 0);
            taskQuery.setCriteria(taskCriteria);
            // The DO passed in is discarded; every parameter row below is added to this query
            // result.
            DO = SyMUtil.getPersistence().get(taskQuery);
            Properties mailProps = DeviceMgmtTaskUtil.getInstance().getTaskProperties(taskID);
            String taskName = (String) mailProps.get("TASKNAME");
            // Name, start time and type are URL-decoded before use; for example "Weekly+Run" or
            // "Weekly%20Run" becomes "Weekly Run".
            taskName = URLDecoder.decode(taskName, "UTF-8");
            Long start = Long.valueOf(URLDecoder.decode(mailProps.get("STARTTIME").toString(), "UTF-8"));
            // The completion time is the moment this alert is built, not a value read from the
            // task.
            Long completion = System.currentTimeMillis();
            String completionTime = new Date(completion).toString();
            Integer taskType = (Integer) mailProps.get("TYPE");
            taskType = Integer.valueOf(URLDecoder.decode(taskType.toString(), "UTF-8"));
            String opType = I18N.getMsg("dc.patch.apdtransformer.Downloadanddeploy_option", new Object[0]);
            String subject = I18N.getMsg("dc.patch.apd.daily_report_subject", new Object[0]) + "-" + taskName;
            mailSubject = subject;
            // Only the presence of the EXPIRED key matters here, not its value; when present, the
            // expiry subject replaces the daily report subject.
            if (object.has("EXPIRED")) {
                mailSubject = I18N.getMsg("dc.patch.apd.expiry_subject", new Object[0]) + "-" + taskName;
            }
            String taskId = taskID.toString();
            if (taskId != null) {
                String baseURLStr = patchUtil.getBaseServerUrl();
                // From here TASKNAME holds HTML, not plain text: for task 42 it is a link whose
                // URL ends in ".../details/42".
                String taskUrl = baseURLStr + "/webclient#/uems/patch-mgmt/deployment/automate-patch-deployment/details/" + taskID;
                taskName = "<a href=" + taskUrl + " target=\"_blank\">" + taskName + "</a>";
            }
            if (object.has("SERVER_START_TIME")) {
                // SERVER_START_UP_REMARKS must come with SERVER_START_TIME; object.get throws if
                // it is missing, and the whole result becomes null.
                this.updatePatchReportDO("SERVER_START_TIME", Utils.getTime(object.getLong("SERVER_START_TIME")), DO);
                this.updatePatchReportDO("SERVER_START_UP_REMARKS", object.get("SERVER_START_UP_REMARKS").toString(), DO);
            }
            if (object.has("EXPIRED")) {
                this.updatePatchReportDO("EXPIRED", object.get("EXPIRED").toString(), DO);
            }
            String startTime = Utils.getTime(start);
            this.updatePatchReportDO("TASKNAME", taskName, DO);
            this.updatePatchReportDO("STARTTIME", startTime, DO);
            this.updatePatchReportDO("COMPLETIONTIME", completionTime, DO);
            this.updatePatchReportDO("OPRATION_TYPE", opType, DO);
            this.updatePatchReportDO("ALERT_TYPE", alertType, DO);
            StringBuffer summary = new StringBuffer();
            PatchConfigUtil configUtil = new PatchConfigUtil();
            boolean deploymentSummary = false;
            Integer taskStatus = 0;
            Integer remediationStatus = 0, scanStatus = 0;
            Integer downloadStatus = 0;
            Long depSuccess = 0L;
            Long depFailed = 0L;
            Long yetToDep = 0L;
            Long depProgress = 0L;
            Long depDone = 0L;
            // Only "APDTask" alerts get deployment counts and attachments; other alert types carry
            // just the common parameters added above and below.
            if (taskType != null && alertType.equals("APDTask")) {
                //Deployment Summary
                Criteria summaryCriteria = new Criteria(Column.getColumn("AlertSettingsForAPD", "TASK_ID"), taskID,
                    0);
                DataObject summaryDo = SyMUtil.getPersistence().get("AlertSettingsForAPD", summaryCriteria);
                // Without a settings row for the task, no counts are recorded and no files are
                // attached.
                if (!summaryDo.isEmpty()) {
                    Row r = summaryDo.getRow("AlertSettingsForAPD");;
                    // These casts throw on a null column, which discards the whole data object
                    // through the outer catch.
                    deploymentSummary = (Boolean) r.get("NEED_DEPLOYMENT_ATTACHMENT");
                    int reportFormat = (Integer) r.get("DEPLOY_STATUS_ATTACHMENT_FORMAT");

                    // Each count stays 0 when its key is absent from the JSON.
                    if (object.has("depSuccess")) {
                        depSuccess = object.getLong("depSuccess");
                    }

                    if (object.has("depFailed")) {
                        depFailed = object.getLong("depFailed");
                    }
                    if (object.has("yetToDep")) {
                        yetToDep = object.getLong("yetToDep");
                    }
                    if (object.has("depProgress")) {
                        depProgress = object.getLong("depProgress");
                    }
                    if (object.has("deptotal")) {
                        depDone = object.getLong("deptotal");
                    }
                    // The five count rows are added only when deptotal is positive; for example,
                    // deptotal 0 with depFailed 3 adds none of them.
                    if (depDone > 0) {
                        this.updatePatchReportDO("DEP_DONE", depDone.toString(), DO);
                        this.updatePatchReportDO("DEP_SUCCESS", depSuccess.toString(), DO);
                        this.updatePatchReportDO("DEP_FAILED", depFailed.toString(), DO);
                        this.updatePatchReportDO("DEP_YET_TO_APPLY", yetToDep.toString(), DO);
                        this.updatePatchReportDO("DEP_IN_PROGRESS", depProgress.toString(), DO);

                        // Each report is built in the same format. A failed report does not stop
                        // the others, because generateAttachmentFile catches its own errors and
                        // its result is ignored here.
                        if (deploymentSummary) {
                            generateAttachmentFile(taskID, new Long(91004), reportFormat, "Deployment Summary by Systems");
                            generateAttachmentFile(taskID, new Long(91005), reportFormat, "Deployment Summary by Patches");
                            generateAttachmentFile(taskID, new Long(91006), reportFormat, "Deployment Summary Detailed Report");
                        }

                    }
                }
            }

            // TYPE is added for every alert type, after the optional deployment section.
            this.updatePatchReportDO("TYPE", taskType.toString(), DO);
            String serverURL = patchUtil.getBaseServerUrl();
            // The footer is HTML linking back to the server's base URL, with the product name
            // taken from the message bundle.
            String footerTag = "<span style=\"color:#999;font:13px Lato;\">This is an auto-generated mail from <a href='"
                + serverURL + "'> " + I18N.getMsg("dc.common.MANAGEENGINE_DESKTOP_CENTRAL", new Object[0])
                + "</a>.</span></br>";
            this.updatePatchReportDO("FOOTERTAG", footerTag, DO);
        } catch (final Exception exp) {
            // Any failure drops the partly filled object, so callers see either a complete object
            // or null.
            DO = null;
            exp.printStackTrace();
        }
        apdlogger.log(java.util.logging.Level.INFO, "*************** End the APDEMailNotification *****************");
        return DO;
    }

    @Override
    public boolean generateXMLDataFile(String fileName, DataObject DO) {
        boolean generated = false;
        try {
            if (DO != null) {
                final File file = new File(fileName);
                if (!file.getParentFile().exists()) {
                    // Creates missing parent directories so the transform can write to a new
                    // folder.
                    file.getParentFile().mkdirs();
                }
                Do2XmlConverter.transform(DO, fileName, true);
                generated = true;
            }
        } catch (final Exception exp) {
            exp.printStackTrace();
        }
        return generated;
    }

    /**
     * Each call appends a new PatchReportDetails row. Repeating a name adds a second row rather
     * than replacing the first, and a null DO makes the call a no-op.
     */
    public void updatePatchReportDO(final String param, final String value, final DataObject DO) {
        try {
            if (DO != null) {
                final Row symParamRow = new Row("PatchReportDetails");
                symParamRow.set("PARAM_NAME", param);
                symParamRow.set("PARAM_VALUE", value);
                DO.addRow(symParamRow);
            }
        } catch (final Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Renders view viewID to a file in the chosen format and prepends its path to pdfFile. Returns
     * true only when both steps succeed; any error is printed and gives false.
     */
    public boolean generateAttachmentFile(final Long taskID, final Long viewID, int reportFormat, String title) {
        boolean generated;
        FileOutputStream fos = null;
        generated = false;
        try {
        	// The title becomes part of the file name, so it is rejected when the path check flags
        	// it; the throw leads to a false result.
        	if(FileAccessUtil.isPathHasVulnerableChars(title)){
                throw new Exception ("Vulnerability in attachment title : "+title+" for the task ID : "+taskID);
            }
            SelectQuery queryTask = new SelectQueryImpl(Table.getTable("TaskDetails"));
            Column clmTaskId = Column.getColumn("TaskDetails", "TASK_ID");
            queryTask.addSelectColumn(Column.getColumn("TaskDetails", "TASK_ID"));
            queryTask.addSelectColumn(Column.getColumn("TaskDetails", "TASKNAME"));
            Criteria crtTask = new Criteria(clmTaskId, taskID, 0);
            queryTask.setCriteria(crtTask);
            DataObject dataObjectTask = SyMUtil.getPersistence().get(queryTask);
            Iterator iterTask = dataObjectTask.getRows("TaskDetails");
            String taskName = "";
            // If several rows match, the last one wins; if the task is not found, the name stays
            // "".
            while (iterTask.hasNext()) {
                Row tableRows = (Row) iterTask.next();
                taskName = (String) tableRows.get("TASKNAME");
            }
            SelectQuery queryView = new SelectQueryImpl(Table.getTable("ViewParams"));
            Column c1 = Column.getColumn("ViewParams", "TITLE");
            Column c2 = Column.getColumn("ViewParams", "VIEW_NAME");
            Column c3 = Column.getColumn("ViewParams", "VIEW_ID");
            queryView.addSelectColumn(c1);
            queryView.addSelectColumn(c2);
            queryView.addSelectColumn(c3);
            Criteria cri1 = new Criteria(c3, viewID, 0);
            queryView.setCriteria(cri1);
            DataObject dataObject = SyMUtil.getPersistence().get(queryView);
            Iterator iter = dataObject.getRows("ViewParams");
            String viname = "";
            Object viewid = 0;
            // With no matching view row, viname stays "" and toolid becomes "0".
            while (iter.hasNext()) {
                Row tableRows = (Row) iter.next();
                viname = (String) tableRows.get("VIEW_NAME");
                viewid = tableRows.get("VIEW_ID");
            }
            final String folder = "server_process" + File.separator + "vmdr" + File.separator + "temp_files" + File.separator + "APDTask" + File.separator + taskID.toString() + File.separator;
            mAlertMetaData.folderName = folder;
            // The output folder differs when CustomerInfoUtil.isSAS() is true; either way it is
            // resolved under the installation directory.
            if (CustomerInfoUtil.isSAS()) {
                mAlertMetaData.folderName = "webapps" + File.separator + "DesktopCentral" + File.separator + "patchmgmt" + File.separator + "APDTask" + File.separator + taskID.toString() + File.separator;
            }
            final String destinationFolder = SyMUtil.getInstallationDir() + File.separator + mAlertMetaData.folderName;
            String toolid = viewid.toString();
            PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
            Long user_id = patchConfigUtil.getUserIdForTask(taskID);
            // Carries the parameters that the PDF, CSV and Excel renderers read below.
            HttpReqWrapper requestWrapper = new HttpReqWrapper("/" + System.getProperty("contextDIR"));
            if (user_id != null) {
                String[] loginDetails = ScheduleReportUtil.getInstance().getLoginName(user_id);
                // If the task owner's login name cannot be found, the first default administrator
                // is used instead and looked up again.
                if (loginDetails == null || loginDetails[0] == null) {
                    List userList = DMUserHandler.getDefaultAdministratorRoleUserList();
                    Hashtable adminTable = (Hashtable) userList.get(0);
                    user_id = (Long) adminTable.get("USER_ID");
                    loginDetails = ScheduleReportUtil.getInstance().getLoginName(user_id);
                }
                if (loginDetails != null) {
                    // Credentials set here are used while the view renders and are always flushed
                    // in the finally block.
                    ApiFactoryProvider.getAuthUtilAccessAPI()
                        .setUserCredential(loginDetails[0], "system", loginDetails[1], user_id);
                    Row userSettings = SyMUtil.getUserAccountSettings(user_id);
                    // When the user has no settings row, no theme parameter is set at all.
                    if (userSettings != null) {
                        final String theme = (String) userSettings.get("THEME");
                        if (theme != null) {
                            requestWrapper.setParameter("scheduleReportTheme", theme);
                        } else {
                            requestWrapper.setParameter("scheduleReportTheme", SyMUtil.getInstance().getTheme());
                        }
                    }
                } else {
                    requestWrapper.setParameter("scheduleReportTheme", SyMUtil.getInstance().getTheme());
                }
            } else {
                requestWrapper.setParameter("scheduleReportTheme", SyMUtil.getInstance().getTheme());
            }
            requestWrapper.setParameter("toolID", toolid);
            requestWrapper.setParameter("taskId", taskID.toString());
            requestWrapper.setParameter("taskName", taskName);
            requestWrapper.setParameter("domainName", "");
            String formatName = "";
            // Format code 1 gives pdf, 2 gives csv, and any other value gives xlsx.
            if (reportFormat == 1) {
                formatName = "pdf";
            } else if (reportFormat == 2) {
                formatName = "csv";
            } else {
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
            boolean isMsp = false;
            isMsp = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().isMSP();
            // In MSP mode the task's customer is set on the thread so the view renders that
            // customer's data; the finally block clears it.
            if (isMsp) {
                Long customerId = DeviceMgmtTaskUtil.getInstance().getCustomerIDFromTaskID(taskID);
                ScheduleReportUtil.setCustomerInfoThread(customerId);
            }
            // For example, title "Deployment Summary by Systems", task 5 and format 2 give
            // ".../APDTask/5/Deployment Summary by Systems_5.csv".
            String pdfFileName = destinationFolder + title + "_" + taskID + "." + formatName;
            File pf = new File(pdfFileName);
            if (!pf.getParentFile().exists()) {
                pf.getParentFile().mkdirs();
            }
            // Opening the stream truncates any existing file with the same name.
            fos = new FileOutputStream(pf);
            if (reportFormat == 1) {
                PDFUtil.generatePDF(viname, requestWrapper, fos);
            } else if (reportFormat == 2) {
                Connection con = null;
                try {
                    ViewContext viewCtx = ViewContext.getViewContext(viname, requestWrapper);
                    // CSV uses render type 5 and stores the connection under "CONNECTION_OBJ"; the
                    // xlsx branch uses type 6 and the key "CONNECTION".
                    viewCtx.setRenderType(5);
                    con = RelationalAPI.getInstance().getConnection();
                    viewCtx.setTransientState("CONNECTION_OBJ", (Object) con);
                    final TableCSVRenderer csvformat = new TableCSVRenderer();
                    csvformat.generateCSVInOutputStream(viname, requestWrapper, fos);
                } catch (Exception ex) {
                    apdlogger.log(java.util.logging.Level.WARNING, "Schedule Report :Exception while creating csv file", ex);
                    // Rethrowing sends control to the outer catch, so the method returns false and
                    // pdfFile is left unchanged.
                    throw ex;
                } finally {
                    try {
                        if (con != null) {
                            // The connection is closed only after the renderer has finished with
                            // it.
                            con.close();
                        }
                    } catch (Exception exc) {
                        apdlogger.log(java.util.logging.Level.WARNING, "Exception while closing the connection for CSV file", exc);
                    }
                }
            } else {
                Connection con = null;
                try {
                    ViewContext viewCtx = ViewContext.getViewContext(viname, requestWrapper);
                    viewCtx.setRenderType(6);
                    con = RelationalAPI.getInstance().getConnection();
                    viewCtx.setTransientState("CONNECTION", (Object) con);
                    ExportAsExcel exportAsExcel = new ExportAsExcel();
                    exportAsExcel.generateXLS(viname, requestWrapper, fos);
                } catch (Exception ex) {
                    apdlogger.log(java.util.logging.Level.WARNING, "Schedule Report :Exception while creating xls file", ex);
                    throw ex;
                } finally {
                    if (con != null) {
                        con.close();
                    }
                }
            }
            // Newest path first: after the three summary reports, pdfFile reads
            // "detailed,patches,systems", joined by commas.
            if (pdfFile != null && !pdfFile.equals("")) {
                pdfFile = pdfFileName + "," + pdfFile;
            } else {
                pdfFile = pdfFileName;
            }
            generated = true;
        } catch (final Exception exp) {
            exp.printStackTrace();
        } finally {
            try {
                // Cleanup runs whether or not rendering succeeded: the stream is closed, then the
                // customer thread settings are cleared.
                if (fos != null) {
                    fos.close();
                }
                CustomerInfoThreadLocal.clearClientThreadSettings();
            } catch (final Exception e) {
                e.printStackTrace();
            }
            // Runs even if the closing steps above fail, so the credentials set for rendering are
            // always removed.
            ApiFactoryProvider.getAuthUtilAccessAPI().flushCredentials();
        }
        return generated;
    }
}
