/*
 * Decides whether the ACTION column of these views is rendered, and clears its cell text when it
 * is. The column is dropped unless the user holds the Tools_Admin or Tools_Common_Admin role, and
 * it is also dropped for exports.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RemoteSoftwareColumnTransformer extends ToolsTransformer {

	/**
	 * Every other column always renders. Exports hide ACTION only when isExport is exactly "true".
	 */
	@Override
	public boolean checkIfColumnRendererable(TransformerContext ctx) {
		ViewContext viewContext = ctx.getViewContext();
		HttpServletRequest request = viewContext.getRequest();
		String columnAlias = ctx.getPropertyName();
		String isExport = request.getParameter("isExport");
		Long techId = SYMClientUtil.getLoginId(request);
		boolean isToolsAdminRole = (DMUserHandler.isUserInRole(techId, "Tools_Admin") || DMUserHandler.isUserInRole(techId, "Tools_Common_Admin"));
		if(columnAlias.equals("ACTION") && (!isToolsAdminRole || (isExport != null && isExport.equals("true"))) ){
			return false;
		}
		return true;
	}

	@Override
    public void renderCell(TransformerContext ctx) {
		Map<String, Object> columnProperties = ctx.getRenderedAttributes();
		String columnAlias = ctx.getPropertyName();
		if (columnAlias.equals("ACTION")) {
			columnProperties.put("VALUE", "");
 		}
    }
}
