package com.me.smp.dcm.core.dataprovider.dcm;

import java.util.HashMap;

/**
 * Counts of the security policies (table Policy) of one POLICY_TYPE.
 */
public interface IPolicyDataProvider {

    /** Policies not deleted, by PLATFORM_ID, then by STATUS, to their count. */
    HashMap<Integer, HashMap> getPolicyCountByStatus(String policyType) throws Exception;

    /** Policies of the platform moved to the trash (IS_DELETED). */
    int getTrashedPolicyCount(String policyType, int platformId) throws Exception;

    /** Policies of the platform, not deleted, that a configuration deploys (CFGDataToPolicy). */
    int getAssociatedPolicyCount(String policyType, int platformId) throws Exception;
}
