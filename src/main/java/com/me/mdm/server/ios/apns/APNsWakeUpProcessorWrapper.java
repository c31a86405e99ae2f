/*
 * Sends one APNs request per stored push token and sorts each resource into success, re-register
 * or failure lists for the inherited result processing. wakeUpDevices fetches the encrypted push
 * details, gets the shared HTTP/2 client from getClient, turns each Base64 token into hex for the
 * request path, and classifies each resource by the status APNs returns. The singleton and the
 * client are static, and getInstance, getClient and closeCurrentUserClient all hold the class
 * lock, so they never run at the same time.
 */
package com.me.mdm.server.ios.apns;

import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.server.notification.PushNotificationHandler;
import com.me.mdm.server.notification.WakeUpProcessor;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Wakes Apple devices (notification type 1) through the Apple Push Notification service: for each
 * device its push details kept at TokenUpdate (Token, PushMagic, Topic) give an MDM push,
 * {"mdm": PushMagic} to the device token on the topic, sent over HTTP/2 with the server's APNs
 * certificate as client certificate. The APNs address is the setting apns.push.url of
 * conf/MDM/mdmApplication.properties, by default Apple's production service. The HTTP client of the
 * current certificate is kept until closeCurrentUserClient (on a new or removed certificate).
 */
public class APNsWakeUpProcessorWrapper extends WakeUpProcessor {

    private static final Logger LOGGER = Logger.getLogger("MDMWakeUpLogger");

    static final String DEFAULT_PUSH_URL = "https://api.push.apple.com";

    private static APNsWakeUpProcessorWrapper instance = null;

    /**
     * Built by getClient on first use and reused by every push and connection test until
     * closeCurrentUserClient sets it back to null.
     */
    private static HttpClient currentClient = null;

    public static synchronized APNsWakeUpProcessorWrapper getInstance() {
        if (instance == null) {
            instance = new APNsWakeUpProcessorWrapper();
        }
        return instance;
    }

    /** Drops the push client, so the next wake-up connects with the certificate then uploaded. */
    public static synchronized void closeCurrentUserClient() {
        // Only the reference is dropped, so a wake-up that already holds the old client finishes
        // its loop with that client.
        currentClient = null;
        LOGGER.log(Level.INFO, "APNs push client closed");
    }

    private static synchronized HttpClient getClient() throws Exception {
        // The first caller after a reset pays for reading the certificate and key files and for
        // setting up TLS; later callers get the cached client.
        if (currentClient == null) {
            Map certificateDetails = MDMUtil.getAPNSCertificateDetails();
            Object fileName = certificateDetails.get("CERTIFICATE_FILE_NAME");
            // With no stored file name the build stops before touching any file, and wakeUpDevices
            // then marks every resource as failed.
            if (fileName == null) {
                throw new IllegalStateException("No APNs certificate is uploaded");
            }
            String folder = APNsCertificateHandler.getAPNsCertificateFolderPath();
            Map<String, Object> certAndKey = APNsCertificateHandler.getAPNsCertificateAndPrivateKey(folder + File.separator + fileName,
                    APNsCertificateHandler.PRIVATE_KEY_FILE_NAME_WITH_PATH);
            // A PKCS12 store loaded with null input starts empty and holds only the one key entry
            // the key manager needs.
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            // The same empty password stores the key entry and reads it back in
            // KeyManagerFactory.init; if the two differed, the key could not be recovered.
            char[] password = new char[0];
            keyStore.setKeyEntry("apns", (PrivateKey) certAndKey.get("APNS_PRIVATE_KEY"), password,
                    new Certificate[]{(X509Certificate) certAndKey.get("APNS_PEM_CERTIFICATE")});
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, password);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null trust managers make the JDK check the APNs server against its default trust
            // store, while the key managers present the APNs certificate as the client
            // certificate.
            sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
            currentClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).sslContext(sslContext)
                    .connectTimeout(Duration.ofSeconds(20)).build();
        }
        return currentClient;
    }

    /**
     * Opens the push connection with the uploaded certificate and sends APNs a push for no device:
     * any answer means APNs accepted the certificate (it then answers 400, no device token); a
     * refused certificate or an unreachable APNs throws. Returns the status APNs answered.
     */
    public static int testConnection() throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(getPushUrl() + "/3/device/"))
                .timeout(Duration.ofSeconds(30))
                .header("apns-push-type", "mdm")
                .POST(HttpRequest.BodyPublishers.ofString("{}"))
                .build();
        // A status other than 200 is returned, not thrown; only transport or TLS failures throw,
        // so a caller that catches just exceptions treats every returned status as a passed test.
        int status = getClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode();
        LOGGER.log(Level.INFO, "APNs connection test answered {0}", status);
        return status;
    }

    static String getPushUrl() {
        // Looked up on every call rather than cached here; a blank value such as spaces only falls
        // back to the default.
        String url = MDMUtil.getInstance().getMDMApplicationProperties().getProperty("apns.push.url");
        return url == null || url.trim().isEmpty() ? DEFAULT_PUSH_URL : url.trim();
    }

    /** The hex form of the device token the check-in gives in Base64. */
    static String toHexToken(String base64Token) {
        StringBuilder hex = new StringBuilder();
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, and
        // each byte becomes two lowercase hex digits, so an n-byte token gives 2n characters; for
        // example, bytes 0x0A and 0xFF give "0aff".
        for (byte b : Base64.getMimeDecoder().decode(base64Token)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Override
    public HashMap wakeUpDevices(List resourceList, int notificationType) {
        this.platform = 1;
        List<Long> success = new ArrayList<Long>();
        List<Long> failure = new ArrayList<Long>();
        List<Long> reRegister = new ArrayList<Long>();
        // Filled as each token is reached, so resources skipped because an earlier step threw,
        // such as getClient, have no entry here.
        Map<Long, String> resIdUdidMap = new HashMap<Long, String>();
        try {
            // Each outer key is stored against every resource under it in resIdUdidMap; each inner
            // map pairs a resource ID with its encrypted push JSON.
            Map<String, Map<Long, String>> details = PushNotificationHandler.getNotificationDetails(resourceList, notificationType);
            HttpClient client = getClient();
            String pushUrl = getPushUrl();
            for (Map.Entry<String, Map<Long, String>> device : details.entrySet()) {
                for (Map.Entry<Long, String> token : device.getValue().entrySet()) {
                    Long resourceId = token.getKey();
                    resIdUdidMap.put(resourceId, device.getKey());
                    try {
                        // Each entry is decrypted and parsed on its own, so one bad entry fails
                        // only its resource, through the inner catch.
                        JSONObject push = new JSONObject(ApiFactoryProvider.getCryptoAPI().decrypt(token.getValue()));
                        // getString makes a missing Token throw and count as a failure, while
                        // optString leaves a missing Topic or PushMagic empty instead of throwing.
                        HttpRequest request = HttpRequest.newBuilder(URI.create(pushUrl + "/3/device/" + toHexToken(push.getString("Token"))))
                                .timeout(Duration.ofSeconds(30))
                                .header("apns-topic", push.optString("Topic"))
                                .header("apns-push-type", "mdm")
                                .header("apns-priority", "10")
                                .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("mdm", push.optString("PushMagic")).toString()))
                                .build();
                        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                        // A 200 means delivered; a 410, or any other status whose body contains
                        // BadDeviceToken, goes to reRegister; anything else is logged with its
                        // body and counted as a failure.
                        if (response.statusCode() == 200) {
                            success.add(resourceId);
                        } else if (response.statusCode() == 410 || response.body().contains("BadDeviceToken")) {
                            reRegister.add(resourceId);
                        } else {
                            LOGGER.log(Level.WARNING, "APNs answered {0} {1} for resource {2}", new Object[]{response.statusCode(), response.body(), resourceId});
                            failure.add(resourceId);
                        }
                    } catch (Exception ex) {
                        LOGGER.log(Level.WARNING, "APNs push failed for resource " + resourceId, ex);
                        failure.add(resourceId);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "APNs wake-up failed", ex);
            // When the whole batch aborts, each resource not already in success or failure is
            // marked as failed; IDs are parsed from their string form, so the list may hold Long
            // or String values.
            for (Object resource : resourceList) {
                Long resourceId = Long.valueOf(String.valueOf(resource));
                if (!success.contains(resourceId) && !failure.contains(resourceId)) {
                    failure.add(resourceId);
                }
            }
        }
        printWakeUpLog(success, resIdUdidMap, notificationType, "SUCCESS", null);
        printWakeUpLog(failure, resIdUdidMap, notificationType, "FAILURE", null);
        Map notificationData = new HashMap();
        notificationData.put("NotificationSuccessList", success);
        notificationData.put("NotificationFailureList", failure);
        notificationData.put("NotificationReRegisterList", reRegister);
        notificationData.put("NotificationType", notificationType);
        processWakeUpResults(notificationData);
        // Always an empty map; results leave this method only through processWakeUpResults.
        return new HashMap();
    }
}
