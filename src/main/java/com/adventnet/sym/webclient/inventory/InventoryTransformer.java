/*
 * Decides whether a table column is rendered. Selection and action columns are hidden in exports
 * and otherwise shown only to users holding one of three write/admin roles. The customer name
 * column is hidden unless the setup is MSP. OU_NAME and ADResource.DESCRIPTION are hidden when
 * isSAS is true, and any other column defers to the default check.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class InventoryTransformer extends DefaultTransformer {

    static String className = InventoryTransformer.class.getName();
    static Logger out = Logger.getLogger(className);

	/**
	 * These role names are checked with request.isUserInRole; the read role alone never reveals
	 * action columns.
	 */
	public static final String INVENTORY_READ_ROLE = "Inventory_Read";
	public static final String INVENTORY_WRITE_ROLE = "Inventory_Write";
	public static final String INVENTORY_ADMIN_ROLE = "Inventory_Admin";

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        String columnalias = tableContext.getPropertyName();
        String isExport = request.getParameter("isExport");
        List<String> columnAliases = Arrays.asList("checkbox_column", "checkbox", "icons_column", "icons_column1", "Action", "action_column");//No I18N
        // Alias matching is case-insensitive, so "ACTION" and "action" are both covered.
        if (columnAliases.stream().anyMatch(columnalias::equalsIgnoreCase)) {
            // Only "true", in any case, counts as export here; any other isExport value still goes
            // on to the role check.
            if (isExport != null && isExport.equalsIgnoreCase("true")) {
                return false;
            } else {
            	return (request.isUserInRole(INVENTORY_ADMIN_ROLE) || request.isUserInRole("CA_Write") || (request.isUserInRole(INVENTORY_WRITE_ROLE)));
            }
        } else {
            boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
            // This comparison is case-sensitive, unlike the alias checks above.
            if((!isMsp && "CustomerInfo.CUSTOMER_NAME".equals(columnalias))){
                    return false;
            }
            if(CustomerInfoUtil.isSAS() && (tableContext.getPropertyName().equalsIgnoreCase("OU_NAME")||tableContext.getPropertyName().equalsIgnoreCase("ADResource.DESCRIPTION"))) {
                    return false;
            }

        }
        // Action columns never reach this line, because their branch always returns its own
        // result.
        return super.checkIfColumnRendererable(tableContext);
    }
}
