/*
 * Round-trips six FCM project keys through FCMOPSecretsHandler.updateFCMKeysInDB and reads them
 * back through the secure key provider's getFCMProjectDetails. Each key value is encrypted from
 * known plain text, so the assertions compare readable values. A second call with one key removed
 * must return false and leave its app code with no details. The finally block removes the
 * app-to-project mapping rows for both app codes and the project details row the first mapping
 * points to.
 */
package com.me.mdm.onpremise.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.mdm.server.factory.MDMApiFactoryProvider;
import com.me.server.start.ServerStart;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.File;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The FCM project keys the key update task (FCMProjectKeysUpdateHandlerTask) stores for an app: the cloud's
 * encrypted keys are kept decrypted and mapped to the app, where the push senders read them; a key set that
 * lacks a key stores nothing.
 */
class FCMOPSecretsHandlerTest {

    @Test
    void cloudKeysAreStoredDecryptedForTheAppAndAnIncompleteSetIsRefused() throws Exception {
        ServerStart.applySchema(new File("home"));
        // The app code comes from the clock so that runs do not meet rows from earlier runs. For a
        // non-negative nanoTime it lies in 100000..800099999, which fits in an int; the incomplete
        // code is the next integer.
        int appCode = 100000 + (int) (System.nanoTime() % 800000000L);
        int incompleteAppCode = appCode + 1;
        try {
            EnDecryptAES256Impl cipher = new EnDecryptAES256Impl();
            JSONObject keys = new JSONObject();
            for (String name : new String[]{"project_sender_id", "project_id", "private_key_id", "private_key", "client_email", "client_id"}) {
                // Each plain value is the key name, a dash and the app code, for example
                // project_id-100042. The stored value therefore shows both the key and the app it
                // was saved for.
                keys.put(name, cipher.encrypt(name + "-" + appCode, "<DECRYPTION_KEY>"));
            }
            assertTrue(FCMOPSecretsHandler.getInstance().updateFCMKeysInDB(keys, appCode));
            JSONObject stored = MDMApiFactoryProvider.getSecureKeyProviderAPI().getFCMProjectDetails(appCode);
            assertEquals("project_id-" + appCode, stored.get("project_id"));
            assertEquals("private_key-" + appCode, stored.get("private_key"));
            assertEquals("client_email-" + appCode, stored.get("client_email"));

            // Dropping client_id leaves five keys. The incomplete code never had a mapping, so an
            // empty result shows that nothing was stored.
            keys.remove("client_id");
            assertFalse(FCMOPSecretsHandler.getInstance().updateFCMKeysInDB(keys, incompleteAppCode));
            assertEquals(0, MDMApiFactoryProvider.getSecureKeyProviderAPI().getFCMProjectDetails(incompleteAppCode).length());
        } finally {
            Criteria mapping = new Criteria(Column.getColumn("UEMSAppToFCMProjectRel", "UEMS_APP_CODE"), new Integer[]{appCode, incompleteAppCode}, QueryConstants.IN);
            DataObject mapped = DataAccess.get("UEMSAppToFCMProjectRel", mapping);
            if (!mapped.isEmpty()) {
                // The details id is read before the mapping is deleted, because the mapping row is
                // where that id is held.
                Object detailsId = mapped.getFirstValue("UEMSAppToFCMProjectRel", "FCM_PROJECT_DETAILS_ID");
                DataAccess.delete(mapping);
                DataAccess.delete(new Criteria(Column.getColumn("FCMProjectDetails", "FCM_PROJECT_DETAILS_ID"), detailsId, QueryConstants.EQUAL));
            }
        }
    }
}
