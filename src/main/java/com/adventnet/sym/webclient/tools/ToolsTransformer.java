/*
 * Decides whether selection and action columns appear in tools tables. They are hidden on export,
 * and otherwise shown only to users holding one of the listed roles. A static helper masks or
 * blanks a value according to the export PII setting of the view.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.me.devicemanagement.framework.webclient.export.ExportPiiValueHandler;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ToolsTransformer extends DefaultTransformer { 

    static String className = ToolsTransformer.class.getName();
    static Logger logger = Logger.getLogger(className);

	/**
	 * Role names checked with request.isUserInRole to decide whether the selection and action
	 * columns are shown.
	 */
	public static final String TOOLS_WRITE_ROLE = "Tools_Write";
	public static final String TOOLS_ADMIN_ROLE = "Tools_Admin";
    public static final String PATCH_TOOLS_WRITE ="Tools_PM_Write";
    public static final String PATCH_TOOLS_ADMIN = "Tools_PM_Admin";
    public static final String TOOLS_COMMON_WRITE_ROLE = "Tools_Common_Write" ;
    public static final String TOOLS_COMMON_ADMIN_ROLE = "Tools_Common_Admin" ;

    @Override	
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception	{
        ViewContext vc = tableContext.getViewContext();
        HttpServletRequest request = vc.getRequest();
        String columnalias = tableContext.getPropertyName();
       
        String isExport = request.getParameter("isExport"); 
        // Aliases match case-insensitively, so "ACTION" is treated like "Action".
        List<String> columnAliases = Arrays.asList("checkbox_column", "checkbox", "Action", "action_column");       
        if(columnAliases.stream().anyMatch(columnalias::equalsIgnoreCase)) {  
            // Any isExport value equal to "true", in any case, drops these columns whatever the
            // user's roles.
            if (isExport != null && isExport.equalsIgnoreCase("true")) {
				return false;
			}
            // Holding any one of these seven roles shows the column.
            return request.isUserInRole(TOOLS_WRITE_ROLE) || request.isUserInRole( TOOLS_COMMON_WRITE_ROLE) 
            || request.isUserInRole(TOOLS_ADMIN_ROLE) || request.isUserInRole( TOOLS_COMMON_ADMIN_ROLE)
            || request.isUserInRole("CA_Write") || request.isUserInRole(PATCH_TOOLS_ADMIN) || request.isUserInRole(PATCH_TOOLS_WRITE);
        }
        // Every other column falls back to the default rendering rule.
        return super.checkIfColumnRendererable(tableContext);
    }
    
    /**
     * "MASK" gives five asterisks, "HIDE" gives an empty string and any other setting keeps the
     * value. A null setting makes the switch throw NullPointerException, which is logged, and the
     * original value is returned.
     */
    public static String getRedactedValue(ViewContext viewContext, String value) {
        try {
            String redactType = ExportPiiValueHandler.getMaskedValue(viewContext);
            switch (redactType) {
                case "MASK":
                    value = "*****";
                    break;
                case "HIDE":
                    value = "";
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {

            logger.log(Level.WARNING, "Exception occurred while masking the value.",exception);
        }
        return value;
    }

}
