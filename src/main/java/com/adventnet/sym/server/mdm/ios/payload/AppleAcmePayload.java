/*
 * Assembles an Apple ACME certificate-request payload of type com.apple.security.acme. Each setter
 * writes one key into the payload dictionary inherited from IOSPayload, so calling a setter again
 * overwrites the earlier value. A setter that is never called leaves its key absent. The two array
 * setters also skip empty arrays, which keeps an empty list out of the payload.
 */
package com.adventnet.sym.server.mdm.ios.payload;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

public class AppleAcmePayload extends IOSPayload {

    /**
     * Kept only on the Java object so callers can link the payload back to its ACME configuration.
     * No setter here writes it into the payload dictionary.
     */
    public final long acmeConfigId;

    public AppleAcmePayload(final int payloadVersion, final String payloadOrganization, final String payloadIdentifier, final String payloadDisplayName, long acmeConfigId) {
        super(payloadVersion, "com.apple.security.acme", payloadOrganization, payloadIdentifier, payloadDisplayName);
        this.acmeConfigId = acmeConfigId;
    }

    public void setDirectoryUrl(String directoryUrl) {
        getPayloadDict().put("DirectoryURL", directoryUrl);
    }

    public void setClientIdentifier(String clientIdentifier) {
        getPayloadDict().put("ClientIdentifier", clientIdentifier);
    }

    public void setExtendedKeyUsage(NSArray extendedKeyUsage) {
        // An empty array is ignored, so the key is left out rather than written as an empty list.
        // Any value set by an earlier call is kept.
        if(extendedKeyUsage.count() > 0) {
            getPayloadDict().put("ExtendedKeyUsage", extendedKeyUsage);
        }
    }

    public void setHardwareBound(boolean hardwareBound) {
        getPayloadDict().put("HardwareBound", hardwareBound);
    }

    public void setKeySize(int keySize) {
        getPayloadDict().put("KeySize", keySize);
    }

    public void setKeyType(String keyType) {
        getPayloadDict().put("KeyType", keyType);
    }

    public void setSubject(NSArray subject) {
        // Works the same way as the extended key usage setter: an empty subject array writes
        // nothing and leaves any previous Subject in place.
        if(subject.count() > 0) {
            getPayloadDict().put("Subject", subject);
        }
    }

    public void setSubjectAltName(NSDictionary subjectAltName) {
        getPayloadDict().put("SubjectAltName", subjectAltName);
    }

    /**
     * The integer is stored exactly as given; no check is made on which bits are set.
     */
    public void setKeyUsage(int keyUsage) {
        getPayloadDict().put("KeyUsage", keyUsage);
    }

    public void setAttest(boolean attest) {
        getPayloadDict().put("Attest", attest);
    }
}
