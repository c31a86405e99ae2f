package com.adventnet.sym.server.mdm.certificates.scep;

/**
 * The answer of a SCEP server to a password (challenge) request, one per request id, as
 * ScepPasswordGetter returns them. No caller reads a member of it yet, so it holds none.
 */
public class PasswordResponse {
}
