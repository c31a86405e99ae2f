package com.adventnet.sym.server.mdm.certificates.integrations.certificateauthority;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.MDMProxy;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Connections to certificate authorities outside the server (SCEP servers): the proxy they go
 * through and TLS contexts that trust a given CA chain.
 */
public class ThirdPartyCAUtil {

    /**
     * The proxy for requests to the URL, from the server's proxy settings (proxyHost, proxyPort,
     * proxyUser, proxyPass); null when no proxy is set.
     */
    public static MDMProxy getMdmProxy(String url) throws Exception {
        Properties serverProxy = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
        Properties proxy = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration(url, serverProxy);
        if (proxy == null || proxy.getProperty("proxyHost") == null || proxy.getProperty("proxyHost").trim().isEmpty()) {
            return null;
        }
        String port = proxy.getProperty("proxyPort");
        return new MDMProxy(proxy.getProperty("proxyHost").trim(), port == null || port.trim().isEmpty() ? 80 : Integer.parseInt(port.trim()),
                proxy.getProperty("proxyUser"), proxy.getProperty("proxyPass"));
    }

    /**
     * A TLS context that trusts the given certificates and, when a client key and chain are given,
     * presents them.
     */
    public static SSLContext createCustomSslContext(X509Certificate[] trustedCertificates, PrivateKey clientKey, X509Certificate[] clientCertificateChain) throws Exception {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        for (int i = 0; i < trustedCertificates.length; i++) {
            trustStore.setCertificateEntry("trusted-" + i, trustedCertificates[i]);
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        KeyManagerFactory keyManagerFactory = null;
        if (clientKey != null && clientCertificateChain != null) {
            char[] password = new char[0];
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setKeyEntry("client", clientKey, password, clientCertificateChain);
            keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, password);
        }
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory == null ? null : keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        return sslContext;
    }

    /**
     * The payload with each %challenge_password% filled with the device's SCEP challenge of a configuration
     * served by a third-party SCEP server (ScepDevicePassword of the configurations in SCEPServerToTemplate),
     * in the order of the configurations; a placeholder beyond the device's challenges stays as it is. A new
     * challenge is not asked of the outside SCEP server here: only the challenges the server holds are used.
     */
    public static String replaceScepChallengePasswords(String payloadContent, Long resourceId) throws Exception {
        String placeholder = "%challenge_password%";
        if (payloadContent == null || !payloadContent.contains(placeholder)) {
            return payloadContent;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("ScepDevicePassword"));
        query.addJoin(new Join("ScepDevicePassword", "SCEPServerToTemplate", new String[]{"SCEP_ID"}, new String[]{"SCEP_CONFIG_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ScepDevicePassword", "*"));
        query.addSelectColumn(Column.getColumn("SCEPServerToTemplate", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ScepDevicePassword", "DEVICE_ID"), resourceId, QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn(Column.getColumn("ScepDevicePassword", "SCEP_ID"), true));
        DataObject dataObject = MDMUtil.getPersistence().get(query);
        List<String> challenges = new ArrayList<String>();
        for (Iterator rows = dataObject.getRows("ScepDevicePassword"); rows.hasNext(); ) {
            Object challenge = ((Row) rows.next()).get("CHALLENGE_PASSWORD");
            if (challenge != null) {
                challenges.add(challenge.toString());
            }
        }
        StringBuilder replaced = new StringBuilder();
        int from = 0;
        for (String challenge : challenges) {
            int at = payloadContent.indexOf(placeholder, from);
            if (at < 0) {
                break;
            }
            replaced.append(payloadContent, from, at).append(challenge);
            from = at + placeholder.length();
        }
        return replaced.append(payloadContent.substring(from)).toString();
    }
}
