/*
 * Supplies the customer filter placeholder for a SQL-based user access control report view.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.table.web.DCSqlViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class InvUserAccessControlReportsController extends DCSqlViewController {

    static String className = InvUserAccessControlReportsController.class.getName();
    static Logger logger = Logger.getLogger(className);

    @Override
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        String criteria = "1 = 1";
        Criteria crit = null;
        if (variableName.equals("CUSTOMER_ID")) {
            try {
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                crit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                criteria = crit.toString();
            } catch (Exception ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        }
        return criteria;
    }
}
