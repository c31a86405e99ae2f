package com.me.mdm.onpremise.server.android.agent;

import com.adventnet.sym.server.mdm.message.MDMMessageConstant;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.mdm.server.util.CloudAPIDataPost;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * The secrets the server checks the Android agent's answers with: the Play Integrity decryption and verification
 * keys (PlayIntegrityHandler reads them through SecureKeyProviderAPI.getSecret). They come encrypted from the
 * secrets service, as the FCM project keys do (FCMOPSecretsHandler), one request a secret, and are kept decrypted
 * in conf/MDM/secure-keys.properties under the server home, where SecureKeyProviderImpl reads them. Nothing is
 * stored unless every secret came; the "not configured" message is hidden once they are stored. The service's
 * address is the setting android.secrets.url of conf/MDM/mdmApplication.properties; without it nothing is asked.
 */
public class AndroidAgentSecretsHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    static final String[] SECRET_NAMES = {"Play_Integrity_Decrypt", "Play_Integrity_Verify"};

    public void updateAndroidAgentSecrets() throws Exception {
        String secretsUrl = com.adventnet.sym.server.mdm.util.MDMUtil.getInstance().getMDMApplicationProperties().getProperty("android.secrets.url");
        if (secretsUrl == null || secretsUrl.isEmpty()) {
            LOGGER.log(Level.INFO, "[updateAndroidAgentSecrets] android.secrets.url is not set; no Android agent secret asked for");
            return;
        }
        Properties secrets = new Properties();
        for (String secretName : SECRET_NAMES) {
            CloudAPIDataPost post = new CloudAPIDataPost();
            JSONObject request = new JSONObject();
            request.put("keys", secretName);
            post.encryptAndPostDataToCloud(secretsUrl, request, "keys");
            if (post.status == null || post.status != Response.Status.OK.getStatusCode() || !SyMUtil.isValidJSON(post.response)
                    || !new JSONObject(post.response).has(secretName)) {
                LOGGER.log(Level.INFO, "[updateAndroidAgentSecrets] Android agent secret {0} not obtained from cloud (status {1}); nothing stored", new Object[]{secretName, post.status});
                return;
            }
            secrets.setProperty(secretName, CryptoUtil.decrypt(new JSONObject(post.response).getString(secretName), "<DECRYPTION_KEY>"));
        }
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "MDM" + File.separator + "secure-keys.properties");
        Properties stored = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                stored.load(in);
            }
        }
        stored.putAll(secrets);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            stored.store(out, null);
        }
        MessageProvider.getInstance().hideMessage(MDMMessageConstant.ANDROID_SECRETS_NOT_CONFIGURED);
        LOGGER.log(Level.INFO, "[updateAndroidAgentSecrets] Android agent secrets updated");
    }
}
