package com.me.mdm.server.enrollment.ios;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.certificates.CertificateUtil;
import com.adventnet.sym.server.mdm.certificates.PkiCertAndKey;
import com.adventnet.sym.server.mdm.certificates.signedcertificate.SignRootCertificateGenerator;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The MDM enrollment profile (a configuration profile, unsigned XML) an Apple device installs for an enrollment
 * request: the server's signing root CA as a trusted root, a device identity issued by that CA for the request
 * (PKCS#12, its password in the payload), and the MDM payload with the server and check-in URLs of the request
 * (erid parameter; the check-in URL of the device's kind: Mac, Apple TV or iOS), the APNs topic of the server's
 * push certificate (APNSCertificateInfo) and full access rights. A request of an account-driven user enrollment
 * template (type 13) enrolls as a user enrollment of the user's Managed Apple ID.
 * The signing root CA and an APNs certificate must be present; without them no profile can be made.
 */
public class IOSMobileConfigHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    /** The path the Apple devices' MDM server requests (commands and their results) go to. */
    public static final String SERVER_PATH = "/mdm/client/v1/ios/server";
    public static final String IOS_CHECKIN_PATH = "/mdm/client/v1/ios/checkin";
    public static final String MAC_CHECKIN_PATH = "/mdm/client/v1/mac/checkin";
    public static final String TVOS_CHECKIN_PATH = "/mdm/client/v1/tvos/checkin";

    private static final int ALL_ACCESS_RIGHTS = 8191;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The enrollment profile of the request for a device of the model type (MDMInvDataPopulator.getModelType:
     * 3 and 4 Macs, 5 Apple TV) and OS major version (from 5 on the device checks out when the profile is removed).
     */
    public static byte[] generateMobileConfig(Long enrollmentRequestId, int modelType, int osVersion) throws Exception {
        String topic = getAPNsTopic();
        if (topic == null) {
            throw new Exception("No APNs certificate is configured; no MDM profile can be made");
        }
        PkiCertAndKey signRootCA = SignRootCertificateGenerator.getSignRootCACertAndKey();
        if (signRootCA == null) {
            throw new Exception("The server's signing root CA is missing; no device identity can be issued");
        }
        String baseUrl = MDMApiFactoryProvider.getMDMUtilAPI().getHttpsServerBaseUrl();
        String query = "?erid=" + enrollmentRequestId;
        String checkInPath = modelType == 3 || modelType == 4 ? MAC_CHECKIN_PATH : modelType == 5 ? TVOS_CHECKIN_PATH : IOS_CHECKIN_PATH;

        NSDictionary rootCAPayload = payload("com.apple.security.root", "rootca", "MDM Root CA");
        rootCAPayload.put("PayloadContent", new NSData(signRootCA.getCertificate().getEncoded()));

        String identityPassword = new BigInteger(130, RANDOM).toString(32);
        NSDictionary identityPayload = payload("com.apple.security.pkcs12", "identity", "MDM Identity");
        identityPayload.put("PayloadContent", new NSData(issueDeviceIdentity(signRootCA, enrollmentRequestId, identityPassword)));
        identityPayload.put("Password", identityPassword);

        NSDictionary mdmPayload = payload("com.apple.mdm", "mdm", "Mobile Device Management");
        mdmPayload.put("IdentityCertificateUUID", identityPayload.objectForKey("PayloadUUID"));
        mdmPayload.put("Topic", topic);
        mdmPayload.put("ServerURL", baseUrl + SERVER_PATH + query);
        mdmPayload.put("CheckInURL", baseUrl + checkInPath + query);
        mdmPayload.put("AccessRights", ALL_ACCESS_RIGHTS);
        mdmPayload.put("SignMessage", false);
        if (osVersion >= 5) {
            mdmPayload.put("CheckOutWhenRemoved", true);
        }
        if (modelType == 3 || modelType == 4) {
            mdmPayload.put("ServerCapabilities", new NSArray(new NSString("com.apple.mdm.per-user-connections")));
        }
        if (EnrollmentTemplateHandler.getEnrollmentTemplateTypeForErid(enrollmentRequestId) == 13) {
            String managedAppleId = getManagedUserEmail(enrollmentRequestId);
            mdmPayload.put("EnrollmentMode", "BYOD");
            if (managedAppleId != null) {
                mdmPayload.put("AssignedManagedAppleID", managedAppleId);
            }
        }

        NSDictionary profile = payload("Configuration", "profile." + enrollmentRequestId, "MDM Profile");
        profile.put("PayloadContent", new NSArray(rootCAPayload, identityPayload, mdmPayload));
        profile.put("PayloadRemovalDisallowed", false);
        LOGGER.log(Level.INFO, "MDM profile made for enrollment request {0} (model type {1}, OS {2})", new Object[]{enrollmentRequestId, modelType, osVersion});
        return profile.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
    }

    private static NSDictionary payload(String type, String identifierSuffix, String displayName) {
        NSDictionary payload = new NSDictionary();
        payload.put("PayloadType", type);
        payload.put("PayloadVersion", 1);
        payload.put("PayloadIdentifier", "mdm.enrollment." + identifierSuffix);
        payload.put("PayloadUUID", UUID.randomUUID().toString().toUpperCase());
        payload.put("PayloadDisplayName", displayName);
        return payload;
    }

    /** A PKCS#12 of a new key and a client certificate for the request, issued by the CA. */
    private static byte[] issueDeviceIdentity(PkiCertAndKey ca, Long enrollmentRequestId, String password) throws Exception {
        KeyPair keyPair = CertificateUtil.createRsaKeyPair(2048);
        X509Certificate caCertificate = ca.getCertificate();
        Date now = new Date();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCertificate, CertificateUtil.getRandomSerialNumber(),
                now, CertificateUtil.getCertificateValidityEndDate(2), new X500Name("CN=MDM Device " + enrollmentRequestId), keyPair.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        CertificateUtil.addAuthorityKeyIdentifier(builder, caCertificate.getPublicKey());
        CertificateUtil.addSubjectKeyIdentifier(builder, keyPair.getPublic());
        X509Certificate certificate = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivateKey())));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("identity", keyPair.getPrivate(), password.toCharArray(), new Certificate[]{certificate, caCertificate});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, password.toCharArray());
        return out.toByteArray();
    }

    private static String getAPNsTopic() throws Exception {
        DataObject dataObject = MDMUtil.getPersistence().get("APNSCertificateInfo", (Criteria) null);
        Object topic = dataObject.isEmpty() ? null : dataObject.getFirstValue("APNSCertificateInfo", "TOPIC");
        return topic == null ? null : topic.toString();
    }

    private static String getManagedUserEmail(Long enrollmentRequestId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DeviceEnrollmentRequest"));
        query.addJoin(new Join("DeviceEnrollmentRequest", "ManagedUser", new String[]{"MANAGED_USER_ID"}, new String[]{"MANAGED_USER_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ManagedUser", "*"));
        query.addSelectColumn(Column.getColumn("DeviceEnrollmentRequest", "*"));
        query.setCriteria(new Criteria(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"), enrollmentRequestId, QueryConstants.EQUAL));
        DataObject dataObject = MDMUtil.getPersistence().get(query);
        return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue("ManagedUser", "EMAIL_ADDRESS");
    }
}
