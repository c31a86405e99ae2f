package com.me.uems.patch_mgmt.deployment.troubleshooting.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.ems.report.PersistenceUtil;
import com.me.ems.report.ReportException;
import com.me.ems.report.ReportGenerator;
import com.me.ems.report.pdf.PDFException;
import com.me.uems.patch_mgmt.deployment.troubleshooting.api.v1.model.DeploymentTSReportStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DeploymentTroubleshootingUtil {

    private static final Logger logger = Logger.getLogger("PatchManagementLogger");

    public ArrayList getTroubleShootHeaders(String datatype) {
        ArrayList headerData = new ArrayList();
        // Only these three data types get the two headers: category and system count. Any other
        // type returns an empty list. A null datatype throws NullPointerException.
        if (datatype.equalsIgnoreCase("categoryData") || datatype.equalsIgnoreCase("preDeploymentSummaryData") || datatype.equalsIgnoreCase("postDeploymentSummaryData")) {
            headerData.add(0, I18N.getMsg("dc.pmp.deployment.ts.export.ts_category", new Object[0]));
            headerData.add(1, I18N.getMsg("dc.pmp.deployment.ts.export.ts_sys_count", new Object[0]));
        }
        return headerData;
    }

    /**
     * View names are matched ignoring case. Each list gives the export columns in their output
     * order, so reordering entries changes the column order of the export.
     */
    public List<String> getTroubleShootExportViewColumns(String viewName) {
        if (viewName.equalsIgnoreCase("agentUpgradeFailureView")) {
            return Arrays.asList("dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.LAST_CONTACT_TIME", "dc.common.AGENT_VER", "dc.common.REMOTE_OFFICE", "dc.common.LAST_DS_CONTACT_TIME");
        } else if (viewName.equalsIgnoreCase("agentNotInContactView")) {
            return Arrays.asList("dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.LAST_CONTACT_TIME", "dc.common.LAST_DS_CONTACT_TIME", "dc.common.AGENT_INSTALL_DATE", "xml.som.DS_Computer_Name_comp");
        } else if (viewName.equalsIgnoreCase("dsProblemView")) {
            return Arrays.asList("xml.som.DS_Computer_Name_comp", "dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.LAST_CONTACT_TIME", "dc.common.REMOTE_OFFICE", "dc.common.LAST_DS_CONTACT_TIME");
        } else if (viewName.equalsIgnoreCase("notLiveInDeployWindowView")) {
            return Arrays.asList("dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.REMOTE_OFFICE", "dc.common.LAST_CONTACT_TIME");
        } else if (viewName.equalsIgnoreCase("cbsCorruptDetailView") || viewName.equalsIgnoreCase("dotNetCorruptDetailView") || viewName.equalsIgnoreCase("appCorruptDetailView") || viewName.equalsIgnoreCase("appAlreadyRunningDetailView")) {
            return Arrays.asList("dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.REMOTE_OFFICE", "dc.common.PATCH_ID", "dc.common.PATCH_DESCRIPTION", "Remarks_EN");
        } else if (viewName.equalsIgnoreCase("userSkippedDeploymentView")) {
            return Arrays.asList("dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.REMOTE_OFFICE", "dc.pmp.deployment.ts.user_skipped_at", "dc.common.REMARKS");
        } else if (viewName.equalsIgnoreCase("installFailureDetailView")) {
            return Arrays.asList("dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.REMOTE_OFFICE", "dc.common.PATCH_ID", "dc.common.PATCH_DESCRIPTION", "dc.common.PATCH_TYPE", "dc.patch.auditPatch.deployed_date", "Remarks_EN");
        } else if (viewName.equalsIgnoreCase("diskSpacePblmExportView")) {
            return Arrays.asList("dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.REMOTE_OFFICE", "dc.common.LAST_CONTACT_TIME", "dc.common.LAST_DS_CONTACT_TIME", "dc.pmp.deployment.ts.disk_space", "dc.common.PATCH_ID", "dc.common.PATCH_DESCRIPTION", "dc.common.REMARKS", "dc.patch.xml.Size_(in_KB)");
        } else if (viewName.equalsIgnoreCase("PatchDownloadFailedInAgentExportView")) {
            return Arrays.asList("dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.REMOTE_OFFICE", "dc.common.PATCH_ID", "dc.common.PATCH_DESCRIPTION", "dc.common.REMARKS", "dc.patch.xml.Size_(in_KB)");
        } else if (viewName.equalsIgnoreCase("RebootPendingMachineExportView")) {
            return Arrays.asList("dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.REMOTE_OFFICE", "dc.common.LAST_CONTACT_TIME", "dc.common.LAST_PATCHED_TIME", "dc.common.LAST_BOOTUP_TIME", "dc.common.PATCH_ID", "dc.common.PATCH_DESCRIPTION", "dc.common.REMARKS");
        } else if (viewName.equalsIgnoreCase("PatchDownloadFailedExportTSView")) {
            return Arrays.asList("dc.common.PATCH_ID", "dc.common.PATCH_DESCRIPTION", "dc.patch.xml.Size_(in_KB)", "dc.common.REMARKS", "dc.patch.xml.Download_Time", "dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.REMOTE_OFFICE");
        } else if (viewName.equalsIgnoreCase("FileDownloadFailedExportTSView")) {
            return Arrays.asList("dc.patch.xml.Dependent_File", "dc.patch.xml.Dep_File_Name", "dc.patch.xml.Size_(in_KB)", "dc.common.REMARKS", "dc.patch.xml.Download_Time", "dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.REMOTE_OFFICE");
        } else if (viewName.equalsIgnoreCase("patchReplicationExportPatchView")) {
            return Arrays.asList("dc.common.PATCH_ID", "dc.patch.xml.Size_(in_KB)", "dc.common.REMARKS", "dc.patch.xml.Last_Download_Attempt", "dc.common.COMP_NAME", "dc.common.REMOTE_OFFICE");
        } else if (viewName.equalsIgnoreCase("fileReplicationExportFileView")) {
            return Arrays.asList("dc.patch.xml.Dependent_File", "dc.patch.xml.Dep_File_Name", "dc.patch.xml.Size_(in_KB)", "dc.patch.xml.Last_Download_Attempt", "dc.common.REMARKS", "dc.common.COMP_NAME", "dc.common.REMOTE_OFFICE");
        } else if (viewName.equalsIgnoreCase("dsProblemCompExportView")) {
            return Arrays.asList("dc.common.COMP_NAME", "dc.common.DOMAIN", "dc.common.LAST_CONTACT_TIME", "dc.common.LAST_DS_CONTACT_TIME", "dc.common.AGENT_INSTALL_DATE", "xml.som.DS_Computer_Name_comp", "dc.common.REMOTE_OFFICE", "dc.common.REMARKS");
        }
        // Unknown view names get an empty, modifiable list. The lists returned above come from
        // Arrays.asList, so they are fixed-size, and add or remove on them throws
        // UnsupportedOperationException.
        return new ArrayList();
    }

    /**
     * Runs the whole PDF build for one generation record. It loads the template, PDF and renderer
     * definitions for reportID, filters the report JSON to the views that have data for
     * collectionID, and writes the file under the deployment report output path.
     */
    public static HashMap initiatePDFGeneration(Long generationId, Long collectionID, Long reportID, Long customerID, Long userID, Boolean isScheduled, HashMap pdfData, DeploymentTSReportStatus deploymentTSReportStatus) throws ReportException {
        HashMap pdfMeta = new HashMap();
        HashMap generatedReportsDetails = new HashMap();
        logger.log(Level.INFO, "Deployment TS Report=> PDF generation Started.....");

        try {
            DataObject reportTemplateDO = PersistenceUtil.getViewParamsDO(PersistenceUtil.getReportIDCriteria(reportID));
            String reportName = PersistenceUtil.getReportName(reportTemplateDO);
            DataObject reportToPdfDO = PersistenceUtil.getReportToPdfDO(PersistenceUtil.getReportToPdfIDCriteria(reportID));
            int pdfID = PersistenceUtil.getPdfID(reportToPdfDO);
            int pdfRendererID = PersistenceUtil.getPdfRendererID(reportToPdfDO);
            DataObject pdfDO = PersistenceUtil.getPdfDO(PersistenceUtil.getPdfIDCriteria(pdfID));
            DataObject pdfRendererDO = PersistenceUtil.getPDFRendererDO(PersistenceUtil.getPDFRendererIDCriteria(pdfRendererID));
            String reportJSONFilePath = PersistenceUtil.getJSONFilePath(reportToPdfDO);
            String pdfClassName = PersistenceUtil.getPdfClassName(pdfDO);
            String pdfRendererClassName = PersistenceUtil.getPdfRendererClassName(pdfRendererDO);
            HashMap reportJSON = FileAccessUtil.secureReadJSON(ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + reportJSONFilePath);
            // Keep only the templates and views relevant to this collection
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // The filtering has to happen before the status is updated below, because the section
            // count is computed during filtering.
            reportJSON = getInstance().filterDeploymentTSData(collectionID,reportJSON,loginId);
            //update the section value.
            deploymentTSReportStatus.setSectionValue((Integer)reportJSON.get("sectionCount"));
            long startTime = PatchUtil.getInstance().getTimeInMillieseconds();
            String reportOutPath = getInstance().getDeploymentTSReportOutPath(customerID, collectionID);
            // A null or empty pdfData is replaced with a fresh map so that reportName and
            // templateConfig can be added below.
            if (pdfData == null || pdfData.isEmpty()) {
                pdfData = new HashMap();
            }

            DataObject generatedReportsDO = PersistenceUtil.getGeneratedReportsDO(new Criteria(new Column("GeneratedReports", "GENERATION_ID"), generationId, 0));
            // Only the first generated file name is used. If the record has none, get(0) throws,
            // and the report is marked failed.
            String fileName = (String) PersistenceUtil.getGeneratedFileNames(generatedReportsDO).get(0);
            String outputFilePath = reportOutPath + File.separator + fileName;
            pdfMeta.put("reportID", reportID);
            pdfMeta.put("customerID", customerID);
            pdfMeta.put("userID", userID);
            pdfMeta.put("isScheduled", isScheduled);
            pdfMeta.put("pdfClass", pdfClassName);
            pdfMeta.put("pdfRendererClass", pdfRendererClassName);
            pdfMeta.put("reportOutPath", reportOutPath);
            pdfMeta.put("startTime", startTime);
            pdfMeta.put("outputFilePath", outputFilePath);
            pdfData.put("reportName", reportName);
            pdfData.put("templateConfig", reportJSON);
            pdfMeta.put("collectionID",collectionID);
            pdfMeta.put("reportStatus",deploymentTSReportStatus);
            pdfMeta.put("isTransactionNeeded",false);
            setTroubleShootViewGroupIDForPDF(pdfData);
            ReportGenerator.writePdfToFile(pdfData, pdfMeta);
            long endTime = System.currentTimeMillis();
            generatedReportsDetails.put("endTime",endTime);
        } catch (Exception ex) {
            generatedReportsDetails.put("endTime",System.currentTimeMillis());
            deploymentTSReportStatus.updateGeneratedReportStatusAsFailed(generatedReportsDetails);
            logger.log(Level.WARNING, "Exception in Initiating PDF generator", ex);
            throw new PDFException("Exception in generating report of reportID : " + reportID, ex);
        }

        logger.log(Level.INFO, "Deployment TS Report=> PDF generation Completed.....");
        // On success, the returned map holds only endTime.
        return generatedReportsDetails;
    }

    /**
     * Rebuilds the report JSON with only the templates that apply to this collection. It also
     * stores the resulting sectionCount, which initiatePDFGeneration relies on.
     */
    private HashMap filterDeploymentTSData(Long collectionID,HashMap reportJSON,Long loginId) {
        JSONArray templates = (JSONArray)  reportJSON.get("templates");
        JSONArray updatedTemplates = new JSONArray();
        Integer sectionCount = 0;
        if(templates!=null && templates.size()>0) {                                                                                                        //If report contains views and Summary section, then go for filter
            JSONObject reportInfoTemplate = (JSONObject)  templates.get(0);
            // The templates are read by position, so a non-empty list must hold at least five
            // entries in this order: report info, table of contents, collection and summary,
            // pre-deployment views, post-deployment views. Fewer than five throws
            // IndexOutOfBoundsException, because the guard above only rules out an empty list.
            JSONObject tableOfContentsTemplate = (JSONObject) templates.get(1);
            JSONObject troubleShootCollectionAndSummaryTemplate = (JSONObject) templates.get(2);                                                               //Summary and collection summary filter
            JSONObject updatedTroubleShootCollectionAndSummaryTemplate = getInstance().filterTroubleShootCollectionAndSummaryTemplate(troubleShootCollectionAndSummaryTemplate,collectionID, loginId);
            JSONObject preDeploymentTroubleShootViewTemplate = (JSONObject) templates.get(3);                                                                  //Filter for all troubleshoot views
            HashMap updatedViews = getInstance().filterDeploymentTroubleShootViewTemplate(preDeploymentTroubleShootViewTemplate,collectionID, loginId);
            Integer viewCount = (Integer) updatedViews.get("viewCount");
            JSONObject updatedPreDeploymentTroubleShootViewTemplate = (JSONObject) updatedViews.get("updatedDeploymentTroubleShootViewtemplate");
            JSONObject postDeploymentTroubleShootViewTemplate = (JSONObject) templates.get(4);
            updatedViews = getInstance().filterDeploymentTroubleShootViewTemplate(postDeploymentTroubleShootViewTemplate,collectionID, loginId);
            JSONObject updatedPostDeploymentTroubleShootViewTemplate = (JSONObject)updatedViews.get("updatedDeploymentTroubleShootViewtemplate");
            viewCount = viewCount + ((Integer) updatedViews.get("viewCount"));
            updatedTemplates.add(reportInfoTemplate);
            updatedTemplates.add(tableOfContentsTemplate);
            updatedTemplates.add(updatedTroubleShootCollectionAndSummaryTemplate);
            // A view template comes back null when none of its views matched. The whole pre- or
            // post-deployment section is then left out, not added empty.
            if(updatedPreDeploymentTroubleShootViewTemplate!=null)
                updatedTemplates.add(updatedPreDeploymentTroubleShootViewTemplate);
            if(updatedPostDeploymentTroubleShootViewTemplate!=null)
                updatedTemplates.add(updatedPostDeploymentTroubleShootViewTemplate);
            // Example: 3 pre-deployment views and 2 post-deployment views give viewCount 5 and
            // sectionCount 7. With no matching views, sectionCount is still 2.
            sectionCount = viewCount + 2;                                                                                                                       //Which includes viewcount + 2sections(Summary section and collection detail section).
        }
        // When templates is null or empty, this writes an empty array and sectionCount stays 0.
        // The PDF then has no sections at all, not even report info.
        reportJSON.put("templates",updatedTemplates);
        reportJSON.put("sectionCount",sectionCount);
        return reportJSON;
    }

    /**
     * Returns a map holding the filtered wrapper template, or null when nothing matched, under
     * updatedDeploymentTroubleShootViewtemplate, and the number of kept views under viewCount.
     */
    public HashMap filterDeploymentTroubleShootViewTemplate(JSONObject deploymentTroubleShootViewTemplate,Long collectionID,Long loginId) {
        JSONObject viewObjects = null;
        JSONObject updatedDeploymentTroubleShootViewTemplate = null;
        JSONObject updatedViewObjects;
        HashMap updatedViews = new HashMap<>();
        boolean fileViewRequried = false;
        Integer viewcount = 0;
        JSONArray deploymentTroubleShootViewTemplateArray = (JSONArray) deploymentTroubleShootViewTemplate.get("templates");
        JSONArray updateDeploymentTroubleShootViewTemplateArray = new JSONArray();
        boolean isDSDirectDownloadEnabled = PatchUtil.getInstance().isDSDirectDownloadEnabled();
        for (int i = 0; i < deploymentTroubleShootViewTemplateArray.size(); ++i) {
            updatedViewObjects = new JSONObject();
            viewObjects = (JSONObject) deploymentTroubleShootViewTemplateArray.get(i);
            // Every view entry needs a title. A missing title passes the contains check above, but
            // the equalsIgnoreCase calls below would then throw NullPointerException.
            String title = (String) viewObjects.get("title");
            // Views are kept by matching their title against the keys of the summary data for this
            // collection and login. This lookup runs once per view entry.
            Set viewList = getTroubleShootSummaryData(collectionID, loginId, null).keySet();
            if (viewList.contains(title)) {
                // The wrapper is rebuilt on every match, but it always points at the same growing
                // array. The last wrapper built therefore holds every view matched so far. It
                // stays null if nothing matches.
                updatedDeploymentTroubleShootViewTemplate = new JSONObject();
                updatedDeploymentTroubleShootViewTemplate.put("templateName",deploymentTroubleShootViewTemplate.get("templateName"));
                updatedDeploymentTroubleShootViewTemplate.put("title",deploymentTroubleShootViewTemplate.get("title"));
                updatedViewObjects.put("templateName", viewObjects.get("templateName"));
                updatedViewObjects.put("roles", viewObjects.get("roles"));
                updatedViewObjects.put("templates", viewObjects.get("templates"));
                updatedViewObjects.put("title", title);
                updateDeploymentTroubleShootViewTemplateArray.add(updatedViewObjects);
                updatedDeploymentTroubleShootViewTemplate.put("templates",updateDeploymentTroubleShootViewTemplateArray);
                viewcount++;
            }
            // Some views are kept even when their own title is not a key, because a related
            // summary key is present. For example, file replication failure follows patch
            // replication failure.
            if (title.equalsIgnoreCase("dc.pmp.deployment.ts.file_replication_failed") && viewList.contains("dc.pmp.deployment.ts.patch_replication_failed")) {
                updatedDeploymentTroubleShootViewTemplate = new JSONObject();
                updatedDeploymentTroubleShootViewTemplate.put("templateName",deploymentTroubleShootViewTemplate.get("templateName"));
                updatedDeploymentTroubleShootViewTemplate.put("title",deploymentTroubleShootViewTemplate.get("title"));
                updatedViewObjects.put("templateName", viewObjects.get("templateName"));
                updatedViewObjects.put("roles", viewObjects.get("roles"));
                updatedViewObjects.put("templates", viewObjects.get("templates"));
                updatedViewObjects.put("title", title);
                updateDeploymentTroubleShootViewTemplateArray.add(updatedViewObjects);
                updatedDeploymentTroubleShootViewTemplate.put("templates",updateDeploymentTroubleShootViewTemplateArray);
                viewcount++;
            }
            // The server-side download failure views are left out when DS direct download is
            // enabled, even if download failures exist.
            if ((title.equalsIgnoreCase("dc.pmp.deployment.ts.patch_down_fail_in_server") && (viewList.contains("dc.pmp.deployment.ts.patch_download_failed"))) && !isDSDirectDownloadEnabled) {
                updatedDeploymentTroubleShootViewTemplate = new JSONObject();
                updatedDeploymentTroubleShootViewTemplate.put("templateName",deploymentTroubleShootViewTemplate.get("templateName"));
                updatedDeploymentTroubleShootViewTemplate.put("title",deploymentTroubleShootViewTemplate.get("title"));
                updatedViewObjects.put("templateName", viewObjects.get("templateName"));
                updatedViewObjects.put("roles", viewObjects.get("roles"));
                updatedViewObjects.put("templates", viewObjects.get("templates"));
                updatedViewObjects.put("title", title);
                updateDeploymentTroubleShootViewTemplateArray.add(updatedViewObjects);
                updatedDeploymentTroubleShootViewTemplate.put("templates",updateDeploymentTroubleShootViewTemplateArray);
                fileViewRequried = true;
                viewcount++;
            }
            // This depends on array order. The file download view is kept only when the
            // patch_down_fail_in_server view came earlier in the same array and set
            // fileViewRequried. If the file view is listed first, it is dropped.
            if (title.equalsIgnoreCase("dc.pmp.deployment.ts.file_download_failure") && fileViewRequried && !isDSDirectDownloadEnabled) {
                updatedDeploymentTroubleShootViewTemplate = new JSONObject();
                updatedDeploymentTroubleShootViewTemplate.put("templateName",deploymentTroubleShootViewTemplate.get("templateName"));
                updatedDeploymentTroubleShootViewTemplate.put("title",deploymentTroubleShootViewTemplate.get("title"));
                updatedViewObjects.put("templateName", viewObjects.get("templateName"));
                updatedViewObjects.put("roles", viewObjects.get("roles"));
                updatedViewObjects.put("templates", viewObjects.get("templates"));
                updatedViewObjects.put("title", title);
                updateDeploymentTroubleShootViewTemplateArray.add(updatedViewObjects);
                updatedDeploymentTroubleShootViewTemplate.put("templates",updateDeploymentTroubleShootViewTemplateArray);
                viewcount++;
            }
            if (title.equalsIgnoreCase("dc.pmp.deployment.ts.patch_down_fail_in_agent") && viewList.contains("dc.pmp.deployment.ts.patch_dl_failed_in_agent")) {
                updatedDeploymentTroubleShootViewTemplate = new JSONObject();
                updatedDeploymentTroubleShootViewTemplate.put("templateName",deploymentTroubleShootViewTemplate.get("templateName"));
                updatedDeploymentTroubleShootViewTemplate.put("title",deploymentTroubleShootViewTemplate.get("title"));
                updatedViewObjects.put("templateName", viewObjects.get("templateName"));
                updatedViewObjects.put("roles", viewObjects.get("roles"));
                updatedViewObjects.put("templates", viewObjects.get("templates"));
                updatedViewObjects.put("title", title);
                updateDeploymentTroubleShootViewTemplateArray.add(updatedViewObjects);
                updatedDeploymentTroubleShootViewTemplate.put("templates",updateDeploymentTroubleShootViewTemplateArray);
                viewcount++;
            }
        }
        updatedViews.put("updatedDeploymentTroubleShootViewtemplate",updatedDeploymentTroubleShootViewTemplate);
        updatedViews.put("viewCount",viewcount);
        return updatedViews;
    }
}
