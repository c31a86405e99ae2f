package com.me.server.start;

import static com.me.server.start.ScheduledJobsTest.number;
import static com.me.server.start.ScheduledJobsTest.runOnce;
import static com.me.server.start.ScheduledJobsTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.server.mdm.certificates.signedcertificate.SignRootCertificateGenerator;

/** The MDM daily global task, run through the server's scheduler against the database. */
class MdmGlobalTaskTest {

    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * The shared-user OTP clean up is the task's last step, so an expired OTP is gone only when no step
     * before it failed; an OTP still valid stays.
     */
    @Test
    void dailyRunReachesItsLastStepAndDeletesExpiredSharedUserOtps() throws Exception {
        long resource = 600_000_000L + System.nanoTime() % 100_000_000L;
        long now = System.currentTimeMillis();
        sql("INSERT INTO SharedUserOTP (RESOURCE_ID, OTP, EXPIRY_TIME) VALUES (?, 'old', ?)", resource, now - 60_000L);
        sql("INSERT INTO SharedUserOTP (RESOURCE_ID, OTP, EXPIRY_TIME) VALUES (?, 'new', ?)", resource, now + 3_600_000L);
        try {
            runOnce(com.adventnet.sym.server.mdm.task.MDMGlobalTask.class);
            assertEquals(0, number("SELECT COUNT(*) FROM SharedUserOTP WHERE RESOURCE_ID = ? AND OTP = 'old'", resource));
            assertEquals(1, number("SELECT COUNT(*) FROM SharedUserOTP WHERE RESOURCE_ID = ? AND OTP = 'new'", resource));
        } finally {
            sql("DELETE FROM SharedUserOTP WHERE RESOURCE_ID = ?", resource);
        }
    }

    /** The start makes the MDM signing root CA; the daily run renews it once its recorded created date is a year old. */
    @Test
    void signingRootCaMadeAtStartIsRenewedByTheDailyRunAYearLater() throws Exception {
        java.math.BigInteger serial = SignRootCertificateGenerator.getRootCertificate().getSerialNumber();
        long yearAgo = System.currentTimeMillis() - 400L * 24 * 3600 * 1000;
        sql("UPDATE SyMParameter SET PARAM_VALUE = ? WHERE PARAM_NAME = 'MDM_SIGN_CERT_CREATED_DATE'", String.valueOf(yearAgo));
        runOnce(com.adventnet.sym.server.mdm.task.MDMGlobalTask.class);
        assertNotEquals(serial, SignRootCertificateGenerator.getRootCertificate().getSerialNumber());
        assertTrue(number("SELECT CAST(PARAM_VALUE AS BIGINT) FROM SyMParameter WHERE PARAM_NAME = 'MDM_SIGN_CERT_CREATED_DATE'") > yearAgo + 300L * 24 * 3600 * 1000);
    }
}
