package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Properties;

/**
 * The base of SecurityUtil: the security parameters (SecurityParams) and whether agents talk to
 * the server over HTTPS, inside the network (the default customer's post-install setting
 * ENABLE_HTTPS) and from branch offices (the security parameter ENABLE_WAN_HTTPS).
 */
public class SoMSecurityUtil extends com.me.devicemanagement.framework.server.util.SecurityUtil {

    public static Boolean isSecureCommunicationEnabled() {
        Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        return Boolean.valueOf(String.valueOf(AgentSettingsUtil.getAgentPostInstSettings(customerId).get("ENABLE_HTTPS")));
    }

    public static Boolean isWANSecureCommunicationEnabled() {
        return Boolean.valueOf(getSecurityParameter("ENABLE_WAN_HTTPS"));
    }

    /**
     * Records a change of how the remote office's agents reach the server (secure communication):
     * the time of the change (seconds) as the office's DB_UPDATED_TIME and as MODIFIDEDTIME in the
     * office's distribution server information, which its distribution server reads.
     */
    public static void updateDBForSecuringRO(Long customerId, Long remoteOfficeId, Long dsInfoChangedTime) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("BranchOfficeDetails");
        updateQuery.setCriteria(new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("DB_UPDATED_TIME", dsInfoChangedTime);
        SyMUtil.getPersistence().update(updateQuery);
        Properties dsProps = new Properties();
        dsProps.put("CUSTOMERID", String.valueOf(customerId));
        dsProps.put("REMOTEOFFICEID", String.valueOf(remoteOfficeId));
        dsProps.put("ParamName", "MODIFIDEDTIME");
        dsProps.put("ParamValue", String.valueOf(dsInfoChangedTime));
        DCMetaDataUtil.getInstance().generateDSInfoXML(dsProps, Boolean.TRUE);
    }
}
