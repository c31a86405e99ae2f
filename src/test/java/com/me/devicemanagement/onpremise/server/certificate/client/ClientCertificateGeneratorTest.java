/*
 * Signs agent CSRs with ClientCertificateGenerator and records the issued certificates in
 * ClientCertificateDetails through ClientCertificateUtil. It also checks what happens when the
 * client root CA is replaced. Each test points server.home at its own temporary folder so the root
 * CA files start absent, and puts the property back in finally. The database is the one set up
 * under ./home, and rows for RESOURCE are deleted before and after the class. csr builds either an
 * honest request or one whose signature does not match its key, and pem turns CSRs and
 * certificates into the text the utility stores.
 */
package com.me.devicemanagement.onpremise.server.certificate.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Agent certificates issued against the client root CA, as the renewal and CSR signing servlets use them. */
class ClientCertificateGeneratorTest {

    /**
     * The resource id used for every record the tests write and for the cleanup.
     */
    private static final long RESOURCE = 987654321L;

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
        clean();
    }

    @AfterAll
    static void clean() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement st = connection.createStatement()) {
            st.executeUpdate("DELETE FROM ClientCertificateDetails WHERE RESOURCE_ID = " + RESOURCE);
        }
    }

    /**
     * Returns a fresh 2048-bit RSA pair on each call.
     */
    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * The request carries subjectKeys' public key but is signed with signingKeys' private key.
     * Passing one pair twice gives a valid request. Passing two different pairs gives one whose
     * signature cannot be verified with its own key.
     */
    private static PKCS10CertificationRequest csr(KeyPair subjectKeys, KeyPair signingKeys) throws Exception {
        return new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=agent-host"), subjectKeys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(signingKeys.getPrivate()));
    }

    private static String pem(Object object) throws Exception {
        StringWriter writer = new StringWriter();
        // Closing the writer before toString flushes the PEM text into the StringWriter.
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
            pemWriter.writeObject(object);
        }
        return writer.toString();
    }

    @Test
    void issueRecordAndReissueAfterNewRootCA(@TempDir Path home) throws Exception {
        String saved = System.getProperty("server.home");
        System.setProperty("server.home", home.toString());
        try {
            ClientCertificateGenerator generator = ClientCertificateGenerator.getInstance();
            ClientCertificateUtil util = ClientCertificateUtil.getInstance();
            KeyPair agentKeys = keyPair();
            PKCS10CertificationRequest request = csr(agentKeys, agentKeys);

            // Signing before any root CA exists must create one.
            X509Certificate issued = generator.signClientCSR(request, 1L);
            assertTrue(Files.exists(util.getClientRootCACertificatePath()), "root CA made on first use");
            // verify throws unless the certificate was signed with the root's private key.
            issued.verify(util.getClientRootCACertificate().getPublicKey());
            assertEquals(agentKeys.getPublic(), issued.getPublicKey());
            assertEquals(new X500Principal("CN=agent-host"), issued.getSubjectX500Principal());
            // false means the existing, valid root CA was left in place.
            assertFalse(generator.generateClientRootCACertificateAndKey(), "a valid root CA is kept");

            String certificate = pem(issued);
            assertFalse(util.isCertificateIssued(RESOURCE, false));
            // false selects the agent record, as opposed to the distribution server record checked
            // further down.
            util.addAgentCertDetails(RESOURCE, pem(request), certificate, false);
            // Stores the serial number taken from the certificate text against the resource id.
            util.updateSerialNumberOfNewlyAddedAgent(String.valueOf(RESOURCE), certificate, false);
            assertTrue(util.isCertificateIssued(RESOURCE, false));
            assertFalse(util.isCertificateIssued(RESOURCE, true), "the distribution server record is apart");
            assertEquals(certificate, util.getIssuedCertificate(RESOURCE, false));
            // The certificate was issued by the current root, so no regeneration is needed.
            assertFalse(util.isClientCertRegenerationRequired(certificate));

            Files.delete(util.getClientRootCACertificatePath());
            // With the root certificate file gone, the call builds a new root and reports true.
            assertTrue(generator.generateClientRootCACertificateAndKey(), "missing root CA is made again");
            // The old certificate was signed by the replaced root, so it now needs reissuing.
            assertTrue(util.isClientCertRegenerationRequired(certificate), "old root's certificate must be reissued");

            // The same CSR, now signed by the new root.
            X509Certificate reissuedCertificate = generator.signClientCSR(request, 1L);
            String reissued = pem(reissuedCertificate);
            // The record already exists, so it is updated rather than added.
            util.updateAgentCertDetails(RESOURCE, pem(request), reissued, false);
            util.updateSerialNumberOfNewlyAddedAgent(String.valueOf(RESOURCE), reissued, false);
            assertEquals(reissued, util.getIssuedCertificate(RESOURCE, false));
            assertFalse(util.isClientCertRegenerationRequired(reissued));
            try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement st = connection.createStatement();
                 ResultSet rs = st.executeQuery("SELECT SERIAL_NUMBER FROM ClientCertificateDetails WHERE RESOURCE_ID = " + RESOURCE + " AND IS_DS = false")) {
                assertTrue(rs.next());
                // The serial is stored as BigInteger.toString(16) produces it: lowercase hex
                // without leading zeros.
                assertEquals(reissuedCertificate.getSerialNumber().toString(16), rs.getString(1));
            }
        } finally {
            System.setProperty("server.home", saved);
        }
    }

    @Test
    void requestNotSignedByItsOwnKeyIsRefused(@TempDir Path home) throws Exception {
        String saved = System.getProperty("server.home");
        System.setProperty("server.home", home.toString());
        try {
            // Two different pairs are used, so the CSR's signature does not verify against its own
            // public key.
            PKCS10CertificationRequest forged = csr(keyPair(), keyPair());
            assertThrows(IllegalArgumentException.class, () -> ClientCertificateGenerator.getInstance().signClientCSR(forged, 1L));
            // The request is refused before any root CA is made, so the file does not exist.
            assertFalse(Files.exists(ClientCertificateUtil.getInstance().getClientRootCACertificatePath()), "nothing issued, no root CA made");
        } finally {
            System.setProperty("server.home", saved);
        }
    }
}
