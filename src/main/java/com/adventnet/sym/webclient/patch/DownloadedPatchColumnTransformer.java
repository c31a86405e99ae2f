/*
 * Customizes how a patch table view renders column headers and cells, and decides which columns
 * appear. Columns are identified by comparing the display name with localized messages, so the
 * matching holds in any locale. renderCell writes each formatted value into the rendered
 * attributes map under "VALUE". It emits HTML only when the request has no isExport parameter, and
 * plain text for exports. checkIfColumnRendererable filters columns before the base role check.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DownloadedPatchColumnTransformer extends NewViewRolecheckerTransformer {

    private static final Logger LOGGER = Logger.getLogger(DownloadedPatchColumnTransformer.class.getName());
    @Override
    public void renderHeader(TransformerContext tableContext) {
        LOGGER.log(Level.FINE, "Entered into DownloadedPatchColumnTransformer.renderHeader()");
        // The base renderer runs first, so the VALUE set below overrides whatever it produced.
        super.renderHeader(tableContext);
        ViewContext viewCtx = tableContext.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
        String isExport = request.getParameter("isExport");
        HashMap headerProperties = tableContext.getRenderedAttributes();
        String displyColumn = tableContext.getDisplayName();

        // The download status header is relabeled only for the view with unique id
        // patchDownloadViewTable, and only when direct download is enabled.
        if ((viewCtx.getUniqueId()).equals("patchDownloadViewTable") && (PatchUtil.getInstance().isDSDirectDownloadEnabled()) && tableContext.getDisplayName().equals(I18N.getMsg("dc.common.DOWNLOAD_STATUS"))) {
           headerProperties.put("VALUE", I18N.getMsg("dc.common.DS_DOWNLOAD_STATUS"));
        }
        LOGGER.log(Level.FINE, "Finished Executing DownloadedPatchColumnTransformer.renderHeader()");
    }
    /**
     * Only the first branch whose localized name matches the display name sets VALUE. Columns that
     * match no branch keep whatever super.renderCell produced.
     */
    public void renderCell(TransformerContext tableContext) {
        LOGGER.log(Level.FINE, "Entered into DownloadedPatchColumnTransformer.renderCell()");
        try {
            super.renderCell(tableContext);
            ViewContext viewContext = tableContext.getViewContext();
            HttpServletRequest request = viewContext.getRequest();
            String propertyName = tableContext.getPropertyName();
            Object data = tableContext.getPropertyValue();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String displyColumn = tableContext.getDisplayName();
            String	viewName = tableContext.getViewContext().getUniqueId();
            String patchid = null;
            // The patch id comes from Patch.PATCHID in the upload view and from
            // PatchStoreLocation.PATCHID in every other view. If that value is null, toString
            // throws, and the catch block renders "--".
            if(viewName.equals("patchUploadViewTable")) {
                patchid = tableContext.getAssociatedPropertyValue("Patch.PATCHID").toString();
            }
            else {
                patchid = (tableContext.getAssociatedPropertyValue("PatchStoreLocation.PATCHID")).toString();
            }
            // This is read from a request attribute, not from PatchUtil. It is unboxed only when
            // the remote office branch is reached, because && short-circuits; a null there throws
            // and the cell becomes "--".
            Boolean isDirectDownloadEnabled = (Boolean)request.getAttribute("isDirectDownloadEnabled");
            String isExport = request.getParameter("isExport");

            // The checkbox appears only outside export and only for users in the PatchMgmt_Write
            // role. Its value joins patch and language ids; for example, patch 101 with language 3
            // gives "101_3".
            if (I18N.getMsg("dc.common.CHECKBOX_COLUMN").equals(displyColumn) && isExport == null && request.isUserInRole("PatchMgmt_Write") ) {
                String languageid = tableContext.getAssociatedPropertyValue("OSLanguage.LANGUAGEID").toString();
                String checkvalue = patchid+"_"+languageid;
                String supercededPatch=null;
                String rename = "<input type=\"checkbox\" value=\""+checkvalue+"\" name=\"object_list\" onclick=\"\">";
                if(tableContext.getAssociatedPropertyValue("Patch.SUPERCEDEDBY")!=null){
                    supercededPatch=tableContext.getAssociatedPropertyValue("Patch.SUPERCEDEDBY").toString();
                }
                columnProperties.put("VALUE", rename);
            }
            else if ((I18N.getMsg("dc.common.LANGUAGE")).equals(displyColumn)) {
                // The stored language value is itself a message key, so it is translated before
                // display.
                columnProperties.put("VALUE", I18N.getMsg(((String) data)));
            }
            else if ((I18N.getMsg("dc.patch.xml.Size_(in_KB)")).equals(displyColumn)) {
                Long size = (Long) data;
                // A null size is treated as 0 bytes before it is formatted.
                size = (size == null) ? Long.valueOf(0L) : size;
                String displySize = PatchUtil.getInstance().byteCountToDisplaySize(size);
                String valueStr = displySize;

                if (isExport == null) {
                    // The span keeps the size on one line in the page, while exports get the bare
                    // text.
                    valueStr = "<span class='dontwrap'>" + displySize + "</span>";
                }
                columnProperties.put("VALUE", valueStr);
            }

            else if ((I18N.getMsg("dc.common.DOWNLOAD_STATUS")).equals(displyColumn)) {
                String key = "dc.patch.patchviews.Not_yetdownloaded";
                String imgName = "/images/yettodownload.png";
                // A null status means the patch is not yet downloaded and gets the default key and
                // icon. Otherwise the data is a message key, and the icon comes from
                // PatchStoreStatusDefn.IMAGE_NAME.
                if(!(data == null )){
                    key = (String) data;
                    imgName = (String) tableContext.getAssociatedPropertyValue("PatchStoreStatusDefn.IMAGE_NAME");
                }
                String label = I18N.getMsg(key);
                String displayValue = label;
                if (isExport == null) {
                    displayValue = "<img src='" + imgName + "'>&nbsp;&nbsp;" + label;
                }
                columnProperties.put("VALUE", displayValue);
            }

            else if ((I18N.getMsg("dc.common.DEPLOY_STATUS")).equals(displyColumn)) {
                String statusDet = "";
                 if(!(data == null)) {
                     // Codes up to 3 count as in progress and anything higher as completed. For
                     // example, 2 gives in progress and 4 gives completed; null means not yet
                     // deployed.
                     int status = (Integer) data;
                     if(status <= 3){
                     statusDet = I18N.getMsg("dc.db.config.status.in_progress");
                     }
                     else {
                            statusDet = I18N.getMsg("dc.common.COMPLETED");
                     }
                 }
                 else {
                     statusDet = I18N.getMsg("dc.patch.dloadpatchtr.Not_YetDeployed");
                 }
                 columnProperties.put("VALUE", statusDet);

            }


            else if ((I18N.getMsg("dc.common.APPROVE_STATUS")).equals(displyColumn)) {
                    String key = "desktopcentral.patch.not_approved";
                    String imgName = "/images/unapproved_icon.gif";
                    // This mirrors the download status branch: null falls back to not approved
                    // with the unapproved icon. Otherwise the key comes from the data and the
                    // image from ConfigStatusDefn.IMAGE_NAME.
                    if(!(data == null )){
                        key = (String) data;
                        imgName = (String) tableContext.getAssociatedPropertyValue("ConfigStatusDefn.IMAGE_NAME");
                    }
                    String label = I18N.getMsg(key);
                    String displayValue = label;
                    if (isExport == null) {
                        displayValue = "<img src='" + imgName + "'>&nbsp;&nbsp;" + label;
                    }
                    columnProperties.put("VALUE", displayValue);
                }
            else if ((I18N.getMsg("dc.patch.xml.Superceded_By")).equals(displyColumn)) {
                if(!(data == null )) {
                    // The raw value is shown when present, and the literal "NA" is shown
                    // otherwise.
                    columnProperties.put("VALUE", data);
                }
                else {
                    columnProperties.put("VALUE", "NA");
                }
            }
            else if ((I18N.getMsg("dc.common.REMOTE_OFFICE")).equals(displyColumn) && isDirectDownloadEnabled) {
                String branchOfficeName = (String) tableContext.getAssociatedPropertyValue("BRANCH_OFFICE_NAME");
                columnProperties.put("VALUE", branchOfficeName);
          }
        }
        catch (Exception ex) {
            // Any failure while formatting leaves the cell showing "--" instead of breaking the
            // whole table render.
            LOGGER.log(Level.WARNING, "Exception occured while rendering cell value for downloadedpatchscan view ");
            ex.printStackTrace();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }
    }

    /**
     * Returning false keeps a column out of the rendered view.
     */
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        ViewContext viewCtx = tableContext.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
        String displyColumn = tableContext.getDisplayName();
        String isExport = request.getParameter("isExport");
        // Exports always drop the checkbox column; this comparison ignores case, unlike the others
        // in this class.
        if(isExport!=null && displyColumn.equalsIgnoreCase(I18N.getMsg("dc.common.CHECKBOX_COLUMN"))) {
            return false;
        }
        else if(displyColumn.equals(I18N.getMsg("dc.common.REMOTE_OFFICE"))) {
            // Remote office is shown only when isExport is exactly "true" and direct download is
            // enabled. It is hidden in the normal page view.
            if(isExport!=null && isExport.equals("true") && PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
            return true;
            }
            else {
                return false;
            }
        }
        else{
            // All other columns fall back to the base class rule.
            return super.checkIfColumnRendererable(tableContext);
        }
    }
}
