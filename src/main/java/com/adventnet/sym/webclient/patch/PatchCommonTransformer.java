/*
 * Customizes how patch-management table views render their headers and cells, and decides which
 * columns they show at all. renderHeader and renderCell first let RolecheckerTransformer render,
 * then look at the view's unique id, the column alias and the column's DISPLAYNAME i18n key. From
 * these they overwrite entries in the rendered attribute map, mainly VALUE, ACTUAL_VALUE, CSS and
 * PAYLOAD. When the isExport request parameter is "true", most branches skip payloads and styling,
 * so exported output keeps plain text. checkIfColumnRendererable hides or shows a column based on
 * roles, the export flag, the view and patch settings. Values that may sit under several aliases
 * are read through getTableContextValue, which returns the first non-null one.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.transformer.RolecheckerTransformer;
import com.adventnet.sym.webclient.utils.TransformerUtils;
import com.me.dc.patch.util.ViewsUtil;
import com.me.dc.patch.webclient.PatchTransformerUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Overrides three hooks of RolecheckerTransformer. Each hook works from the TransformerContext of
 * the current column and, for cells, the current row. The class holds no per-request state, so
 * every decision is rebuilt from the context and the request on each call.
 */
public class PatchCommonTransformer extends RolecheckerTransformer{

    /**
     * Shared static logger. renderCell uses it to record any exception before it falls back to
     * "--".
     */
    private static final Logger logger = Logger.getLogger(PatchCommonTransformer.class.getName());

    @Override
    public void renderHeader(TransformerContext tableContext) {
        // The superclass renders first, so the label set below replaces whatever VALUE the base
        // header carries.
        super.renderHeader(tableContext);
        ViewContext viewCtx = tableContext.getViewContext();
        // This is the live attribute map of the header. Putting a key into it changes what is
        // rendered; no separate return value exists.
        HashMap headerProperties = tableContext.getRenderedAttributes();
        String displayNameI18N = (String) tableContext.getColumnConfigRow().get("DISPLAYNAME");
        // Only the DOWNLOAD_STATUS column of patchDownloadViewTable is relabelled, and only while
        // DS direct download is enabled. checkIfColumnRendererable always shows both status
        // columns in that view.
        if(viewCtx.getUniqueId().equals("patchDownloadViewTable") && PatchUtil.getInstance().isDSDirectDownloadEnabled() && "dc.common.DOWNLOAD_STATUS".equals(displayNameI18N)){
            // The header text becomes the DS download status label, while the cells keep the
            // DOWNLOAD_STATUS rendering branch, because that branch matches on the configured
            // DISPLAYNAME and not on the header value.
            headerProperties.put("VALUE", I18N.getMsg("dc.common.DS_DOWNLOAD_STATUS"));
        }
    }

    @Override
    public void renderCell(TransformerContext tableContext) {
        logger.log(Level.FINE,"Entered into I18NTransformer.renderCell()");
        // The map is fetched before the try block so the catch at the end can still write the "--"
        // fallback into it.
        HashMap columnProperties = tableContext.getRenderedAttributes();
        try {
            // The base rendering runs inside the try, so an exception there also ends in the "--"
            // fallback, and the branches below only adjust what the base put in the map.
            super.renderCell(tableContext); 
            ViewContext viewCtx = tableContext.getViewContext();
            HttpServletRequest request = viewCtx.getRequest();
            String viewName = viewCtx.getUniqueId();
            String columnAlias = tableContext.getPropertyName();
            Object data = tableContext.getPropertyValue();
            // The request parameter drives export mode for every branch below.
            String isExportStr = request.getParameter("isExport");
            // isExport is true only when the parameter equals "true" ignoring case. A missing
            // parameter or any other value means interactive rendering with payloads and CSS.
            boolean isExport = (isExportStr!=null && isExportStr.equalsIgnoreCase("true"))?true:false;
            PatchTransformUtil patchTransformUtil = PatchTransformUtil.getInstance();
            // The i18n key of the column's DISPLAYNAME config. Most branches match on this key;
            // the others match on the column alias.
            String displayNameI18N = (String) tableContext.getColumnConfigRow().get("DISPLAYNAME");
            // Write access gates the checkbox payload below. Users without it get only what the
            // base rendering produced for that column.
            boolean patchWrite = TransformerUtils.isPatchMgmtWriteUser(request);
            TransformerUtils.isUserInRole(request, "VulnerabilityMgmt_Write");
            // When the column has no property name, nothing beyond the base rendering is changed.
            // The branches are tried in order and at most one of them applies to a cell.
            if (columnAlias != null) {
                // The checkbox payload is built only for interactive rendering and for users with
                // patch write access.
                if ("dc.common.CHECKBOX_COLUMN".equals(displayNameI18N) && !isExport && patchWrite) {
                    JSONObject payload = new JSONObject();
                    // isDisableCheckbox decides from the row and view whether the row's checkbox
                    // is greyed out.
                    payload.put("isDisabled", isDisableCheckbox(tableContext));
                    // In the reports tab, the applicable and supported patch views always disable
                    // the checkbox, overriding the result of isDisableCheckbox.
                    if(request.getParameter("selectedTab") != null && request.getParameter("selectedTab").equals("reports") && (viewName.equals("applicablePatchFilterView") || viewName.equals("SupportedPatchesView"))){
                        payload.put("isDisabled", true);
                    }
                    columnProperties.put("PAYLOAD", payload);
                } else if("dc.common.REMARKS".equals(displayNameI18N)){
                    if(data != null){
                        String args, remarks;
                        if(columnAlias.equalsIgnoreCase("PatchClientScanStatus.REMARKS")){
                            args = (String) tableContext.getAssociatedPropertyValue("PatchClientScanStatus.REMARKS_ARGS");
                            // transformRemarks turns the stored remark key and its argument string
                            // into display text. The same text goes to VALUE and ACTUAL_VALUE, so
                            // export and screen agree.
                            remarks = I18NUtil.transformRemarks((String)data,args);
                            columnProperties.put("VALUE", remarks);
                            columnProperties.put("ACTUAL_VALUE", remarks);
                            if(!isExport){
                                Integer scanStatusId = (Integer) tableContext.getAssociatedPropertyValue("PatchClientScanStatus.SCAN_STATUS_ID");
                                // && binds tighter than ||, so this reads as (scan status is 226)
                                // or (the raw remark contains scan_succes_without_offlinemeta).
                                // The substring test alone can make the cell red even when the
                                // scan status is null.
                                if(scanStatusId != null && scanStatusId == 226 || (data.toString().contains("scan_succes_without_offlinemeta"))){
                                    columnProperties.put("CSS", "text--red");
                                }
                                // getRemarksKBPayload is given the map after VALUE has been set,
                                // so it sees the transformed text.
                                columnProperties.put("PAYLOAD", patchTransformUtil.getRemarksKBPayload(tableContext, columnProperties, data));
                            }
                        }else if(columnAlias.equalsIgnoreCase("InstallPatchStatus.REMARKS")){
                            args = (String) tableContext.getAssociatedPropertyValue("InstallPatchStatus.REMARKS_ARGS");
                            remarks = I18NUtil.transformRemarks((String) data, args);
                            columnProperties.put("VALUE", remarks);
                            columnProperties.put("ACTUAL_VALUE", remarks);
                            if(!isExport){
                                Integer installStatusId = (Integer) tableContext.getAssociatedPropertyValue("InstallPatchStatus.DEPLOY_STATUS_ID");
                                // The install remark turns red for deploy status 206 or 245. The
                                // null check comes first because the Integer is unboxed in the
                                // comparisons.
                                if(installStatusId != null && (installStatusId == 206 || installStatusId == 245)){
                                    columnProperties.put("CSS", "text--red");
                                }
                                columnProperties.put("PAYLOAD", patchTransformUtil.getRemarksKBPayload(tableContext, columnProperties, data));
                            }
                        }else if(columnAlias.equalsIgnoreCase("CollnToResources.REMARKS")){
                            args = null;
                            args = (String) tableContext.getAssociatedPropertyValue("CollnToResources.REMARKS_ARGS");
                            remarks = null;
                            // data is already known non-null here. A stored "--" is treated as no
                            // remark and falls through to the English column.
                            if(data != null && !String.valueOf(data).equalsIgnoreCase("--")){
                                remarks = I18NUtil.transformRemarks((String) data,args);
                                if(!isExport){
                                    // Any real collection remark is shown in red in interactive
                                    // mode, whatever the row's status.
                                    columnProperties.put("CSS", "text--red");
                                }
                            }else{
                                // The REMARKS_EN value is shown as stored, without
                                // transformRemarks and without CSS.
                                remarks = (String) tableContext.getAssociatedPropertyValue("CollnToResources.REMARKS_EN");
                            }
                            columnProperties.put("VALUE", remarks);
                            columnProperties.put("ACTUAL_VALUE", remarks);
                        }else if(columnAlias.equalsIgnoreCase("FileStoreLocation.REMARKS") || columnAlias.equalsIgnoreCase("BODownloadStatus.REMARKS") || columnAlias.equalsIgnoreCase("BOFileDownloadStatus.REMARKS") || columnAlias.equalsIgnoreCase("PatchStoreLocation.REMARKS")){
                            args = null;
                            // statusId stays null only when the chosen STATUS_ID column has no
                            // value. That case gets the bodytext style.
                            Integer statusId = null;
                            if(columnAlias.equalsIgnoreCase("FileStoreLocation.REMARKS")){
                                args = (String) tableContext.getAssociatedPropertyValue("FileStoreLocation.REMARKS_ARGS");
                                statusId = (Integer) tableContext.getAssociatedPropertyValue("FileStoreLocation.STATUS_ID");
                            }else if(columnAlias.equalsIgnoreCase("BODownloadStatus.REMARKS")){
                                args = (String) tableContext.getAssociatedPropertyValue("BODownloadStatus.REMARKS_ARGS");
                                statusId = (Integer) tableContext.getAssociatedPropertyValue("BODownloadStatus.STATUS_ID");
                            }else if(columnAlias.equalsIgnoreCase("BOFileDownloadStatus.REMARKS")){
                                args = (String) tableContext.getAssociatedPropertyValue("BOFileDownloadStatus.REMARKS_ARGS");
                                statusId = (Integer) tableContext.getAssociatedPropertyValue("BOFileDownloadStatus.STATUS_ID");
                            }else if(columnAlias.equalsIgnoreCase("PatchStoreLocation.REMARKS")){
                                args = (String) tableContext.getAssociatedPropertyValue("PatchStoreLocation.REMARKS_ARGS");
                                statusId = (Integer) tableContext.getAssociatedPropertyValue("PatchStoreLocation.STATUS_ID");
                            }
                            remarks = I18NUtil.transformRemarks((String) data,args);
                            columnProperties.put("VALUE", remarks);
                            columnProperties.put("ACTUAL_VALUE", remarks);
                            if(!isExport){
                                // Status 223 is shown in red. Every other status, null included,
                                // gets an explicit bodytext style, which overrides any CSS set by
                                // the base rendering.
                                if(statusId != null && statusId == 223){
                                    columnProperties.put("CSS", "text--red");
                                }else{
                                    columnProperties.put("CSS", "bodytext");
                                }
                                columnProperties.put("PAYLOAD", patchTransformUtil.getRemarksKBPayload(tableContext, columnProperties, data));
                            }
                        }else if(columnAlias.equalsIgnoreCase("PackageDownloadStatus.REMARKS")){
                            // Defaults to 0 so the == 13 comparison below never unboxes a null
                            // collection status.
                            Integer collectionStatus = 0;
                            if(tableContext.getAssociatedPropertyValue("CollectionStatus.STATUS") != null) {
                                collectionStatus = (Integer) tableContext.getAssociatedPropertyValue("CollectionStatus.STATUS");
                            }
                            Integer status = (Integer) tableContext.getAssociatedPropertyValue("PackageDownloadStatus.STATUS_ID");
                            
                            // The red style is set first and removed again in the in-progress case
                            // below, so only the non-in-progress 223 rows stay red.
                            if(status != null && status == 223 ){
                                columnProperties.put("CSS", "text--red");
                            }

                            // Example: collection status 13 with download status 223 leaves VALUE
                            // empty and puts the in-progress message in ACTUAL_VALUE. It also
                            // drops CSS. data is reassigned, so the payload below is built from
                            // the message, not the stored remark key.
                            if(collectionStatus == 13 && status != null && status == 223) {
                                data = I18N.getMsg("dc.patch.apd.patch_download_inprogress") ;
                                columnProperties.put("VALUE", "");
                                columnProperties.put("ACTUAL_VALUE", data );
                                columnProperties.remove("CSS");
                            }
                            else {
                                args = (String) tableContext.getAssociatedPropertyValue("PackageDownloadStatus.REMARKS_ARGS");
                                remarks = I18NUtil.transformRemarks((String) data,args);
                                columnProperties.put("VALUE", remarks);
                                columnProperties.put("ACTUAL_VALUE", remarks);
                            }
                            // Unlike the neighbouring branches, this payload is built in export
                            // mode as well.
                            columnProperties.put("PAYLOAD", patchTransformUtil.getRemarksKBPayload(tableContext, columnProperties, data));
                        }else if(columnAlias.equalsIgnoreCase("PatchStoreLocation.REMARKS") || (columnAlias.equalsIgnoreCase("REMARKS"))){
                            // Keeps the stored remark before data may be replaced. Only the export
                            // path below uses it.
                            String dats = (String) data;
                            if(!isExport){
                                // The status is the first non-null of the three status aliases, so
                                // the same branch works across views that name the column
                                // differently.
                                Integer status = (Integer) getTableContextValue(tableContext, "PatchStoreLocation.STATUS_ID", "PatchDownloadHistory.STATUS_ID", "STATUS_ID");
                                Integer collectionStatus = 0;
                                if(tableContext.getAssociatedPropertyValue("CollectionStatus.STATUS") != null) {
                                    collectionStatus = (Integer) tableContext.getAssociatedPropertyValue("CollectionStatus.STATUS");
                                }
                                // Same in-progress rule as the package download branch: collection
                                // status 13 plus status 223 gives an empty VALUE and the message
                                // in ACTUAL_VALUE. CSS is not touched here.
                                if(collectionStatus == 13 && status != null && status == 223) {
                                    data = I18N.getMsg("dc.patch.apd.patch_download_inprogress") ;
                                    columnProperties.put("VALUE", "");
                                    columnProperties.put("ACTUAL_VALUE", data );
                                } 
                                else {
                                    String installedPatchesCountStr;
                                    String installedPatchesByDCCountStr;
                                    // The q3 counts arrive as Long in some queries and as String
                                    // in others. A Long INSTALLED makes both counts go through
                                    // String.valueOf, so either form reaches Integer.valueOf as
                                    // text.
                                    if(tableContext.getAssociatedPropertyValue("q3.INSTALLED") instanceof Long){ 
                                        installedPatchesCountStr = String.valueOf((Object)tableContext.getAssociatedPropertyValue("q3.INSTALLED"));
                                        installedPatchesByDCCountStr = String.valueOf((Object)tableContext.getAssociatedPropertyValue("q3.INSTALLED_BY_DC"));
                                    }
                                    else {
                                        installedPatchesCountStr = (String)tableContext.getAssociatedPropertyValue("q3.INSTALLED");
                                        installedPatchesByDCCountStr = (String)tableContext.getAssociatedPropertyValue("q3.INSTALLED_BY_DC");
                                    }
                                    // Example: INSTALLED 3 and INSTALLED_BY_DC 0 show the
                                    // "installed from another source" message. With 0 installed,
                                    // or any install by DC, the transformed remark is shown. A
                                    // non-numeric count throws, which ends in the "--" fallback.
                                    if((installedPatchesCountStr != null) && (installedPatchesByDCCountStr != null) && (Integer.valueOf(installedPatchesByDCCountStr) == 0) && (Integer.valueOf(installedPatchesCountStr) > 0)) {
                                        remarks = I18N.getMsg("dc.patch.testgroup_remarks_for_installation_other_source");
                                        columnProperties.put("VALUE", remarks);
                                        columnProperties.put("ACTUAL_VALUE", remarks);
                                    }
                                    else {
                                        args = (String) tableContext.getAssociatedPropertyValue("PatchStoreLocation.REMARKS_ARGS");
                                        remarks = I18NUtil.transformRemarks((String) data,args);
                                        columnProperties.put("VALUE", remarks);
                                        columnProperties.put("ACTUAL_VALUE", remarks);
                                    }
                                }
                                // For status 223 the upload record is checked next. Its result can
                                // replace the VALUE chosen above.
                                if(status != null && status == 223){
                                    Object uploadStatus = tableContext.getAssociatedPropertyValue("UploadedPatchDetails.REMARKS");
                                    if(uploadStatus != null){
                                        String uploadStatusVal = (String) uploadStatus;
                                        // A successful upload replaces the text with a fixed
                                        // English string, not an i18n message. Any other upload
                                        // remark keeps the earlier VALUE and adds no CSS or
                                        // payload.
                                        if(((String) uploadStatus).equalsIgnoreCase("dc.common.success")){
                                            remarks = "Uploaded Successfully";
                                            columnProperties.put("VALUE", remarks);
                                            columnProperties.put("ACTUAL_VALUE", remarks);
                                        }
                                    } else{
                                        // No upload record: the cell turns red, and the payload
                                        // depends on whether the patch has a how-to URL.
                                        columnProperties.put("CSS", "text--red");
                                        // String.valueOf turns a null value into the text "null",
                                        // which is why the next check compares against the literal
                                        // "null" as well as the empty string.
                                        String kbURL = String.valueOf((Object)tableContext.getAssociatedPropertyValue("UploadPatchList.HOWTOURL"));
                                        if(kbURL != null && !kbURL.equals("null") && !kbURL.equals("")){
                                            // If the message lookup fails, the failure is logged
                                            // and the how-to payload is still attached below.
                                            try {
                                                remarks = I18N.getMsg("dc.patch.download.patch_requires_manual_upload");
                                                columnProperties.put("VALUE", remarks);
                                                columnProperties.put("ACTUAL_VALUE", remarks);
                                            } catch (Exception ex) {
                                                logger.log(Level.SEVERE, null, ex);
                                            }
                                            // With a usable how-to URL, the payload comes from
                                            // getRemarksHOWTOURLPayload; otherwise the usual KB
                                            // payload is used.
                                            columnProperties.put("PAYLOAD", patchTransformUtil.getRemarksHOWTOURLPayload(tableContext, columnProperties, data));
                                        }else{
                                            columnProperties.put("PAYLOAD", patchTransformUtil.getRemarksKBPayload(tableContext, columnProperties, data));
                                        }
                                    }
                                } 
                            }else{
                                // In export mode only ACTUAL_VALUE is set, to the translated
                                // stored key. VALUE keeps what the base rendering wrote, and an
                                // empty or null key changes nothing.
                                if (dats != null && !dats.equals("")) {
                                    String value = I18N.getMsg(dats);
                                    columnProperties.put("ACTUAL_VALUE", value);
                                }
                            }
                        }else if(columnAlias.equalsIgnoreCase("AppliedConfigHistory.REMARKS")){
                            args = (String) tableContext.getAssociatedPropertyValue("AppliedConfigHistory.REMARKS_ARGS");
                            remarks = I18NUtil.transformRemarks((String) data, args);
                            columnProperties.put("VALUE", remarks);
                            columnProperties.put("ACTUAL_VALUE", remarks);
                            if(!isExport){
                                // The payload is computed before the style because its error_code
                                // entry also decides the red style.
                                JSONObject json = patchTransformUtil.getRemarksKBPayload(tableContext, columnProperties, data);
                                columnProperties.put("PAYLOAD", json);
                                Integer status = (Integer) tableContext.getAssociatedPropertyValue("AppliedConfigHistory.STATUS");
                                // Red for status 7 or 16, or when the payload carries a non-null
                                // error_code. If the status itself is null, the cell gets bodytext
                                // even when an error_code is present.
                                if(status != null && (status == 7 || status == 16 || !json.isNull("error_code"))){
                                    columnProperties.put("CSS", "text--red");
                                }else{
                                    columnProperties.put("CSS", "bodytext");
                                }
                            }
                        }
                       else if("PatchMgmtOSInfo.ENROLLMENT_TYPE".equalsIgnoreCase(columnAlias)){
                       remarks = "";
                       // The value is unboxed as an Integer. Values other than 0, 2 and 4 leave an
                       // empty string in VALUE and ACTUAL_VALUE.
                       Integer enrollmentType = (Integer) data;
                        if (enrollmentType == 0) {
                            remarks = (String) I18N.getMsg("dc.patch.mac_not_enrollment_by_ABM");
                        } else if (enrollmentType == 2) {
                            remarks = (String) I18N.getMsg("dc.patch.mac_enrolled_no_sec_policy_configured");
                        } else if (enrollmentType == 4) {
                            remarks = (String) I18N.getMsg("dc.patch.mac_enrolled_with_diff_domain_vendor");
                        }                
                        columnProperties.put("VALUE", remarks);
                        columnProperties.put("ACTUAL_VALUE", remarks);
                    }

                    } 
                } else if (columnAlias.equalsIgnoreCase("OSLanguage.I18N") || columnAlias.equalsIgnoreCase("osl.I18N")) {
                    if (data != null) {
                        // The stored value is an i18n key and is translated for both screen and
                        // export. A null value keeps the base rendering.
                        String reason = I18N.getMsg((String) data);
                        columnProperties.put("VALUE", reason);
                        columnProperties.put("ACTUAL_VALUE", reason);
                    }
                } else if (columnAlias.equalsIgnoreCase("ResourceToRebootDetails.REBOOT_REQ_REASON")) {
                    if (data != null) {
                        // Reboot reasons are stored as i18n keys and translated the same way as OS
                        // language names.
                        String reason = I18N.getMsg((String) data);
                        columnProperties.put("VALUE", reason);
                        columnProperties.put("ACTUAL_VALUE", reason);
                    }
                } else if ("dc.som.allSoMComputers.os_platform".equals(displayNameI18N)) {
                    // Only the payload changes. VALUE stays as the base rendered it, and nothing
                    // changes in export.
                    if (!isExport) {
                        if (data != null) {
                            // The platform id is read under either casing of the alias and passed
                            // with the second argument 1 to getValuePayload.
                            Object platform = getTableContextValue(tableContext, "computer.os_platform", "Computer.OS_PLATFORM");
                            Integer platformId = (Integer) platform;
                            columnProperties.put("PAYLOAD", patchTransformUtil.getValuePayload(platformId, 1));
                        }
                    }

                } 
                else if ("dc.mdm.device_mgmt.platform".equals(displayNameI18N)) {
                    if (data != null) {
                        // The raw platform id from either alias goes into the payload under
                        // "value", in export mode too.
                        Object platformId = getTableContextValue(tableContext, "Platform.PLATFORM_ID", "pf.PLATFORM_ID");
                        JSONObject payload = new JSONObject();
                        payload.put("value", platformId);
                        columnProperties.put("PAYLOAD", payload);
                    }
                } 
                else if ("dc.patch.xml.Health".equals(displayNameI18N)) {
                    if (data != null) {
                        // Only VALUE is replaced; ACTUAL_VALUE keeps what the base rendering set.
                        columnProperties.put("VALUE", patchTransformUtil.transformHealth(data));
                    }
                }else if("dc.common.PATCH_ID".equals(displayNameI18N) || "dc.common.PATCHID".equalsIgnoreCase(displayNameI18N)) {
                    if (!isExport) {
                        if (data != null) {
                            String bulletinID = (String) getTableContextValue(tableContext, "Patch.BULLETINID", "p.BULLETINID");
                            // Severity id and severity key are each taken from the first alias
                            // that has a value. The key is translated for the payload label.
                            Integer severity = (Integer) getTableContextValue(tableContext, "PMSeverity.SEVERITYID", "Patch.SEVERITYID","p.SEVERITYID");
                            String severityI18N = (String) getTableContextValue(tableContext, "PMSeverity.I18N", "s.I18N");
                            JSONObject payload = new JSONObject();
                            payload.put("patchId", data);
                            payload.put("bulletinId", bulletinID);
                            payload.put("statusId", severity);
                            payload.put("severityLabel", I18N.getMsg(severityI18N));
                            columnProperties.put("PAYLOAD", payload);
                        }
                    }
                } else if ("dc.patch.dependency_of".equals(displayNameI18N)) {
                    if (!isExport) {
                        // A null or "0" dependency becomes "--" on screen. In export mode this
                        // branch changes nothing.
                        if (data != null && !String.valueOf(data).equals("0")) {
                        JSONObject payload = new JSONObject();
                        payload.put("patchId", String.valueOf(data));
                        columnProperties.put("PAYLOAD", payload);                            
                        }
                        else {
                            columnProperties.put("VALUE", "--");
                        }
                    }
                } else if ("dc.patch.common.BULLETIN_ID".equals(displayNameI18N)) {
                    if (!isExport) {
                        if (data != null) {
                            // The patch id is the first non-null of five aliases, in this order,
                            // so the branch serves views built on different tables.
                            Long patchID = (Long) getTableContextValue(tableContext, "Patch.PATCHID", "ctp.PATCHID", "saps.PATCH_ID", "PMPatchLocation.PATCHID", "InstallPatchConfig.PATCH_ID");
                            JSONObject payload = new JSONObject();
                            payload.put("patchId", patchID);
                            payload.put("bulletinId", data);
                            columnProperties.put("PAYLOAD", payload);
                        }
                    }
                } else if ("dc.common.SEVERITY".equals(displayNameI18N)) {
                    // VALUE is set to the translated severity name even in export mode. Only the
                    // payload is skipped there.
                    String severityName = (String) getTableContextValue(tableContext, "PMSeverity.I18N", "s.I18N");
                    columnProperties.put("VALUE", I18N.getMsg(severityName));
                    if (!isExport) {
                        if (data != null) {
                            Integer severityID = (Integer) getTableContextValue(tableContext, "Patch.SEVERITYID", "p.SEVERITYID");
                            columnProperties.put("PAYLOAD", patchTransformUtil.getValuePayload(severityID));
                        }
                    }
                } else if ("dc.common.APPROVE_STATUS".equals(displayNameI18N)) {
                    String approveStatusI18N = (String) data;
                    // Auto-approval comes from a request attribute. A missing attribute is treated
                    // the same as false.
                    Boolean autoApproval = (Boolean) request.getAttribute("autoApproval");
                    if (autoApproval != null && autoApproval == true) {
                        if (approveStatusI18N == null) {
                            // With auto-approval, a patch without a status row is shown as
                            // approved.
                            approveStatusI18N = "dc.common.approved";
                        }
                        columnProperties.put("VALUE", I18N.getMsg(approveStatusI18N));
                        if (!isExport) {
                            // A superseded patch gets payload status -1 instead of its stored
                            // status id.
                            if(approveStatusI18N.equalsIgnoreCase("desktopcentral.patch.storedPatches.superseded")){
                                columnProperties.put("PAYLOAD", patchTransformUtil.getValuePayload(-1));    
                            }
                            else{
                                Integer approveStatus = (Integer) getTableContextValue(tableContext, "CustomerPatchStatus.STATUS_ID", "cps.STATUS_ID");
                                // Only in the auto-approval path does a missing status id default
                                // to 211. The other path passes null to getValuePayload.
                                approveStatus = approveStatus == null ? 211 : approveStatus;
                                columnProperties.put("PAYLOAD", patchTransformUtil.getValuePayload(approveStatus));
                            }
                        }
                    } else {
                        if (approveStatusI18N == null) {
                            // Without auto-approval, a patch without a status row is shown as not
                            // approved.
                            approveStatusI18N = "desktopcentral.patch.not_approved";
                        }
                        columnProperties.put("VALUE", I18N.getMsg(approveStatusI18N));
                        if (!isExport) {
                            if(approveStatusI18N.equalsIgnoreCase("desktopcentral.patch.storedPatches.superseded")){
                                columnProperties.put("PAYLOAD", patchTransformUtil.getValuePayload(-1));    
                            }
                            else{
                                Integer approveStatus = (Integer) getTableContextValue(tableContext, "CustomerPatchStatus.STATUS_ID", "cps.STATUS_ID");
                                columnProperties.put("PAYLOAD", patchTransformUtil.getValuePayload(approveStatus));
                            }
                        }
                    }
                } else if ("dc.common.DOWNLOAD_STATUS".equals(displayNameI18N)) {
                    // The two dependency download views take their status key from
                    // ConfigStatusDefn.LABEL instead of the cell value.
                    if (viewName.equalsIgnoreCase("apdDepDloadDetailsTable") || viewName.equalsIgnoreCase("depFileConfigDloadStatusView")){
                        data = tableContext.getAssociatedPropertyValue("ConfigStatusDefn.LABEL");
                    }

                    String downloadStatusI18N;
                    Object uploadStatus = new Object();
                    uploadStatus = getTableContextValue(tableContext,"UploadedPatchDetails.REMARKS","UploadedPatchDetails.REMARKS");

                    // An upload remark takes precedence over the download remark, so an uploaded
                    // patch shows its upload outcome in this column.
                    if(uploadStatus != null){
                        downloadStatusI18N = (String) uploadStatus;
                    }
                    else{
                        downloadStatusI18N = (String) data;
                    }
                    // Neither key present: the cell reads "not yet downloaded".
                    downloadStatusI18N = (downloadStatusI18N == null) ? "dc.patch.patchviews.Not_yetdownloaded" : downloadStatusI18N;
                    columnProperties.put("VALUE", I18N.getMsg(downloadStatusI18N));
                    if (!isExport) {
                        // The numeric status is the first non-null of six aliases and goes to
                        // getValuePayload with 224 as its second argument.
                        Integer downloadStatus = (Integer) getTableContextValue(tableContext, "BODownloadStatus.STATUS_ID", "PatchStoreLocation.STATUS_ID", "psl.STATUS_ID", "PackageDownloadStatus.STATUS_ID", "FileStoreLocation.STATUS_ID","STATUS_ID");
    					columnProperties.put("PAYLOAD", patchTransformUtil.getValuePayload(downloadStatus, 224));
                        // A successful upload replaces the payload with one built from the fixed
                        // status 221, whatever the download status id was.
                        if(uploadStatus!= null && downloadStatusI18N.equalsIgnoreCase("dc.common.success")){
                            columnProperties.put("PAYLOAD", patchTransformUtil.getValuePayload(221, 224));
                        }
                    }
                } else if ("dc.common.UPLOAD_STATUS".equals(displayNameI18N)) {
                    String uploadStatusI18N = (String) data;
                    // A missing upload key falls back to the "not yet uploaded" message.
                    uploadStatusI18N = (uploadStatusI18N == null) ? "dc.patch.patchviews.Not_yetuploaded" : uploadStatusI18N;
                    columnProperties.put("VALUE", I18N.getMsg(uploadStatusI18N));
                    if (!isExport) {
                        Integer uploadStatus = (Integer) tableContext.getAssociatedPropertyValue("PatchStoreLocation.STATUS_ID");
                        if(viewName.equalsIgnoreCase("patchUploadViewTable") || viewName.equalsIgnoreCase("uploadRequiredPatchesView")){
                            // The two upload views read the status from UploadedPatchDetails;
                            // other views keep PatchStoreLocation.STATUS_ID.
                            uploadStatus = (Integer) tableContext.getAssociatedPropertyValue("UploadedPatchDetails.STATUS_ID");
                        }
                        columnProperties.put("PAYLOAD", patchTransformUtil.getValuePayload(uploadStatus, 224));
                    }
                } else if ("dc.common.PATCH_NAME".equals(displayNameI18N)) {
                    if (!isExport) {
                        // The patch id comes from whichever of five aliases the view carries. The
                        // bulletin id and download status are found the same way.
                        Long patchID = (Long) getTableContextValue(tableContext, "Patch.PATCHID", "saps.PATCH_ID", "PMPatchLocation.PATCHID", "InstallPatchConfig.PATCH_ID", "PatchStoreLocation.PATCHID");
                        String bulletinID = (String) getTableContextValue(tableContext, "Patch.BULLETINID", "p.BULLETINID");
                        Integer downloadStatus = (Integer) getTableContextValue(tableContext, "PatchStoreLocation.STATUS_ID", "psl.STATUS_ID");
                        // A missing download status defaults to 224 before it goes into the
                        // payload.
                        downloadStatus = downloadStatus == null ? 224 : downloadStatus;
                        JSONObject payload = new JSONObject();
                        payload.put("patchId", patchID);
                        payload.put("bulletinId", bulletinID);
                        payload.put("statusId", downloadStatus);
                        columnProperties.put("PAYLOAD", payload);
                    }

                } else if ("dc.common.REBOOT".equals(displayNameI18N)) {

                    // getReboot derives the text from the raw value, including null. ACTUAL_VALUE
                    // is left as the base rendered it.
                    columnProperties.put("VALUE", patchTransformUtil.getReboot(data));
                } else if ("dc.common.UNINSTALL_STATUS".equals(displayNameI18N)) {
                    // Same pattern as the reboot column: only VALUE is replaced, here by
                    // getUninstallStatus.
                    columnProperties.put("VALUE", patchTransformUtil.getUninstallStatus(data));
                } else if ("dc.patch.xml.Superceded_By".equals(displayNameI18N)) {
                    if (data != null) {
                        // The superseding patch is shown as stored, or as "not applicable" when
                        // absent.
                        columnProperties.put("VALUE", data);
                    } else {
                        columnProperties.put("VALUE", I18N.getMsg("desktopcentral.common.not_applicable"));
                    }
                } else if (Arrays.asList("BODownloadStatus.PATCH_SIZE", "PMPatchLocation.SIZE", "ppl.SIZE", "FileStoreLocation.FILE_SIZE", "PackageDownloadStatus.DOWNLOAD_SIZE",
				"BOFileDownloadStatus.FILE_SIZE", "patch_size", "PatchStoreLocation.PATCH_SIZE", "UploadedPatchDetails.SIZE", "DeploymentFileDetails.FILE_SIZE", "disk_space").contains(columnAlias)) {
                    if (data != null) {
                        // The size is cast to Long and formatted by byteCountToDisplaySize. A null
                        // size shows "not applicable" instead.
                        String displySize = patchTransformUtil.byteCountToDisplaySize((Long) data);
                        // For the listed views the name is compared ignoring case through the
                        // method reference, and the uploaded file's size may replace the
                        // downloaded one.
                        if(Arrays.asList("patchDownloadViewTable","patchUploadViewTable","CollectionDownloadFailedPatchesView","APDDownloadDetailsTable","testGroupPatchView","depPrePostPatchConfigDloadStatusView","patchConfigDownloadStatusView","testGroupDownloadPendingPatchesView","testGroupDSDownloadPendingPatchesView").stream().anyMatch(viewName :: equalsIgnoreCase) ){
                            Object uploadedPatchSize = tableContext.getAssociatedPropertyValue("UploadedPatchDetails.SIZE");
                            Integer uploadStatus = (Integer) tableContext.getAssociatedPropertyValue("UploadedPatchDetails.STATUS_ID");
                            // Upload status 221 switches to the uploaded size. Example: uploaded
                            // size 0 shows "--"; 2048 shows the formatted size.
                            if(uploadStatus!= null && uploadStatus == 221){
                                // Parsing via toString accepts the size whether it is stored as a
                                // Long or as numeric text.
                                Long patchSize = Long.parseLong(uploadedPatchSize.toString());
                                if(patchSize>0){
                                    displySize = patchTransformUtil.byteCountToDisplaySize(patchSize);
                                }
                                else{
                                    displySize = "--";
                                }
                            }
                        }
                        columnProperties.put("VALUE", displySize);
                    } else {
                    	columnProperties.put("VALUE", I18N.getMsg("desktopcentral.common.not_applicable"));
                    }
                } else if ("dc.common.PATCH_STATUS".equals(displayNameI18N)) {
                    String patchStatusI18N = (String) data;
                    // The stored status key is translated for VALUE in both modes. The numeric
                    // status for the payload comes from the affected or the declined status table.
                    columnProperties.put("VALUE", I18N.getMsg(patchStatusI18N));
                    if (!isExport) {
                        Integer patchStatus = (Integer) getTableContextValue(tableContext, "AffectedPatchStatus.STATUS_ID","DeclinedAffPatchStatus.STATUS_ID");
                        columnProperties.put("PAYLOAD", patchTransformUtil.getValuePayload(patchStatus));
                    }
                } else if ("dc.common.DS_DOWNLOAD_STATUS".equals(displayNameI18N)) {

                    Object successCount = tableContext.getAssociatedPropertyValue("RO_SUCCESS_COUNT");
                    // Missing counts default to 0 so the zero check and the summary text below
                    // never see null.
                    successCount = successCount != null ? successCount : 0;
                    Object failureCount = tableContext.getAssociatedPropertyValue("RO_FAILURE_COUNT");
                    failureCount = failureCount != null ? failureCount : 0;
                    Object yetToDownloadCount = tableContext.getAssociatedPropertyValue("RO_YETTODOWNLOAD_COUNT");
                    yetToDownloadCount = yetToDownloadCount!= null ? yetToDownloadCount: 0;

                    String contentToDisplay = null;

                    // String.valueOf lets Integer and Long zeros match alike. Only all three
                    // counts at zero give "not applicable".
                    if(String.valueOf(successCount).equals("0") && String.valueOf(failureCount).equals("0") && String.valueOf(yetToDownloadCount).equals("0")) {
                        columnProperties.put("VALUE", I18N.getMsg("desktopcentral.common.not_applicable"));

                    } else {

                        // Example: success 2, failure 1, yet-to-download 5 gives "<failed label>:
                        // 1, <yet-to-download label>: 5, <success label>: 2", with each label from
                        // its i18n key.
                        contentToDisplay = I18N.getMsg("dc.db.config.status.failed")+": "+failureCount.toString()+", ";
                        contentToDisplay += I18N.getMsg("dc.patch.apd.graph.YET_TO_DOWNLOAD")+": "+yetToDownloadCount.toString()+", ";
                        contentToDisplay += I18N.getMsg("dc.common.SUCCESS")+": "+successCount.toString();
                        columnProperties.put("VALUE", contentToDisplay);

                    }

                    if (!isExport) {
                        String collectionID = null;
                        // By default the patch id comes from either alias. Objects.toString yields
                        // null when neither is present.
                        String dsPatchID = Objects.toString((Long) getTableContextValue(tableContext, "Patch.PATCHID", "saps.PATCH_ID"), null);
                        if(viewName.equals("SupportedPatchesView") || viewName.equals("LatestPatchesView")) {
                            // These two views read Patch.PATCHID directly. The test group view
                            // below reads p.PATCHID and also needs a collection id.
                            dsPatchID = tableContext.getAssociatedPropertyValue("Patch.PATCHID").toString();
                        } else if(viewName.equals("testGroupUnapprovedPatchView")) {
                            dsPatchID = tableContext.getAssociatedPropertyValue("p.PATCHID").toString();
                            collectionID = request.getParameter("collId");
                            if(collectionID == null) {
                                // The collId request parameter wins. Otherwise the collId
                                // attribute, expected to be a Long, is used.
                                collectionID = (((Long)request.getAttribute("collId")).toString());
                            }
                        }

                        boolean isTestGroup = false; 
                        // The testGroup attribute must be the String "true". Any other value or
                        // type keeps isTestGroup false.
                        if(request.getAttribute("testGroup") != null && "true".equals((String) request.getAttribute("testGroup"))) {
                            isTestGroup = true;
                        }
                        // The DS payload receives the three counts after their null defaults, so
                        // the counts match the text shown.
                        JSONObject payload = patchTransformUtil.getDSDownloadStatusPayload(dsPatchID, successCount, failureCount, yetToDownloadCount, isTestGroup, collectionID);
                        columnProperties.put("PAYLOAD", payload);
                    }

                } else if ("dc.common.DEPLOY_STATUS".equals(displayNameI18N)) {
                    String deployPatchStatusI18N = (String) data;
                    // The deploy status key is translated for VALUE in both modes; the payload
                    // uses the numeric DEPLOY_STATUS_ID.
                    columnProperties.put("VALUE", I18N.getMsg(deployPatchStatusI18N));
                    if (!isExport) {

                        Integer deployPatchStatus = (Integer) getTableContextValue(tableContext, "InstallPatchStatus.DEPLOY_STATUS_ID");
                        columnProperties.put("PAYLOAD", patchTransformUtil.getValuePayload(deployPatchStatus));
                    }

                } else if ("dc.common.MISSING_SYSTEMS".equals(displayNameI18N) || "dc.common.INSTALLED_SYSTEMS".equals(displayNameI18N) || "dc.common.FAILED_SYSTEMS".equals(displayNameI18N)) {
                    // A null count is treated as "0". The count must parse as an int, or the
                    // branch ends in the "--" fallback.
                    String value = "0";
                    if (data != null) {
                        value = data.toString();
                    }
                    Long patchID = (Long) getTableContextValue(tableContext, "Patch.PATCHID", "saps.PATCH_ID", "p.PATCHID");
                    JSONObject payload = new JSONObject();
                    // The patch id, which the payload needs to link to the system list, is added
                    // only for a non-zero count in interactive mode. The rest of the payload is
                    // built even in export.
                    if (Integer.parseInt(value) != 0 && !isExport) {
                        payload.put("patchId", patchID);
                    }
                    // The three DISPLAYNAME keys of this branch map one-to-one to missing,
                    // installed and failed, so the final else always means failed.
                    if ("dc.common.MISSING_SYSTEMS".equals(displayNameI18N)) {
                        payload.put("selectedStatus", "missing");
                    } else if ("dc.common.INSTALLED_SYSTEMS".equals(displayNameI18N)) {
                        payload.put("selectedStatus", "installed");
                    } else {
                        payload.put("selectedStatus", "failed");
                    }

                    // viewType copies the view name only for the listed views; any other view gets
                    // no viewType entry.
                    if (viewName.equalsIgnoreCase("missingPatchFilterView")) {
                        payload.put("viewType", "missingPatchFilterView");
                    } else if (viewName.equalsIgnoreCase("installedPatchFilterView")) {
                        payload.put("viewType", "installedPatchFilterView");

                    } else if (viewName.equalsIgnoreCase("applicablePatchFilterView")) {
                        payload.put("viewType", "applicablePatchFilterView");

                    } else if (viewName.equalsIgnoreCase("applicablePatchSummaryView")) {
                        payload.put("viewType", "applicablePatchSummaryView");

                    } else if (viewName.equalsIgnoreCase("criticalMissingPatchFilterView")) {
                        payload.put("viewType", "criticalMissingPatchFilterView");

                    } else if (viewName.equalsIgnoreCase("testGroupUnapprovedPatchView")) {
                        payload.put("viewType", "testGroupUnapprovedPatchView");

                    } else if (viewName.equalsIgnoreCase("testGroupPatchView")) {
                        payload.put("viewType", "testGroupPatchView");

                    } else if (viewName.equalsIgnoreCase("testGroupApprovedPatchView")) {
                        payload.put("viewType", "testGroupApprovedPatchView");

                    } else if (viewName.equalsIgnoreCase("SSMissingPatchesFilterView")) {
                        payload.put("viewType", "SSMissingPatchesFilterView");

                    } else if (viewName.equalsIgnoreCase("SSInstalledPatchesFilterView")) {
                        payload.put("viewType", "SSInstalledPatchesFilterView");

                    } else if (viewName.equalsIgnoreCase("SSApplicablePatchesFilterView")) {
                        payload.put("viewType", "SSApplicablePatchesFilterView");

                    } else if (viewName.equalsIgnoreCase("SSCriticalMissingPatchesFilterView")) {
                        payload.put("viewType", "SSCriticalMissingPatchesFilterView");

                    }

                    // applicablePatchType is forwarded from the request attribute unchanged when
                    // present.
                    if (request.getAttribute("applicablePatchType") != null) {
                        payload.put("applicablePatchType", request.getAttribute("applicablePatchType"));
                    }

                    // The collection id is taken from either alias and stored as a string.
                    Long collnId = (Long) getTableContextValue(tableContext, "ctp.COLLECTION_ID", "ctr.COLLECTION_ID");
                    if (collnId != null) {
                        payload.put("collnId", String.valueOf(collnId));
                    }
                    columnProperties.put("PAYLOAD", payload);
                }  else if ("dc.patch.esu_activation_status".equals(displayNameI18N)) {
                    // A null status, or any value other than 0 or 1, shows "not applicable".
                    String statusText = I18N.getMsg("dc.common.NOT_APPLICABLE");
                    if(data != null) {
                        Integer status = (Integer) data;
                        if(status == 0) {
                            statusText = I18N.getMsg("dc.common.NOT_ACTIVATED");
                        }else if(status == 1) {
                            statusText = I18N.getMsg("dc.common.ACTIVATED");
                        }
                    }

                    columnProperties.put("VALUE", statusText);
                }else if (columnAlias.equals("remove_row")) {
                    Object selectedValue = null;
                    // The id placed in the row's remove payload depends on the view. Views not
                    // listed leave selectedValue null.
                    switch (viewCtx.getUniqueId()) {
                        case "selectedPatchesView":
                        case "manualConfigSelectedPatchesView":
                            selectedValue = getTableContextValue(tableContext, "Patch.PATCHID");
                            break;
                        case "selectedAppsView":
                            selectedValue = getTableContextValue(tableContext, "Product.PRODUCTID");
                            break;
                        case "selectedFamiliesView":
                            selectedValue = getTableContextValue(tableContext, "Family.FAMILYID");
                            break;
                        case "MCConfigSelectedMCView":
                        case "selectedMisconfigView":
                            selectedValue = getTableContextValue(tableContext, "Misconfiguration.MISCONFIGID");
                            break;
                    }
                    JSONObject payload = new JSONObject();
                    // String.valueOf turns a null selection into the text "null".
                    payload.put("selectedValue", String.valueOf(selectedValue));
                    columnProperties.put("PAYLOAD", payload);
                }
                else if(displayNameI18N.equals("dc.common.NAME")){
                    String collectionId;
                    String url = "webclient#/uems/patch-mgmt/";
                    JSONObject payload = new JSONObject();
                    // The redirect link needs the isExport parameter to be absent entirely, a
                    // stricter test than the isExport flag. Other cases get an empty payload.
                    if(viewName.equals("testGroupCGReportView") && (request.getParameter("isExport") == null)){
                        collectionId = tableContext.getAssociatedPropertyValue("Collection.COLLECTION_ID").toString();
                        url += "deployment/test-group/"+collectionId;
                        payload.put("redirectLink", url);
                    }
                    columnProperties.put("PAYLOAD", payload);
                }else if(columnAlias.equals("FilterSubQuery.IS_EXCLUDE") && (viewName.equalsIgnoreCase("testGroupCGReportView") || viewName.equalsIgnoreCase("apdCGListTable"))){
                    // The flag is cast and unboxed to a primitive boolean, and shown as the fixed
                    // English words Exclude or Include.
                    boolean isExclude = (boolean)tableContext.getAssociatedPropertyValue("FilterSubQuery.IS_EXCLUDE");
                    columnProperties.put("VALUE", (isExclude ? "Exclude" : "Include"));
                }
                else if("dc.common.GROUP_NAME".equals(displayNameI18N)) {
                    JSONObject payload = new JSONObject();
                    // The payload carries the raw group name and the resource id as a string, null
                    // becoming "null".
                    payload.put("selectedValue", getTableContextValue(tableContext, "Resource.NAME"));
                    Object resourceId = getTableContextValue(tableContext, "Resource.RESOURCE_ID");
                    payload.put("resourceId", String.valueOf(resourceId));
                    if(viewName.equals("DeclinedCGReportView") && (request.getParameter("isExport") == null)){
                        // For DeclinedCGReportView outside export, the customGroupId request
                        // parameter is appended to the decline-patch route.
                        String customGroupId = tableContext.getViewContext().getRequest().getParameter("customGroupId");
                        String url = "webclient#/uems/patch-mgmt/patches/decline-patch/"+customGroupId;
                        payload.put("redirectLink", url);
                    }
                    columnProperties.put("PAYLOAD", payload);
                    
                }
                else if ("upload_action".equalsIgnoreCase(columnAlias)) {
                    Long patchId;
                    // Where the patch id comes from depends on the view; views not listed fall
                    // back to PMPatchLocation.PATCHID.
                    if (viewName.equals("testGroupPatchView") || viewName.equals("testGroupDownloadPendingPatchesView") || viewName.equals("testGroupDSDownloadPendingPatchesView")) {
                        patchId = (Long) getTableContextValue(tableContext, "Patch.PATCHID", "p.PATCHID");
                    } else if(viewName.equals("APDDownloadDetailsTable") || viewName.equals("CollectionDownloadFailedPatchesView") || viewName.equals("APDDSDownloadDetailsTable")){
                        patchId = (Long) tableContext.getAssociatedPropertyValue("PATCHID");
                    } else if(viewName.equalsIgnoreCase("depPatchConfigDloadStatusView")){
                        patchId = (Long) tableContext.getAssociatedPropertyValue("DEPENDENCYPATCHID");
                    } else if (viewName.equalsIgnoreCase("patchDownloadViewTable") || viewName.equalsIgnoreCase("PatchDownloadFailedTSView") ) {
                        patchId = (Long) tableContext.getAssociatedPropertyValue("PatchStoreLocation.PATCHID");
                    } else if (viewName.equalsIgnoreCase("patchUploadViewTable")) {
                        patchId = (Long) tableContext.getAssociatedPropertyValue("Patch.PATCHID");
                    }else if(viewName.equalsIgnoreCase("patchConfigDSDownloadDetails")){
                        patchId = (Long) tableContext.getAssociatedPropertyValue("PatchDetails.PATCHID");
                    } else if(viewName.equalsIgnoreCase("uploadRequiredPatchesView")){
                        patchId = (Long) tableContext.getAssociatedPropertyValue("Patch.PATCHID");
                    }else {
                        patchId = (Long) tableContext.getAssociatedPropertyValue("PMPatchLocation.PATCHID");
                    }
                    String languageId;
                    // The language id also depends on the view and is stringified. The default
                    // source is OSLanguage.LANGUAGEID.
                    if(viewName.equalsIgnoreCase("patchConfigDSDownloadDetails")){
                        languageId = tableContext.getAssociatedPropertyValue("BODownloadStatus.LANGUAGEID").toString();
                    } else if (viewName.equalsIgnoreCase("PatchDownloadFailedTSView")) {
                        languageId = tableContext.getAssociatedPropertyValue("PatchStoreLocation.LANGUAGEID").toString();
                    }
                    else{
                        languageId = tableContext.getAssociatedPropertyValue("OSLanguage.LANGUAGEID").toString();
                    }
                    
                    JSONObject payload = new JSONObject();

                    payload.put("patchId", patchId);
                    payload.put("languageId", languageId);

                    // The show flag is set only for users in PatchMgmt_Write, checked directly on
                    // the request. Without that role the payload lacks show entirely.
                    if(request.isUserInRole("PatchMgmt_Write")){
                        // The DS download views read BODownloadStatus; all other views read
                        // PatchStoreLocation.
                        String statusCol = viewName.equals("APDDSDownloadDetailsTable") || viewName.equals("patchConfigDSDownloadDetails") || viewName.equals("testGroupDSDownloadPendingPatchesView") ? "BODownloadStatus.STATUS_ID" :"PatchStoreLocation.STATUS_ID";
                        Object downloadStatus = tableContext.getAssociatedPropertyValue(statusCol);
                        Object uploadStatus = tableContext.getAssociatedPropertyValue("UploadedPatchDetails.STATUS_ID");
                        // isLinuxPlatFormPatches takes a list, so the single patch id is wrapped
                        // in one.
                        ArrayList<Long> patches = new ArrayList<Long>();
                        patches.add(patchId);

                        // Example: download status 223, no upload record and a non-Linux patch
                        // gives show true. The same row with upload status 221 gives false. In the
                        // two upload views the download status is ignored.
                        if ((downloadStatus != null && Integer.parseInt(downloadStatus.toString()) == 223) || viewName.equalsIgnoreCase("patchUploadViewTable") || viewName.equalsIgnoreCase("uploadRequiredPatchesView")) {
                            if ((uploadStatus != null && Integer.parseInt(uploadStatus.toString()) == 221) || EPMDataProvider.getInstance().isLinuxPlatFormPatches(patches)) { // No I18N
                                payload.put("show", false);
                            } else {
                                payload.put("show", true);
                            }
                        } else {
                            payload.put("show", false);
                        }
                    }
                    columnProperties.put("PAYLOAD", payload);
                }
                else if (Arrays.asList("ConfigStatusDefn.LABEL","csd.LABEL").contains(columnAlias)) {
                    // The status label is an i18n key translated for VALUE in both modes.
                    columnProperties.put("VALUE", I18N.getMsg((String) data));
                }
                else if ("dc.common.ACTION".equals(displayNameI18N)) {
                    if(viewName.equals("DeclinedCustomGroupListView")) {
                        JSONObject payload = new JSONObject();
                        // Actions appear only for admins of patch or vulnerability management.
                        // Other users get the "not authorized" text instead.
                        if(!(TransformerUtils.isUserInRole(request, "PatchMgmt_Admin") || TransformerUtils.isUserInRole(request,"VulnerabilityMgmt_Admin"))){
                            payload.put("showActions", false);
                            payload.put("defaultText", I18N.getMsg("dc.common.not_authorized"));
                        } else {
                            payload.put("showActions", true);
                        }
                        columnProperties.put("PAYLOAD", payload);
                    }
                } else if ("desktopcentral.patch.common.rebootRequired".equals(displayNameI18N)) {
                    // Defaults to "No". It becomes "Yes" only when the reboot flag is true, both
                    // times are present and the last boot is earlier than the install.
                    String rebootRequired = I18N.getMsg("dc.common.NO");
                    Long lastBootTime = (Long)tableContext.getAssociatedPropertyValue("ac.last_bootup_time");
                    Long installedTime = (Long)tableContext.getAssociatedPropertyValue("ips.INSTALLED_TIME");
                    Boolean systemRebootStatus = (Boolean) data;
                    if(installedTime != null) {
                        // Example: installed at 1000 and last boot at 900 means no reboot since
                        // install, so "Yes". A last boot at 1100 keeps "No".
                        if(systemRebootStatus != null && (systemRebootStatus == true) && lastBootTime != null && (lastBootTime < installedTime)){
                            rebootRequired = I18N.getMsg("dc.common.YES");
                        }
                    }
                    columnProperties.put("VALUE", rebootRequired);
                }else if("SASC.CUSTOMERCOUNT".equalsIgnoreCase(columnAlias)){
                        JSONObject payload = new JSONObject();
                        // The patch id for the customer count link comes from either alias and may
                        // be null.
                        Long patchId =  (Long) getTableContextValue(tableContext, "Patch.PATCHID", "p.PATCHID");
                        payload.put("patchId", patchId);
                    columnProperties.put("PAYLOAD", payload);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while rendering cell value for Column Alias = " + tableContext.getPropertyName(), ex);
            columnProperties.put("VALUE", "--");
        }

    }
    
    /**
     * The checks run in a fixed order and the first decisive one wins. The download and upload
     * views never disable, and recent patches return before the superseded flag is read.
     */
    private boolean isDisableCheckbox(TransformerContext tableContext) {
        ViewContext viewCtx = tableContext.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
        String viewName = viewCtx.getUniqueId();
        if(Arrays.asList("patchDownloadViewTable", "patchUploadViewTable").contains(viewName)) {
            return false;
        }
        if(PatchDBHandler.isSupersededPatchesExtensionSupported()) {
            // A missing release time defaults to 0L so the comparison can run. Patches released at
            // or after the threshold from getSupersededMonthsInMills stay enabled.
            Long releasedTime = (Long)TransformerUtils.getTableContextValue(tableContext, 0L,"PatchDetails.RELEASEDTIME", "pd.RELEASEDTIME");
            Long supersededMonthsInMillis = PatchDBHandler.getSupersededMonthsInMills();
            if(releasedTime >= supersededMonthsInMillis) {
                return false;
            }
        }
        // A missing superseded flag defaults to "0"; only "1" disables the checkbox.
        String isSupersededColValue = TransformerUtils.getTableContextValue(tableContext,"0",new String[]{"Patch.ISSUPERCEDED", "p.ISSUPERCEDED"}).toString();
        if(isSupersededColValue.equalsIgnoreCase("1")) {
            return true;
        } else if(viewName.equalsIgnoreCase("SupportedPatchesView") || viewName.equalsIgnoreCase("LatestPatchesView")) {
            Integer patchStatus = (Integer)TransformerUtils.getTableContextValue(tableContext, new String[]{"PMPatchType.STATUS"});
            // For PMPatchType status 6 in these two views, the checkbox stays enabled when
            // partially superseded handling is on.
            if(patchStatus!=null && patchStatus == 6) {
                if(PatchTransformerUtil.isPartiallySupersededEnabled(request)){
                    return false;
                }
                Integer patchAffStatus = (Integer)TransformerUtils.getTableContextValue(tableContext, new String[]{"TechAffPatchStatus.STATUS_ID"});
                // Otherwise it is disabled unless the technician affected status is 202 or 201.
                return !(patchAffStatus != null && (patchAffStatus == 202 || patchAffStatus == 201));
            }
        }
        else if(viewName.equals("PatchViewForConfiguration") && getTableContextValue(tableContext, "Patch.PATCHID") == null) {
            return true;
        }
        else if(Arrays.asList("declinePatchesViewTable", "declineFamilyViewTable", "declineAppsViewTable").contains(viewName) && !TransformerUtils.isUserInRole(request, "PatchMgmt_Admin")) {
            return true;
        }

        return false;
    }
    
       @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        ViewContext viewCtx = tableContext.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
        String viewName = viewCtx.getUniqueId();
        String selectedTab = request.getParameter("selectedTab");
        String columnalias = tableContext.getPropertyName();
        String displayNameI18N = (String) tableContext.getColumnConfigRow().get("DISPLAYNAME");
        String isExportStr = request.getParameter("isExport");
        boolean isExport = (isExportStr!=null && isExportStr.equalsIgnoreCase("true"))?true:false;


        boolean patchWrite = TransformerUtils.isPatchMgmtWriteUser(request);
        boolean vulnerabilityMgmtWrite = TransformerUtils.isUserInRole(request, "VulnerabilityMgmt_Write");
        boolean isCustomerPatchStatusColumnRenderable = ViewsUtil.getInstance().isCustomerPatchStatusColummnsRenderable(viewName, columnalias);
        if (!isCustomerPatchStatusColumnRenderable) {
            return false;
        }
        boolean patchRead = false;
        // Read access is consulted only for PatchScanStatus. Everywhere else patchRead stays
        // false.
        if (viewName.equalsIgnoreCase("PatchScanStatus")) {
            patchRead = TransformerUtils.isPatchMgmtReadUser(request);
        }
        // For the checkbox column, PatchScanStatus always shows it outside export. The two system
        // views then need patch write, and the misconfiguration and uninstall views need
        // vulnerability write.
        if (columnalias.equalsIgnoreCase("checkbox")) {
            if (!isExport && viewCtx.getUniqueId().equals("PatchScanStatus")) {
                return true;
            } else if (!isExport && viewName.equalsIgnoreCase("PatchScanStatus")) {
                return true;
            } else if ((!patchWrite) && (viewName.equalsIgnoreCase("SystemVulnMgmtViewTable") || viewName.equalsIgnoreCase("CriticalThreatSystemsView"))) {
                return false;
            } else if ((!vulnerabilityMgmtWrite) && (viewName.equalsIgnoreCase("SysMisconfiguredSystems") || viewName.equalsIgnoreCase("selectedMisconfigView") || viewName.equalsIgnoreCase("FailedMisconfiguredSystems") || viewName.equalsIgnoreCase("FailedUninstallSystems"))) {
                return false;
            } else {
                // Remaining views show the checkbox to write users, and to read users where
                // patchRead applies, except in the three selected-item views and in export.
                if (!isExport && (patchWrite || patchRead)) {
                    //Patch read users also get the checkbox column
                    Set<String> excludedViews = new HashSet<String>();
                    excludedViews.add("selectedPatchesView");
                    excludedViews.add("selectedAppsView");
                    excludedViews.add("selectedFamiliesView");
                    return !excludedViews.contains(viewCtx.getUniqueId());
                }
                return false;

            }
        } else if ("dc.common.PATCH_STATUS".equals(displayNameI18N)) {
            // Patch status is hidden only in allPatchesViewTableEC; all other views fall through
            // to the final true.
            if (viewName.equals("allPatchesViewTableEC")) {
                return false;
            }
        } else if ("dc.common.DS_DOWNLOAD_STATUS".equals(displayNameI18N)) {
            // The DS and regular download status columns exclude each other through
            // isDSDirectDownloadEnabled, except in patchDownloadViewTable, which shows both.
            if (viewCtx.getUniqueId().equals("patchDownloadViewTable")) {
                return true;
            }
            return PatchUtil.getInstance().isDSDirectDownloadEnabled();
        } else if ("dc.common.DOWNLOAD_STATUS".equals(displayNameI18N)) {
            if (viewCtx.getUniqueId().equals("patchDownloadViewTable")) {
                return true;
            }
            return !PatchUtil.getInstance().isDSDirectDownloadEnabled();
        } else if ("desktopcentral.patch.common.rebootRequired".equals(displayNameI18N)) {
            Long collectionID = null;
            // The collection id comes from the request parameter, parsed as a long, or else from a
            // Long request attribute. A non-numeric parameter throws out of this method.
            if (request.getParameter("collectionID") == null) {
                collectionID = (Long) request.getAttribute("collectionID");
            } else {
                collectionID = Long.parseLong(request.getParameter("collectionID"));
            }
            // The reboot-required column appears only for a collection that isPatchConfig accepts;
            // a missing collection id hides it.
            if (collectionID != null && PatchUtil.getInstance().isPatchConfig(collectionID)) {
            return true;
            }
            return false;
        } else if (columnalias.equals("remove_row")) {
            Set<String> excludedViews = new HashSet<String>();
            excludedViews.add("selectPatchesView");
            excludedViews.add("selectAppsView");
            excludedViews.add("selectFamiliesView");
            // The remove column is hidden in the three listed views and shown in every other view.
            return !excludedViews.contains(viewCtx.getUniqueId());
        } else if (columnalias.equals("upload_action")) {
            // The upload action column is hidden in export and shown otherwise.
            if (isExport) {
                    return false;
                } else {
                return true;
        } 
        } else if ("CustomerInfo.CUSTOMER_NAME".equals(columnalias)) {
            // Customer names show only in MSP setups, and there only in the Reports tab or the two
            // affected and failed systems views.
            if (!CustomerInfoUtil.getInstance().isMSP()) {
                return false;
            }
            if ("Reports".equalsIgnoreCase(selectedTab) ||
                    "AffectedSystemsViewEmber".equalsIgnoreCase(viewName) ||
                    "FailedSystemsViewEmber".equalsIgnoreCase(viewName)) {
                return true;
            } else {
                return false;
            }
        }
        // Columns not matched above, and branches that fall through, are shown.
        return true;
    }
    
    /**
     * Returns the first non-null associated value in argument order, or null when none has one or
     * no alias is given. Example: with Patch.PATCHID absent and saps.PATCH_ID set, the saps value
     * is returned.
     */
    private Object getTableContextValue(TransformerContext tableContext, String... columnAlias) {
        Object data = null;
        for (String alias : columnAlias) {
            data = tableContext.getAssociatedPropertyValue(alias);
            if (data != null) {
                return data;
            }
        }
        return data;
    }
    
}
