/*
 * Supplies the settings for CMS payload signing by loading the sign root CA certificate and its
 * private key. It returns them as the signer key, the signer certificate and a chain that holds
 * only that same certificate.
 */
package com.adventnet.sym.server.mdm.ios.payload;

import com.adventnet.sym.server.mdm.certificates.CmsSigningConfig;
import com.adventnet.sym.server.mdm.certificates.PkiCertAndKey;
import com.adventnet.sym.server.mdm.certificates.signedcertificate.SignRootCertificateGenerator;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

public class MDMCMSPayloadSigning extends CMSPayloadSigning {
    @Override
    public CmsSigningConfig getCmsSigningConfig() throws Exception {
        PkiCertAndKey signRootCACertAndKey = SignRootCertificateGenerator.getSignRootCACertAndKey();
        X509Certificate x509Certificate = signRootCACertAndKey.getCertificate();
        PrivateKey privateKey = signRootCACertAndKey.getPrivateKey();
        // Because the chain has one element, the signing certificate is the only certificate
        // placed in the chain.
        return new CmsSigningConfig(privateKey, x509Certificate, Collections.singletonList(x509Certificate));
    }
}
