/*
 * Adjusts table cells after the default transformer has rendered them, rewriting only the
 * ResourceToModeRel.CURRENT_STATUS and ResourceToModeRel.REMARKS columns. Status ids become
 * localized labels, and remark text is treated as a message key and resolved through I18N.
 */
package com.adventnet.sym.webclient.mdm.switchworkmode;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class SwitchWorkModeTransformer extends DefaultTransformer {

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {

        super.renderCell(tableContext);

        HashMap columnProperties = tableContext.getRenderedAttributes();

        Object data = tableContext.getPropertyValue();

        String columnalais = tableContext.getPropertyName();

        int reportType = tableContext.getViewContext().getRenderType();

        // The export flag is true for every render type except 4. Render type 4 gets a JSON
        // payload, and all other render types get only the plain label as VALUE.
        boolean export = reportType != 4;

        if( columnalais.equals("ResourceToModeRel.CURRENT_STATUS") ) {

            // The cast assumes the status column holds Integer values.
            Integer statusId = (Integer) data;

            // The label stays empty for a null id or for any id other than 12, 3, 6 or 7.
            String status = "";

            if( statusId != null ) {

                if( statusId == 12 ) {

                    status = I18N.getMsg("dc.common.YET_TO_DISTRIBUTE");

                }else if( statusId == 3 ) {

                    status = I18N.getMsg("dc.common.status.in_progress");

                }else if( statusId == 6 ) {

                    status = I18N.getMsg("dc.common.SUCCESS");

                }else if( statusId == 7 ) {

                    status = I18N.getMsg("dc.common.status.failed");

                }

            }

            if ( !export ) {

                // The payload keeps the raw id next to its label, so id 6 gives data 6 and the
                // dc.common.SUCCESS message as statusLabel.
                JSONObject payload = new JSONObject();

                payload.put("data", data);

                payload.put("statusLabel", status);

                columnProperties.put("PAYLOAD",payload);

            } else {

                columnProperties.put("VALUE", status);

            }

        }

        if( columnalais.equals( "ResourceToModeRel.REMARKS" ) ) {

            String remarks = (String) data;

            // Only non-empty remarks are resolved as message keys. Null or empty remarks are
            // stored in VALUE as they are.
            if( !MDMStringUtils.isEmpty(remarks) ) {

                remarks = I18N.getMsg(remarks);

            }

            columnProperties.put("VALUE",remarks);

        }

    }

}
