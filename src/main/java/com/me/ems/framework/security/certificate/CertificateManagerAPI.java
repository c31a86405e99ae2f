/*
 * Defines the per-customer certificate operations: building certificate maps, proxy and root
 * certificate updates and restores, metadata and server-info updates, and leaf certificate
 * generation. It also has two boolean capability checks. Callers obtain an implementation through
 * ApiFactoryProvider.
 */
package com.me.ems.framework.security.certificate;

import java.util.Map;

public interface CertificateManagerAPI {
    /**
     * Shared message text for implementations that reject an operation.
     */
    public static final String notSupportedMsg = "Not supported yet.";
    public Map<String, String> createCertificateJson(long customerID) throws Exception;
    public Map getCertSyncVsEndpointsCount();
    public long getSecureCommDetailsJsonModifiedTime(long customerID) throws Exception;
    public void updateCertChangeInMeta(long customerID) throws Exception;
    public void updateServerInfoFile(long customerID);
    public void updateProxyCertificate(long customerId, Map proxyCertificateDetails) throws Exception;
    public Map getProxyCertDetails(long customerID) throws Exception;
    public boolean isCertificateDistributionMechanismNeeded();
    public Map<String, String> getCustomerCertDetails(long customerID) throws Exception;
    public void updateCustomerCertificate(long customerId, String rootCertPath, String rootKeyPath) throws Exception;
    public void restoreCustomerCertificate(long customerId, String rootCertPath, String rootKeyPath) throws Exception;
    public boolean isNatMismatchAlertNeeded();
    /**
     * Unlike the other per-customer methods, this one takes the customer ID as a String.
     */
    public void generateLeafCertificateForDistributionServers(String customerID);
}
