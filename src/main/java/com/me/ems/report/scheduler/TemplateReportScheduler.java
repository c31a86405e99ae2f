package com.me.ems.report.scheduler;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.mailmanager.MailDetails;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.reportcriteria.ReportCriteriaUtil;
import com.me.devicemanagement.framework.webclient.schedulereport.PublishedReportHandler;
import com.me.devicemanagement.framework.webclient.schedulereport.ScheduleReportUtil;
import com.me.ems.report.PersistenceUtil;
import com.me.ems.report.ReportException;
import com.me.ems.report.ReportGenerator;
import com.me.ems.report.ReportUtils;
import com.me.ems.report.pdf.itext.PDFiTextUtils;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TemplateReportScheduler implements SchedulerExecutionInterface {

    private static Logger logger = Logger.getLogger("ReportEngineLogger");
    private static String sourceClass = TemplateReportScheduler.class.getName();
    private ArrayList deleteFileList = new ArrayList();

    @Override
    public void executeTask(Properties taskProps) {
        Long taskID = null;
        String sourceMethod = "executeTask";
        try {

            Object taskIDProp = taskProps.get("taskID");
            if (taskIDProp != null) {

                taskID = (Long) taskIDProp;
            }
            if (taskID == null) {

                //taskID is not given, fetch it using the schedulerClassID.
                Long schedulerClassID = Long.valueOf((String) taskProps.get("schedulerClassID"));
                taskID = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(schedulerClassID);
            }
            //check if mail server is enabled or not before generating reports
            if (ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured()) {

                beginTask(taskID);
            } else {

                SyMLogger.warning(logger, sourceClass, sourceMethod, "Quiting ScheduleReport Execution of " + taskID + " ..Mail Server Not enabled.");
            }
        } catch (Exception e) {

            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in generating schedule reports of taskID : " + taskID, e);
        }
    }

    /**
     * This method will start generating the scheduled reports. Also this method will create zip file if the delivery format is .zip. Finally, it will mail the report
     *
     * @param taskID
     * @throws ReportException
     */
    protected void beginTask(Long taskID) throws ReportException {
        String sourceMethod = "beginTask";
        HashMap scheduledReportDetails = null;
        String customerId = CustomerInfoThreadLocal.getCustomerId();
        String summaryPage = CustomerInfoThreadLocal.getSummaryPage();
        try {
            loginUser(taskID);
            scheduledReportDetails = generateScheduledReports(taskID);
            updatePublishedReport(scheduledReportDetails);
            MailDetails mailObj = getMailObject(scheduledReportDetails);

            //In SAS, the mail attachments are read from DFS.
            if (CustomerInfoUtil.isSAS()) {
                JSONObject fetchFromDFS = new JSONObject();
                fetchFromDFS.put("readAttachmentsFromDFS", true);
                mailObj.additionalParams = fetchFromDFS;
            }

            ApiFactoryProvider.getMailSettingAPI().sendMail(mailObj);
            //delete the files
            ReportUtils.deleteFilesInList(deleteFileList);
            PersistenceUtil.updateTaskToFinished(taskID);
        } catch (Exception e) {

            //delete the generated PDFs if something goes wrong
            try {
                if (scheduledReportDetails != null && scheduledReportDetails.containsKey("generatedReportsPath")) {
                    ArrayList<String> generatedReportsPath = (ArrayList) scheduledReportDetails.get("generatedReportsPath");
                    ReportUtils.deleteFilesInList(generatedReportsPath);
                }
            } catch (ReportException e1) {
                logger.log(Level.SEVERE, "Exception in deleting generatedReport {0}", e1);
            }
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in generating scheduled reports of taskID" + taskID, e);
            throw new ReportException("Exception in generating scheduled reports of taskID : " + taskID, e);
        } finally {

            this.resetCustomerInfoThreadLocalToOriginalState(customerId, summaryPage);
        }
    }

    /**
     * Retrieves the login details of the task's user and sets them as the current user credentials
     *
     * @param taskId
     * @throws ReportException
     */
    protected void loginUser(Long taskId) throws ReportException {
        String sourceMethod = "loginUser";
        try {
            Long userID = ApiFactoryProvider.getSchedulerAPI().getOrAddUserIDInTask(taskId);
            String[] loginDetails = ScheduleReportUtil.getInstance().getLoginName(userID);
            ApiFactoryProvider.getAuthUtilAccessAPI().setUserCredential(loginDetails[0], "system", loginDetails[1], userID);
        } catch (DataAccessException e) {

            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in setting user credentials for the taskID" + taskId, e);
            throw new ReportException("Exception in setting user credentials", e);

        }
    }

    /**
     * Generates the scheduled Reports and thereby pack it as HashMap.
     *
     * @param taskID
     * @return details of the scheduled reports and the generated files
     * @throws ReportException
     */
    protected HashMap generateScheduledReports(Long taskID) throws ReportException {
        String sourceMethod = "generateScheduledReports";
        HashMap scheduledReportDetails;
        ArrayList<HashMap> generatedReportsDetail = new ArrayList();
        ArrayList<String> generatedReportsPath = new ArrayList();
        ArrayList<String> generatedReportsName = new ArrayList();
        ArrayList<String> actualReportsName = new ArrayList();
        ArrayList<Long> generationID = new ArrayList<Long>();
        Long userID = ApiFactoryProvider.getSchedulerAPI().getOrAddUserIDInTask(taskID);
        //get the schedule report attributes
        DataObject schRepTaskDO = PersistenceUtil.getScheduledRepTaskDO(PersistenceUtil.getScheduleRepTaskIDCriteria(taskID));
        scheduledReportDetails = PersistenceUtil.getScheduledRepDetails(schRepTaskDO);
        scheduledReportDetails.put("taskID", taskID);
        scheduledReportDetails.put("userID", userID);
        scheduledReportDetails.put("generatedReportsDetail", generatedReportsDetail);

        //get the details about the schedules and the reports
        DataObject scheduleRepToReportRelDO = PersistenceUtil.getSchRepToRepRelDO(PersistenceUtil.getSchRepRelTaskIDCriteria(taskID));
        
        DataObject taskDetailsDO = PersistenceUtil.getTaskDetailsDO(PersistenceUtil.getTaskDetailsTaskIDCriteria(taskID));
        String taskName = PersistenceUtil.getTaskName(taskDetailsDO);
        scheduledReportDetails.put("taskName", taskName);
        //get the specific schedules in list
        ArrayList<Long> scheduleRepIDs = PersistenceUtil.getSchuduledReportIDs(scheduleRepToReportRelDO);
        ArrayList<Long> reportIDs = PersistenceUtil.getReportIDs(scheduleRepToReportRelDO);
        //iterate through the list of schedules
        ListIterator<Long> listIterator = scheduleRepIDs.listIterator();
        scheduledReportDetails.put("reportIDs", reportIDs);
        //get customerID from the scheduled report details.
        Long customerID = (Long) scheduledReportDetails.get("customerID");
        //set the customerID to ThreadLocal
        this.setCustomerIdInThreadLocal(customerID);
        //create the temp out path for the zip
        scheduledReportDetails.put("tempZipOut", PDFiTextUtils.getInstance().getReportOutPath(customerID, true, System.currentTimeMillis()));
        while (listIterator.hasNext()) {
            HashMap extraDetails = new HashMap();
            //get the scheduleReportID
            Long scheduleReportID = listIterator.next();
            //set the scheduleReportID to the report details
            extraDetails.put("scheduleReportID", scheduleReportID);
            //get the respective report ID
            Long reportID = PersistenceUtil.getReportID(scheduleRepToReportRelDO, scheduleReportID);
            //generate the report
            HashMap generatedReportDetails = ReportGenerator.initiatePDFGeneration(reportID, customerID, userID, true, extraDetails);
            //get the generated report name which will be the name of the PDF
            String generatedReportName = (String) generatedReportDetails.get("generatedPDF");
            String actualReportName = (String) generatedReportDetails.get("reportName");
            //get output path of the generated report
            String reportOutPath = (String) generatedReportDetails.get("reportOutPath");
            generatedReportDetails.put("taskID", taskID);
            //update the generated PDF to data base and get its generation ID.
            Long genID = PersistenceUtil.updateGeneratedReport(generatedReportDetails);
            generationID.add(genID);
            //add the file name of the generated report
            generatedReportsName.add(generatedReportName);
            //set the file full path
            generatedReportsPath.add(reportOutPath + File.separator + generatedReportName);
            //Add actual report name in the list (used to show in mail content when deliveryFormat = TableView)
            actualReportsName.add(actualReportName);
        }
        //pack the all the details of each schedule report as HashMap
        scheduledReportDetails.put("generatedReportsPath", generatedReportsPath);
        scheduledReportDetails.put("generatedReportsName", generatedReportsName);
        scheduledReportDetails.put("actualReportsName", actualReportsName);
        scheduledReportDetails.put("generationID", generationID);
        return scheduledReportDetails;

    }

    /**
     * Create a MailDetails object constructed with all the required details for mailing
     *
     * @param scheduledReportDetails
     * @return the mail object to be sent
     * @throws ReportException
     */
    protected MailDetails getMailObject(HashMap scheduledReportDetails) throws ReportException {
        String sourceMethod = "getMailObject";
        try {
            String fromAddress, toAddress;
            String sender = (String) ApiFactoryProvider.getMailSettingAPI().getMailSenderDetails().get("mail.fromAddress");
            fromAddress = sender != null ? sender : "admin@mailer.example";
            toAddress = (String) scheduledReportDetails.get("emailAddress");
            MailDetails mailObj = new MailDetails(fromAddress, toAddress);
            mailObj.subject = (String) scheduledReportDetails.get("subject");
            mailObj.attachment = getMailAttachment(scheduledReportDetails);
            mailObj.bodyContent = getMailContent(scheduledReportDetails);
            return mailObj;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in getting mail object", e);
            throw new ReportException("Exception while getting mail object", e);
        }
    }

    /**
     * Get the HTML content from which the mail will be delivered. Mail content will have the user created content, table view etc based on the delivery format
     *
     * @param scheduledReportDetails
     * @return HTML content of the mail
     * @throws ReportException
     */
    protected String getMailContent(HashMap scheduledReportDetails) throws ReportException {
        String finalMailContent = null;
        String sourceMethod = "getMailContent";
        try {
            Integer deliveryFormat = (Integer) scheduledReportDetails.get("deliveryFormat");
            StringBuilder content = new StringBuilder();
            String prodName = ProductUrlLoader.getInstance().getValue("displayname");
            Long taskID = (Long) scheduledReportDetails.get("taskID");
            String taskName = (String) scheduledReportDetails.get("taskName");
            String prodTaskNameHtml = "<p style=\"font-size: 12px;\"> " + prodName + "  " + I18N.getMsg("dc.rep.scheduleReport.schedule_report")
                    + "</p>"
                    + "<p style=\"font-size: 12px;\"><font size=\"3\"><b>" + taskName + "</b></font></p>";
            String signatureHtml = "<p style=\"font-size: 12px;\">" + I18N.getMsg("dc.rep.scheduleReport.regards") + ",<br/>  " + prodName + ".</p>";
            String mailContent = (String) scheduledReportDetails.get("content");
            content.append(prodTaskNameHtml);
            if (!mailContent.trim().isEmpty()) {

                String mailContentHtml = "<p style=\"font-size: 12px;\"><font color=\"#999\">" + mailContent + "</font></p>";
                content.append(mailContentHtml);
            }
            String criteriaDetailsHtml = ReportCriteriaUtil.getInstance().getReportCriteria(taskID);
            content.append(criteriaDetailsHtml);
            if (deliveryFormat == 3) {

                if (!scheduledReportDetails.containsKey("uniqueReportId")) {
                    updatePublishedReport(scheduledReportDetails);
                }
                String tableViewHtml = getReportTableHtml(scheduledReportDetails);
                content.append(tableViewHtml);
            }
            content.append(signatureHtml);
            finalMailContent = ApiFactoryProvider.getMailSettingAPI().appendFooterNote(content.toString(), new Properties());
            return finalMailContent;
        } catch (Exception e) {

            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting mail content", e);
            throw new ReportException("Exception in getting mail content", e);
        }

    }

    /**
     * If the delivery format is PDF/zip, set the file path of the report as attachment If the delivery format is Table view, set the file path to null so that attachment wont be added.
     *
     * @param scheduledReportDetails
     * @return File path of the report(zip/pdf) that should be attached
     * @throws ReportException
     */
    protected String[] getMailAttachment(HashMap scheduledReportDetails) throws ReportException {
        String reportPaths[] = null;
        String attachments[] = null;
        String sourceMethod = "getMailAttachment";
        try {
            Integer deliveryFormat = (Integer) scheduledReportDetails.get("deliveryFormat");
            @SuppressWarnings("unchecked")
            ArrayList<String> generatedReportsPath = (ArrayList<String>) scheduledReportDetails.get("generatedReportsPath");
            reportPaths = new String[generatedReportsPath.size()];
            generatedReportsPath.toArray(reportPaths);
            Long taskID = (Long) scheduledReportDetails.get("taskID");
            String taskName = (String) scheduledReportDetails.get("taskName");
            if (deliveryFormat == 1) {
                //make the array as the attachment
                attachments = reportPaths.clone();
            } else if (deliveryFormat == 2) {
                String tempZipOut = (String) scheduledReportDetails.get("tempZipOut");
                String zipOutPath = tempZipOut + File.separator + taskName + ".zip";
                if (!isWithinFolder(tempZipOut, zipOutPath)) {
                    throw new ReportException("Invalid zip file name for taskID : " + taskID);
                }
                OutputStream outStream = ApiFactoryProvider.getFileAccessAPI().writeFile(zipOutPath);
                ArrayList<String> actualReportsName = (ArrayList) scheduledReportDetails.get("actualReportsName");
                ReportUtils.zipFiles(generatedReportsPath, outStream, actualReportsName, ".pdf");
                // take the zip path and make it as the attachment
                attachments = new String[]{zipOutPath};
                reportPaths = attachments.clone();
                deleteFileList.add(zipOutPath);
            }
        } catch (Exception e) {

            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting mail attachment - arraylist to array conversion", e);
            throw new ReportException("Exception in getting mail attachments - arraylist to array conversion", e);
        } finally {
            if (reportPaths != null && reportPaths.length > 0) {
                double totalFileSize = ReportUtils.getTotalFileSize(reportPaths);
                String fileSize = ReportUtils.getFileSize(totalFileSize);
                scheduledReportDetails.put("fileSize", fileSize);
                double attachmentLimit = (Integer) scheduledReportDetails.get("attachmentLimit");
                //attachmentLimit is in MB; beyond it, fall back to table view
                if (totalFileSize > (attachmentLimit*1024*1024)) {

                    attachments = null;
                    scheduledReportDetails.put("deliveryFormat", 3);
                }
            }
        }

        return attachments;
    }

    /**
     * If the deliveryFormat is 3(tableView), then report link table displaying the title + link + size of the report is appended as mail content
     *
     * @param scheduledReportDetails
     * @return htmlview of the list of generated reports in a table format with download URL
     */
    protected String getReportTableHtml(HashMap scheduledReportDetails) throws ReportException {
        String reportTableView = null;
        String sourceMethod = "getReportTableHtml";
        String api = "/commonRedirect.do";
        StringBuilder queryParam = new StringBuilder();
        try {
            StringBuilder tableHtml = new StringBuilder("");
            tableHtml.append("<html><body type=\"text/html\"><table style=\"border: 1.0px solid rgb(204,204,204);\" width=\"500\" cellspacing=\"0\" cellpadding=\"5\" >"
                    + "<tbody>");
            tableHtml.append("<tr><th width=\"273\" style=\"text-align: left;background-color: rgb(102,102,102);color: rgb(255,255,255);\">Report Title</th><th width=\"201\" style=\"text-align: left;background-color: rgb(102,102,102);color: rgb(255,255,255);\">Download Link</th></tr>");
            ArrayList<String> actualReportsName = (ArrayList) scheduledReportDetails.get("actualReportsName");
            ListIterator<String> listIterator = actualReportsName.listIterator();
            Set<String> generationID = (Set<String>) scheduledReportDetails.get("uniqueReportId");
            String uniqueId[] = new String[generationID.size()];
            uniqueId = generationID.toArray(uniqueId);
            String totalFileSize = (String) scheduledReportDetails.get("fileSize");
            int oddRow = 1;
            int index = 0;
            while (listIterator.hasNext()) {
                String actualReportName = listIterator.next();
                String generatedReportID = uniqueId[index];
                queryParam.setLength(0);
                String url = ApiFactoryProvider.getUtilAccessAPI().getServerURL()  + api + this.appendQueryParam(queryParam, "reportID", generatedReportID).toString();
                /*Alternating row background in mail content*/
                String bgColor = (oddRow % 2 == 0) ? "rgb(249,249,249);" : "rgb(255,255,255);";
                tableHtml.append(" <tr style=\"background-color:" + bgColor + "\">");
                tableHtml.append("<td style=\"font-size: 12.0px;\">" + actualReportName + ".pdf</td>");
                tableHtml.append("<td style=\"font-size: 12.0px;\"><a href=\"" + url + "\">Download</a>&nbsp;<span style=\"color: rgb(153,153,153);\">(" + totalFileSize + ")</span> </td></tr>");
                oddRow++;
                index++;
            }
            tableHtml.append("</table></body></html>");
            reportTableView = tableHtml.toString();
            return reportTableView;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in getting table view for mailing", e);
            throw new ReportException("Exception in getting table view for mailing", e);
        }
    }

    private static boolean isWithinFolder(String baseFolder, String filePath) {
        Path base = Paths.get(baseFolder).toAbsolutePath().normalize();
        Path target = Paths.get(filePath).toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    public StringBuilder appendQueryParam(StringBuilder queryParam, String key, String value) {
        if (queryParam.indexOf("?") >= 0) {
            queryParam.append("&" + key + "=" + value);
        } else {
            queryParam.append("?" + key + "=" + value);
        }
        return queryParam;
    }

    /**
     * Update all the reports with path into published report table only if the deliveryFormat is Table view.
     *
     * @param scheduledReportDetails
     */
    public HashMap updatePublishedReport(HashMap scheduledReportDetails) throws Exception {
        Integer deliveryFormat = (Integer) scheduledReportDetails.get("deliveryFormat");
        String homeDir = ReportUtils.getAbsoluteHomeDir() + File.separator;
        ArrayList<String> generatedReportsPath = (ArrayList) scheduledReportDetails.get("generatedReportsPath");
        ArrayList<String> publishedPath = new ArrayList();
        Iterator<String> pathIterator = generatedReportsPath.iterator();
        while (pathIterator.hasNext()) {

            String generatedPath = pathIterator.next();
            String relativePath = generatedPath.replace(homeDir, "");
            publishedPath.add(relativePath);
        }
        HashMap reportDetails = null;
        if (deliveryFormat == 3) {
            reportDetails = PublishedReportHandler.addReportRelatedDetails(publishedPath, false);
            if (reportDetails == null) {
                throw new ReportException("Failed to add report details in PUBLISHEDREPORTS");
            } else {
                Set<String> uniqueIds = reportDetails.keySet();
                scheduledReportDetails.put("uniqueReportId", uniqueIds);
            }
        }

        return scheduledReportDetails;
    }

    /**
     * Sets the given customer id in CustomerInfoThreadLocal
     *
     * @param customerId
     * @throws ReportException
     */
    protected void setCustomerIdInThreadLocal(Long customerId) throws ReportException {
        String sourceMethod = "setCustomerIdInThreadLocal";
        try {
            CustomerInfoThreadLocal.setSummaryPage("false");
            CustomerInfoThreadLocal.setCustomerId(customerId.toString());
        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in Setting Customer Id in ThreadLocal", exp);
            throw new ReportException("Exception in setting Customer id in ThreadLocal", exp);
        }
    }

    /**
     * Resets CustomerInfoThreadLocal to original stated passed in the parameter
     *
     * @param customerId
     * @param summaryPage
     */
    protected void resetCustomerInfoThreadLocalToOriginalState(String customerId, String summaryPage) {

        CustomerInfoThreadLocal.setSummaryPage(summaryPage);
        CustomerInfoThreadLocal.setCustomerId(customerId);
    }
}
