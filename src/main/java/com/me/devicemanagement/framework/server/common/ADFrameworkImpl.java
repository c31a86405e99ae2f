package com.me.devicemanagement.framework.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.util.Properties;

/**
 * The product's part in the framework's handling of managed domains: what happens when a domain is added or its
 * computers are deleted, the kept flag of whether a domain has managed computers, and which domains the
 * credential checks look at. The framework holds the criteria of a domain without credentials; the product adds
 * its own.
 */
public abstract class ADFrameworkImpl {

    /** Regenerates the product's meta data after the domain changed. */
    public abstract void generateMetaData(Long customerID, String domainName);

    /** Keeps whether the domain of the customer has managed computers. */
    public abstract void updateHasManagedResourceInHash(String domainName, Long customerID, Boolean hasManagedComputers);

    /** The product's work after a domain is added (domainProps: the domain's row; addDomainProps: how it was added). */
    public abstract void postAddDomainActions(Properties domainProps, Properties addDomainProps);

    /** Deletes the managed computers of the domain; gives the domain's customerId and domainName. */
    public abstract Properties deleteManagedResource(String domainName);

    /** Drops the kept flag of the domain of the customer. */
    public abstract void removeHasManagedResourceFromHash(String domainName, Long customerID);

    /** The managed domains whose changed password concerns the product. */
    public abstract Criteria getManagedResourceCriteriaForPasswordChangedDomain();

    /** The managed domains that hold no credential (ManagedDomain.HAS_CREDENTIALS false). */
    public Criteria getCriteriaForDomainWithoutCredential() {
        return new Criteria(Column.getColumn("ManagedDomain", "HAS_CREDENTIALS"), Boolean.FALSE, QueryConstants.EQUAL);
    }
}
