package com.adventnet.sym.webclient.mdm.config;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.webclient.mdm.MDMEmberSqlViewController;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

/**
 * Controller of the MDM profile (policy) list SQL view. Plainest working form: SCRITERIA holds the
 * current customer's profiles (ProfileToCustomerRel) that are not in the trash, of the request's
 * profileType (1, configuration profiles, when none is given); other variables are left as the
 * view framework gives them.
 */
public class ProfileListTRAction extends MDMEmberSqlViewController {

    @Override
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        String scrit = super.getVariableValue(viewCtx, variableName);
        if ("SCRITERIA".equals(variableName)) {
            String profileTypeStr = viewCtx.getRequest().getParameter("profileType");
            // A non-numeric profileType throws NumberFormatException, as in PolicyListDelegatorTRAction.
            int profileType = MDMStringUtils.isEmpty(profileTypeStr) ? 1 : Integer.parseInt(profileTypeStr);
            Criteria criteria = new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Profile", "IS_MOVED_TO_TRASH"), false, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), profileType, QueryConstants.EQUAL));
            scrit = (scrit == null ? "" : scrit + " and ") + criteria;
        }
        return scrit;
    }
}
