/*
 * Reworks the cells of the test group patch views after the superclass has rendered them, writing
 * new VALUE, PAYLOAD and CSS entries into the cell's rendered attributes. Most columns are picked
 * by comparing the cell's display name with a localized message, and some also by the view's
 * unique ID or the property name. Count columns become javascript links built from the collId and
 * cgID request attributes and the row's patch or resource ID. Status columns become an image plus
 * a label, size and supersede columns are formatted, and system remarks gain a deployment log
 * payload and a colour class. Any non-null isExport parameter switches to plain text, and
 * checkIfColumnRendererable hides certain columns.
 */
package com.me.uems.patch_mgmt.deployment.test_group.webclient;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.adventnet.sym.webclient.reports.action.ReportColumnTransformer;
import com.me.devicemanagement.framework.server.util.I18NUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class TestGroupViewTransformer extends NewViewRolecheckerTransformer {
    private static final Logger logger = Logger.getLogger(TestGroupViewTransformer.class.getName());
            
    @Override
    public void renderHeader(TransformerContext tableContext) {
        logger.log(Level.FINE, "Entered into TestGroupViewTransformer.renderHeader()");
        // The header output comes entirely from this superclass call, and nothing after it changes
        // the rendered attributes.
        super.renderHeader(tableContext);
        ViewContext viewCtx = tableContext.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
        String isExportStr = request.getParameter("isExport");
        HashMap renderingAttributes = tableContext.getRenderedAttributes();
        String displyColumn = tableContext.getDisplayName();
        logger.log(Level.FINE, "Finished Executing TestGroupViewTransformer.renderHeader()");
    }
    
    @Override
    public void renderCell(TransformerContext tableContext) {
        logger.log(Level.FINE, "Entered into TestGroupViewTransformer.renderCell()");
        try{
            ViewContext viewCtx = tableContext.getViewContext();
            String viewName = viewCtx.getUniqueId();
            // Super renders first, so each VALUE put below replaces what it produced. A cell that
            // matches no branch keeps the superclass output.
            super.renderCell(tableContext);
            HttpServletRequest request = viewCtx.getRequest();
            String columnName = tableContext.getPropertyName();
            Object columnValue = tableContext.getPropertyValue();
            String columnalais = (String) tableContext.getPropertyName();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String displayName = tableContext.getDisplayName();
            String isExport = request.getParameter("isExport");
            String currentTab = request.getParameter("tabSelection");
            String selectedTab = request.getParameter("selectedTab");
            // Both IDs stay null when the row has no such property. They are then concatenated
            // into the links as the text null.
            String patchID = null;
            String resourceID = null;
            if(tableContext.getAssociatedPropertyValue("p.PATCHID") != null){
                patchID = tableContext.getAssociatedPropertyValue("p.PATCHID").toString();
            }
            if(tableContext.getAssociatedPropertyValue("r.RESOURCE_ID") != null){
                resourceID = tableContext.getAssociatedPropertyValue("r.RESOURCE_ID").toString();
            }
            // collId and cgID are read from request attributes, not parameters, so they must have
            // been set on the request before rendering.
            Long collID = (Long) request.getAttribute("collId");
            request.setAttribute("collId", collID);
            request.setAttribute("cgID", request.getAttribute("cgID"));
            // fromApproved is passed as the last link argument and is true only for
            // testGroupApprovedPatchView, matched ignoring case.
            String fromApproved = "false";
            if(viewName.equalsIgnoreCase("testGroupApprovedPatchView")){
                fromApproved = "true";
            }
            // A null count is shown as 0 with no link, and a non-numeric value throws
            // NumberFormatException into the catch below. For example, value 5 with collId 12,
            // patch 34, cgID 7 on a view other than the approved one becomes a link to
            // javascript:loadMissingSystems(12,34,7,false).
            if (I18N.getMsg("dc.common.MISSING_SYSTEMS",new Object[0]).equals(displayName)) {
                String value = "0";
                if (columnValue != null) {
                    value = columnValue.toString();
                }
                if(Integer.parseInt(value) != 0 && isExport == null){
                    String cgID = (String) request.getAttribute("cgID");
                    String function = "javascript:loadMissingSystems(" + collID + "," + patchID
                            + "," + cgID + "," + fromApproved + ")";

                    value = "<a href=\"" + function + "\">" + value
                            + "</a>";
                }
                columnProperties.put("VALUE", value);
            } else if (I18N.getMsg("dc.common.INSTALLED_SYSTEMS",new Object[0]).equals(displayName)) {
                String value = "0";
                if (columnValue != null) {
                    value = columnValue.toString();
                }
                if(Integer.parseInt(value) != 0 && isExport == null){
                    String cgID = (String) request.getAttribute("cgID");
                    String function = "javascript:loadInstalledSystems(" + collID + "," + patchID
                            + "," + cgID + "," + fromApproved + ")";

                    value = "<a href=\"" + function + "\">" + value
                            + "</a>";
                }
                columnProperties.put("VALUE", value);
            } else if (I18N.getMsg("dc.common.FAILED_SYSTEMS",new Object[0]).equals(displayName)) {
                String value = "0";
                if (columnValue != null) {
                    value = columnValue.toString();
                }
                if(Integer.parseInt(value) != 0 && isExport == null){
                    String cgID = (String) request.getAttribute("cgID");
                    String function = "javascript:loadFailedSystems(" + collID + "," + patchID + ","
                            + cgID + "," + fromApproved + ")";

                    value = "<a href=\"" + function + "\">" + value
                            + "</a>";
                }
                columnProperties.put("VALUE", value);
            } else if (I18N.getMsg("dc.common.MISSING_PATCHES",new Object[0]).equals(displayName)) {
                String value = "0";
                if (columnValue != null) {
                    value = columnValue.toString();
                }
                if(Integer.parseInt(value) != 0 && isExport == null){
                    String cgID = (String) request.getAttribute("cgID");
                    String function = "javascript:loadMissingPatches(" + collID + ",'" + resourceID
                            + "'," + cgID + ")";

                    value = "<a href=\"" + function + "\">" + value
                            + "</a>";
                }
                columnProperties.put("VALUE", value);
            } else if (I18N.getMsg("dc.common.INSTALLED_PATCHES",new Object[0]).equals(displayName)) {
                String value = "0";
                if (columnValue != null) {
                    value = columnValue.toString();
                }
                if(Integer.parseInt(value) != 0 && isExport == null){
                    String cgID = (String) request.getAttribute("cgID");
                    String function = "javascript:loadInstalledPatches(" + collID + ",'" + resourceID
                            + "'," + cgID + ")";

                    value = "<a href=\"" + function + "\">" + value
                            + "</a>";
                }
                columnProperties.put("VALUE", value);
            } else if (I18N.getMsg("dc.patch.xml.Failed_Patches",new Object[0]).equals(displayName)) {
                String value = "0";
                if (columnValue != null) {
                    value = columnValue.toString();
                }
                if(Integer.parseInt(value) != 0 && isExport == null){
                    String cgID = (String) request.getAttribute("cgID");
                    String function = "javascript:loadFailedPatches(" + collID + ",'" + resourceID
                            + "'," + cgID  + ")";

                    value = "<a href=\"" + function + "\">" + value
                            + "</a>";
                }
                columnProperties.put("VALUE", value);
            }else if(I18N.getMsg("dc.common.DOWNLOAD_STATUS",new Object[0]).equals(displayName)){
                String key = "dc.patch.patchviews.Not_yetdownloaded";
                String imgName = "/images/yettodownload.png";
                if(columnValue != null){
                    key = (String) columnValue;
                    imgName = (String) tableContext.getAssociatedPropertyValue("psdn.IMAGE_NAME");
                }
                String label = I18N.getMsg(key,new Object[0]);
                
                String displayValue = label;
                
                if(isExport == null){
                    displayValue = "<img src='"+imgName+"'>&nbsp;&nbsp;"+label;
                }
                columnProperties.put("VALUE", displayValue);
            }
            
            // This is a separate if, not part of the chain above, so it is checked for every cell.
            // A null column value fails the Integer unboxing and ends in the catch.
            if(I18N.getMsg("desktopcentral.patch.storedPatches.SupersedeStatus",new Object[0]).equals(displayName)){
                int status = (Integer) columnValue;
                String value = "--";
                // The cell shows not superseded only when the status is 0 and PMPatchType.STATUS
                // is not 6. Status 0 with type status 6 still shows superseded.
                boolean isPartiallySuperceded = ((Integer.valueOf(tableContext.getAssociatedPropertyValue("PMPatchType.STATUS")+"")).intValue()) == 6;
                
                if(status == 0 && !isPartiallySuperceded){
                    value = I18N.getMsg("desktopcentral.patch.storedPatches.notsuperseded",new Object[0]);
                }else{
                    value = I18N.getMsg("desktopcentral.patch.storedPatches.superseded",new Object[0]);
                }
                columnProperties.put("VALUE", value);
            }
            
            // In the two failed-deployment views this runs after the download status branch above
            // and overwrites its VALUE. Here the image comes from ConfigStatusDefn.IMAGE_NAME and
            // the label from getMsgFromPropFile.
            if(I18N.getMsg("dc.common.DOWNLOAD_STATUS",new Object[0]).equals(displayName) && (viewName.equals("TGDepPatchFailedView") ||
                    viewName.equals("TGDDDepPatchFailedView"))){
                String key = "dc.patch.patchviews.Not_yetdownloaded";
                String imgName = "/images/yettodownload.png";
                if(columnValue != null){
                    key = (String) columnValue;
                    imgName = (String) tableContext.getAssociatedPropertyValue("ConfigStatusDefn.IMAGE_NAME");
                }
                String label = I18N.getMsgFromPropFile(key,new Object[0]);
                
                String displayValue = label;
                
                if(isExport == null){
                    displayValue = "<img src='"+imgName+"'>&nbsp;&nbsp;"+label;
                }
                columnProperties.put("VALUE", displayValue);
            }
            
            // A null size counts as 0 bytes and is then formatted for display. Outside export it
            // is wrapped in a non-wrapping span.
            if (columnalais.equals("PATCH_SIZE") && (viewName.equals("TGDepPatchFailedView") || viewName.equals("TGDDDepPatchFailedView"))) {
                    Long size = 0L;
                    if( columnValue != null){
                        size = (Long) columnValue;
                    }
                    String displySize = PatchUtil.getInstance().byteCountToDisplaySize(size);
                    String valueStr = displySize;
                    
                    if (isExport == null) {
                        valueStr = "<span class='dontwrap'>"+displySize+"</span>";
                    }
                    size = size / 1024;
                    columnProperties.put("VALUE", valueStr);
                } 
            else if(columnalais.equals("CollnToResources.REMARKS") && viewName.equals("testGroupViewForSystem")){
                String arguments = (String) tableContext.getAssociatedPropertyValue("CollnToResources.REMARKS_ARGS");
                Integer statusId = (Integer) tableContext.getAssociatedPropertyValue("CollnToResources.STATUS");
                int installStatus = statusId;

                String value = columnValue.toString();
                value = I18NUtil.transformRemarks(value, arguments);
                columnProperties.put("VALUE", value);
                
                HashMap map = new HashMap();
                Long collectionId = (Long) tableContext.getAssociatedPropertyValue("col.COLLECTION_ID");
                // resourceID is filled here only if the earlier lookup left it null.
                if (resourceID==null && tableContext.getAssociatedPropertyValue("r.RESOURCE_ID") != null) {
                    resourceID = tableContext.getAssociatedPropertyValue("r.RESOURCE_ID").toString();
                }
                String filePath = (String) tableContext.getAssociatedPropertyValue("dl.DEPLOYMENT_LOG_PATH");

                // A log link is built only for a non-empty path other than "--". The path is
                // validated against its checksum and times first, and the resulting HTML goes into
                // the payload as deploymentLogs. resourceID must parse as a long.
                if(filePath != null && !filePath.isEmpty() && !"--".equals(filePath)) {
                    String checkSum = (String) tableContext.getAssociatedPropertyValue("dl.CHECKSUM");
                    String checkSumType = (String) tableContext.getAssociatedPropertyValue("dl.CHECKSUM_TYPE");
                    Long receivedTime = (Long) tableContext.getAssociatedPropertyValue("dl.STATUS_VERSION");
                    Long appliedTime = (Long) tableContext.getAssociatedPropertyValue("col.MODIFIED_TIME");
                    filePath=ReportColumnTransformer.validateDeploymentLogFilePath(filePath, checkSum, checkSumType, appliedTime, receivedTime);
                    JSONObject object = new JSONObject();
                    ReportColumnTransformer.getViewLogHTML(collectionId, Long.valueOf(resourceID),filePath,object);
                    map.put("deploymentLogs",object);
                }
                // PAYLOAD is always set for this column, and it is an empty map when there is no
                // log.
                columnProperties.put("PAYLOAD",map);
                // Unlike the other branches, this test also treats isExport="false" as on-screen
                // rendering. Install status 7 or 16 is shown in red, and any other status as body
                // text.
                if (isExport == null || "false".equalsIgnoreCase(isExport)) {
                    if (installStatus == 7 || installStatus == 16) {
                        columnProperties.put("CSS", "text--red");
                    }
                    else {
                        columnProperties.put("CSS", "bodytext");
                    }
                }
            }
        } catch(Exception e){
            // The error is only printed. The cell keeps any VALUE already put before the failure,
            // or else the superclass output.
            e.printStackTrace();
        }
    }
    
    /**
     * Hides the checkbox column on export, and the download status column in the
     * approved patch view when direct download is enabled.
     */
    @Override
    protected boolean checkIfColumnRendererable(
            final TransformerContext tableContext) throws Exception {
        final ViewContext viewCtx = tableContext.getViewContext();
        final HttpServletRequest request = viewCtx.getRequest();
        final String displyColumn = tableContext.getDisplayName();
        String isExport = request.getParameter("isExport");
        // Any non-null isExport, even "false", hides the checkbox column. Display names are
        // compared with the localized messages ignoring case.
        if((isExport != null) && displyColumn.equalsIgnoreCase(I18N.getMsg("dc.common.CHECKBOX_COLUMN",new Object[0]))){
            return false;
        } else if(displyColumn.equalsIgnoreCase(I18N.getMsg("dc.common.DOWNLOAD_STATUS",new Object[0])) && viewCtx.getUniqueId().equals("testGroupApprovedPatchView")
                && PatchUtil.getInstance().isDSDirectDownloadEnabled()){
            return false;
        }
        // Every other column is left to the superclass decision.
        return super.checkIfColumnRendererable(tableContext);
    }
}
