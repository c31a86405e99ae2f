/*
 * Creates internal SCEP root CAs for two customer ids. It issues an enrollment JWT for the first
 * customer and checks that the verifier accepts it and reads the enrollment id claim. It then
 * grafts the signature of a token issued for the second customer onto the first token's header and
 * payload, which the verifier must reject with null. The finally block removes the key rows and
 * the CA files and folders written under server.home.
 */
package com.adventnet.sym.server.mdm.certificates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.server.mdm.certificates.scepserver.internalscep.InternalScepRootCAGenerator;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.me.mdm.server.jwt.DMJWTVerifier;
import com.me.mdm.server.jwt.MDMEnrollmentJWTToken;
import com.me.server.start.ServerStart;

import java.io.File;

import org.junit.jupiter.api.Test;

/** An invite enrollment token is signed with the customer's internal SCEP root CA and verifies only against it. */
class MdmCertAuthUtilTest {

    @Test
    void anEnrollmentTokenVerifiesWithItsCustomersRootCAOnly() throws Exception {
        ServerStart.applySchema(new File("home"));
        long customerId = System.nanoTime();
        long otherCustomerId = customerId + 1;
        try {
            // Each customer needs its own root CA before a token can be issued for it, and the
            // verifier checks against it.
            new InternalScepRootCAGenerator().createRootCACertificate(customerId);
            new InternalScepRootCAGenerator().createRootCACertificate(otherCustomerId);
            String token = new MDMEnrollmentJWTToken(42L, customerId).createToken();

            DecodedJWT verified = new DMJWTVerifier().verify(token);
            // The enrollment id 42 is carried in the "erid" claim as a string.
            assertEquals("42", verified.getClaim("erid").asString());

            // the other customer's root CA signs a token whose claims name the first customer
            String forged = new MDMEnrollmentJWTToken(42L, otherCustomerId).createToken();
            // A JWT has three dot-separated parts: header, payload and signature. The spliced
            // token keeps the first customer's claims with a signature made by the other
            // customer's CA.
            String[] parts = forged.split("\\.");
            String[] ownParts = token.split("\\.");
            assertNull(new DMJWTVerifier().verify(ownParts[0] + "." + ownParts[1] + "." + parts[2]));
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("MdmPkiCertificateAndKey", "CUSTOMER_ID"), new Long[]{customerId, otherCustomerId}, QueryConstants.IN));
            for (long id : new long[]{customerId, otherCustomerId}) {
                // The CA certificate and key are removed from mdm/certauth/scep/<customer id>
                // under server.home, or under the working directory when that property is unset.
                File folder = new File(System.getProperty("server.home", "."), "mdm/certauth/scep/" + id);
                for (String name : new String[]{"ScepRootCA.crt", "ScepRootCA.key"}) {
                    new File(folder, name).delete();
                }
                folder.delete();
            }
            // the folders the test made, when nothing else is in them
            File scep = new File(System.getProperty("server.home", "."), "mdm/certauth/scep");
            scep.delete();
            scep.getParentFile().delete();
        }
    }
}
