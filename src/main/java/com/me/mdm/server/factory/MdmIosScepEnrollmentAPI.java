/*
 * Contract supplying what an iOS SCEP enrollment client needs: the server URL, a proxy for a SCEP
 * URL, and an SSL context and socket factory.
 */
package com.me.mdm.server.factory;

import com.adventnet.sym.server.mdm.MDMProxy;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

public interface MdmIosScepEnrollmentAPI {

    String getServerURL() throws Exception;

    MDMProxy getProxy(String scepServerURL) throws Exception;

    SSLContext getSSLContext();

    SSLConnectionSocketFactory getSSLConnectionSocketFactory();
}
