package com.me.dc.som.core;

import java.util.Set;

/**
 * What one meta data generation covers: the customer, the domains (none named means every domain of
 * the customer), whether the master meta data is generated too, whether only domains with managed
 * computers count, the meta data parameters that changed and the module that asked for it.
 */
public class DcMetaDataObject {

    private final Long customerID;
    private final Set<String> domainSet;
    private final Boolean genMasterMD;
    private final Boolean managedDomainsOnly;
    private final String[] metaDataParams;
    private final String module;

    public DcMetaDataObject(Long customerID, String[] metaDataParams, String module) {
        this(customerID, null, Boolean.FALSE, Boolean.FALSE, metaDataParams, module);
    }

    public DcMetaDataObject(Long customerID, Set<String> domainSet, Boolean genMasterMD, Boolean managedDomainsOnly, String[] metaDataParams, String module) {
        this.customerID = customerID;
        this.domainSet = domainSet;
        this.genMasterMD = genMasterMD;
        this.managedDomainsOnly = managedDomainsOnly;
        this.metaDataParams = metaDataParams;
        this.module = module;
    }

    public Long getCustomerID() {
        return customerID;
    }

    public Set<String> getDomainSet() {
        return domainSet;
    }

    public Boolean isGenMasterMD() {
        return genMasterMD;
    }

    public Boolean isManagedDomainsOnly() {
        return managedDomainsOnly;
    }

    public String[] getMetaDataParams() {
        return metaDataParams;
    }

    public String getModule() {
        return module;
    }
}
