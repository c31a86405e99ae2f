/*
 * Decides which columns of the certificate sync views are shown and rewrites the displayed text of
 * status and remark cells. checkIfColumnRendererable hides any column whose display name contains
 * the localized Action label when the request is an export or the user lacks the Common_Write
 * role. In every other case it defers to the parent. renderCell lets the parent render first, then
 * replaces the rendered value for sync-status columns with a label for codes 2, 1 and 0. For the
 * remarks column it puts in a localized message instead. Rendering exceptions are logged with the
 * attributes gathered so far instead of being thrown.
 */
package com.me.galderel.webclient.certificate;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CertificateSyncDetailsViewTransformer extends DefaultTransformer {

    private Logger logger = Logger.getLogger("SecurityLogger");

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        ViewContext viewCtx = tableContext.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
        String displyColumn = tableContext.getDisplayName();
        String isExport = request.getParameter(CertificateSyncDetailsViewConstants.isExport);
        if (displyColumn.contains(I18N.getMsg("dc.common.ACTION"))) {

            // Any isExport parameter counts as an export, even an empty one, because only its
            // presence is checked.
            if (isExport != null) {
                return false;
            }
            boolean hasPrivilege = request.isUserInRole("Common_Write");
            if (!hasPrivilege) {
                return false;
            }
        }
        return super.checkIfColumnRendererable(tableContext);
    }

    @Override
    public void renderCell(TransformerContext context) {
        HashMap columnProperties = null;
        try {
            // The parent renders first so that the map fetched next already holds its attributes,
            // which this method then overwrites.
            super.renderCell(context);
            columnProperties = context.getRenderedAttributes();
            // The match uses contains, so every property whose name includes the SYNC_STATUS
            // constant is handled here, while REMARKS must match exactly.
            if (context.getPropertyName().contains(CertificateSyncDetailsViewConstants.SYNC_STATUS)) {
                Object syncStatus = context.getAssociatedPropertyValue(CertificateSyncDetailsViewConstants.SYNC_STATUS);

                // A null status becomes -1, which matches no code below, so the parent's rendered
                // value stays; a non-Integer value throws ClassCastException and is logged.
                Integer category = (syncStatus != null) ? (Integer) syncStatus : -1;
                if (category == 2) {
                    columnProperties.put(CertificateSyncDetailsViewConstants.VALUE, CertificateSyncDetailsViewConstants.SUCCEEDED);

                } else if (category == 1) {
                    columnProperties.put(CertificateSyncDetailsViewConstants.VALUE, CertificateSyncDetailsViewConstants.FAILED);

                } else if (category == 0) {
                    columnProperties.put(CertificateSyncDetailsViewConstants.VALUE, CertificateSyncDetailsViewConstants.YET_TO_APPLY);

                }

            } else if (context.getPropertyName().equals(CertificateSyncDetailsViewConstants.REMARKS)) {

                String remarks = (String) context.getAssociatedPropertyValue(CertificateSyncDetailsViewConstants.REMARKS);
                // A null DS_STATUS leaves the stored key as it is; it is still translated below.
                Object dsStatus = context.getAssociatedPropertyValue(CertificateSyncDetailsViewConstants.DS_STATUS);
                // A DS_STATUS of 21 replaces whatever remark key is stored with the yet-to-install
                // key.
                if (dsStatus != null && (int) dsStatus == 21) {
                    remarks = "dc.db.som.status.yet_to_install";
                }
                // The remark, stored or replaced, is treated as a message key and translated
                // before it is displayed.
                remarks = I18N.getMsg(remarks);

                columnProperties.put(CertificateSyncDetailsViewConstants.VALUE, remarks);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occur in CertificateSyncDetailsView Transformer {0} for columnProperties {1}", new Object[]{e, columnProperties});
        }
    }
}
