package com.me.dc.compliance.api.v1.service;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.List;

/**
 * The compliance summary of the current customer: the compliance policy groups it holds, each with
 * its id, type, name and platform (read from CustomPolicyGrpDetails by ComplianceDataService). An
 * empty list while the customer has no policy group.
 */
public class ComplianceService {

    private final ComplianceDataService complianceDataService = new ComplianceDataService();

    public List getComplianceInfo() throws DCAPIException {
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        return complianceDataService.getPolicyGrpList(customerId);
    }
}
