package com.me.idps.core.oauth;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The OAuth sign-in to a cloud directory of one kind (IdpsFactoryProvider: 3 Azure AD, 101 G Suite, 301 Okta).
 * The sign-in itself happens at the directory's sign-in service, an outside service: its address, with the
 * client registered there, is not shipped and is read from conf/MDM/idps-oauth.properties under the server home
 * (key: the OAuth kind, e.g. 3.authorizeUrl); with none set the sign-in is refused. The server keeps each
 * sign-in it starts as a random state (IdpsOAuthState) with who asked, from where, for which customer and domain,
 * and what for; the state goes with the sign-in address.
 */
public class OauthImpl {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final int oauthType;

    public OauthImpl(int oauthType) {
        this.oauthType = oauthType;
    }

    /**
     * The address the user's browser signs in at, carrying the new sign-in's state. The last two arguments
     * (re-authentication, extra parameters of the sign-in service) are not used by this server.
     */
    public String getInternalOauthUrlGenerator(String userAddr, String userAgent, Long customerId, Long domainId, String domainName,
            String domainString, Long userId, OauthState state, boolean reAuthenticate, JSONObject additionalParams) throws Exception {
        String authorizeUrl = getAuthorizeUrl();
        if (authorizeUrl == null || authorizeUrl.trim().isEmpty()) {
            throw new UnsupportedOperationException("No sign-in address of the outside sign-in service of directory kind " + this.oauthType + " is set");
        }
        byte[] random = new byte[32];
        RANDOM.nextBytes(random);
        String stateKey = HexFormat.of().formatHex(random);
        Row row = new Row("IdpsOAuthState");
        row.set("STATE", stateKey);
        row.set("OAUTH_TYPE", this.oauthType);
        row.set("STATE_TYPE", state.name());
        row.set("CUSTOMER_ID", customerId);
        row.set("USER_ID", userId);
        row.set("DOMAIN_ID", domainId);
        row.set("DOMAIN_NAME", domainName);
        row.set("USER_ADDR", userAddr);
        row.set("USER_AGENT", userAgent);
        row.set("CREATED_TIME", System.currentTimeMillis());
        DataObject dataObject = DataAccess.constructDataObject();
        dataObject.addRow(row);
        SyMUtil.getPersistence().add(dataObject);
        authorizeUrl = authorizeUrl.trim();
        return authorizeUrl + (authorizeUrl.contains("?") ? "&" : "?") + "state=" + URLEncoder.encode(stateKey, StandardCharsets.UTF_8);
    }

    private String getAuthorizeUrl() throws Exception {
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "MDM" + File.separator + "idps-oauth.properties");
        if (!file.isFile()) {
            return null;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props.getProperty(this.oauthType + ".authorizeUrl");
    }
}
