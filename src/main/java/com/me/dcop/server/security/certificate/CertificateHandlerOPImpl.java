/*
 * Supplies the on-premise certificate behaviour on top of a core handler. It builds a map of root
 * certificates, the secure-communication flag, the certificate type and server address details;
 * reports certificate sync counts against endpoint counts; restores a customer's root certificate
 * from stored data; and regenerates leaf certificates for branch-office distribution servers. The
 * certificate map draws on several sources in turn, and optional entries are added only when their
 * source yields a value. Regeneration reads each office's server info file, issues a certificate,
 * then hands the offices that succeeded to one agent update.
 */
package com.me.dcop.server.security.certificate;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.SoMBranchOfficeUtil;
import com.adventnet.sym.webclient.admin.som.BranchOfficeWebclientUtil;
import com.me.dc.server.security.certificate.CertificateHandlerCoreImpl;
import com.me.galderel.server.dao.DistributedServerInfoDao;
import com.me.galderel.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.certificate.SSLCertificateUtil;
import com.me.ems.onpremise.security.certificate.api.core.utils.CertificateUtils;
import com.me.ems.onpremise.security.certificate.api.model.CertificateChainObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CertificateHandlerOPImpl extends CertificateHandlerCoreImpl {
    /**
     * Protected and static, so subclasses share this one "SecurityLogger" instance.
     */
    protected static Logger logger = Logger.getLogger("SecurityLogger");

    @Override
    public Map<String, String> createCertificateJson(final long customerID) throws Exception {
        logger.log(Level.FINE, "#####Entered into createCertificateJson of CertificateHandlerOPImpl#####");
        // customerRootCert is put unconditionally, so the key is present even when the lookup
        // returns null for "DMRootCA.crt".
        final String certificateString = (String) SecurityUtil.getCustomerRootCertAndKey(customerID).get("DMRootCA.crt");
        final Map<String, String> certificateJson = new HashMap<>();
        certificateJson.put("customerRootCert", certificateString);
        String rootCertFromDB = SecurityUtil.getAdvancedSecurityDetail("Server_DMRootCA.crt");
        String decryptedRootCert = null;
        // The stored server root certificate is encrypted; decryption runs only on a non-empty
        // stored value, and serverRootCert is added only when the decrypted text is non-empty.
        if (rootCertFromDB != null && !rootCertFromDB.isEmpty()) {
            decryptedRootCert = ApiFactoryProvider.getCryptoAPI().decrypt(rootCertFromDB, null, null);
        }
        if (decryptedRootCert != null && !decryptedRootCert.isEmpty()) {
            certificateJson.put("serverRootCert", decryptedRootCert);
        }
        String rootCertificatePath = SSLCertificateUtil.getInstance().getServerCACertificateFilePath();
        final int currentCertType = ApiFactoryProvider.getServerSettingsAPI().getCertificateType();
        // An imported root certificate is read from disk only for certificate type 3, and only if
        // the configured path exists.
        if (currentCertType == 3 && rootCertificatePath != null && ApiFactoryProvider.getFileAccessAPI().isFileExists(rootCertificatePath)) {
            certificateJson.put("importedRootCert", ApiFactoryProvider.getFileAccessAPI().readFileIntoString(rootCertificatePath));
        }
        // A certificate chain queued in the database contributes its root CA, base64 encoded,
        // under queuedRootCert.
        CertificateChainObject queuedCertificate = CertificateUtils.getCertificateChainObjectFromDB();
        if (queuedCertificate != null && queuedCertificate.getRootCACertificate() != null) {
            certificateJson.put("queuedRootCert", CertificateUtils.getBase64EncodedValueFromCert(queuedCertificate.getRootCACertificate()));
        }
        certificateJson.put("SC_VALUE", SecurityUtil.getTrustedCommunicationStatus() ? "1" : "0");
        // Type 4 is reported as "1"; any other type passes through as its number, e.g. 3 becomes
        // "3" and 2 becomes "2".
        String currentCertTypeString = currentCertType == 4 ? "1" : String.valueOf(currentCertType);
        certificateJson.put("currentCertificateType", currentCertTypeString);
        // Unlike the optional entries above, proxyRootCert is put even when the lookup gives null.
        String proxyRootCert = (String) SecurityUtil.getProxyRootCertAndFileName(customerID).get("proxyRootCert");
        certificateJson.put("proxyRootCert", proxyRootCert);
        DataObject dcServerInfoDO = SyMUtil.getDCServerInfoDO();
        // Each update takes and returns the data object, so the order matters: NAT settings, then
        // server parameters, then the different-subnet case, each working on the result of the
        // step before.
        dcServerInfoDO = DCMetaDataUtil.getInstance().updateNatConfToDCServerInfo(dcServerInfoDO);
        dcServerInfoDO = DCMetaDataUtil.getInstance().updateServerInfoBasedOnServerParams(dcServerInfoDO);
        dcServerInfoDO = DCMetaDataUtil.getInstance().updateServerInfoIfFosInDifferentSubnet(dcServerInfoDO);
        // Only the first DCServerInfo row is used, and toString is called on every column, so each
        // of these four columns must be non-null.
        if (!dcServerInfoDO.isEmpty()) {
            final Row dcServerInfoRow = dcServerInfoDO.getFirstRow("DCServerInfo");
            certificateJson.put("server_sec_ipaddr", dcServerInfoRow.get("SERVER_SEC_IPADDR").toString());
            certificateJson.put("server_mac_ipaddr", dcServerInfoRow.get("SERVER_MAC_IPADDR").toString());
            certificateJson.put("server_fqdn", dcServerInfoRow.get("SERVER_FQDN").toString());
            certificateJson.put("server_mac_name", dcServerInfoRow.get("SERVER_MAC_NAME").toString());
        }
        logger.log(Level.INFO, "SecureCommDetails.json object created : {0}", new Object[]{certificateJson});
        return certificateJson;
    }

    @Override
    public Map getCertSyncVsEndpointsCount() {
        // A raw map holding two counts: distribution servers with agents, and certificates already
        // synced.
        final Map certSyncDetails = new HashMap();
        certSyncDetails.put("endpointsCount", SecurityUtil.getAgentDSCount());
        certSyncDetails.put("certSyncCount", SecurityUtil.getCertificateSyncStatusCount());
        return certSyncDetails;
    }

    @Override
    public boolean isCertificateDistributionMechanismNeeded() {
        return true;
    }

    @Override
    public void restoreCustomerCertificate(long customerID, String rootCertPath, String rootKeyPath) throws Exception {
        // customerID moves from first to last in the delegated call's argument order.
        SecurityUtil.restoreCustomerRootCertificateFromDB(rootCertPath, rootKeyPath, customerID);
    }

    @Override
    public boolean isNatMismatchAlertNeeded() {
        return true;
    }

    /**
     * Regenerates the certificates for the distribution servers of the given customer's branch offices.
     *
     * @param customerID the customer whose distribution servers get new certificates
     */
    @Override
    public void generateLeafCertificateForDistributionServers(String customerID){
        logger.log(Level.INFO, "generateLeafCertificateForDistributionServers method starts");
        try{
            // customerID must parse as a long; if it does not, the outer catch logs and returns
            // before any office is touched.
            LinkedList<HashMap<String,Object>> branchList = SoMBranchOfficeUtil.getBranchesWithDSForSpecificCustomer(Long.parseLong(customerID));
            ArrayList<String> remoteOfcIds = new ArrayList<>();
            for (Map branchDetail : branchList) {
                // A branch map without a hasDS entry throws here; the outer catch then ends the
                // whole run, including offices not yet visited.
                if(branchDetail.get("hasDS").equals(true)) {
                    String clientDataDir = DCMetaDataUtil.getInstance().getClientDataDir(Long.valueOf(Long.parseLong(customerID)));
                    String remoteOfficeID = String.valueOf(branchDetail.get("id"));
                    // For office id 12 this gives clientDataDir/ds-data/12/ds-server-info.xml,
                    // from which the server's IP, DNS name and name are read.
                    String dsServerInfoPath = (clientDataDir + File.separator + "ds-data" + File.separator + remoteOfficeID + File.separator + "ds-server-info.xml");
                    try {
                        DistributedServerInfoDao dsInfoDao = SecurityUtil.getDistributedServerInfoDao(dsServerInfoPath);
                        BranchOfficeWebclientUtil.createOrUpdateCertificateForDistributionServer(dsInfoDao.getDsIPAddress(), dsInfoDao.getDsDnsName(), dsInfoDao.getDsName(), customerID, remoteOfficeID);
                    } catch (Exception ex) {
                        logger.log(Level.WARNING, "Exception occured while regenerating certificate for office " + remoteOfficeID + " " + ex);
                        continue;
                    }
                    // An office id is collected only after its certificate call returns; an office
                    // whose call fails is logged and skipped while the others are still processed.
                    remoteOfcIds.add(remoteOfficeID);
                }
            }
            // The agent update runs once, after the loop, and only if at least one office got a
            // certificate.
            if(!remoteOfcIds.isEmpty() && (customerID!=null && !customerID.equals("")) ){
                AgentUtil au = new AgentUtil();
                au.updateDSRegenerationComponent("4",customerID,remoteOfcIds);
            }
        }
        catch (Exception e){
            logger.log(Level.WARNING,"Exception occured in generateLeafCertificateForDistributionServers "+e);
            // Returning here skips the closing log line, so "method ends" is logged only when no
            // exception escapes the loop.
            return;
        }
        logger.log(Level.INFO, "generateLeafCertificateForDistributionServers method ends");
    }
}
