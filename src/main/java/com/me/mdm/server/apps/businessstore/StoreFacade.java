package com.me.mdm.server.apps.businessstore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.AppFacade;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The app stores of the customer as the apps API shows them: whether to promote setting up a store
 * (managed Google Play, Apple volume purchase), and what removing a store account leaves.
 * The tree shows only the callers of this facade; the answers are its plainest working form.
 */
public class StoreFacade {

    /**
     * The request customer's stores (pfw_configured, vpp_configured, as AppFacade gives them) with the
     * promotion of each store that is not set up yet (promote_android_store, promote_ios_store).
     */
    public JSONObject getStorePromoStatus(JSONObject request) throws Exception {
        JSONObject status = new AppFacade().getAppRepositoryStatus(request);
        status.put("promote_android_store", !status.optBoolean("pfw_configured"));
        status.put("promote_ios_store", !status.optBoolean("vpp_configured"));
        return status;
    }

    /**
     * What removing the customer's store account of the platform (filters.platform_type: 1 Apple, 2 Android)
     * leaves: the number of the customer's apps of that platform purchased from the store, and the message
     * that tells it.
     */
    public JSONObject getAppAccountRemovalMsg(JSONObject request) throws Exception {
        Long customerId = APIUtil.getCustomerID(request);
        String platform = APIUtil.getStringFilter(request, "platform_type");
        if (platform == null || !(platform.equals("1") || platform.equals("2"))) {
            throw new APIHTTPException("COM0005", new Object[]{"platform_type"});
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdPackage"));
        query.addJoin(new Join("MdPackage", "MdPackageToAppGroup", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("MdPackage", "*"));
        query.setCriteria(new Criteria(Column.getColumn("MdPackage", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MdPackage", "PLATFORM_TYPE"), Integer.valueOf(platform), QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("MdPackageToAppGroup", "IS_PURCHASED_FROM_PORTAL"), Boolean.TRUE, QueryConstants.EQUAL)));
        int count = 0;
        Iterator rows = DataAccess.get(query).getRows("MdPackage");
        while (rows.hasNext()) {
            rows.next();
            count++;
        }
        JSONObject response = new JSONObject();
        response.put("apps_count", count);
        response.put("message", I18N.getMsg("mdm.apps.account_removal.msg", count));
        return response;
    }
}
