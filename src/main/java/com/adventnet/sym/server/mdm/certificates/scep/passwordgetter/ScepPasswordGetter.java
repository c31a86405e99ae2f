/*
 * Declares one operation: given a ScepServer and a list of Long request ids, an implementation
 * returns PasswordResponse values in a map keyed by Long.
 */
package com.adventnet.sym.server.mdm.certificates.scep.passwordgetter;

import com.adventnet.sym.server.mdm.certificates.scep.PasswordResponse;
import com.adventnet.sym.server.mdm.certificates.scepserver.ScepServer;

import java.util.List;
import java.util.Map;

public interface ScepPasswordGetter {
    Map<Long, PasswordResponse> getPasswordsFromScepServer(ScepServer scepServer, List<Long> requestIds);
}
