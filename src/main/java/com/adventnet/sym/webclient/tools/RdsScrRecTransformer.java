/*
 * Decides which columns of a remote-desktop tools table are shown and renders their cells. A few
 * visibility rules are handled here; the remaining visibility decisions and all cell rendering go
 * to the implementation returned by ToolsFactoryProvider.getRdsScrRecTransformerImpl().
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.webclient.tools.factory.ToolsFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RdsScrRecTransformer extends ToolsTransformer {

	protected static Logger logger = Logger.getLogger("RDSLogger");

	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		// The CHECKBOX column is hidden when CustomerInfoUtil.isSAS is set or RDSUtil reports no
		// custom column in the computer view; this check runs before the request is read.
		if(tableContext.getPropertyName().equalsIgnoreCase("CHECKBOX") && (CustomerInfoUtil.isSAS || !RDSUtil.isCustomColumnInComputerView())){//clear column in computer view
			return false;
		}
		ViewContext viewCtx = tableContext.getViewContext();
		HttpServletRequest request    = (HttpServletRequest)viewCtx.getRequest();
		String columnalias    = tableContext.getPropertyName();

		String isExport = request.getParameter("isExport");
		
		// During an export, meaning isExport equals "true" in any case, the resource-id column is
		// dropped; the null check lets a missing parameter fall through.
		if(isExport != null && isExport.equalsIgnoreCase("true") && columnalias.equalsIgnoreCase("RDSExcludeComputers.RESOURCE_ID")){
			return false;
		}
		// All other columns are decided by the factory-supplied implementation.
		return ToolsFactoryProvider.getRdsScrRecTransformerImpl().checkIfColumnRendererable(tableContext);
	}
	
	public void renderCell(TransformerContext tableContext) {
		try{
			// Any exception from the implementation is logged with its stack trace at WARNING and
			// not rethrown.
			ToolsFactoryProvider.getRdsScrRecTransformerImpl().renderCell(tableContext);
		}catch(Exception e){
			logger.log(Level.WARNING,"Exception while renderCell",e);
		}
	}
	
}
