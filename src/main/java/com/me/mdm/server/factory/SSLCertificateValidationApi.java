/*
 * Contract for one SSL certificate check that signals problems through SyMException.
 */
package com.me.mdm.server.factory;

import com.me.devicemanagement.framework.server.exception.SyMException;

public interface SSLCertificateValidationApi {

    public void checkSSLCertificate() throws SyMException;
}
