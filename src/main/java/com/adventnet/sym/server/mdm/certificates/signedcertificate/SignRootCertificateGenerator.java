/*
 * Creates, renews and reads the self-signed MDM signing root CA certificate, which is stored in
 * the database under the MDM_SIGNING_CERTIFICATE type. createCertificate makes a new 2048-bit RSA
 * key pair, builds the certificate through buildCertificate, inserts the certificate and private
 * key, and then records the creation time as a system parameter. renewCertificate calls
 * createCertificate when nothing is stored. Otherwise it signs a fresh certificate over the stored
 * key pair and replaces only the certificate. In both paths the parameter is written only after
 * the database call returns without throwing, and it holds the same Date used as the certificate's
 * notBefore.
 */
package com.adventnet.sym.server.mdm.certificates.signedcertificate;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.mdm.certificates.CertificateUtil;
import com.adventnet.sym.server.mdm.certificates.MdmPkiCertificateAndKeyDAO;
import com.adventnet.sym.server.mdm.certificates.PkiCertAndKey;
import com.adventnet.sym.server.mdm.certificates.PkiCertificateType;
import com.me.devicemanagement.framework.server.certificate.CertificateUtils;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * APIs to handle the self-signed MDM signing root CA certificate.
 */
public class SignRootCertificateGenerator
{
    /**
     * Every log line from this class goes to this shared named logger, not to a per-class logger.
     */
    private static final Logger logger = Logger.getLogger("MDMIosEnrollmentClientCertificateLogger");

    /**
     * Generates a 10 year validity self-signed root CA certificate.
     * After successful generation, certificate and private key will be stored in database.
     * @throws Exception
     */
    public static void createCertificate() throws Exception
    {
        KeyPair rootCAKeyPair = CertificateUtil.createRsaKeyPair(2048);
        PrivateKey rootPrivateKey = rootCAKeyPair.getPrivate();

        // One timestamp serves as both the certificate's notBefore and the stored creation
        // parameter, so the two always match.
        Date createdDate = Calendar.getInstance().getTime();
        Date validDate = CertificateUtil.getCertificateValidityEndDate(10);

        X509Certificate signRootCACertificate =
            buildCertificate(rootPrivateKey, CertificateUtil.getRandomSerialNumber(), createdDate, validDate, "MDM Signing Certificate", rootCAKeyPair.getPublic());

        // If the insert throws, the creation-date parameter below is never updated.
        storeCertificateAndPrivateKeyInDB(signRootCACertificate, rootPrivateKey);

        logger.log(Level.INFO, "createCertificate() SignRootCA Certificate serial number -{0} , thumbprint-{1} is Created and Stored ", new Object[]
            {signRootCACertificate.getSerialNumber(), CertificateUtils.getCertificateFingerPrint(signRootCACertificate)});

        updateSignCertCreatedDateInSymParam(createdDate);
    }

    /**
     * Renews the root CA certificate and stores it in database.
     * @throws Exception
     */
    public static void renewCertificate() throws Exception
    {
        // Only the certificate row is checked here, so a stored certificate leads to the renewal
        // branch.
        if(isSignRootCACertAndKeyNotPresent())
        {
            createCertificate();
        }
        else
        {
            // Reuse the existing key pair for the renewed certificate
            PkiCertAndKey certAndKey = getSignRootCACertAndKey();
            X509Certificate signRootCACertificate = certAndKey.getCertificate();
            logger.log(Level.INFO, "Mdm Signing Certificate before Renewal Serial Number {0}, validity before ,{1}", new Object[]
                {signRootCACertificate.getSerialNumber(), signRootCACertificate.getNotAfter()});

            // The public key is read from the old certificate rather than from a separate store,
            // so the renewed certificate certifies the same key.
            PublicKey signRootCAPublicKey = signRootCACertificate.getPublicKey();
            PrivateKey signRootCAPrivateKey = certAndKey.getPrivateKey();

            Date createdDate = Calendar.getInstance().getTime();
            Date validDate = CertificateUtil.getCertificateValidityEndDate(10);

            // A new random serial is drawn, so the renewed certificate differs from the old one
            // even though the key and the common name are unchanged.
            X509Certificate renewedSignRootCACertificate = buildCertificate(signRootCAPrivateKey,
                CertificateUtil.getRandomSerialNumber(), createdDate, validDate, "MDM Signing Certificate", signRootCAPublicKey);

            // Only the certificate is passed, so the stored private key remains as it was.
            MdmPkiCertificateAndKeyDAO.getInstance()
                .updateCertificateInDB(PkiCertificateType.MDM_SIGNING_CERTIFICATE, renewedSignRootCACertificate, null);

            logger.log(Level.INFO, "renewCertificate() Mdm Signing Certificate {0} is Renewed and Stored with valid before  {1}", new Object[]
                {renewedSignRootCACertificate.getSerialNumber(), renewedSignRootCACertificate.getNotAfter()});

            updateSignCertCreatedDateInSymParam(createdDate);
        }
    }

    /**
     * It build self-signed root CA certificate using the given details.
     * @throws Exception
     */
    private static X509Certificate buildCertificate(PrivateKey privateKey, BigInteger serialNumber, Date createdDate, Date validDate, String commonName, PublicKey publicKey) throws Exception
    {
        X500NameBuilder certIssuerNameBuilder = new X500NameBuilder(BCStyle.INSTANCE);

        /**
         * Subject and Issuer name same ( Self-Signed Certificate)
         */
        certIssuerNameBuilder.addRDN(BCStyle.CN, commonName);
        // A single CN RDN is used; for example, commonName "MDM Signing Certificate" gives the
        // name CN=MDM Signing Certificate, which is used as both issuer and subject.
        X500Name certIssuer = certIssuerNameBuilder.build();
        X500Name certSubject = certIssuer;

        JcaX509v3CertificateBuilder selfSignedCertificateBuilder = new JcaX509v3CertificateBuilder(certIssuer,
            serialNumber, createdDate, validDate, certSubject, publicKey);

        CertificateUtil.addTypicalCAKeyUsages(selfSignedCertificateBuilder);
        // Because the certificate is self-signed, the authority key identifier and the subject key
        // identifier both come from the same public key.
        CertificateUtil.addAuthorityKeyIdentifier(selfSignedCertificateBuilder, publicKey);
        CertificateUtil.addSubjectKeyIdentifier(selfSignedCertificateBuilder, publicKey);

        // BasicConstraints(0) marks the certificate as a CA with path length 0, so it may sign
        // end-entity certificates but no subordinate CA. The extension is flagged critical.
        selfSignedCertificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));
        // SHA512withRSA requires an RSA private key, which the key pair from createRsaKeyPair or
        // the stored pair must supply.
        ContentSigner certificateSigner = new JcaContentSignerBuilder("SHA512withRSA").build(privateKey);
        X509CertificateHolder certificateHolder = selfSignedCertificateBuilder.build(certificateSigner);
        // The Bouncy Castle holder is encoded to DER and parsed back to obtain a JCA
        // X509Certificate. Only the first element of the parsed chain is returned.
        return (X509Certificate) CertificateUtil.convertInputStreamToX509CertificateChain(new ByteArrayInputStream(certificateHolder.getEncoded()))[0];
    }

    /**
     * It returns root ca certificate from database.
     * @return X509Certificate
     * @throws Exception
     */
    public static X509Certificate getRootCertificate() throws Exception
    {
        return MdmPkiCertificateAndKeyDAO.getInstance().getCertificateFromDB(PkiCertificateType.MDM_SIGNING_CERTIFICATE, null);
    }

    /**
     * It returns root ca certificate and private key pair.
     * @throws Exception
     */
    public static PkiCertAndKey getSignRootCACertAndKey() throws Exception
    {
        return MdmPkiCertificateAndKeyDAO.getInstance()
            .getPkiCertAndKey(PkiCertificateType.MDM_SIGNING_CERTIFICATE, null);
    }

    /**
     * Check the root ca certificate is present in database or not.
     * @return boolean
     * @throws DataAccessException
     */
    public static boolean isSignRootCACertAndKeyNotPresent() throws DataAccessException
    {
        // True when no MDM signing certificate record exists. Because the DO is empty in that
        // case, callers can create a certificate instead of renewing one.
        return MdmPkiCertificateAndKeyDAO.getInstance().getMDMCertificateDO(PkiCertificateType.MDM_SIGNING_CERTIFICATE, null).isEmpty();
    }

    private static void updateSignCertCreatedDateInSymParam(Date createdDate)
    {
        /**
         * Updating Mdm Signing CA certificate Created date in SystemParams table.
         */
        SyMUtil.updateSyMParameter("MDM_SIGN_CERT_CREATED_DATE", String.valueOf(createdDate.getTime()));
        logger.log(Level.INFO, "Mdm signing certificate Created Date added in SystemParams table with param name {0} param value {1}", new Object[]
            {"MDM_SIGN_CERT_CREATED_DATE", createdDate.getTime()});
    }

    private static void storeCertificateAndPrivateKeyInDB(X509Certificate certificate, PrivateKey privateKey) throws Exception
    {
        logger.log(Level.INFO, "Going to store the certificate - {0} and private Key in DB", new Object[]
            {certificate.getSerialNumber()});

        // The certificate and its private key are written in one call. This path is used only for
        // a new certificate; renewal updates the certificate instead.
        MdmPkiCertificateAndKeyDAO.getInstance()
            .insertCertificateAndPrivateKey(null, PkiCertificateType.MDM_SIGNING_CERTIFICATE, certificate, privateKey);

        logger.log(Level.INFO, "Certificate Serial number- {0} , thumbprint-{1} and private key is stored in DB Successfully", new Object[]
            {certificate.getSerialNumber(), CertificateUtils.getCertificateFingerPrint(certificate)});
    }
}
