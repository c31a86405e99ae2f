/*
 * Renders selected cells of the self-service patch views: the parent transformer renders the cell
 * first, then this code overwrites VALUE and, outside exports, a PAYLOAD JSON object in the
 * rendered-attribute map. Three cells are chosen by view id together with the column alias or the
 * localized display name: the task name in publishOnlyTaskView, and the publish count and current
 * status in sspPatchView. A request with an isExport parameter gets plain values and no payload.
 */
package com.me.dc.patch.ssp.webclient;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class PatchSSPViewColumnTransformer extends NewViewRolecheckerTransformer {

    private Logger logger = Logger.getLogger("PatchSSPLogger");

    @Override
    public void renderCell(TransformerContext tableContext) {
        logger.log(Level.FINE, "Entered into PatchSSPViewColumnTransformer....");
        try {
            // The parent renders first, so the VALUE and PAYLOAD entries put below are written
            // after its output.
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object data = tableContext.getPropertyValue();
            String columnAlias = tableContext.getPropertyName();
            logger.log(Level.FINE, "Columnalias : " + columnAlias);
            ViewContext viewContext = tableContext.getViewContext();
            String viewname = viewContext.getUniqueId();
            HttpServletRequest request = viewContext.getRequest();
            String displayColumn = tableContext.getDisplayName();
            // Any value of isExport, even an empty one, counts as an export; only a missing
            // parameter gives the interactive payload.
            String isExport = request.getParameter("isExport");
            // The display name is compared with the localized TASK_NAME text, so the match depends
            // on the current message bundle rather than on a fixed string.
            if (I18N.getMsg("dc.common.TASK_NAME",new Object[0]).equals(displayColumn) && viewname.equalsIgnoreCase("publishOnlyTaskView") && columnAlias.equals("Collection.COLLECTION_NAME")) {
                String name = data.toString();
                Integer platformId = (Integer) tableContext.getAssociatedPropertyValue("Collection.PLATFORM_ID");
                if (isExport == null) {
                    JSONObject payload = new JSONObject();
                    Long taskID = (Long) tableContext.getAssociatedPropertyValue("TaskToCollection.TASK_ID");
                    // taskType is 1 when a TaskToCollection task id exists; otherwise it stays 0
                    // and the collection id is sent as taskID. Either id is sent as a string.
                    Integer taskType = 0;
                    if (taskID != null) {
                        taskType = 1;
                        payload.put("taskID", taskID.toString());
                    } else {
                        payload.put("taskID", tableContext.getAssociatedPropertyValue("Collection.COLLECTION_ID").toString());
                    }
                    payload.put("name", name);
                    payload.put("taskType", taskType);
                    payload.put("platformId", platformId);
                    columnProperties.put("PAYLOAD", payload);
                    columnProperties.put("VALUE", name);
                } else {
                    columnProperties.put("VALUE", name);
                }
            }
            if (columnAlias.equalsIgnoreCase("publish_count") && viewname.equalsIgnoreCase("sspPatchView")) {
                // A missing publish_count stays null, and outside exports it is shown as --.
                Integer publishCount = tableContext.getAssociatedPropertyValue("publish_count") != null ? (Integer) tableContext.getAssociatedPropertyValue("publish_count"):null;
                Long patchId = (Long) tableContext.getAssociatedPropertyValue("SspPatchStatus.PATCH_ID");
                if (isExport == null) {
                    if (publishCount != null) {
                        JSONObject payload = new JSONObject();
                        payload.put("patchId", patchId);
                        columnProperties.put("PAYLOAD", payload);
                        columnProperties.put("VALUE", publishCount);
                    } else {
                        columnProperties.put("VALUE", "--");
                    }
                } else {
                	columnProperties.put("VALUE", publishCount);
                }
            } else {
                // Reached for every cell except the sspPatchView publish count. Status id 202
                // gives the MISSING message; null or any other id, such as 201, gives the
                // not-applicable message.
                if (I18N.getMsg("dc.common.CURRENT_STATUS",new Object[0]).equals(displayColumn) && viewname.equalsIgnoreCase("sspPatchView")) {
                    String status = "dc.db.config.status.not_applicable";
                    if (data != null) {
                        int statusId = (int) data;
                        if (statusId == 202) {
                            status = "dc.common.MISSING";
                        }
                    }
                    columnProperties.put("VALUE", I18N.getMsg(status,new Object[0]));
                }
            } 
        } catch (Exception e) {
            // Failures such as a null task name or a failed cast are only logged, and the cell
            // keeps whatever was already put into the map.
            logger.log(Level.WARNING,"Exception occurred while rendering cell value for Column Alias = " + tableContext.getPropertyName(),e);
        }
    }
}
