/*
 * Keeps one self-signed RSA certificate and private key per customer as PEM files on disk, and
 * serves their details, the certificate file, and regeneration. Each route resolves the customer
 * from the request and then calls certificate, which returns the existing file or writes a new
 * pair. details then reads the certificate back from disk, so the answer always reflects the
 * stored file. Generation is synchronized on the class, so requests for any customer take turns
 * there.
 */
package com.me.mdm.api.controller;

import com.adventnet.sym.server.mdm.certificates.CertificateUtil;
import com.me.devicemanagement.framework.server.certificate.CertificateUtils;
import com.me.dmj.core.BaseAPIModel;
import com.me.mdm.api.error.APIHTTPException;

import java.io.File;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The customer's supervision identity: the self-signed certificate and private key with which the
 * customer's Apple devices are supervised, kept in the server's mdm/supervision/<customer> folder
 * (SupervisionIdentity.crt, SupervisionIdentity.key) and made on first use. GET gives the certificate's
 * details, download gives the certificate (PEM), POST regenerate replaces the identity.
 * The tree shows nothing more of this controller; this is its plainest working form.
 */
@Path("supervision_identity")
public class SupervisionIdentityController extends MdmBaseController {

    private static final Logger LOGGER = Logger.getLogger("MDMApiLogger");
    /**
     * File names inside the customer's folder; the download route also sends the certificate name
     * as the attachment name.
     */
    static final String CERTIFICATE_FILE = "SupervisionIdentity.crt";
    static final String PRIVATE_KEY_FILE = "SupervisionIdentity.key";

    @GET
    public Map<String, Object> getSupervisionIdentity(@Context ContainerRequestContext requestContext) {
        return details(certificate(customer(requestContext), false));
    }

    @GET
    @Path("download")
    @Produces("application/x-pem-file")
    public Response downloadSupervisionIdentity(@Context ContainerRequestContext requestContext) {
        File certificate = certificate(customer(requestContext), false);
        // Response.ok with a File streams the file's bytes. The Content-Disposition header makes
        // clients save it as SupervisionIdentity.crt.
        return Response.ok(certificate).header("Content-Disposition", "attachment; filename=\"" + CERTIFICATE_FILE + "\"").build();
    }

    @POST
    @Path("regenerate")
    public Map<String, Object> regenerateSupervisionIdentity(@Context ContainerRequestContext requestContext) {
        // With renew set, a new key pair and certificate overwrite the stored ones even when both
        // already exist.
        return details(certificate(customer(requestContext), true));
    }

    /**
     * Fills a throwaway model from the request context only to read the customer id from it.
     */
    private static Long customer(ContainerRequestContext requestContext) {
        BaseAPIModel model = new BaseAPIModel();
        model.setCustomerUserDetails(requestContext);
        return model.getCustomerId();
    }

    /** The customer's certificate file, made with its key when missing or when renew is set. */
    static synchronized File certificate(Long customerId, boolean renew) {
        // The folder is server.home/mdm/supervision/<customerId>, falling back to the working
        // directory when the property is unset; customer 7 gives ./mdm/supervision/7.
        File folder = new File(System.getProperty("server.home", ".") + File.separator + "mdm" + File.separator + "supervision" + File.separator + customerId);
        File certificate = new File(folder, CERTIFICATE_FILE);
        File privateKey = new File(folder, PRIVATE_KEY_FILE);
        // Both files must exist for reuse; if only one is present, both are made again.
        if (!renew && certificate.isFile() && privateKey.isFile()) {
            return certificate;
        }
        try {
            // The result of mkdirs is not checked; a folder that cannot be made shows up as an
            // IOException from Files.write and is handled by the catch below.
            folder.mkdirs();
            KeyPair keyPair = CertificateUtil.createRsaKeyPair(2048);
            X500Name subject = new X500Name("CN=MDM Supervision Identity " + customerId);
            // Subject and issuer are the same name, so the certificate is self-signed. The serial
            // is the current epoch millis, and validity starts 60000 ms (one minute) before now,
            // so a clock slightly behind still accepts it.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(System.currentTimeMillis()),
                    new Date(System.currentTimeMillis() - 60000L), CertificateUtil.getCertificateValidityEndDate(10), subject, keyPair.getPublic());
            // Signed with the pair's own private key using SHA256withRSA.
            X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
            // Files.write truncates existing files, which is how regeneration replaces the key and
            // then the certificate.
            Files.write(privateKey.toPath(), toPem(keyPair.getPrivate()).getBytes(StandardCharsets.UTF_8));
            Files.write(certificate.toPath(), toPem(new JcaX509CertificateConverter().getCertificate(holder)).getBytes(StandardCharsets.UTF_8));
            LOGGER.log(Level.INFO, "Supervision identity made for customer {0}", customerId);
            return certificate;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot make the supervision identity of customer " + customerId, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Parses the stored file rather than the object just built, so GET and regenerate report
     * through the same path.
     */
    private static Map<String, Object> details(File certificateFile) {
        try {
            X509Certificate certificate = CertificateUtils.loadX509CertificateFromFile(certificateFile);
            Map<String, Object> details = new LinkedHashMap<>();
            // getName returns the RFC 2253 form, e.g. CN=MDM Supervision Identity 7.
            details.put("subject", certificate.getSubjectX500Principal().getName());
            details.put("serial_number", certificate.getSerialNumber().toString());
            // Both dates are sent as epoch milliseconds.
            details.put("not_before", certificate.getNotBefore().getTime());
            details.put("expiry_date", certificate.getNotAfter().getTime());
            details.put("fingerprint", CertificateUtils.getCertificateFingerPrint(certificate));
            return details;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the supervision identity " + certificateFile, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    private static String toPem(Object object) throws Exception {
        StringWriter writer = new StringWriter();
        // Closing the PEM writer through try-with-resources flushes it into the StringWriter;
        // reading the string before the close could return an incomplete PEM.
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
            pemWriter.writeObject(object);
        }
        return writer.toString();
    }
}
