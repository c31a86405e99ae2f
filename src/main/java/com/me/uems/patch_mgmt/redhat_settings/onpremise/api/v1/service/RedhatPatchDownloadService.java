/*
 * Decides whether the CDN can be reached with a customer's client certificates, and allows
 * downloads only when it can. isRedhatCDNServerReachable can first load newly uploaded
 * certificates into the customer's keystore. It then builds an SSL socket factory from the
 * keystore, takes a test file path from offline metadata and probes it through
 * RedhatDownloadManager, caching the boolean outcome. downloadFile runs that check first, so a
 * cached answer avoids a new probe. Only then does it download, using a socket factory rebuilt
 * from the keystore.
 */
package com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.uems.patch_mgmt.redhat_settings.constants.RedhatSettingsConstant;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.model.CDNReachabilityStatus;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.model.ClientKeyPair;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.util.RedHatPatchUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;

/**
 * Tests CDN reachability for one customer and caches the result per customer and edition.
 * Downloads use a socket factory built from that customer's keystore.
 */
public class RedhatPatchDownloadService {
    private static final Logger REDHAT_LOGGER = Logger.getLogger("RedhatPatchManagementLogger");
    private static final String SOURCE_CLASS = RedhatPatchDownloadService.class.getName();
    /**
     * Bound to customerId, so every keystore load, save and socket factory belongs to this one
     * customer.
     */
    private final PatchKeystoreService keystoreService;
    private final Long customerId;

    public RedhatPatchDownloadService(Long customerId) {
        this.customerId = customerId;
        this.keystoreService = new PatchKeystoreService(customerId);
    }

    /**
     * Checks whether the RedHat CDN server is reachable.
     *
     * @param edition            RedHat product edition
     * @param isUploadRequest    Indicates if this request is for uploading certs
     * @param certFileMap        Certificate file names inside the uploaded zip (for upload use case)
     * @return CDNReachabilityStatus indicating whether the CDN server is reachable
     */

    public CDNReachabilityStatus isRedhatCDNServerReachable(String edition, boolean isUploadRequest, Map<String, String> certFileMap)
    {
        String sourceMethod = "isRedhatCDNServerReachable";
        try {
            // For example, customer 5 with a null edition gives the key
            // "RHTestPackDownloadStatus:5:null".
            String testPackDownloadStatusCacheKey = "RHTestPackDownloadStatus:" + customerId + ":" + edition;
            // Upload requests skip the cache, so the newly supplied certificates are always
            // probed. A cached hit carries only the boolean and no reason text.
            if (!isUploadRequest) {
                Boolean downloadStatus = CacheAccess.getBooleanImpl().ServerCache.key(testPackDownloadStatusCacheKey).get();
                if (downloadStatus != null) {
                    return new CDNReachabilityStatus(downloadStatus);
                }
            }

            if (isUploadRequest) {
                String certAlias = RedhatSettingsConstant.RH_EDITION_ALIAS.apply(edition);
                String zipFolder = RedHatPatchUtil.getInstance().getRedhatCertZipFolderPath(customerId, edition);
                // Paths are built from the zip folder plus the names under the keys sslclientcert,
                // sslclientkey and sslcacert. certFileMap must not be null for uploads, and a
                // missing key yields a path ending in "null".
                String clientCert = zipFolder + File.separator + certFileMap.get("sslclientcert");
                String clientKeyCert = zipFolder + File.separator + certFileMap.get("sslclientkey");
                ClientKeyPair entityCertificates = ClientKeyPair.of(certAlias, clientCert, clientKeyCert);

                String caCert = zipFolder + File.separator + certFileMap.get("sslcacert");

                HashMap<String, String> trustCertificates = new HashMap<>();
                trustCertificates.put("ca_cert", caCert);

                // Loading happens before the socket factory is built below, so the probe uses the
                // uploaded certificates. The keystore is saved only after a successful probe.
                keystoreService.loadCertIntoKeystore(entityCertificates, trustCertificates);
            }

            SSLSocketFactory sslSocketFactory = keystoreService.getSSLContextWithKeystore(edition);

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OfflineMetaDataDetails"));
            // Selects offline metadata rows with the fixed flavor id. With an edition, the
            // FILEPATH must contain that edition through the * wildcards. Without one, the row
            // must have one of the two fixed product ids.
            Criteria criteria = new Criteria(Column.getColumn("OfflineMetaDataDetails", "FLAVORID"), Integer.valueOf(32), QueryConstants.EQUAL);
            if(edition != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("OfflineMetaDataDetails", "FILEPATH"), ("*"+edition+"*"), QueryConstants.LIKE));
            }
            else {
                criteria = criteria.and(new Criteria(Column.getColumn("OfflineMetaDataDetails", "PRODUCTID"), new int[]{600112, 600247}, QueryConstants.IN));
            }
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("OfflineMetaDataDetails", "*"));
            DataObject metaDetailsDO =  SyMUtil.getPersistence().get(selectQuery);
            Iterator iterator = metaDetailsDO.getRows("OfflineMetaDataDetails");

            String sourceFile = null;

            if(!iterator.hasNext()) {
                SyMLogger.warning(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "No offline meta found for the criteria!");
                // Returned before the cache write, so an empty result is not cached and the query
                // runs again next time.
                return new CDNReachabilityStatus(false, "no offline meta found");
            }

            Row row = (Row) iterator.next();
            // Only the first matching row is used. Its FILEPATH is the URL that gets probed.
            sourceFile = row.getString("FILEPATH");
            RedhatDownloadManager redhatDownloadManager = RedhatDownloadManager.instantiate(sslSocketFactory);
            CDNReachabilityStatus domainReachabilityStatus = redhatDownloadManager.isDomainReachable(sourceFile);
            boolean isDomainReachable = domainReachabilityStatus.isCDNReachable();

            if (isUploadRequest && isDomainReachable) {
                keystoreService.saveKeystore();
            }
            // Success is cached for 86400 seconds (24 hours), failure for only 300 seconds (5
            // minutes), so a failed result is checked again sooner.
            int expiry = 24 * 60 * 60;
            if (!isDomainReachable) {
                expiry = 300;
            }
            CacheAccess.getBooleanImpl().ServerCache.key(testPackDownloadStatusCacheKey).set(Boolean.valueOf(isDomainReachable), expiry);

            return domainReachabilityStatus;
        } catch (Exception e) {
            SyMLogger.error(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Exception occurred when test package download ", e);
            // Any exception, including a certificate load failure, produces this fixed reason and
            // skips the cache write and keystore save.
            return new CDNReachabilityStatus(false, "failure when certificate validation. Contact support.");
        }
    }

    public DownloadStatus downloadFile(String edition, String source, String destination, Properties headers)
    {
        // Uses the cached reachability result when one exists. No certificates are loaded on this
        // path.
        boolean domainReachabilityStatus = isRedhatCDNServerReachable(edition, false, null).isCDNReachable();
        if(!domainReachabilityStatus){
            return new DownloadStatus(10008, I18N.getMsg("dc.patch.redhat.cert_status.test_pack_download_failed"));
        }
        SSLSocketFactory sslSocketFactory = keystoreService.getSSLContextWithKeystore(edition);
        // instantiate loads the server proxy settings again for each download.
        RedhatDownloadManager redhatDownloadManager = RedhatDownloadManager.instantiate(sslSocketFactory);
        return redhatDownloadManager.downloadFile(source, destination, headers);
    }
}
