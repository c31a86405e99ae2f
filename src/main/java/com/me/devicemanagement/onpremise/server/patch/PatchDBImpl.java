package com.me.devicemanagement.onpremise.server.patch;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.devicemanagement.framework.server.api.PatchDBAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

/**
 * The on-premise server's patch database: a sync runs through the server's patch DB sync task.
 */
public class PatchDBImpl implements PatchDBAPI {

    /** Runs the patch DB sync now, as the forced sync of the patch DB sync task does. */
    @Override
    public void updateDBSync() {
        PatchAPIFactoryProvider.getPatchDBSyncAPI().forceSync();
    }

    /** The current customer's domain exceptions, added to the view's criteria. */
    @Override
    public void setDomainExceptionListViewCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        if (customerId == null) {
            return;
        }
        Criteria customerCri = new Criteria(Column.getColumn("DSDomainExceptionList", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        selectQuery.setCriteria(selectQuery.getCriteria() == null ? customerCri : selectQuery.getCriteria().and(customerCri));
    }
}
