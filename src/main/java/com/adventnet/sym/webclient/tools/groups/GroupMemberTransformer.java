/*
 * Controls how the group-member table renders its action column. checkIfColumnRendererable hides
 * the Action column in the showGroupMember view from users holding neither Tools_Write nor
 * Groups_Write, and also hides it during export. renderCell lets the superclass render each cell
 * first and then blanks the GROUPACTION value in that view.
 */
package com.adventnet.sym.webclient.tools.groups;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.tools.ToolsTransformer;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class GroupMemberTransformer extends ToolsTransformer{
	
	protected static Logger smLogger = Logger.getLogger("SystemManagerLogger");

    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        ViewContext vc = tableContext.getViewContext();
    	HttpServletRequest request = vc.getRequest();
    	String displayName = tableContext.getDisplayName();
		String viewName = vc.getUniqueId();
		
		String isExport = request.getParameter("isExport");
		
		Long technicianID = SYMClientUtil.getLoginId(request);
        // Either role is enough to see the Action column; the role lookups run on every call,
        // whichever column is being checked.
        boolean isToolsWriteRole  = DMUserHandler.isUserInRole(technicianID,"Tools_Write") || DMUserHandler.isUserInRole(technicianID,"Groups_Write");
		
		// The column name is compared to the localized text of dc.common.ACTION, so the match
		// follows the current locale. Only isExport=true, ignoring case, counts as an export here.
		if((viewName.equalsIgnoreCase("showGroupMember")) && 
    			displayName.equals(I18N.getMsg("dc.common.ACTION")) && (!isToolsWriteRole || (isExport !=null && isExport.equalsIgnoreCase("true")))) {
    		return false;
    	}
    	
    	return true;
    }

    public void renderCell(TransformerContext tableContext) {
        ViewContext viewContext=tableContext.getViewContext();
        HttpServletRequest request=viewContext.getRequest();
    	try{
    		super.renderCell(tableContext);
    		String isExport = request.getParameter("isExport");

    		HashMap columnProperties = tableContext.getRenderedAttributes();
    		String columnalias = tableContext.getPropertyName();
            String viewName = viewContext.getUniqueId();
            // Any isExport value, including none, ends with an empty VALUE for GROUPACTION,
            // overwriting what the superclass rendered.
            if((viewName.equalsIgnoreCase("showGroupMember"))){
                if(columnalias.equals("GROUPACTION")){
                    if(isExport != null && !isExport.equals("false")){
                        columnProperties.put("VALUE","");
                    }
                    else{
                        columnProperties.put("VALUE","");

                    }



                }



            }

    	}
    	catch(Exception ex){
    		smLogger.log(Level.WARNING, "Exception occured while rendering cell value in Groups Transformer", ex);
            // If rendering fails, the cell shows -- instead of a partial value.
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
    	}
    }

}
