package com.me.devicemanagement.framework.server.fcm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.BatchResponse;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingException;
import com.google.firebase.messaging.MessagingErrorCode;
import com.google.firebase.messaging.MulticastMessage;
import com.google.firebase.messaging.SendResponse;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sends push messages through Firebase Cloud Messaging with an app's FCM project (its service account
 * JSON: project_id, private_key, client_email ...), and finds the FCM project an app is mapped to
 * (UEMSAppToFCMProjectRel).
 */
public class FCMNotificationUtils {

    private static final Logger LOGGER = Logger.getLogger("PushNotificationLogger");

    private final FirebaseApp firebaseApp;

    public FCMNotificationUtils() {
        this.firebaseApp = null;
    }

    /**
     * Uses the Firebase app of that name, made from the project's service account on first use (or
     * again when the project changed).
     */
    public FCMNotificationUtils(String appName, JSONObject projectDetails) throws IOException {
        if (projectDetails == null) {
            throw new IOException("No FCM project details for " + appName);
        }
        this.firebaseApp = getFirebaseApp(appName, projectDetails);
    }

    private static synchronized FirebaseApp getFirebaseApp(String appName, JSONObject projectDetails) throws IOException {
        String projectID = projectDetails.optString("project_id", null);
        for (FirebaseApp app : FirebaseApp.getApps()) {
            if (app.getName().equals(appName)) {
                if (projectID == null || projectID.equals(app.getOptions().getProjectId())) {
                    return app;
                }
                app.delete();
            }
        }
        GoogleCredentials credentials = GoogleCredentials.fromStream(new ByteArrayInputStream(projectDetails.toString().getBytes(StandardCharsets.UTF_8)));
        FirebaseOptions.Builder options = FirebaseOptions.builder().setCredentials(credentials);
        if (projectID != null) {
            options.setProjectId(projectID);
        }
        return FirebaseApp.initializeApp(options.build(), appName);
    }

    /**
     * Sends the message to its tokens. The result lists the devices by outcome: NotificationSuccessList,
     * NotificationFailureList and NotificationReRegisterList (tokens FCM no longer knows). A device is
     * named by its id when deviceIds pairs one with each token, else by its token.
     *
     * @throws FirebaseMessagingException when the whole send fails
     */
    public HashMap sendNotificationToApp(MulticastMessage message, List deviceIds, List<String> deviceTokens) throws FirebaseMessagingException {
        BatchResponse response = FirebaseMessaging.getInstance(firebaseApp).sendEachForMulticast(message);
        List success = new ArrayList();
        List failure = new ArrayList();
        List reRegister = new ArrayList();
        List<SendResponse> responses = response.getResponses();
        boolean byId = deviceIds != null && deviceIds.size() == deviceTokens.size();
        for (int i = 0; i < responses.size(); i++) {
            Object device = byId ? deviceIds.get(i) : (i < deviceTokens.size() ? deviceTokens.get(i) : null);
            SendResponse sent = responses.get(i);
            if (sent.isSuccessful()) {
                success.add(device);
            } else if (sent.getException() != null && (sent.getException().getMessagingErrorCode() == MessagingErrorCode.UNREGISTERED
                    || sent.getException().getMessagingErrorCode() == MessagingErrorCode.SENDER_ID_MISMATCH)) {
                reRegister.add(device);
            } else {
                failure.add(device);
            }
        }
        LOGGER.log(Level.INFO, "FCM send: {0} sent, {1} failed, {2} to register again", new Object[]{success.size(), failure.size(), reRegister.size()});
        HashMap result = new HashMap();
        result.put("NotificationSuccessList", success);
        result.put("NotificationFailureList", failure);
        result.put("NotificationReRegisterList", reRegister);
        return result;
    }

    /** The id of the FCM project the app is mapped to; null when it is mapped to none. */
    public String getProjectDetailsID(int appCode) throws Exception {
        DataObject dobj = SyMUtil.getPersistence().get("UEMSAppToFCMProjectRel",
                new Criteria(Column.getColumn("UEMSAppToFCMProjectRel", "UEMS_APP_CODE"), appCode, QueryConstants.EQUAL));
        if (dobj.isEmpty()) {
            return null;
        }
        return String.valueOf(dobj.getFirstValue("UEMSAppToFCMProjectRel", "FCM_PROJECT_DETAILS_ID"));
    }
}
