/*
 * Creates a self-signed RSA root CA certificate for one customer's internal SCEP server and stores
 * it together with its private key. createRootCACertificate makes a fresh key pair and a validity
 * window and passes them to buildCertificate. buildCertificate sets the same name as issuer and
 * subject, adds CA extensions, signs with SHA512withRSA through Bouncy Castle and re-parses the
 * result as a JCA certificate. The certificate and key are then saved through the PKI certificate
 * DAO under the internal SCEP root CA type, and the certificate is returned.
 */
package com.adventnet.sym.server.mdm.certificates.scepserver.internalscep;

import com.adventnet.sym.server.mdm.certificates.CertificateUtil;
import com.adventnet.sym.server.mdm.certificates.MdmPkiCertificateAndKeyDAO;
import com.adventnet.sym.server.mdm.certificates.PkiCertificateType;
import com.me.devicemanagement.framework.server.certificate.CertificateUtils;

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

public class InternalScepRootCAGenerator {

	private static final Logger logger = Logger.getLogger("MdmCertificateIntegLogger");

	public X509Certificate createRootCACertificate(long customerId) throws Exception {
		// A new key pair is made on every call, so calling this twice for one customer gives two
		// unrelated root CAs; callers must decide whether one already exists.
		KeyPair rootCAKeyPair = CertificateUtil.createRsaKeyPair(2048);									// No I18N
		PrivateKey rootPrivateKey = rootCAKeyPair.getPrivate();
		Date createdDate = Calendar.getInstance().getTime();
		// The validity window starts at the current time; its end date is worked out by
		// CertificateUtil from the argument passed here.
		Date validDate = CertificateUtil.getCertificateValidityEndDate(25);
		X509Certificate certificate = buildCertificate(rootPrivateKey, CertificateUtil.getRandomSerialNumber(), createdDate, validDate, rootCAKeyPair.getPublic());
		logger.log(Level.INFO, "{0} :: createRootCACertificate ::  Root CA Certificate for mdm scep server created successfully - {1}", new Object[]{this.getClass().getName(), certificate.getSerialNumber()});  //No I18N
		// Storage happens only after signing succeeds, so a signing failure leaves nothing in the
		// database, while a storage failure throws and the certificate is never returned.
		storeCertificateAndPrivateKeyInDB(customerId, certificate, rootPrivateKey);
		return certificate;
	}

	private X509Certificate buildCertificate(PrivateKey privateKey, BigInteger serialNumber, Date createdDate, Date validDate, PublicKey publicKey) throws Exception {
		X500NameBuilder certIssuerNameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
		certIssuerNameBuilder.addRDN(BCStyle.CN, "ManageEngine SCEP CA");
		certIssuerNameBuilder.addRDN(BCStyle.O, "ManageEngine");
		X500Name certIssuer = certIssuerNameBuilder.build();
		// Using the same name for issuer and subject, together with signing by the certificate's
		// own key, is what makes the certificate self-signed.
		X500Name certSubject = certIssuer;

		//build
		JcaX509v3CertificateBuilder selfSignedCertificateBuilder = new JcaX509v3CertificateBuilder(
				certIssuer,
				serialNumber,
				createdDate,
				validDate,
				certSubject,
				publicKey
		);

		CertificateUtil.addTypicalCAKeyUsages(selfSignedCertificateBuilder);
		// Both key identifiers come from the same public key, so the authority key identifier
		// equals the subject key identifier, which marks the certificate as its own issuer.
		CertificateUtil.addAuthorityKeyIdentifier(selfSignedCertificateBuilder, publicKey);
		CertificateUtil.addSubjectKeyIdentifier(selfSignedCertificateBuilder, publicKey);
		// BasicConstraints(0) marks the certificate as a CA with a path length of zero, so it can
		// sign end-entity certificates but not intermediate CAs; the extension is flagged
		// critical.
		selfSignedCertificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));

		//sign
		ContentSigner certificateSigner = new JcaContentSignerBuilder("SHA512withRSA").build(privateKey);	// No I18N
		X509CertificateHolder certificateHolder = selfSignedCertificateBuilder.build(certificateSigner);
		// The Bouncy Castle holder is DER-encoded and parsed back into a standard X509Certificate;
		// only the first element of the parsed chain is kept, since the encoding holds one
		// certificate.
		return (X509Certificate) CertificateUtil.convertInputStreamToX509CertificateChain(new ByteArrayInputStream(certificateHolder.getEncoded()))[0];
	}

	private void storeCertificateAndPrivateKeyInDB(Long customerId, X509Certificate certificate, PrivateKey privateKey) throws Exception {
		// The private key is stored next to the certificate, keyed by customer and certificate
		// type, so it can be loaded later to sign SCEP-issued certificates.
		MdmPkiCertificateAndKeyDAO.getInstance().insertCertificateAndPrivateKey(customerId, PkiCertificateType.INTERNAL_SCEP_ROOT_CA, certificate, privateKey);
		logger.log(Level.INFO, "Certificate Serial number- {0} , thumbprint-{1} and private key is stored in DB Successfully", new Object[]{certificate.getSerialNumber(), CertificateUtils.getCertificateFingerPrint(certificate)});
	}

}
