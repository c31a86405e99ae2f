package com.me.uems.patch_mgmt.deployment.troubleshooting.util;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.me.dc.configuration.api.v1.service.ConfigService;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import com.me.uems.patch_mgmt.deployment.troubleshooting.viewconfig.DeploymentTSViewConfiguration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Set;

public class DeploymentTroubleshootingUtil {

    /**
     * filterParam is a list of "key-value" pairs joined by ":", for example
     * "collectonId-12:patchId-34". Each recognized key adds a label row to the PDF, in the order
     * the pairs appear, and unrecognized keys are skipped. For the four recognized keys, the part
     * after the first "-" must be present and must parse as a long, otherwise the call throws.
     */
    public void formDeploymentTSExport(int reportID, Document doc, String nameOfResource, String filterParam, Font black_text_medium) throws Exception {
        // A non-empty redact value replaces the distribution server name and the computer name in
        // the export. An empty one lets the real names through.
        String rededactValue = new PatchConfigUtil().getRedactValue();

        if (filterParam != null && !filterParam.equals("")) {
            String[] filterParmsArray = filterParam.split(":");
            for (String filterParams : filterParmsArray) {
                String[] param = filterParams.split("-");
                if (param[0].equals("collectonId")) {
                    boolean isAPD = new ConfigurationUtil().isAPDCollection(Long.parseLong(param[1]));
                    PdfPTable table_domainName = new PdfPTable(1);
                    table_domainName.setWidthPercentage(100);
                    Phrase ph_domainName = new Phrase();
                    String label = "";
                    // APD collections are labelled as tasks, and other collections as
                    // configurations.
                    label = isAPD ? I18N.getMsg("dc.common.TASK_NAME", new Object[0]) : I18N.getMsg("dc.conf.mod_list.conf_name", new Object[0]);
                    ph_domainName.add(new Chunk(label + " : ", black_text_medium));
                    ph_domainName.add(new Chunk(ConfigUtil.getCollectionName(Long.valueOf(Long.parseLong(param[1]))) + "\n\n", black_text_medium));
                    PdfPCell domainNameCell = new PdfPCell(ph_domainName);
                    domainNameCell.setBorder(0);
                    table_domainName.addCell(domainNameCell);
                    table_domainName.setHorizontalAlignment(0);
                    doc.add(table_domainName);
                } else if (param[0].equals("patchId")) {
                    PdfPTable table_domainName = new PdfPTable(1);
                    table_domainName.setWidthPercentage(100);
                    Phrase ph_domainName = new Phrase();
                    String label = "";
                    label = I18N.getMsg("dc.common.PATCH_ID", new Object[0]);
                    ph_domainName.add(new Chunk(label + " : ", black_text_medium));
                    ph_domainName.add(new Chunk(param[1] + "\n\n", black_text_medium));
                    PdfPCell domainNameCell = new PdfPCell(ph_domainName);
                    domainNameCell.setBorder(0);
                    table_domainName.addCell(domainNameCell);
                    table_domainName.setHorizontalAlignment(0);
                    doc.add(table_domainName);
                    PdfPTable table_domainName_PatchName = new PdfPTable(1);
                    table_domainName_PatchName.setWidthPercentage(100);
                    Phrase ph_domainName_patchName = new Phrase();
                    label = I18N.getMsg("dc.common.PATCH_DESCRIPTION", new Object[0]);
                    ph_domainName_patchName.add(new Chunk(label + " : ", black_text_medium));
                    ph_domainName_patchName.add(new Chunk(EPMPatchUtil.getInstance().getPatchDescription(Long.valueOf(param[1])) + "\n\n", black_text_medium));
                    PdfPCell domainNameCell1 = new PdfPCell(ph_domainName_patchName);
                    domainNameCell1.setBorder(0);
                    table_domainName_PatchName.addCell(domainNameCell1);
                    table_domainName_PatchName.setHorizontalAlignment(0);
                    doc.add(table_domainName_PatchName);
                } else if (param[0].equals("fileId")) {
                    PdfPTable table_domainName = new PdfPTable(1);
                    table_domainName.setWidthPercentage(100);
                    Phrase ph_domainName = new Phrase();
                    String label = "";
                    label = I18N.getMsg("dc.patch.xml.Dependent_File", new Object[0]);
                    ph_domainName.add(new Chunk(label + " : ", black_text_medium));
                    ph_domainName.add(new Chunk(param[1] + "\n\n", black_text_medium));
                    PdfPCell domainNameCell = new PdfPCell(ph_domainName);
                    domainNameCell.setBorder(0);
                    table_domainName.addCell(domainNameCell);
                    table_domainName.setHorizontalAlignment(0);
                    doc.add(table_domainName);
                    PdfPTable table_domainName_file_name = new PdfPTable(1);
                    table_domainName_file_name.setWidthPercentage(100);
                    Phrase ph_domainName_file_name = new Phrase();
                    label = I18N.getMsg("dc.patch.xml.Dep_File_Name", new Object[0]);
                    ph_domainName_file_name.add(new Chunk(label + " : ", black_text_medium));
                    ph_domainName_file_name.add(new Chunk(DeploymentTroubleshootingUtil.getInstance().getFileName(Long.valueOf(param[1])) + "\n\n", black_text_medium));
                    PdfPCell domainNameCell1 = new PdfPCell(ph_domainName_file_name);
                    domainNameCell1.setBorder(0);
                    table_domainName_file_name.addCell(domainNameCell1);
                    table_domainName_file_name.setHorizontalAlignment(0);
                    doc.add(table_domainName_file_name);
                } else if (param[0].equals("branchOfficeId")) {
                    PdfPTable table_domainName = new PdfPTable(1);
                    table_domainName.setWidthPercentage(100);
                    Phrase ph_domainName = new Phrase();
                    String label = "";
                    label = I18N.getMsg("dc.pmp.getting_started.distribution_server", new Object[0]) + " " + I18N.getMsg("dc.common.COMP_NAME", new Object[0]);
                    ph_domainName.add(new Chunk(label + " : ", black_text_medium));
                    ph_domainName.add(new Chunk((rededactValue.isEmpty() ? DeploymentTroubleshootingUtil.getInstance().getDSNamefromBranchOfficeId(Long.valueOf(param[1])) : rededactValue) + "\n\n", black_text_medium));
                    PdfPCell domainNameCell = new PdfPCell(ph_domainName);
                    domainNameCell.setBorder(0);
                    table_domainName.addCell(domainNameCell);
                    table_domainName.setHorizontalAlignment(0);
                    doc.add(table_domainName);
                }
            }
        }

        // The computer name row is added only for report IDs listed by getViewIdForExport, and
        // only when a resource name was given.
        if (getViewIdForExport().contains(reportID)) {
            if (nameOfResource != null && !nameOfResource.equals("")) {
                PdfPTable table_domainName = new PdfPTable(1);
                table_domainName.setWidthPercentage(100);
                Phrase ph_domainName = new Phrase();
                ph_domainName.add(new Chunk(I18N.getMsg("dc.common.COMP_NAME", new Object[0]) + " : ", black_text_medium));
                ph_domainName.add(new Chunk((rededactValue.isEmpty() ? nameOfResource : rededactValue) + "\n\n", black_text_medium));
                PdfPCell domainNameCell = new PdfPCell(ph_domainName);
                domainNameCell.setBorder(0);
                table_domainName.addCell(domainNameCell);
                table_domainName.setHorizontalAlignment(0);
                doc.add(table_domainName);
            }
        }
    }

    /**
     * Merges the base and status details of the collection into one table and returns them as a
     * HashMap copy. A Hashtable holds no null keys or values, so neither does the result.
     */
    public HashMap fetchCollectionDetailsForTS(Long collectionId) throws Exception {
        DataObject collectionDO = CollectionUtil.getCollection(collectionId);
        ConfigService configService = new ConfigService();
        Hashtable collectionDetails = new Hashtable();
        collectionDetails = configService.getBaseCollectionDetails(collectionDetails, collectionId, collectionDetails, collectionDO);
        collectionDetails = configService.getStatusDetails(collectionDetails, collectionId, collectionDetails, collectionDO);
        HashMap collectionMap = new HashMap();
        for (Object key : collectionDetails.keySet()) {
            collectionMap.put(key, collectionDetails.get(key));
        }
        return collectionMap;
    }

    public HashMap getTroubleShootCollectionDetails(Long collectionId) throws Exception {
        HashMap windowData = getInstance().getGraphData(collectionId, 1L);
        String deploymentSchedule = null;
        // A full-window marker gives the full-cycle text, and any other marker leaves the schedule
        // null. Without a marker, the schedule shows the last and next window times. The marker is
        // compared case-insensitively against the localized full-window message, so a match
        // depends on both using the same localized text.
        if (windowData.get("lastWindowi18Key") != null) {
            String lastWindowI18Key = (String) windowData.get("lastWindowi18Key");
            if (lastWindowI18Key.equalsIgnoreCase(I18N.getMsg("dc.patch.ts.isFullwindow", new Object[0]))) {
                deploymentSchedule = I18N.getMsg("dc.pmp.deployment.ts.export.full_cycle", new Object[0]);
            }
        } else {
            deploymentSchedule = windowData.get("lastWindowTime") + "\n\n(" + I18N.getMsg("dc.patch.troubleshoot.next_window", new Object[0]) + ":" + windowData.get("nextWindowTime") + ")";
        }
        new DeploymentTemplateHandler();
        HashMap taskDetails = fetchCollectionDetailsForTS(collectionId);
        taskDetails.put("collectionId", collectionId);
        taskDetails.put("collectionName", taskDetails.get("label"));
        taskDetails.put("collectionStatus", taskDetails.get("status"));
        taskDetails.put("platform", taskDetails.get("platform"));
        taskDetails.put("deploymentType", CollectionUtil.getDeploymentTypeForCollectionId(collectionId));
        Long templateId = CollectionUtil.getTemplateIdForCollectionId(collectionId);
        taskDetails.put("deploymentPolicyName", DeploymentTemplateHandler.getTemplateName(templateId));
        taskDetails.put("deploymentSchedule", deploymentSchedule);
        taskDetails.put("category", ConfigUtil.getConfigurationParams(CollectionUtil.getConfigIdForCollectionId(collectionId)).get("LABEL"));
        taskDetails.put("lastSyncTime", Utils.getEventTime(getInstance().tsPreDataLastCalculatedTime(collectionId.longValue())));
        taskDetails.put("isAPD", new ConfigurationUtil().isAPDCollection(collectionId));
        return setTroubleShootCollectionDetails(taskDetails);
    }

    /**
     * The keys of the returned map are localized labels, so the map serves display only. isAPD
     * must be set in taskDetails, because a missing value fails on unboxing.
     */
    public static HashMap setTroubleShootCollectionDetails(HashMap taskDetails) {
        HashMap tableCols = new HashMap();
        Boolean isAPD = (Boolean) taskDetails.get("isAPD");
        tableCols.put(isAPD.booleanValue() ? I18N.getMsg("dc.common.TASK_NAME", new Object[0]) : I18N.getMsg("vmp.networkdevice.deploymentName", new Object[0]), taskDetails.get("collectionName"));
        tableCols.put(I18N.getMsg("dc.inv.cat.CATEGORY", new Object[0]), taskDetails.get("category"));
        tableCols.put(I18N.getMsg("dc.sd.sw.platform", new Object[0]), taskDetails.get("platform"));
        tableCols.put(I18N.getMsg("dc.patch.troubleshoot.last_sync_time", new Object[0]), taskDetails.get("lastSyncTime"));
        tableCols.put(I18N.getMsg("dc.common.DEPLOYMENT_SCHEDULE", new Object[0]), taskDetails.get("deploymentSchedule"));
        tableCols.put(I18N.getMsg("dc.common.deploy_templ.policy_applied", new Object[0]), taskDetails.get("deploymentPolicyName"));
        return tableCols;
    }

    public static void setTroubleShootViewGroupIDForPDF(HashMap pdfData) {
        pdfData.put("troubleShootRequestParams", getTroubleShootViewGroupIDForPDF());
    }

    /**
     * Maps each troubleshooting view name to its error group ID. Views that show the same problem
     * share an ID; for example, the patch and file download failure views both use 4. A new map is
     * built on every call, so callers may change it.
     */
    public static HashMap getTroubleShootViewGroupIDForPDF() {
        HashMap troubleShootViewToErrorCode = new HashMap();
        troubleShootViewToErrorCode.put("agentUpgradeFailureView", Integer.valueOf(1));
        troubleShootViewToErrorCode.put("dsProblemCompExportView", Integer.valueOf(2));
        troubleShootViewToErrorCode.put("agentNotInContactView", Integer.valueOf(3));
        troubleShootViewToErrorCode.put("PatchDownloadFailedExportTSView", Integer.valueOf(4));
        troubleShootViewToErrorCode.put("FileDownloadFailedExportTSView", Integer.valueOf(4));
        troubleShootViewToErrorCode.put("patchReplicationExportPatchView", Integer.valueOf(5));
        troubleShootViewToErrorCode.put("fileReplicationExportFileView", Integer.valueOf(5));
        troubleShootViewToErrorCode.put("diskSpacePblmExportView", Integer.valueOf(6));
        troubleShootViewToErrorCode.put("PatchDownloadFailedInAgentExportView", Integer.valueOf(7));
        troubleShootViewToErrorCode.put("RebootPendingMachineExportView", Integer.valueOf(8));
        troubleShootViewToErrorCode.put("notLiveInDeployWindowView", Integer.valueOf(9));
        troubleShootViewToErrorCode.put("cbsCorruptionView", Integer.valueOf(10));
        troubleShootViewToErrorCode.put("cbsCorruptDetailView", Integer.valueOf(10));
        troubleShootViewToErrorCode.put("dotNetCorruptView", Integer.valueOf(11));
        troubleShootViewToErrorCode.put("dotNetCorruptDetailView", Integer.valueOf(11));
        troubleShootViewToErrorCode.put("appCorruptView", Integer.valueOf(12));
        troubleShootViewToErrorCode.put("appCorruptDetailView", Integer.valueOf(12));
        troubleShootViewToErrorCode.put("appAlreadyRunningView", Integer.valueOf(13));
        troubleShootViewToErrorCode.put("appAlreadyRunningDetailView", Integer.valueOf(13));
        troubleShootViewToErrorCode.put("userSkippedDeploymentView", Integer.valueOf(14));
        troubleShootViewToErrorCode.put("installFailureReasonView", Integer.valueOf(14));
        troubleShootViewToErrorCode.put("installFailureDetailView", Integer.valueOf(15));
        troubleShootViewToErrorCode.put("installFailuresView", Integer.valueOf(15));
        return troubleShootViewToErrorCode;
    }

    public static String getTroubleShootChartData(Long collectionID, Long loginID) {
        int preDeploymentCount = getInstance().getCountForPreDeployment(collectionID, loginID);
        int postDeploymentCount = getInstance().getCountForPostDeployment(collectionID, loginID);

        // Template for the pie chart JSON. The only placeholder is the inner "{categoryData}"
        // inside "{{categoryData}". The brace before it opens the series object, so the inserted
        // text must end with a comma, because "yaxiscolumnorder" follows it inside the same
        // object.
        String chartData = "{\"canvas\":{\"theme\":\"dmDefaulttheme\"},\"metadata\":{\"columns\":[{\"datatype\":\"ordinal\",\"dataindex\":0,\"columnname\":\"\"},{\"datatype\":\"numeric\",\"dataindex\":1,\"numeric\":{\"subfunction\":\"integer\",\"format\":{\"decimalPlaces\":0,\"prefix\":\"\",\"signEnabled\":false,\"thousandSeperator\":\",\"}},\"columnname\":\"\"}],\"axes\":{\"x\":[0],\"tooltip\":[0,1],\"y\":[[1]]}},\"legend\":{\"enabled\": true,\"fontSize\": 12,\"textPadding\": 5,\"colors\": [\"#FB6764\",\"#E27E0E\"],},\"chart\":{\"plot\":{\"plotoptions\":{\"bar\":{\"maxBandWidth\":\"35\"},\"pie\":{\"maxRadius\": \"100\",\"datalabels\":{\"showAs\":\"x\",\"show\":true,\"fontSize\":\"16\",\"type\":\"doubleside\",\"innerLabel\":{\"showAs\":\"y\",\"show\":true,\"fontSize\":\"16\"}},\"innerRadius\":\"60%\"}}}},\"seriesdata\":{\"chartdata\":[{{categoryData}\"yaxiscolumnorder\": [0,0 ],\"type\": \"pie\",}]}}";

        String categoryData = "";

        if (preDeploymentCount != 0) {
            categoryData = "\"data\": [[[\"{PreDeployment}\",{PreDeploymentCount}],],],";
            categoryData = categoryData.replace("{PreDeployment}", I18N.getMsg("dc.patch.troubleshoot.pre_deployment", new Object[0]));
            categoryData = categoryData.replace("{PreDeploymentCount}", String.valueOf(preDeploymentCount));
        }
        if (postDeploymentCount != 0) {
            categoryData = "\"data\": [[[\"{PostDeployment}\",{PostDeploymentCount}],],],";
            categoryData = categoryData.replace("{PostDeployment}", I18N.getMsg("dc.patch.troubleshoot.post_deployment", new Object[0]));
            categoryData = categoryData.replace("{PostDeploymentCount}", String.valueOf(postDeploymentCount));
        }
        // This block runs last, so when both counts are non-zero it overwrites the single-slice
        // text set above with a two-slice series. When both counts are zero, categoryData stays
        // empty and the series carries no "data" entry. For example, pre 3 and post 0 gives
        // "data": [[["<pre label>",3],],], with the localized label in place.
        if (preDeploymentCount != 0 && postDeploymentCount != 0) {
            categoryData = "\"data\": [[[\"{PreDeployment}\",{PreDeploymentCount}],[\"{PostDeployment}\",{PostDeploymentCount}],],],";
            categoryData = categoryData.replace("{PreDeployment}", I18N.getMsg("dc.patch.troubleshoot.pre_deployment", new Object[0]));
            categoryData = categoryData.replace("{PreDeploymentCount}", String.valueOf(preDeploymentCount));
            categoryData = categoryData.replace("{PostDeployment}", I18N.getMsg("dc.patch.troubleshoot.post_deployment", new Object[0]));
            categoryData = categoryData.replace("{PostDeploymentCount}", String.valueOf(postDeploymentCount));
        }

        chartData = chartData.replace("{categoryData}", categoryData);

        return chartData;
    }

    /**
     * Returns each error group key with its machine count as a string. When prePostType is set,
     * only that type's groups are used, and the type must be present in the outer map. When it is
     * null, all types are merged, and a group found under more than one type keeps the count from
     * the last type in iteration order.
     */
    public HashMap getTroubleShootSummaryData(Long collectionId, Long loginId, Integer prePostType) {
        HashMap troubleShootSummaryData = new HashMap();
        LinkedHashMap prePostErrorGroupIdsWithMachineCount = getInstance().getPrePostErrorGroupIdsWithMachineCount(collectionId, loginId);
        HashMap errorGroupIdsWithKeys = DeploymentTSViewConfiguration.getInstance().getErrorGroupIdsWithKeys();

        if (prePostType != null) {
            LinkedHashMap prePostErrorGroupIdWithMachineCount = (LinkedHashMap) prePostErrorGroupIdsWithMachineCount.get(prePostType);
            for (Object prePostErrorGroupIdWithMachineCountKey : prePostErrorGroupIdWithMachineCount.keySet()) {
                troubleShootSummaryData.put((String)errorGroupIdsWithKeys.get((Integer)prePostErrorGroupIdWithMachineCountKey), String.valueOf(prePostErrorGroupIdWithMachineCount.get(prePostErrorGroupIdWithMachineCountKey)));
            }
        }
        else {
            for (Object prePostErrorGroupIdsWithMachineCountKey : prePostErrorGroupIdsWithMachineCount.keySet()) {
                LinkedHashMap prePostErrorGroupIdWithMachineCount = (LinkedHashMap) prePostErrorGroupIdsWithMachineCount.get(prePostErrorGroupIdsWithMachineCountKey);
                for (Object prePostErrorGroupIdWithMachineCountKey : prePostErrorGroupIdWithMachineCount.keySet()) {
                    troubleShootSummaryData.put((String)errorGroupIdsWithKeys.get((Integer)prePostErrorGroupIdWithMachineCountKey), String.valueOf(prePostErrorGroupIdWithMachineCount.get(prePostErrorGroupIdWithMachineCountKey)));
                }
            }
        }
        return troubleShootSummaryData;
    }

    /**
     * Builds a position-to-message-key map that fixes the column order in the export. dataType is
     * matched case-insensitively, and an unrecognized value returns an empty map.
     */
    public HashMap getTroubleShootExportColumnOrder(String dataType, HashMap renderData, HashMap categoryData) {
        HashMap orderData = new HashMap();
        if(dataType.equalsIgnoreCase("collectionData")) {
            // setTroubleShootCollectionDetails keys the name row by one of two localized labels.
            // Checking for the deployment name label tells which one was used, so both places must
            // choose their labels the same way. The values stored here are message keys, not
            // localized text.
            if (renderData.containsKey(I18N.getMsg("vmp.networkdevice.deploymentName", new Object[0]))) {
                orderData.put(1, "vmp.networkdevice.deploymentName");
            } else {
                orderData.put(1, "dc.common.TASK_NAME");
            }
            orderData.put(2, "dc.inv.cat.CATEGORY");
            orderData.put(3, "dc.sd.sw.platform");
            orderData.put(4, "dc.patch.troubleshoot.last_sync_time");
            orderData.put(5, "dc.common.DEPLOYMENT_SCHEDULE");
            orderData.put(6, "dc.common.deploy_templ.policy_applied");
            return orderData;
        }
        else if(dataType.equalsIgnoreCase("preDeploymentSummaryData") || dataType.equalsIgnoreCase("postDeploymentSummaryData")) {
            HashMap<Integer, String> errorGroupIdswithKeys = DeploymentTSViewConfiguration.getInstance().getErrorGroupIdsWithKeys();
            for (Integer key : errorGroupIdswithKeys.keySet()) {
                // renderData is keyed by the error group key strings, as built by
                // getTroubleShootSummaryData. Groups absent from it get no column.
                if (renderData.get(errorGroupIdswithKeys.get(key)) != null) {
                    // Pre-deployment columns use the group id itself as their position. Only ids
                    // below DISK_SPACE_PROBLEM_ID count as pre-deployment.
                    if (dataType.equalsIgnoreCase("preDeploymentSummaryData") && key < DeploymentTSConstants.DISK_SPACE_PROBLEM_ID) {
                        orderData.put(key, errorGroupIdswithKeys.get(key));
                    }
                    // Post-deployment groups are renumbered for column positions. A group id N at
                    // or above DISK_SPACE_PROBLEM_ID goes to column N - 5.
                    // OTHER_INSTALLATION_FAILURE_ID is always placed at column 10, whatever its
                    // id.
                    if (dataType.equalsIgnoreCase("postDeploymentSummaryData") && (key >= DeploymentTSConstants.DISK_SPACE_PROBLEM_ID || key == DeploymentTSConstants.OTHER_INSTALLATION_FAILURE_ID)) {
                        if (key == DeploymentTSConstants.OTHER_INSTALLATION_FAILURE_ID) {
                            orderData.put(10, errorGroupIdswithKeys.get(key));
                        } else {
                            orderData.put(key - 5, errorGroupIdswithKeys.get(key));
                        }
                    }
                }
            }
            return orderData;
        }
        else if(dataType.equalsIgnoreCase("categoryData")) {
            // Reads categoryData rather than renderData. Its keys are the localized labels from
            // getTroubleShootCategoryData, which leaves out zero counts, so a missing category
            // gets no column.
            Set categoryDataKeys = categoryData.keySet();
            if (categoryDataKeys.contains(I18N.getMsg("dc.patch.troubleshoot.pre_deployment", new Object[0]))) {
                orderData.put(1, "dc.patch.troubleshoot.pre_deployment");
            }
            if (categoryDataKeys.contains(I18N.getMsg("dc.patch.troubleshoot.post_deployment", new Object[0]))) {
                orderData.put(2, "dc.patch.troubleshoot.post_deployment");
            }
        }
        return orderData;
    }

    /**
     * Zero counts are left out so that only categories with affected machines appear. The keys are
     * localized labels, which the categoryData branch of getTroubleShootExportColumnOrder looks
     * up.
     */
    public HashMap getTroubleShootCategoryData(Long collectionID, Long loginId) {
        HashMap categorData = new HashMap();
        String preDeploymentCount = String.valueOf(getInstance().getCountForPreDeployment(collectionID.longValue(), loginId.longValue()));
        String postDeploymentCount = String.valueOf(getInstance().getCountForPostDeployment(collectionID, loginId.longValue()));
        if (!preDeploymentCount.equalsIgnoreCase("0")) {
            categorData.put(I18N.getMsg("dc.patch.troubleshoot.pre_deployment", new Object[0]), preDeploymentCount);
        }
        if (!postDeploymentCount.equalsIgnoreCase("0")) {
            categorData.put(I18N.getMsg("dc.patch.troubleshoot.post_deployment", new Object[0]), postDeploymentCount);
        }
        return categorData;
    }
}
