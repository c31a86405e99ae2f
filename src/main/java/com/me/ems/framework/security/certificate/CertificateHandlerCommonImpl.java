/*
 * Supplies a fallback CertificateManagerAPI in which eleven operations throw
 * UnsupportedOperationException and the two boolean capability checks, for certificate
 * distribution and NAT mismatch alerts, return false. There is no state, and call order does not
 * matter.
 */
package com.me.ems.framework.security.certificate;

import java.util.Map;

public class CertificateHandlerCommonImpl implements CertificateManagerAPI{

    /**
     * Like every other throwing method here, this uses the same text as the interface's
     * notSupportedMsg constant, but writes it out as its own literal.
     */
    @Override
    public Map<String, String> createCertificateJson(long customerID) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Map getCertSyncVsEndpointsCount() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getSecureCommDetailsJsonModifiedTime(long customerID) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void updateCertChangeInMeta(long customerID) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void updateServerInfoFile(long customerID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void updateProxyCertificate(long customerId, Map proxyCertificateDetails) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * If this class is the implementation the factory hands out,
     * CertificateService.getProxyCertificateDetails fails here before it reads any filename.
     */
    @Override
    public Map getProxyCertDetails(long customerID) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns a constant false, so this implementation always reports that distribution is not
     * needed and never touches a customer.
     */
    @Override
    public boolean isCertificateDistributionMechanismNeeded() {
        return false;
    }

    @Override
    public Map<String, String> getCustomerCertDetails(long customerID) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void updateCustomerCertificate(long customerId, String rootCertPath, String rootKeyPath) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void restoreCustomerCertificate(long customerId, String rootCertPath, String rootKeyPath) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns a constant false for every caller, with no lookup.
     */
    @Override
    public boolean isNatMismatchAlertNeeded() {
        return false;
    }

    @Override
    public void generateLeafCertificateForDistributionServers(String customerID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
