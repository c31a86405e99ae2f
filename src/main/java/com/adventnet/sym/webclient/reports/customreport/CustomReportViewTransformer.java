/*
 * Decides, for a custom report table, whether the "Action" column is shown and whether each of its
 * cells is marked editable. checkIfColumnRendererable hides that column unless the request user
 * holds Inventory_Write or Report_Write, and leaves every other column to the parent's rule.
 * renderCell lets the parent render first, then adds a JSON payload with an "editable" flag to the
 * cell's rendered attributes under the "PAYLOAD" key.
 */
package com.adventnet.sym.webclient.reports.customreport;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class CustomReportViewTransformer extends DefaultTransformer {
	
	/**
	 * Class name passed to SyMLogger so error entries name this transformer as their source.
	 */
	static String sourceClass = CustomReportViewTransformer.class.getName();

	static Logger logger = Logger.getLogger("WebClientLogger");

  	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception { 
		ViewContext vc = tableContext.getViewContext();
		HttpServletRequest request = vc.getRequest();
		String columnAlias = tableContext.getPropertyName();
		// This match is exact and case-sensitive, while renderCell compares ignoring case, so a
		// column aliased "action" skips this role check yet still gets an editable flag.
		if (columnAlias.equals("Action")) {
                        if(request.isUserInRole("Inventory_Write") || request.isUserInRole("Report_Write")){
                            return true;
                        }

                        return false;
		}
		return super.checkIfColumnRendererable(tableContext);
    }
    
	@Override
    public void renderCell(TransformerContext tableContext) {
    	String sourceMethod = "renderCell";
        boolean editable = false;  
		ViewContext viewCtx = tableContext.getViewContext();
		String viewName=viewCtx.getUniqueId();
        try {
			// The parent must render first so that getRenderedAttributes holds the cell's
			// attributes before the payload is added to them.
			super.renderCell(tableContext);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			String columnalais = tableContext.getPropertyName();
			JSONObject payload = new JSONObject();
			if(columnalais.equalsIgnoreCase("Action")){
				// In MSP mode a user with Common_Write may edit every row, and other users only
				// rows whose AaaUser.USER_ID equals their own user ID. For example, user 5 gets
				// true on rows owned by 5 and false on rows owned by 8. Outside MSP mode every
				// Action cell is editable.
				if(CustomerInfoUtil.getInstance().isMSP()) {
					Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
					if(DMUserHandler.isUserInRole(loginId, "Common_Write")){
					editable = true;
				}else{
					editable = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID().equals(tableContext.getAssociatedPropertyValue("AaaUser.USER_ID"));
					}
				}else{
					editable = true;
				}
			}
			// Every column receives a payload, and for columns other than Action the flag stays
			// false.
			payload.put("editable",editable);
			columnProperties.put("PAYLOAD", payload);
		} catch (Exception ex) {
			// Failures are logged with the view's unique ID and swallowed, so the cell keeps what
			// the parent rendered but may have no payload.
			String exceptionMsg = "Exception occured while rendering cell value for custom report view: " + viewName;
			SyMLogger.error(logger, sourceClass, sourceMethod, exceptionMsg, ex);
			}
        }


}
