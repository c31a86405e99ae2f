/*
 * Inserts timestamped answers for one consent ID and checks that LinuxUtils.checkConsentStatus
 * follows the answer with the greatest UPDATED_TIME. The answers are removed after each test.
 */
package com.me.devicemanagement.framework.server.consents;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.dcop.patch.util.LinuxUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Whether a consent is given is its latest answer in ConsentStatus (3 given, 4 withdrawn), on the PostgreSQL of home/conf. */
class ConsentStatusTest {

    /**
     * A fixed ID, which the cleanup deletes by.
     */
    private static final long CONSENT_ID = 987650001L;

    private static void answer(int status, long time) throws Exception {
        RelationalAPI.getInstance().execute("INSERT INTO ConsentStatus (CONSENT_ID, STATUS, UPDATED_TIME) VALUES ("
                + CONSENT_ID + ", " + status + ", " + time + ")");
    }

    @AfterEach
    void removeAnswers() throws Exception {
        RelationalAPI.getInstance().execute("DELETE FROM ConsentStatus WHERE CONSENT_ID = " + CONSENT_ID);
    }

    @Test
    void theLatestAnswerDecides() throws Exception {
        // With no rows for the ID, the consent counts as not given.
        assertFalse(LinuxUtils.checkConsentStatus(CONSENT_ID));
        answer(4, 1000L);
        answer(3, 2000L);
        assertTrue(LinuxUtils.checkConsentStatus(CONSENT_ID));
        // Times run 1000, 2000, 3000, so after this insert the withdrawal at 3000 is the latest
        // and the result flips back.
        answer(4, 3000L);
        assertFalse(LinuxUtils.checkConsentStatus(CONSENT_ID));
    }
}
