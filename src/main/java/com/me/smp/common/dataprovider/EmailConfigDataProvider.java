package com.me.smp.common.dataprovider;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * The e-mail addresses a security module notifies when an agent sends a request (for example a
 * user asking for temporary device access): table SMPAgentRequestMail, one row per module and
 * customer. While the table holds no row for them, nobody is notified.
 */
public class EmailConfigDataProvider {

    /** The SMPAgentRequestMail row of the module and customer; empty when none is configured. */
    public DataObject getAgentRequestMailDO(int moduleId, Long customerId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SMPAgentRequestMail", "MODULE_ID"), Integer.valueOf(moduleId), QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("SMPAgentRequestMail", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        return SyMUtil.getPersistence().get("SMPAgentRequestMail", criteria);
    }
}
