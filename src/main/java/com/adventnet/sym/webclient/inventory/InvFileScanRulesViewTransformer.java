/*
 * Renders the file scan rules table. The path column always reads as all paths, and the enabled
 * flag becomes localized enabled/disabled text. The action column is blanked when the isExport
 * parameter equals true. The checkbox and Action columns are dropped for users outside the
 * Inventory_Admin role. A cell that throws while rendering shows -- instead.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * To create view for FileScan Rules.
 */
public class InvFileScanRulesViewTransformer extends InventoryTransformer{
	
	private static String className = InvFileScanRulesViewTransformer.class.getName();
	
	private static Logger logger = Logger.getLogger(className);

	public void renderHeader(TransformerContext tableContext) {
		super.renderHeader(tableContext);
		ViewContext viewContext            = (ViewContext) tableContext.getViewContext();
		HttpServletRequest request       = (HttpServletRequest) viewContext.getRequest();
		HashMap headerProperties         = (HashMap) tableContext.getRenderedAttributes();
		String headerName                = tableContext.getDisplayName(); 
		final String isExport    		 = request.getParameter("isExport");
		
		//Blank the action column heading on export
		if((I18N.getMsg("dc.common.ACTION").equals(headerName)) && ("true".equals(isExport))){
	    	headerProperties.put("VALUE", "");
	    }
	}

	
	
	/*
	 * Hides the checkbox and Action columns from users not in the Inventory_Admin role.
	 */
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext)
			throws Exception {
		
		ViewContext vc                       = (ViewContext) tableContext.getViewContext();
	    HttpServletRequest request          = (HttpServletRequest) vc.getRequest();
	    String columnalias=tableContext.getPropertyName();
	    // Matches on the property alias, case-insensitively, not on the localized title.
	    if(((columnalias.equalsIgnoreCase("checkbox")||(columnalias.equalsIgnoreCase("Action")))) && !request.isUserInRole("Inventory_Admin")){
	    	return false;
	    }
		
		return super.checkIfColumnRendererable(tableContext);
	}

	
	public void renderCell(TransformerContext tableContext) {
		try {
			super.renderCell(tableContext);
			ViewContext viewContext                   = (ViewContext) tableContext.getViewContext();
			HttpServletRequest request              = (HttpServletRequest) viewContext.getRequest();
			//Reading the isExport Variable to identify whether the request is from a export request or general view request.
			String isExport                     = request.getParameter("isExport");
			
			HashMap columnProperties                = (HashMap) tableContext.getRenderedAttributes();
			String fileExtensionList                = "";
			
			//The column's display name decides how the cell is rendered.
			String displayColumn          = (String) tableContext.getDisplayName();
			
			//The path column always shows all paths.
			if(I18N.getMsg("dc.inv.PATH_TO_SCAN").equalsIgnoreCase(displayColumn)){
				columnProperties.put("VALUE", I18N.getMsg("dc.inv.ALL_PATHS"));
			}
			
			// The flag is unboxed to a primitive, so a null value would throw and end in the catch
			// block.
			if(I18N.getMsg("dc.inv.RULE_STATUS").equalsIgnoreCase(displayColumn)){
				boolean ruleStatus = (Boolean) tableContext.getAssociatedPropertyValue("InvFileScanRules.IS_RULE_ENABLED");
				String rename = "";
				if(ruleStatus){
					rename = I18N.getMsg("dc.inv.ENABLED_RULE");
				}else{
					rename = I18N.getMsg("dc.inv.DISABLED_RULE");
				}
				columnProperties.put("VALUE", rename);
			}
			//Blank the action cell on export
			if((I18N.getMsg("dc.common.ACTION").equals(displayColumn)) && ("true".equals(isExport))){
		    	columnProperties.put("VALUE", "");
		    }
		}catch(Exception ex) {
			logger.log(Level.WARNING,"Inventory Management : Exception occured while rendering cell value for inventory File scan rules view", ex);
			HashMap columnProperties                = (HashMap) tableContext.getRenderedAttributes();
			// A failed cell shows -- here, where the computer view leaves it empty.
			columnProperties.put("VALUE", "--");
		}
	}
}
