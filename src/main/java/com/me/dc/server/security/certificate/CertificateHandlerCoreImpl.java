/*
 * Adapts the shared certificate handler to this server by storing and reading customer root and
 * proxy certificates through SecurityUtil. A certificate change is recorded as a customer metadata
 * entry under the key SecureCommDetailsChanged. updateCertChangeInMeta writes that entry and
 * getSecureCommDetailsJsonModifiedTime reads its MODIFIED_TIME back, so the two share this state.
 * updateServerInfoFile regenerates the customer's agents and absorbs any failure.
 */
package com.me.dc.server.security.certificate;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.SecurityUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.common.DMModuleHandler;
import com.me.ems.framework.security.certificate.CertificateHandlerCommonImpl;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CertificateHandlerCoreImpl extends CertificateHandlerCommonImpl {

    /**
     * Shared security log name; in this class only updateServerInfoFile writes to it.
     */
    protected static Logger logger = Logger.getLogger("SecurityLogger");

    @Override
    public Map<String, String> createCertificateJson(long customerID) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Map getCertSyncVsEndpointsCount() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Looks up the SecureCommDetailsChanged entry for the customer and returns its MODIFIED_TIME
     * column. The result is -1 when the lookup is empty, for example before updateCertChangeInMeta
     * has run for that customer.
     */
    @Override
    public long getSecureCommDetailsJsonModifiedTime(long customerID) throws Exception {
        DCMetaDataUtil dcMetaDataUtil = new DCMetaDataUtil();
        DataObject secureCommDO = dcMetaDataUtil.getCustomerMetaData("SecureCommDetailsChanged", customerID);
        if (!secureCommDO.isEmpty()) {
            Row metaDataRow = secureCommDO.getRow("CustomerMetaData");
            return (Long) metaDataRow.get("MODIFIED_TIME");
        }
        return -1;
    }

    /**
     * The change marker is written before the customer metadata is regenerated. The OSD server
     * info update runs last, only when the OS deployment module is enabled, and is skipped if
     * either earlier step throws.
     */
    @Override
    public void updateCertChangeInMeta(long customerID) throws Exception {
        DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("SecureCommDetailsChanged", customerID);
        DCMetaDataUtil.getInstance().generateCustomerMetaData(customerID);
        if (DMModuleHandler.isOSDEnabled()) {
            DCApiFactoryProvider.getDCOSDApi().addOrUpdateOSDServerInfo(customerID);
        }
    }

    @Override
    public void updateServerInfoFile(long customerID) {
        // Exceptions from regeneration are logged at WARNING and not rethrown, so a caller cannot
        // tell whether regeneration succeeded.
        try {
            new AgentUtil().regenerateAgents(true, customerID);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in updateServerInfoFile() ", ex);
        }

    }

    @Override
    public void updateProxyCertificate(long customerID, Map proxyCertDetails) throws Exception {
        SecurityUtil.updateProxyRootCertInDB(customerID, proxyCertDetails);
    }

    @Override
    public Map getProxyCertDetails(long customerID) throws Exception {
        return SecurityUtil.getProxyRootCertAndFileName(customerID);
    }

    @Override
    public boolean isCertificateDistributionMechanismNeeded() {
        return false;
    }

    @Override
    public Map<String, String> getCustomerCertDetails(long customerID) throws Exception {
        return SecurityUtil.getCustomerRootCertAndKey(customerID);
    }

    @Override
    public void updateCustomerCertificate(long customerID, String rootCertPath, String rootKeyPath) throws Exception {
        // Loads the root certificate and key from the two given paths into the database for this
        // customer, with the fourth argument fixed to false.
        SecurityUtil.addRootCertificateInDatabase(rootCertPath, rootKeyPath, customerID, false);
    }

    @Override
    public void restoreCustomerCertificate(long customerID, String rootCertPath, String rootKeyPath) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
