/*
 * Calls importProxyCertificate with a form map and a user name, then checks the 400 response and
 * the errorCode in its map entity.
 */
package com.me.devicemanagement.framework.server.certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;
import javax.ws.rs.core.Response;
import org.junit.jupiter.api.Test;

/** A proxy certificate that is missing or unreadable is refused before anything is stored. */
class ProxyCertificateImportTest {

    @Test
    void missingCertificateIsRefused() {
        Response response = CertificateUtils.importProxyCertificate(new HashMap<>(), "admin");
        assertEquals(400, response.getStatus());
        assertEquals("CERT0001", ((Map) response.getEntity()).get("errorCode"));
    }

    @Test
    void unreadableCertificateIsRefused() {
        Map<String, Object> form = new HashMap<>();
        // The PEM header and footer are present but the body is not a certificate, so the import
        // fails at parsing rather than at the missing-field check and gives a different code.
        form.put("proxyCertificate", "-----BEGIN CERTIFICATE-----\nbm90IGEgY2VydA==\n-----END CERTIFICATE-----");
        Response response = CertificateUtils.importProxyCertificate(form, "admin");
        assertEquals(400, response.getStatus());
        assertEquals("CERT0002", ((Map) response.getEntity()).get("errorCode"));
    }
}
