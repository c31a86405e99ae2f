/*
 * Renders the cells of a software package status table by first applying the default rendering and
 * then overriding the rendered "VALUE" attribute for four columns, chosen by the column's property
 * name. The label and operation columns get localized text, the remarks column keeps its raw text
 * plus a JSON payload with an error flag and an optional knowledge-base link, and the retry column
 * shows the localized retry status. Any exception is logged and swallowed, so the cell keeps
 * whatever had been set before the failure.
 */
package com.adventnet.sym.webclient.swpackage;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.util.UrlReplacementUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSIStatusTransformer extends DefaultTransformer
{
    private Logger logger = Logger.getLogger(MSIStatusTransformer.class.getName());
    
    @Override
    public void renderCell(TransformerContext tableContext) {
        logger.log(Level.INFO,"Entering MSIStatusTransformer...");
        try {
            // This runs first so that the attribute puts below are applied after the default
            // rendering.
            super.renderCell(tableContext);

            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object data = tableContext.getPropertyValue();
            String columnalais = tableContext.getPropertyName();
            logger.log(Level.INFO,"Columnalais : " + columnalais);

            if(columnalais.equals("ConfigStatusDefn.LABEL")) {
                String labelId = (String)data;
                // A null or empty label key falls back to the yet-to-apply status message.
                if (labelId == null || labelId.equals("")) {
                    labelId = "dc.db.config.status.yet_to_apply";
                }
                String msg = I18N.getMsg(labelId);
                columnProperties.put("VALUE", msg);

                // the spiceworks status view shows no status text
                if(tableContext.getViewContext().getUniqueId()!=null && tableContext.getViewContext().getUniqueId().equalsIgnoreCase("spiceworksSwStatusView")){
                    columnProperties.put("VALUE", "");
                }
            }
            else if(columnalais.equals("SWPackageConfig.OPERATION")) {
                // This unboxes the value, so a null operation or package type throws here; the
                // exception is caught below and the cell stays as the superclass left it.
                int operation = (Integer)data;
                Integer pkgType = (Integer)tableContext.getAssociatedPropertyValue("SWPackageConfig.PACKAGE_TYPE");
                String msg = "--";
                // Package type 1 maps operations 1 to 4, and every other type maps only 1 and 5.
                // Any other pair keeps "--"; for example, type 2 with operation 4 shows "--".
                if (pkgType.equals(new Integer(1))) {
                    if (operation == 1) {
                        msg = I18N.getMsg("dc.common.INSTALL_COMPLETELY");
                    } else if (operation == 2) {
                        msg = I18N.getMsg("dc.mdm.enroll.assign");
                    } else if (operation == 3) {
                        msg = I18N.getMsg("dc.sd.publish");
                    } else if (operation == 4) {
                        msg = I18N.getMsg("dc.common.REMOVE");
                    }
                } else {
                    if (operation == 1) {
                        msg = I18N.getMsg("dc.common.INSTALL");
                    } else if (operation == 5) {
                        msg = I18N.getMsg("dc.sd.addpackage.uninstall");
                    }
                }

                columnProperties.put("VALUE", msg);
            }
            else if(columnalais.equals("AppliedConfigHistory.REMARKS")){
                logger.log(Level.INFO,"remarks AppliedConfigHistory.REMARKS:");
                JSONObject payload = new JSONObject();
                boolean isErr = false;
                Integer status = (Integer)tableContext.getAssociatedPropertyValue("AppliedConfigHistory.STATUS");
                logger.log(Level.INFO,"status :"+status);
                if (status != null) {
                    int installStatus=status.intValue();
                    // Only statuses 7 and 16 set the error flag. A null status leaves it false.
                    if(installStatus==7 || installStatus==16){
                        isErr=true;
                    }
                }
                payload.put("ISERROR", isErr);
                logger.log(Level.INFO,"isErr :"+isErr);
                String kbURL = (String)tableContext.getAssociatedPropertyValue("ErrorCodeToKBUrl.KB_URL");
                // A link is added only when the URL is non-empty and is not the "--" placeholder.
                // It is rewritten with a tracking code before it goes into the payload.
                if (kbURL != null && !kbURL.equals("") && !kbURL.equals("--")) {
                    kbURL = UrlReplacementUtil.replaceUrlAndAppendTrackCode(kbURL);
                    payload.put("READKB",kbURL);
                }
                columnProperties.put("VALUE", data);
                columnProperties.put("PAYLOAD", payload);
            }else if (columnalais.equals("AppliedConfigHistory.LAST_RETRY_ATTEMPT")){
                // The retry status is used as a message key only when a last retry attempt exists.
                // Otherwise the default rendering is left alone.
                if(data!=null){
                    String retryStatus = (String) tableContext.getAssociatedPropertyValue("AppliedConfigHistory.RETRY_STATUS");
                    columnProperties.put("VALUE", I18N.getMsg(retryStatus));
                }
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE,"Exception while rendering cell at MSIStatusTransformer",e);
        }
    }
}
