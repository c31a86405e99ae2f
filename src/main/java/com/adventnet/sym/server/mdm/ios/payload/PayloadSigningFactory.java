package com.adventnet.sym.server.mdm.ios.payload;

/**
 * Gives the signer for each kind of signed payload. Enrollment profiles are signed with the
 * server's own sign-root CA, which the server always holds.
 */
public class PayloadSigningFactory {

    public static CMSPayloadSigning getEnrollmentSigning() {
        return new MDMCMSPayloadSigning();
    }
}
