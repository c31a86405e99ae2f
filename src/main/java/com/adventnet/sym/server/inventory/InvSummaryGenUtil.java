/*
 * Declares the operations that maintain software and hardware inventory summaries at domain scope,
 * branch scope and an unprefixed scope. Each scope has upsert and delete calls for software and
 * hardware, and there are further calls that refresh software columns, expiry counts and licence
 * counts. Every operation takes arrays of Long IDs and may throw any Exception.
 */
package com.adventnet.sym.server.inventory;

public interface InvSummaryGenUtil {

    /**
     * Array order differs between families. Upserts take technician IDs then compList with a
     * customer ID last. Expiry updates take customer IDs before technician IDs. Scoped deletes
     * take resources, then customers, then a domain ID.
     */
    void upsertDomainSWSummary(Long[] technicianIdList, Long[] compList, Long customerId) throws Exception;

    void upsertBranchSWSummary(Long[] techIdList, Long[] compList, Long customerId) throws Exception;

    void upsertDomainHWSummary(Long[] techIdList, Long[] compList, Long customerId) throws Exception;

    void upsertBranchHWSummary(Long[] techIdList, Long[] compList, Long customerId) throws Exception;

    void upsertSWSummary(Long[] techIdList, Long[] compList, Long customerId) throws Exception;

    void upsertHWSummary(Long[] techIdList, Long[] compList, Long customerId) throws Exception;

    void updateDomainSummarySWCol(Long[] technicianIdList, Long[] compList) throws Exception;

    void updateBranchSummarySWCol(Long[] technicianIdList, Long[] compList) throws Exception;

    void updateCompleteSummarySWCol(Long[] technicianIdList, Long[] compList) throws Exception;

    void updateDomainExpirySWCount(Long[] customerIDList, Long[] technicianIDList) throws Exception;

    void updateBranchExpirySWCount(Long[] customerIDList, Long[] technicianIDList) throws Exception;

    void updateCompleteExpirySWCount(Long[] customerIDList, Long[] technicianIDList) throws Exception;

    void updateLicenceCounts(Long[] softwareIDs) throws Exception;

    void deleteDomainSWSummary(Long[] resourceSet, Long[] customerSet, Long domainId) throws Exception;

    void deleteBranchSWSummary(Long[] resourceSet, Long[] customerSet, Long domainId) throws Exception;

    void deleteDomainHWSummary(Long[] resourceSet, Long[] customerSet, Long domainId) throws Exception;

    void deleteBranchHWSummary(Long[] resourceSet, Long[] customerSet, Long domainId) throws Exception;

    /**
     * Unlike the scoped deletes, these two take the technician set first and a single customer ID
     * last.
     */
    void deleteSWSummary(Long[] technicianSet, Long[] resourceSet, Long customerId) throws Exception;

    void deleteHWSummary(Long[] technicianIDSet, Long[] resourceSet, Long customerId) throws Exception;
}
