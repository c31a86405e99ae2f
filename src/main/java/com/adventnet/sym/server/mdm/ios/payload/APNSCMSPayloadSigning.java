/*
 * Builds the CMS signing configuration from the server's APNs certificate. The certificate's file
 * name comes from the stored APNs details, and the certificate and its private key are loaded from
 * the APNs certificate folder. They are then paired with two Apple CA certificates to form the
 * signing chain that the CMSPayloadSigning base class uses when signing payloads.
 */
package com.adventnet.sym.server.mdm.ios.payload;

import com.adventnet.sym.server.mdm.certificates.CmsSigningConfig;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.framework.certificate.AppleRootCA;
import com.me.mdm.server.ios.apns.APNsCertificateHandler;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

public class APNSCMSPayloadSigning extends CMSPayloadSigning {

    @Override
    public CmsSigningConfig getCmsSigningConfig() throws Exception {
        Map certificateDetails = MDMUtil.getAPNSCertificateDetails();
        String certFileName = (String) certificateDetails.get("CERTIFICATE_FILE_NAME");
        String APNSBaseFolder = MDMUtil.getAPNsCertificateFolderPath();
        // Both paths resolve inside the same folder, and the key file name is fixed, so only the
        // certificate file name varies with the stored details.
        Map<String, Object> APNSCertAndPK = APNsCertificateHandler.getAPNsCertificateAndPrivateKey(APNSBaseFolder + File.separator + certFileName, APNSBaseFolder + File.separator + "PrivateKey.key");
        X509Certificate apnsCertificate = (X509Certificate) APNSCertAndPK.get("APNS_PEM_CERTIFICATE");
        PrivateKey apnsPrivateKey = (PrivateKey) APNSCertAndPK.get("APNS_PRIVATE_KEY");
        X509Certificate intermediateApnsCertificate = AppleRootCA.getAppleApplicationIntegration2();
        X509Certificate rootAppleCA = AppleRootCA.getAppleRootCANew();
        // The chain runs from leaf to root: the APNs certificate, then the Apple intermediate,
        // then the Apple root. The APNs certificate is also passed on its own as the signer.
        return new CmsSigningConfig(apnsPrivateKey, apnsCertificate, Arrays.asList(apnsCertificate, intermediateApnsCertificate, rootAppleCA));
    }
}
