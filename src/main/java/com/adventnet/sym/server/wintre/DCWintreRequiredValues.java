/*
 * Supplies the counts and distribution server IDs that the parent WintreRequiredValues asks for by
 * overriding its hooks. Each override delegates straight to SoMUtil or SomCountUtil and returns
 * that value unchanged. Exceptions from those helpers reach the caller. getAllAgentCount passes
 * null as the only argument to the managed-computers count.
 */
package com.adventnet.sym.server.wintre;

import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.SomCountUtil;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration.WintreRequiredValues;

import java.sql.SQLException;
import java.util.Set;

public class DCWintreRequiredValues extends WintreRequiredValues {

    @Override
    public int getAllAgentCount() throws Exception {
        return SoMUtil.getInstance().getManagedComputersCount(null);

    }

    @Override
    protected int getDSCount() throws Exception {
        return SomCountUtil.getDSCount();

    }

    @Override
    protected int getDirectCommunicationCount() throws SQLException, QueryConstructionException {
        return SomCountUtil.getDirectCommunicationCount();
    }

    @Override
    protected int getAgentCommunicationCountThroughDS() throws Exception {
        return SomCountUtil.getAgentCommunicationCountThroughDS();

    }

    @Override
    protected Set<Long> getDistributionServerIds() throws Exception {
        return SomCountUtil.getDistributionServerIds();
    }

}
