/*
 * Wraps a payload in CMS signed data: the subclass's getCmsSigningConfig supplies the key, the
 * signer certificate and the certificate store, the key type picks the signature algorithm, and
 * the payload itself is embedded. The String overload encodes the text as UTF-8 and delegates.
 */
package com.adventnet.sym.server.mdm.ios.payload;

import com.adventnet.sym.server.mdm.certificates.CmsSigningConfig;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Signs a payload (a profile's XML property list) as CMS signed data that encapsulates the
 * payload, the form Apple devices accept for signed profiles. The subclasses say which key and
 * certificate chain sign.
 */
public abstract class CMSPayloadSigning {

    /**
     * Fetched again on every signPayload call; nothing is cached here.
     */
    public abstract CmsSigningConfig getCmsSigningConfig() throws Exception;

    public byte[] signPayload(String payload) throws Exception {
        return this.signPayload(payload.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] signPayload(byte[] payload) throws Exception {
        CmsSigningConfig config = this.getCmsSigningConfig();
        X509Certificate signerCertificate = config.getSignerCertificate();
        // An EC key, in any letter case, signs with SHA256withECDSA; every other key algorithm
        // name, e.g. RSA, falls back to SHA256withRSA.
        String algorithm = "EC".equalsIgnoreCase(config.getSignerPrivateKey().getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
        ContentSigner contentSigner = new JcaContentSignerBuilder(algorithm).build(config.getSignerPrivateKey());
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(contentSigner, signerCertificate));
        // The store's certificates are embedded in the signed data so a receiver can build the
        // chain to the signer.
        generator.addCertificates(new JcaCertStore(config.getCertificateStore()));
        // true encapsulates the payload, so the output carries the profile itself rather than a
        // detached signature.
        CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(payload), true);
        return signedData.getEncoded();
    }
}
