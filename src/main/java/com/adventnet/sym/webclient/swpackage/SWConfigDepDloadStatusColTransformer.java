/*
 * Renders cells of a Linux software configuration dependency download status table, building on
 * the deployment transformer's column visibility and rendering. The status column shows the
 * translated label of its status definition. The size column shows a readable size together with a
 * JSON payload that holds the raw byte count. If rendering fails, the cell falls back to "--" so
 * the row still draws.
 */
package com.adventnet.sym.webclient.swpackage;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.patch.util.PatchUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SWConfigDepDloadStatusColTransformer extends SWDeploymentTransformer {
	private static Logger out = Logger.getLogger("ConfigLogger");
	

	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		ViewContext viewCtx = tableContext.getViewContext();
		HttpServletRequest request = viewCtx.getRequest();
		String displyColumn = (String) tableContext.getDisplayName();
		String isExport = request.getParameter("isExport");
		// Any isExport value, even "false", hides the column whose display name is checkbox; all
		// other columns are left to the parent's role and export rules.
		if (isExport != null && displyColumn.equalsIgnoreCase("checkbox")) {
			return false;
		}
		return super.checkIfColumnRendererable(tableContext);
	}
	
	@Override
	public void renderCell(TransformerContext tableContext) {
		
		try {
	        // The parent renders first, so the VALUE entries set below replace what it produced
	        // for these two columns.
	        super.renderCell(tableContext);
	        HashMap columnProperties = tableContext.getRenderedAttributes(); 
	        Object data = tableContext.getPropertyValue();
	        String columnalias = tableContext.getPropertyName();
	        if (columnalias.equals("PackageDownloadStatus.STATUS_ID")) {
	        	String key = (String) tableContext.getAssociatedPropertyValue("ConfigStatusDefn.LABEL");
	        	String imgName = (String) tableContext.getAssociatedPropertyValue("ConfigStatusDefn.IMAGE_NAME");
	        	// The cell shows the localised text for the label key joined from
	        	// ConfigStatusDefn, not the raw status id.
	        	String label = I18N.getMsg(key);
	        	
	        	String displayValue = label;
	        	
	        	columnProperties.put("VALUE", displayValue);
	        }
	        else if (columnalias.equals("PackageDownloadStatus.DOWNLOAD_SIZE")) {
	        	if (data == null) {
	        		columnProperties.put("VALUE", "--");
	        	}
	        	else {
		        	// The data is cast to Long, so a value of another type throws and the catch
		        	// below shows "--".
		        	String displySize = PatchUtil.getInstance().byteCountToDisplaySize((Long)data);
		        	JSONObject payload = new JSONObject();
		        	payload.put("data", data);
		        	payload.put("displySize", displySize);
		        	columnProperties.put("PAYLOAD", payload);
		        	columnProperties.put("VALUE", displySize);
	        	}
	        }
		}
		catch(Exception ex) {
			out.log(Level.WARNING, "Exception occurred while rendering cell value for Linux SW Config Dependency download status View ", ex);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			columnProperties.put("VALUE", "--");
		}
		
	}

	
}
