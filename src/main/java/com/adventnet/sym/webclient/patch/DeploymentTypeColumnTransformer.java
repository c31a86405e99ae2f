/*
 * Replaces the text of the "ConfigData.CONFIG_ID" column with a localized deployment type label.
 * renderCell lets the parent class render the cell first, then maps the config id to one of three
 * message keys. Ids outside the listed cases keep the parent's rendering.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentTypeColumnTransformer extends NewViewRolecheckerTransformer
{
    private static final Logger out =   Logger.getLogger(DeploymentTypeColumnTransformer.class.getName());

    @Override
    public void renderCell(TransformerContext tableContext) {
       out.log(Level.FINE,"Entered into DeploymentTypeColumnTransformer.renderCell()");
        try {
        	// The parent rendering runs first, so an unmatched id keeps whatever VALUE the parent
        	// produced.
        	super.renderCell(tableContext);
            String columnalais = tableContext.getPropertyName();
            Object data = tableContext.getPropertyValue();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            if (columnalais.equals("ConfigData.CONFIG_ID") && data != null) {
            			// The cell value must be an Integer; any other type throws a
            			// ClassCastException and the catch block shows "--".
            			int type = (Integer)data;
            			String updateType = "--";
            			// Groups the config ids into manual deployment, test and approve, and the
            			// "dc.patch.common.APD" key; for example, 454 maps to the test-and-approve
            			// key.
            			switch (type) {
                        case 151:
                        case 153:
                        case 401:
                        case 800:
                            updateType = "dc.pmp.common.MANUAL_DEPLOYMENT";
                            break;
                        case 154:
                        case 454:
                        case 854:
                        	updateType = "dc.admin.approval.test_and_approve";
                            break;
                        case 163:
                        case 461:
                        case 804:
                        	updateType = "dc.patch.common.APD"; 
                        	break;
                        default:
                        	updateType = "--";
                            break;
                        }
            	        // "--" acts as the no-match marker here, so only mapped ids overwrite
            	        // VALUE, with the message translated through I18N.
            	        if(!updateType.equals("--")){
            	        	columnProperties.put("VALUE", I18N.getMsg(updateType));
            	        }
                }
        }
        catch(Exception ex){
            out.log(Level.WARNING,"Exception occured while rendering cell value for all patches view ");
            ex.printStackTrace();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE","--");
        }
    }
}
