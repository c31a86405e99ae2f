/*
 * Customizes the Remarks and Actions cells of the certificate view after default rendering. Each
 * cell reads its row's edition, status code, remark key, remark arguments and auto-upload flag,
 * plus the edition's resource count from the request attribute set by the view controller. For
 * Remarks it sorts the row into a RemarkStatus, picks a help-article link for failure codes, and
 * replaces the value with the localized remark plus an extra phrase. For Actions it builds a
 * payload telling the client whether delete and machine selection are disabled and why; other
 * columns keep the default rendering.
 */
package com.me.uems.patch_mgmt.redhat_settings.onpremise.webclient;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.uems.patch_mgmt.redhat_settings.constants.RhCertStatusCode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class RedhatCertViewColumnTransformer extends DefaultTransformer {
    private static final Logger REDHAT_LOGGER = Logger.getLogger("RedhatPatchManagementLogger");
    /**
     * The enum name, not its ordinal, is sent to the client as the payload's statusCode.
     */
    enum RemarkStatus {SUCCESS, FAILED, YET_TO_APPLY, UNKNOWN}

    @Override
    public void renderCell(TransformerContext tableContext){
        SyMLogger.log(REDHAT_LOGGER.getName(), Level.FINE,"Entered into RedhatCertViewColumnTransformer.renderCell()");
        try{
            super.renderCell(tableContext);
            ViewContext viewContext = tableContext.getViewContext();
            HttpServletRequest request = viewContext.getRequest();

            HashMap columnProperties = tableContext.getRenderedAttributes();
            tableContext.getViewContext().getUniqueId();
            String displayName = tableContext.getDisplayName();

            String edition = (String) tableContext.getAssociatedPropertyValue("RedhatCertDetails.EDITION");
            Integer statusCode = (Integer)tableContext.getAssociatedPropertyValue("RedhatCertDetails.STATUS_CODE");
            String remarks = (String) tableContext.getAssociatedPropertyValue("RedhatCertDetails.REMARKS");
            String remarkArgs = (String) tableContext.getAssociatedPropertyValue("RedhatCertDetails.REMARKS_ARGS");
            Boolean isAutoUpload = (Boolean) tableContext.getAssociatedPropertyValue("RedhatCertDetails.IS_AUTO_UPLOAD");
            HashMap<String, Long> resourceCountMap = (HashMap<String, Long>) request.getAttribute("redhatResourceCountByEdition");

            // An edition missing from the map yields 0; if the attribute itself is absent, this
            // throws and the cell shows "--".
            Long resourceCount = resourceCountMap.getOrDefault(edition, 0l);

            // Columns are told apart by comparing the display name with the localized header text,
            // so the match uses the current locale's message.
            if (I18N.getMsg("dc.common.REMARKS", new Object[0]).equals(displayName)) {
                // Define remarks JSON data
                String remarkCode;
                // Success is decided by the remark key, while the other classes are decided by
                // status code. The first match wins, so a row with the reachable-domain remark is
                // SUCCESS even if its status code is in the failed group.
                if (RhCertStatusCode.CERT_VALID_DOMAIN_REACHABLE_STATUS_CODE.getRemark().equals(remarks)) {
                    remarkCode = RemarkStatus.SUCCESS.name();
                } else if (RhCertStatusCode.CERT_ZIP_CHECKSUM_MISMATCH_STATUS_CODE.getStatusCode().equals(statusCode) ||
                        RhCertStatusCode.CERT_INVALID_DOMAIN_UNREACHABLE_STATUS_CODE.getStatusCode().equals(statusCode) ||
                        RhCertStatusCode.CERT_DELETED_EDITION_UN_MANAGED_STATUS_CODE.getStatusCode().equals(statusCode) ||
                        RhCertStatusCode.CERT_EXPIRED_STATUS_CODE.getStatusCode().equals(statusCode) ||
                        RhCertStatusCode.CERT_UPLOAD_RETRY_EXCEEDED.getStatusCode().equals(statusCode)) {
                    remarkCode = RemarkStatus.FAILED.name();
                } else if (RhCertStatusCode.REQUESTING_CERT_STATUS_CODE.getStatusCode().equals(statusCode) ||
                        RhCertStatusCode.CERT_YET_TO_UPLOAD_STATUS_CODE.getStatusCode().equals(statusCode) ||
                        RhCertStatusCode.NOMINATED_AGENT_CERT_YET_TO_UPLOAD_STATUS_CODE.getStatusCode().equals(statusCode) ||
                        RhCertStatusCode.CERT_UPLOAD_SUCCESS_STATUS_CODE.getStatusCode().equals(statusCode) ||
                        RhCertStatusCode.CERT_ABOUT_TO_EXPIRY_STATUS_CODE.getStatusCode().equals(statusCode)||
                        RhCertStatusCode.AGENT_UNINSTALLED_STATUS_CODE.getStatusCode().equals(statusCode)) {
                    remarkCode = RemarkStatus.YET_TO_APPLY.name();
                } else {
                    remarkCode = RemarkStatus.UNKNOWN.name();
                }

                // Both lists come from RhCertStatusCode; the upload-failure list is tested first,
                // so a code found in both gets the upload-issues article.
                boolean certificateUploadFailure = RhCertStatusCode.getCertificateUploadFailureStatusList().contains(statusCode);
                boolean certificateConnectivityFailure = RhCertStatusCode.getCertificateFailureStatusList().contains(statusCode);
                String readKBUrl = null;

                if (certificateUploadFailure || certificateConnectivityFailure) {
                    // Product flags are tried in the order PMP, VMP, MSP and the first true one
                    // picks the article; if none is true, the default article set just before is
                    // kept.
                    boolean isPMP = CustomerInfoUtil.isPMP();
                    boolean isVMP = CustomerInfoUtil.isVMPProduct();
                    boolean isMSP = CustomerInfoUtil.getInstance().isMSP();

                    if (certificateUploadFailure) {
                        readKBUrl = "https://www.vendor.example/products/desktop-central/kb/redhat-certificate-upload-issues.html";
                        if (isPMP) {
                            readKBUrl = "https://www.vendor.example/patch-management/knowledge-base/redhat-certificate-upload-issues.html";
                        } else if (isVMP) {
                            readKBUrl = "https://www.vendor.example/vulnerability-management/knowledge-base/redhat-certificate-upload-issues.html";
                        } else if (isMSP) {
                            readKBUrl = "https://www.vendor.example/desktop-management-msp/redhat-certificate-upload-issues.html";
                        }
                    } else {
                        readKBUrl = "https://www.vendor.example/products/desktop-central/kb/redhat-certificate-upload-connectivity-issues.html";
                        if (isPMP) {
                            readKBUrl = "https://www.vendor.example/patch-management/knowledge-base/redhat-certificate-upload-connectivity-issues.html";
                        } else if (isVMP) {
                            readKBUrl = "https://www.vendor.example/vulnerability-management/knowledge-base/redhat-certificate-upload-connectivity-issues.html";
                        } else if (isMSP) {
                            readKBUrl = "https://www.vendor.example/desktop-management-msp/redhat-certificate-upload-connectivity-issues.html";
                        }
                    }
                }

                // Construct payload
                JSONObject payload = new JSONObject();
                // resCount is the edition-wide count, not this row's; readKBUrl is present only
                // for the two failure groups.
                payload.put("statusCode", remarkCode);
                payload.put("resCount", resourceCount);
                if (readKBUrl != null) {
                    payload.put("readKBUrl", readKBUrl);
                }

                // alt text:
                String content = "";
                // Whether extra text is added depends on the remark key, not the status code.
                // isAutoUpload is unboxed, so a null flag on a listed remark throws and the cell
                // shows "--".
                List<String> altTextRequiredStatus = Arrays.asList(
                        RhCertStatusCode.CERT_ZIP_CHECKSUM_MISMATCH_STATUS_CODE.getRemark(),
                        RhCertStatusCode.CERT_INVALID_DOMAIN_UNREACHABLE_STATUS_CODE.getRemark(),
                        RhCertStatusCode.CERT_EXPIRED_STATUS_CODE.getRemark(),
                        RhCertStatusCode.AGENT_FAILED_TO_UPLOAD_CERT.getRemark(),
                        RhCertStatusCode.AGENT_UNINSTALLED_STATUS_CODE.getRemark()
                );

                if (altTextRequiredStatus.contains(remarks)) {
                    if(isAutoUpload){
                        content = ", " + I18N.getMsg("dc.patch.redhat.val_cert_uploaded_by_other_agent",new Object[0]);
                    }
                    else{
                        content = ". " + I18N.getMsg("dc.patch.redhat.choose_alt_machine",new Object[0]);
                    }
                }

                // Only the retry-exceeded remark is formatted with remarkArgs as its single
                // argument; every other remark key is resolved with no arguments.
                if (RhCertStatusCode.CERT_UPLOAD_RETRY_EXCEEDED.getRemark().equals(remarks)) {
                    remarks = I18N.getMsg(remarks, new Object[]{remarkArgs});
                } else {
                    remarks = I18N.getMsg(remarks, new Object[0]);
                }

                columnProperties.put("PAYLOAD", payload);
                // For example, a non-auto-upload row with an expired remark renders as its
                // localized remark followed by ". " and the choose-another-machine message.
                columnProperties.put("VALUE", remarks+content);

            } else if (I18N.getMsg("dc.common.ACTIONS", new Object[0]).equals(displayName)) {
                JSONObject payload = new JSONObject();
                boolean disableDelete = false;
                String desc = null;
                boolean disableMachineSelection = false;

                // Machine selection is disabled when fewer than two resources share the edition,
                // unless exactly one does and the remark is agent-uninstalled. So a count of 0
                // disables it, 1 with that remark keeps it enabled, and 1 otherwise disables it.
                if (resourceCount < 2 && !(resourceCount == 1 && RhCertStatusCode.AGENT_UNINSTALLED_STATUS_CODE.getRemark().equals(remarks))) { //To Handle Agent Uninstalled scenario(If Agent is uninstalled we have to provide Delete option)
                    disableMachineSelection = true;
                    desc =  I18N.getMsg("dc.patch.redhat.action_disable_desc.one_res",new Object[0]);
                }
                // These status branches run after the count check and replace its description.
                // Requesting and yet-to-upload states disable both actions, as does upload
                // success. The edition-unmanaged state disables only delete and leaves the
                // selection flag from the count check.
                if (RhCertStatusCode.REQUESTING_CERT_STATUS_CODE.getStatusCode().equals(statusCode) ||
                        RhCertStatusCode.NOMINATED_AGENT_CERT_YET_TO_UPLOAD_STATUS_CODE.getStatusCode().equals(statusCode) ||
                        RhCertStatusCode.CERT_YET_TO_UPLOAD_STATUS_CODE.getStatusCode().equals(statusCode)) {

                    disableDelete = true;
                    disableMachineSelection = true;
                    desc =  I18N.getMsg("dc.patch.redhat.action_disable_desc.yet_to_upload",new Object[0]);

                } else if (RhCertStatusCode.CERT_UPLOAD_SUCCESS_STATUS_CODE.getStatusCode().equals(statusCode)) {
                    disableDelete = true;
                    disableMachineSelection = true;
                    desc =  I18N.getMsg("dc.patch.redhat.action_disable_desc.val_inprogress",new Object[0]);

                } else if(RhCertStatusCode.CERT_DELETED_EDITION_UN_MANAGED_STATUS_CODE.getStatusCode().equals(statusCode)){
                    disableDelete = true;
                    desc =  I18N.getMsg("dc.patch.redhat.action_disable_desc.edition_unmanaged",new Object[0]);
                }
                else if (RhCertStatusCode.AGENT_UNINSTALLED_STATUS_CODE.getRemark().equals(remarks)){
                    disableDelete = true;
                }

                payload.put("disableDelete", disableDelete);
                payload.put("disableMachineSelection", disableMachineSelection);
                // disabledDescription is sent only when some rule above set one.
                if(desc!=null) {
                    payload.put("disabledDescription", desc);
                }
                columnProperties.put("PAYLOAD", payload);
            }
        }
        catch (Exception ex) {
            // Any failure while rendering replaces the cell value with "--", while attributes
            // already set by the default rendering stay in place.
            SyMLogger.log(REDHAT_LOGGER.getName(), Level.WARNING,"Exception occurred while rendering cell value for redhat cert details view ", ex);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }

    }
}
